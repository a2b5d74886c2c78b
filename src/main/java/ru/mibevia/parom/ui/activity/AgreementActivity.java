/*
 * Shows the agreement page bundled in the app assets in a WebView under a toolbar. The toolbar's
 * up arrow closes the screen, and the screen view is reported to GA on each resume.
 */
package ru.mibevia.parom.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

import ru.mibevia.parom.R;
import ru.mibevia.parom.io.GA;

public class AgreementActivity extends DrawerActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_agreement);

        // The toolbar must be installed as the action bar first. Otherwise getSupportActionBar on
        // the next line would return null.
        setSupportActionBar((Toolbar) findView(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WebView webView = (WebView) findView(R.id.web_view);
        webView.loadUrl("file:///android_asset/agreement.html");
    }

    @Override
    protected void onResume() {
        super.onResume();

        GA.screen(R.string.ga_screen_agreement);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow simply finishes this activity and returns to whichever screen opened
            // it.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
