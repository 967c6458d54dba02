/*
 * Builds the request that asks the server to email a password for an account. The body carries
 * only the email after an auth header without uid, and the timeout is 35 seconds. Two checks on
 * the response code report a missing account and a failed email send.
 */
package com.mivevex.finder.network;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class SendPassowdCommand extends Command {
    private static final String LOG_TAG = "SendPassowdCommand";

    private static final int EMAIL_PASSWORD_TIMEOUT = 35000;

    private final String mEmail;

    public SendPassowdCommand(Context context, String strEmail) {
        super(context, "");
        mEmail = strEmail;
        do {
            // EMAIL_PASSWORD_TIMEOUT is in milliseconds, so this sets 35 seconds.
            setHttpReqTimeoutMS(EMAIL_PASSWORD_TIMEOUT);
        } while (false);
    }

    public boolean accountNotExist() {
        return Command.ERR_RSP_ACCOUNT_NOT_EXIST == getResponseResult();
    }

    public boolean sendEmailFailed() {
        return Command.ERR_RSP_SEND_EMAIL_FAILED == getResponseResult();
    }

    /**
     * Returns null when the JSON cannot be built, rather than a partial body.
     */
    protected String makeRequestString() {
        String request = null;
        JSONObject command = new JSONObject();
        do{
            try{
                command.put("cmd", "getpasswd");
                appendAuthHeadWithoutUid(command, null);
                command.put("user", mEmail);
            } catch(JSONException excp) {
                excp.printStackTrace();
                break;
            }
            request = command.toString();
        } while (false);
        return request;
    }
}
