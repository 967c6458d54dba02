/*
 * Receives push-service callbacks and turns server messages into local broadcasts. onBind stores
 * the push channel ID in preferences when it differs from the saved one. onMessage parses the
 * message as JSON, reads its msgtype and dispatches on it. "found" forwards the reported location
 * and time to the Bluetooth service, "scan" broadcasts a request to scan a given address, and
 * "logout" sets a static flag and broadcasts a logout request. The unbind and tag callbacks are
 * empty, and the notification callbacks only log.
 */
package com.mivevex.finder.receiver;

import android.content.Context;
import android.content.Intent;

import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.service.BluetoothLeService;
import com.mivevex.finder.util.KeepAliveWithSrv;
import com.mivevex.finder.util.TrackLog;
import com.mivevex.finder.util.Utils;
import com.baidu.android.pushservice.PushMessageReceiver;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackPushMsgRcvr extends PushMessageReceiver {
    public static final String LOG_TAG = "TrackPushMsgRcv";
    /**
     * Static so other components can read it; it is set to true on a logout push and is never
     * reset in this class.
     */
    public static boolean msRcvLogoutPushMsg = false;
    /**
     * Assigned only in onBind.
     */
    private PrefsManager mPrefMgr = null;
    private String mAppVersion = null;
    //定义一个推送消息的类型标识。
    public static final String MSG_TRACK_FOUND_BY_OTHER = "found";
    public static final String MSG_TRACK_START_SCAN = "scan";
    public static final String MSG_TRACK_USR_LOGOUT = "logout";

    @Override
    public void onBind(Context context, int errorCode, String appid, String userId,
                       String channelId, String requestId) {
        mPrefMgr = PrefsManager.singleInstance(context);
        String strCurrUsrChannID = mPrefMgr.getPushUserChannID();

        // A null saved ID counts as different, so the first bind always stores the channel ID,
        // while an identical ID skips the write.
        if(strCurrUsrChannID == null || !strCurrUsrChannID.equals(channelId)) {
            mPrefMgr.savePushUserChannID(channelId);
        }
    }

    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
    }

    @Override
    public void onSetTags(Context context, int errorCode, List<String> sucTags,
                          List<String> failTags, String requestId) {
    }

    @Override
    public void onDelTags(Context context, int errorCode, List<String> sucTags,
                          List<String> failTags, String requestId) {
    }

    @Override
    public void onListTags(Context context, int errorCode, List<String> tags,
                           String requestId) {
    }

    @Override
    public void onMessage(Context context, String message,
                          String customContentString) {
        try {
            if ((message != null) && !message.isEmpty()) {
                JSONObject customJson = new JSONObject(message);
                // isNull is true both for a missing key and for JSON null, so a message without a
                // type is ignored without logging.
                if (!customJson.isNull("msgtype")) {
                    String strMsgType = customJson.getString("msgtype");
                    if (strMsgType.equals(MSG_TRACK_FOUND_BY_OTHER)) {
                        // Only "M" is guarded; "T", "L" and "A" are read with getString, which
                        // throws JSONException when a key is missing, and the catch below logs
                        // that as a parse error.
                        if (!customJson.isNull("M")) {
                            String strMacAddress = customJson.getString("M");
                            String strFindTime = customJson.getString("T");
                            String strLog = customJson.getString("L");
                            String strLat = customJson.getString("A");
                            TrackLog.e(LOG_TAG, "Rcv found push message for mac:" + strMacAddress);

                            sendTrackFound2BlueSrv(context, strMacAddress, strLog, strLat, strFindTime);
                        }
                    } else if(strMsgType.equals(MSG_TRACK_START_SCAN)){
                        //广播通知开始扫描该设备
                        String strMacAddress = customJson.getString("M");
                        // The address travels under the same Bluetooth address extra key that the
                        // found notification uses.
                        Intent intent = new Intent(BluetoothLeService.ACTION_RCV_SCAN_OTH_TRACK_NTF);
                        intent.putExtra(BluetoothLeService.INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS, strMacAddress);
                        context.sendBroadcast(intent);

                        TrackLog.e(LOG_TAG, "Start scan for mac:" + strMacAddress);
                    } else if(strMsgType.equals(MSG_TRACK_USR_LOGOUT)) {
                        //广播通知需要登出
                        msRcvLogoutPushMsg = true;
                        Intent intLogout = new Intent(KeepAliveWithSrv.ACTION_NEED_LOGOUT_WITH_OLD);
                        intLogout.putExtra(KeepAliveWithSrv.LOGOUT_PARA, true);
                        context.sendBroadcast(intLogout);
                        TrackLog.e(LOG_TAG, "Receive logout message from Srv");
                    }
                }
            }
        } catch (JSONException | NumberFormatException e) {
            TrackLog.e(LOG_TAG, "Parse error");
        }
    }

    private void sendTrackFound2BlueSrv(Context ctx, String strMac, String strLog, String strLat, String strFoundTime) {
        Intent intFound = new Intent(BluetoothLeService.ACTION_RCV_OTH_FOUND_NTF);
        // Setting the package limits delivery of the found notice to this application.
        intFound.setPackage(ctx.getPackageName());
        // Parsing runs before the time check, so malformed coordinates throw to onMessage even
        // when no broadcast would be sent; for example "116.3" becomes 116.3f, while "abc" throws.
        float fLog = Float.parseFloat(strLog);
        float fLat = Float.parseFloat(strLat);

        // Only a non-null time leads to a broadcast. The time string is converted to a long by
        // Utils and sent as INTENT_EXTRA_DATA, while longitude and latitude go in DATA1 and DATA2.
        if((strFoundTime != null)) {
            long nFoundTime = Utils.convertTimeStrToLongTime(strFoundTime);
            intFound.putExtra(BluetoothLeService.INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS, strMac);
            intFound.putExtra(BluetoothLeService.INTENT_EXTRA_DATA1, fLog);
            intFound.putExtra(BluetoothLeService.INTENT_EXTRA_DATA2, fLat);
            intFound.putExtra(BluetoothLeService.INTENT_EXTRA_DATA, nFoundTime);
            ctx.sendBroadcast(intFound);
        }
    }

    @Override
    public void onNotificationClicked(Context context, String title,
                                      String description, String customContent) {
        // Title, description and custom content are concatenated and only logged; the click is not
        // otherwise handled.
        String strNotification = title + description + customContent;
        TrackLog.e(LOG_TAG, "Version is not found for this app" + strNotification);
    }

    @Override
    public void onNotificationArrived(Context context, String title,
                                      String description, String customContent) {
        // As with a click, the arrival of a notification is only logged.
        String strNotification = title + description + customContent;
        TrackLog.e(LOG_TAG, "Version is not found for this app" + strNotification);
    }
}
