/*
 * Runs a camera screen that a Bluetooth LE tracker button can trigger. On creation it reads the
 * device address from the launching intent and asks the application's BluetoothLeService to put
 * that device into take-picture mode; on destruction it turns that mode off again. While the
 * screen is resumed, a broadcast receiver listens for the service's device-clicked action and asks
 * the hosted Camera2BasicFragment to take a picture, skipping the call when no fragment is set.
 */
package com.mivevex.finder.camera;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;

import com.mivevex.finder.R;
import com.mivevex.finder.TrackRApplication;
import com.mivevex.finder.service.BluetoothLeService;

public class CameraActivity extends Activity {

    private String mTrackDevAddress = null;
    private Camera2BasicFragment mCameraFragment = null;
    private BroadcastReceiver mTrackClickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothLeService.ACTION_DEVICE_CLICKED.equals(intent.getAction())) {
                if (mCameraFragment != null) {
                    mCameraFragment.takePicture();
                }
            }
        }
    };
    /**
     * Tracks whether the receiver is currently registered, so onPause unregisters only after
     * onResume registered it; unregistering an unregistered receiver throws
     * IllegalArgumentException.
     */
    private boolean mRegTrackClickRcv = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The address is null when the extra is absent. It is passed unchanged to
        // setTakePictureMode here and in onDestroy, so switching on and off targets the same
        // device.
        mTrackDevAddress = getIntent().getStringExtra(
                BluetoothLeService.INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS);
        TrackRApplication trackrApp = (TrackRApplication) getApplication();
        if (trackrApp != null) {
            BluetoothLeService bluetoothLeService = trackrApp.getBluetootLeService();
            if (bluetoothLeService != null) {
                bluetoothLeService.setTakePictureMode(mTrackDevAddress, true);
            }
        }
        setContentView(R.layout.activity_camera_21);
        // On recreation the fragment manager restores the fragment itself, so a new one is added
        // only on first creation; otherwise the restored one is taken.
        if (savedInstanceState == null) {
            mCameraFragment = Camera2BasicFragment.newInstance();
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, mCameraFragment)
                    .commit();
        } else {
            mCameraFragment = (Camera2BasicFragment) getFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mRegTrackClickRcv) {
            // Registering on resume and unregistering on pause means tracker clicks take pictures
            // only while this screen is in the foreground.
            registerReceiver(mTrackClickReceiver, new IntentFilter(BluetoothLeService.ACTION_DEVICE_CLICKED));
            mRegTrackClickRcv = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mRegTrackClickRcv) {
            unregisterReceiver(mTrackClickReceiver);
            mRegTrackClickRcv = false;
        }
    }

    @Override
    protected void onDestroy() {
        // Mirrors the setup in onCreate, with the same null checks on the application and service,
        // and runs before super.onDestroy.
        TrackRApplication trackrApp = (TrackRApplication) getApplication();
        if (trackrApp != null) {
            BluetoothLeService bluetoothLeService = trackrApp.getBluetootLeService();
            if (bluetoothLeService != null) {
                bluetoothLeService.setTakePictureMode(mTrackDevAddress, false);
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity and returns true to consume the key; every other key falls
        // through to the default handling.
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }
}
