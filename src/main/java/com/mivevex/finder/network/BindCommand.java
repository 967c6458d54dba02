/*
 * Sends a bind request for one device. makeRequestString builds a JSON object holding the bind
 * command, the auth head from the Command base, and the device's address, name and type, then
 * returns its text.
 */
package com.mivevex.finder.network;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class BindCommand extends Command {

    private final String mName;
    private final String mAddress;
    private final String mType;

    public BindCommand(final Context ctx, final String name, final String address, final String type) {
        super(ctx);
        mName = name;
        mAddress = address;
        mType = type;
    }

    @Override
    protected String makeRequestString() {
        // Binds the address (or renames it when already bound) with its name and type.
        JSONObject command = new JSONObject();
        try {
            command.put("cmd", "bind");
            appendAuthHeadWithUid(command);
            command.put("losserid", mAddress);
            command.put("name", mName);
            command.put("type", mType);
        } catch (JSONException excp) {
            excp.printStackTrace();
            // On a JSON error no request text is returned.
            return null;
        }
        return command.toString();
    }
}
