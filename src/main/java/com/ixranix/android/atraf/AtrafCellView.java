/*
 * Base list cell that binds a record map to its direct children. cellTextView children get text
 * from the record key or keys named by their data map id. cellImageView children get an image from
 * the activity's image cache or a background load, with an optional fade-in the first time a
 * record's image appears. A click asks the parent AbsListView for this cell's record and, by
 * default, opens a chat view. The context must be an AtrafMain.
 */
package com.ixranix.android.atraf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import java.util.HashMap;

public class AtrafCellView extends RelativeLayout implements View.OnClickListener {
	public interface itemDataMapListener {
		public void			setData		(String key, Object value);
		public Object		getData		(String key);
		public String		getDataMapId();
	}
	AlphaAnimation fadeIn;
	/**
	 * Enabled by the params key "fadeInEffect", whose value is the id of the image view whose load
	 * fades the cell in.
	 */
	boolean fadeInEffect = false;
	public AtrafCellView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnClickListener(this);		
		main = (AtrafMain)context;
	}
	public AtrafCellView(Context context) {
		super(context);
		setOnClickListener(this);
		main = (AtrafMain)context;
	}
	public AtrafCellView(Context context, AttributeSet aSet) {
		super(context, aSet);
		setOnClickListener(this);
		main = (AtrafMain)context;
	}
	AtrafMain main;
	public void style() {
	}
	
	HashMap<String,Object> params;
	public void setParams(HashMap<String, Object> in_params) {
		params=in_params;
		if (params.containsKey("fadeInEffect")) {
    		fadeInEffect=true;
			fadeIn = new AlphaAnimation(0.2f, 1.0f);
			fadeIn.setDuration(300);			
		}
	}
	
	// the messages list names in onClickElement the record key of the chat to open
	public void onItemClicked(final Object r) {
		// The record key of the chat is read from params, so setParams must have run; "online"
		// must be a numeric string.
		HashMap<String,Object> record = (HashMap<String,Object>)r;
		AtrafChatView chatView = new AtrafChatView(main, (String)record.get(params.get("onClickElement")));
		chatView.nickName = (String)record.get("name");
		chatView.isOnline = Integer.valueOf((String)record.get("online"));
		chatView.memberDrawable = main.imageCache.get((String)record.get("image"));
		chatView.show();
	}
	public void update(final int position,final BaseAdapter adapter) {
		HashMap<String,Object> record = (HashMap<String,Object>)adapter.getItem(position);
		// A fade left pending by the record bound before does not keep this one hidden.
		if (fadeInEffect) setAlpha(1f);
		for (int i=0;i<getChildCount();i++) {
			View child = getChildAt(i);
			if (child.getClass()==cellTextView.class)
				setText((cellTextView)child, record);
			if (child.getClass()==cellImageView.class)
				setImage(position, (cellImageView)child, record);
		}
	}
	
	public void setText(cellTextView tv, HashMap<String,Object> r) {
		// The first listed key present in the record wins. Example: "nick, name" with only "name"
		// present shows the name. If no key is present, the text is left unchanged.
		if (tv.getDataMapId().contains(",")) {
			String keyArr[] = tv.getDataMapId().split(",");
			for (String key:keyArr)
				if (key.trim().length()>0) {
					if (r.containsKey(key.trim())) {
						tv.setText((String)r.get(key.trim()));
						return;
					}
				}
		} else {
			// A single key that is missing from the record gives null text.
			tv.setText((String)r.get(tv.getDataMapId()));
		}
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	/**
	 * The last position bound, which image callbacks compare against to tell whether the cell was
	 * reused.
	 */
	int cellIndex;
	public void setImage(final int position, final cellImageView imgview, final HashMap<String,Object> record) {
		if (imgview.getDataMapId()!=null && imgview.getDataMapId().length()!=0) {
			cellIndex=position;
			// Cleared so a reused cell doesn't show the previous record's image while the new one
			// loads.
			imgview.setImageDrawable(null);
			if (imgview.getDataMapId()!=null && 
				((imgview.getDataMapId()!=null && record.get(imgview.getDataMapId())!=null))
				) {
				boolean startFadeInEffect = false;
				// fade in only the first time a record's image is shown
				if (fadeInEffect && record.get("visited")==null) {
					int fadeInImgId = Integer.valueOf((String)params.get("fadeInEffect"));
					if (fadeInImgId==imgview.getId()) {
						record.put("visited", "yes");
						startFadeInEffect=true;
						// The whole cell stays hidden until its image is set or the load fails.
						setAlpha(0f);
					}
				}				
				
				final boolean f_startFadeInEffect = startFadeInEffect;
				final String imgURL = (String)record.get(imgview.getDataMapId());
				BitmapDrawable imgDrawable = main.imageCache.get(imgURL);
				
				if (imgDrawable!=null) {
					imgview.setImageDrawable(imgDrawable);
		    		if (startFadeInEffect)	{
		    			startAnimation(fadeIn);
		    			setAlpha(1f);
		    		}
				} else {
					// On a cache miss the image loads on the thread pool, and onPostExecute runs
					// on the UI thread.
					PageLoader.asyncImgLoad bgImgProcess = new PageLoader.asyncImgLoad() {
					    @Override
				        protected void onPostExecute(Drawable dl) {
					    	if (dl!=null) {
					    		// Cached even when the cell has since moved on, unless the activity is destroyed
					    		if (main.imageCache!=null) main.imageCache.put(imgURL,(BitmapDrawable)dl);
					    		// the cell may have been reused for another position meanwhile
					    		if (position==cellIndex) {
						    		imgview.setImageDrawable(dl);
						    		if (f_startFadeInEffect)	{
						    			startAnimation(fadeIn);
						    			setAlpha(1f);
						    		}
					    		}
					    	} else if (f_startFadeInEffect && position==cellIndex)
					    		setAlpha(1f);
					    	
						}
					};
					bgImgProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,imgURL);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		
		// The parent must be an AbsListView; the record comes from its adapter at this cell's
		// current position.
		AbsListView parent = ((AbsListView)this.getParent());
		final int position = parent.getPositionForView(this);
		HashMap<String,Object> record = (HashMap<String,Object>)parent.getItemAtPosition(position);
		onItemClicked(record);
		
	}
}
