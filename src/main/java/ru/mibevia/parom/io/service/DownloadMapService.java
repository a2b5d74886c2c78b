/*
 * Downloads the map archive on the IntentService worker thread and reports progress and outcome
 * over local broadcasts. start() queues an intent, and onHandleIntent creates a Downloader and
 * starts it only when the stored status is loading or error. The Downloader then calls back into
 * this class for the temp and final files, for progress, and for each outcome. Each outcome writes
 * a status and a reason to SettingsManager and then sends DOWNLOAD_STATE_ACTION with no extras, so
 * receivers must read the result from settings. Pausing goes through a separate local broadcast
 * that reaches the receiver registered in onStart.
 */
package ru.mibevia.parom.io.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

import ru.mibevia.parom.R;
import ru.mibevia.parom.io.GA;
import ru.mibevia.parom.manager.SettingsManager;
import ru.mibevia.parom.util.Downloader;
import ru.mibevia.parom.util.IOUtils;

public class DownloadMapService extends IntentService implements Downloader.DownloadListener {

	public static final String TAG = "DownloadMapService";
	private SettingsManager settings;

	/**
	 * These actions are only sent through LocalBroadcastManager, so only receivers inside this
	 * app's process get them.
	 */
	public static final String DOWNLOAD_STATE_ACTION = "ru.vl.catalog.app.download_state";
	public static final String DOWNLOAD_PROGRESS_ACTION = "ru.vl.catalog.app.download_progress";
	public static final String DOWNLOAD_PAUSE_ACTION = "ru.vl.catalog.app.pause";

	public static void start(Context context) {
		context.startService(new Intent(context, DownloadMapService.class));
	}

	/**
	 * The pause request is a broadcast, not an intent to the service. mOnPauseReceiver handles it
	 * and pauses whichever Downloader onHandleIntent last created.
	 */
	public static void pause(Context context) {
		Intent i = new Intent(DOWNLOAD_PAUSE_ACTION);
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}

	/**
	 * This is assigned in onHandleIntent and read by mOnPauseReceiver. It stays null until a
	 * download has been started, which is why the receiver checks it.
	 */
	private Downloader mDownloader;

	private BroadcastReceiver mOnPauseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mDownloader != null) {
				mDownloader.pause();
			}
		}
	};

	public DownloadMapService() {
		super(TAG);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		LocalBroadcastManager.getInstance(this).registerReceiver(
		mOnPauseReceiver, new IntentFilter(DOWNLOAD_PAUSE_ACTION));
	}

	@Override
	public void onDestroy() {
		// The receiver is unregistered before super.onDestroy so it does not outlive the service.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mOnPauseReceiver);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The settings field is assigned here and nowhere else. Every callback below reads it, so
		// they depend on onHandleIntent having run first.
		settings = SettingsManager.getInstance();
		int downloadMapStatus = settings.getDownloadMapStatus();
		// 1 - loading, 3 - error: (re)start the download
		if (downloadMapStatus == SettingsManager.DOWNLOAD_PROGRESS || downloadMapStatus == SettingsManager.DOWNLOAD_ERROR) {
			// With no network, no Downloader is created. The status is stored as an error with
			// reason "net_error" right away.
			if (!IOUtils.isAvailableNetwork(this)) {
				onNetworkError();
			} else {
				mDownloader = new Downloader(this, 200L);
				// Setting the status to loading with an empty reason before starting clears any
				// earlier error reason. Observers therefore see a clean loading state.
				settings.setDownloadMapStatus(SettingsManager.DOWNLOAD_PROGRESS, "");
				mDownloader.start();
			}
		}
	}

	@Override
	public File onRequestTempFile() {
		// The archive is downloaded into an app-private "temp" directory. The final location comes
		// from settings through onRequestFile.
		return new File(getDir("temp", Context.MODE_PRIVATE), "map.crimea.zip");
	}

	@Override
	public File onRequestFile() {
		return settings.getLocalMapFile();
	}

	@Override
	public void onProgress(long downloaded, long total) {
		Intent i = new Intent(DOWNLOAD_PROGRESS_ACTION);
		// The "total" extra carries total, the expected size. The bytes downloaded so far go in
		// "current_downloaded".
		i.putExtra("current_downloaded", downloaded);
		i.putExtra("total", total);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	@Override
	public void onNetworkError() {
		// Each failure callback stores DOWNLOAD_ERROR with its own reason key ("net_error",
		// "no_space" or "cant_unzip") so readers can tell them apart. Because onHandleIntent acts
		// on DOWNLOAD_ERROR, a later start() retries the download.
		settings.setDownloadMapStatus(SettingsManager.DOWNLOAD_ERROR, "net_error");
		Intent intent = new Intent(DOWNLOAD_STATE_ACTION);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onSpaceNotAvailable() {
		settings.setDownloadMapStatus(SettingsManager.DOWNLOAD_ERROR, "no_space");
		Intent intent = new Intent(DOWNLOAD_STATE_ACTION);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onUnzipError() {
		settings.setDownloadMapStatus(SettingsManager.DOWNLOAD_ERROR, "cant_unzip");
		Intent intent = new Intent(DOWNLOAD_STATE_ACTION);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onPaused() {
		settings.setDownloadMapStatus(SettingsManager.DOWNLOAD_PAUSE, "");
		Intent intent = new Intent(DOWNLOAD_STATE_ACTION);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onComplete() {
		// The analytics event is sent before the status becomes complete and the state broadcast
		// goes out.
		GA.event(R.string.ga_category_settings, R.string.ga_settings_map_downloaded);
		settings.setDownloadMapStatus(SettingsManager.DOWNLOAD_COMPLETE, "");
		Intent intent = new Intent(DOWNLOAD_STATE_ACTION);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
