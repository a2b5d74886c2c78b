/*
 * Feedback form shown inside the drawer shell, where the user enters an e-mail and a problem
 * description. The input is validated and handed to SendFeedbackService, together with an optional
 * tag from the start intent. On a fresh start it offers the Google account picker so the e-mail
 * field can be filled from the chosen account. While resumed, the activity is attached to the
 * service's requests by class through ServiceRequest. Its onLoading, onError and onSuccess
 * callbacks show and hide a progress dialog, show a toast, and on success close the screen.
 */
package ru.mibevia.parom.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.norlavia.android.commons.loader.RequestCallbacks;
import com.norlavia.android.commons.loader.ServiceRequest;
import com.norlavia.android.commons.ui.widget2.ProgressDialogFactory;
import com.norlavia.android.commons.util.Utils;
import com.google.android.gms.common.AccountPicker;

import ru.mibevia.parom.R;
import ru.mibevia.parom.io.GA;
import ru.mibevia.parom.io.service.SendFeedbackService;

public class FeedbackActivity extends DrawerActivity implements RequestCallbacks.ResultCallback {

    private static final String EXTRA_TAG = "extra_tag";
    private static final String EXTRA_MESSAGE = "extra_message";

    private EditText mEmail;
    private EditText mDescription;
    private String mTag;

    private static final int REQUEST_CODE_EMAIL = 0;

    private AlertDialog mProgressDialog;

    public static Intent newIntent(Context context) {
        return new Intent(context, FeedbackActivity.class);
    }

    /**
     * The message prefills the description field, and the tag is passed along with the feedback to
     * SendFeedbackService.
     */
    public static Intent newIntent(Context context, String message, String tag) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        intent.putExtra(EXTRA_TAG, tag);
        intent.putExtra(EXTRA_MESSAGE, message);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Goes through the DrawerActivity override, so the form is inflated into the drawer's
        // container.
        setContentView(R.layout.activity_feedback);

        /* Find the Toolbar and set it as the Toolbar for the Activity */
        Toolbar toolbar = (Toolbar) findView(R.id.toolbar);
        setSupportActionBar(toolbar);

        /* Set the Up button appearance */
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        mTag = getIntent().getStringExtra(EXTRA_TAG);

        mEmail = (EditText) findView(R.id.email);
        mDescription = (EditText) findView(R.id.problem_description);

        // The intent message is used only when the field is empty, and the cursor is then placed
        // after the inserted text.
        if (mDescription.length() == 0 && getIntent().hasExtra(EXTRA_MESSAGE)) {
            mDescription.setText(getIntent().getStringExtra(EXTRA_MESSAGE));
            mDescription.setSelection(mDescription.length());
        }

        // The picker opens only when there is no saved state, so recreating the activity does not
        // ask for the account again.
        if (savedInstanceState == null) {
            try {
                Intent emailIntent = AccountPicker.newChooseAccountIntent(
                        null, null, new String[]{"com.google"}, false, null, null, null, null);
                startActivityForResult(emailIntent, REQUEST_CODE_EMAIL);
            } catch (ActivityNotFoundException e) {
                // no account picker available, the e-mail is typed by hand
            }
        }

        mProgressDialog = ProgressDialogFactory.createProgressDialog(this, "Отправляем Ваш отзыв...");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When an account is picked, its name fills the e-mail field and focus moves to the
        // description; the keyboard is shown from a posted runnable, which runs after the current
        // UI pass.
        if (requestCode == REQUEST_CODE_EMAIL && resultCode == RESULT_OK) {
            String email = data.getStringExtra("authAccount");
            mEmail.setText(email);
            mDescription.requestFocus();
            mDescription.post(new Runnable() {
                @Override
                public void run() {
                    Utils.showKeyboard(mDescription);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_feedback, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar button clicks
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            // Validation stops at the first failing check with a toast, in this order: empty
            // e-mail, malformed e-mail, empty description. Each break still returns true as
            // handled. Only when all checks pass is the service started, and the outcome comes
            // back through the callbacks below.
            case R.id.action_send: {
                /* Do the send logic here */
                String email = mEmail.getText().toString();
                String description = mDescription.getText().toString();
                if (TextUtils.isEmpty(email)) {
                    Toast.makeText(this, "Введите e-mail, чтобы мы могли ответить Вам", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    Toast.makeText(this, "Введите корректный e-mail", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (TextUtils.isEmpty(description)) {
                    Toast.makeText(this, "Введите пожалуйста описание Вашей проблемы", Toast.LENGTH_SHORT).show();
                    break;
                }
                SendFeedbackService.start(email, description, mTag);
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity as the result callback for SendFeedbackService requests, paired
        // with unloadByClass in onPause.
        ServiceRequest.loadByClass(SendFeedbackService.class, this);
        GA.screen(R.string.ga_screen_feedback);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ServiceRequest.unloadByClass(SendFeedbackService.class, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed so its window does not outlive the activity.
        mProgressDialog.dismiss();
    }

    @Override
    public void onLoading(String tag) {
        mProgressDialog.show();
    }

    @Override
    public void onError(String tag, Object error) {
        // The dialog is only hidden on failure, so the form stays open for another attempt.
        mProgressDialog.hide();
        Toast.makeText(this, "Не удалось отправить отзыв, проверьте интернет соединение", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess(String tag, Object result) {
        // On success the form closes right after the toast.
        mProgressDialog.hide();
        Toast.makeText(this, "Отзыв успешно отправлен, спасибо за уделенное время", Toast.LENGTH_SHORT).show();
        finish();
    }
}
