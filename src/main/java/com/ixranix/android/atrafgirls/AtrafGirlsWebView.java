/*
 * Web view activity for the girls variant, which sets the inherited flag before the base onCreate
 * runs.
 */
package com.ixranix.android.atrafgirls;

import android.os.Bundle;

import com.ixranix.android.atraf.AtrafWebView;

public class AtrafGirlsWebView extends AtrafWebView {
	
	public void onCreate(Bundle savedInstanceState) {
		
		ATRAF_GIRLS = true;
		
		super.onCreate(savedInstanceState);
	}
}
