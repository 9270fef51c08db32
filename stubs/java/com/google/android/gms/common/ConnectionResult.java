// Stand-in for Google Play services ConnectionResult: the type the connection-failed callback
// takes. Nothing here ever fails to connect, so it carries nothing.
package com.google.android.gms.common;

public class ConnectionResult {
}
