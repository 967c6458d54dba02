package com.mivevex.finder.network;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchLostLocationCommand extends Command {

    private final String mAddress;

    public FetchLostLocationCommand(final Context ctx, final String address) {
        super(ctx);
        mAddress = address;
    }

    public double getLatitude() {
        return TrackJsonObject.getDouble(mResultJson, "lat", 0.0);
    }

    public double getLongitude() {
        return TrackJsonObject.getDouble(mResultJson, "log", 0.0);
    }

    // When another phone last saw the device, in ms; -1 when the answer holds none.
    public long getLostTime() {
        return mResultJson == null ? -1 : mResultJson.optLong("foundtime", -1);
    }

    @Override
    protected String makeRequestString() {
        // Asks for the newest place where other phones saw the declared-lost address.
        JSONObject command = new JSONObject();
        try {
            command.put("cmd", "fetchlost");
            appendAuthHeadWithUid(command);
            command.put("losserid", mAddress);
        } catch (JSONException excp) {
            excp.printStackTrace();
            return null;
        }
        return command.toString();
    }
}
