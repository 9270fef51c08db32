package com.ixranix.android.atraf;

import android.Manifest.permission;
import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class AtrafMain extends Activity implements ComponentCallbacks, AtrafAbsListView.Methods {
	
	public static boolean soundAlertFlag;
	public static String atrafDataFile = "atrafdt";
	
	/******************** CONFIG DATA *******************/
	
	public String atrafRegistrationURL;
	public String aboutMailtoString;
	
	/******************* END CONFIG DATA ************************/
	
	/********************** TRANSLATIONS ********************/
	
	public Hashtable <String,String>atst=null;
	
	/****************************** END TRANSLATIONS ************************/
	
		
	private int ATRAF_LOCATION_PERMISSION;
	
	public String mswStr;
	public String mcStr;
		
	public String currentLanguage;
	
	public boolean locationServicesEnabled;
		
	public double latValue=0;
	public double lonValue=0;	
	public String geoLocLatitude;
	public String geoLocLongitude;	
	
	public String geoLocCountryHeb;
	public String geoLocCityHeb;
	public String geoLocRegionHeb;
	public String geoLocCountry;
	public String geoLocCity;
	public String geoLocRegion;	
	public String geoLocCountryShortName;
	public GoogleApiClient mGoogleApiClient;	
	public int firstLogin;
	
	private Timer locationTimeoutTimer;
	private int locationCounter;
	
	private DrawerLayout mDrawerLayout;
	AtrafListView membersSearch;
	
	class LoginTimer {
		public Timer loginTimer;
		public LoginTimer() {
			// When already online, message 5 is sent at once; otherwise the network is polled
			// every second, sending 7 on each failed check, and on the first success polling stops
			// and 5 follows 2 s later.
			if (checkNetworkConnection(true)) {
				thisHandler.sendEmptyMessage(5);
			} else {
				loginTimer=new Timer();
				 loginTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							if (checkNetworkConnection(false)==false) {
								thisHandler.sendEmptyMessage(7);
							} else {								
								loginTimer.cancel();
								thisHandler.sendEmptyMessageDelayed(5, 2000);
							}
						}
				    }, 0, 1000);
			}
		}
	}
	
	public void GetLatLon_GoogleServices() {
		// When permission is missing this only asks for it and returns; no location is looked up
		// on this call.
		if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions (new String[]{permission.ACCESS_COARSE_LOCATION,permission.ACCESS_FINE_LOCATION}, ATRAF_LOCATION_PERMISSION);
		} else {
			// Drop the previous client first so an older finder's callbacks do not keep firing
			// next to the new one.
			if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) mGoogleApiClient.disconnect();
			
			final class MyLocationFinder implements LocationListener,GpsStatus.Listener, GpsStatus.NmeaListener, GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener {
				/**
				 * The first attempt waits 10 s before falling back; every later attempt, including
				 * after a connection failure, waits 15 s.
				 */
				long timeoutDuration=locationCounter==0? 10000 : 15000;
				
				/**
				 * Fallback if no update arrives in time: take the last known fused location, drop
				 * updates and callbacks, disconnect, then continue to login.
				 */
				TimerTask timeoutTask = new TimerTask() {
				    @Override
				    public void run() {
				    	try {
							Location mLastLocation;	
							mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient); 
							if (mLastLocation!=null) {
								latValue=mLastLocation.getLatitude();
								lonValue=mLastLocation.getLongitude();
							}
							LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, MyLocationFinder.this);
							mGoogleApiClient.unregisterConnectionCallbacks(MyLocationFinder.this);
							mGoogleApiClient.unregisterConnectionFailedListener(MyLocationFinder.this);
							mGoogleApiClient.disconnect();
							locationCounter++;
				    	} catch (SecurityException e) {
				    	} catch(Exception e) {
						} finally {
							// A fix of exactly 0,0 counts as no location, so services are marked
							// off even when the fused provider returned a position there.
							if (latValue==0 && lonValue==0) {
								locationServicesEnabled=false;
							}
							// This runs even if the fallback throws, so the login step always
							// follows a timeout.
							new LoginTimer();
						}
				    }
				};
				
				 /**
				  * This field shadows the activity's timer of the same name; each finder owns its
				  * own, and it stays null until armed.
				  */
				 Timer locationTimeoutTimer;
				@Override
				public void onConnectionFailed(ConnectionResult arg0) {
					Toast.makeText(AtrafMain.this, "Failed to access location services", Toast.LENGTH_LONG).show();
					// Setting the counter to 1 makes any retry use the longer 15 s timeout.
					locationCounter=1;
					latValue=0;
					lonValue=0;
					locationServicesEnabled=false;
					new LoginTimer();
				}

				@Override
				public void onConnected(Bundle arg0) {
					latValue=0;
					lonValue=0;
					
					int locationMethod=LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
					// Below API 23 permissions are granted at install, so both stay true.
					boolean fine = true;
					boolean coarse = true;
					if (Build.VERSION.SDK_INT >= 23) {
						if(checkSelfPermission(permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) { coarse = true; } else { coarse = false; }
						if(checkSelfPermission(permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) { fine = true; } else { fine = false; }
					}
					
					LocationManager locman=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
					
					if (fine) {
						locman.addGpsStatusListener(this);
						locman.addNmeaListener(this);
					}

						// High accuracy is chosen only when no permission and no provider is
						// available; on the splash screen that case gives up at once and goes on
						// to login.
						if (!(fine || coarse || locman.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locman.isProviderEnabled(LocationManager.GPS_PROVIDER))) {
							locationMethod=LocationRequest.PRIORITY_HIGH_ACCURACY;
							if (findViewById(R.id.splashText)!=null) {
								latValue=0;
								lonValue=0;
								locationServicesEnabled=false;
								locationCounter++;
								new LoginTimer();
								return;
							}
						} else {
							locationServicesEnabled=true;
							// With the network provider off but fine permission held, only GPS can
							// give a fix, so high accuracy is required.
							if (!locman.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && fine) {
								locationMethod=LocationRequest.PRIORITY_HIGH_ACCURACY;
							}
							if (findViewById(R.id.splashText)!=null) ((TextView)findViewById(R.id.splashText)).setText("FINDING LOCATION");
						}
					
					// Updates every 2 s, or every 5 s when GPS is enabled.
					LocationRequest mLocationRequest = LocationRequest.create().setPriority(locationMethod).setInterval(2000);
					if (locman.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						mLocationRequest.setInterval(5000);
					}
					// With neither GPS nor network enabled no timeout is armed here, and the
					// request waits for an update or a GPS start event.
					if (locman.isProviderEnabled(LocationManager.GPS_PROVIDER) || locman.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
						try {locationTimeoutTimer = new Timer();locationTimeoutTimer.schedule(timeoutTask, timeoutDuration);}catch(Exception e){}
					}
					try {
						LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
					} catch (SecurityException e1) {
					} catch(Exception e1){}
				}
	
				@Override
				public void onLocationChanged(Location location) {
					// Cancelling first keeps the fallback task from also running and starting a
					// second LoginTimer.
					if (locationTimeoutTimer != null) locationTimeoutTimer.cancel();
					LocationManager locman=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
					locman.removeGpsStatusListener(this);
					latValue=location.getLatitude();
					lonValue=location.getLongitude();
					try {
						if (mGoogleApiClient.isConnected()) {
							LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
							mGoogleApiClient.unregisterConnectionCallbacks(this);
							mGoogleApiClient.unregisterConnectionFailedListener(this);
							mGoogleApiClient.disconnect();
						}
					} catch(Exception e){}
					locationCounter++;
					// Geocoder does blocking network I/O, so it runs off the main thread; login
					// starts only after the address fields are filled.
					if (firstLogin==1) {
						Thread t=new Thread() {
							public void run() {
								getGeocode();
								new LoginTimer();
							}
						};
						t.start();
					} else {
						new LoginTimer();
					}
				}
				@Override
				public void onConnectionSuspended(int arg0) {
				}
				@Override
				public void onNmeaReceived(long timestamp, String nmea) {
				}
				@Override
				public void onGpsStatusChanged(int arg0) {
					if (findViewById(R.id.splashText) != null) {
						// 1 is GpsStatus.GPS_EVENT_STARTED; when no provider was enabled at
						// connect time, this is what starts the timeout.
						if (arg0 == 1) { 
							((TextView)findViewById(R.id.splashText)).setText("FINDING LOCATION");
							// A TimerTask can be scheduled only once, so the timer is armed here
							// only if onConnected did not already arm it.
							if (locationTimeoutTimer == null) {
								locationTimeoutTimer = new Timer();
								locationTimeoutTimer.schedule(timeoutTask, timeoutDuration);
							}
						}
					}
				}
			};
			MyLocationFinder mlf = new MyLocationFinder();
			try {
				mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(mlf)
				.addOnConnectionFailedListener(mlf)
				.addApi(LocationServices.API)
				.build();
				mGoogleApiClient.connect();
			} catch (Exception e) {}
		}
	}
		
		
	public void getGeocode() {
		// Locale.US makes place names come back in English, so the Heb fields receive the same
		// English values.
		Geocoder geocoder = new Geocoder(AtrafMain.this,Locale.US);
		
		try {
			// If this throws, the catch leaves every geo field as it was, because the reset below
			// has not run yet.
			List<Address> la = geocoder.getFromLocation(latValue, lonValue,10);
			geoLocCountryHeb="";
			geoLocCityHeb="";
			geoLocRegionHeb="";
			geoLocCountry="";
			geoLocCity="";
			geoLocRegion="";	
			geoLocLatitude="0.0";
			geoLocLongitude="0.0";	
			geoLocCountryShortName="";
			if (la!=null) {
			   // An empty result list throws here; the catch then leaves the fields at the blank
			   // defaults just set.
			   Address addrs=la.get(0);
			   if (addrs.getCountryName()!=null) geoLocCountryHeb=geoLocCountry=URLEncoder.encode(addrs.getCountryName(),"UTF-8");
			   if (addrs.getLocality()!=null) geoLocCityHeb=geoLocCity=URLEncoder.encode(addrs.getLocality(),"UTF-8");
			   // Region comes from the first of up to 10 results that has an admin area, which may
			   // not be the first address.
			   for (int i=0;i<la.size();i++) {
				   if (la.get(i).getAdminArea()!=null) {
					   geoLocRegionHeb=geoLocRegion=URLEncoder.encode(la.get(i).getAdminArea(),"UTF-8");
					   break;
				   }
			   }
			   if (addrs.getCountryCode()!=null) geoLocCountryShortName=URLEncoder.encode(addrs.getCountryCode(),"UTF-8");
			   // These coordinates are the address's own, not the raw fix in latValue and
			   // lonValue.
			   geoLocLatitude=String.valueOf(addrs.getLatitude());
			   geoLocLongitude=String.valueOf(addrs.getLongitude());
			}
		} catch (Exception ex) {}
    }
	
	public void GetLatLon() {			
		GetLatLon_GoogleServices();
	}
		
		public void openSignUpWindow(View v) {
			  try {
				  // AtrafWebView reads these static fields, so they must be set before the
				  // activity starts.
				  Intent launchWebView=new Intent(this,AtrafWebView.class);
	    		  AtrafWebView.screenTitle="Meetly Registration";
	    		  AtrafWebView.url=atrafRegistrationURL;
	    		  AtrafWebView.type="reg";
				  startActivity(launchWebView);
  		      } catch (Exception ee) {
  			      alert(ee.toString());
  		      }
		}
	
	 public void openProfileWindow(View v) {
		  // A null view builds the settings modal; any other caller is treated as the sound
		  // toggle.
		  if (v==null) {
				  LayoutInflater inflater=(LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
				  LinearLayout profScreen= (LinearLayout)inflater.inflate(R.layout.editprofile,null);
				  final AtrafModalView newModalView=new AtrafModalView(this,profScreen);
				  newModalView.setName("personal_settings");
				  newModalView.showModal();	  				 
				  newModalView.setData(R.id.profileTitleView,atst.get("profile:title"),null);		
				  AtrafMain main=this;
				  newModalView.setData(R.id.profileButton1,atst.get("profile:persprofile"),new View.OnClickListener() {
					public void onClick(View v) {
						AtrafModalView newWebView=new AtrafModalView(main,inflater.inflate(R.layout.modalwebview,null));
						((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).getSettings().setJavaScriptEnabled(true);			
						((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).setWebViewClient(new WebViewClient() {
							@Override
						    public void onPageStarted(WebView view, String url, Bitmap bmp){ 
								// Offline navigation is undone so the modal keeps its current
								// page.
								if (!checkNetworkConnection(true)) view.goBack();				            	
				            }				            
				        });	
						newWebView.setData(R.id.webViewTitleView,currentLanguage.compareTo("EN")==0? "Profile Details" : "עדכון פרופיל אישי",null);
						((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).clearView();
						if (checkNetworkConnection(true)) {
			        		((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).loadUrl(String.format(atst.get("profile:urleditprof"),mswStr,mcStr));				        		
			        		newWebView.showModal();
			        	}
					}	
				  });			  			  
				  newModalView.setData(R.id.profileButton2,atst.get("profile:acctdetails"),new View.OnClickListener() {				
					public void onClick(View v) {
						AtrafModalView newWebView=new AtrafModalView(main,inflater.inflate(R.layout.modalwebview,null));
						((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).setWebChromeClient(new WebChromeClient() {}); 
						((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).getSettings().setJavaScriptEnabled(true);			
						((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).setWebViewClient(new WebViewClient() {
							int pageLoadCount=0;
							@Override
						    public void onPageStarted(WebView view, String url, Bitmap bmp){ 
								if (!checkNetworkConnection(true)) view.goBack();				            	
				            }				            
				            @Override
				            public void onPageFinished(WebView view, String url) {
				                // The first finished page is the initial load; only later
				                // navigations reopen the left menu.
				                if (pageLoadCount>0) setLeftSliderMenu(true);
				                pageLoadCount++;
				            }
				        });	
						newWebView.setData(R.id.webViewTitleView,currentLanguage.compareTo("EN")==0? "Account Settings" : "עדכון פרטי חשבון",null);
						((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).clearView();
						if (checkNetworkConnection(true)) {
			        		((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).loadUrl(String.format(atst.get("profile:urleditacct"),mswStr,mcStr));				        		
			        		newWebView.showModal();
			        	}	
					}
				  });
				  newModalView.setData(R.id.profileButton3,atst.get("general:edittagssent2"),new View.OnClickListener() {
					public void onClick(View v) {
						openTagsScreen(null);
					}
				  }); 
				  final ToggleButton mas=(ToggleButton)newModalView.view.findViewById(R.id.soundAlertToggleButton);
				  if (currentLanguage.compareTo("EN")==0) {
					  mas.setTextOff("New Message Sound - Off");
					  mas.setTextOn("New Message Sound - On");
				  } else {
					  mas.setTextOff(getString(R.string.sound_alert_off));
					  mas.setTextOn(getString(R.string.sound_alert_on));
				  }    
				  if (soundAlertFlag) {
					  mas.setChecked(true);
				  } else {
					  mas.setChecked(false);
				  }				  
		  } else if (v==findViewById(R.id.soundAlertToggleButton)) {
			    ToggleButton mas=(ToggleButton)findViewById(R.id.soundAlertToggleButton);
	    	    if (mas.isChecked()) {     	    	
			       soundAlertFlag=true;
	    	    } else {
 		           soundAlertFlag=false;
	    	    }
			     
	    	    // Stored as the string "1" or "0"; commit writes synchronously before the flag is
	    	    // mirrored to the push service.
	    	    SharedPreferences sp=getSharedPreferences(atrafDataFile,MODE_PRIVATE);	
	   		    SharedPreferences.Editor editor=sp.edit();
	   		    if (soundAlertFlag) {
	   		    	editor.putString("soundAlert","1");
	   		    } else {
	   		    	editor.putString("soundAlert","0");
	   		    }
	   		    editor.commit();	    		
		        // The push service keeps its own copy, so both must change together.
		        GCMIntentService.soundAlert=soundAlertFlag;
		  }  
	 }  
	 
	  public void deleteMessage(View v) {}
	  
	public void openSavedMessages(View v) {	    
		  // Any language other than "HE" gets the English title.
		  String title=currentLanguage.compareTo("HE")==0? "הודעות שמורות" : "Saved Messages";
		  String url=String.format(atst.get("message:saved"),mswStr,mcStr);		  
		  AtrafModalView.createMemberProfileView(this,title,url,"saved_messages").showModal(); 
	  }
	  
	  public void openFilterSearchOnline(View v) {
		  LayoutInflater inflater=(LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
		  LinearLayout filterSearchScreen= (LinearLayout)inflater.inflate(R.layout.modalwebview,null);
		  AtrafModalView newModalView=new AtrafModalView(this,filterSearchScreen);
		  newModalView.setName("search_settings");
		  ((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).setWebChromeClient(new WebChromeClient() {});
		  
		  ((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).getSettings().setJavaScriptEnabled(true);			
		  ((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).setWebViewClient(new WebViewClient() {
				@Override
			    public void onPageStarted(WebView view, String url, Bitmap bmp){ 
					if (!checkNetworkConnection(true)) view.goBack();				            	
	            }				            
	     });	
		 ((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).setWebChromeClient(new WebChromeClient() {
				 public void onReceivedTitle(WebView vv, String title) {
					 if (title.compareTo("goToOnlineIphoneApp")==0) {
						 closeModalView(null);
						 displayScreen(R.drawable.online);
					 }
				 }
	     });
		 
    	newModalView.setData(R.id.webViewTitleView,atst.get("online:srchupdtbtn"),null);
		((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).clearView();
		// Offline, the modal is configured but never shown.
		if (checkNetworkConnection(true)) {
        		((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).loadUrl(String.format(atst.get("profile:urleditsrch"),mswStr,mcStr));				        		
        		newModalView.showModal();
        }
	  }
	  
	public void openSearchMember(View v) {    	
    	String memberNickSearch=((EditText)v).getText().toString();
    	memberNickSearch=memberNickSearch.trim();
    	// The limit counts the trimmed text, so "  ab " is rejected.
    	if (memberNickSearch.length()<3) {
    		alert("At least 3 characters");
    	} else {
    		try {
	    		membersSearch.memPostData=new HashMap<String,String>();
	    		URLEncoder.encode(memberNickSearch,"UTF-8");
	    		membersSearch.memPostData.put("q", memberNickSearch);
	    	    v=new View(getApplicationContext());
	    	    v.setTag("15");
	    	    // The drawer closes before the screen switch so results are not hidden under it.
	    	    mDrawerLayout.closeDrawer(Gravity.LEFT);
     		    displayScreen(R.drawable.search+1000);
    		} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
    	}
    }
	 
			/**
			 * The menu button opens the drawer; any other view selects the screen by its id, and
			 * failures are ignored.
			 */
			public void displayScreen(View v) {
				try {
					if (v.getId()==R.id.menuButton) {
						(mDrawerLayout).openDrawer(Gravity.LEFT);
						return;
					} 
					displayScreen(v.getId());
				} catch(Exception ex) {}		
			}
				
			
			public void openAboutScreen(View v) {   	
			    if (v==null) {	    	
			    	LayoutInflater inflater=(LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
			    	final LinearLayout logonScreen= (LinearLayout)inflater.inflate(R.layout.about,null);		    
				    final AtrafModalView newModalView=new AtrafModalView(this,logonScreen);
				    newModalView.setName("about_screen");
				    setBackButtonImage(this,newModalView.view.findViewById(R.id.webViewBackButton));
				    newModalView.showModal();		    
				    return;
			    } else {		    	
			    	try  {
			    		// A view without a String tag throws and the catch makes it do nothing.
			    		if (((String)v.getTag()).compareTo("tellFriend")==0) { 			    		 
			    			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(aboutMailtoString))); // mailto
			    		} else if (((String)v.getTag()).compareTo("termsUse")==0) {
			    			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.meetly.example/members/takanon.asp"))); // terms and conditions of use
			    		}
			    	} catch(Exception ex) {}
			    }
			} 
					
	
}
