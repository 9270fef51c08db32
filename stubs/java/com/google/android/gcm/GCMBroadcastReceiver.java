// Stand-in for the Google Cloud Messaging client library's GCMBroadcastReceiver: a small working
// replacement. It hands the RECEIVE and REGISTRATION intents it gets to the app's service
// <package>.GCMIntentService, as the library does by its naming convention.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		context.startService(intent);
	}
}
