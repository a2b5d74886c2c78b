/*
 * Posts a user feedback message as a signed form body. Callers set the email, message and tag
 * through the chained setters before calling execute. fill then adds whichever of these are
 * non-empty, along with fixed application and device details and the login state. When
 * SettingsManager holds a profile, fill also adds the profile's id and display name. Optional
 * fields that are null or empty are left out rather than sent blank.
 */
package ru.mibevia.parom.io.api.method;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.norlavia.android.commons.info.AppInfo;

import ru.mibevia.parom.io.api.SortedParams;
import ru.mibevia.parom.manager.SettingsManager;
import ru.mibevia.parom.model.cmt.Profile;

public class SendFeedbackMethod extends DromMethod {
    private String mEmail;
    private String mMessage;
    private String mTag;

    public SendFeedbackMethod(Context context) {
        super(context, POST);
    }

    public SendFeedbackMethod email(String email) {
        mEmail = email;
        return this;
    }

    public SendFeedbackMethod message(String message) {
        mMessage = message;
        return this;
    }

    public SendFeedbackMethod tag(String tag) {
        mTag = tag;
        return this;
    }

    @Override
    protected SortedParams fill(SortedParams params) {
        if (!TextUtils.isEmpty(mEmail)) {
            params.param("email", mEmail);
        }
        if (!TextUtils.isEmpty(mMessage)) {
            params.param("message", mMessage);
        }

        // application_version is a fixed string here, not read from the installed package.
        params
            .param("application", "ferry_app")
            .param("application_version", "2.0.9")
            .param("os", "android")
            .param("os_version", Build.VERSION.SDK_INT)
            .param("device_name", Build.MANUFACTURER + "; " + Build.MODEL)
            .param("device_id", AppInfo.getDeviceId())
            .param("authenticated", isLogged());

        // A profile with an empty display name still sends user_id, while authenticated is
        // "false".
        final Profile profile = SettingsManager.getInstance().getProfile();
        if (profile != null) {
            params.param("user_id", profile.id);
            if (!TextUtils.isEmpty(profile.displayName)) {
                params.param("user_login", profile.displayName);
            }
        }

        if (!TextUtils.isEmpty(mTag)) {
            // The tag is a single value, so it appears in the query as tags=..., not tags[]=....
            params.param("tags", mTag);
        }

        return params;
    }

    @Override
    protected String getBaseUrl() {
        return "https://feedback.service.example/user";
    }

    /**
     * Being logged in requires a non-empty display name; a profile on its own is not enough.
     */
    private boolean isLogged() {
        final Profile profile = SettingsManager.getInstance().getProfile();
        return profile != null && !TextUtils.isEmpty(profile.displayName);
    }
}
