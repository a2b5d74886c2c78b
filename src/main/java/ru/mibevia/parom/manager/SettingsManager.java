/*
 * Singleton over one private SharedPreferences file that holds user switches, the chat profile,
 * the selected map layers, the offline map download status and the first start time. The profile
 * and the layer set are also cached in fields. The profile is parsed from JSON once in the
 * constructor and the layers on first read, and each setter updates both the cache and the file.
 * Setting a profile also moves the push channel subscription to the profile's region. Writes use
 * apply, so they return before the data reaches disk.
 */
package ru.mibevia.parom.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.norlavia.android.commons.ApplicationHolder;
import com.norlavia.android.commons.error.ExceptionHandler;
import com.norlavia.android.commons.util.TimeUtils;
import com.norlavia.android.pushclient.PushClient;
import com.google.gson.Gson;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import ru.mibevia.parom.entity.Pin;
import ru.mibevia.parom.model.cmt.Profile;

public class SettingsManager {
    /**
     * File name shared with TutorialManager, which keeps its own keys in the same file.
     */
    public static final String PREFS = "PAROM_SETTINGS";
    public static final String SELECTED_LAYERS = "selected_layers";
    public static final String PROFILE_JSON = "profile_json";
    private static final String IS_HELP_SHOWN = "is_help_shown";
    public static final String FIRST_START_TIMESTAMP = "FIRST_START_TIMESTAMP";
    private static final String DOWNLOAD_CODE_STATUS = "download_status";
    private static final String DOWNLOAD_STATUS_MESSAGE = "download_message";
    
    public static final String SEND_LOCATION = "LOCATION";
    public static final String CHAT_PUSH = "chat_push";
    public static final String NEW_APP_PUSH = "NEW_APP_NOTIFICATIONS";
    public static final String NEWS_PUSH = "NOTIFICATIONS";
    public static final String NEW_BRO_PUSH = "new_bro_push";
    public static final String RATE_APP = "RATE_APP";
    /**
     * Within these managers, these two keys are only read, through getOldName and getOldCarNumber,
     * to seed a first chat profile.
     */
    public static final String OLD_CHATNAME = "CHATNAME";
    public static final String OLD_CAR_NUMBER = "CAR_NUMBER";

    /**
     * File name inside the private "offline" directory returned by getLocalMapFile.
     */
    public static final String LOCAL_MAP_FILE = "map.crimea.zip";


    /**
     * Status values saved by setDownloadMapStatus; -1 means no status, both as the read default
     * and as set by removeMap.
     */
    public static final int DOWNLOAD_PROGRESS = 1;
    public static final int DOWNLOAD_PAUSE = 2;
    public static final int DOWNLOAD_ERROR = 3;
    public static final int DOWNLOAD_COMPLETE = 4;

    public static final String DOWNLOAD_ERR_CODE_NO_SPACE = "no_space";
    public static final String DOWNLOAD_ERR_CODE_UNZIP = "cant_unzip";
    public static final String DOWNLOAD_ERR_CODE_NET = "net_error";

    private static SettingsManager sInstance;
    private SharedPreferences prefs;
    /**
     * Null until a profile is loaded from storage or set; ChatManagerImpl.refreshProfileIfNeed
     * checks it to decide whether to build one.
     */
    private Profile profile;
    /**
     * Filled lazily by getSelectedLayers; null means the set has not been read yet.
     */
    private Set<Integer> selectedLayers;

    public static SettingsManager getInstance() {
        if (sInstance == null) {
            synchronized (SettingsManager.class) {
                if (sInstance == null) {
                    sInstance = new SettingsManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * A stored profile that fails to parse is reported and left null, so the next profile refresh
     * builds a new one.
     */
    private SettingsManager() {
        prefs = ApplicationHolder.getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String profileJson = prefs.getString(PROFILE_JSON, null);
        if (!TextUtils.isEmpty(profileJson)) {
            try {
                profile = new Gson().fromJson(profileJson, Profile.class);
            } catch (Exception e) {
                ExceptionHandler.hook(e);
            }
        }
    }

    /**
     * These on/off switches default to true until first written; only the help flag defaults to
     * false.
     */
    public boolean isChatPushEnabled() {
        return prefs.getBoolean(CHAT_PUSH, true);
    }

    public void setChatPushEnabled(boolean chatPushEnabled) {
        prefs.edit().putBoolean(CHAT_PUSH, chatPushEnabled).apply();
    }

    public boolean isShowRateApp() {
        // Needs at least one day since the first start. Before updateFirstStartTime has run, the
        // start time reads as 0, that is, the epoch.
        int timePast = TimeUtils.daysBetween(getFirstStartTime(), System.currentTimeMillis());
        return prefs.getBoolean(RATE_APP, true) && timePast >= 1;
    }

    public void setShowRateApp(boolean showRateApp) {
        prefs.edit().putBoolean(RATE_APP, showRateApp).apply();
    }

    public boolean isSendMyLocationEnabled() {
        return prefs.getBoolean(SEND_LOCATION, true);
    }

    public void setSendMyLocationEnabled(boolean sendMyLocationEnabled) {
        prefs.edit().putBoolean(SEND_LOCATION, sendMyLocationEnabled).apply();
    }

    public boolean isNewsPushEnabled() {
        return prefs.getBoolean(NEWS_PUSH, true);
    }

    public void setNewsPushEnabled(boolean newsPushEnabled) {
        prefs.edit().putBoolean(NEWS_PUSH, newsPushEnabled).apply();
    }

    public boolean isNewBroPushEnabled() {
        return prefs.getBoolean(NEW_BRO_PUSH, true);
    }

    public void setIsNewBroPushEnabled(boolean newBroPushEnabled) {
        prefs.edit().putBoolean(NEW_BRO_PUSH, newBroPushEnabled).apply();
    }

    public boolean isNewAppPushEnabled() {
        return prefs.getBoolean(NEW_APP_PUSH, true);
    }

    public void setNewAppPushEnabled(boolean newAppPushEnabled) {
        prefs.edit().putBoolean(NEW_APP_PUSH, newAppPushEnabled).apply();
    }

    @Nullable
    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        // Only a profile with a non-empty regionId changes subscriptions: any previous region's
        // channel is removed and the new one added, so moving from region "5" to "7" swaps
        // new_brother_5 for new_brother_7. The profile must not be null.
        if (!TextUtils.isEmpty(profile.regionId)) {
            if (this.profile != null && !TextUtils.isEmpty(this.profile.regionId)) {
                PushClient.getInstance().removeChannels("new_brother_"+this.profile.regionId);
            }
            PushClient.getInstance().addChannels("new_brother_"+profile.regionId);
        }

        this.profile = profile;
        // Serialised with Gson so that the constructor can restore it on the next start.
        prefs.edit().putString(PROFILE_JSON, new Gson().toJson(profile)).apply();
    }

    public Set<Integer> getSelectedLayers() {
        if (selectedLayers == null) {
            // Defaults to all eight pin type ids when nothing is saved; SharedPreferences only
            // stores string sets, hence the conversions in both directions.
            Set<String> layers = prefs.getStringSet(SELECTED_LAYERS, new HashSet<String>() {{
                add(String.valueOf(Pin.PORT_TYPE_ID));
                add(String.valueOf(Pin.FERRY_TYPE_ID));
                add(String.valueOf(Pin.COLLECTOR_TYPE_ID));
                add(String.valueOf(Pin.ATTRACTIONS_TYPE_ID));
                add(String.valueOf(Pin.GAS_TYPE_ID));
                add(String.valueOf(Pin.INFO_TYPE_ID));
                add(String.valueOf(Pin.OTHER_TYPE_ID));
                add(String.valueOf(Pin.USER_TYPE_ID));
            }});

            selectedLayers = new HashSet<Integer>();
            for (String str : layers) {
                selectedLayers.add(Integer.valueOf(str));
            }
        }
        // Returns the cached set itself, so a caller's changes appear in later reads but are not
        // saved until setSelectedLayers is called.
        return selectedLayers;
    }

    public void setSelectedLayers(Set<Integer> selectedLayers) {
        // The caller's set becomes the cache without being copied.
        this.selectedLayers = selectedLayers;
        Set<String> toStore = new HashSet<>();
        for (Integer layer : selectedLayers) {
            toStore.add(String.valueOf(layer.intValue()));
        }
        prefs.edit().putStringSet(SELECTED_LAYERS, toStore).apply();
    }

    public String getOldName() {
        return prefs.getString(OLD_CHATNAME, null);
    }

    public String getOldCarNumber() {
        return prefs.getString(OLD_CAR_NUMBER, null);
    }

    public void setDownloadMapStatus(int status, String message) {
        // Status and message go into one edit, so they are stored together.
        prefs.edit().putInt(DOWNLOAD_CODE_STATUS, status).putString(DOWNLOAD_STATUS_MESSAGE,message).apply();
    }

    public int getDownloadMapStatus() {
        return prefs.getInt(DOWNLOAD_CODE_STATUS, -1);
    }

    public String getDownloadMapStatusMessage() {
        return prefs.getString(DOWNLOAD_STATUS_MESSAGE, "");
    }

    public void updateFirstStartTime() {
        // Records only the first call, so later starts keep the original timestamp.
        if (!prefs.contains(FIRST_START_TIMESTAMP)) {
            prefs.edit().putLong(FIRST_START_TIMESTAMP, System.currentTimeMillis()).apply();
        }
    }

    public long getFirstStartTime() {
        return prefs.getLong(FIRST_START_TIMESTAMP, 0);
    }

    public void removeMap() {
        // The status is reset before the file is deleted.
        setDownloadMapStatus(-1, "");
        getLocalMapFile().delete();
    }

    public File getLocalMapFile() {
        // getDir creates the "offline" directory when it is missing.
        return new File(ApplicationHolder.getApplication().getDir("offline", Context.MODE_PRIVATE), LOCAL_MAP_FILE);
    }

    public void setIsHelpShown(boolean isHelpShown) {
        prefs.edit().putBoolean(IS_HELP_SHOWN, isHelpShown).apply();
    }

    public boolean isHelpShown() {
        return prefs.getBoolean(IS_HELP_SHOWN, false);
    }
}
