/*
 * Girls-variant push service: the constructor sets the inherited flag and registers itself as
 * listener. newIntent returns an Intent that targets AtrafGirlsMain.
 */
package com.ixranix.android.atrafgirls;

import android.content.Context;
import android.content.Intent;

public class GCMIntentService extends com.ixranix.android.atraf.GCMIntentService implements com.ixranix.android.atraf.GCMIntentService.GirlsListener {
	
	public GCMIntentService()
	{
		ATRAF_GIRLS = true;
		gListener = this;
	}
	
	public Intent newIntent(Context context)
	{
		return new Intent(context, AtrafGirlsMain.class);
	}
}
