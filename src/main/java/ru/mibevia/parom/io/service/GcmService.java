/*
 * Turns incoming push messages into system notifications, chosen by the message's "type" value.
 * Four types are recognised: feed, mention, new app and new member. Each maps to a static show
 * method that first checks its own switch in SettingsManager and returns silently when that kind
 * is disabled. The feed, mention and new-member handlers build an intent to a MainActivity
 * section, wrap it in a PendingIntent and post it through notify. The new-app handler instead
 * points at a store page or an APK link. Any exception thrown during dispatch is passed to
 * ExceptionHandler.hook and not rethrown.
 */
package ru.mibevia.parom.io.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.norlavia.android.commons.app.AppUtils;
import com.norlavia.android.commons.error.ExceptionHandler;
import com.google.android.gms.gcm.GcmListenerService;

import ru.mibevia.parom.App;
import ru.mibevia.parom.R;
import ru.mibevia.parom.manager.SettingsManager;
import ru.mibevia.parom.model.cmt.Profile;
import ru.mibevia.parom.ui.activity.MainActivity;

/**
 * Real time push notifications over GCM service.
 */
public class GcmService extends GcmListenerService {

	private static final String TAG = GcmService.class.getSimpleName();

	/**
	 * These are the accepted values of the "type" key in the push data.
	 */
	private static final String TYPE_FEED = "feed";
	private static final String TYPE_NEW_BRO = "new_brother";
	private static final String TYPE_CMT_MENTION = "mention";
	private static final String TYPE_NEW_APP = "app_update";

	/**
	 * NotificationManager replaces a shown notification when a new one is posted with the same id,
	 * so each id keeps at most one visible notification.
	 */
	public static final int FEED_PUSH_ID = 0;
	public static final int NEW_APP_PUSH_ID = 1;
	public static final int MENTION_PUSH_ID = 2;
	public static final int NEW_BRO_PUSH_ID = 3;
	public static final int NEED_UPDATE_PUSH_ID = 4;

	@Override public void onMessageReceived(String from, Bundle data) {

		Log.d(TAG, "new push message received! " + data.toString());

		String type = data.getString("type");
		// A message with no "type" key is dropped after the debug log line.
		if (type != null) {

			final int feed = 0;
			final int mention = 1;
			final int app = 2;
			final int bro = 3;

			// The string is first mapped to a local int, and a second switch then dispatches on
			// it. An unknown type leaves -1, which matches no case, so nothing is shown.
			int switchId = -1;
			try {
				switch (type) {
					case TYPE_FEED: {
						switchId = feed;
						break;
					}
					case TYPE_CMT_MENTION: {
						switchId = mention;
						break;
					}
					case TYPE_NEW_APP: {
						switchId = app;
						break;
					}
					case TYPE_NEW_BRO: {
						switchId = bro;
						break;
					}
					default: {
						// unsupported
						break;
					}
				}

				switch (switchId) {
					case feed: {
						showFeedNotification(data, this);
						break;
					}
					case mention: {
						showMentionNotification(data, this);
						break;
					}
					case app: {
						showNewAppNotification(data, this);
						break;
					}
					case bro: {
						showNewBroNotification(data, this);
						break;
					}
					default: {
						// unsupported
						break;
					}
				}
			} catch (Exception e) {
				// A malformed message ends here. For example, a mention whose "id" is not numeric
				// makes parseInt throw, and the service does not crash.
				ExceptionHandler.hook(e);
			}
		}
	}

	public static void showNewBroNotification(Bundle b, Context context) {
		if (!SettingsManager.getInstance().isNewBroPushEnabled()) {
			return;
		}

		// When "rid" is missing or is not a String, getString returns null and the int value is
		// tried instead. getInt returns 0 for an absent key, so such a message is compared as
		// region "0".
		String regionIdStr = b.getString("rid");
		if (TextUtils.isEmpty(regionIdStr)) {
			regionIdStr = String.valueOf(b.getInt("rid"));
		}

		if (TextUtils.isEmpty(regionIdStr)) {
			return;
		}

		Profile profile = SettingsManager.getInstance().getProfile();
		// Only a user whose saved profile has the same region id gets this notification. With no
		// saved profile, nothing is shown.
		if (profile == null || !profile.regionId.equals(regionIdStr)) {
			return;
		}

		String message = "Пользователь " +
				b.getString("pname") + " из вашего региона присоединился к чату";
		// Section 2 is the same value the mention handler checks as the chat page. With
		// FLAG_ACTIVITY_CLEAR_TOP, an existing MainActivity in the task is brought forward and the
		// activities above it are closed.
		Intent intent = MainActivity.newIntent(context, 2).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		TaskStackBuilder tsb = TaskStackBuilder.create(context);
		tsb.addNextIntent(intent);
		// These MainActivity intents differ only in extras, so each kind has its own request code:
		// FLAG_UPDATE_CURRENT then refreshes the extras of that kind's earlier intent only.
		PendingIntent pendingIntent = tsb.getPendingIntent(NEW_BRO_PUSH_ID, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setAutoCancel(true)
				.setContentText(message)
				.setWhen(System.currentTimeMillis())
				.setContentTitle(context.getString(R.string.app_name))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setDefaults(Notification.DEFAULT_ALL)
				.setColor(ContextCompat.getColor(context, R.color.red))
				.setSmallIcon(R.drawable.ic_push)
				.setContentIntent(pendingIntent);

		notify(context, 2, builder.build());
	}

	public static void showMentionNotification(Bundle b, Context context) {
		if (!SettingsManager.getInstance().isChatPushEnabled()) {
			return;
		}

		Activity currentActivity = App.getInstance().getCurrentActivity();
		// While MainActivity is in front showing section 2, a mention notification is suppressed.
		if (currentActivity != null && currentActivity instanceof MainActivity) {
			if (((MainActivity) currentActivity).getSelectedSection() == 2) {
				// we already on a chat page, this notification is redundant
				return;
			}
		}

		// A missing "id" gives null here, and parseInt then throws NumberFormatException.
		// onMessageReceived catches it.
		int commentId = Integer.parseInt(b.getString("id"));
		String message = "Пользователь " + b.getString("name") + " упомянул Вас в своем сообщении";
		Intent intent = MainActivity.newIntent(context, 2).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		MainActivity.fromPush(intent);
		MainActivity.scrollToComment(intent, commentId);
		TaskStackBuilder tsb = TaskStackBuilder.create(context);
		tsb.addNextIntent(intent);
		PendingIntent pendingIntent = tsb.getPendingIntent(MENTION_PUSH_ID, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setAutoCancel(true)
				.setContentText(message)
				.setWhen(System.currentTimeMillis())
				.setContentTitle(context.getString(R.string.app_name))
				.setDefaults(Notification.DEFAULT_ALL)
				.setColor(ContextCompat.getColor(context, R.color.red))
				.setSmallIcon(R.drawable.ic_push)
				.setContentIntent(pendingIntent);

		notify(context, 3, builder.build());
	}

	public static void showFeedNotification(Bundle b, Context context) {
		if (!SettingsManager.getInstance().isNewsPushEnabled()) {
			return;
		}

		// Only the "message" value from the push is shown. The notification opens section 1 of
		// MainActivity.
		String message = b.getString("message");
		Intent intent = MainActivity.newIntent(context, 1).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		MainActivity.fromPush(intent);
		TaskStackBuilder tsb = TaskStackBuilder.create(context);
		tsb.addNextIntent(intent);
		PendingIntent pendingIntent = tsb.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setAutoCancel(true)
				.setContentText(message)
				.setWhen(System.currentTimeMillis())
				.setContentTitle(context.getString(R.string.app_name))
				.setDefaults(Notification.DEFAULT_ALL)
				.setColor(ContextCompat.getColor(context, R.color.red))
				.setSmallIcon(R.drawable.ic_push)
				.setContentIntent(pendingIntent);

		notify(context, FEED_PUSH_ID, builder.build());
	}

	public static void showNewAppNotification(Bundle b, Context context) {
		if (!SettingsManager.getInstance().isNewAppPushEnabled()) {
			return;
		}

		String packageId = b.getString("package_id");
		String apkDownloadUrl = b.getString("apk_download_url");
		String message = b.getString("message");
		// skip the notification when the advertised app is already installed
		if (!TextUtils.isEmpty(packageId) && !AppUtils.isAppInstalled(packageId)) {
			Intent intent = AppUtils.hasGooglePlay()
					? new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageId))
					: TextUtils.isEmpty(apkDownloadUrl)
							? new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageId))
							: new Intent(Intent.ACTION_VIEW, Uri.parse(apkDownloadUrl));
			TaskStackBuilder tsb = TaskStackBuilder.create(context);
			tsb.addNextIntent(intent);
			PendingIntent pendingIntent = tsb.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
					.setAutoCancel(true)
					.setTicker("Приложение от Autoportal.example")
					.setWhen(System.currentTimeMillis())
					.setContentTitle("Приложение от Autoportal.example")
					.setContentText(message)
					.setDefaults(Notification.DEFAULT_ALL)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
					.addAction(R.drawable.push_googleplay, "Google Play", pendingIntent)
					.setContentIntent(pendingIntent)
					.setSmallIcon(R.drawable.ic_push)
					.setColor(0xFFDA4336);

			// The APK action is added whenever a URL is given, including when Google Play is
			// present.
			if (!TextUtils.isEmpty(apkDownloadUrl)) {
				Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(apkDownloadUrl));
				TaskStackBuilder tsb2 = TaskStackBuilder.create(context);
				tsb2.addNextIntent(intent2);
				// This uses request code 0 like the content intent, but intents with a different
				// data URI are different PendingIntents. The two only share one when both point at
				// the same URL.
				PendingIntent pendingIntent2 = tsb2.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
				builder.addAction(R.drawable.push_download, "Скачать APK", pendingIntent2);
			}

			notify(context, NEW_APP_PUSH_ID, builder.build());
		}
	}

	/**
	 * Every handler posts through this method, keyed by the int it passes as pushCode.
	 */
	private static void notify(Context context, int pushCode, Notification n) {
		NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		nm.notify(pushCode, n);
	}
}
