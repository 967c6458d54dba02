package com.mivevex.finder.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevex.finder.R;
import com.mivevex.finder.camera.CameraActivity;
import com.mivevex.finder.fragment.TrackRSecondFragment;
import com.mivevex.finder.model.TrackR;
import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.service.BluetoothLeService;
import com.mivevex.finder.service.TIBLEPerperal;
import com.mivevex.finder.util.CsstSHImageData;
import com.mivevex.finder.util.LocUtils;
import com.mivevex.finder.util.TrackLog;
import com.mivevex.finder.util.Utils;

/**
 * 标签设备的主界面：状态、响铃、定位、声明丢失/取消声明、遥控拍照，下方为报警设置(TrackRSecondFragment)
 */
public class TrackRMainActivity extends AppBaseActivity implements View.OnClickListener,
        TrackRSecondFragment.OnFragmentInteractionListener {

    public static final String BLUETOOTH_ADDRESS_BUNDLE_KEY = "bluetooth_address_key";
    private static final int MSG_RESET_RING_STATE = 1;
    private static final int TIME_RINGING_STATE_KEEP = 20 * 1000;
    private static final int APP_NEED_TAKE_PHOTO_RSLT = 19;
    private static final int REQUEST_CODE_DETAILS = 0;

    private String LOG_TAG = "TrackRMainActivity";
    private String mBluetoothDeviceAddress;
    private PrefsManager mPrefsManager;
    private BluetoothLeService mBluetoothLeService;
    private TrackR mTrack;
    private boolean mRinging = false;
    private boolean mReceiverRegistered = false;

    private ImageView mTrackImage;
    private TextView mTrackStatusView;
    private TextView mTrackHintInfoView;
    private Button mRingButton;
    private Button mLostButton;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_RESET_RING_STATE) {
                showRingState(false);
            }
        }
    };

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            LOG_TAG = LOG_TAG + mBluetoothLeService.getTrackName(mBluetoothDeviceAddress);
            if (mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)) {
                mBluetoothLeService.startReadBattery(mBluetoothDeviceAddress);
            }
            updateTrackStateUi();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!mBluetoothDeviceAddress.equals(intent.getStringExtra(BluetoothLeService.INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS))) {
                return;
            }
            if (BluetoothLeService.ACTION_BATTERY_LEVEL_READ.equals(action)) {
                invalidateOptionsMenu();
            } else if (BluetoothLeService.ACTION_DEVICE_RING_COMMAND_WRITE_DONE.equals(action)) {
                showRingState(true);
                mHandler.sendEmptyMessageDelayed(MSG_RESET_RING_STATE, TIME_RINGING_STATE_KEEP);
            } else if (BluetoothLeService.ACTION_TRACK_CONN_STATUS_CHG.equals(action)) {
                int nTrackState = intent.getIntExtra(BluetoothLeService.INTENT_EXTRA_DATA, 0);
                TrackLog.i(LOG_TAG, mBluetoothDeviceAddress + " receive conn changed:" + nTrackState);
                // Status 8: the track was removed.
                if (nTrackState == TIBLEPerperal.EUser_Track_Removed) {
                    finish();
                } else {
                    if (nTrackState == TIBLEPerperal.EUser_Track_Connected && mBluetoothLeService != null) {
                        mBluetoothLeService.startReadBattery(mBluetoothDeviceAddress);
                    } else {
                        showRingState(false);
                    }
                    updateTrackStateUi();
                }
            } else if (BluetoothLeService.ACTION_DEVICE_DECLARE_LOST_CMP.equals(action)) {
                updateTrackStateUi();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBluetoothDeviceAddress = getIntent().getStringExtra(BLUETOOTH_ADDRESS_BUNDLE_KEY);
        if (TextUtils.isEmpty(mBluetoothDeviceAddress)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_track_main);
        mPrefsManager = PrefsManager.singleInstance(getApplicationContext());

        mTrackImage = (ImageView) findViewById(R.id.track_main_photo);
        mTrackStatusView = (TextView) findViewById(R.id.track_main_status);
        mTrackHintInfoView = (TextView) findViewById(R.id.track_main_hint);
        mRingButton = (Button) findViewById(R.id.track_main_ring);
        mLostButton = (Button) findViewById(R.id.track_main_lost);
        mRingButton.setOnClickListener(this);
        mLostButton.setOnClickListener(this);
        findViewById(R.id.track_main_locate).setOnClickListener(this);
        findViewById(R.id.track_main_camera).setOnClickListener(this);

        // The fragment reads its settings by address, so the address is set before its view.
        TrackRSecondFragment fragment = (TrackRSecondFragment) getSupportFragmentManager()
                .findFragmentById(R.id.track_main_fragment);
        if (fragment == null) {
            fragment = TrackRSecondFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.track_main_fragment, fragment).commit();
        }
        fragment.mDeviceAddress = mBluetoothDeviceAddress;

        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        TrackLog.i(LOG_TAG, mBluetoothDeviceAddress + ":onCreate complete");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBluetoothLeService != null) {
            unbindService(mServiceConnection);
        }
        TrackLog.i(LOG_TAG, mBluetoothDeviceAddress + ":onDestroy complete");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Back from the camera: the tag's button no longer takes pictures.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.setTakePictureMode(mBluetoothDeviceAddress, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (updateTrackStateUi() && !mReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothLeService.ACTION_TRACK_CONN_STATUS_CHG);
            filter.addAction(BluetoothLeService.ACTION_DEVICE_RING_COMMAND_WRITE_DONE);
            filter.addAction(BluetoothLeService.ACTION_BATTERY_LEVEL_READ);
            filter.addAction(BluetoothLeService.ACTION_DEVICE_DECLARE_LOST_CMP);
            registerReceiver(mGattUpdateReceiver, filter);
            mReceiverRegistered = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mReceiverRegistered) {
            unregisterReceiver(mGattUpdateReceiver);
            mReceiverRegistered = false;
        }
    }

    @Override
    protected void onStop() {
        // Leaving the screen stops a ringing tag.
        if (mRinging && isGattConnected()) {
            mBluetoothLeService.ringTrackR(mBluetoothDeviceAddress, false);
        }
        showRingState(false);
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.track_r, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int batteryLevel = mBluetoothLeService != null ? mBluetoothLeService.getBatteryLevel(mBluetoothDeviceAddress) : 0;
        int level = batteryLevel >= 75 ? 4 : batteryLevel >= 50 ? 3 : batteryLevel >= 25 ? 2 : 1;
        int[] icons = isGattConnected()
                ? new int[]{R.drawable.battery_1, R.drawable.battery_2, R.drawable.battery_3, R.drawable.battery_4}
                : new int[]{R.drawable.battery_dis_1, R.drawable.battery_dis_2, R.drawable.battery_dis_3, R.drawable.battery_dis_4};
        // R.menu.track_r has the battery item first.
        menu.getItem(0).setIcon(icons[level - 1]);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reloads the track; finishes when it no longer exists.
     */
    private boolean updateTrackStateUi() {
        mTrack = mPrefsManager.getTrack(mBluetoothDeviceAddress);
        if (mTrack == null) {
            TrackLog.e(LOG_TAG, mBluetoothDeviceAddress + ": track not exist, now finish activity");
            finish();
            return false;
        }
        setTitle(mTrack.getTrackName());
        Bitmap bitmap = CsstSHImageData.shareInstance().getIconBitmap(mPrefsManager.getPicFileName(mBluetoothDeviceAddress));
        if (bitmap != null) {
            mTrackImage.setImageBitmap(bitmap);
        } else {
            mTrackImage.setImageResource(mTrack.getDefaultTrackDrawID());
        }

        // Without a service the track counts as disconnected (3).
        int nStatus = mBluetoothLeService != null ? mBluetoothLeService.getTrackStatus(mBluetoothDeviceAddress) : TIBLEPerperal.EUser_Track_Disconnected;
        mTrackStatusView.setText(Utils.getTrackStatusText(this, nStatus));
        mTrackStatusView.setTextColor(nStatus == TIBLEPerperal.EUser_Track_Connected || nStatus == TIBLEPerperal.EUser_Track_Connecting ? Color.GREEN : Color.RED);
        String strHint = "";
        long foundTime = mPrefsManager.getLastTimeFoundByOthers(mBluetoothDeviceAddress);
        long lostTime = mPrefsManager.getLastLostTime(mBluetoothDeviceAddress);
        if (nStatus == TIBLEPerperal.EUser_Track_DeclareLost && foundTime != -1
                && Utils.isLocationValid(mPrefsManager.getLastLostLocation(mBluetoothDeviceAddress))) {
            strHint = getString(R.string.your_track_is_found_by_others_at, mTrack.getTrackName(),
                    Utils.convertTimeStampToLiteral(foundTime)) + getString(R.string.other_found_position_hint);
        } else if (nStatus != TIBLEPerperal.EUser_Track_Connected && nStatus != TIBLEPerperal.EUser_Track_Connecting && lostTime != -1) {
            strHint = getString(nStatus == TIBLEPerperal.EUser_Track_Closed ? R.string.turnoff_itrack_at_format : R.string.lost_at,
                    Utils.convertTimeStampToLiteral(lostTime));
        }
        mTrackHintInfoView.setText(strHint);
        mLostButton.setText(mPrefsManager.isDeclaredLost(mBluetoothDeviceAddress)
                ? R.string.revoke_statement : R.string.declare_lost);
        invalidateOptionsMenu();
        return true;
    }

    private void showRingState(boolean bRinging) {
        mRinging = bRinging;
        if (!bRinging) {
            mHandler.removeMessages(MSG_RESET_RING_STATE);
        }
        if (mRingButton != null) {
            mRingButton.setText(bRinging ? R.string.ringstop : R.string.Ring_button);
        }
    }

    private boolean isGattConnected() {
        return mBluetoothLeService != null && mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress);
    }

    @Override
    public void onClick(View v) {
        if (mBluetoothLeService == null) {
            TrackLog.w(LOG_TAG, "mBluetoothLeService is null");
            return;
        }
        switch (v.getId()) {
            case R.id.track_main_ring:
                if (!isGattConnected()) {
                    Utils.toastShow(this, R.string.TrackR_Err_Beep_Not_In_Connected);
                } else if (mRinging) {
                    mBluetoothLeService.ringTrackR(mBluetoothDeviceAddress, false);
                    showRingState(false);
                } else if (!mBluetoothLeService.ringTrackR(mBluetoothDeviceAddress, true)) {
                    TrackLog.e(LOG_TAG, mBluetoothDeviceAddress + " start ring failed.");
                }
                break;
            case R.id.track_main_locate:
                // A connected tag is where the phone is; otherwise its last place is needed.
                if (!isGattConnected() && mPrefsManager.getLastLostLocation(mBluetoothDeviceAddress) == null) {
                    Utils.toastShow(this, getString(R.string.no_location_data));
                } else {
                    LocUtils.viewLocation(this, mBluetoothDeviceAddress);
                }
                break;
            case R.id.track_main_lost:
                if (isGattConnected()) {
                    Utils.toastShow(this, getString(R.string.can_not_connected_declare_itrack));
                } else {
                    confirmDeclareLost();
                }
                break;
            case R.id.track_main_camera:
                if (!Utils.isGrantTakePicture(this)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                            APP_NEED_TAKE_PHOTO_RSLT);
                } else {
                    startCamera();
                }
                break;
        }
    }

    private void startCamera() {
        Intent i = new Intent(this, CameraActivity.class);
        i.putExtra(BluetoothLeService.INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS, mBluetoothDeviceAddress);
        startActivity(i);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == APP_NEED_TAKE_PHOTO_RSLT) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                Utils.toastShowLong(this, R.string.photo_need_take_pic_disallowed);
            }
        }
    }

    /**
     * Declare lost, or revoke it when already declared; the choice is read again on OK.
     */
    private void confirmDeclareLost() {
        boolean bDeclared = mPrefsManager.isDeclaredLost(mBluetoothDeviceAddress);
        String strName = mTrack.getTrackName();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (bDeclared) {
            builder.setTitle(R.string.revoke_statement);
            builder.setMessage(getString(R.string.notice_revoke_declare_loser_tip_1) + strName
                    + getString(R.string.notice_revoke_declare_loser_tip_2));
        } else {
            builder.setTitle(R.string.declare_lost);
            builder.setMessage(getString(R.string.notice_declare_loser_tip_1) + strName
                    + getString(R.string.notice_declare_loser_tip_2));
        }
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (mPrefsManager.isDeclaredLost(mBluetoothDeviceAddress)) {
                    TrackLog.i(LOG_TAG, mBluetoothDeviceAddress + " user start revoke declare lost.");
                    mBluetoothLeService.startDeclareLost(false, mBluetoothDeviceAddress, TrackRMainActivity.this);
                } else if (mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)) {
                    Utils.toastShow(TrackRMainActivity.this, getString(R.string.connect_not_allowed_declare_lost));
                } else {
                    TrackLog.i(LOG_TAG, mBluetoothDeviceAddress + " user start declare lost.");
                    mBluetoothLeService.startDeclareLost(true, mBluetoothDeviceAddress, TrackRMainActivity.this);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The details screen unbound the tag.
        if (requestCode == REQUEST_CODE_DETAILS && resultCode == TrackDetailsActivity.COMMAND_RMV_TRACK) {
            finish();
        }
    }

    @Override
    public BluetoothLeService getBleSrv() {
        return mBluetoothLeService;
    }

    @Override
    public boolean onPhoneAlertSwitch(boolean isChecked) {
        mPrefsManager.savePhoneAlert(mBluetoothDeviceAddress, isChecked);
        return true;
    }

    @Override
    public boolean onDeviceAlertSwitch(boolean isChecked) {
        mPrefsManager.saveDeviceDisconnAlertCfg(mBluetoothDeviceAddress, isChecked ? TrackR.DEV_DISCONN_ALERT_ENABLE : TrackR.DEV_DISCONN_ALERT_DISABLE);
        // The tag takes the setting now when connected, otherwise on its next connection.
        if (isGattConnected()) {
            mBluetoothLeService.checkCfgDisconnAlert(mBluetoothDeviceAddress);
        }
        return true;
    }

    @Override
    public boolean onMoveAlertSwitch(boolean isChecked) {
        if (!isGattConnected()) {
            Utils.toastShow(this, getString(R.string.disconnect_not_allowed_action));
            return false;
        }
        // 1: moving alert on, 2: off, as the fragment reads them back.
        int nMovingAlertCfg = isChecked ? TIBLEPerperal.MOVING_CFG_ALERT_ENABLE : TIBLEPerperal.MOVING_CFG_ALERT_DISABLE;
        int nErrRet = mBluetoothLeService.startCfgMovingAlertCfg(mBluetoothDeviceAddress, nMovingAlertCfg);
        if (nErrRet != TIBLEPerperal.ERR_CFG_SUCCESS) {
            Utils.toastShow(this, nErrRet == TIBLEPerperal.ERR_MOVING_NOT_SUPPORT
                    ? R.string.DEVICE_NOT_SUPPORT_ACC : R.string.unknow_error);
            return false;
        }
        mPrefsManager.saveDevMovingAlertCfg(mBluetoothDeviceAddress, nMovingAlertCfg);
        return true;
    }

    @Override
    public void onFragementInited() {
        // The fragment reads its own state from prefs; nothing to refresh here.
    }

    @Override
    public void onDetailsButtonClick(View v) {
        Intent i = new Intent(this, TrackDetailsActivity.class);
        i.putExtra(BLUETOOTH_ADDRESS_BUNDLE_KEY, mBluetoothDeviceAddress);
        startActivityForResult(i, REQUEST_CODE_DETAILS);
    }
}
