package com.ixranix.android.atraf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Registration / forgot-password page: a title over a web view. The caller sets screenTitle, url
 * and type ("reg" or "forgot") before starting it.
 */
public class AtrafWebView extends Activity {

	public static String screenTitle, url, type;
	protected boolean ATRAF_GIRLS = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		int pad = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		TextView title = new TextView(this);
		title.setText(screenTitle);
		title.setGravity(Gravity.CENTER);
		title.setPadding(pad, pad, pad, pad);
		title.setTextColor(Color.WHITE);
		title.setBackgroundColor(getResources().getColor(R.color.appcolor));
		title.setTypeface(AtrafMain.tfAlmoniBlack);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PT, 11);
		layout.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			// A finished registration ends on a url containing "registrationDone" with the new
			// member's MSW and membercode as the query parameters msw and mc, e.g.
			// http://iphone.site.example/mainAtraf/registrationDone.aspx?msw=...&mc=...
			// They are saved where AtrafMain.login reads them, and AtrafMain.onResume logs in.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.contains("registrationDone")) {
					Uri uri = Uri.parse(url);
					AtrafMain.atrafDataFile = !ATRAF_GIRLS ? "atrafdt" : "gatrafdt";
					SharedPreferences.Editor editor = getSharedPreferences(AtrafMain.atrafDataFile, Activity.MODE_PRIVATE).edit();
					editor.putString("mswStr", uri.getQueryParameter("msw"));
					editor.putString("mcStr", uri.getQueryParameter("mc"));
					editor.commit();
					AtrafMain.actionRequest = "finishedRegistration";
					finish();
					return true;
				}
				return false;
			}
		});
		layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		setContentView(layout);
		webView.loadUrl(url);
	}

	// Back leaves through finish() (the host's own back only marks the activity finishing).
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void finish() {
		// AtrafMain.onResume opens this page again while type is "reg" or "forgot".
		type = null;
		super.finish();
	}
}
