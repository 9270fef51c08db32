package com.ixranix.android.atraf;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Cell text bound by AtrafCellView. Its android:tag is the record key it shows, or a comma list
 * of keys of which the first present wins.
 */
public class cellTextView extends TextView {
	public cellTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public String getDataMapId() {
		return (String)getTag();
	}
}
