/*
 * Feeds an AbsListView with pages of records that are parsed in the background, driven by a
 * parameter map the owning view sets before attachment. On attach it lights the tab icon, sets the
 * title and, if the network is up, installs a scroll listener and an adapter over the current
 * PageLoader, then calls load(true). load builds a request map from params and runs
 * PageLoader.asyncParse on the thread pool. On completion it replaces or extends pgLoader,
 * redraws, and calls doneLoading and the listener. The adapter's getView requests the next page
 * when the last row is shown, sharing pageId, pageMax and memPageId with load.
 */
package com.ixranix.android.atraf;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

public class AtrafAbsListView {
	/**
	 * When set, getCount adds one row, and the row at position elementsObj.size() shows this view
	 * instead of a cell.
	 */
	View footerView = null;
	public CachePriority cachePriority;
	public interface Methods {
		public void setParams(HashMap<String,Object> inParams);
		public HashMap<String,Object> getParams_2();
		public void doneParsing(PageLoader aPageLoader);
		public void addFooterView(View footerView);
	}
	private Methods methodsListener=null;
	/**
	 * HIGH keeps the current loader when a refresh returns no entries, while NORMAL always takes
	 * the new one. It becomes HIGH on attach when params has "cache_priority".
	 */
	protected enum CachePriority { NORMAL, HIGH; }
	private AbsListView absView;
	public AtrafAbsListView(AbsListView view) { 
		absView = view;
		methodsListener = null;
		cachePriority = CachePriority.NORMAL;
		pageId = 1;
		pageMax=0;
		memPageId=0;
	}
	protected PageLoader pgLoader;
	public void setPageLoader(PageLoader aPageLoader) {
		pgLoader = aPageLoader;
	}
	public void setListener(Methods aListener) {
		methodsListener=aListener;
	}
	protected void doneLoading() {		
	}
	/**
	 * Shared with the owning view through its setParams; attach, detach and load read it without a
	 * null check, so it must be set first.
	 */
	HashMap<String,Object> params;
	
	/**
	 * Dims the tab icon whose view id is stored as a string under "tabid" by multiplying its
	 * drawable with black.
	 */
	public void onDetachedFromWindow() {
		if (absView!=null) {
			if (params.get("tabid")!=null) {
				int tabid = Integer.valueOf((String)params.get("tabid"));
								
				if (((AtrafMain)absView.getContext()).findViewById(tabid)!=null) {
					ImageView tabimg = (ImageView)((AtrafMain)absView.getContext()).findViewById(tabid).findViewWithTag("tabimg");				
					Drawable d = tabimg.getDrawable();
					d.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
				}
			}	
		}
		
	}
	public void onAttachedToWindow()
	{
		if (absView!=null) {
			if (params.get("cache_priority")!=null)
				cachePriority=CachePriority.HIGH;
			if (params.get("tabid")!=null) {
				int tabid = Integer.valueOf((String)params.get("tabid"));
				// A drawable holds one color filter, so this replaces the black multiply set on
				// detach.
				ImageView tabimg = (ImageView)((AtrafMain)absView.getContext()).findViewById(tabid).findViewWithTag("tabimg");				
				Drawable d = tabimg.getDrawable();
				d.setColorFilter(0x00ffffff, PorterDuff.Mode.ADD);
			}
			if (params.get("title")!=null)
				((TextView)((AtrafMain)absView.getContext()).findViewById(R.id.titleView)).setText((String)params.get("title"));
			
        	// With no network only the message is shown: no adapter is set and nothing loads until
        	// the next attach.
        	if (!((AtrafMain)absView.getContext()).checkNetworkConnection(false)) 
        		((AtrafMain)absView.getContext()).setMessageLabel(0,((AtrafMain)absView.getContext()).currentLanguage.compareTo("EN")==0 ? "Network connection unavailable" : "חיבור רשת אינו זמין");
        	else {
        		
		    	// params must hold "cellLayoutId" as a numeric string, the layout each new cell is
		    	// inflated from.
		    	final int cellLayoutId = Integer.valueOf((String)params.get("cellLayoutId"));
		    	// When a fling ends, children left below full opacity are set back to alpha 1; the
		    	// cell fade-in, for example, sets a cell to alpha 0 while its image loads.
		    	absView.setOnScrollListener(new AbsListView.OnScrollListener() {
					boolean isFlinging=false;
					@Override
		            public void onScrollStateChanged( AbsListView view, int scrollState ) {
						try {
			                switch (scrollState) {
				                case SCROLL_STATE_FLING:
				                    isFlinging = true;
				                    break;
			                
			                    default:
				                    if (isFlinging) {
										isFlinging=false;
				        	            for (int i = 0; i < view.getChildCount(); i++) {
				        	            	if (view.getChildAt(i).getAlpha()<1)
				        	            		view.getChildAt(i).setAlpha(1);
				        	            }	
				        	            view.invalidateViews();	
				                    }
			                }
						} catch (Exception ex) {
							
						}
		            }
		
		            @Override
		            public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount ) {}
		        });    	
		    	
		    	// Each method reads pgLoader at call time, so swapping pgLoader in load and
		    	// invalidating the views is enough to show new data.
		    	absView.setAdapter(new BaseAdapter() {

					@Override
					public int getCount() {
						// Example: 20 loaded entries plus a footer give 21 rows; with no loader
						// there are 0 rows, even when a footer is set.
						int extra_rows = 0;
						if (pgLoader!=null) {
							if (footerView!=null)
								extra_rows++;
							return pgLoader.getCount()+extra_rows;
						}
						else
							return 0;
					}

					@Override
					public Object getItem(int position) {					
						HashMap<String,Object> newItem = null;
						// The footer row has no record, so it yields null.
						if (footerView!=null && position==pgLoader.elementsObj.size()) {
						} else
							newItem = pgLoader.elementsObj.get(position);
						return newItem;
					}

					@Override
					public long getItemId(int position) {
						return 0;
					}

					@Override
					public View getView(final int position, View inConvertView, ViewGroup parent) {
						View ret = inConvertView;						
						if (footerView!=null && position==pgLoader.elementsObj.size()) 		ret = footerView;
						else {
							boolean convertViewCreated=false;
							try {
								// The footer can't be rebound as a cell, so a new cell is inflated
								// when it comes back as the recycled view.
								if ( inConvertView==null || inConvertView==footerView) {
									ret = AtrafCellView.inflate(absView.getContext(), cellLayoutId, null);
									((AtrafCellView)ret).setParams(params);
									((AtrafCellView)ret).style();
									convertViewCreated=true;
								}
			            		((AtrafCellView)ret).update(position,this);
			            		
			            		// A new cell gets a layout pass shortly after, so a height it set
			            		// during onLayout is applied.
			            		if (convertViewCreated) {			            		
				            		final AtrafCellView cv = (AtrafCellView)ret;
									absView.postDelayed(new Runnable() {  	
				            			public void run() { cv.requestLayout(); }
				            		},1);
			            		}
							} catch (Error err) {
							} catch (Exception ex) {
							}
							try {
								// A cell's loading indicator is hidden unless the current page has
								// been requested from the list end and the last page isn't known
								// yet.
								if (pageId!=memPageId || pageId==pageMax)
									AtrafMain.showSegmentLoadingIndicator(ret, false);
								// when the last cell is shown, load the next page
								if (pageId>pageMax && pageId!=memPageId) { 
									final View checkLast = ret;
			            			absView.postDelayed(new Runnable() {  	
										public void run() {
											try {
												if (checkLast!=null && pgLoader!=null) {
													// Posted so the check runs after the cell is placed;
													// only the last entry (count-1) starts the next
													// page, and memPageId then blocks a second request
													// for it.
													int indx = absView.getPositionForView(checkLast);
													if (indx == pgLoader.getCount()-1) {
														AtrafMain.showSegmentLoadingIndicator(checkLast, true);
														memPageId=pageId;
														// Skipped when a reset came in between: the list
														// then loads again from page 1.
														final int requestedPage=pageId;
								    					absView.postDelayed(new Runnable() {  	
								    						public void run() {
								    							if (pageId==requestedPage)
								    								load(false);
								    						}
								    					},1000);
													}
												}
											} catch (Exception ex) {								
											}													
										}
									},0);
								}
							} catch (Error err) {
							} catch (Exception ex) {
							}
						}
						return ret;
					}
		    		
		    	});
		    	// The first load resets paging to page 1 and scrolls to the top.
		    	load(true);
		    	// An AbsListView keeps one scroll listener, so the parallax listener replaces the
		    	// one set above and does its own fling handling.
		    	if (params.get("paralax")!=null)
		    		setImgParalaxID(Integer.valueOf((String)params.get("paralax")));
        	}
		}
	}	
	/**
	 * pageId is the next page to request, pageMax the page that came back empty (0 while unknown),
	 * and memPageId the page last requested from the list end.
	 */
	private int pageId=1,pageMax=0, memPageId=0;
	public void load(final boolean resetPages) {		
		boolean isCached = false;
    	
    	// Existing data is redrawn at once, and isCached selects the black loading indicator on
    	// the "messages" screen.
    	if (pgLoader!=null && pgLoader.getCount()>0) {
    		isCached=true;
			absView.invalidateViews();
    	}
    	
    	if (resetPages) {
    		// memPageId=1 matches the page requested here, so getView asks for nothing more until
    		// this load raises pageId.
    		pageId=1;pageMax=0;memPageId=1;
    		absView.setSelection(0);
    	}
    	final boolean pagingEnabled = params.containsKey("pagingEnabled");
    	// Without "pagingEnabled", pageId=pageMax makes pageId>pageMax false, so getView never
    	// asks for another page and this load's result simply replaces the data.
    	if (!pagingEnabled) {
    		pageId = pageMax;
    	}
		
    	// onPostExecute runs on the UI thread, so it can replace pgLoader and touch views
    	// directly.
    	bgProcess = new PageLoader.asyncParse() {
            @Override
            protected void onPostExecute(PageLoader newPgLoader) {
            	if (pagingEnabled) {
	            	// On a reset, NORMAL takes the new loader even when it is null or empty, while
	            	// HIGH keeps the old data unless the new one has entries.
	            	if (resetPages) {
		            	if (cachePriority==CachePriority.NORMAL) {
		            		pgLoader = newPgLoader;
		            	} else if (cachePriority==CachePriority.HIGH) {
		            		if (newPgLoader!=null && newPgLoader.getCount()>0) 
		            			pgLoader = newPgLoader;
		            	}
	            	} else {
	            		// Later pages are appended to the existing list; a null or empty page sets
	            		// pageMax=pageId, which ends paging.
	            		if (newPgLoader!=null && newPgLoader.getCount()>0) {
	            			if (pgLoader!=null && pgLoader.getCount()>0)
	            				pgLoader.elementsObj.addAll(newPgLoader.elementsObj);
	            			else
	            				pgLoader = newPgLoader;
	            		} else {
	            			pageMax=pageId;
	            		}
	            	}
	            	
	            	// Example: page 1 returns entries, so pageId becomes 2; page 2 returns none,
	            	// so pageMax becomes 2, pageId stays 2, and getView hides the indicators
	            	// because pageId==pageMax.
	            	if (pageId>pageMax)
	            		pageId++;     
            	} else {
            		if (cachePriority==CachePriority.NORMAL) {
	            		pgLoader = newPgLoader;
	            	} else if (cachePriority==CachePriority.HIGH) {
	            		if (newPgLoader!=null && newPgLoader.getCount()>0) 
	            			pgLoader = newPgLoader;
	            	}
            	}
            	((AtrafMain)absView.getContext()).showLoadingIndicator(false);
            	absView.invalidateViews();	                	
            	doneLoading();
            	if (methodsListener!=null) methodsListener.doneParsing(pgLoader);
	                    
            }
        };
        // Request map for asyncParse: the target URL, method, any POST fields, "entry" as the
        // start element and an optional collect_nrdata flag.
        HashMap dict = new HashMap();
        dict.put("target_url", params.get("xmlurl"));
        
        if (params.containsKey("post")) {
        	HashMap m = (HashMap)params.get("post");
        	dict.put("method","post");
        	// The "post" map's keys and values are cast to String and copied in beside the other
        	// request keys.
        	for (Object mk:m.keySet().toArray()) {
				String k = (String)mk;
				String val = (String)m.get(k);
				dict.put(k,val);
        	}
        } else
        	dict.put("method","get");
        	
        dict.put("start_element", "entry");
        if (params.containsKey("collect_nrdata"))
        	dict.put("collect_nrdata","yes");
        if (pagingEnabled) {
        	// xmlurl must already hold a query string. The page number is appended as it is, so
        	// percent escapes in xmlurl stay as they are.
        	dict.put("target_url",(String)params.get("xmlurl") + "&page=" + pageId);
        }
        bgProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dict);
		// The full-screen indicator appears only for a first or unpaged load; later pages use the
		// indicator inside the last cell.
		if (!pagingEnabled || resetPages) {
			if (params!=null && params.get("screenName")!=null && ((String)params.get("screenName")).compareTo("messages")==0 && isCached)
	    		((AtrafMain)absView.getContext()).showLoadingIndicatorBlack(true);
	    	else
	    		((AtrafMain)absView.getContext()).showLoadingIndicator(true);
		}		
	}
    /**
     * Holds only the most recent task started by load.
     */
    PageLoader.asyncParse bgProcess;
	public void setImgParalaxID(final int imgparalaxid){
		if (absView!=null)
		absView.setOnScrollListener(new AbsListView.OnScrollListener() {
			boolean isFlinging=false;

		    @Override
		    public void onScrollStateChanged( AbsListView view, int scrollState ) {
		    			switch (scrollState) {
			                case SCROLL_STATE_FLING:
			                    isFlinging = true;
			                    break;
			                
		                    default:
			                    if (isFlinging) {
									isFlinging=false;
			        	            for (int i = 0; i < view.getChildCount(); i++) {
			        	            	if (view.getChildAt(i).getAlpha()<1)
			        	            		view.getChildAt(i).setAlpha(1);
			        	            }	
			        	            view.invalidateViews();	
			                    }
			            }
		    }
		    
		    @Override
		    public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount ) {

		    	// Each visible image is shifted by the child's top over the list height times 150;
		    	// example: top 300 in a 1200 px list gives scrollY 37. The first child that
		    	// throws, such as one that isn't a ViewGroup, stops the loop.
		    	for (int i=0;i<visibleItemCount;i++) {
		    		try {
			    		float top = view.getChildAt(i).getTop();
		    			ImageView parallaximg = (ImageView)((ViewGroup)view.getChildAt(i)).findViewById(imgparalaxid);
		        		if (parallaximg!=null)	        		
		        			parallaximg.setScrollY((int) ((top/view.getHeight()*150)));
		    		} catch (Exception ex) {
		    			break;
		    		}
		    	}
		    }
		});
		
	}
	
}
