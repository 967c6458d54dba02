/*
 * Builds the picture-upload request. It reads the named file from app storage as Base64 through
 * CsstSHImageData, then sends it with the device address and picture id under the owner's auth
 * head.
 */
package com.mivevex.finder.network;

import android.content.Context;

import com.mivevex.finder.util.CsstSHImageData;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateTrackImageCommand extends Command {

    private final String mAddress;
    private final int mPicID;
    private final String mFileName;

    public UpdateTrackImageCommand(final Context ctx, final String address, final int picID, final String fileName) {
        super(ctx);
        mAddress = address;
        mPicID = picID;
        mFileName = fileName;
    }

    @Override
    protected String makeRequestString() {
        // Sends the picture ID with the stored picture in Base64, empty when the device has none
        // (its default picture).
        String strPicture = CsstSHImageData.shareInstance().getIconImageString(mFileName);
        JSONObject command = new JSONObject();
        try {
            command.put("cmd", "uploadpic");
            appendAuthHeadWithUid(command);
            command.put("losserid", mAddress);
            command.put("picid", mPicID);
            command.put("pic", strPicture == null ? "" : strPicture);
        } catch (JSONException excp) {
            excp.printStackTrace();
            return null;
        }
        return command.toString();
    }
}
