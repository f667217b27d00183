/* Stand-in for Google Play services: not Google's code; only the members that the app calls. */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
