/*
 * Builds the JSON request asking the server to delete one device binding, holding the "delete"
 * cmd, the auth head with uid, and the given address under "losserid".
 */
package com.mivevex.finder.network;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class UnbindCommand extends Command {

    private final String mAddress;

    public UnbindCommand(final Context ctx, final String address) {
        super(ctx);
        mAddress = address;
    }

    @Override
    protected String makeRequestString() {
        JSONObject command = new JSONObject();
        try {
            command.put("cmd", "delete");
            appendAuthHeadWithUid(command);
            command.put("losserid", mAddress);
        } catch (JSONException excp) {
            excp.printStackTrace();
            // On any JSON failure the method returns null instead of a partial request.
            return null;
        }
        return command.toString();
    }
}
