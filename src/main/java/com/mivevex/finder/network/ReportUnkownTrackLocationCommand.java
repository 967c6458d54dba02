/*
 * Builds one report for any number of seen device addresses. They share a single place and a
 * single found time, so a batch of sightings costs one request.
 */
package com.mivevex.finder.network;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportUnkownTrackLocationCommand extends Command {

    private final ArrayList<String> mAddresses;
    private final Location mLocation;
    private final long mFoundTick;

    public ReportUnkownTrackLocationCommand(final Context ctx, final ArrayList<String> addresses,
                                            final Location location, final long foundTick) {
        super(ctx);
        mAddresses = addresses;
        mLocation = location;
        mFoundTick = foundTick;
    }

    @Override
    protected String makeRequestString() {
        // Reports where and when (ms) this phone saw devices that other users own.
        JSONObject command = new JSONObject();
        try {
            command.put("cmd", "report");
            appendAuthHeadWithUid(command);
            // new JSONArray(collection) takes the list's items as they are at build time; an empty
            // list gives an empty array.
            command.put("losserids", new JSONArray(mAddresses));
            // mLocation must be non-null, since its getters are called directly.
            command.put("log", mLocation.getLongitude());
            command.put("lat", mLocation.getLatitude());
            // Sent under the same "foundtime" key that FetchLostLocationCommand.getLostTime reads.
            command.put("foundtime", mFoundTick);
        } catch (JSONException excp) {
            excp.printStackTrace();
            return null;
        }
        return command.toString();
    }
}
