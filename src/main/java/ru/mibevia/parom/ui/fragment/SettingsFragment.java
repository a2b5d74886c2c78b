/*
 * Binds the settings screen. Toggles for push types and location sharing read from and write to
 * SettingsManager, and plain rows open the agreement, help, the rating screen and an external
 * page. One row controls an offline map download: bindDownload redraws it from the stored download
 * status, bindProgress from byte counts, and onDownload acts on taps according to that status. Two
 * local broadcast receivers feed progress into bindProgress and state changes into bindDownload.
 * They are registered in onResume and removed in onPause, so broadcast updates reach the row only
 * between those calls.
 */
package ru.mibevia.parom.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.norlavia.android.commons.util.AppUtils;
import com.norlavia.android.commons.ui.PresenterFragment;
import com.norlavia.android.commons.ui.widget.DromBoolView;
import com.norlavia.android.commons.ui.widget.DromTextInfoView;

import ru.mibevia.parom.R;
import ru.mibevia.parom.io.GA;
import ru.mibevia.parom.io.service.DownloadMapService;
import ru.mibevia.parom.manager.SettingsManager;
import ru.mibevia.parom.model.cmt.Profile;
import ru.mibevia.parom.ui.activity.AgreementActivity;
import ru.mibevia.parom.ui.activity.HelpActivity;
import ru.mibevia.parom.util.Downloader;

public class SettingsFragment extends PresenterFragment {

    private DromTextInfoView mapDownloadInfo;
    private ImageView mapDownloadIcon;
    private ProgressBar mapDownloadProgress;

    /**
     * Fetched in onCreate, before onViewCreated and the listeners use it.
     */
    private SettingsManager settings;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = SettingsManager.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        DromBoolView tracksPush = findView(R.id.chat_region_push);
        DromBoolView chatPush = findView(R.id.chat_push);
        DromBoolView newsPush = findView(R.id.news_push);
        DromBoolView newAppPush = findView(R.id.new_app_push);
        DromBoolView sendMyLocation = findView(R.id.send_my_location);
        DromTextInfoView appVersion = findView(R.id.app_version);

        mapDownloadIcon = findView(R.id.map_download_icon);
        mapDownloadInfo = findView(R.id.map_download_info);
        mapDownloadProgress = findView(R.id.map_download_progress);

        // The region-related toggle is usable only with a stored profile whose regionId is
        // non-empty. A null profile or an empty regionId leaves it disabled and unchecked,
        // whatever the stored preference.
        boolean validProfile = false;
        Profile profile = SettingsManager.getInstance().getProfile();
        if (profile != null) {
            if (!TextUtils.isEmpty(profile.regionId)) {
                validProfile = true;
            }
        }

        if (!validProfile) {
            tracksPush.setEnabled(false);
            tracksPush.setChecked(false);
        } else {
            tracksPush.setEnabled(true);
            tracksPush.setChecked(settings.isNewBroPushEnabled());
        }

        // These states are set before any of the listeners below are attached, so binding the
        // saved values cannot reach those listeners or write the settings back.
        appVersion.setInfo(AppUtils.getVersionName());
        chatPush.setChecked(settings.isChatPushEnabled());
        newsPush.setChecked(settings.isNewsPushEnabled());
        newAppPush.setChecked(settings.isNewAppPushEnabled());
        sendMyLocation.setChecked(settings.isSendMyLocationEnabled());

        // Each toggle listener logs the enable or disable event that matches the new state and
        // then stores the new value.
        tracksPush.setOnCheckedChangedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GA.event(R.string.ga_category_settings, isChecked ? R.string.ga_settings_new_bro_enable : R.string.ga_settings_new_bro_disable);
                settings.setIsNewBroPushEnabled(isChecked);
            }
        });

        chatPush.setOnCheckedChangedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GA.event(R.string.ga_category_settings, isChecked ? R.string.ga_settings_chat_push_enable : R.string.ga_settings_chat_push_disable);
                settings.setChatPushEnabled(isChecked);
            }
        });

        newsPush.setOnCheckedChangedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GA.event(R.string.ga_category_settings, isChecked ? R.string.ga_settings_news_push_enable : R.string.ga_settings_news_push_disable);
                settings.setNewsPushEnabled(isChecked);
            }
        });

        newAppPush.setOnCheckedChangedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GA.event(R.string.ga_category_settings, isChecked ? R.string.ga_settings_new_app_push_enable : R.string.ga_settings_new_app_push_disable);
                settings.setNewAppPushEnabled(isChecked);
            }
        });

        sendMyLocation.setOnCheckedChangedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GA.event(R.string.ga_category_settings, isChecked ? R.string.ga_settings_track_enable : R.string.ga_settings_track_disable);
                settings.setSendMyLocationEnabled(isChecked);
            }
        });

        findView(R.id.user_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), AgreementActivity.class));
            }
        });

        findView(R.id.add_review).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GA.event(R.string.ga_category_settings, R.string.ga_settings_add_review);

                // Clears the rate-app flag before leaving for the rating screen.
                SettingsManager.getInstance().setShowRateApp(false);
                String packageName = getContext().getPackageName();
                startActivity(AppUtils.getRateAppIntent(packageName));
            }
        });

        // The map row uses the onDownload listener, whose action depends on the current download
        // status.
        findView(R.id.map_download).setOnClickListener(onDownload);
        findView(R.id.drom_ad_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GA.event(R.string.ga_category_settings, R.string.ga_settings_drom);
                AppUtils.openUrl(getActivity(), "http://autoportal.example");
            }
        });

        findView(R.id.help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GA.event(R.string.ga_category_settings, R.string.ga_open_help);
                Intent intent = HelpActivity.newIntent(getContext(), true);
                getContext().startActivity(intent);
            }
        });

        // Draws the map row once the views it uses have been looked up above.
        bindDownload();
    }

    // Map download status: 1 - downloading, 3 - failed, 4 - downloaded
    private void bindDownload() {
        // Any status other than 1, 3 and 4 falls to default, which offers the download along with
        // its total size. Status 1 redraws progress from the size of the partly written local file
        // against Downloader.TOTAL_SIZE.
        switch (settings.getDownloadMapStatus()) {
            case 1:
                bindProgress(settings.getLocalMapFile().length(), Downloader.TOTAL_SIZE);
                break;
            case 3:
                mapDownloadIcon.setImageResource(R.drawable.push_download);
                mapDownloadProgress.setVisibility(View.GONE);
                mapDownloadInfo.setInfo(getString(R.string.error_default));
                break;
            case 4:
                // The downloaded state shows a tinted close icon, matching onDownload, where a tap
                // in status 4 removes the map.
                Drawable deleteIcon = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.ic_close));
                DrawableCompat.setTint(deleteIcon, ContextCompat.getColor(getContext(), R.color.black));
                mapDownloadIcon.setImageDrawable(deleteIcon);
                // Shows the actual size of the local file rather than the expected total.
                mapDownloadInfo.setInfo(getString(R.string.file_size, toMegabytes(SettingsManager.getInstance().getLocalMapFile().length())));
                mapDownloadProgress.setVisibility(View.GONE);
                break;
            default:
                mapDownloadIcon.setImageResource(R.drawable.push_download);
                mapDownloadInfo.setInfo(getString(R.string.available_offline_map, toMegabytes(Downloader.TOTAL_SIZE)));
                mapDownloadProgress.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Both divisions happen on the long before conversion, so the result is whole mebibytes with
     * the fraction dropped: 5,767,168 bytes gives 5.0, not 5.5.
     */
    private float toMegabytes(long downloadSize) {
        return (downloadSize / 1024) / 1024;
    }

    private void bindProgress(long currentDownloaded, long totalSize) {
        Context context = getContext();
        // Broadcasts can arrive while the fragment has no context or is detached, and the resource
        // lookups below need a context, so drawing is skipped then.
        if (context == null || isDetached()) {
            return;
        }
        Drawable closeIcon = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.ic_close));
        DrawableCompat.setTint(closeIcon, ContextCompat.getColor(context, R.color.black));
        mapDownloadIcon.setImageDrawable(closeIcon);
        // Computes the percent as bytes over one hundredth of the total: 30,000,000 of 60,000,000
        // bytes gives 30,000,000 / 600,000 = 50.
        int progress = (int) (currentDownloaded / (totalSize * 0.01));
        mapDownloadProgress.setProgress(progress);
        // At 100 percent or more all bytes are in, so the text switches to the unzipping message
        // instead of the size pair.
        if (progress >= 100) {
            mapDownloadInfo.setInfo(getString(R.string.unziping));
        } else {
            mapDownloadInfo.setInfo(getString(R.string.map_download_progress, toMegabytes(currentDownloaded), toMegabytes(totalSize)));
        }
        mapDownloadProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Tap handling follows the same statuses as bindDownload. While downloading, a tap pauses the
     * service; once downloaded, it removes the map and redraws at once. Any other status,
     * including failure, sets status 1 with an empty second argument and starts the download
     * service.
     */
    private final View.OnClickListener onDownload = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (settings.getDownloadMapStatus()) {
                case 1: {
                    GA.event(R.string.ga_category_settings, R.string.ga_settings_map_pause);
                    DownloadMapService.pause(getContext());
                }
                break;
                case 4: {
                    GA.event(R.string.ga_category_settings, R.string.ga_settings_map_delete);
                    settings.removeMap();
                    bindDownload();
                }
                break;
                default: {
                    GA.event(R.string.ga_category_settings, R.string.ga_settings_map_download);
                    settings.setDownloadMapStatus(1, "");
                    DownloadMapService.start(getContext());
                }
                break;
            }
        }
    };


    /**
     * Reads the byte counts from the progress broadcast; a missing current count reads as 0 and a
     * missing total falls back to Downloader.TOTAL_SIZE.
     */
    private final BroadcastReceiver downloadMapProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long currentDownloaded = intent.getLongExtra("current_downloaded", 0);
            long totalSize = intent.getLongExtra("total", Downloader.TOTAL_SIZE);
            bindProgress(currentDownloaded, totalSize);
        }
    };

    /**
     * Nothing from the state broadcast is used here; the row is rebuilt from the status stored in
     * settings.
     */
    private final BroadcastReceiver downloadMapStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            bindDownload();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        GA.screen(R.string.ga_screen_settings);
        // Only local broadcasts with exactly these actions reach the two receivers.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(downloadMapProgressReceiver, new IntentFilter("ru.vl.catalog.app.download_progress"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(downloadMapStateReceiver, new IntentFilter("ru.vl.catalog.app.download_state"));
    }

    @Override
    public void onPause() {
        // Matches the registrations in onResume; the same receiver instances are passed so those
        // registrations are removed.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(downloadMapProgressReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(downloadMapStateReceiver);
        super.onPause();
    }

}
