/*
 * Builds the JSON body of an alive request. The constructor captures the version, device id and
 * last known location, and makeRequestString writes them after a uid-based auth header. Fields
 * left unset keep their defaults: empty strings and a 0.0, 0.0 location.
 */
package com.mivevex.finder.network;

import android.content.Context;
import android.location.Location;

import com.mivevex.finder.TrackRApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class KeepAliveCommand extends Command {
    private String mVersion = "";
    private String mDeviceID = "";
    private double mLocationLog = 0.0;
    private double mLocationLat = 0.0;
    private String mCustomerID = "1";

    public KeepAliveCommand(Context ctx, String strEmail, String strVersion, String strDeviceID, Location loc) {
        super(ctx);
        // A null email skips all copying, so version and device id stay empty, the location stays
        // 0.0, 0.0 and the customer id stays "1".
        do {
            if (null == strEmail) {
                break;
            }
            if (null != strVersion) {
                mVersion = strVersion;
            }
            if (null != strDeviceID) {
                mDeviceID = strDeviceID;
            }
            if (null != loc) {
                mLocationLog = loc.getLongitude();
                mLocationLat = loc.getLatitude();
            }
            mCustomerID = String.valueOf(TrackRApplication.CUSTOMER_ID);
        } while (false);
    }

    protected String makeRequestString()  {
        String request = null;
        JSONObject command = new JSONObject();
        try{
            command.put("cmd", "alive");
            appendAuthHeadWithUid(command);
            command.put("version", mVersion);
            command.put("devid", mDeviceID);
            // Coordinates are put in as JSON numbers here, unlike LoginCommand, which sends them
            // as strings.
            command.put("log", mLocationLog);
            command.put("lat", mLocationLat);
        } catch(JSONException excp){
           excp.printStackTrace();
            return request;
        }
        request = command.toString();

        return request;
    }
}
