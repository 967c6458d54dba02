/*
 * Gates the start of ScanTrackActivity on what a Bluetooth scan needs. When Utils.isMPhone is
 * true, that means the coarse location permission, location service on as reported by
 * TrackLocationMgr, and Bluetooth on; otherwise Next goes straight to the scan. Each tap on Next
 * checks these in that order and stops at the first one missing, requesting the permission or
 * showing a dialog to fix it, so the user taps Next again afterwards. onRequestPermissionsResult
 * stores the answer in mGrantPermission.
 */
package com.mivevex.finder.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.mivevex.finder.R;
import com.mivevex.finder.service.TrackLocationMgr;
import com.mivevex.finder.util.TrackLog;
import com.mivevex.finder.util.Utils;

public class PrepareScanActivity extends AppBaseActivity implements View.OnClickListener {
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int APP_NEED_LOCATION_POS = 18;
    private static final int MAKE_SURE_BLUETOOTH_ENABLE = 2;
    private static final int MAKE_SURE_LOCATION_ENABLE = 3;
    /**
     * True once the user has granted the permission in this activity instance; either this or
     * Utils.isLocationPermission lets Next go past the permission step.
     */
    private boolean mGrantPermission = false;

    private static final String LOG_TAG = "PrepareScanActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_bind);
        findViewById(R.id.next).setOnClickListener(this);

        TrackLog.i(LOG_TAG, "PrepareScanActivity oncreate complete");
    }

    @Override
    public void onClick(View v) {
        boolean bAllowedStartScan = false;
        switch (v.getId()) {
            case R.id.next:
                if (Utils.isMPhone()) {
                    // The request is asynchronous: this tap ends here, and the answer is handled
                    // in onRequestPermissionsResult.
                    if (!Utils.isLocationPermission(this) && !mGrantPermission) {
                        // Need request
                        ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION}, APP_NEED_LOCATION_POS);

                        // The rationale check is true after an earlier denial, so the toast
                        // explains why the permission is needed.
                        if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)){
                            Utils.toastShowLong(this, R.string.location_permit_needed_for_ble);
                        }

                    } else {
                        TrackLocationMgr trackLocationMgr = TrackLocationMgr.shareMgr(this);
                        if (!trackLocationMgr.getLocationAvailable()) {
                            showPromptDialog(MAKE_SURE_LOCATION_ENABLE);
                            // Leaves the switch, so no scan starts and Bluetooth is not checked
                            // until the next tap.
                            break;
                        }


                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        if (bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
                            showPromptDialog(MAKE_SURE_BLUETOOTH_ENABLE);
                        } else {
                            bAllowedStartScan = true;
                        }
                    }
                } else {
                    bAllowedStartScan = true;
                }

                if(bAllowedStartScan) {
                    Intent scanActivity = new Intent(this, ScanTrackActivity.class);
                    startActivity(scanActivity);
                    // Finishing removes this screen, so Back from the scan does not return here.
                    finish();
                }

                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == APP_NEED_LOCATION_POS) {
            // An empty result means the request was cancelled
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                mGrantPermission = false;
                Utils.toastShowLong(this, R.string.location_permit_needed_for_ble_dis_allowed);
            }else{
                mGrantPermission = true;
            }
        }
    }

    /**
     * Builds one of two dialogs from the MAKE_SURE_ ids; any other id shows nothing.
     */
    private void showPromptDialog(int id) {
        if (id == MAKE_SURE_BLUETOOTH_ENABLE) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.scan_bluetooth_off_hint_title);
            builder.setMessage(getString(R.string.scan_bluetooth_off_hint_desc));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothAdapter != null) {
                        // OK turns Bluetooth on directly; the user then taps Next again to
                        // proceed.
                        bluetoothAdapter.enable();
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        } else if (id == MAKE_SURE_LOCATION_ENABLE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.CONFIRM_DLG_TITLE);
            builder.setMessage(getString(R.string.location_permit_needed_for_ble));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK opens the system location settings so the user can switch location on.
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            });

            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        }
    }
}
