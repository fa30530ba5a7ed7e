// Stand-in for Google Play services base (com.google.android.gms:play-services-base), which no registry serves here.
// It holds only the members the app calls, written from those calls.
package com.google.android.gms.common;

/**
 * Result codes of the Play services check.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
