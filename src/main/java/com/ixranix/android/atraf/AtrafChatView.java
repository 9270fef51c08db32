/*
 * Runs a one-to-one chat screen. The constructor inflates the layout, wires the input bar, the
 * options panel and the archive header, and draws the speech-bubble arrow bitmaps. show() attaches
 * the view, reuses a cached PageLoader or shows a loading indicator, and starts a polling timer.
 * LoadChatView fetches and parses the chat page, reverses the message list, prepends any archived
 * rows, stores the loader in pgLoader and binds it through setAdapter. sendMessage and
 * onManagerDone add a pending placeholder row, post to the server on a background thread, then
 * reload through LoadChatView. Background work reports back through Handler objects, and pgLoader
 * must already hold a loaded page before sending, binding or the save/delete dialog use it.
 */
package com.ixranix.android.atraf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;

/**
 * Both listener interfaces feed this view. The MyListView callbacks drive the background image,
 * keyboard-height measuring and teardown, and AtrafPhotoManager delivers a captured or picked
 * photo to onManagerDone.
 */
public class AtrafChatView implements MyListView.Listener, AtrafPhotoManager.Listener
{
    private Context context;
    private String chatURL;
    public String nickName;
    /**
     * Template with two %s slots that the constructor fills from the hosting AtrafMain's mswStr
     * and mcStr. The timer in show() polls it and parses the trimmed response body as an integer
     * count of new messages.
     */
    private String checkMsgURL = "http://mobile.chatsite.example/messages/getNewMessagesNumber.aspx?a=%s&b=%s&uid=UIDREQUEST";
    /**
     * Set by the caller before show(). show() paints the onlinebar green only when this is 1, so
     * the default -1 renders as offline.
     */
    public int isOnline = -1;
    /**
     * Drawn into topMemberImg by show(), but only when nickName is non-empty; otherwise
     * LoadChatView fills the header from the parsed page.
     */
    public Drawable memberDrawable = null;
    private ViewGroup chatView;
    private MyListView messageList;
    private WebView msgWebView;
    private RelativeLayout optionsView;
    private TextView loadArchiveView;
    private EditText chatMsgTextView;
    /**
     * numNewMessages holds the count from the last poll; LoadChatView snapshots it and resets it
     * to 0. memTakePicActionId remembers which photo button was pressed while the camera
     * permission check failed, so takePicAction can replay it later.
     */
    private int numNewMessages, memTakePicActionId = View.NO_ID;
    /**
     * Link strings copied out of the parsed page's nrData by LoadChatView. Each stays null until a
     * response supplies it. messagesArchiveShowButtonLink decides whether the archive header row
     * is shown.
     */
    private String bgImageURL, membercode, sendAlbumPicLink, deleteArchivedMessages, messagesArchiveShowButtonLink;
    /**
     * Square thumbnail sizes in dp. getView multiplies the one chosen by messageAttachedType by
     * density, so a selfie at density 2 becomes 300 px.
     */
    private final float picWidthPrivate = 60f, picWidthCell = 100f, picWidthSelfie = 150f, picWidthProfile = 40f;
    private PageLoader pgLoader;
    private PageLoader.asyncParse bgProcess;
    private Timer checkNewMessageTimer;
    private boolean supressTimerReload;
    /**
     * Variant 0 and variant 1 of the right and left bubble arrows, painted in the constructor; the
     * ViewBinder chooses between them per row.
     */
    private BitmapDrawable[] rarr_bmpd, larr_bmpd;
    /**
     * Stays null until an archive load finishes. Once set, every later LoadChatView prepends it to
     * the fresh rows and no longer re-adds the archive header.
     */
    private ArrayList<HashMap<String, Object>> archivedMsgArr;
    private float density = 1;
    /**
     * Drawables keyed by their image URL, shared by the header photo, the attachment thumbnails,
     * the profile cards and the private-photo picker. It is cleared when the list detaches.
     */
    HashMap<String, Drawable> imageCache;
    /**
     * Keyboard height state. 0 means not measured yet, -1 means the keyboard was requested and a
     * size change is awaited, and a positive value is the measured height in pixels used to size
     * the options panel.
     */
    private int kbHeight = 0;

    /**
     * The context must be an AtrafMain hosted in an Activity, because it is cast to both
     * throughout. srcLink is the chat page URL that LoadChatView fetches and that keys the data
     * cache.
     */
    public AtrafChatView(Context ctx, String srcLink)
    {
        context = ctx; chatURL = srcLink; numNewMessages = 0; membercode = null; sendAlbumPicLink = null;
        density = context.getResources().getDisplayMetrics().density;
        supressTimerReload = false;
        rarr_bmpd = new BitmapDrawable[2];
        larr_bmpd = new BitmapDrawable[2];
        imageCache = new HashMap<String, Drawable>();
        bgImageURL = null;
        // Fills the two slots once, so the timer in show() can poll a fixed URL.
        checkMsgURL = String.format(checkMsgURL,
                ((AtrafMain) context).mswStr, ((AtrafMain) context).mcStr);

        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        chatView = (RelativeLayout) vi.inflate(R.layout.atrafchatview, null);
        AtrafMain.setBackButtonImage(ctx, chatView.findViewById(R.id.webViewBackButton));
        (((TextView) chatView.findViewById(R.id.nick))).setTypeface(AtrafMain.tfAlmoniRegular);
        ViewGroup.LayoutParams[] lpOptBttns = new ViewGroup.LayoutParams[2];
        lpOptBttns[0] = chatView.findViewById(R.id.selfieB).getLayoutParams();
        lpOptBttns[1] = chatView.findViewById(R.id.albumB).getLayoutParams();
        // w is the drawable's natural width and wf is the width of both buttons plus 40 px each.
        // If that is wider than the screen, each button gives up half the excess: w=300 gives
        // wf=680, and on a 600 px screen adjust=40 so each button becomes 260 px.
        float w = chatView.findViewById(R.id.selfieB).getBackground().getIntrinsicWidth(), wf = (40f + w) * 2f;
        float sw = ctx.getResources().getDisplayMetrics().widthPixels;
        if (wf > sw)
        {
            float adjust = (wf - sw) / 2f;
            lpOptBttns[0].width = (int)(w - adjust);
            lpOptBttns[1].width = (int)(w - adjust);
        }
        chatView.findViewById(R.id.selfieB).getBackground().setLevel(1);
        chatView.findViewById(R.id.selfieB).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view) { takePicAction(view.getId()); }
        });
        chatView.findViewById(R.id.albumB).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view) { takePicAction(view.getId()); }
        });
        ((TextView) chatView.findViewById(R.id.albumB)).setTypeface(AtrafMain.tfAlmoniBlack);
        (((TextView) chatView.findViewById(R.id.albumB))).setText(((AtrafMain) context).atst.get("general:albumchoose"));
        (((TextView) chatView.findViewById(R.id.selfieB))).setText(((AtrafMain) context).atst.get("general:takeselfie"));
        (((TextView) chatView.findViewById(R.id.selfieB))).setTypeface(AtrafMain.tfAlmoniBlack);
        (((TextView) chatView.findViewById(R.id.chatSendButton))).setTypeface(AtrafMain.tfAlmoniBlack);
        (((TextView) chatView.findViewById(R.id.chatMsgTextView))).setTypeface(AtrafMain.tfAlmoniRegular);
        optionsView = ((RelativeLayout) chatView.findViewById(R.id.optionsView));
        // The options panel starts collapsed at height 0. displayOptionsView and
        // onMyListViewSizeChanged later set it to kbHeight so it fills the space the keyboard
        // used.
        optionsView.getLayoutParams().height = 0; optionsView.requestLayout();
        (((TextView) optionsView.getChildAt(0))).setText(((AtrafMain) context).atst.get("general:attprivpics"));
        optionsView.getChildAt(1).setHorizontalScrollBarEnabled(false);
        chatMsgTextView = (EditText) chatView.findViewById(R.id.chatMsgTextView);
        // Tapping the text field hides the options panel and returns the option button to level 0.
        // displayOptionsView reads that level to decide whether its next tap reopens the panel or
        // brings back the keyboard.
        chatMsgTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                optionsView.setVisibility(View.INVISIBLE);
                ImageView optionIndicator = (ImageView) chatView.findViewById(R.id.chatOptionButton);
                optionIndicator.getDrawable().setLevel(0);
            }
        });
        chatMsgTextView.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus) { }
        });
        // Right-aligned input when the current language is "HE", left-aligned otherwise. The same
        // rule is applied to message rows in setAdapter.
        chatMsgTextView.setGravity(((AtrafMain)context).currentLanguage.compareTo("HE") == 0 ? Gravity.RIGHT : Gravity.LEFT);
        msgWebView = (WebView) chatView.findViewById(R.id.msgWebView);
        messageList = (MyListView) chatView.findViewById(R.id.messageList);
        messageList.setMyListViewListener(this);
        // A 16 px non-selectable footer keeps the last bubble clear of the list's bottom edge.
        View footerView = new View(ctx);
        footerView.setMinimumHeight(16); footerView.invalidate();
        messageList.addFooterView(footerView, null , false);
        messageList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // The position includes header rows, so the header count is subtracted to get the
                // data index. With the archive header shown, a long press on list row 5 targets
                // data row 4.
                showSaveDeleteDialog(i - messageList.getHeaderViewsCount(), view);
                return true;
            }
        });
        try
        {
            // The archive header row. A short tap with text still showing loads the archive. A
            // one-second hold, or a horizontal swipe, asks whether to delete the archive.
            loadArchiveView = new TextView(context)
            {
                private float[] pointX = new float[]{ -1f, -1f }, pointY = new float[]{ 0f, 0f };
                private Timer longClickTimer = null;
                // Timer callbacks run off the UI thread, so they post here, and this Handler opens
                // the delete confirmation on the thread that built the view.
                private Handler h = new Handler()
                {
                    @Override
                    public void dispatchMessage(Message msg) { actionDeleteArchive(true); }
                };

                @Override
                protected void onSizeChanged(int w, int h, int oldw, int oldh)
                {
                    // The rounded background is rebuilt only once the view has a positive width
                    // and height.
                    if (w > 0 && h > 0) { this.setBackground(AtrafMain.rcButton(this, 0xff333333, 10, 10)); }
                }

                @Override
                public boolean onTouchEvent(MotionEvent mev)
                {
                    if ((mev.getActionMasked() & MotionEvent.ACTION_DOWN) == MotionEvent.ACTION_DOWN)
                    {
                        if ((mev.getActionMasked() & MotionEvent.ACTION_UP) == MotionEvent.ACTION_UP)
                        { if (longClickTimer != null) { longClickTimer.cancel(); longClickTimer.purge(); longClickTimer = null; } }
                        else
                        {
                            // At most one hold timer is pending at a time, so repeated events do
                            // not stack extra delete prompts.
                            if (longClickTimer == null)
                            {
                                longClickTimer = new Timer();
                                // If nothing cancels it within 1000 ms, the timer posts to h,
                                // which calls actionDeleteArchive(true) and shows the confirmation
                                // dialog.
                                longClickTimer.schedule(new TimerTask()
                                { @Override public void run() { h.sendEmptyMessage(0); } }, 1000);
                            }
                        }
                    }

                    // pointX[0] below zero means no start point has been recorded yet. A second
                    // sample then fills pointX[1] and pointY[1] to form the gesture's end point.
                    if (((mev.getAction() & MotionEvent.ACTION_DOWN) == MotionEvent.ACTION_DOWN) && pointX[0] < 0f)
                    { pointX[0] = mev.getX(); pointX[1] = -1f; pointY[0] = mev.getY(); } else
                    if (((mev.getAction() & MotionEvent.ACTION_UP) == MotionEvent.ACTION_UP) && pointX[0] > -1f && pointX[1] < 0)
                    { pointX[1] = mev.getX(); pointY[1] = mev.getY(); }
                    // With both points recorded, the gesture is judged once and both x slots are
                    // reset to -1 either way, so the next gesture starts fresh.
                    if (pointX[0] > -1f && pointX[1] > -1f)
                    {
                        // A swipe counts when horizontal travel exceeds 50 px and vertical travel
                        // stays under 100 px. Start (100,200) and end (180,230) give dx 80 and dy
                        // 30, which triggers the prompt; dx 30 just resets.
                        if (Math.abs(pointX[1] - pointX[0]) > 50f && Math.abs(pointY[1] - pointY[0]) < 100f)
                        {
                            if (longClickTimer != null)
                            { longClickTimer.cancel(); longClickTimer.purge(); longClickTimer = null; }
                            h.sendEmptyMessage(0); pointX[0] = pointX[1] = -1f; return true;
                        } else pointX[0] = pointX[1] = -1f;
                    }
                    // The event must arrive under 0.5 s after the down time. The non-empty-text
                    // test doubles as a guard, because the text is cleared below, so later taps on
                    // the same header do not start a second archive load.
                    if (((mev.getActionMasked() & MotionEvent.ACTION_UP) == MotionEvent.ACTION_UP) &&
                        ((mev.getEventTime() - mev.getDownTime()) / 1000f) < 0.5f && getText().length() != 0)
                    {
                        this.setText("");
                        AnimationDrawable loadingIndicator = AtrafMain.createLoadingIndicatorDrawable(context, 10.0);
                        Drawable []d = new Drawable[] { loadingIndicator } ;
                        // The inset centres the loading indicator horizontally: at density 2 and
                        // width 400, each side is (400-40)/2 = 180 px. Top and bottom insets are
                        // 20 * (int)density.
                        int lw_inset = (this.getWidth() - (int) density * 20) / 2;
                        LayerDrawable withInd = new LayerDrawable(d);
                        withInd.setLayerInset(0, lw_inset, (int) density * 20, lw_inset, (int) density * 20);
                        this.setBackground(withInd);
                        loadingIndicator.start();
                        loadArchive();
                    }
                    return true;
                }
            };
            // The header row height is 60 * (int)density pixels, filling the list's width.
            loadArchiveView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)density * 60));
            loadArchiveView.setGravity(Gravity.CENTER);
            loadArchiveView.setTextSize(20);
            loadArchiveView.setTypeface(AtrafMain.tfAlmoniRegular);
            loadArchiveView.setText(((AtrafMain)context).currentLanguage.compareTo("HE") == 0 ? "טען הודעות ארכיון" : "Load Archived Messages");
            loadArchiveView.setTextColor(Color.WHITE);
        } catch (Exception ex) { Toast.makeText(ctx, ex.toString(), Toast.LENGTH_LONG).show(); }
        (chatView.findViewById(R.id.chatOptionButton)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) { displayOptionsView(); }
        });
        ((Button) chatView.findViewById(R.id.chatSendButton)).setText(((AtrafMain)context).atst.get("general:send"));
        chatView.findViewById(R.id.chatSendButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                sendMessage();
            }
        });
        // Entries 0 and 1 colour the two right-arrow variants, and entries 2 and 3 colour the two
        // left-arrow variants, indexed as si and si+2 in the loop.
        int []arr_colors = new int[] { Color.parseColor("#aeaeae"), Color.parseColor("#ffcc00"), Color.WHITE, Color.parseColor("#ffcc00") };
        for (int si = 0; si < 2; si++)
        {
            // The arrow side length: 20 dp converted to pixels.
            int al = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, ctx.getResources().getDisplayMetrics());
            // The left arrow is a right triangle with its corner at the top-left, from the top
            // edge down the left edge.
            Path larrp = new Path();
            larrp.moveTo(0f, 0f);
            larrp.lineTo(al, 0f);
            larrp.lineTo(0f, al);
            larrp.lineTo(0f, 0f);
            larrp.close();

            // The right arrow mirrors it, with its corner at the top-right, from the top edge down
            // the right edge.
            Path rarrp = new Path();
            rarrp.moveTo(0f, 0f);
            rarrp.lineTo(al, 0f);
            rarrp.lineTo(al, al);
            rarrp.lineTo(0f, 0f);
            rarrp.close();

            // Each drawable wraps its own mutable bitmap. The canvases below draw directly into
            // those bitmaps, so the drawables show the triangles without further copying.
            larr_bmpd[si] = new BitmapDrawable(context.getResources(),
                    Bitmap.createBitmap(al, al, Bitmap.Config.ARGB_8888));
            rarr_bmpd[si] = new BitmapDrawable(context.getResources(),
                    Bitmap.createBitmap(al, al, Bitmap.Config.ARGB_8888));
            larr_bmpd[si].setBounds(0, 0, al, al);
            rarr_bmpd[si].setBounds(0, 0, al, al);
            Canvas clarr = new Canvas(larr_bmpd[si].getBitmap());
            Canvas crarr = new Canvas(rarr_bmpd[si].getBitmap());

            Paint pr = new Paint();
            pr.setColor(arr_colors[si]);
            Paint pl = new Paint();
            pl.setColor(arr_colors[si + 2]);
            pr.setStyle(Paint.Style.FILL_AND_STROKE);
            pl.setStyle(Paint.Style.FILL_AND_STROKE);
            clarr.drawPath(larrp, pl);
            crarr.drawPath(rarrp, pr);
        }
        FrameLayout layout = ((FrameLayout) chatView.findViewById(R.id.topbar));
    }

    /**
     * Acts only when there is no archive link or the link is the parsed archive form; any other
     * link makes this do nothing. With displayAlert it shows a yes/no dialog, and "yes" re-enters
     * with false. That second pass sends the delete request on a thread, then the handler clears
     * the links, removes the header and reloads.
     */
    private void actionDeleteArchive(boolean displayAlert)
    {
        if (messagesArchiveShowButtonLink == null || messagesArchiveShowButtonLink.contains("memberDetailsMessagesXML"))
        {
            // Runs after the delete request returns. Clearing both links first means the reload
            // does not reattach a header for an archive that is now gone.
            final Handler deleteArchiveHandler = new Handler()
            {
                @Override
                public void dispatchMessage(Message msg)
                {
                    try
                    {
                        deleteArchivedMessages = null; messagesArchiveShowButtonLink = null;
                        // A header count of 1 means the archive header is attached. Its background
                        // is nulled to drop the loading indicator a tap may have set.
                        if (messageList.getHeaderViewsCount() == 1)
                        {
                            messageList.removeHeaderView(loadArchiveView);
                            loadArchiveView.setBackground(null);
                        }
                        // A full reload with null senderData fetches the chat URL again and
                        // rebuilds the list without the archive.
                        LoadChatView(null);
                    } catch (Exception ex) { Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show(); }
                }
            };
            if (displayAlert)
            {
                AlertDialog deleteArchiveDialog = new AlertDialog.Builder(context).create();
                boolean isHebrew = ((AtrafMain)context).currentLanguage.compareTo("HE") == 0 ? true : false;
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Only the positive button proceeds. The negative button shares this
                        // listener and simply lets the dialog close.
                        if (which == AlertDialog.BUTTON_POSITIVE)
                        { try { actionDeleteArchive(false); } catch (Exception ex) {} }
                    }
                };
                deleteArchiveDialog.setTitle(isHebrew ? "מחק הודעות ארכיון" : "Delete Archived Messages");
                deleteArchiveDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                        ((AtrafMain)context).atst.get("general:yes"), clickListener);
                deleteArchiveDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                        ((AtrafMain)context).atst.get("general:no"), clickListener);
                deleteArchiveDialog.setCanceledOnTouchOutside(true);
                deleteArchiveDialog.show();
            }
            else
            {
                // sendSyncGet blocks on the network, so it runs on a plain thread. The handler is
                // what touches views afterwards.
                new Thread()
                {
                    public void run() { PageLoader.sendSyncGet(deleteArchivedMessages); deleteArchiveHandler.sendEmptyMessage(0); }
                }.start();
            }
        }
    }

    /**
     * Requires messagesArchiveShowButtonLink to be non-null, which holds whenever the header tap
     * can reach here. A link not in the parsed archive form opens in the web view with JavaScript
     * enabled; otherwise the archive is fetched and parsed like the chat.
     */
    private void loadArchive()
    {
        if (!messagesArchiveShowButtonLink.contains("memberDetailsMessagesXML"))
        {
            msgWebView.getSettings().setJavaScriptEnabled(true);
            msgWebView.loadUrl(messagesArchiveShowButtonLink);
            // The web view stays hidden until the page finishes loading, then becomes visible over
            // the chat.
            msgWebView.setWebViewClient(new WebViewClient()
            {
                public void onPageFinished(WebView view, String url) { view.setVisibility(View.VISIBLE); }
            });
            msgWebView.setWebChromeClient(new WebChromeClient() {});
        }
        else LoadChatView("loadArchive");
    }

    /**
     * senderData selects the mode. null reloads the chat. Text containing "loadArchive" fetches
     * the archive link instead. Text containing "archiveScroll" reloads the chat and then scrolls
     * to the end of the archive. Any other text is treated as pushed data and triggers a reload
     * only when it names the current member.
     */
    public void LoadChatView(String senderData)
    {
        boolean loadArchive = false;
        int archiveScroll = 0;
        if (senderData != null)
        {
            // "loadArchive" is tested first and nulls senderData, so the archiveScroll test and
            // the member-name check below are skipped for it.
            if (senderData.contains("loadArchive")) { loadArchive = true; senderData = null; }
            // The value 1 travels to loadHandler as msg.what and selects the archive-boundary
            // scroll there.
            if (senderData != null && senderData.contains("archiveScroll")) { archiveScroll = 1; senderData = null; }
        }
        final int farchiveScroll = archiveScroll;
        try
        {
            if (senderData != null)
            {
                // Before any page has loaded, pgLoader or its membername is null, so this line
                // throws, the catch returns, and pushed data is ignored until the first load.
                if (!senderData.contains((String) pgLoader.nrData.get("membername"))) return;
                else supressTimerReload = true;
            }
        } catch (Exception toEx) { return; }
        // Request settings for PageLoader.asyncParse. Which URL to use depends on archive mode;
        // "message" elements become rows, and nrData collection is switched on for the links read
        // below.
        HashMap<String,String> dict = new HashMap<String, String>();
        dict.put("target_url", !loadArchive ? chatURL : messagesArchiveShowButtonLink);
        dict.put("method", "get");
        dict.put("start_element", "message");
        dict.put("collect_nrdata", "yes");
        final Handler loadHandler = new Handler()
        {
            @Override
            public void dispatchMessage(Message msg)
            {
                // "fromCache" is put there by show(). It is removed here so that a later reload of
                // the same loader is not mistaken for a cache hit, and when it was present the
                // scroll position is left alone.
                boolean fromCache = pgLoader.nrData.get("fromCache") != null;
                if (fromCache) pgLoader.nrData.remove("fromCache");
                setAdapter();
                AtrafMain.showSegmentLoadingIndicator(chatView, false);
                // show() places a line loading indicator in the footer when it starts from cache.
                // Fresh data has arrived by now, so that indicator is hidden.
                if (messageList.getFooterViewsCount() > 0 && messageList.findViewWithTag("lineloadingindicator") != null)
                {
                    FrameLayout lineLoadingIndicator = (FrameLayout) messageList.findViewWithTag("lineloadingindicator");
                    if (lineLoadingIndicator.getVisibility() == View.VISIBLE)
                    {
                        AtrafMain.showSegmentLoadingIndicator(messageList, false);
                        lineLoadingIndicator.setVisibility(View.INVISIBLE);
                    }
                }
                if (!fromCache)
                {
                    // After an archive load (what == 1), the selection moves to the last archived
                    // row, landing at the boundary with the current chat. With 12 archived rows it
                    // selects index 11; otherwise it selects the very last row.
                    if (archivedMsgArr != null && archivedMsgArr.size() > 0 && msg.what == 1)
                        messageList.setSelection(archivedMsgArr.size() - 1);
                    else
                        messageList.setSelection(messageList.getCount() - 1);
                }
            }
        };
        final boolean floadArchive = loadArchive;
        // The poll count is snapshotted for the callback and reset at once, so a tick that arrives
        // mid-load starts from zero.
        final int fnumNewMessages = numNewMessages; numNewMessages = 0;
        this.bgProcess = (new PageLoader.asyncParse()
        {
            @Override
            protected void onPostExecute(PageLoader pageLoader)
            {
                try
                {
                    if (fnumNewMessages > 0)
                    {
                        // Reload triggered by the new-message poll; stop if the response carries no new message
                        if (pageLoader.getData(0, "newmessage") == null) return;
                    }
                    // Either link means the chat cannot be shown as a list. Input is disabled, the
                    // link (redirectUrl preferred) opens in the web view, and the method returns
                    // without binding rows.
                    if (pageLoader.nrData.get("sendMessageLink") != null || pageLoader.nrData.get("redirectUrl") != null)
                    {
                        chatMsgTextView.setEnabled(false);
                        msgWebView.loadUrl(pageLoader.nrData.get("redirectUrl") != null ?
                                (String) pageLoader.nrData.get("redirectUrl") : (String) pageLoader.nrData.get("sendMessageLink"));
                        msgWebView.setWebViewClient(new WebViewClient()
                        {
                            public void onPageFinished(WebView view, String url) { view.setVisibility(View.VISIBLE); }
                        }); return;
                    } else { if (pageLoader.nrData.get("sendAlbumPicLink") != null)
                             sendAlbumPicLink = String.format("%s", (String) pageLoader.nrData.get("sendAlbumPicLink")); }
                    // A FAILED status or a missing sendMessageAction stops here. That leaves
                    // pgLoader on the previous page, so every loader that gets installed carries
                    // the action sendMessage posts to.
                    if ("FAILED".equals(pageLoader.nrData.get("requestStatus"))) return; else if (pageLoader.nrData.get("sendMessageAction") == null) return;
                    if (pageLoader.nrData.get("deleteArchivedMessages") != null) deleteArchivedMessages = String.format("%s", (String) pageLoader.nrData.get("deleteArchivedMessages"));
                    // The archive link is adopted only while no archive has been loaded. After the
                    // archive is loaded the header is removed and the link cleared, so the archive
                    // cannot be fetched twice.
                    if (pageLoader.nrData.get("messagesArchiveShowButtonLink") != null && archivedMsgArr == null)
                    {
                        messagesArchiveShowButtonLink = String.format("%s", (String) pageLoader.nrData.get("messagesArchiveShowButtonLink"));
                        if (messageList.getHeaderViewsCount() == 0)
                        {
                            try { messageList.addHeaderView(loadArchiveView); messageList.setSelection(messageList.getCount() - 1); } catch (Exception ex) {}
                        }
                    } else
                    {
                        messagesArchiveShowButtonLink = null;
                        if (messageList.getHeaderViewsCount() == 1) messageList.removeHeaderView(loadArchiveView);
                    }
                    if (pageLoader.nrData.get("sendMessageDisable") != null)
                    { chatMsgTextView.setEnabled(false); ((AtrafMain) context).alert((String) pageLoader.nrData.get("sendMessageDisable")); }
                    // Reverses the parsed order. The first element is appended and each later one
                    // is inserted at index 0, so [c, b, a] becomes [a, b, c]. The element just
                    // inserted gets newmessage "0" if it has none, which the ViewBinder needs.
                    Iterator<HashMap<String,Object>> iterator = pageLoader.elementsObj.iterator();
                    ArrayList<HashMap<String,Object>> reverse_elementsObj = new ArrayList<HashMap<String, Object>>();
                    while (iterator.hasNext())
                    {
                        if (reverse_elementsObj.size() == 0) reverse_elementsObj.add(iterator.next());
                        else reverse_elementsObj.add(0, iterator.next());
                        if (reverse_elementsObj.get(0).get("newmessage") == null) reverse_elementsObj.get(0).put("newmessage", "0");
                    }
                    // An archive fetch only stores its rows and triggers a normal reload in
                    // archiveScroll mode. pgLoader keeps the chat page, and the next load prepends
                    // these rows.
                    if (floadArchive)
                    {
                        archivedMsgArr = reverse_elementsObj;
                        LoadChatView("archiveScroll");
                    } else
                    {
                        // Archived rows go in front, so list positions 0 to
                        // archivedMsgArr.size()-1 are archive rows. showSaveDeleteDialog depends
                        // on that ordering.
                        if (archivedMsgArr != null && archivedMsgArr.size() > 0)
                            reverse_elementsObj.addAll(0, archivedMsgArr);
                        pageLoader.elementsObj = reverse_elementsObj;
                        pgLoader = pageLoader;
                        // The key is the hash of the trimmed chat URL, the same key show() uses to
                        // find this loader in the data cache on the next visit.
                        Integer hashKey = chatURL.trim().hashCode();
                        ((AtrafMain) context).doneParsing(hashKey, pgLoader);
                        // Attach the profile-opening listener to the member frame only once
                        if (chatView.getTag(R.id.memberFrame) == null)
                        {
                            chatView.setTag(R.id.memberFrame, "hasListener");
                            chatView.findViewById(R.id.memberFrame).setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    // When isProfChatLoop reports true, the tap is forwarded as a
                                    // click on the topbar's first child instead of opening another
                                    // profile view.
                                    if (AtrafMain.isProfChatLoop(context))
                                    {
                                        ((ViewGroup) chatView.findViewById(R.id.topbar)).getChildAt(0).performClick();
                                        return;
                                    }
                                    try
                                    {
                                        AtrafModalView mv = AtrafModalView.createMemberProfileView((Activity) context,
                                                (((TextView) chatView.findViewById(R.id.nick)).getText().toString()),
                                                (String) pgLoader.nrData.get("profileLink"), "member_profile");
                                        mv.showModal();
                                    } catch (Exception ex) {}
                                }
                            });
                        }
                        if (membercode == null)
                        {
                            // Set once from the profile link: the text after "membercode=" up to
                            // the next "&", so "...?membercode=42&x=1" gives "42". onManagerDone
                            // puts it in the photo upload URL.
                            membercode = ((String) pgLoader.nrData.get("profileLink")).split("membercode=")[1].split("&")[0];
                        }
                        // The header is filled from the page only when show() had no nickName to
                        // display.
                        if ((((TextView) chatView.findViewById(R.id.nick))).getText().toString().trim().length() == 0)
                        {
                            (((TextView) chatView.findViewById(R.id.nick))).setText((String) pgLoader.nrData.get("membername"));
                            // An online value of "1" gives a green bar; anything else gives
                            // translucent white.
                            int onlineColor = Integer.valueOf((String) pgLoader.nrData.get("online")) == 1 ? Color.rgb(125, 190, 42) : 0x80ffffff;
                            chatView.findViewById(R.id.onlinebar).setBackgroundColor(onlineColor);
                            // Only the first comma-separated picture is used for the header.
                            // bgImageURL records it together with the current view height.
                            String imgURL = ((String) pgLoader.nrData.get("picName")).split(",")[0];
                            bgImageURL = (imgURL + "," + chatView.getHeight());
                            if (imageCache.get(imgURL) == null)
                            {
                                // Fetched off the UI thread only when not cached. The result is
                                // cached under the same URL and shown in topMemberImg.
                                new PageLoader.asyncImgLoad()
                                {
                                    @Override
                                    protected void onPostExecute(Drawable imgDrawable)
                                    {
                                        try
                                        {
                                            imageCache.put(imgURL, imgDrawable);
                                            ImageView img = ((ImageView) chatView.findViewById(R.id.topMemberImg));
                                            img.setImageDrawable(imgDrawable);
                                        } catch (Exception ex) {}
                                    }
                                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imgURL);
                            }
                        }
                        // Passes the archive-scroll flag as msg.what, so loadHandler binds the
                        // rows and picks the scroll target.
                        loadHandler.sendEmptyMessage(farchiveScroll);
                    }
                } catch (java.lang.Exception ex) { }
            }

        });
        bgProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dict);
    }

    /**
     * Scales the chatbg resource to the list's width, keeping its aspect ratio, and draws it from
     * the top into a bitmap the list's size. A 500×1000 image on a 1000×1500 list is drawn
     * 1000×2000, and the part past 1500 is cut off. A zero width or height makes createBitmap
     * throw, which both callers catch.
     */
    private void setBGImage()
    {
        BitmapDrawable bgd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.chatbg);
        int w = messageList.getWidth(), h = messageList.getHeight();
        BitmapDrawable bmap = new BitmapDrawable(context.getResources(),
                Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
        bmap.setBounds(0, 0, w, h);
        Rect rectSrc = new Rect();
        rectSrc.set(0, 0, bgd.getBitmap().getWidth(), bgd.getBitmap().getHeight());
        float r = (float)bgd.getBitmap().getHeight() / (float)bgd.getBitmap().getWidth();
        Rect rectDest = new Rect();
        rectDest.set(0, 0, w, (int)((float)w * r));
        Canvas c = new Canvas(bmap.getBitmap());
        c.drawBitmap(bgd.getBitmap(), rectSrc, rectDest, new Paint());
        messageList.setBackground(bmap);
    }

    private void setAdapter()
    {
        // from and to are parallel arrays. SimpleAdapter binds them in order, so larr receives
        // outbox and then newmessage, and attProfInfo receives the four selected_* values one
        // after another. The ViewBinder below relies on that order.
        String from[] = new String[] { "content", "outbox", "newmessage" , "outbox", "messageDate",
                "messageDate", "selected_memberName", "selected_cityName", "selected_picName",
                "selected_profileLink", "selected_headerText" };
        int to[] = new int[] { R.id.chatMsgTextView, R.id.larr, R.id.larr, R.id.rarr, R.id.lmsgdate, R.id.rmsgdate,
                R.id.attProfInfo,  R.id.attProfInfo, R.id.attProfInfo, R.id.attProfInfo, R.id.attProfHeader };
        // Paints a pressed row grey. It is delayed so that a scroll can cancel the highlight
        // before it shows.
        final Handler hiLight = new Handler()
        {
            @Override
            public void dispatchMessage(Message msg)
            { ((View)msg.obj).setBackgroundColor(0xaaaeaeae); }
        };
        messageList.setOnTouchListener(new View.OnTouchListener()
        {
            // Becomes true when a move cancels the highlight and false when an up-flagged event
            // does. While true, a down event does not schedule a highlight.
            boolean longTouchCanceled = false;

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                int pos = messageList.pointToPosition((int) event.getX(), (int) event.getY());
                // Maps the adapter position to a child index, counting back from the last visible
                // row. With 8 children, last visible 20 and touched 17, the index is 8-3-1 = 4. A
                // miss yields a null child, and the event is then ignored.
                int index = (messageList.getChildCount()-(messageList.getLastVisiblePosition() - pos)) - 1;
                View child = messageList.getChildAt(index);
                if (child != null)
                {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        if (child != loadArchiveView  && !longTouchCanceled)
                        {
                            Message msg = new Message(); msg.what = 0; msg.obj = child;
                            // 50 ms gives the move test below time to cancel the highlight when
                            // the touch turns into a scroll.
                            hiLight.sendMessageDelayed(msg, 50);
                        }
                    }
                    // Ends the highlight when the up test passes, or when a move shifts more than
                    // 10 px vertically from the first historical sample.
                    if ((event.getAction() & MotionEvent.ACTION_UP) == MotionEvent.ACTION_UP ||
                        ((event.getAction() & MotionEvent.ACTION_MOVE) == MotionEvent.ACTION_MOVE &&
                         event.getHistorySize() > 0 &&
                            (Math.abs(event.getHistoricalY(0) - event.getY(0)) > 10)))
                    {
                        longTouchCanceled = (event.getAction() & MotionEvent.ACTION_MOVE) == MotionEvent.ACTION_MOVE;
                        hiLight.removeMessages(0);
                        // Every row except the archive header returns to transparent, because the
                        // header keeps its own rounded background.
                        for (int i = 0; i < messageList.getChildCount(); i++)
                        { if (messageList.getChildAt(i) != loadArchiveView) messageList.getChildAt(i).setBackgroundColor(Color.TRANSPARENT); }
                    }
                }
                // Returning false leaves scrolling, clicks and long clicks to the list.
                return false;
            }
        });

        SimpleAdapter sa = new SimpleAdapter(context, pgLoader.elementsObj, R.layout.chatmsgcell,from, to)
        {
            @Override
            public View getView (int position, View convertView, ViewGroup parent)
            {
                // Typefaces are set only on newly inflated cells, since recycled ones already
                // carry them.
                boolean newView = (convertView == null) ? true : false;
                View v = super.getView(position, convertView, parent);
                if (newView)
                {
                    (((TextView) v.findViewById(R.id.attPicsHeader))).setTypeface(AtrafMain.tfAlmoniBlack);
                    (((TextView) v.findViewById(R.id.attProfHeader))).setTypeface(AtrafMain.tfAlmoniBlack);
                }
                // Rows marked "sending" are drawn at half alpha. When a recycled half-alpha view
                // is reused for a sent row, it fades back to full over 300 ms.
                if (pgLoader.getData(position, "sending") != null)
                    v.setAlpha(0.5f);
                else
                {
                    try {
                        if (convertView != null && convertView.getAlpha() == 0.5)
                        {
                            AlphaAnimation fadeIn = new AlphaAnimation(0.5f, 1.0f);
                            fadeIn.setDuration(300);
                            convertView.setAlpha(1f);
                            convertView.startAnimation(fadeIn);
                        }
                    } catch (Exception ex) { }
                }

                try
                {
                    int messageAttachedType = -1;
                    // Defaults to -1, meaning no attachment, when the field is missing or not a
                    // number.
                    if (pgLoader.getData(position, "messageAttachedType") != null)
                        try { messageAttachedType = Integer.valueOf("" + pgLoader.getData(position, "messageAttachedType")); } catch (NumberFormatException nfe) {};
                    LinearLayout attachPicLayout = (LinearLayout) v.findViewById(R.id.attachPicLayout);
                    // Recycled cells still hold thumbnails from their previous row, so the strip
                    // is emptied before each bind.
                    attachPicLayout.removeViews(0, attachPicLayout.getChildCount());

                    if (messageAttachedType >= 0 && pgLoader.getData(position, "picNameSmall") != null)
                    {

                        String[] picNameSmall = ((String) pgLoader.getData(position, "picNameSmall")).trim().split("http://");
                        String[] picNameLarge =  ((String) pgLoader.getData(position, "picNameLarge")).split("http://");
                        int picNameSmallCount = picNameSmall.length - 1;
                        boolean isHebrew = ((AtrafMain)context).currentLanguage.compareTo("HE") == 0 ? true : false;
                        String photosTypeTitle = ""; boolean isLoading = false; float picWidth = 0f;
                        // Type 0 is private photos, 1 a selfie and 2 a mobile photo, each with its
                        // own size and title. Any other type leaves width 0 and an empty title.
                        switch (messageAttachedType)
                        {
                            case 0: picWidth = picWidthPrivate;
                                photosTypeTitle = (isHebrew ? "תמונות פרטיות" : "Private Photos"); break;
                            case 1: picWidth = picWidthSelfie;
                                photosTypeTitle = (isHebrew ? "סלפי מעכשיו" : "Current Selfie"); break;
                            case 2: picWidth = picWidthCell;
                                photosTypeTitle = (isHebrew ? "תמונה מהנייד" : "Mobile Photo"); break;
                        }
                        // The placeholder added by onManagerDone splits to "loading". That
                        // switches the title to the sending text and adds spinners instead of
                        // loading images.
                        if (picNameSmall[1].compareTo("loading") == 0)
                        { photosTypeTitle = (isHebrew ? "שולח..." : "Sending..."); isLoading = true; }
                        // Private-photo rows keep their message text and pad the header 8 px.
                        // Other attachment types hide the text and show only photos.
                        if (messageAttachedType == 0 && ((String) pgLoader.getData(position, "picNameSmall")).trim().length() > 0)
                        {
                            v.findViewById(R.id.chatMsgTextView).setVisibility(View.VISIBLE);
                            v.findViewById(R.id.attPicsHeader).setPadding(0, 8, 0, 0);
                        } else
                        {
                            v.findViewById(R.id.chatMsgTextView).setVisibility(View.GONE);
                            v.findViewById(R.id.attPicsHeader).setPadding(0, 0, 0, 0);
                        }
                        v.findViewById(R.id.attPicsHeader).setVisibility(View.VISIBLE);
                        ((TextView) v.findViewById(R.id.attPicsHeader)).setText(photosTypeTitle);
                        attachPicLayout.setVisibility(View.VISIBLE);
                        for (int i = 0; i < picNameSmallCount; i++)
                        {
                            String imgURL = "http://" + picNameSmall[i + 1];
                            final BitmapDrawable imgDrawable = (BitmapDrawable)(imageCache.get(imgURL));
                            final ImageView img = new ImageView(context);
                            img.setLayoutParams(new LinearLayout.LayoutParams( (int)(density * picWidth), (int)(density * picWidth) ));
                            // picNameLarge also starts with the empty piece, so the large-image
                            // index is i+1. openAttachedPhotos drops that piece and subtracts one
                            // again.
                            final int indx = i+1;
                            img.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                { openAttachedPhotos(picNameLarge, indx); }
                            });
                            if (messageAttachedType == 0) img.setPadding(10, 10, 10, 10);
                            // Thumbnails fill four columns. The first four are direct children;
                            // from the fifth on, column i%4 is turned into a vertical LinearLayout
                            // that stacks them. Six images give two stacked in columns 0 and 1 and
                            // one in columns 2 and 3.
                            int colIndx = (i % 4);
                            LinearLayout vl = null;
                            View obj = attachPicLayout.getChildAt(colIndx);
                            if (obj == null)
                            {
                                // While sending, each thumbnail is wrapped in a RelativeLayout
                                // with a 40 dp ProgressBar centred over it.
                                if (!isLoading)
                                     attachPicLayout.addView(img);
                                else
                                {
                                    RelativeLayout fl = new RelativeLayout(context);
                                    fl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT));
                                    ProgressBar pb = new ProgressBar(context);
                                    pb.setLayoutParams(new RelativeLayout.LayoutParams((int)(40 * density),
                                            (int)(40 * density)));
                                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)pb.getLayoutParams();
                                    lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                                    fl.addView(img);
                                    fl.addView(pb);
                                    attachPicLayout.addView(fl);
                                }
                            }
                            else if (obj.getClass() == ImageView.class)
                            {
                                // Converts the column: its single image is moved into a new
                                // vertical layout, which is put back at the same index before the
                                // new image is added.
                                vl = new LinearLayout(context);
                                vl.setLayoutParams(new LinearLayout.LayoutParams
                                        (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                vl.setOrientation(LinearLayout.VERTICAL); attachPicLayout.removeView(obj);
                                vl.addView(obj); attachPicLayout.addView(vl,colIndx);
                                vl.addView(img);
                            } else { vl = (LinearLayout) obj; vl.addView(img); }
                            // Missing thumbnails are fetched off the UI thread and cached by URL.
                            // Cached ones are set at once, and placeholders get neither.
                            if (imgDrawable == null && !isLoading)
                            {
                                new PageLoader.asyncImgLoad()
                                {
                                    @Override
                                    protected void onPostExecute(Drawable imgDrawable)
                                    {
                                        try
                                        {
                                            imageCache.put(imgURL, imgDrawable);
                                            img.setImageDrawable(imgDrawable);
                                        } catch (Exception ex) {}
                                    }
                                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imgURL);
                            }
                            else { if (!isLoading) img.setImageDrawable(imgDrawable); }
                        }
                    } else
                    {
                        // No attachment: both the strip and its header are hidden and the message
                        // text is shown.
                        attachPicLayout.setVisibility(View.GONE);
                        v.findViewById(R.id.attPicsHeader).setVisibility(View.GONE);
                        v.findViewById(R.id.chatMsgTextView).setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) { Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show(); }
                return v;
            }
        };
        final int gravity = (((AtrafMain)context).currentLanguage.compareTo("HE") == 0 ? Gravity.RIGHT : Gravity.LEFT);

        // Returning true tells SimpleAdapter the view is handled. Returning false lets it apply
        // its default text or image binding.
        sa.setViewBinder(new SimpleAdapter.ViewBinder()
        {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation)
            {
                try
                {
                    View parent = (ViewGroup) view.getParent();
                    // The message text's grandparent cell holds both dates and the bubble box.
                    // They all take the language gravity and regular typeface, and the text is
                    // trimmed.
                    if (view.getId() == R.id.chatMsgTextView)
                    {
                        parent = (ViewGroup) view.getParent().getParent();
                        ((TextView) view).setGravity(gravity);
                        ((TextView) view).setTypeface(AtrafMain.tfAlmoniRegular);

                        ((TextView) parent.findViewById(R.id.lmsgdate)).setGravity(gravity);
                        ((TextView) parent.findViewById(R.id.rmsgdate)).setGravity(gravity);

                        (((TextView) parent.findViewById(R.id.lmsgdate))).setTypeface(AtrafMain.tfAlmoniRegular);
                        (((TextView) parent.findViewById(R.id.rmsgdate))).setTypeface(AtrafMain.tfAlmoniRegular);

                        ((LinearLayout) parent.findViewById(R.id.chatMsgTextBox)).setGravity(gravity);
                        ((TextView) view).setText(((String) data).trim());
                        return true;
                    }
                    else if (view.getId() == R.id.larr)
                    {
                        // larr is bound twice per row, first with outbox and then with newmessage.
                        // "False" (incoming) shows the white arrow and bglistround; "1" switches
                        // to the yellow arrow and bgyellow; "True" hides it with the left date.
                        // "0" leaves whatever the outbox pass set.
                        if (((String) data).contains("False") || ((String) data).contains("1"))
                        {
                            if (((String) data).contains("1")) ((ImageView) view).setImageDrawable(larr_bmpd[1]);
                            else ((ImageView) view).setImageDrawable(larr_bmpd[0]);
                            view.setVisibility(View.VISIBLE);
                            parent.findViewById(R.id.lmsgdate).setVisibility(View.VISIBLE);
                            if (((String) data).contains("1")) parent.findViewById(R.id.chatMsgTextBox).setBackgroundResource(R.drawable.bgyellow);
                            else parent.findViewById(R.id.chatMsgTextBox).setBackgroundResource(R.drawable.bglistround);
                        } else if (((String) data).contains("True"))
                        { view.setVisibility(View.GONE); parent.findViewById(R.id.lmsgdate).setVisibility(View.GONE); }
                        return true;
                    } else if (view.getId() == R.id.rarr)
                    {
                        // An outbox value of "True" shows the grey right arrow, the right date and
                        // the bggrey bubble; any other value hides both.
                        if (((String) data).contains("True"))
                        {
                            ((ImageView) view).setImageDrawable(rarr_bmpd[0]);
                            view.setVisibility(View.VISIBLE);
                            parent.findViewById(R.id.rmsgdate).setVisibility(View.VISIBLE);
                            parent.findViewById(R.id.chatMsgTextBox).setBackgroundResource(R.drawable.bggrey);
                        } else { view.setVisibility(View.GONE); parent.findViewById(R.id.rmsgdate).setVisibility(View.GONE); }
                        return true;
                    } else if (view.getId() == R.id.rmsgdate && data == null) { ((TextView) view).setText(""); return true; }

                    // The header only switches visibility here, then falls through to return false
                    // so SimpleAdapter still sets its text.
                    if (view.getId() == R.id.attProfHeader)
                    {
                        if (data == null) view.setVisibility(View.GONE);
                        else view.setVisibility(View.VISIBLE);
                    }
                    // attProfInfo receives the four selected_* values in order. Plain text builds
                    // lines: an empty view gets "name\n", and the next value appends to give
                    // "name\ncity". A URL ending in .jpg, .png or .gif becomes a 40 px right-hand
                    // image, and any other URL becomes a tap that opens that profile.
                    if (view.getId() == R.id.attProfInfo)
                    {
                        if (data != null)
                        {
                            final TextView profInfo = (TextView) view;
                            ((TextView) view).setGravity(gravity);
                            view.setVisibility(View.VISIBLE);
                            final String link = (String)data;
                            if (link.contains("http://"))
                            {
                                if (link.contains(".jpg") || link.contains(".png") || link.contains(".gif"))
                                {
                                    final String imgURL = link;
                                    if (imageCache.get(imgURL) == null)
                                    {
                                        new PageLoader.asyncImgLoad()
                                        {
                                            @Override
                                            protected void onPostExecute(Drawable imgDrawable)
                                            {
                                                try
                                                {
                                                    imageCache.put(imgURL, imgDrawable);
                                                    // A new BitmapDrawable is wrapped around the cached
                                                    // bitmap, so setting bounds for this view leaves the
                                                    // cached drawable untouched.
                                                    BitmapDrawable bmpd = new BitmapDrawable(context.getResources(),
                                                                ((BitmapDrawable) imgDrawable).getBitmap());
                                                    bmpd.setBounds(0, 0, (int) density * 40, (int) density * 40);
                                                    profInfo.setCompoundDrawables(null, null, bmpd, null);
                                                } catch (Exception ex) {}
                                            }
                                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imgURL);
                                    } else
                                    {
                                        BitmapDrawable bmpd = new BitmapDrawable(context.getResources(),
                                                ((BitmapDrawable) imageCache.get(imgURL)).getBitmap());
                                        bmpd.setBounds(0, 0, (int) density * 40, (int) density * 40);
                                        profInfo.setCompoundDrawables(null, null, bmpd, null);
                                    }
                                    return true;
                                } else
                                {
                                    // The nick shown in the profile view is the first line of the
                                    // card text accumulated by the earlier binds.
                                    final String nick = ((String) profInfo.getText()).split("\n")[0];
                                    final View.OnClickListener openProfile = new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            // "&attProfile=true" is appended before the profile is
                                            // opened in a modal view.
                                            String profLink = link + "&attProfile=true";
                                            AtrafModalView mv = AtrafModalView.createMemberProfileView((Activity) context,
                                                    nick, profLink, "member_profile");
                                            mv.showModal();
                                        }
                                    };
                                    view.setOnClickListener(openProfile);
                                }
                            } else
                            {
                                // Text ending in a newline gets the next value appended; otherwise
                                // the view is reset to this value followed by a newline.
                                String txt = (String) profInfo.getText();
                                if (txt.length() > 0 && txt.charAt(txt.length() - 1) == '\n')
                                    profInfo.setText(txt + (String) data);
                                else
                                    profInfo.setText(((String) data) + "\n");
                            }
                            return true;
                        } else view.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {}
                // Views not handled above, and any case that threw, get SimpleAdapter's default
                // binding.
                return false;
            }
        });
        messageList.setAdapter(sa);
    }

    /**
     * With a cached loader for this chat URL, the rows show at once, and a smaller loading
     * indicator in the list footer covers the refresh. Without one, a full-view indicator shows.
     * Either way, the view is attached, registered with the receiver and starts polling; the first
     * full load runs 500 ms later.
     */
    public void show()
    {
        Integer hashKey = chatURL.trim().hashCode();
        if (((AtrafMain) context).dataCache.containsKey(hashKey))
        {
            pgLoader = ((AtrafMain) context).dataCache.get(hashKey);
            pgLoader.nrData.put("fromCache", "yes");
            // The header is added only if the cached page had an archive link. The selection then
            // moves one further to allow for that header row.
            boolean hasArchive = pgLoader.nrData.containsKey("messagesArchiveShowButtonLink");
            if (hasArchive) messageList.addHeaderView(loadArchiveView);
            setAdapter(); messageList.setSelection(messageList.getCount() - 1 + (hasArchive ? 1 : 0));
            try
            {
                FrameLayout segmentLoadingIndicator =
                        (FrameLayout) chatView.findViewById(R.id.segmentloadingindicator);
                // The indicator is moved from chatView into the list's footer. It needs
                // AbsListView layout params with the same size before a list will accept it.
                chatView.removeView(segmentLoadingIndicator);
                segmentLoadingIndicator.setLayoutParams(
                        new AbsListView.LayoutParams(segmentLoadingIndicator.getLayoutParams().width, segmentLoadingIndicator.getLayoutParams().height));
                messageList.addFooterView(segmentLoadingIndicator);
                AtrafMain.showSegmentLoadingIndicator(messageList, true);
            } catch (Exception ex) { Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show(); }
        } else AtrafMain.showSegmentLoadingIndicator(chatView, true);
        // A nick supplied by the caller fills the header immediately; otherwise LoadChatView fills
        // it from the page.
        if (nickName != null && nickName.trim().length() > 0)
        {
            (((TextView) chatView.findViewById(R.id.nick))).setText(nickName);
            int onlineColor = isOnline == 1 ? Color.rgb(125, 190, 42) : 0x80ffffff;
            chatView.findViewById(R.id.onlinebar).setBackgroundColor(onlineColor);
            ((ImageView)chatView.findViewById(R.id.topMemberImg)).setImageDrawable(memberDrawable);
        }
        try
        {
            ((Activity)context).addContentView(chatView, new AbsListView.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
        } catch (Error | Exception ex) { }
        ((AtrafMain) context).msgReceiver.registerActiveChatView(this);
        // A message carrying an exception is shown as a short toast. Otherwise arg1 is the
        // new-message count, which is stored before a reload so the reload can skip pages with no
        // new message.
        final Handler timerHandler = new Handler()
        {
            @Override
            public void dispatchMessage(Message msg)
            {
                if (msg.obj != null)
                    Toast.makeText(context, ((Exception) msg.obj).toString(), Toast.LENGTH_SHORT).show();
                else
                { numNewMessages = msg.arg1; LoadChatView(null); }
            }
        };
        // The first tick comes after 5 s and then every 30 s. Each tick checks the count on a
        // separate thread only while chatView is visible and no push reload is in progress. The
        // suppression flag is cleared on every tick, so a push reload skips exactly one poll.
        checkNewMessageTimer = new Timer();
        checkNewMessageTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                try
                {
                    if (chatView.getVisibility() == RelativeLayout.VISIBLE && !supressTimerReload)
                    {
                        new Thread()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    // Only a positive count triggers a reload. A non-numeric body
                                    // throws and is ignored.
                                    int n = Integer.parseInt((PageLoader.sendSyncGet(checkMsgURL)).trim());
                                    if (n > 0) timerHandler.sendMessage(timerHandler.obtainMessage(0, n, 0));
                                } catch (Exception ex) {}
                            }
                        }.start();
                    }
                    supressTimerReload = false;
                } catch (Exception ex) { Message msg = new Message(); msg.obj = ex; timerHandler.sendMessage(msg); }
            }
        },5000, 30000);
        // The first load goes through the timer handler with arg1 0, so numNewMessages is 0 and
        // LoadChatView does not require a new message in the response.
        timerHandler.sendEmptyMessageDelayed(0,500);
    }

    public void sendMessage()
    {
        try
        {
            String msgText = chatMsgTextView.getText().toString().trim();
            String attPrivPics = "";
            // The options panel's second child is a scroller whose first child is the row of
            // private-photo thumbnails built by displayOptionsView.
            if (this.optionsView.getChildAt(1) != null && ((ViewGroup) this.optionsView.getChildAt(1)).getChildAt(0) != null)
            {
                ViewGroup attPics = (ViewGroup) ((ViewGroup) this.optionsView.getChildAt(1)).getChildAt(0);
                if (pgLoader.nrData.get("picId") != null)
                {
                    // Thumbnail i maps to picId[i]. Selected ones are collected as ",7,9" and
                    // clicked again, which deselects them after sending.
                    String[] picId = ((String) pgLoader.nrData.get("picId")).split(",");
                    for (int i = 0; i < attPics.getChildCount(); i++)
                        if (attPics.getChildAt(i).isSelected())
                        {
                            attPrivPics = attPrivPics + "," + picId[i];
                            attPics.getChildAt(i).performClick();
                        }
                }
            }
            // An empty message with no photos selected sends nothing.
            if (msgText.length() == 0 && attPrivPics.length() == 0) return;
            // The local placeholder row is drawn at half alpha until the server reply removes its
            // "sending" mark.
            HashMap<String, Object> sentMsg = new HashMap<String, Object>();
            sentMsg.put("outbox", "True");
            sentMsg.put("content", msgText);
            sentMsg.put("newmessage", "0");
            sentMsg.put("sending", "yes");
            pgLoader.elementsObj.add(sentMsg);
            // After 250 ms the visible rows are redrawn and the list scrolls to the new last row.
            messageList.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    messageList.invalidateViews();
                    messageList.setSelection(messageList.getCount() - 1);
                }
            }, 250);
            AtrafMain.playSound(context, "sendMsg");
            // The action comes from the last installed page. LoadChatView installs only pages that
            // contain it.
            final HttpPost postMsg = new HttpPost((String) pgLoader.nrData.get("sendMessageAction"));
            final ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
            postParameters.add(new BasicNameValuePair("messageText", msgText));
            if (attPrivPics.length() > 0)
            {
                // Drops the leading comma, so ",7,9" becomes "7,9".
                attPrivPics = attPrivPics.substring(1);
                postParameters.add(new BasicNameValuePair("messagePictures", attPrivPics));
            }
            final DefaultHttpClient httpClient = new DefaultHttpClient();
            postMsg.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));
            final Handler loadChatView = new Handler()
            {
                @Override
                public void dispatchMessage(Message msg)
                {
                    if (msg.obj != null)
                        Toast.makeText(context, "" + msg.obj, Toast.LENGTH_LONG).show();
                    LoadChatView(null);
                }
            };
            // The input is cleared before the reply arrives; the text is already captured in
            // msgText and the post parameters.
            chatMsgTextView.setText("");
            new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        HttpResponse resp = httpClient.execute(postMsg);
                        InputStream is = ((BasicHttpResponse) resp).getEntity().getContent();
                        if (is != null)
                        {
                            // Only one read of at most 1000 bytes is examined. If it contains a
                            // requestAlert element, the text between its tags is shown as an alert
                            // and the list is not reloaded.
                            byte[] respBytes = new byte[1000];
                            is.read(respBytes, 0, 1000);
                            String respString = new String(respBytes);
                            if (respString.contains("requestAlert"))
                            {
                                String requestAlert = respString.split("<requestAlert>")[1].split("</requestAlert>")[0];
                                ((AtrafMain) (context)).alert(requestAlert);
                            }
                            else
                            {
                                // Posted to the list's thread, so the last row loses its "sending"
                                // mark and fades in before the reload replaces the data.
                                messageList.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        pgLoader.elementsObj.get(pgLoader.getCount() - 1).remove("sending");
                                        messageList.invalidateViews();
                                        messageList.setSelection(messageList.getCount() - 1);
                                    }
                                });
                                loadChatView.sendEmptyMessage(0);
                            }
                        }
                    } catch (Exception ex) { Message msg = new Message(); msg.obj = ex.toString(); loadChatView.sendMessage(msg); }
                    finally { httpClient.getConnectionManager().shutdown(); }
                }
            }.start();
            // If the options panel is open, it is toggled closed after sending.
            if (optionsView.getVisibility() == View.VISIBLE)
                displayOptionsView();
        } catch (Exception ex) {}
    }

    private void openAttachedPhotos(String[] imgURL, int indx)
    {
        String[] newImgURL = new String[imgURL.length - 1];
        for (int i = 1; i < imgURL.length; i++)
            newImgURL[i - 1] = ("http://" + imgURL[i]);
        String title[] = new String[newImgURL.length];
        AtrafGallery gallery = new AtrafGallery(context, newImgURL, title, indx - 1);
        ((Activity)context).addContentView(gallery,
                gallery.getLayoutParams());
    }

    /**
     * A toggle driven by kbHeight and the option button's level. Unmeasured (0), it marks -1 and
     * shows the keyboard so onMyListViewSizeChanged can measure and call back. An open panel
     * closes and the keyboard returns. Level 1 with the panel hidden restores the keyboard.
     * Otherwise the panel opens in the keyboard's place.
     */
    public void displayOptionsView()
    {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (kbHeight == 0)
        {
            kbHeight = -1;
            chatMsgTextView.requestFocus();
            imm.showSoftInput(chatMsgTextView, InputMethodManager.SHOW_FORCED);
            imm.showSoftInput(chatMsgTextView, InputMethodManager.SHOW_FORCED);
        } else
        {
            if (optionsView.getVisibility() == View.VISIBLE)
            {
                ((ImageView)chatView.findViewById(R.id.chatOptionButton)).getDrawable().setLevel(0);
                imm.showSoftInput(chatMsgTextView, InputMethodManager.SHOW_FORCED);
                optionsView.setVisibility(View.INVISIBLE);
            } else
            {
                if (((ImageView)chatView.findViewById(R.id.chatOptionButton)).getDrawable().getLevel() == 1)
                {
                    imm.showSoftInput(chatMsgTextView, InputMethodManager.SHOW_FORCED);
                    ((ImageView)chatView.findViewById(R.id.chatOptionButton)).getDrawable().setLevel(0);
                } else
                {
                    optionsView.setVisibility(View.VISIBLE);
                    View v = ((Activity) context).getWindow().getDecorView();
                    int statusBar = v.findViewById(android.R.id.content).getTop();
                    // If chatView still fills the window below the status bar, the keyboard is not
                    // taking space, so the panel takes kbHeight. Decor 1920, status bar 60 and
                    // chatView 1860 match, so the panel gets that height.
                    if ((chatView.getHeight() + statusBar) == v.getHeight())
                    { optionsView.getLayoutParams().height = kbHeight; optionsView.requestLayout(); }
                    imm.hideSoftInputFromWindow(chatMsgTextView.getWindowToken(), 0);
                    ((ImageView)chatView.findViewById(R.id.chatOptionButton)).getDrawable().setLevel(1);
                    LinearLayout ll = (LinearLayout) ((ViewGroup) optionsView.getChildAt(1)).getChildAt(0);
                    String[] picNameCheck = null;
                    // With no picName in nrData, the NullPointerException is caught and no
                    // thumbnails are built.
                    try { picNameCheck = ((String) pgLoader.nrData.get("picName")).split(","); }
                    catch (NullPointerException npe) {}
                    final String[] picName = picNameCheck;
                    if (picName != null)
                    {
                        // With only one picName entry, the caption and strip are hidden.
                        // Thumbnails always start from the second entry.
                        if (picName.length == 1)
                        {
                            optionsView.findViewById(R.id.txt1).setVisibility(View.GONE);
                            optionsView.findViewById(R.id.privatePicsHV).setVisibility(View.GONE);
                        }
                        else
                        {
                            optionsView.findViewById(R.id.txt1).setVisibility(View.VISIBLE);
                            optionsView.findViewById(R.id.privatePicsHV).setVisibility(View.VISIBLE);
                        }
                        // Thumbnails are built only the first time, so selections survive when the
                        // panel is closed and reopened.
                        if (ll.getChildCount() == 0)
                        {
                            for (int i = 1; i < picName.length; i++)
                            {
                                final ImageView img = new ImageView(context);
                                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                                        (int) density * 60, (int) density * 60);
                                img.setPadding(5, 5, 5, 5); ll.addView(img, lp);
                                img.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        try
                                        {
                                            // Layer 1 is the tick. Its alpha moves between 255 and
                                            // 0 together with the selected flag, which sendMessage
                                            // reads to pick photos.
                                            Drawable d = ((LayerDrawable) ((ImageView) v).getDrawable()).getDrawable(1);
                                            if (!v.isSelected())
                                            {
                                                d.setAlpha(255);
                                                v.setSelected(true);
                                            } else
                                            {
                                                d.setAlpha(0);
                                                v.setSelected(false);
                                            }
                                        } catch (Exception ex) {}
                                    }
                                });
                                final int fi = i;
                                if (imageCache.get(picName[fi]) == null)
                                {
                                    new PageLoader.asyncImgLoad()
                                    {
                                        @Override
                                        protected void onPostExecute(Drawable imgDrawable)
                                        {
                                            try
                                            {
                                                imageCache.put(picName[fi], imgDrawable);
                                                BitmapDrawable bmpd = new BitmapDrawable(context.getResources(),
                                                        ((BitmapDrawable) imgDrawable).getBitmap());
                                                BitmapDrawable tickgreen = new BitmapDrawable(context.getResources(),
                                                        ((BitmapDrawable) context.getResources().getDrawable(R.drawable.tickgreen)).getBitmap());
                                                // Each thumbnail is the photo with a hidden green
                                                // tick on top. The tick's left and bottom insets of
                                                // 40 * (int)density push it into the top-right
                                                // corner: at density 2 that is a 40 px tick in a 120
                                                // px box.
                                                LayerDrawable ld = new LayerDrawable(new Drawable[]{bmpd, tickgreen});
                                                ld.getDrawable(1).setAlpha(0);
                                                img.setImageDrawable(ld);
                                                ld.setLayerInset(1, (int) density * 40, 0, 0, (int) density * 40);
                                            } catch (Exception ex) {}
                                        }
                                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, picName[fi]);
                                } else
                                {
                                    BitmapDrawable bmpd = new BitmapDrawable(context.getResources(),
                                            ((BitmapDrawable) imageCache.get(picName[fi])).getBitmap());
                                    BitmapDrawable tickgreen = new BitmapDrawable(context.getResources(),
                                            ((BitmapDrawable) context.getResources().getDrawable(R.drawable.tickgreen)).getBitmap());
                                    LayerDrawable ld = new LayerDrawable(new Drawable[]{bmpd, tickgreen});
                                    ld.getDrawable(1).setAlpha(0);
                                    img.setImageDrawable(ld);
                                    ld.setLayerInset(1, (int) density * 40, 0, 0, (int) density * 40);
                                }
                            }
                        }
                        ll.requestLayout();
                    }
                }
            }
        }
    }

    /**
     * index is a data index into pgLoader. The archive header row gets no dialog. The row stays
     * grey while the dialog is open and is cleared on dismiss.
     */
    public void showSaveDeleteDialog(final int index, final View v)
    {
        int langOffset = 0;
        if (v != loadArchiveView)
        {
            v.setBackgroundColor(0xaaaeaeae);
            // Entries 0 to 3 are the Hebrew title, buttons and deleted message; 4 to 7 are the
            // English ones. langOffset picks the block.
            String txt[] = new String[]
                    { "האם ברצונך לשמור או למחוק את ההודעה?","שמור", "מחק", "ההודעה נמחקה ",
                            "Do you want to Save or Delete the message?", "Save", "Delete", "Message deleted" };
            if (((AtrafMain) context).currentLanguage.compareTo("HE") != 0)
                langOffset = 4;
            try
            {
                final int indxLNG = langOffset;
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        try
                        {
                            String actionURL;
                            // The positive button saves with the row's savemsg link; the negative
                            // button deletes with its deletemsg link.
                            if (which == AlertDialog.BUTTON_POSITIVE)
                                actionURL = (String) pgLoader.getData(index, "savemsg");
                            else
                                actionURL = (String) pgLoader.getData(index, "deletemsg");
                            // The only case that sends nothing is saving a row that came from the
                            // archive. With 10 archived rows, saving index 3 does nothing, while
                            // saving index 12 or deleting any row sends the request.
                            if (which != AlertDialog.BUTTON_POSITIVE || archivedMsgArr == null
                                    || archivedMsgArr.size() <= 0 || index >= archivedMsgArr.size())
                            {
                                final Handler resultHandler = new Handler()
                                {
                                    @Override
                                    public void dispatchMessage(Message msg)
                                    {
                                        try
                                        {
                                            String resultMSG = (String) msg.obj;
                                            // A reply of exactly "True" shows the deleted message.
                                            // A save reply with a successMessage shows the CDATA
                                            // text inside it.
                                            if (resultMSG.compareTo("True") == 0)
                                                Toast.makeText(context, txt[indxLNG + 3], Toast.LENGTH_LONG).show();
                                            else if (which == AlertDialog.BUTTON_POSITIVE && resultMSG.contains("successMessage"))
                                            {
                                                String resultTxt = resultMSG.split("<successMessage>")[1].split("</successMessage>")[0].
                                                        split("<\\!\\[CDATA\\[")[1].split("\\]\\]>")[0];
                                                Toast.makeText(context, resultTxt, Toast.LENGTH_LONG).show();
                                            }
                                            // After a delete, an archived row is also dropped from
                                            // archivedMsgArr, because the reload prepends that
                                            // list again.
                                            if (which != AlertDialog.BUTTON_POSITIVE)
                                            {
                                                if (archivedMsgArr != null && archivedMsgArr.size() > 0 && index < archivedMsgArr.size())
                                                    archivedMsgArr.remove(index);
                                                LoadChatView(null);
                                            }
                                        } catch (Exception ex) { Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show(); }
                                    }
                                };
                                new Thread()
                                {
                                    // The trimmed reply is passed on as msg.obj, so the handler
                                    // can compare it with "True".
                                    public void run() { Message msg = new Message(); msg.obj = PageLoader.sendSyncGet(actionURL).trim(); resultHandler.sendMessage(msg); }
                                }.start();
                            }
                        } catch (Exception ex) { Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show(); }
                    }
                };
                AlertDialog saveDeleteDialog = new AlertDialog.Builder(context).create();
                saveDeleteDialog.setTitle(txt[langOffset]);
                saveDeleteDialog.setButton(AlertDialog.BUTTON_POSITIVE, txt[langOffset + 1], clickListener);
                saveDeleteDialog.setButton(AlertDialog.BUTTON_NEGATIVE, txt[langOffset + 2], clickListener);
                saveDeleteDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {   @Override
                    public void onDismiss(DialogInterface dialog) { v.setBackgroundColor(Color.TRANSPARENT); } });
                saveDeleteDialog.setCanceledOnTouchOutside(true);
                saveDeleteDialog.show();
            } catch (Exception ex) { Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show(); }
        }
    }

    @Override
    public void onMyListViewAttached()
    {
        // The background needs the list's real size, so it is drawn once the list is attached.
        // Failures, including running out of memory, are ignored.
        try { setBGImage(); } catch (Error | Exception e) {}
    }

    @Override
    public void onMyListViewDetached()
    {
        // Leaving the screen hides the keyboard, frees cached images, stops polling and
        // unregisters from the message receiver.
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(chatMsgTextView.getWindowToken(), 0);
        imageCache.clear();
        checkNewMessageTimer.cancel();
        ((AtrafMain) context).msgReceiver.unregisterActiveChatView(this);
    }

    public Context getContext() { return context; }

    public void takePicAction(int bid)
    {
        // When the camera permission check fails, a real button id is remembered and the action
        // stops. On a later call that passes the check, a remembered id replaces bid and is
        // cleared, so a call with View.NO_ID can replay the original press.
        if (!((AtrafMain)context).checkCameraPermission(this))
        { if (bid != View.NO_ID) memTakePicActionId = bid; return; }
        else { if (this.memTakePicActionId != View.NO_ID) { bid = this.memTakePicActionId; memTakePicActionId = View.NO_ID; } }
        if (bid == R.id.selfieB)
        {
            try
            {
                // The selfie needs at least two cameras; otherwise a toast is shown. The photo
                // manager runs in mode 0 and reports back to onManagerDone.
                if (Camera.getNumberOfCameras() < 2)
                    Toast.makeText(context, "No camera found on device", Toast.LENGTH_LONG).show();
                else {
                    AtrafPhotoManager photoManager = AtrafPhotoManager.create(context, 0);
                    photoManager.setOnManagerDone(this);
                    ((Activity) context).addContentView(photoManager, new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                }
            } catch (Exception ex) { Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show(); }
        } else if (bid == R.id.albumB)
        {
            // If the page supplied an album link, it opens in the web view; otherwise
            // AtrafPhotoManager is created in mode 1.
            if (sendAlbumPicLink != null)
            {
                msgWebView.loadUrl(sendAlbumPicLink);
                msgWebView.setWebViewClient(new WebViewClient()
                {
                    public void onPageFinished(WebView view, String url) { view.setVisibility(View.VISIBLE); }
                });
            } else AtrafPhotoManager.create(context, 1);
        }
    }

    @Override
    public void onMyListViewSizeChanged()
    {
        // Whether displayOptionsView is waiting must be read before kbHeight is measured below,
        // because measuring changes -1 to a positive value.
        boolean callDisplayOptionsView = (kbHeight == -1);
        try { setBGImage(); } catch (Exception ex) {}
        // While unmeasured, the keyboard height is the window height minus chatView and the status
        // bar. Decor 1920, status 60 and chatView 1100 give 760 px.
        if (kbHeight <= 0)
        {
            View v = ((Activity) context).getWindow().getDecorView();
            int statusBar = v.findViewById(android.R.id.content).getTop();
            if ((chatView.getHeight() + statusBar) < v.getHeight())
                kbHeight = (v.getHeight() - chatView.getHeight() - statusBar);
        }
        // Reruns displayOptionsView after 250 ms. kbHeight is now non-zero, so it opens the panel
        // instead of asking for the keyboard again.
        if (callDisplayOptionsView)
        {
            Handler h = new Handler()
            {
                @Override
                public void dispatchMessage(Message msg)
                { displayOptionsView(); }
            };
            h.sendEmptyMessageDelayed(0, 250);
        } else if (kbHeight > 0)
        {
            // A visible panel is sized to kbHeight. If its bottom then sits above the window's
            // bottom, it collapses and displayOptionsView runs again.
            if (optionsView.getVisibility() == View.VISIBLE)
            {
                optionsView.getLayoutParams().height = kbHeight;
                optionsView.requestLayout();
                View v = ((Activity) context).getWindow().getDecorView();
                int statusBar = v.findViewById(android.R.id.content).getTop();
                if ((optionsView.getBottom() + statusBar) < v.getBottom())
                {
                    optionsView.getLayoutParams().height = 0;
                    optionsView.requestLayout();
                    this.displayOptionsView();
                }
            } else { optionsView.getLayoutParams().height = 0; optionsView.requestLayout(); }
        }
    }

    /**
     * A Uri (album) becomes type 2 and anything else, expected to be JPEG bytes from the camera,
     * becomes type 1. A placeholder row whose picture fields split to "loading" shows the sending
     * title and spinners until the reload after upload.
     */
    @Override
    public void onManagerDone(final Object obj, final int orientation)
    {
        if (obj != null)
        {
            final int type = obj.getClass().getName().contains("Uri") ? 2 : 1;
            HashMap<String, Object> sentMsg = new HashMap<String, Object>();
            sentMsg.put("outbox", "True");
            sentMsg.put("newmessage", "0");
            sentMsg.put("messageAttachedType", "" + type);
            sentMsg.put("picNameSmall", "http://loading");
            sentMsg.put("picNameLarge", "http://loading");
            pgLoader.elementsObj.add(sentMsg);
            messageList.invalidateViews();
            messageList.setSelection(messageList.getCount() - 1);
            final Handler loadChatViewHandler = new Handler()
            {
                @Override
                public void dispatchMessage(Message msg)
                {
                    if (msg.obj != null)
                        Toast.makeText(context, "" + msg.obj, Toast.LENGTH_LONG).show();
                    LoadChatView(null);
                }
            };
            new AsyncTask<Object, Object, Object>()
            {
                @Override
                protected Object doInBackground(final Object... params)
                {
                    boolean rotate = false;
                    float degrees = 0;
                    byte[] picData;
                    Cursor cursor = null; BufferedInputStream bis = null;
                    if (type == 1)
                    {
                        picData = (byte[]) obj;
                        // Camera orientation 0 to 44 or 345 to 360 rotates by -90, and 45 to 179
                        // rotates by -180; other values leave the image as is. For example, 100
                        // gives -180 and 200 gives no rotation.
                        if ((orientation >= 0 && orientation < 45) || (orientation >= 345 && orientation <= 360))
                        { rotate = true; degrees = -90f; }
                        else if (orientation >= 45 && orientation < 180)
                        { rotate = true; degrees = -180f; }
                    } else try
                    {
                        // Album photos take their rotation from MediaStore's ORIENTATION column,
                        // which is applied only when non-zero, and are then read fully into bytes.
                        cursor = context.getContentResolver().query(
                                ((Uri) obj), new String[]{android.provider.MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
                        cursor.moveToFirst();
                        if (cursor.getInt(0) != 0) { rotate = true; degrees = cursor.getInt(0); }
                        cursor.close();
                        bis = new BufferedInputStream(context.getContentResolver().openInputStream((Uri) obj));
                        picData = PageLoader.readBytes(bis);
                        bis.close();
                    } catch (Exception ex)
                    {
                        // Either resource may still be null or open at this point. Closing errors
                        // are swallowed before the failure is reported and the task ends.
                        try { cursor.close(); bis.close(); } catch (Exception cex) {}
                        Message msg = new Message(); msg.what = 1; msg.obj = ex.toString(); loadChatViewHandler.sendMessage(msg); return null;
                    }
                    if (rotate)
                    {
                        try
                        {
                            // Rotated photos are first scaled to a third per side, so 3000×4000
                            // becomes 1000×1333. They are then rotated and re-encoded as JPEG at
                            // quality 100.
                            BitmapDrawable bmapd = new BitmapDrawable(context.getResources(), new ByteArrayInputStream(picData));
                            float f = (float) bmapd.getBitmap().getWidth() /
                                    (float) context.getResources().getDisplayMetrics().heightPixels;
                            float factor = 3.0f;
                            int w = (int) ((float) bmapd.getBitmap().getWidth() / factor);
                            int h = (int) ((float) bmapd.getBitmap().getHeight() / factor);
                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bmapd.getBitmap(), w, h, false);
                            Matrix m = new Matrix();
                            m.setRotate(degrees);
                            Bitmap rbmap = Bitmap.createBitmap(scaledBitmap, 0, 0, w, h, m, false);
                            ByteArrayOutputStream barr = new ByteArrayOutputStream();
                            rbmap.compress(Bitmap.CompressFormat.JPEG, 100, barr);
                            picData = barr.toByteArray();
                        } catch (OutOfMemoryError memErr)
                        {
                            // Running out of memory is reported, but the upload still goes ahead
                            // with the unrotated bytes. Other failures stop the task.
                            Message msg = new Message(); msg.what = 1; msg.obj = "Out of memory, factor: " + memErr.toString();
                            loadChatViewHandler.sendMessage(msg);
                        } catch (Exception ex)
                        {
                            Message msg = new Message(); msg.what = 1; msg.obj = ex.toString();
                            loadChatViewHandler.sendMessage(msg); return null;
                        }
                    }
                    // A random UUID serves as the multipart boundary, used between every part and
                    // as the final "--" terminator.
                    String boundaryStr = UUID.randomUUID().toString();
                    String urlStr = String.format("https://images.chatsite.example/membersNew/messageAttachedPhoto.aspx?membercode=%s", membercode);
                    // The prefix opens the file part. The suffix closes it and adds the a and b
                    // fields, from mswStr and mcStr, the messageAttachedType field and the closing
                    // boundary.
                    String bodyPrefixStr = String.format("\r\n--%s\r\nContent-Disposition: form-data; name=\"UploadFile1\"; filename=\"ipupimg.jpg\" \r\nContent-Type: image/png\r\n\r\n", boundaryStr);
                    String bodySuffixStr = String.format("\r\n--%s\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n%s\r\n--%s\r\nContent-Disposition: form-data; name=\"b\"\r\n\r\n%s\r\n--%s\r\nContent-Disposition: form-data; name=\"messageAttachedType\"\r\n\r\n%d\r\n--%s--\r\n\r\n", boundaryStr, (((AtrafMain) context).mswStr), boundaryStr, (((AtrafMain) context).mcStr),boundaryStr, type,boundaryStr);
                    try
                    {
                        HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlStr).openConnection();
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setRequestProperty(
                                "Content-Type", "multipart/form-data; boundary=\"" + boundaryStr + "\"");
                        urlConnection.setDoInput(true);
                        urlConnection.setDoOutput(true);
                        // Chunked streaming with the default chunk size lets the body be sent
                        // without first computing its total length.
                        urlConnection.setChunkedStreamingMode(0);
                        final OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                        out.write(bodyPrefixStr.getBytes());
                        out.write(picData);
                        out.write(bodySuffixStr.getBytes());
                        out.flush();
                        out.close();
                        // Reading the response message makes the request complete. Its value is
                        // ignored, and success is signalled by the empty message that triggers a
                        // reload.
                        urlConnection.getResponseMessage();
                        urlConnection.disconnect();
                        loadChatViewHandler.sendEmptyMessage(0);
                    } catch (Exception ex) { Message msg = new Message(); msg.what = 1; msg.obj = ex.toString(); loadChatViewHandler.sendMessage(msg); }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
