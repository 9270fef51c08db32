/*
 * Shows the device's MediaStore images as a grid of thumbnails, newest first, and reports a tapped
 * image to the hosting AtrafMain as an activity result. The constructor sizes cells from the
 * screen width, reads each image's id and orientation into photoArr as "id,orientation", and sets
 * an adapter whose PhotoView cells load micro thumbnails on a thread pool into a shared cache.
 * Loading pauses while the grid flings. When scrolling settles, an oversized cache is halved on a
 * background thread and the grid redraws, so cells rebind and pick up cached thumbnails.
 */
package com.ixranix.android.atraf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AtrafPhotoAlbum extends RelativeLayout implements AdapterView.OnItemClickListener{
	GridView albumView;
	public AtrafPhotoAlbum(Context context) {
		super(context);
		try{
			this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
			inflate(context, R.layout.atrafphotoalbum, this);

			albumView = (GridView)this.findViewById(R.id.albumview);

			albumView.setNumColumns(numColumns);

			this.findViewById(R.id.topbar).getBackground().setLevel(1);

			// Cell side is the screen width split by the column count. For example, 1080 px wide
			// with 4 columns gives 270 px; 1920 px high gives 1920/270 = 7 rows, so itemsPerPage =
			// 28.
			photoWH = this.getResources().getDisplayMetrics().widthPixels / numColumns;

			itemsPerPage = this.getResources().getDisplayMetrics().heightPixels / photoWH * numColumns;

			photoArr = new ArrayList<String>();
			// Thumbnail tasks, the trim thread and the UI thread share both.
			bitmapLoaded = Collections.synchronizedList(new ArrayList<String>());

			bitmapCache = Collections.synchronizedMap(new HashMap<String,Bitmap>());

			albumView.setSelector(new ColorDrawable(Color.TRANSPARENT));

			albumView.setOnItemClickListener(this);

			final Context fcontext = context;	
			albumView.setAdapter(new BaseAdapter() {
				public int getCount() {
					return AtrafPhotoAlbum.this.photoArr.size();
				}
				public Object getItem(int position) {
					return null;
				}
				public long getItemId(int position) {
					return 0;
				}
				public View getView(int position, View convertView, ViewGroup parent) {
					if(convertView==null){
						convertView = new PhotoView(fcontext);
					}	
					// Binding stores the position as the cell's token before the request, so a
					// load for an earlier position that finishes late sees a different token and
					// is dropped.
					final String[] params = AtrafPhotoAlbum.this.photoArr.get(position).split(",");
					((PhotoView)convertView).clear();
					((PhotoView)convertView).bitmapLoadLock = position;
					((PhotoView)convertView).setPhotoViewBitmap(params[0],new Integer(params[1]),position);
					return convertView;
				}
			});	

			final int numPages = 6;
			albumView.setOnScrollListener(new AbsListView.OnScrollListener(){
				public void onScrollStateChanged(AbsListView view,int scrollState){
					try{
						if(scrollState == SCROLL_STATE_FLING){
							bgTasksLock = true;
						} else{
							bgTasksLock = false;
							// Trims only once the cache holds more than six pages of items, for
							// example more than 168 bitmaps at 28 per page. The clean lock stops a
							// second trim from starting while one is still running.
							if(AtrafPhotoAlbum.this.bitmapCache.size() > AtrafPhotoAlbum.this.itemsPerPage * numPages && AtrafPhotoAlbum.this.bitmapCacheCleanLock == false){
								AtrafPhotoAlbum.this.bitmapCacheCleanLock = true;
								new Thread(){
									public void run(){
										// clear
										synchronized(AtrafPhotoAlbum.this.bitmapLoaded){
										int sz = AtrafPhotoAlbum.this.bitmapLoaded.size()/2;	// half the size of the cache
										for(int i = 0; i < sz; ++i){
											// bitmapLoaded records keys in load order, so removing
											// from the front drops the oldest half of the cached
											// bitmaps.
											String key = AtrafPhotoAlbum.this.bitmapLoaded.remove(0);
											AtrafPhotoAlbum.this.bitmapCache.remove(key);
										}
										}
										AtrafPhotoAlbum.this.bitmapCacheCleanLock = false;
									}
								}.start();
							}
							// Redrawing rebinds the visible cells, which now start the loads that
							// were skipped while bgTasksLock was set.
							AtrafPhotoAlbum.this.albumView.invalidateViews();
						}
					} catch(Exception e) {}	// fail silently
				}
				
				public void onScroll(AbsListView view,int firstVisibleItem,int visibleItemCount,int totalItemCount){}
			});

			Cursor cursor = MediaStore.Images.Media.query(context.getContentResolver(), 
			MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
			new String[]{
				MediaStore.Images.ImageColumns._ID,
				MediaStore.Images.ImageColumns.ORIENTATION
			},
			null,
			MediaStore.Images.ImageColumns.DATE_TAKEN);
			if(cursor.moveToFirst()) do{
				// A null orientation is stored as "0" so the Integer parse in getView gets a
				// number. Inserting at index 0 reverses the ascending DATE_TAKEN order.
				photoArr.add(0,cursor.getString(0)+","+(cursor.getType(1)==Cursor.FIELD_TYPE_NULL ? "0" : cursor.getString(1)));
			} while(cursor.moveToNext());
			cursor.close();

			albumView.invalidate();
		} catch(Exception e) {}
	}
	public static AtrafPhotoAlbum create(final Context context){
		return new AtrafPhotoAlbum(context);
	}

	List<String> bitmapLoaded;
	/**
	 * True during a fling; cells whose bitmap is not cached then stay empty instead of starting a
	 * task.
	 */
	public boolean bgTasksLock = false;
	public class PhotoView extends ImageView{
		/**
		 * The position this cell is bound to, or -1; thumbnail tasks compare it with their token
		 * before touching the image.
		 */
		int bitmapLoadLock;
		public PhotoView(Context context) {
			super(context);

			// 2 dp in pixels: the cell is 2 dp narrower on each side and padded by 2 dp at top and
			// bottom.
			int pd = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());

			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(photoWH-2*pd,photoWH);
			this.setBackgroundResource(R.drawable.albumph);
			setLayoutParams(lp);
			setScaleType(ImageView.ScaleType.CENTER_CROP);
			setPadding(0, pd, 0, pd);
			bitmapLoadLock = -1;
		}
		public void clear(){
			setImageBitmap(null);
			setRotation(0);
		}
		public void setPhotoViewBitmap(final String origIdStr, final int orientation, final int lockToken){
			// A cached bitmap is shown at once. Otherwise, unless a fling is running, an AsyncTask
			// on the shared pool fetches the micro thumbnail, caches it and posts it to the cell
			// only if the token still matches.
			if(bitmapCache.containsKey(origIdStr)){
				this.setImageBitmap(bitmapCache.get(origIdStr));
				setRotation(orientation);
			} else{
				if(bgTasksLock==false){
					new AsyncTask<Object,Object,Object>(){
						protected Object doInBackground(Object... params){
							try{

							int origId = Integer.valueOf(origIdStr);
							final Bitmap bmap = MediaStore.Images.Thumbnails.getThumbnail(PhotoView.this.getContext().getContentResolver(), origId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
							bitmapCache.put(origIdStr,bmap);
							bitmapLoaded.add(origIdStr);
							if(PhotoView.this.bitmapLoadLock == lockToken){
								// run on ui thread
								PhotoView.this.post(new Runnable(){
									public void run(){
										try{
											// the view may have been bound to another position since
											if(PhotoView.this.bitmapLoadLock != lockToken) return;
											PhotoView.this.setImageBitmap(bmap);
											setRotation(orientation);
										} catch(OutOfMemoryError e){
										} catch(Exception e){
										}
									}
								});
							}
							} catch(OutOfMemoryError e){
								// Running out of memory empties the whole cache and redraws the
								// grid, so cells reload their thumbnails on demand.
								bitmapCache.clear();
								bitmapLoaded.clear();
								PhotoView.this.bitmapLoadLock = -1;
								albumView.post(new Runnable(){
									public void run(){ albumView.invalidateViews(); }
								});
							} catch(Exception e){
							}
							return null;
						}
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Object[]{null});

				}
			}
		}
		@Override
		protected void onLayout(boolean changed, int left, int top, int right,
				int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			if (changed) {
				// Putting the pivot at the centre makes the rotation taken from the orientation
				// turn the photo in place.
				setPivotX(this.getWidth() / 2);
				setPivotY(this.getHeight() / 2);
			}
		}								
	};

	@Override
	public void onDetachedFromWindow(){
		super.onDetachedFromWindow();
		try{
			// Detaching drops the photo list and the cached bitmaps, so the grid then counts zero
			// items.
			if(photoArr!=null)photoArr.clear();
			if(bitmapCache!=null)bitmapCache.clear();
			if(bitmapLoaded!=null)bitmapLoaded.clear();
		} catch(Exception e) {}
	}
	Map<String,Bitmap> bitmapCache;
	boolean bitmapCacheCleanLock = false;
	ArrayList<String> photoArr;
	int numColumns = 4;
	int photoWH = 0;
	int itemsPerPage = 1;
	
	public void onItemClick(AdapterView<?> parent,View view, int position, long id){
		// The first field of the entry is the image id. It is appended to the external images uri
		// and passed to AtrafMain.onActivityResult with request and result code 1.
		Uri baseUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,photoArr.get(position).split(",")[0]);
		Intent intent = new Intent();
		intent.setData(baseUri);
		((AtrafMain)this.getContext()).onActivityResult(1, 1, intent);
	}
}
