/*
 * Builds the JSON body of the password-change request: the command name, the auth head that
 * Command adds for the signed-in user, then the new password in Base64.
 */
package com.mivevex.finder.network;

import android.content.Context;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordCommand extends Command {

    private final String mNewPassword;

    // Authenticates with the password saved in prefs, which is the old one until this succeeds.
    public ChangePasswordCommand(Context ctx, String strNewPassword) {
        super(ctx);
        mNewPassword = strNewPassword;
    }

    @Override
    protected String makeRequestString() {
        JSONObject command = new JSONObject();
        try {
            command.put("cmd", "chgpasswd");
            appendAuthHeadWithUid(command);
            // NO_WRAP keeps the Base64 text on one line, so the JSON value carries no line breaks.
            command.put("newpassword", Base64.encodeToString(mNewPassword.getBytes(), Base64.NO_WRAP));
        } catch (JSONException excp) {
            excp.printStackTrace();
            // A failed put gives null rather than a partly built body.
            return null;
        }
        return command.toString();
    }
}
