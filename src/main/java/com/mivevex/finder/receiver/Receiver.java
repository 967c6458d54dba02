/*
 * Handles broadcasts that may start the Bluetooth LE monitoring service. The repeat-alarm action
 * starts it with no checks. Any other action starts it only when the user log is valid, the device
 * has Bluetooth LE, and the version saved under "lastVersion" in the "count" preferences matches
 * the installed version name. Before starting, a user whose track info is not yet initialised is
 * logged in directly.
 */
package com.mivevex.finder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.service.BluetoothLeService;
import com.mivevex.finder.util.TrackLog;
import com.mivevex.finder.util.Utils;

public class Receiver extends BroadcastReceiver {
    private static final String LOG_TAG = "AppReceiver";
    public static final String REPEAT_BROADCAST_RECEIVER_ACTION = "com.mivevex.app.ACTION_REPEAT_ALARM_SERVICE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Calling equals on the constant keeps a null action from throwing, so a null action falls
        // to the else branch.
        if (REPEAT_BROADCAST_RECEIVER_ACTION.equals(action)) {
            startBluetoothMonitor(context);
        } else {
            PrefsManager prefMgr = PrefsManager.singleInstance(context);
            if(prefMgr.validUserLog()) {
                String strVersion = Utils.getPacketVersion(context);
                if (strVersion == null) {
                    strVersion = "VersionFailed";
                }

                TrackLog.e(LOG_TAG, String.format("Application is start Launched by AppReceive(version:%s, action:%s)", strVersion, action));
                String lastVersion = context.getSharedPreferences("count", Context.MODE_PRIVATE).getString("lastVersion", "");
                // This fallback stays if the package lookup throws NameNotFoundException, so the
                // comparison below then uses "1.0".
                String currentVersion = "1.0";

                try {
                    PackageManager packageManager = context.getPackageManager();
                    PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

                    boolean hasBluetoothLe = packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

                    // Without Bluetooth LE the receiver returns before the version check, so
                    // neither the login nor the service start happens.
                    if (!hasBluetoothLe) {
                        return;
                    }

                    currentVersion = packageInfo.versionName;

                } catch (PackageManager.NameNotFoundException e) {
                    TrackLog.e(LOG_TAG, "Version is not found for this app" + e.getMessage());
                }
                //只有已记录的版本与当前版本一致时才启动
                if (lastVersion.equals(currentVersion)) {
                    // Login happens only when track info is not initialised; later broadcasts skip
                    // it and only start the service again.
                    if(!prefMgr.isTrackInfoInited()) {
                        prefMgr.loginDirectUser();
                        TrackLog.v(LOG_TAG, "Init track info success, and login directly");
                    } else {
                        TrackLog.v(LOG_TAG, "app is already started, now send timer callback");
                    }
                    startBluetoothMonitor(context);
                }
            }
        }
    }

    private void startBluetoothMonitor(Context context) {
        // Every start request from this receiver carries INTENT_EXTRA_DATA set to true, whether it
        // comes from the alarm path or the version-checked path.
        Intent i = new Intent(context, BluetoothLeService.class);
        i.putExtra(BluetoothLeService.INTENT_EXTRA_DATA, true);
        context.startService(i);
    }
}
