package com.ixranix.android.atraf;

import android.app.Activity;
import android.content.Context;

/**
 * The gallery shown by show(). Its tag makes AtrafMain add and remove it without animation.
 */
public class AtrafPhotoSwipe extends AtrafGallery {
	public AtrafPhotoSwipe(Context context, String[] imgArr, String[] titleArr, int index) {
		super(context, imgArr, titleArr, index);
		setTag("photoSwipeView");
	}
	public void show() {
		((Activity)getContext()).addContentView(this, getLayoutParams());
	}
}
