// Stand-in for Google Play services GoogleApiClient: a small working replacement. connect()
// posts onConnected(null) to the added callbacks on the main looper. Nothing fails to connect,
// so connection-failed listeners are taken and never called.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		GoogleApiClient client;

		public Builder(Context context) {
			client = new GoogleApiClient(context);
		}
		/**
		 * The api is ignored in this stub; the real builder records each added API.
		 */
		public Builder addApi(Api api) {
			return this;
		}
		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			client.callbacks.add(callbacks);
			return this;
		}
		/**
		 * The listener is dropped here, so it is never called; the real client calls it when
		 * connecting fails.
		 */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}
		public GoogleApiClient build() {
			return client;
		}
	}

	Context context;
	ArrayList<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
	boolean connected;
	Handler handler = new Handler(Looper.getMainLooper());
	Runnable connectTask = new Runnable() {
		@Override
		public void run() {
			connected = true;
			for (ConnectionCallbacks c : new ArrayList<ConnectionCallbacks>(callbacks))
				c.onConnected(null);
		}
	};

	GoogleApiClient(Context context) {
		this.context = context;
	}
	public Context getContext() {
		return context;
	}
	public void connect() {
		handler.post(connectTask);
	}
	public void disconnect() {
		handler.removeCallbacks(connectTask);
		connected = false;
	}
	public boolean isConnected() {
		return connected;
	}
	public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
		this.callbacks.remove(callbacks);
	}
	public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
	}
}
