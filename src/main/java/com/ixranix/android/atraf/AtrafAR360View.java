/*
 * Hosts an augmented-reality architect view in a full-screen frame, loads an HTML world into it,
 * then fetches nearby entries, drops those with bad coordinates and hands the rest to the world's
 * JavaScript as JSON. The sequence runs from show, which inflates and adds the view, to
 * onAttachedToWindow, which wires listeners and loads the page, to worldWasLoaded, which starts
 * loadData, whose async task fills pgLoader. Touches on the action layer go both to the architect
 * view and to a gesture detector, whose callbacks set deleteElementRequest. urlWasInvoked reads
 * that flag to either open a member profile or delete the clicked entry. The context must be an
 * AtrafMain, since every member casts to it.
 */
package com.ixranix.android.atraf;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.evvivo.architect.ArchitectView;
import com.evvivo.architect.StartupConfiguration;

import java.util.HashMap;

public class AtrafAR360View extends FrameLayout implements ArchitectView.ArchitectWorldLoadedListener, ArchitectView.ArchitectUrlListener, View.OnTouchListener, GestureDetector.OnGestureListener {	
	final String licenseKey = "EVVIVO_LICENSE_KEY_PLACEHOLDER";
	final StartupConfiguration config = new StartupConfiguration("EVVIVO_LICENSE_KEY_PLACEHOLDER", 1, StartupConfiguration.CameraPosition.BACK);
	ArchitectView architectView;
	protected PageLoader pgLoader;
	String xmlURL;
	PageLoader.asyncParse bgProcess;
	double lat, lon;
	boolean deleteElementRequest;
	public String testCacheImg;
	public String jsonData;
	GestureDetector gestureDetector;
	
	public AtrafAR360View(Context context) {
		super(context);
		init();
	}
	public AtrafAR360View(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public AtrafAR360View(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	public void init() {
		// The URL is a format template taken from the host activity's atst map; a context that is
		// not an AtrafMain makes this cast throw.
		xmlURL = ((AtrafMain) getContext()).atst.get("nearme:urlxml360");
	}
	public static void show(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 
        // With a null root the XML layout params are dropped, so match_parent params are
        // supplied when the view is added.
        AtrafAR360View atrafARView = (AtrafAR360View) inflater.inflate(R.layout.atraf_ar_layout, null);

        ((AtrafMain)context).addContentView(atrafARView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}
	public void loadData(){
		HashMap<String, Object> getDict = new HashMap<String, Object>();
		// The template's placeholders are filled in this order: mswStr, mcStr, the latitude
		// string, then the longitude string.
		getDict.put("target_url", String.format(xmlURL, ((AtrafMain)getContext()).mswStr, ((AtrafMain)getContext()).mcStr, ((AtrafMain)getContext()).latValueStr, ((AtrafMain)getContext()).lonValueStr));
		getDict.put("method", "get");
		getDict.put("start_element", "entry");
        // onPostExecute of an AsyncTask runs on the UI thread, so the architect view can be called
        // from it directly.
        bgProcess = new PageLoader.asyncParse(){
			@Override
			protected void onPostExecute(PageLoader newPgLoader) {
				pgLoader = newPgLoader;
				if(pgLoader != null && pgLoader.getCount() > 0){
	        		double checkLat = 0, checkLon = 0;
	        		// Drop entries with unparsable or out-of-range coordinates; the index only advances for kept entries
	        		int i = 0;
	        		while(i < pgLoader.getCount()){
	        			pgLoader.setData(i, "name", "");
	        			try{
	        				// Example: with three entries where the second has longitude "abc",
	        				// Double.valueOf throws, that entry is removed, the third moves to
	        				// index 1 and is checked on the next pass, leaving two entries.
	        				checkLat = Double.valueOf((String) pgLoader.getData(i, "latitude"));
	        				checkLon = Double.valueOf((String) pgLoader.getData(i, "longitude"));
	        				if(checkLat < -90 || checkLat > 90 || checkLon < -180 || checkLon > 180){
	            				pgLoader.elementsObj.remove(i);
	            				continue;
	        				}
	        			}catch(Exception e){
	        				pgLoader.elementsObj.remove(i);
	        				continue;
	        			}
	        			i++;
	        		}
	        	}
				// This runs whether or not the load returned entries, so the world is always sent
				// whatever getJSONString yields for the filtered list.
				jsonData = PageLoader.getJSONString(pgLoader);
				architectView.callJavascript("World.loadData(" +  jsonData + ")" );
				architectView.setLocation(((AtrafMain)getContext()).latValue, ((AtrafMain)getContext()).lonValue, 1000);
			}
		};
        bgProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getDict);
	}
	@Override
	public void worldWasLoaded(String url) {
		// Posting queues loadData on the view's message queue, so the async task is started from
		// the UI thread.
		post(new Runnable() {
		    @Override
		    public void run() {
		        loadData();
		    }
		});
	}
	@Override
	public void worldLoadFailed(int errorCode, String description, String failingUrl) {
		
	}
	@Override
	public boolean urlWasInvoked(String url) {
		if(url.contains("openMemberProfile")){
	        // The index is the text after "index=", e.g. "openMemberProfile?index=3" gives 3; the
	        // URL must contain "index=" or the [1] lookup throws.
	        final int index = Integer.valueOf(url.split("index=")[1]);
			// onDown clears this flag and onLongPress sets it, so the click that follows a long
			// press deletes instead of opening a profile.
			if(!deleteElementRequest)
				postDelayed(new Runnable() {
				    @Override
				    public void run() {
				        AtrafModalView.createMemberProfileView((Activity) getContext(), (String) pgLoader.getData(index, "name"), (String) pgLoader.getData(index, "url"), "member_profile").showModal();
				        architectView.onPause();
				    }
				}, 150);
			else{
				// The same index is dropped from the world and from pgLoader, so the two lists
				// stay in step, and then clicks are unlocked.
				architectView.callJavascript("World.deleteItem(" + index + ");");
				pgLoader.elementsObj.remove(index);
				architectView.callJavascript("World.unsetClickLock();");
			}
		}else if(url.contains("onDestroy")){
			architectView.onDestroy();
		}else if(url.contains("reload")){
			
		}
		// Every URL is reported as handled, including ones matching none of the cases.
		return true;	
	}
	
	
		
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every event reaches the architect view first; only the gesture detector's result decides
		// whether the touch counts as consumed.
		architectView.dispatchTouchEvent(event);
	    return gestureDetector.onTouchEvent(event);
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		deleteElementRequest = false;
		architectView.callJavascript("World.setEnlargeRequest()");
		// Re-dispatch as an up/down pair so the architect view registers a fresh press
	    e.setAction(MotionEvent.ACTION_UP);
	    architectView.dispatchTouchEvent(e);
	    e.setAction(MotionEvent.ACTION_DOWN);
	    architectView.dispatchTouchEvent(e);
	    return false;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
	        float velocityY) {
	    return false;
	}
	
	@Override
	public void onLongPress(MotionEvent e) {
		deleteElementRequest = true;
	    e.setAction(MotionEvent.ACTION_UP);
	    architectView.dispatchTouchEvent(e);
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
	        float distanceY) {
	    return false;
	}
	
	@Override
	public void onShowPress(MotionEvent e) {
	    
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
	    return false;
	}

	@Override
	protected void onAttachedToWindow() {
	    super.onAttachedToWindow();
	    try {
	    	// Listeners are registered before load so the world-loaded callback can reach this
	    	// view; any failure in these steps is shown as a toast with the exception text.
	    	architectView = (ArchitectView)findViewById( R.id.architectView );
	    	architectView.onCreate( config );
	    	architectView.onPostCreate();
	    	architectView.onResume();
	    	architectView.registerWorldLoadedListener( this );
	    	architectView.registerUrlListener( this );
	    	// Touches are taken from the action layer and forwarded in onTouch rather than read by
	    	// the architect view on its own.
	    	findViewById( R.id.action_layer ).setOnTouchListener( this );
	    	gestureDetector = new GestureDetector(getContext(), this);
	    	architectView.load( "atraf_ar_html.html" );
		} catch (final Exception e) {
	    	Toast.makeText( getContext(), e.toString(), Toast.LENGTH_LONG ).show();
	    }
	}

	@Override
	protected void onDetachedFromWindow() {
	    super.onDetachedFromWindow();
	    // Detaching destroys the architect view, so a view that is added again runs the full setup
	    // in onAttachedToWindow.
	    architectView.onDestroy();
	}
	
	/**
	 * Resumes the architect view paused when a profile opened and unlocks clicks in the world.
	 */
	public void onResume(){
		 architectView.onResume();
		 architectView.callJavascript("World.unsetClickLock();");
	}
	/**
	 * Pausing closes any open modal through the host activity.
	 */
	public void onPause(){
		((AtrafMain)getContext()).closeModalView(null);
	}
	public void onStop(){
		
	}
	public void onDestroy(){
		
	}
}
