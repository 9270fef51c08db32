// Stand-in for the Google Cloud Messaging client library's GCMRegistrar: a small working
// replacement. The registration id is made on the device (a random UUID) and kept in
// SharedPreferences; registering and unregistering hand a REGISTRATION intent to the app's
// service <package>.GCMIntentService, as the library does by its naming convention.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	static final String PREFERENCES = "com.google.android.gcm";
	static final String PROPERTY_REG_ID = "regId";
	static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	private GCMRegistrar() {
	}

	static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	static void deliver(Context context, String extra, String value) {
		Intent intent = new Intent(INTENT_REGISTRATION);
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		intent.putExtra(extra, value);
		context.startService(intent);
	}

	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static void register(Context context, String... senderIds) {
		String regId = getRegistrationId(context);
		if (regId.length() == 0) {
			regId = "stand-in-" + UUID.randomUUID();
			preferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
		}
		deliver(context, "registration_id", regId);
	}

	public static void unregister(Context context) {
		String regId = getRegistrationId(context);
		preferences(context).edit().remove(PROPERTY_REG_ID).commit();
		deliver(context, "unregistered", regId);
	}

	public static String getRegistrationId(Context context) {
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static boolean isRegistered(Context context) {
		return getRegistrationId(context).length() > 0;
	}
}
