// Stand-in for Google Play services base (com.google.android.gms:play-services-base), which no registry serves here.
// It holds only the members the app calls, written from those calls.
package com.google.android.gms.common;

import android.content.Context;

/**
 * Play services availability check; the stand-in push system is always there.
 */
public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
