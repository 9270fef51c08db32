package com.ixranix.android.atraf;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;

public class AtrafMain extends Activity implements  ComponentCallbacks, AtrafAbsListView.Methods {

    public ViewGroup  optionsMenu;
    public ViewGroup mainView;

	private int locationCounter = 0;
	public String mswStr, mcStr;
	AlertDialog alertDialog;
	public Hashtable <String, String> atst;
	public double latValue, lonValue;
	public LocationManager locationManager;
	public String currentLanguage;
    Object currentView;
	private DrawerLayout mDrawerLayout;

	public PageLoader personalData;

	public void openTagsScreen(View v) {
		
		LinearLayout settingsScreen = (LinearLayout)LinearLayout.inflate(this, R.layout.modalwebview, null);
		final AtrafModalView newModalView = new AtrafModalView(this, settingsScreen);
		final AtrafModalView modalViewRef = newModalView;
		((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {				
				return super.onJsAlert(view, url, message, result);
			}
			@Override
			public void onReceivedTitle(WebView view, String title) {
				modalViewRef.setData(R.id.webViewTitleView, title, null);
			}
		});
		((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).getSettings().setJavaScriptEnabled(true);
		((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).setWebViewClient(new WebViewClient() {
		});
		newModalView.showModal();
		String url = String.format(atst.get("general:edittagsurl"), mswStr,mcStr);
		((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).loadUrl(url);
		
	}
	
	public void openSurfSettings(View v) {
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout settingsScreen = (LinearLayout)inflater.inflate(R.layout.modalwebview, null);
		final AtrafModalView newModalView = new AtrafModalView(this, settingsScreen);
		newModalView.setName("surf_settings");
		final AtrafModalView modalViewRef = newModalView;
		((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).setWebChromeClient(new WebChromeClient() {
		});
		((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).getSettings().setJavaScriptEnabled(true);
		((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (checkNetworkConnection(true) == false)
					((WebView)view).goBack();
			}
			@Override
			public void onPageFinished(WebView view, String url) {
	            String newTitle = ((WebView)view).getTitle();
	            // Hide the title bar when the page has no usable title
	            if (newTitle == null || newTitle.length() <= 0 || newTitle.contains("upgradeVipMembers"))
	            	((View)modalViewRef.view.findViewById(R.id.webViewTitleView)).setVisibility(View.INVISIBLE);
			}
		});
		String updatePhotoStrToSet = "Online settings";
		String language = currentLanguage;
		if (language.compareTo("EN") != 0){
			updatePhotoStrToSet = ""+((char)0x05D4)+(char)0x05D2+(char)0x05D3+(char)0x05E8+(char)0x05D5+(char)0x05EA+' '+(char)0x05D2+(char)0x05DC+(char)0x05D9+(char)0x05E9+(char)0x05D4;
		}
		newModalView.setData(R.id.webViewTitleView, updatePhotoStrToSet, null);
		if (checkNetworkConnection(true)) {
			((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).loadUrl(String.format(atst.get("profile:urlsettings"), mswStr, mcStr));
			newModalView.showModal();
		}
	}
	
	public void updateProfileSentence(View v) {
		boolean something = false;
		if (mainView.findViewById(R.id.updateButton).getVisibility() == View.VISIBLE)
			something = true;
		try {
			final boolean showUpdateButton = something;
			AtrafEditDataView newDataView = new AtrafEditDataView(this) {
    			@Override
     			protected void onDetachedFromWindow() {
     				super.onDetachedFromWindow();
     				
     				if (showUpdateButton == true)
     					mainView.findViewById(R.id.updateButton).setVisibility(View.VISIBLE);
     			}
     			@Override
    			protected void onAttachedToWindow() {
    				super.onAttachedToWindow();
    				
    				if (showUpdateButton == true)
    					mainView.findViewById(R.id.updateButton).setVisibility(View.GONE);
    			}
        		public void onShow() {
        			Thread sentenceThread = new Thread() {
        				public void run() {
        					try {
                                URL url = new URL(String.format(atst.get("profile:urlxml"), mswStr, mcStr));
                                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                conn.setRequestProperty("Content-Type", "text/html;charset=utf-8");
                                InputStream inputStream = conn.getInputStream();
                                ByteArrayBuffer barr = new ByteArrayBuffer(300);
                                while (true) {
                                    int byteValue = inputStream.read();
                                    if (byteValue == -1)
                                        break;
                                    barr.append(byteValue);
                                }
                                inputStream.close();
                                conn.disconnect();
                                String respString = new String(barr.buffer());
                                // Extract the CDATA content of the profile text line element
                                String[] tmpLines = respString.split("<im:profileTextLine>");
                                final String profSentence = tmpLines[1].split("]]><")[0].replace("<![CDATA[","");
                                editText.post(new Runnable() {
                                	public void run() {
                                		editText.setText(profSentence);
                                		editText.setSelection(editText.getText().length(),editText.getText().length());
                                	}
                                });                                
        				
        					} catch (Exception e) { }
        				}
        			};
        			sentenceThread.start();
        		};
        		public void onSubmit() {
        			Thread sentenceSubmitThread = new Thread() {
        				public void run() {
        					try {
        						String newSentence = editText.getText().toString().trim();
        						if (newSentence.length() > 50)
        							newSentence = newSentence.substring(0, 50);
        						HttpPost postMsg = new HttpPost(String.format(atst.get("profile:urlxml"), mswStr, mcStr));
        						ArrayList<NameValuePair> postParameters;
        						postParameters = new ArrayList<org.apache.http.NameValuePair>();
        						postParameters.add(new BasicNameValuePair("submitForm","True"));
        						postParameters.add(new BasicNameValuePair("profileTextLine",newSentence));
        						DefaultHttpClient httpClient = new DefaultHttpClient();
        						postMsg.setEntity(new UrlEncodedFormEntity(postParameters,"UTF-8"));
        						BasicHttpResponse httpResp = (BasicHttpResponse) httpClient.execute(postMsg);
        						InputStream is = httpResp.getEntity().getContent();
                                is.close();
        					} catch (ClientProtocolException e) {
        						e.printStackTrace();
        					} catch(Exception e) {
        						
        						e.printStackTrace();
        					}
        					post(new Runnable() {
        						public void run() {        				
        							closeAtrafDataEditor();
        						}
        					});
        				}
        			};
        			sentenceSubmitThread.start();
        		};
        	};
		} catch (Exception e) {}
	}
	
	public void addNewPhoto(View e) {
		try {
			Uri w = Uri.parse(String.format(atst.get("profile:urladdnewpic"), mswStr, mcStr));
			Intent i = new Intent("android.intent.action.VIEW", w);
            startActivity(i);
		} catch (Exception exc) { Log.d("MSG", exc.toString());}
	}
	
	public AtrafModalView openProfilePhotos(View v) {
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout photosScreen = (LinearLayout)inflater.inflate(R.layout.modalwebview, null);
		final AtrafModalView newModalView = new AtrafModalView(this, photosScreen);
		newModalView.setName("personal_photos");
		((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).getSettings().setJavaScriptEnabled(true);
		((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean rc = false;
				if (url.contains("addNewPicture")) {					
					manageUserPhotos("selectionDialog");
					rc = true;
				}
				return rc;
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (url.contains("delete_picture")) {
					String counterRaw = (String) personalData.getData(0,"counterPics");
					int counterInt = Integer.parseInt(counterRaw) - 1;
					String newCounterPics = String.format("%d", counterInt); 
					personalData.setData(0, "counterPics", newCounterPics);
				}
			}
		});
		String title = (atst.get("profile:updatepics"));
		newModalView.setData(R.id.webViewTitleView, title, null);
		((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).clearView();
		if (checkNetworkConnection(true)) {
			((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).loadUrl(String.format(atst.get("profile:urleditpic2"), mswStr, mcStr));
			newModalView.showModal();
		}
		return newModalView;
	}

	public void CheckMessages(int forceQuery) {
		try {
	 		HashMap<String,Object> getDict = new HashMap<String, Object>();
			getDict.put("target_url", String.format("https://m.service.example/messages/getNewMessagesNumber.aspx?a=%s&b=%s&uid=UIDREQUEST", mswStr,mcStr));
			PageLoader msgCountLoader = new PageLoader("checkMessages");
			msgCountLoader.new asyncLoader() {
				@Override
				protected void onPostExecute(String respString) {
					try {
						int numMessages = Integer.valueOf(respString.trim());
						TextView numMsgAlert = (TextView)findViewById(R.id.numMsgAlert);
						if (numMessages > 0) {
							numMsgAlert.setVisibility(View.VISIBLE);
							numMsgAlert.setText(""+numMessages);
						}
						else {
							numMsgAlert.setVisibility(View.GONE);
							numMsgAlert.setText("");
						}
						
						
					} catch (Exception e) { }
					
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getDict);
		} catch (Exception e ) {}
	}
	
	
	public void alert(String txt) {
		try {
			alertDialog.setMessage(txt);
			showDialog(0);
		} catch (Exception e) {}
	}
	
	class LoginTimer {
		public Timer loginTimer;
		public LoginTimer() {
			if (checkNetworkConnection(true) == true)
				thisHandler.sendEmptyMessage(5);
			else {
				// Poll the network every second until it comes back
				loginTimer = new Timer();
				loginTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						if (checkNetworkConnection(false) == false) {
							thisHandler.sendEmptyMessage(7);
						} else {
							loginTimer.cancel();
							thisHandler.sendEmptyMessageDelayed(5, 2000);
						}
					}
				},0,1000);
			}
		};
	}
	private Timer locationTimeoutTimer;
	
	public void onLocationChanged_OLD(Location location) {
			if (locationTimeoutTimer != null)
				locationTimeoutTimer.cancel();
			latValue = location.getLatitude();
			lonValue = location.getLongitude();
			locationManager = null;
			locationCounter++;
			LoginTimer mylTimer = new LoginTimer();
	}
	
	public void onProviderDisabled_OLD(String provider) {
		if (locationTimeoutTimer != null)
			locationTimeoutTimer.cancel();
		if (findViewById(R.id.splashText) != null)
			((TextView)findViewById(R.id.splashText)).setText("Location Services disabled"+'\n'+"Can't find location");
		latValue = 0;
		lonValue = 0;
		String msg =  "Please enable your Location Services:\r\n\r\nSettings > Location Services > (Check) Use Wireless Network";
	    alert(msg);
	}
	
	public void onProviderEnabled_OLD(String provider) {
		locationManager = null;
			GetLatLon();
	}
	
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	@Override
	public void onBackPressed() {
		try {
			if (optionsMenu != null && optionsMenu.getParent() != null) {
				((ViewGroup) optionsMenu.getParent()).removeView(optionsMenu);
			}
			else if (findViewById(R.id.loginButton) != null)
				finish();
			else  { 
				if (!closeModalView(null)) {
					if (mDrawerLayout.isDrawerOpen(Gravity.LEFT))
						mDrawerLayout.closeDrawer(Gravity.LEFT);
					else
						onCloseAtraf();
				}
			}
		} catch (Exception e) {
			finish(); }
		
	}
	
	public void onCloseAtraf() { //Called when the user hits 'back' from the main screen
		int index = 0;
		while (index < ((ViewGroup)findViewById(R.id.contentViews)).getChildCount()) {
			View tmpView = ((ViewGroup)findViewById(R.id.contentViews)).getChildAt(index);
			if (tmpView.getClass() == AtrafCarpetView2.class || tmpView.getClass() == AtrafListView2.class) {
				String checkParameter = null;
				if (tmpView.getClass() == AtrafCarpetView2.class)
					checkParameter = (String) ((AtrafCarpetView2)tmpView).getParams_2().get("screenName");
				else
					checkParameter = (String) ((AtrafListView2)tmpView).getParams_2().get("screenName");
       			if (checkParameter != null && checkParameter.compareTo("nearme") == 0) {
       				finish();
       			} else {
       				displayScreen(R.drawable.nearme);
       			}
       			return;
			}
			index++;
		}
		if (currentView != null) {
			if (currentView.getClass() ==  AtrafCarpetView.class) {
				if (((AtrafCarpetView)currentView).winType.compareTo("nearme") == 0) {
					finish();
					return;
				}
	            else if (currentView.getClass() ==  AtrafListView.class && ((AtrafCarpetView)currentView).winType.compareTo("online") == 0) {
	                finish();
	                return;
	            }
			}
			displayScreen(R.drawable.nearme);
		}
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		if (findViewById(R.id.userNameEdit) != null)
			return false;
		else
			return super.onPrepareOptionsMenu(menu);
	}

	// Shows the app's own menu screen instead of a system options menu
	public boolean onCreateOptionsMenu(Menu menu) {  
		displayScreen(findViewById(R.id.menuButton));
		return false;
	}
}
