// Stand-in for Firebase Analytics: a plain stand-in that collects nothing; callers only get
// the instance.
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics {
	static FirebaseAnalytics instance;

	private FirebaseAnalytics() {
	}

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new FirebaseAnalytics();
		return instance;
	}
}
