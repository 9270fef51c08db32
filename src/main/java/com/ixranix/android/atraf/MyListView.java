/*
 * Forwards three ListView lifecycle callbacks to a single listener, each after the superclass has
 * handled it.
 */
package com.ixranix.android.atraf;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The chat's message list. It tells its listener when it is attached, detached or resized.
 */
public class MyListView extends ListView {
	public interface Listener {
		public void onMyListViewAttached();
		public void onMyListViewDetached();
		public void onMyListViewSizeChanged();
	}
	private Listener listener;
	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	/**
	 * Set the listener before the view is attached, because each callback calls it without a null
	 * check.
	 */
	public void setMyListViewListener(Listener aListener) {
		listener = aListener;
	}
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		listener.onMyListViewAttached();
	}
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		listener.onMyListViewDetached();
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		listener.onMyListViewSizeChanged();
	}
}
