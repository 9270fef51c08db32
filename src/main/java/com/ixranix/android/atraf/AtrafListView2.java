/*
 * A full-screen ListView that hands attach, detach and parameter storage to an AtrafAbsListView
 * helper. The params map lives on that helper, so setParams and getParams_2 read and write the
 * same field. When the view is attached and its params name the "messages" screen, it asks the
 * hosting AtrafMain to check messages and cancels all of the app's notifications.
 */
package com.ixranix.android.atraf;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import java.util.HashMap;

public class AtrafListView2 extends ListView implements AtrafAbsListView.Methods{
	/**
	 * Set in each constructor; it owns the params map that getParams_2 returns.
	 */
	AtrafAbsListView atrafAbsListView = null;
	public AtrafListView2(Context context) {
		super(context);
		// Only the constructor used from code sets the hardware layer, black background, full-size
		// layout and disabled fading edges; the XML constructors leave these to attributes.
		this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		this.setBackgroundColor(Color.BLACK);
		this.setFadingEdgeLength(0);
		this.setHorizontalFadingEdgeEnabled(false);
		this.setVerticalFadingEdgeEnabled(false);
		atrafAbsListView = new AtrafAbsListView(this);
	}
	public AtrafListView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		atrafAbsListView = new AtrafAbsListView(this);
	}
	public AtrafListView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		atrafAbsListView = new AtrafAbsListView(this);
	}
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		atrafAbsListView.onAttachedToWindow();

		// Each check guards the next: with no params map or no screenName entry the block is
		// skipped. The cast assumes screenName holds a String, and getContext() must be an
		// AtrafMain here.
		if(this.getParams_2() != null && this.getParams_2().get("screenName") != null && ((String)this.getParams_2().get("screenName")).compareTo("messages") == 0){
			((AtrafMain)getContext()).CheckMessages(0);
			NotificationManager notificationManager =(NotificationManager)getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancelAll();
		}
	}
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		atrafAbsListView.onDetachedFromWindow();
	}
	@Override
	public void setParams(HashMap<String, Object> inParams) {
		atrafAbsListView.params = inParams;
	}
	@Override
	public HashMap<String, Object> getParams_2() {
		return atrafAbsListView.params;
	}
	/**
	 * Empty; it exists only to satisfy the Methods interface.
	 */
	@Override
	public void doneParsing(PageLoader aPageLoader) {
		
	}
}
