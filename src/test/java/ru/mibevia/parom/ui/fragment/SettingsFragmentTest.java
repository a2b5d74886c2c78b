/*
 * Robolectric test of the settings section of MainActivity, opened through a VIEW link with s=4.
 * It flips two toggles, switches to the map section and back, and checks that the new states
 * stayed. Then it clicks the agreement, review, ad and help rows, reading each started intent with
 * next. The agreement and help intents are also turned into activities to check what they show.
 */
package ru.mibevia.parom.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.CompoundButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

import ru.mibevia.parom.AppRun;
import ru.mibevia.parom.Host;
import ru.mibevia.parom.R;
import ru.mibevia.parom.ui.activity.AgreementActivity;
import ru.mibevia.parom.ui.activity.HelpActivity;
import ru.mibevia.parom.ui.activity.MainActivity;
import ru.mibevia.parom.util.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @After
    public void tearDown() throws Exception {
        // The process is ended after the test, so the toggles it turned off do not carry into
        // other tests.
        Host.endProcess();
    }

    /** Push and location toggles kept when the screen is opened again (the region push
     * off and locked without a region), app version, agreement, review, ad link and help. */
    @Test
    public void settingsTogglesVersionAgreementReviewAdAndHelp() throws Exception {
        AppRun.stub();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("app://ru.mibevia.parom?s=4"))).setup().get();
        AppRun.settle();
        // The version row must show "2.0.9" among its texts.
        assertTrue(AppRun.texts(main.findViewById(R.id.app_version)).contains("2.0.9"));
        assertFalse(main.findViewById(R.id.chat_region_push).isEnabled());
        assertFalse(checked(main, R.id.chat_region_push));
        assertTrue(checked(main, R.id.news_push));
        assertTrue(checked(main, R.id.send_my_location));
        // Both toggles start checked, so each click turns one off.
        main.findViewById(R.id.news_push).performClick();
        main.findViewById(R.id.send_my_location).performClick();

        // Leaving for the map and returning makes the checks below read what the toggles kept, not
        // the rows just clicked.
        main.findViewById(R.id.section_map).performClick();
        AppRun.settle();
        main.findViewById(R.id.section_settings).performClick();
        AppRun.settle();
        assertFalse(checked(main, R.id.news_push));
        assertFalse(checked(main, R.id.send_my_location));
        // The chat push was not touched and must still be on.
        assertTrue(checked(main, R.id.chat_push));

        // the agreement screen shows the bundled text
        AppRun.forgetStarts();
        main.findViewById(R.id.user_agreement).performClick();
        final Intent agreement = next(main);
        assertEquals(AgreementActivity.class.getName(), agreement.getComponent().getClassName());
        final Activity screen = Robolectric.buildActivity(AgreementActivity.class, agreement).setup().get();
        // The shadow WebView records the last URL loaded into it.
        final String url = shadowOf((WebView) screen.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertEquals("file:///android_asset/agreement.html", url);
        // The bundled asset itself is read, to check that it holds the agreement title.
        try (InputStream in = screen.getAssets().open("agreement.html")) {
            assertTrue(Utils.readStringFromStream(in).contains("Пользовательское соглашение"));
        }

        main.findViewById(R.id.add_review).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=ru.mibevia.parom", next(main).getDataString());
        main.findViewById(R.id.drom_ad_container).performClick();
        assertEquals("http://autoportal.example", next(main).getDataString());

        // help from the settings closes with "Закрыть"
        main.findViewById(R.id.help).performClick();
        final Intent help = next(main);
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        final Activity helpScreen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        // The first text of the close control is the button label.
        assertEquals("Закрыть", AppRun.texts(helpScreen.findViewById(R.id.help_close)).get(0));
    }

    private static boolean checked(Activity activity, int id) {
        // Each setting row holds its switch under the id bool_switch, so the switch is found
        // inside the row.
        return ((CompoundButton) activity.findViewById(id).findViewById(R.id.bool_switch)).isChecked();
    }

    private static Intent next(Activity activity) {
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        // No assertNotNull here: a click that starts nothing yields null, and the next line that
        // reads the intent fails.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        return intent;
    }
}
