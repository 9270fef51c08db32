package com.ixranix.android.atraf;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Cell image bound by AtrafCellView. Its android:tag is the record key holding the image url.
 */
public class cellImageView extends ImageView {
	public cellImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public String getDataMapId() {
		return (String)getTag();
	}
}
