/*
 * Builds the JSON request that declares a device address lost or withdraws that declaration. The
 * request carries the owner's auth head, a channel id, the place as longitude and latitude, and
 * the lost time as text. All fields are final and set in the constructor, so one command holds one
 * fixed request.
 */
package com.mivevex.finder.network;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class LostDeclareCommand extends Command {

    private final String mAddress;
    private final int mDeclare;
    private final String mChannelID;
    private final double mLongitude;
    private final double mLatitude;
    /**
     * Kept as text and sent as given; this command does not parse or check it.
     */
    private final String mLostTime;

    public LostDeclareCommand(final Context ctx, final String address, final int declare,
                              final String channelID, final double longitude, final double latitude,
                              final String lostTime) {
        super(ctx);
        mAddress = address;
        mDeclare = declare;
        mChannelID = channelID;
        mLongitude = longitude;
        mLatitude = latitude;
        mLostTime = lostTime;
    }

    @Override
    protected String makeRequestString() {
        // declare 1 declares the address lost, 0 revokes it. A null channel id or lost time is
        // left out of the request.
        JSONObject command = new JSONObject();
        try {
            command.put("cmd", "declare");
            appendAuthHeadWithUid(command);
            command.put("losserid", mAddress);
            command.put("declare", mDeclare);
            command.put("channelid", mChannelID);
            // The server keys are "log" for longitude and "lat" for latitude, the same keys
            // FetchLostLocationCommand reads back from its answer.
            command.put("log", mLongitude);
            command.put("lat", mLatitude);
            command.put("losttime", mLostTime);
        } catch (JSONException excp) {
            excp.printStackTrace();
            return null;
        }
        return command.toString();
    }
}
