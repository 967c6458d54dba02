/*
 * Builds the account registration request. The constructor stores the email, password, customer id
 * and version and sets a 40-second timeout. makeRequestString adds an auth header without uid plus
 * the device locale and model. The two checks map the response code to "email activation needed"
 * and "account already exists".
 */
package com.mivevex.finder.network;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterCommand extends Command {
    private static final String LOG_TAG = "RegisterCommand";

    //register error
    private static final String RegisterErrNeedActive = "err1";
    private static final String RegisterErrExist = "err2";

    private final String mEmail;
    private final String  mVersion;
    private final String mCustomerID;
    private final String mNewPassword;

    public RegisterCommand(Context ctx, String strEmail, String passwd, String customerid,
                           String strVersion) {
        // Passes an empty second argument to the Command constructor, as SendPassowdCommand does.
        super(ctx, "");
        mEmail = strEmail;
        mCustomerID = customerid;
        mVersion = strVersion;
        mNewPassword = passwd;
        do {
            setHttpReqTimeoutMS(40000);
        } while (false);
    }

    protected String makeRequestString() {
        String request = null;
        JSONObject command = new JSONObject();
        do {
            try{
                command.put("cmd", "reg");
                appendAuthHeadWithoutUid(command, null);
                command.put("type", "1");
                command.put("user", mEmail);
                // The password is Base64-encoded from its default-charset bytes with no line
                // breaks, so "abc" becomes "YWJj". A null password throws NullPointerException out
                // of this method.
                command.put("newpassword", Base64.encodeToString(mNewPassword.getBytes(), Base64.NO_WRAP));
                command.put("version", mVersion);
                // Country and language come from the default locale at the moment the request is
                // built, not when the command is constructed.
                String strCountry = Locale.getDefault().getCountry();
                command.put("country", strCountry);
                String strLanguage = Locale.getDefault().getLanguage();
                command.put("language", strLanguage);

                // Model and OS release are joined by a comma, as "MODEL,RELEASE".
                String strModel = android.os.Build.MODEL + "," + Build.VERSION.RELEASE;
                command.put("model", strModel);
                // salesid goes in as the number 1, not a string.
                command.put("salesid", 1);
            } catch(JSONException excp) {
                excp.printStackTrace();
                break;
            }
            request = command.toString();
        } while (false);
        return request;
    }

    public boolean isRegisterNeedActiveEmail() {
        return Command.ERR_RSP_NEED_EMAIL_ACTIVE == getResponseResult();
    }

    public boolean isRegisterUserExist() {
        return Command.ERR_RSP_ACCOUNT_EXIST == getResponseResult();
    }
}
