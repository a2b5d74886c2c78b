package ru.mibevia.parom.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import ru.mibevia.parom.AppRun;
import ru.mibevia.parom.R;
import ru.mibevia.parom.ui.fragment.ChatFragmentImpl;
import ru.mibevia.parom.ui.fragment.DromInfoFragment;
import ru.mibevia.parom.ui.fragment.NewsFragment;
import ru.mibevia.parom.ui.fragment.SettingsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final int[] SECTIONS = {R.id.section_map, R.id.section_news, R.id.section_chat,
            R.id.section_info, R.id.section_settings};

    /** ?s=1 opens news; drawer taps switch sections with title and highlight; on the map
     * Back closes the drawer, then a bubble, then brings hidden controls back, then leaves. */
    @Test
    public void drawerSwitchesSectionsAndBackClosesDrawer() throws Exception {
        AppRun.stub();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("app://ru.mibevia.parom?s=1"))).setup().get();
        AppRun.settle();
        assertSection(main, 1, NewsFragment.class, "Новости");

        tap(main, 2);
        assertSection(main, 2, ChatFragmentImpl.class, "Чат");
        tap(main, 3);
        assertSection(main, 3, DromInfoFragment.class, "Информация");
        tap(main, 4);
        assertSection(main, 4, SettingsFragment.class, "Настройки");
        tap(main, 0);
        assertSection(main, 0, null, "Карта");

        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        main.onBackPressed();
        frames(main);
        assertFalse(main.isDrawerOpened());

        // a POI's bubble: Back closes it
        main.navigateToPoi(1);
        AppRun.settle();
        assertTrue(AppRun.texts(main.findViewById(R.id.map_fragment_container)).contains("Порт Крым"));
        main.onBackPressed();
        frames(main);
        assertFalse(AppRun.texts(main.findViewById(R.id.map_fragment_container)).contains("Порт Крым"));

        // a tap on the empty map hides the controls: Back brings them back
        final View zoom = main.findViewById(R.id.zoom_container);
        tapMap(main, 10, 10);
        assertTrue(zoom.getTranslationX() >= 300);
        main.onBackPressed();
        frames(main);
        assertEquals(0f, zoom.getTranslationX(), 0f);
        assertFalse(main.isFinishing());

        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** A mention opened from a push reaches the chat's input and is not taken for a comment to
     * scroll to. */
    @Test
    public void mentionFromPushReachesChatInput() throws Exception {
        AppRun.stub();
        final Intent mention = MainActivity.fromPush(MainActivity.newIntentWithMention(
                RuntimeEnvironment.getApplication(), 7, "Сергей", "Т789ОР82"));
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, mention).setup().get();
        AppRun.settle();
        assertEquals("@Сергей (Т789ОР82) ", ((EditText) main.findViewById(R.id.cmt_send_edit)).getText().toString());
    }

    /** A finger's tap on the map view at (x, y), confirmed once the double-tap time has passed. */
    private static void tapMap(MainActivity main, float x, float y) {
        final View map = main.findViewById(R.id.map_container);
        frames(main);
        AppRun.tap(map, x, y);
        frames(main);
    }

    private static void tap(MainActivity main, int section) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        main.findViewById(SECTIONS[section]).performClick();
        frames(main);
    }

    /** Runs a second of frames as the screen would, so slides and animations finish. */
    private static void frames(MainActivity main) {
        final View decor = main.getWindow().getDecorView();
        final Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            decor.draw(canvas);
        }
    }

    private static void assertSection(MainActivity main, int section, Class<?> fragment, String title) {
        assertEquals(title, String.valueOf(((Toolbar) main.findViewById(R.id.toolbar)).getTitle()));
        for (int i = 0; i < SECTIONS.length; i++) {
            assertEquals(i == section, main.findViewById(SECTIONS[i]).isSelected());
        }
        final Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment == null) {
            assertNull(shown);
        } else {
            assertEquals(fragment, shown.getClass());
        }
        assertFalse(main.isDrawerOpened());
    }
}
