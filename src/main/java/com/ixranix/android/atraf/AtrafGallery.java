/*
 * Shows a swipeable full-screen image viewer: a ViewPager whose adapter makes one ImageView per
 * url in imgArr, with a caption bar laid over the bottom edge. Each page takes its picture from
 * AtrafMain's imageCache, or starts a background PageLoader.asyncImgLoad that fills both the cache
 * and the view when it returns. The constructor and the page-change listener both go through
 * showTitle, which keeps the caption in step with the current page.
 */
package com.ixranix.android.atraf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Full-screen pictures from imgArr, starting at index, each with its title from titleArr.
 * Swiping shows the others. The caller adds it with addContentView(gallery,
 * gallery.getLayoutParams()), and back removes it as the top view.
 */
public class AtrafGallery extends FrameLayout {
	/**
	 * imgArr decides the page count; titleArr is read at the same position.
	 */
	String[] imgArr, titleArr;
	ViewPager pager;
	TextView titleView;
	public AtrafGallery(Context context, String[] inImgArr, String[] inTitleArr, int index) {
		super(context);
		imgArr = inImgArr;
		titleArr = inTitleArr;
		setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setBackgroundColor(Color.BLACK);
		setClickable(true);

		pager = new ViewPager(context);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return imgArr.length;
			}
			@Override
			public boolean isViewFromObject(View view, Object obj) {
				// Each page is keyed by its own ImageView, which instantiateItem returns.
				return view==obj;
			}
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				final ImageView img = new ImageView(getContext());
				img.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// The adapter must add the page to the container itself, before the picture has
				// arrived.
				container.addView(img);
				final String imgURL = imgArr[position];
				final AtrafMain main = (AtrafMain)getContext();
				BitmapDrawable imgDrawable = main.imageCache.get(imgURL);
				if (imgDrawable!=null)
					img.setImageDrawable(imgDrawable);
				else {
					// A cache miss loads on the thread pool, so several pages can load at once; a
					// null result leaves the page blank and uncached.
					new PageLoader.asyncImgLoad() {
						@Override
						protected void onPostExecute(Drawable dl) {
							if (dl!=null) {
								main.imageCache.put(imgURL, (BitmapDrawable)dl);
								img.setImageDrawable(dl);
							}
						}
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imgURL);
				}
				return img;
			}
			@Override
			public void destroyItem(ViewGroup container, int position, Object obj) {
				// Pages that scroll out of the pager's range are removed and built again on
				// return.
				container.removeView((View)obj);
			}
		});
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showTitle(position);
			}
		});
		addView(pager, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		int pd = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		titleView = new TextView(context);
		titleView.setTextColor(Color.WHITE);
		titleView.setBackgroundColor(0x80000000);
		titleView.setGravity(Gravity.CENTER);
		titleView.setPadding(pd, pd, pd, pd);
		titleView.setTypeface(AtrafMain.tfAlmoniRegular);
		addView(titleView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

		// Jumps without animation. ViewPager clamps an out-of-range index, so the caption is read
		// from getCurrentItem rather than from index.
		pager.setCurrentItem(index, false);
		showTitle(pager.getCurrentItem());
	}
	// titleArr may be shorter than imgArr (split drops trailing empty titles), or hold nulls
	void showTitle(int position) {
		String title = position < titleArr.length ? titleArr[position] : null;
		titleView.setText(title);
		// A whitespace-only title such as "  " trims to empty and hides the bar.
		titleView.setVisibility(title==null || title.trim().length()==0 ? View.GONE : View.VISIBLE);
	}
}
