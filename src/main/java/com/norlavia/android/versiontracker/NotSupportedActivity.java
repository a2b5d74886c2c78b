/*
 * Shows a screen whose button opens the store page for this app's package. createIntent starts it
 * in a fresh task, clearing whatever was in it. onCreate attaches the tracker's presenter, when
 * there is one, before the base class's onCreate runs.
 */
package com.norlavia.android.versiontracker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.norlavia.android.commons.ui.Presenter;
import com.norlavia.android.commons.ui.PresenterActivity;
import com.norlavia.android.commons.util.AppUtils;

public class NotSupportedActivity extends PresenterActivity {

    /**
     * NEW_TASK with CLEAR_TASK makes it the only activity in its task, and allows starting it from
     * a non-activity context.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, NotSupportedActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // VersionTracker.getInstance must already be set here; a null presenter is simply not
        // added.
        Presenter presenter = VersionTracker.getInstance().getPresenter();
        if (presenter != null) {
            addPresenter(presenter);
        }

        super.onCreate(savedInstanceState);

        setContentView(ResourceIds.LayoutIds.version_tracker_activity_not_supported);
        findView(ResourceIds.ViewIds.to_google_play_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(AppUtils.getMarketIntent(getPackageName()));
            }
        });

    }

}
