package com.mivevex.finder.util;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.mivevex.finder.activity.AmapActivity;
import com.mivevex.finder.activity.GoogleMapActivity;

public class LocUtils {
    private static final String LOG_TAG = "LocUtils";

    /**
     * Returns null when the coordinates are not valid (see Utils.isLocationValid: 0,0 or out of
     * range).
     */
    public static Location convertLocation(double log, double lat) {
        if (!Utils.isLocationValid(log, lat)) {
            return null;
        }
        Location loc = new Location(LocationManager.NETWORK_PROVIDER);
        loc.setLongitude(log);
        loc.setLatitude(lat);
        return loc;
    }

    /**
     * Shows one device on a map: the Google map when Play services are available, the AMap
     * otherwise.
     */
    public static void viewLocation(Activity activity, String strMacAddress) {
        int rc = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        Intent intent;
        if (rc == ConnectionResult.SUCCESS) {
            intent = new Intent(activity, GoogleMapActivity.class);
        } else {
            intent = new Intent(activity, AmapActivity.class);
        }
        intent.putExtra("device_address", strMacAddress);
        activity.startActivity(intent);
    }

    /**
     * Reads "geo:lat,lon" (anything after ';' or '?' is ignored). Returns null when the URI
     * cannot be read or the location is not valid.
     */
    public static Location parseLocationUri(Uri uri) {
        if (uri == null || !"geo".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        String strPart = uri.getSchemeSpecificPart();
        if (strPart == null) {
            return null;
        }
        strPart = strPart.split("[;?]", 2)[0];
        String[] coords = strPart.split(",");
        if (coords.length < 2) {
            return null;
        }
        try {
            double lat = Double.parseDouble(coords[0].trim());
            double log = Double.parseDouble(coords[1].trim());
            return convertLocation(log, lat);
        } catch (NumberFormatException e) {
            TrackLog.e(LOG_TAG, "Unreadable location uri:" + uri);
            return null;
        }
    }
}
