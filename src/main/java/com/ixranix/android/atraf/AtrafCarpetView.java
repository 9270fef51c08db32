package com.ixranix.android.atraf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The grid screen under its older name, with winType, pgLoader, thisHandler and HideView, and
 * CarpetView, a row whose background can be set for its position.
 */
public class AtrafCarpetView extends AtrafCarpetView2 {
	public String winType;
	public PageLoader pgLoader;
	public Handler thisHandler;
	public AtrafCarpetView(Context context) {
		super(context);
		// redraws the cells, so pictures dropped from the image cache load again
		thisHandler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				invalidateViews();
			}
		};
	}
	public void HideView() {
		setVisibility(View.GONE);
	}
	public static class CarpetView extends FrameLayout {
		public CarpetView(Context context) {
			super(context);
		}
		// every position takes the background it is given
		public void setBackgroundDrawable(Drawable d, int position) {
			setBackground(d);
		}
	}
}
