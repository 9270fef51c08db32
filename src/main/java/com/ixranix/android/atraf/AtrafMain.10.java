package com.ixranix.android.atraf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class AtrafMain extends Activity implements ComponentCallbacks, AtrafAbsListView.Methods {

    Handler thisHandler;

    public Hashtable<String,String> atst;
    public String currentLanguage;
    public int show360Flag;

    public static String actionRequest;

    public ViewGroup mainView;

    public void openAtrafAR360(View sender) {

        // -1 shows the "soon" image with no button, and 0 shows the info image with a confirm
        // button. Any other value opens the AR view.
        if(show360Flag == -1 || show360Flag == 0) {
            try {
                // currentLanguage must not be null. Only "EN" selects the English images.
                boolean isEng = currentLanguage.compareTo("EN") == 0;

                FrameLayout mainFrameLayout = new FrameLayout(this);
                mainFrameLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
                // A clickable frame consumes touches, so views underneath cannot be tapped while
                // the overlay is shown.
                mainFrameLayout.setClickable(true);

                ImageView com360 = new ImageView(this);
                com360.setLayoutParams(mainFrameLayout.getLayoutParams());
                com360.setClickable(true);
                com360.setScaleType(ImageView.ScaleType.CENTER_CROP);
                com360.setImageResource(show360Flag == -1 ? (isEng ? R.drawable.soon360_en : R.drawable.soon360) : (isEng ? R.drawable.info360_en : R.drawable.info360));
                mainFrameLayout.addView(com360);

                if(show360Flag == 0) {
                    ImageView confirmBttn = new ImageView(this);
                    // 35dp for both height and bottom margin; at density 2.0 this is 70px each.
                    confirmBttn.setLayoutParams(new FrameLayout.LayoutParams(-1, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics())));
                    confirmBttn.setClickable(true);
                    confirmBttn.setImageResource(isEng ? R.drawable.confirmb360_en : R.drawable.confirmb360);
                    confirmBttn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    ((FrameLayout.LayoutParams) confirmBttn.getLayoutParams()).gravity = Gravity.BOTTOM;
                    ((FrameLayout.LayoutParams) confirmBttn.getLayoutParams()).bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());
                    confirmBttn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The flag must change before reopening. Otherwise the call would show
                            // this overlay again instead of the AR view.
                            show360Flag = 1;
                            closeModalView(null);
                            openAtrafAR360(null);
                        }
                    });
                    mainFrameLayout.addView(confirmBttn);
                }

                addContentView(mainFrameLayout, mainFrameLayout.getLayoutParams());
            } catch (Exception e) {
            }
        }
        else { //Normal Process
            if(checkCameraPermission(new AtrafAR360View(this)))
                AtrafAR360View.show(this);
        }
    }

    class LoginTimer {
        public Timer loginTimer;

        /**
         * When connected, code 5 is sent at once. Otherwise the timer polls every 1000ms from now,
         * sending 7 per failed check. On success it stops and sends 5 after 2000ms. Handler
         * messages reach thisHandler's thread from the timer thread.
         */
        public LoginTimer() {
            if (checkNetworkConnection(true))
                thisHandler.sendEmptyMessage(5);
            else {
                loginTimer = new Timer();
                loginTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        if (!checkNetworkConnection(false))
                            thisHandler.sendEmptyMessage(7);
                        else {
                            loginTimer.cancel();
                            thisHandler.sendEmptyMessageDelayed(5, 2000);
                        }
                    }
                }, 0, 1000);
            }
        }
    }

    public interface MyProviderListener {

        void OnProviderEnabled(String provider);

        void OnProviderDisabled(String provider);
    }

    public interface GirlsListener {

        void adjustLogoTop();

        void adjustSplashScreen();

        String adjustLangGender(String listItem);
    }

    public class NewMessageReceiver extends BroadcastReceiver {

        private ArrayList<AtrafChatView> activeChatViews = new ArrayList<AtrafChatView>();

        public void registerActiveChatView(AtrafChatView activeChatView) {
            activeChatViews.add(activeChatView);
        }

        public void unregisterActiveChatView(AtrafChatView chatView) {
            // Removes only the first equal entry, so a view registered twice stays once.
            activeChatViews.remove(chatView);
        }

        public void pickedPhoto(Uri photoUri) {
            // The last registered chat view is treated as the top one. An empty list throws
            // IndexOutOfBoundsException.
            activeChatViews.get(activeChatViews.size() - 1).onManagerDone(photoUri, 0);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            CheckMessages(0);
            playSound(AtrafMain.this, "newMsg");
            for (int i = 0; i < activeChatViews.size(); i++)
                activeChatViews.get(i).LoadChatView((String) intent.getCharSequenceExtra("title"));
        }

        public AtrafChatView getTopActiveChatView() {
            return activeChatViews.get(activeChatViews.size() - 1);
        }
    }

    @SuppressWarnings("serial")
    public class MyHashMap extends HashMap<String, Drawable> {

        public MyHashMap() {
            super();
        }

        public MyHashMap(int capacity) {
            super(capacity);
        }

        public MyHashMap(int capacity, float loadFactor) {
            super(capacity, loadFactor);
        }

        @Override
        public Drawable put(String key, Drawable value) {
            // Clears every cached drawable once more than 400 keys are held, so the map never
            // exceeds 401 entries. The check runs before the put, so even replacing an existing
            // key at 401 entries empties the map first.
            if (this.keySet().size() > 400)
                super.clear();

            return super.put(key, value);
        }
    }

    public class NewJoinedMemberReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final AtrafTopBarAlert topBarAlert = (AtrafTopBarAlert) findViewById(R.id.topbaralert);
            final String msg = intent.getStringExtra("msg");
            final String url = intent.getStringExtra("pushMessageUrl");
            topBarAlert.addItem("high", atst.get("general:show"), msg, getResources().getColor(R.color.appcolor), new Runnable() {

                @Override
                public void run() {
                    // With no URL, tapping the alert does nothing.
                    if (url != null && url.length() > 0) {
                        actionRequest = "viewProfile";
                        AtrafModalView.createMemberProfileView(AtrafMain.this, null, url, "member_profile").showModal();
                    }
                }
            });

            topBarAlert.displayNextAlert();
            playSound(AtrafMain.this, "doubleMatch");
        }
    }

    class AtrafAnimationHandler extends Handler implements Animation.AnimationListener {

        AnimationSet addViewAnimSet = null, closeViewAnimSet = null;

        public AtrafAnimationHandler() {
            // Both animations scale around the display centre, between 70% and full size over
            // 100ms.
            float px = getWindowManager().getDefaultDisplay().getWidth() / 2.0f;
            float py = getWindowManager().getDefaultDisplay().getHeight() / 2.0f;

            //...........add View Animation Set.................
            addViewAnimSet = new AnimationSet(true);
            addViewAnimSet.setInterpolator(new LinearInterpolator());
            AlphaAnimation appearAlphaAnimation = new AlphaAnimation(0.5f, 1.0f);
            ScaleAnimation appearScaleAnimation = new ScaleAnimation(0.7f, 1, 0.7f, 1, px, py);
            addViewAnimSet.setDuration(100);
            addViewAnimSet.addAnimation(appearAlphaAnimation);
            addViewAnimSet.addAnimation(appearScaleAnimation);

            //...........close View Animation Set................
            closeViewAnimSet = new AnimationSet(true);
            closeViewAnimSet.setInterpolator(new LinearInterpolator());
            AlphaAnimation disappearAlphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            ScaleAnimation disappearScaleAnimation = new ScaleAnimation(1, 0.7f, 1, 0.7f, px, py);
            closeViewAnimSet.setDuration(100);
            closeViewAnimSet.addAnimation(disappearAlphaAnimation);
            closeViewAnimSet.addAnimation(disappearScaleAnimation);
            closeViewAnimSet.setAnimationListener(this);
        }

        public void addViewAnimation(View v, ViewGroup.LayoutParams layoutParams) {
            // Tags must be Strings or the cast throws. Views tagged "photoSwipeView" are added and
            // removed immediately, without animation.
            if ((v.getTag() != null && ((String) v.getTag()).compareTo("photoSwipeView") == 0))
                AtrafMain.super.addContentView(v, layoutParams);
            else {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = new Object[]{v, layoutParams};
                sendMessage(msg);
            }
        }

        public void closeViewAnimation() {
            ViewGroup vp = (ViewGroup) (mainView.getParent());
            // The last child of mainView's parent is the most recently added content view.
            // mainView must already be attached to a parent.
            View v = vp.getChildAt(vp.getChildCount() - 1);
            if (v.getTag() != null && ((String) v.getTag()).compareTo("photoSwipeView") == 0)
                vp.removeViewAt(vp.getChildCount() - 1);
            else {
                Message msg = new Message();
                msg.what = 0;
                sendMessage(msg);
            }
        }

        @Override
        public void dispatchMessage(Message msg) {
            // Overriding dispatchMessage instead of handleMessage means only codes 1 (add), 0
            // (close) and 40 are acted on. Other messages and posted Runnables are dropped.
            if (msg.what == 1) {
                View v = (View) ((Object[]) msg.obj)[0];
                ViewGroup.LayoutParams layoutParams = (ViewGroup.LayoutParams) ((Object[]) msg.obj)[1];
                // The two sets are shared and reused. Cancel and reset restart them from the first
                // frame even if a previous run is still going.
                addViewAnimSet.cancel();
                addViewAnimSet.reset();
                v.startAnimation(addViewAnimSet);
                // Calls Activity's addContentView directly, skipping any override in AtrafMain.
                // The view is attached in the same step its animation starts.
                AtrafMain.super.addContentView(v, layoutParams);
            } else if (msg.what == 0) {
                ViewGroup vp = (ViewGroup) (mainView.getParent());
                closeViewAnimSet.cancel();
                closeViewAnimSet.reset();
                View v = vp.getChildAt(vp.getChildCount() - 1);
                v.startAnimation(closeViewAnimSet);
            } else if (msg.what == 40) {
                ViewGroup vp = (ViewGroup) (mainView.getParent());
                View v = vp.getChildAt(vp.getChildCount() - 1);
                v.setDrawingCacheEnabled(false);
                showLoadingIndicator(false);
            }
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        /**
         * Only closeViewAnimSet has this listener, so removal happens only after a close
         * animation. It drops the topmost child, which must still be the view that was animated.
         */
        @Override
        public void onAnimationEnd(Animation animation) {
            ViewGroup vp = (ViewGroup) (mainView.getParent());
            vp.removeViewAt(vp.getChildCount() - 1);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
