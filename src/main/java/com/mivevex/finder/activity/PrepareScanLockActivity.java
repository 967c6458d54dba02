/*
 * Checks, when Next is tapped, that the phone has a Bluetooth adapter and that it is on, then
 * starts ScanLockActivity and finishes. With no adapter it shows a toast and stays. With Bluetooth
 * off it shows a dialog that can switch it on. Unlike the track flow, there is no location
 * permission or location service check.
 */
package com.mivevex.finder.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mivevex.finder.R;
import com.mivevex.finder.util.TrackLog;
import com.mivevex.finder.util.Utils;

public class PrepareScanLockActivity extends AppBaseActivity implements View.OnClickListener {

    private static final int MAKE_SURE_BLUETOOTH_ENABLE = 2;

    private static final String LOG_TAG = "PrepareScanActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_lockbind);
        findViewById(R.id.next).setOnClickListener(this);

        TrackLog.i(LOG_TAG, "PrepareScanActivity oncreate complete");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next:

                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // With no adapter the screen stays open and only the toast is shown.
                if (bluetoothAdapter == null) {
                    Utils.toastShowLong(this, "iTrack app found you phone that not support bluetooth4.0.");
                    return;
                }
                // Any state other than STATE_ON, including turning on, leads to the prompt, and
                // the user taps Next again later.
                if (bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
                    showPromptDialog(MAKE_SURE_BLUETOOTH_ENABLE);
                } else {
                    Intent scanActivity = new Intent(this, ScanLockActivity.class);
                    startActivity(scanActivity);
                    // Finishing keeps this screen out of the back stack after the scan starts.
                    finish();
                }
                break;
        }
    }

    /**
     * show a prompt dialog to user to open ble
     */
    private void showPromptDialog(int id) {
        // Only MAKE_SURE_BLUETOOTH_ENABLE shows a dialog; other ids do nothing.
        if (id == MAKE_SURE_BLUETOOTH_ENABLE) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.scan_bluetooth_off_hint_title);
            builder.setMessage(getString(R.string.scan_bluetooth_off_hint_desc));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothAdapter != null) {
                        // Turns Bluetooth on directly; the adapter is looked up again because the
                        // dialog outlives the click that opened it.
                        bluetoothAdapter.enable();
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        }
    }
}
