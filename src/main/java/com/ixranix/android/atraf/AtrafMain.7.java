package com.ixranix.android.atraf;
import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

public class AtrafMain extends Activity implements ComponentCallbacks, AtrafAbsListView.Methods {
    public ViewGroup mainView;
    public WebView atrafAdBannerView;
    NewMessageReceiver msgReceiver;
    public String mswStr, mcStr, latValueStr, lonValueStr;
    public LocationManager locationManager;
    public boolean locationServicesEnabled;
    public double latValue, lonValue;
    Object currentView;
    int selectedScreenId;

    public static String actionRequest;

    public static Typeface tfAlmoniBlack;

    public boolean allowAds;

    public HashMap<Integer,PageLoader> dataCache;

    public GoogleApiClient mGoogleApiClient;

    public static boolean isForeground =false;
    public static String atrafDataFile = "atrafdt";

    public boolean searchMemberMode = false;
	
    public LruCache<String, BitmapDrawable> imageCache;

    public String currentLanguage;

    public Hashtable<String,String> atst;

    AtrafListView membersSearch;

    private DrawerLayout mDrawerLayout;

    private ListView mDrawerList;

    protected boolean ATRAF_GIRLS = false;

    public  void displayScreen(int screenId) {
        // Any exception thrown while switching is swallowed by the outer catch. The screen may
        // then be left half updated, for example with the old list removed and no new one added.
        try {
            // Search mode is reset on every screen switch, including the virtual search-result
            // screen.
            searchMemberMode = false;
            ((TextView) findViewById(R.id.titleView)).setTypeface(tfAlmoniBlack);
            setMessageLabel(View.GONE, "");

            // Only main-screen tabs replace the content list. The listed buttons open a modal, run
            // an action or focus the search field, and leave the current list in place.
            if ((screenId != R.drawable.info) && (screenId != R.drawable.settings) && (screenId != R.drawable.photos) && (screenId != R.drawable.profile) && (screenId != R.drawable.exit) && (screenId != R.drawable.search) && (screenId != R.drawable.chat) && (screenId != R.drawable.boost2) && (screenId != R.drawable.extra3) && (screenId != R.drawable.speaker)) {
                //not special button processing (screens in main screen)
                //remove current content view
                for (int i = 0; i < ((ViewGroup) findViewById(R.id.contentViews)).getChildCount(); i++) {
                    // Only the first AtrafListView2 or AtrafCarpetView2 child is removed. The
                    // break is needed because removing a child shifts the indices that follow. The
                    // class match is exact, so subclasses are not removed.
                    Object obj = ((ViewGroup) findViewById(R.id.contentViews)).getChildAt(i);
                    if ((obj.getClass() == AtrafListView2.class) || (obj.getClass() == AtrafCarpetView2.class)) {
                        ((ViewGroup) ((View) obj).getParent()).removeView((View) obj);
                        break;
                    }
                }
                //hide last view
                if (currentView != null) {
                    // The class match is exact. AtrafCarpetView and AtrafListView are different
                    // classes from the ...2 views removed above.
                    if (currentView.getClass() == AtrafCarpetView.class)
                        ((AtrafCarpetView) currentView).HideView();
                    else if (currentView.getClass() == AtrafListView.class)
                        ((AtrafListView) currentView).HideView();
                }
                //hide update profile button
                findViewById(R.id.updateButton).setVisibility(View.GONE);
            }

            if ((screenId == R.drawable.nearme) || (screenId == R.drawable.online) || (screenId == R.drawable.tracks) || (screenId == R.drawable.updates) || (screenId == R.drawable.friends) || (screenId == R.drawable.favorites) || (screenId == R.drawable.search) || (screenId == R.drawable.exit)) {
                closeAllModalViews();
            }

            findViewById(R.id.savedMessagesButton).setVisibility(View.GONE);

            findViewById(R.id.searchfilterview).setVisibility(View.GONE);

            HashMap<String, Object> params = null;

            boolean isCarpetView = false;

            // This is set before params are built because it is the dataCache key used below. The
            // virtual search id (search + 1000) gets its own cache entry.
            selectedScreenId = screenId;

            findViewById(R.id.ar_button).setVisibility(View.GONE);

            if (screenId == R.drawable.boost2) {
                performBoost();
            } else if (screenId == R.drawable.nearme) {

                if ((latValue == 0) && (lonValue == 0)) {
                }

                if (!locationServicesEnabled)
                    setMessageLabel(View.VISIBLE, "Please enable location services to see nearby members");

                params = new HashMap<String, Object>();
                // Locale.US forces a dot as the decimal separator on every device. %f always gives
                // six decimals, for example 32.08 becomes "32.080000".
                latValueStr = String.format(Locale.US, "%f", latValue);
                lonValueStr = String.format(Locale.US, "%f", lonValue);
                // The template from atst takes four %s values in this order: mswStr, mcStr, lat,
                // lon. If the key is missing, String.format gets a null format and throws, and the
                // outer catch drops the switch.
                params.put("xmlurl", String.format(atst.get("nearme:urlxml"), mswStr, mcStr, latValueStr, lonValueStr));
                params.put("cellLayoutId", "" + R.layout.carpetcell);
                params.put("title", atst.get("tabs:nearme"));
                params.put("tabid", "" + R.drawable.nearme);
                params.put("screenName", "nearme");
                params.put("cache_priority","yes");
                isCarpetView = true;
            } else if (screenId == R.drawable.online) {
                findViewById(R.id.searchfilterview).setVisibility(View.VISIBLE);
                params = new HashMap<String, Object>();
                params.put("xmlurl", String.format(atst.get("online:urlxml"), mswStr, mcStr));
                params.put("cellLayoutId", "" + R.layout.carpetcell);
                params.put("title", atst.get("tabs:online"));
                params.put("tabid", "" + R.drawable.online);
                params.put("screenName", "online");
                params.put("collect_nrdata","yes");
                isCarpetView = true;
            } else if (screenId == R.drawable.extra3) {
                // The HE language picks a different page. The a and b query values are mswStr and
                // mcStr.
                String atrafExtraURL = (currentLanguage.compareTo("HE") == 0) ? "https://www.app-host.example/upgradeVipMembers/upgradeDescPopUp.asp" : "https://www.app-host.example/upgradeMembers/upgradeDescPopUp.asp";
                atrafExtraURL += String.format("?a=%s&b=%s", mswStr, mcStr);
                AtrafModalView.createMemberProfileView(this, "", atrafExtraURL, "atraf_extra").setData(R.id.webViewTitleView, (!ATRAF_GIRLS) ? "site extra" : "AG extra", null).showModal();
            } else if (screenId == R.drawable.tracks) {
                params = new HashMap<String, Object>();
                params.put("xmlurl", String.format(atst.get("tracks:urlxml"), mswStr, mcStr));
                params.put("cellLayoutId", "" + R.layout.squarepiccell);
                params.put("title", atst.get("tabs:tracks"));
                params.put("tabid", "" + R.drawable.tracks);
                params.put("screenName", "tracks");
            } else if (screenId == R.drawable.favorites) {
                params = new HashMap<String, Object>();
                params.put("xmlurl", String.format(atst.get("favorites:urlxml"), mswStr, mcStr));
                params.put("cellLayoutId", "" + R.layout.squarepiccell);
                params.put("title", atst.get("tabs:favorites"));
                params.put("screenName", "favorites");
            } else if (screenId == R.drawable.speaker) {
                mainView.postDelayed(new Runnable() {
                    public void run() {
                        updateProfileSentence(null);
                    }
                }, 500);

            } else if (screenId == R.drawable.updates) {

                params = new HashMap<String, Object>();
                params.put("xmlurl", String.format(atst.get("updates:urlxml"), mswStr, mcStr));
                params.put("cellLayoutId", "" + R.layout.widepiccell);
                params.put("paralax", "" + R.id.wideImg);
                params.put("title", atst.get("tabs:updates"));
                params.put("tabid", "" + R.drawable.updates);
                params.put("fadeInEffect", "" + R.id.wideImg);

                if (ATRAF_GIRLS) {
                    final ImageView updateButton = (ImageView) findViewById(R.id.updateButton);
                    updateButton.setVisibility(View.VISIBLE);
                    FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) updateButton.getLayoutParams();
                    // 60dp is converted to pixels, for example 120px at density 2. It is doubled
                    // to 240px when ads are shown, so the button sits above the banner.
                    int marginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
                    if (allowAds) marginPx = marginPx * 2;
                    params2.bottomMargin = marginPx;
                }

            } else if (screenId == R.drawable.friends) {

                params = new HashMap<String, Object>();
                params.put("xmlurl", String.format(atst.get("friends:urlxml"), mswStr, mcStr));
                params.put("cellLayoutId", "" + R.layout.squarepiccell);
                params.put("title", atst.get("tabs:friends"));
            } else if (screenId == R.drawable.messages) {

                findViewById(R.id.ar_button).setVisibility(View.GONE);
                findViewById(R.id.savedMessagesButton).setVisibility(View.VISIBLE);

                params = new HashMap<String, Object>();

                // getOffset returns milliseconds east of UTC and includes DST at the current
                // instant. Dividing by -60000 gives minutes with the sign inverted, for example
                // UTC+2 gives 7200000 / -60000 = -120.
                int gmtm = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / -60000; //local time zone offset in minutes, sign inverted

                String xmlurl = atst.get("message:urlxml2");

                params.put("xmlurl", String.format(xmlurl, mswStr, mcStr, String.valueOf(gmtm)));
                params.put("screenName", "messages");
                params.put("cellLayoutId", "" + R.layout.squarepicmsgcell);
                params.put("title", atst.get("tabs:messages"));
                params.put("tabid", "" + R.drawable.messages);
                params.put("onClickElement", "urlXMLmessage");
                params.put("pagingEnabled", "yes");
            } else if (screenId == R.drawable.exit) {
                logout(1);
            } else if (screenId == R.drawable.info) {
                openAboutScreen(null);
            } else if (screenId == R.drawable.settings) {
                openSurfSettings(null);
            } else if (screenId == R.drawable.photos) {
                openProfilePhotos(null);
            } else if (screenId == R.drawable.profile) {
                openProfileWindow(null);
            } else if (screenId == (R.drawable.search)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput((View) (currentView), InputMethodManager.SHOW_FORCED); //force keyboard
            } else if (screenId == R.drawable.chat) {
                AtrafModalView.createMemberProfileView(this, (currentLanguage.compareTo("HE") == 0) ? "חדר שיחה דיבורים" : "Chat Room", String.format(atst.get("chat:url"), mswStr, mcStr), "chat_room").showModal();
            } else if (screenId == (R.drawable.search + 1000)) { //virtual screen for search result.  1000 added for distinction
                params = new HashMap<String, Object>();
                // The query is URL-encoded as UTF-8. A null "q" makes encode throw, which ends the
                // switch through the outer catch.
                params.put("xmlurl", String.format(atst.get("search:urlxml"), mswStr, mcStr) + "&q=" + URLEncoder.encode((String) membersSearch.memPostData.get("q"), "UTF-8"));
                params.put("cellLayoutId", "" + R.layout.squarepiccell);
                params.put("title", atst.get("tabs:search"));
                params.put("screenName", "search");
            }
            if (params != null) {
                ((AtrafTopBarAlert)findViewById(R.id.topbaralert)).displayNextAlert();

                PageLoader cached = null;
                // A PageLoader cached for this screen id is handed to the new view, so it reuses
                // the earlier data instead of starting from nothing.
                Integer sId = new Integer(selectedScreenId);
                if (dataCache.containsKey(sId))
                    cached = dataCache.get(sId);

                final AbsListView ls;
                if (isCarpetView) {
                    ls = new AtrafCarpetView2(this, 3, 1, 1);
                    ((AtrafCarpetView2)ls).setParams(params);
                    ((AtrafCarpetView2)ls).atrafAbsListView.setListener(this);
                    if(cached!=null)
                        ((AtrafCarpetView2)ls).atrafAbsListView.setPageLoader(cached);

                } else {
                    ls = new AtrafListView2(this);
                    ((AtrafListView2)ls).setParams(params);

                    ((AtrafListView2)ls).atrafAbsListView.setListener(this);
                    if(cached!=null)
                        ((AtrafListView2)ls).atrafAbsListView.setPageLoader(cached);
                }

                // A final copy is needed because the anonymous Runnable can only capture final
                // locals.
                final boolean f_isCarpetView = isCarpetView;
                Runnable addScreenProc = new Runnable() {
                    @Override
                    public void run() {
                        if (allowAds) {
                            View footerView= new View(getApplicationContext());
                            // The footer height is the banner height plus 5dp, so the last row can
                            // scroll above the ad banner. For example, a 100px banner at density 2
                            // gives 100 + 10 = 110px.
                            footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,atrafAdBannerView.getHeight() + (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()) ));
                            footerView.setClickable(true);
                            footerView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                            if(f_isCarpetView)
                                ((AtrafCarpetView2)ls).addFooterView(footerView);
                            else
                                ((AtrafListView2)ls).addFooterView(footerView);
                        }
                        // The bottom padding equals the tab bar height, so the last rows can
                        // scroll clear of the bar.
                        ls.setPadding(0, 0, 0, findViewById(R.id.tabmenubar).getHeight());
                        ((ViewGroup) findViewById(R.id.contentViews)).addView(ls, 0);
                    }
                };

                // A height under 2 means the tab bar has not been laid out yet. Posting to it
                // defers the insert until after layout, so the bottom padding gets the real
                // height.
                if (findViewById(R.id.tabmenubar).getHeight() < 2) {
                    findViewById(R.id.tabmenubar).post(addScreenProc);
                } else
                    addScreenProc.run();
            }
        } catch (Exception e) {
        }
    }


    /**
     * Returns true once the ad screen has been set up and the download started. Returns false when
     * adpic and adlink are both null or setup throws. continueBlock.obj must be a
     * HashMap<String,String>.
     */
    public boolean displaySplashAd(String adpic, final String adlink, Message continueBlock) {
        boolean ret = false;
        if ((adpic != null) || (adlink != null)) {
            try {
                final HashMap<String,String> postLoginActionsDict = (HashMap<String,String>)continueBlock.obj;

                final ImageView adScreen = new ImageView(this);
                final android.widget.FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                adScreen.setClickable(true);
                adScreen.setTag("splashAd");
                adScreen.setLayoutParams(lp);
                adScreen.setBackgroundColor(Color.parseColor("#000000"));
                adScreen.setScaleType(ImageView.ScaleType.FIT_XY);

                // The Handler binds to the calling thread's Looper, so this method has to run on
                // the UI thread. Message 1 shows the image and schedules message 2 after 3000 ms.
                // Message 2 removes the ad and may open the link.
                final Handler setPicHandler = new Handler() {
                    @Override
                    public void dispatchMessage(Message msg) {
                        try {
                            if (msg.what == 1) {
                                adScreen.setImageDrawable((Drawable) msg.obj);
                                addContentView(adScreen, lp);
                                sendEmptyMessageDelayed(2, 3000);
                            } else if (msg.what == 2) {
                                ((ViewGroup)adScreen.getParent()).removeView(adScreen);
                                if (msg.obj != null)
                                    if (((String)msg.obj).compareTo("openAd") == 0) {
                                        // actionRequest is static, so this value outlives this
                                        // activity instance.
                                        actionRequest = "viewAdInBrowser";
                                        Intent openAdLink = new Intent();
                                        openAdLink.setData(Uri.parse(adlink));
                                        openAdLink.setAction("android.intent.action.VIEW");
                                        startActivity(openAdLink);
                                    }

                                // A missing "displayTravelAlert" key throws here and is swallowed,
                                // so no travel alert is shown.
                                if(postLoginActionsDict.get("displayTravelAlert").compareTo("1")==0)
                                    displayTravelAlert();
                            }
                        } catch (Exception e2) {
                        }
                    }
                };

                new Thread() {
                    @Override
                    public void run() {
                        try {
                            InputStream is = new URL(adpic).openStream();
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = Drawable.createFromStream(is, adpic);
                            setPicHandler.sendMessage(msg);
                        } catch (Exception e) {
                            // When the download fails, message 2 is sent at once so the
                            // continuation runs without waiting 3 seconds.
                            setPicHandler.sendEmptyMessage(2);
                        }
                    }
                }.start();

                // The literal string "null" also counts as no link, so the ad is not clickable in
                // that case.
                if ((adlink != null) && (adlink.compareTo("null") != 0)) {
                    adScreen.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Message msg = new Message();
                                msg.what = 2;
                                msg.obj = "openAd";
                                // The pending 3-second timeout is cancelled so the removal runs
                                // only once, this time with the "openAd" flag.
                                setPicHandler.removeMessages(2);
                                setPicHandler.sendMessage(msg);
                            } catch (Exception e3) {
                            }
                        }
                    });
                }
                ret = true;
            } catch (Exception ex) {
                ret = false;
            }
        }

        return ret;
    }

    private void performBoost() {

        String boostURL = "https://iphone.app-host.example/aspScripts/rightBoostAjax.aspx?a=%s&b=%s&language=%s&UID=UIDREQUEST";
        HashMap<String, String> dict = new HashMap<String, String>();

        dict.put("target_url", String.format(boostURL, mswStr, mcStr, currentLanguage));
        dict.put("method", "get");
        dict.put("start_element", "entry");

        // Three minutes after a successful boost, this removes the dark overlay and clears the
        // cell background, which enables the boost item again.
        final Handler boostEnable = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                if ((mDrawerList != null) && (mDrawerLayout != null)) {
                    ViewGroup boostCell = (ViewGroup) mDrawerList.findViewById(R.drawable.boost2);
                    if (boostCell != null) {
                        boostCell.setBackgroundColor(0);
                        View disabledItem = boostCell.findViewWithTag("disabledItem");
                        if (disabledItem != null) boostCell.removeView(disabledItem);
                    }
                }
            }
        };

        try {
            // THREAD_POOL_EXECUTOR runs this request in parallel instead of queuing it behind
            // other AsyncTasks on the default serial executor.
            new PageLoader.asyncParse() {
                protected void onPostExecute(PageLoader pgLoader) {

                    // Row 0 of the parsed "entry" elements holds the reply fields.
                    String sMsg = (String) pgLoader.getData(0, "successMessage");
                    String fMsg = (String) pgLoader.getData(0, "failureMessage");
                    String redirectUrl = (String) pgLoader.getData(0, "redirectUrl");
                    if ((sMsg != null) && (sMsg.length() > 0)) {
                        // The overlay is added only when none is present. This keeps repeated taps
                        // from stacking overlays and re-enable timers.
                        if (((ViewGroup) mDrawerList.findViewById(R.drawable.boost2)).findViewWithTag("disabledItem") == null) {
                            alert(sMsg);

                            View v = new View(AtrafMain.this);
                            v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            v.setTag("disabledItem");
                            v.setBackgroundColor(0xAA222222);
                            ((ViewGroup) mDrawerList.findViewById(R.drawable.boost2)).addView(v);
                            ((ViewGroup) mDrawerList.findViewById(R.drawable.boost2)).setBackgroundColor(0xFF222222);

                            // 3 * 60 * 1000 = 180000 ms, which is three minutes.
                            boostEnable.sendEmptyMessageDelayed(0, 3 * 60 * 1000);
                        }

                    } else if ((fMsg != null) && (fMsg.length() > 0)) {
                        // On failure, a redirectUrl takes precedence and opens in a modal instead
                        // of an alert.
                        if ((redirectUrl != null) && (redirectUrl.length() > 0))
                            AtrafModalView.createMemberProfileView(AtrafMain.this, "", redirectUrl, "atraf_extra").showModal();
                        else
                            alert(fMsg);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dict);
        } catch (Exception e) {
        }
    }


    @Override
    protected void onDestroy() {
        try {
            if ((mainView != null) && (mainView.getParent() != null)) {
                Object topView = getTopViewObject();
                if ((topView != null) && (topView.getClass() == AtrafAR360View.class)) {
                    ((AtrafAR360View) topView).onDestroy();
                }
            }

            //undo local broadcast notification
            LocalBroadcastManager.getInstance(this).unregisterReceiver(msgReceiver);
            //clean vars here
            PageLoader.currentActivity = null;
            // atrafDataFile is static and its initializer runs only at class load. It stays null
            // for any later instance in the same process until it is assigned again.
            atrafDataFile = null;
            playSound(this, "unloadSounds");
            imageCache = null;
            if ((mGoogleApiClient != null) && (mGoogleApiClient.isConnected()))
                mGoogleApiClient.disconnect();
            LocationManager locationManager = this.locationManager;
        } catch (Exception e) {
        }

        // This is outside the try, so the superclass call runs even if cleanup throws.
        super.onDestroy();
    }

    ;

    @Override
    public void onLowMemory ()
    {
    }

    /**
     * Builds a 12-frame looping spinner with 12 spokes per frame. indRadius is in dp, for example
     * 10 at density 2 gives a 20px radius and a 40x40 bitmap.
     */
    public static AnimationDrawable createLoadingIndicatorDrawable(Context context, double indRadius) {
        float scale = context.getResources().getDisplayMetrics().density;
        double radius = indRadius * scale;
        double angle = 0;
        float loaderWidth = (float) radius * 2;
        float cp = loaderWidth / 2;
        AnimationDrawable ad = new AnimationDrawable();
        ad.setOneShot(false);

        Paint paint = new Paint();
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(2 * scale);

        for (int d = 0; d < 12; d++) {
            BitmapDrawable bmp = new BitmapDrawable(context.getResources(), Bitmap.createBitmap((int) loaderWidth, (int) loaderWidth, Bitmap.Config.ARGB_8888));
            Canvas c = new Canvas(bmp.getBitmap());
            for (int i = 0; i < 12; i++) {
                // Four consecutive spokes starting at index d get alphas 0, 33, 66 and 99, and the
                // rest get 125. For d > 8 the run wraps past spoke 11. For example, d = 10 gives i
                // = 10, 11, 0, 1 with indx 0, 1, 2, 3.
                if (((i >= d) && (i < d + 4)) || ((d > 8) && (i <= (d + 3) - 12))) {
                    int indx = i - d;
                    if ((d > 8) && (i <= (d + 3) - 12))
                        indx = (12 - d) + i;

                    paint.setColor(Color.argb(indx * 33, 255, 255, 255));
                } else
                    paint.setColor(Color.argb(125, 255, 255, 255));

                // Angle 0 points up and increases clockwise, using sin for x and -cos for y. Each
                // spoke runs from half the radius out to the full radius.
                float stopX = (float) (Math.sin(angle) * radius);
                float stopY = (float) -(Math.cos(angle) * radius);
                c.drawLine( ((stopX/2) + cp), ((stopY/2) + cp), (stopX + cp), (stopY + cp), paint);
                // This is pi/6 (30 degrees), so 12 spokes make a full turn and every frame starts
                // from about the same angle.
                angle += 0.5235987901687622;
            }
            paint.setColor(Color.argb(0, 255, 255, 255));
            c.drawCircle(cp, cp, (float) (radius / 2), paint);
            // 12 frames at 84 ms each make one rotation about 1008 ms long.
            ad.addFrame(bmp, 84);
        }
        return ad;
    }

    @Override
    public void onPause() {
        // Only the first AtrafAR360View next to mainView is removed. The break stops the loop
        // because removal shifts indices and makes childCount stale.
        if ((mainView != null) && (mainView.getParent() != null)) {
            ViewGroup vp = ((ViewGroup) mainView.getParent());
            int childCount = vp.getChildCount();
            for (int i = 0; i < childCount; i++) {
                if (vp.getChildAt(i).getClass() == AtrafAR360View.class) {
                    vp.removeView(vp.getChildAt(i));
                    break;
                }

            }
        }

        super.onPause();
        // This is cleared only after super.onPause has run.
        isForeground =false;
    }

}
