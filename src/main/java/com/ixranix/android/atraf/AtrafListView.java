package com.ixranix.android.atraf;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.util.HashMap;

/**
 * The members search: an AtrafListView2 holding the search's name, title and feed url in its
 * params, and the posted query (memPostData) that displayScreen reads for the results screen.
 */
public class AtrafListView extends AtrafListView2 {
	public String winType;
	public int dispFlags;
	public HashMap<String,String> memPostData;
	public PageLoader pgLoader;
	public Handler thisHandler;
	public AtrafListView(Context context) {
		super(context);
		setParams(new HashMap<String,Object>());
		// redraws the rows, so pictures dropped from the image cache load again
		thisHandler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				invalidateViews();
			}
		};
	}
	public void setName(String name) {
		getParams_2().put("screenName", name);
	}
	public void setTitleString(String title) {
		getParams_2().put("title", title);
	}
	public void setXMLUrl(String url) {
		getParams_2().put("xmlurl", url);
	}
	public void HideView() {
		setVisibility(View.GONE);
	}
}
