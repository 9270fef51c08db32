// Stand-in for Google Play services Api: the token handed to GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public class Api {
}
