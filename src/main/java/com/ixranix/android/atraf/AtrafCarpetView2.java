/*
 * GridView that hands loading and adapter setup to an AtrafAbsListView, forwarding attach, detach,
 * params and the footer to it. After each load, its doneLoading shows the search filter bar with
 * the loader's text on the "online" screen. setParams must be called before the view is attached.
 */
package com.ixranix.android.atraf;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import java.util.HashMap;

public class AtrafCarpetView2 extends GridView implements AtrafAbsListView.Methods {

	@Override
	public void doneParsing(PageLoader aPageLoader) {
	}

	/**
	 * Created in two of the constructors, which the other two chain to; every method below uses
	 * it.
	 */
	AtrafAbsListView atrafAbsListView = null;
	
	public AtrafCarpetView2(Context context) {
		super(context);
		setLayerType(View.LAYER_TYPE_HARDWARE, null);
		setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setBackgroundColor(Color.BLACK);
		setFadingEdgeLength(0);
		setHorizontalFadingEdgeEnabled(false);
		setVerticalFadingEdgeEnabled(false);
		// Scaling both axes by 1.02 about the view's center draws the grid slightly past its
		// bounds.
		setScaleX(1.02f);
		setScaleY(1.02f);
		atrafAbsListView = new AtrafAbsListView(this) {
			@Override
			protected void doneLoading() {
				showSearchFilterview();	
			}
		};
		
	}
	public AtrafCarpetView2(Context context, int columns, float horizontalSpacing, float verticalSpacing) {
		this(context);
		setNumColumns(columns);
		// Spacing is given in dp and converted to pixels, truncated by the cast; example: 2.5 dp
		// at density 1.5 gives 3 px.
		setHorizontalSpacing((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, horizontalSpacing, getResources().getDisplayMetrics()));
		setVerticalSpacing((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, verticalSpacing, getResources().getDisplayMetrics()));			
	}
	/**
	 * This constructor takes the grid style as GridView's does, and the next creates
	 * atrafAbsListView as the first one does, since every method below uses it.
	 */
	public AtrafCarpetView2(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.gridViewStyle);
	}

	public AtrafCarpetView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		atrafAbsListView = new AtrafAbsListView(this) {
			@Override
			protected void doneLoading() {
				showSearchFilterview();
			}
		};
	}
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// super runs first in both hooks, so the helper works on a view whose own attach or detach
		// has completed.
		atrafAbsListView.onDetachedFromWindow();		
	}
	protected void onAttachedToWindow()
	{			
		super.onAttachedToWindow();
		atrafAbsListView.onAttachedToWindow();
	}	
	@Override
	public void setParams(HashMap<String, Object> inParams) {
		// The map is shared by reference; the helper passes the same map to every cell it
		// inflates.
		atrafAbsListView.params = inParams;		
	}

	@Override
	public HashMap<String, Object> getParams_2() {
		return atrafAbsListView.params;
	}
	@Override
	public void addFooterView(View inFooterView) {
		atrafAbsListView.footerView = inFooterView;
	}	

	public void showSearchFilterview() {
		// Only the "online" screen shows the bar; other screens leave it as it is.
		if (getParams_2().get("screenName")!=null && ((String)getParams_2().get("screenName")).compareTo("online")==0) {
			((TextView)((AtrafMain)getContext()).findViewById(R.id.searchFilterText)).setTypeface(AtrafMain.tfAlmoniRegular);
			
			// On the "online" screen, pgLoader holds "searchTextLine", or no text when the feed
			// failed to load. Example: "a,\n,b" becomes "a\nb".
			String txt = (String)atrafAbsListView.pgLoader.nrData.get("searchTextLine");
			if (txt!=null) txt = txt.replace(",\n,", "\n");
			
			((TextView)((AtrafMain)getContext()).findViewById(R.id.searchFilterText)).setText(txt);	
			((AtrafMain)getContext()).findViewById(R.id.searchfilterview).setVisibility(VISIBLE);
		}
	}
	
}
