/*
 * Decides when the chat's region tutorial is shown, using three flags kept in SettingsManager's
 * preferences file. The tutorial shows until it is marked as shown once. After that it returns on
 * every twentieth addChatShowCount call, unless it has been turned off for good.
 */
package ru.mibevia.parom.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.norlavia.android.commons.ApplicationHolder;

public class TutorialManager {

    private static final String PREF_IS_SHOWN_ONCE = "region_tut_is_shown_once";
    private static final String PREF_NEVER_SHOW = "region_tut_never_show";
    private static final String PREF_SHOW_COUNT = "chat_show_count";

    private static TutorialManager sInstance;

    private final SharedPreferences prefs;

    public static TutorialManager getInstance() {
        if (sInstance == null) {
            synchronized (TutorialManager.class) {
                if (sInstance == null) {
                    sInstance = new TutorialManager();
                }
            }
        }
        return sInstance;
    }

    private TutorialManager() {
        prefs = ApplicationHolder.getApplication().getSharedPreferences(SettingsManager.PREFS, Context.MODE_PRIVATE);
    }

    public void addChatShowCount () {
        // Counting starts only after the tutorial has been shown once.
        if (prefs.getBoolean(PREF_IS_SHOWN_ONCE, false)) {
            prefs.edit().putInt(PREF_SHOW_COUNT, prefs.getInt(PREF_SHOW_COUNT, 0) + 1).apply();
        }
    }

    public boolean shouldShowRegionTutorial() {
        // Trace after the first showing: a count of 0 gives true, 1 to 19 give false, and 20 and
        // 40 give true. The never-show flag blocks only these repeats, not the first showing.
        return !prefs.getBoolean(PREF_IS_SHOWN_ONCE, false) || (!prefs.getBoolean(PREF_NEVER_SHOW, false) && prefs.getInt(PREF_SHOW_COUNT, 0) % 20 == 0);
    }

    public boolean isTutorialDisabled() {
        return prefs.getBoolean(PREF_NEVER_SHOW, false);
    }

    public void setRegionTutorialShown(boolean shown) {
        prefs.edit().putBoolean(PREF_IS_SHOWN_ONCE, shown).apply();
    }

    public void setNeverShowRegionTutorial(boolean neverShow) {
        prefs.edit().putBoolean(PREF_NEVER_SHOW, neverShow).apply();
    }
}
