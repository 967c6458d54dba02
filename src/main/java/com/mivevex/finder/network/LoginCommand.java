/*
 * Builds the login request and interprets its answer. The constructor copies the email, version,
 * device id and location and sets a 30-second timeout, and makeRequestString produces JSON with an
 * auth header built from the email. After the exchange, getUid and the boolean checks read the
 * parsed result and result code held in the Command base fields.
 */
package com.mivevex.finder.network;

import android.content.Context;
import android.location.Location;

import com.mivevex.finder.TrackRApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginCommand extends Command {
    private static final String LOG_TAG = "LoginCommand";

    private static final String UNREGISTERED_EMAIL = "err1";
    private static final String INVALIDATE_PASS = "err2";
    private static final String ACCOUNT_INACTIVIED = "err3";
    private static final String VERSION_TO_LOW = "err4";

    private String mEmail;
    private String mVersion = "";
    private String mDeviceID = "";
    private double mLocationLog = 0.0;
    private double mLocationLat = 0.0;
    private String mCustomerID = "1";

    public LoginCommand(Context context, String email, String strVersion, String strDeviceID, Location loc) {
        super(context);
        // With a null email nothing is copied and the timeout is not set, so mEmail stays null and
        // the base timeout applies.
        do {
            if (null == email) {
                break;
            }
            mEmail = email;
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
            do {
                setHttpReqTimeoutMS(30000);
            } while (false);
        } while (false);
    }

    /**
     * Reads uid from the parsed response, with -1 passed as the fallback to
     * TrackJsonObject.getInt.
     */
    public int getUid() {
        return TrackJsonObject.getInt(mResultJson, "uid", -1);
    }

    @Override
    protected String makeRequestString() {
        String request = null;
        JSONObject command = new JSONObject();
        do {
            try {
                command.put("cmd", "login");
                appendAuthHeadWithoutUid(command, mEmail);
                command.put("user", mEmail);
                command.put("version", mVersion);
                command.put("devid", mDeviceID);
                // Coordinates are sent as strings, so a longitude of 12.5 becomes "12.5".
                command.put("log", String.valueOf(mLocationLog));
                command.put("lat", String.valueOf(mLocationLat));
                // Sent as the string "1", not as a number or boolean.
                command.put("activelogin", "1");
            } catch (JSONException excp) {
                excp.printStackTrace();
                // Breaking out leaves request null, so no partial JSON is returned.
                break;
            }
            request = command.toString();
        } while (false);
        return request;
    }

    public boolean unregisteredEmail() {
        return mCommandExecResult == Command.ERR_RSP_ACCOUNT_NOT_EXIST;
    }

    public boolean inActiveAccount() {
        return mCommandExecResult == Command.ERR_RSP_ACCOUNT_NOT_ACTIVE;
    }

    /**
     * Requires both the success code and a uid in the response. A success answer whose uid reads
     * as -1 still counts as a failure.
     */
    @Override
    public boolean success() {
        return (Command.ERR_RSP_SUCCESS == getResponseResult()) && (-1 != getUid());
    }

    public boolean isVersionToLow() {
        return mCommandExecResult == Command.ERR_RSP_VER_TOO_LOW;
    }
}
