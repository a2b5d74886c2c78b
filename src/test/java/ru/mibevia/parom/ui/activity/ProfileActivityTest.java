package ru.mibevia.parom.ui.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norlavia.android.comments.Cmt;
import com.norlavia.android.commons.loader.ServiceRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import ru.mibevia.parom.AppRun;
import ru.mibevia.parom.Host;
import ru.mibevia.parom.R;
import ru.mibevia.parom.io.service.ProfileSaveService;
import ru.mibevia.parom.manager.SettingsManager;
import ru.mibevia.parom.ui.widget.EditCarNumber;
import stubserver.CmtStub;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    private final Host host = new Host();
    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        stub = AppRun.stub();
        stub.comments().reset();
        ReflectionHelpers.setField(SettingsManager.getInstance(), "profile", null);
    }

    @After
    public void tearDown() throws Exception {
        stub.comments().reset();
        Host.endProcess();
    }

    /** The old version's name and car number move to the comments server on first use;
     * the profile screen shows them, its keyboard changes the region, and the save reaches the
     * server with the region the code names. */
    @Test
    public void oldProfileMigratedThenEditedWithCarKeyboard() throws Exception {
        ReflectionHelpers.<SharedPreferences>getField(SettingsManager.getInstance(), "prefs").edit()
                .putString(SettingsManager.OLD_CHATNAME, "Старый Пётр")
                .putString(SettingsManager.OLD_CAR_NUMBER, "а123вс 82").commit();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final TextView header = (TextView) main.findViewById(R.id.drawer_user_login_1);
        assertTrue(AppRun.settleUntil(() -> header.getText().toString().equals("Старый Пётр")));
        CmtStub.Profile saved = stub.comments().profile(Cmt.spy());
        assertEquals("Старый Пётр", saved.displayName);
        assertEquals("А123ВС82", saved.carNumber);
        assertEquals("82", saved.regionId);

        final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("Старый Пётр", ((EditText) profile.findViewById(R.id.username)).getText().toString());
        final EditCarNumber car = (EditCarNumber) profile.findViewById(R.id.car_number);
        assertEquals("А123ВС82", car.getCarNumber());
        type(profile, "⌫⌫92");
        save(profile);
        host.runServices(ProfileSaveService.class);
        assertTrue(AppRun.settleUntil(profile::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        saved = stub.comments().profile(Cmt.spy());
        assertEquals("А123ВС92", saved.carNumber);
        assertEquals("92", saved.regionId);
        assertEquals("Старый Пётр", saved.displayName);
    }

    /** Saving needs a name of three letters or more and, with a car number, a region code of
     * raw/regions; an empty car number saves without a region. */
    @Test
    public void saveNeedsNameAndKnownRegion() throws Exception {
        final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        final EditText name = (EditText) profile.findViewById(R.id.username);
        name.setText("Ян");
        assertFalse(((Toolbar) profile.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save, 0));

        name.setText("Иван");
        type(profile, "А123ВС00");
        save(profile);
        assertEquals("Введите корректный номер региона", ShadowToast.getTextOfLatestToast());
        type(profile, "⌫⌫⌫⌫⌫");
        save(profile);
        assertEquals(2, ShadowToast.shownToastCount());
        host.runServices(ProfileSaveService.class);
        final CmtStub.Profile unsaved = stub.comments().profile(Cmt.spy());
        assertTrue(unsaved == null || unsaved.displayName == null);
        assertFalse(profile.isFinishing());

        type(profile, "⌫⌫⌫");
        save(profile);
        host.runServices(ProfileSaveService.class);
        assertTrue(AppRun.settleUntil(profile::isFinishing));
        final CmtStub.Profile saved = stub.comments().profile(Cmt.spy());
        assertEquals("Иван", saved.displayName);
        assertEquals("", saved.carNumber);
        assertEquals("", saved.regionId);
    }

    /** A key tapped while the car keyboard slides out after the focus moved to the name is
     * ignored. */
    @Test
    public void keyAfterFocusLeftCarNumberIsIgnored() throws Exception {
        final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        type(profile, "А1");
        final EditText name = (EditText) profile.findViewById(R.id.username);
        name.setText("Иван");
        name.requestFocus();
        assertTrue(profile.findViewById(R.id.keyboard_view).isShown());
        profile.findViewById(R.id.keyboard_backspace).performClick();
        assertEquals("Иван", name.getText().toString());
        assertEquals("А1", ((EditCarNumber) profile.findViewById(R.id.car_number)).getCarNumber());
    }

    /** A car number whose region code is not in raw/regions is saved without a region. */
    @Test
    public void saveWithUnknownRegionSendsNoRegion() throws Exception {
        new ServiceRequest.Builder()
                .setServiceClass(ProfileSaveService.class)
                .putParam(ProfileSaveService.EXTRA_NAME, "Иван")
                .putParam(ProfileSaveService.EXTRA_CAR_NUMBER, "А123ВС00")
                .buildAndStart();
        host.runServices(ProfileSaveService.class);
        assertTrue(AppRun.settleUntil(() -> stub.comments().profile(Cmt.spy()) != null));
        final CmtStub.Profile saved = stub.comments().profile(Cmt.spy());
        assertEquals("Иван", saved.displayName);
        assertEquals("А123ВС00", saved.carNumber);
        assertEquals("", saved.regionId);
    }

    /** Types on the screen's car-number keyboard as a user does: a tap on the field shows the
     * keyboard, then each key is tapped ("⌫" is the backspace key). */
    public static void type(Activity activity, String keys) {
        final View field = activity.findViewById(R.id.car_number);
        field.requestFocus();
        field.performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        final ViewGroup keyboard = (ViewGroup) activity.findViewById(R.id.keyboard_view);
        assertTrue(keyboard.isShown());
        for (char c : keys.toCharArray()) {
            key(keyboard, c).performClick();
        }
    }

    private static View key(ViewGroup keyboard, char c) {
        for (int i = 0; i < keyboard.getChildCount(); i++) {
            final ViewGroup row = (ViewGroup) keyboard.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                final View key = row.getChildAt(j);
                if (c == '⌫' ? key.getId() == R.id.keyboard_backspace
                        : key instanceof TextView && ((TextView) key).getText().toString().equals(String.valueOf(c))) {
                    return key;
                }
            }
        }
        throw new AssertionError("no key " + c);
    }

    /** The toolbar's save item, as a tap on it runs it. */
    static void save(Activity activity) {
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save, 0));
    }
}
