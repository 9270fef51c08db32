// Stand-in for the Google Cloud Messaging client library's GCMBaseIntentService: a small
// working replacement. RECEIVE intents go to onMessage; REGISTRATION intents (from the
// GCMRegistrar stand-in) go to onRegistered, onUnregistered or onError.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onError(Context context, String errorId);

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if (INTENT_RECEIVE.equals(action)) {
			onMessage(this, intent);
		} else if (GCMRegistrar.INTENT_REGISTRATION.equals(action)) {
			if (intent.getStringExtra("error") != null)
				onError(this, intent.getStringExtra("error"));
			else if (intent.getStringExtra("unregistered") != null)
				onUnregistered(this, intent.getStringExtra("unregistered"));
			else
				onRegistered(this, intent.getStringExtra("registration_id"));
		}
	}
}
