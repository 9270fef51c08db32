package com.ixranix.android.atraf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Push service. A message push carries the extra "title" (the text shown, naming the sender); a
 * new-member push carries "pushType" = "newJoinedMember", "msg" and "pushMessageUrl".
 */
public class GCMIntentService extends GCMBaseIntentService {

	public static boolean soundAlert = true;
	protected boolean ATRAF_GIRLS = false;
	protected GirlsListener gListener = null;

	public interface GirlsListener {
		Intent newIntent(Context context);
	}

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		// AtrafMain.getPushToken logs in with the saved token once registered.
		context.getSharedPreferences(!ATRAF_GIRLS ? "atrafdt" : "gatrafdt", Context.MODE_PRIVATE).edit().putString("gphoneTalken", registrationId).commit();
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
	}

	@Override
	protected void onError(Context context, String errorId) {
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// The app in front gets a local broadcast (it plays its own sound); otherwise a
		// notification opens AtrafMain, or AtrafGirlsMain through gListener.
		Intent appIntent = ATRAF_GIRLS ? gListener.newIntent(context) : new Intent(context, AtrafMain.class);

		if ("newJoinedMember".equals(intent.getStringExtra("pushType"))) {
			if (AtrafMain.isForeground) {
				Intent newMember = new Intent("newJoinedMember");
				newMember.putExtra("msg", intent.getStringExtra("msg"));
				newMember.putExtra("pushMessageUrl", intent.getStringExtra("pushMessageUrl"));
				LocalBroadcastManager.getInstance(context).sendBroadcast(newMember);
			} else {
				appIntent.setAction("newJoinedMember");
				appIntent.putExtra("pushMessageUrl", intent.getStringExtra("pushMessageUrl"));
				showNotification(context, 1, intent.getStringExtra("msg"), appIntent);
			}
		} else if (AtrafMain.isForeground) {
			Intent newMessage = new Intent("newMessage");
			newMessage.putExtra("title", intent.getStringExtra("title"));
			LocalBroadcastManager.getInstance(context).sendBroadcast(newMessage);
		} else {
			appIntent.putExtra("pushMessage", true);
			showNotification(context, 0, intent.getStringExtra("title"), appIntent);
		}
	}

	void showNotification(Context context, int id, String text, Intent appIntent) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// A channel's sound is fixed once made, so soundAlert picks one of two channels.
		String channelId = soundAlert ? "pushSound" : "pushSilent";
		NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
		if (!soundAlert)
			channel.setSound(null, null);
		nm.createNotificationChannel(channel);

		appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Notification.Builder builder = new Notification.Builder(context, channelId)
				.setSmallIcon(R.drawable.messages)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(text)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, id, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		if (soundAlert)
			builder.setDefaults(Notification.DEFAULT_SOUND);

		nm.notify(id, builder.build());
	}
}
