/*
 * Sets up the girls variant of the shared AtrafMain activity. onCreate fills the inherited fields
 * with URLs, the data file name and the share text, and registers this class as the GirlsListener,
 * all before the base onCreate runs. The sign-up and forgot-password handlers pass their values
 * through static AtrafWebView fields and then start AtrafGirlsWebView.
 */
package com.ixranix.android.atrafgirls;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;

import com.ixranix.android.atraf.AtrafMain;
import com.ixranix.android.atraf.AtrafWebView;

public class AtrafGirlsMain extends AtrafMain implements AtrafMain.GirlsListener {

	public void onCreate(Bundle savedInstanceState) {
		
		ATRAF_GIRLS = true;
		atrafDataFile = "gatrafdt";
		
		gListener = this;
		
		// This template has twelve placeholders, in this order: latitude, longitude, firstLogin as
		// an integer, then nine geolocation strings ending with the country short name. Arguments
		// must match this order and these types.
		checkLogin = "https://iphone.site.example/login/checkLogin.aspx?pushSiteAudience=girls&appVersion="+getResources().getString(R.string.version_name)+
		 		"&phoneVersion=Android"+ 
		 		"&latitude=%s"   + 
		 		"&longitude=%s"+
		
		
		 	    "&firstLogin=%d" +
		 	    "&geoLocCountry=%s" + 
		 	    "&geoLocCity=%s" + 
		 	    "&geoLocRegion=%s" + 
		 	    "&geoLocCountryHeb=%s" + 
		 	    "&geoLocCityHeb=%s" + 
		 	    "&geoLocRegionHeb=%s" + 
		 	    "&geoLocLatitude=%s" + 
		 	    "&geoLocLongitude=%s" +
		 	    "&geoLocCountryShortName=%s";
		
		forgotPswdURL = "http://www.site.example/mainAtraf/forgot.aspx?siteAudience=girls";
		atrafRegistrationURL = "https://iphone.site.example/mainAtraf/registration-languages.aspx?siteReg=iphone&siteAudience=girls";
		appStoreURL = "https://play.google.com/store/apps/details?id=com.ixranix.android.atrafgirls&hl=en";
		// This line depends on appStoreURL being assigned just above, and the body uses HTML line
		// breaks.
		aboutMailtoString = "mailto:?Subject=AG Android app&body=Hello, I'm using the new AG Android app and I think it's cool.<br />" +
		 		"Download it now from<br />"+appStoreURL;
		
		// This runs last, so the base setup sees every field assigned above.
		super.onCreate(savedInstanceState);

	}
	
	public void adjustSplashScreen()
	{
		// Converts 40 dp to pixels for the current screen density; at density 2.0 this gives 80 px
		// of bottom padding.
		findViewById(R.id.atraf_logo_new).setPadding(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));		
	}
	
	// Replaces masculine Hebrew forms with feminine ones
	public String adjustLangGender(String lang)
	{        		
		String[] srcArr =  {"פייבוריטים","חברים","הוסף","בחר","צלם","סגור","חזור","אתה בטוח","עדכן","אפשר","שדרג","משתמשים","שלח","צרף"};
		String[] destArr = {"פייבוריטיות","חברות","הוסיפי","בחרי","צלמי","סגרי","חזרי","את בטוחה","עדכני","אפשרי","שדרגי","משתמשות","שלחי","צרפי"};
		
		// Pairs match by index and are applied in array order across the whole string, so "שלח"
		// becomes "שלחי".
		for (int i=0; i<srcArr.length; i++) {
			lang = lang.replace(srcArr[i],destArr[i]);
		}
		
		
		return lang;
	}
	
	public void adjustLogoTop()
	{
		
	}
	
	// Open Sign Up WebView
	public void openSignUpWindow(View currentView) 
	{
		// Try Sign Up
		try 
		{
			// Init new Intent
			Intent launchWebView = new Intent(this, AtrafGirlsWebView.class);
			
			// Init Values
			AtrafWebView.screenTitle = "AG Registration";
			// Values travel in static fields rather than Intent extras, so they must be set before
			// startActivity.
			AtrafWebView.url = atrafRegistrationURL;
		
			AtrafWebView.type = "reg";
			
			// Start New Sign Up Activity
			startActivity(launchWebView);
		} 
		catch (Exception e) 
		{
			
			// Show Error
			alert(e.toString());
		}
	}
	
	
	public void forgotPassword(View currentView) 
	{
		try 
		{
			// Init new Intent
			Intent launchWebView = new Intent(this, AtrafGirlsWebView.class);
			
			// Init Values
			AtrafWebView.screenTitle = "";
			AtrafWebView.url = forgotPswdURL;
			AtrafWebView.type = "forgot";
			
			
			
			// Start New Forgot Password Activity
			startActivity(launchWebView);
		} 
		catch (Exception e) 
		{
			
			// Show Error
			alert(e.toString());
		}
	}
	

	
	public void onStart() {
		super.onStart();
	}
	
	public void onStop() {
		super.onStop();
	}
	
}
