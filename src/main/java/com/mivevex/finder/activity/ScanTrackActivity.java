package com.mivevex.finder.activity;

import android.content.Intent;

import com.mivevex.finder.service.BluetoothLeService;

/**
 * Screen for adding a tag: the lock's scan screen scanning for tags (a tag asks for no password).
 * On success it hands the new tag to TrackREditActivity.
 */
public class ScanTrackActivity extends ScanLockActivity {

    @Override
    protected BluetoothLeService.DeviceType getScanDeviceType() {
        return BluetoothLeService.DeviceType.DEVICE_TRACKER;
    }

    @Override
    protected void startTrackEdit() {
        // Set before startActivity so that onPause leaves the pairing in place.
        mDeviceScanSuccess = true;
        Intent intent = new Intent(this, TrackREditActivity.class);
        intent.putExtra(LockerEditAcitvity.EXTRA_EDIT_NEW_TRACK, true);
        intent.putExtra(LockerEditAcitvity.BLUETOOTH_ADDRESS_BUNDLE_KEY, mBluetoothLeService.getAddingDeviceAddress());
        startActivity(intent);
        finish();
    }
}
