package com.ixranix.android.atraf;

import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class AtrafMain extends Activity implements ComponentCallbacks, AtrafAbsListView.Methods {

	public String mswStr;
	public String mcStr;

	public Hashtable<String, String> atst;
	public PageLoader personalData;
	public String currentLanguage;

	public ViewGroup mainView;

	public static Typeface tfAlmoniBlack;
	public static Typeface tfAlmoniRegular;

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;

	public boolean searchMemberMode = false;
	protected boolean ATRAF_GIRLS = false;
	
	@Override
	public void onStart() {
		super.onStart();
		
	}

	@Override
	public void onStop() {
		// Only a modal on top of mainView can be an AtrafAR360View; it is stopped with the
		// activity so it does not keep running while hidden.
		if (mainView!=null && mainView.getParent()!=null) {
			Object mo = getTopViewObject();
			if (mo!=null && mo.getClass()==AtrafAR360View.class) {
				((AtrafAR360View)mo).onStop();
			}
		}
		super.onStop();
	}
	
	public static boolean noLayoutTransitionClass = false;
	@SuppressLint("InlinedApi")
	public void setMainContentView() {

		setContentView(mainView);
		
		try {
			
			// Stays on unless set elsewhere; the catches below swallow both Error and Exception,
			// so a platform that cannot build the transition leaves the content without animation
			// rather than crashing.
			if (!noLayoutTransitionClass) {
				
				LayoutTransition transition = new LayoutTransition();
				// The animators target the parent's last child at this moment (mainView itself
				// right after setContentView), not each view added later.
				View newtop = ((ViewGroup)mainView.getParent()).getChildAt(((ViewGroup)mainView.getParent()).getChildCount()-1);
				
				AnimatorSet appearAnimSet = new AnimatorSet();  
				appearAnimSet.play(ObjectAnimator.ofFloat(newtop, "alpha", 0f, 1f)).with(ObjectAnimator.ofFloat(newtop, "scaleX", 0.7f, 1f)).with(ObjectAnimator.ofFloat(newtop, "scaleY", 0.7f, 1f));
				AnimatorSet disAppearAnimSet = new AnimatorSet();  
				disAppearAnimSet.play(ObjectAnimator.ofFloat(newtop, "alpha", 1f, 0f)).with(ObjectAnimator.ofFloat(newtop, "scaleX", 1f, 0.7f)).with(ObjectAnimator.ofFloat(newtop, "scaleY", 1f, 0.7f));
	
				// Appear and disappear both take 100 ms, with no start delay on appear, so stacked
				// modals pop in and out quickly.
				appearAnimSet.setDuration(100);
				disAppearAnimSet.setDuration(100);
				transition.setAnimator(LayoutTransition.APPEARING,appearAnimSet);
				transition.setDuration(LayoutTransition.APPEARING,100);
				transition.setStartDelay(LayoutTransition.APPEARING,0);
				transition.setAnimator(LayoutTransition.DISAPPEARING,disAppearAnimSet);
				transition.setDuration(LayoutTransition.DISAPPEARING,100);
	
				((ViewGroup)mainView.getParent()).setLayoutTransition(transition);
				
			}
			
		} 
		catch (Error err) {
			
		}
		catch (Exception err) {
			
		}
	}

	/**
	 * With true, this reloads the profile in the background and then calls itself with false. With
	 * false, it builds the drawer once (while mDrawerLayout is null) and after that only refreshes
	 * the header's name, region and picture.
	 */
	public void setLeftSliderMenu(boolean reloadProfile) {
		
		if (reloadProfile) {
			
			HashMap<String, String> params = null;
			try {
				params = new HashMap<String, String>();
				params.put("target_url", String.format(atst.get("profile:urlxml"), mswStr, mcStr));
				params.put("method", "get");
				params.put("start_element", "entry");	
			} catch (Exception e) {
				// If the params cannot be built, for example when the URL template is missing,
				// nothing is reloaded and the drawer is left as it is.
				return;
			}
				
			new PageLoader.asyncParse() {
				@Override
				protected void onPostExecute(PageLoader result) {
					boolean reloadProfileImage = false;
					if (personalData!=null) {
						// When the picture name is unchanged, the already decoded image moves to
						// the new result, so the picture is fetched again only when it changed or
						// nothing is cached yet.
						if (((String)personalData.getData(0, "picName")).compareTo((String)result.getData(0, "picName"))==0) {
							Drawable dr = (Drawable)personalData.getData(0,"personalImage");
							result.setData(0, "personalImage", (Object)dr);
						}
						else {
							reloadProfileImage = true;
						}
					}
					else {
						reloadProfileImage = true;
					}
					personalData = result;
					
					if (reloadProfileImage) {
						new PageLoader.asyncImgLoad() {
							@Override
							protected void onPostExecute(Drawable dr) {
								personalData.setData(0,"personalImage",dr);
								setLeftSliderMenu(false);
							}
						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String)personalData.getData(0, "picName"));
					}
					else {
						setLeftSliderMenu(false);
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			
		}
		else {
		
			// This method draws the left slider menu
			if (mDrawerLayout==null) {
				try {
					mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
					mDrawerList = (ListView)((ViewGroup)findViewById(R.id.drawercontainer)).findViewById(R.id.left_drawer);
					
					mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
						public void onDrawerStateChanged(int newState) {
							
						}
						public void onDrawerSlide(View drawerView, float slideOffset) {
							
						}
						public void onDrawerOpened(View drawerView) {
							
						}
						public void onDrawerClosed(View drawerView) {
							
							// Clearing the mode first lets the focus listener below empty and
							// disable the search box when it loses focus.
							searchMemberMode = false;
							findViewById(R.id.searchEditBox).clearFocus();
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);
							
						}
					});
					
					
				} 
				catch (Exception e) {
					
				}
				
				final DrawerLayout dl = mDrawerLayout;
				
				class LSMenuItem {
					
					String text;
					int imageResId;
					public void performAction() {
						
						// The boost row is marked by using R.drawable.boost2 as its view id. A
						// click is ignored while that row holds a child tagged "disabledItem".
						if (imageResId==R.drawable.boost2) {
							ViewGroup cell = (ViewGroup)mDrawerList.findViewById(R.drawable.boost2);
							if (cell!=null && cell.findViewWithTag("disabledItem")!=null) {
								return;
							}
						}
						displayScreen(this.imageResId);
						dl.closeDrawer(Gravity.LEFT);
							
					}
					public LSMenuItem(String in_Text, int in_imageResId) {
						text = in_Text;
						imageResId = in_imageResId;
					};
					
				};
			    
				// set up the drawer's list view with items and click listener
				LSMenuItem[] items = { 
						new LSMenuItem((ATRAF_GIRLS ? "AG extra" : "atraf extra"), R.drawable.extra3), 
						new LSMenuItem( atst.get("tabs:favorites"), R.drawable.favorites), 
						new LSMenuItem( atst.get("tabs:friends"), R.drawable.friends), 
						new LSMenuItem( atst.get("general:chat"), R.drawable.chat), 
						new LSMenuItem( "Boost", R.drawable.boost2), 
						new LSMenuItem( atst.get("profile:updateprofsent"), R.drawable.speaker), 
						new LSMenuItem( atst.get("general:about"), R.drawable.info), 
						new LSMenuItem( atst.get("general:settings"), R.drawable.settings), 
						new LSMenuItem( atst.get("general:photos"), R.drawable.photos), 
						new LSMenuItem( atst.get("tabs:profile"), R.drawable.profile), 
						new LSMenuItem( atst.get("general:exit"), R.drawable.exit)
				};
				
				if (ATRAF_GIRLS) {
					// Assumes exactly one chat entry. The copy is one slot shorter, so the chat
					// item is dropped and the order of the rest is kept.
					LSMenuItem[] AG_items = new LSMenuItem[items.length-1];
					for (int ii=0,jj=0;ii<items.length;ii++){
						if (items[ii].imageResId!=R.drawable.chat) {
							AG_items[jj++] = items[ii];
						}
					}
					items = AG_items;
				}
				
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final ViewGroup leftMenuHeader = (ViewGroup) vi.inflate(R.layout.leftmenuheader, null);
				((TextView)leftMenuHeader.findViewById(R.id.editb)).setText(atst.get("general:edit"));
				((TextView)leftMenuHeader.findViewById(R.id.editb)).setTypeface(tfAlmoniRegular);
				
				final View editb = leftMenuHeader.findViewById(R.id.editb);
				// Posted so that rcButton runs after layout, when editb has its final size.
				editb.post(new Runnable() {
					public void run() {
						editb.setBackground(rcButton(editb, Color.WHITE, 0, 0));
					}
				});
				
				((EditText)leftMenuHeader.findViewById(R.id.searchEditBox)).setHint(atst.get("general:profsearch"));
				((EditText)leftMenuHeader.findViewById(R.id.searchEditBox)).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (!v.isFocusable()) {
							v.setFocusable(true);
							v.setFocusableInTouchMode(true);
							v.requestFocus();
							InputMethodManager inputMgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
							inputMgr.showSoftInput(v, 0, null);
						}
					}
				});
				((EditText)leftMenuHeader.findViewById(R.id.searchEditBox)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						boolean retValue = false;
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							retValue = true;
							openSearchMember(v);
							searchMemberMode = false;
							v.clearFocus();
						}
						return retValue;
					}
				});
				
				@SuppressLint("HandlerLeak") final Handler searchMemberModeHandler = new Handler() {
					@Override  
					public void dispatchMessage(Message msg)  
					{  
						// Focus is taken back only while search mode is still on. A message that
						// arrives after the drawer closed does nothing.
						if (searchMemberMode) {
							((View)msg.obj).requestFocus();
						}
					}
				};
				
				((EditText)leftMenuHeader.findViewById(R.id.searchEditBox)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
					// For one second after the box gains focus, guardOn ignores focus loss, and a
					// loss inside search mode asks the handler to restore focus. The reset runs on
					// a Timer thread, not the UI thread.
					boolean guardOn = false;
					public void onFocusChange(View v, boolean hasFocus) {
						if ((!hasFocus) && (!searchMemberMode)) {
							((EditText)v).setText("");
							v.setFocusable(false);
							v.setFocusableInTouchMode(false);
						}
						if (!guardOn) {
							if (hasFocus) {
								guardOn = true;
								searchMemberMode = true;
								(new Timer()).schedule(new TimerTask() {
									@Override
									public void run() {
										guardOn=false;
									}
								}, 1000);
							}
							else if (!hasFocus) {
								if (!searchMemberMode) {
									((EditText)v).setText("");
									v.setFocusable(false);
									v.setFocusableInTouchMode(false);
								}
								else {
									Message msg = new Message(); msg.obj = v;
									searchMemberModeHandler.sendMessage(msg);
								}
							}
						}
					}
				});

				
				try {
					// Any earlier header is removed first, so a rebuild never stacks two headers.
					if (mDrawerList.findViewById(R.id.leftmenuheader)!=null) {
						mDrawerList.removeHeaderView(mDrawerList.findViewById(R.id.leftmenuheader));
					}
					
					mDrawerList.addHeaderView(leftMenuHeader);
				}
				catch (Exception err) {
					
				}
				
				((TextView)mDrawerList.findViewById(R.id.editb)).setOnClickListener(new View.OnClickListener() {
		
					@Override
					public void onClick(View v) {
						
						LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						final AtrafModalView newWebView = new AtrafModalView(AtrafMain.this, vi.inflate(R.layout.modalwebview, null));
						
						((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).getSettings().setJavaScriptEnabled(true);
						
						((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).setWebViewClient(new WebViewClient() {
							
							int pageLoadCount = 0;
							@Override
							public void onPageStarted(WebView view, String url, Bitmap favicon) {
								// When offline, navigation is undone instead of showing an error
								// page.
								if (!checkNetworkConnection(true)) {
									view.goBack();
								}
							}
							@Override
							public void onPageFinished(WebView view, String url) {
								// The first finished page is the edit form itself. Later loads
								// follow a submit, so only they reload the profile.
								if (pageLoadCount>0) {
									setLeftSliderMenu(true);
								}
								pageLoadCount ++;
							}
							
						});
						
						newWebView.setData(R.id.webViewTitleView, (currentLanguage.compareTo("EN")==0 ? ("Account Settings") : ("עדכון פרטי חשבון")), null);
						
						((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).clearView();
						if (checkNetworkConnection(true)) {
							((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).loadUrl(String.format(atst.get("profile:urleditacct"), mswStr, mcStr));
							newWebView.showModal();
						}
						
					}
				});
		
				ArrayAdapter<LSMenuItem> aAdpt = new ArrayAdapter<LSMenuItem>(this, R.layout.leftmenucell, R.id.lsmitemtxtid, items) {
		
					public View getView(int position, View convertView, ViewGroup parent) {
						
						View cview = super.getView(position,convertView,parent);
						LSMenuItem item = (LSMenuItem)getItem(position);
						
						try {
							
							if (cview!=null) {
							
								if (convertView==null) {
									((TextView)cview.findViewById(R.id.lsmitemtxtid)).setTypeface(tfAlmoniRegular);
								}
								
								((ImageView)cview.findViewById(R.id.lsmitemimgid)).setVisibility(position<5 ? View.VISIBLE : View.GONE);
								
								int ImageVisibility = View.GONE;
								int textleftMargin =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
								int bgColor = 0x00000000;
								int showDivider = 0;
								// The first five items (four without the chat entry) form the
								// highlighted block: icon shown, 40 dp text margin, app color
								// background, no divider. The rest use a 10 dp margin on a
								// transparent background.
								if (position<(5-(ATRAF_GIRLS ? 1 : 0))) {
									ImageVisibility = View.VISIBLE;
									textleftMargin =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
									bgColor = getResources().getColor(R.color.appcolor);
									showDivider = View.GONE;
								}
								cview.setBackgroundColor(bgColor);
								cview.findViewById(R.id.divider).setVisibility(showDivider);
								
								((ImageView)cview.findViewById(R.id.lsmitemimgid)).setVisibility(ImageVisibility);
								
								ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams)((TextView)cview.findViewById(R.id.lsmitemtxtid)).getLayoutParams();
								margins.leftMargin = textleftMargin;
								
								if (item.imageResId==R.drawable.extra3) {
									((TextView)cview.findViewById(R.id.lsmitemtxtid)).setTextColor(0xff000000);
								}
								else {
									((TextView)cview.findViewById(R.id.lsmitemtxtid)).setTextColor(Color.parseColor("#ffffff"));
								}
								
								
								
								// Recycled cells may move the boost row to another view. The
								// marker id and any "disabledItem" child move to the view now
								// showing boost, so exactly one view carries them.
								if (item.imageResId==R.drawable.boost2) {
									ViewGroup cell = (ViewGroup)mDrawerList.findViewById(R.drawable.boost2);
									if ((cell!=null) && (cell!=cview)) {
										cell.setId(0);
										View disabledItem = cell.findViewWithTag("disabledItem");
										if (disabledItem!=null) {
											cview.setBackgroundColor(0xff222222);
											cell.setBackgroundColor(0x00000000);
											cell.removeView(disabledItem);
											((ViewGroup)cview).addView(disabledItem);
										}
									}
									cview.setId(R.drawable.boost2);
								}
								
								((TextView)cview.findViewById(R.id.lsmitemtxtid)).setText(item.text);
								((ImageView)cview.findViewById(R.id.lsmitemimgid)).setImageResource(item.imageResId);
								
							}
						}
						catch (Exception e) {}
						
						return cview;
						
					}
		
				};
				mDrawerList.setAdapter(aAdpt);
		
				mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						
						try {
							
							// Position 0 is the header added above and opens the user's own
							// profile. The adapter from getAdapter() includes the header, so
							// getItem(position) still maps to the right menu item.
							if (position==0) {
								
								final AtrafModalView memberProfileView = AtrafModalView.createMemberProfileView(AtrafMain.this,
										(String)personalData.getData(0, "membername"),
										(String)personalData.getData(0, "profileUrl"),
										"personal_profile"
								);
								
								memberProfileView.showModal();
								
							}
							else {
								
								final LSMenuItem item = (LSMenuItem)mDrawerList.getAdapter().getItem(position);
								item.performAction();
								
							}
							
						}
						catch (Exception err) {
							
						}
						
					}
				});
				
				
			}
		
			if (personalData!=null) {
				
				((TextView)mDrawerList.findViewById(R.id.profileNick)).setText((String)personalData.getData(0, "membername"));
				((TextView)mDrawerList.findViewById(R.id.profileNick)).setTypeface(tfAlmoniBlack);
				
				((TextView)mDrawerList.findViewById(R.id.profileLocation)).setText((String)personalData.getData(0, "regionName"));
				((TextView)mDrawerList.findViewById(R.id.profileLocation)).setTypeface(tfAlmoniRegular);
				
				((ImageView)mDrawerList.findViewById(R.id.profilePic)).setImageDrawable((Drawable)personalData.getData(0, "personalImage"));
				
			}
		
		}
		
	}

	/**
	 * style is passed straight to setVisibility, so it must be View.VISIBLE, INVISIBLE or GONE.
	 */
	public void setMessageLabel(int style, String txt) {
		try {
			((TextView)findViewById(R.id.messageLabel)).setText(txt);
			((TextView)findViewById(R.id.messageLabel)).setVisibility(style);
		}
		catch (Exception err) {
		}
	}

	/**
	 * Child 0 of the parent is always mainView. Every view stacked above it is a modal and is
	 * removed.
	 */
	public void closeAllModalViews() {
		try {
			ViewGroup vp = (ViewGroup) mainView.getParent();
			while (vp.getChildCount()>1) {
				vp.removeViewAt(vp.getChildCount()-1);
			}
			System.gc();
		}
		catch (Exception err) {
		}
	}
	
	/**
	 * Returns null when no modal is shown, that is, when mainView is the only child.
	 */
	public Object getTopViewObject() {
		Object retValue = null;
		ViewGroup vp = (ViewGroup) mainView.getParent();
		if (vp.getChildCount()>1) {
			retValue = vp.getChildAt(vp.getChildCount()-1);
		}
		return(retValue);
	}
	
	public boolean closeModalView(View who) {
		boolean retv = false;
		ViewGroup vp = (ViewGroup) mainView.getParent();
		if (vp.getChildCount()>1) {
			
			// In the chat view, back first collapses an open options panel and keeps the chat
			// open. Otherwise the keyboard is hidden before the view goes.
			if (vp.getChildAt(vp.getChildCount()-1).getId()==R.id.chatmsgview) {
				ViewGroup optionsView = (ViewGroup) vp.getChildAt(vp.getChildCount()-1).findViewById(R.id.optionsView); 
				if (optionsView.getVisibility()==View.VISIBLE) {
					optionsView.setVisibility(View.INVISIBLE);
					optionsView.getLayoutParams().height = 0;
					optionsView.requestLayout();
					return true;
				}
				else {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(vp.getChildAt(vp.getChildCount()-1).getWindowToken(), 0);
				}
			}
			
			// Removes only the topmost modal. If the one now on top is an AR view, it is resumed.
			vp.removeViewAt(vp.getChildCount()-1);
			if (mainView!=null && mainView.getParent()!=null) {
				Object mo = getTopViewObject();
				if (mo!=null && mo.getClass()==AtrafAR360View.class) {
					((AtrafAR360View)mo).onResume();
				}
			}
			// Back at the main screen: a messages list in slot 0 is detached and re-added at the
			// same index on the next pass of the message loop.
			if (vp.getChildCount()==1) {
				View msgScreen = ((ViewGroup)findViewById(R.id.contentViews)).getChildAt(0);
				if (msgScreen.getClass()==AtrafListView2.class && ((AtrafListView2)msgScreen).getParams_2()!=null && ((AtrafListView2)msgScreen).getParams_2().get("screenName")!=null && ((String)((AtrafListView2)msgScreen).getParams_2().get("screenName")).compareTo("messages")==0) {
					final AtrafListView2 fmsgScreen = (AtrafListView2)msgScreen;
					((AtrafListView2)msgScreen).postDelayed(new Runnable() {
						@Override
						public void run() {
							((ViewGroup)findViewById(R.id.contentViews)).removeViewAt(0);
							((ViewGroup)findViewById(R.id.contentViews)).addView(fmsgScreen,0);
						}
					}, 0);
				}
			}
			retv = true;
		}
		// True when a modal was closed or collapsed. False when nothing was stacked, leaving the
		// caller to handle back itself.
		return retv;
	}

}
