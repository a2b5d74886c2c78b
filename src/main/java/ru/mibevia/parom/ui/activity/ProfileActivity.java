/*
 * Edits the user's chat profile, a display name plus a car number typed on a custom keyboard, and
 * saves it through a background service request. On a fresh start, onCreate fills the fields from
 * the stored profile. Every name edit rebuilds the menu, so the save action is enabled only for
 * names of 3 or more characters. Save checks the car number's region against RegionsManager and
 * starts ProfileSaveService; this activity receives that service's callbacks only between onResume
 * and onPause. The callbacks show a progress dialog while loading and a toast on error, and on
 * success they set RESULT_OK and close.
 */
package ru.mibevia.parom.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.norlavia.android.comments.CmtException;
import com.norlavia.android.commons.loader.RequestCallbacks;
import com.norlavia.android.commons.loader.ServiceRequest;
import com.norlavia.android.commons.ui.widget2.ProgressDialogFactory;
import com.norlavia.android.commons.util.KeyboardUtils;

import ru.mibevia.parom.R;
import ru.mibevia.parom.io.GA;
import ru.mibevia.parom.io.service.ProfileSaveService;
import ru.mibevia.parom.manager.RegionsManager;
import ru.mibevia.parom.manager.SettingsManager;
import ru.mibevia.parom.model.cmt.Profile;
import ru.mibevia.parom.ui.util.OnlyTextInputFilter;
import ru.mibevia.parom.ui.widget.GRZKeyboardController;

public class ProfileActivity extends DrawerActivity implements RequestCallbacks.ResultCallback {


        // ############################################################################################
        // ########## Variables ########## //

        private EditText nameEdit;

        /**
         * Owns the car number field and its keyboard view; the number is set and read only through
         * it.
         */
        private GRZKeyboardController keyboardGRZ;

        /**
         * Created once in onCreate, shown or hidden by the request callbacks, and dismissed in
         * onDestroy.
         */
        private AlertDialog progressDialog;

        // ############################################################################################
        // ########## Activity ########## //

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_profile);

                Toolbar toolbar = findView(R.id.toolbar);
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                nameEdit = findView(R.id.username);
                keyboardGRZ = new GRZKeyboardController(this, R.id.keyboard_view, R.id.car_number);

                // Caps the name at 15 characters, and OnlyTextInputFilter further limits what can
                // be typed.
                nameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15), new OnlyTextInputFilter()});

                nameEdit.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                                // Rebuilding the menu reruns onCreateOptionsMenu, which enables or
                                // disables save for the new length.
                                supportInvalidateOptionsMenu();
                        }
                });

                Profile profile = SettingsManager.getInstance().getProfile();

                // Only a fresh start copies the stored profile into the fields; after recreation
                // the stored profile is not loaded again.
                if (savedInstanceState == null) {

                        if (profile != null) {
                                nameEdit.setText(profile.displayName);
                                keyboardGRZ.setCarNumber(profile.carNumber);
                        }
                        nameEdit.requestFocus();
                        // Focus is requested at once, and the soft keyboard is opened 100 ms later
                        // through a handler on the main thread.
                        new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                        KeyboardUtils.showKeyboard(nameEdit);
                                }
                        }, 100);
                }

                progressDialog = ProgressDialogFactory.createProgressDialog(this, "Сохраняем данные...");
        }

        @Override
        protected void onResume() {
                super.onResume();
                // Attaches this activity to ProfileSaveService results while it is in front;
                // onPause detaches it.
                ServiceRequest.loadByClass(ProfileSaveService.class, this);

                GA.screen(R.string.ga_screen_profile);
        }

        @Override
        protected void onPause() {
                ServiceRequest.unloadByClass(ProfileSaveService.class, this);
                super.onPause();
        }

        @Override
        protected void onDestroy() {
                // Dismissed here so that the dialog created in onCreate does not outlive the
                // activity.
                progressDialog.dismiss();
                super.onDestroy();
        }

        // ############################################################################################
        // ########## Menu ########## //

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
                getMenuInflater().inflate(R.menu.profile, menu);
                MenuItem menuItem = menu.findItem(R.id.action_save);
                // Save is enabled from 3 characters on. "Al" leaves it disabled with the icon at
                // alpha 64, while "Ann" enables it with the icon at full alpha 255.
                if (nameEdit.getText().length() > 2) {
                        menuItem.getIcon().setAlpha(255);
                        menuItem.setEnabled(true);
                } else {
                        menuItem.getIcon().setAlpha(64);
                        menuItem.setEnabled(false);
                }
                return super.onCreateOptionsMenu(menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                        case R.id.action_save:
                                String name = nameEdit.getText().toString();

                                String carNumber = keyboardGRZ.getCarNumber();

                                if (!TextUtils.isEmpty(carNumber)) {

                                        // The region is everything from index 6 on, e.g. a
                                        // 9-character number gives its last 3 characters; a partly
                                        // typed one gives "", which fails the check. An empty car
                                        // number skips this check.
                                        String region = carNumber.substring(Math.min(6, carNumber.length()));

                                        // An unknown region shows a toast and breaks out of the
                                        // switch, so no request is started and the method still
                                        // returns true.
                                        if (RegionsManager.getInstance().getRegionByGaiId(region) == null) {
                                                Toast.makeText(this, "Введите корректный номер региона", Toast.LENGTH_SHORT).show();
                                                break;
                                        }
                                }


                                GA.event(R.string.ga_category_chat, R.string.ga_chat_save_profile);
                                // Starts the service with both values; the outcome comes back
                                // through onLoading, onError and onSuccess.
                                new ServiceRequest.Builder()
                                        .setServiceClass(ProfileSaveService.class)
                                        .putParam("name", name)
                                        .putParam("car_number", carNumber)
                                        .buildAndStart();
                                break;
                        case android.R.id.home:
                                finish();
                                break;
                        default:
                                // Items not handled here go to the parent.
                                return super.onOptionsItemSelected(item);
                }

                return true;
        }

        @Override
        public void onBackPressed() {
                // The car number keyboard gets the back press first; the activity handles it only
                // when the controller returns false.
                if (!keyboardGRZ.onBackPressed()) {
                        super.onBackPressed();
                }
        }

        // ############################################################################################
        // ########## Callback ########## //

        @Override
        public void onLoading(String tag) {
                progressDialog.show();
        }

        @Override
        public void onError(String tag, Object error) {
                // Hidden rather than dismissed, so the same dialog can show again on a later save.
                progressDialog.hide();
                if (error instanceof CmtException) {
                        // A CmtException shows the message of its first error entry; any other
                        // error shows a general connection message.
                        Toast.makeText(this, ((CmtException) error).errors[0].msg, Toast.LENGTH_SHORT).show();
                } else {
                        Toast.makeText(this, "Не удалось сохранить данные, проверьте соединение с интернетом", Toast.LENGTH_LONG).show();
                }
        }

        @Override
        public void onSuccess(String tag, Object result) {
                progressDialog.hide();
                // RESULT_OK tells the caller that the profile was saved before the screen closes.
                setResult(RESULT_OK);
                finish();
        }
}
