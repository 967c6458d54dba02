/*
 * Adds a new lock over Bluetooth LE. onCreate checks for an adapter and the stored-device limit,
 * then binds BluetoothLeService. Once bound, a scan starts, and its callbacks post messages to a
 * main-thread Handler that swaps between the scanning, connecting and failed pages and updates
 * mPairStatus. A delayed MSG_SHOW_SCAN_FAILED_PAGE acts as the timeout for both the scan and the
 * connection, and it is removed or re-armed as the phase changes. When the device asks for
 * authentication, a password dialog starts the pairing connection; on success LockerEditAcitvity
 * opens with the device address and password, while leaving early cancels pairing in the service.
 */
package com.mivevex.finder.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mivevex.finder.R;
import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.service.BluetoothLeService;
import com.mivevex.finder.service.TIBLELockPerperal;
import com.mivevex.finder.service.TIBLEPerperal;
import com.mivevex.finder.util.TrackLog;
import com.mivevex.finder.util.Utils;
import com.mivevex.finder.view.DotsMarquee;

public class ScanLockActivity extends AppBaseActivity implements View.OnClickListener {

    private static final String LOG_TAG = "ScanLockActivity";
    private BluetoothManager mBluetoothManager;
    public static final int MIN_RSSI_ACCEPTABLE = -60; 
    /**
     * Both timeouts are 30,000 ms: SCAN_TIMEOUT is armed in scanLeDevice, and CONN_TIMEOUT once a
     * password is accepted. Either delay ends in MSG_SHOW_SCAN_FAILED_PAGE unless that message is
     * removed first.
     */
    public static final int CONN_TIMEOUT        = 1000*30; 
    public static final int SCAN_TIMEOUT        = 1000*30;  
    
    /**
     * What codes for mHandler; each is handled on the main thread in handleMessage, so service
     * callbacks change views only through these.
     */
    public static final int  MSG_SHOW_CONNECTING_PAGE = 1;
    public static final int MSG_SHOW_SCAN_FAILED_PAGE = 2;
    public static final int MSG_SHOW_SCANNING_PAGE  = 3;
    public static final int MSG_START_BLUE_SRV      = 4;
    public static final int MSG_SHOW_PWD_INPUT      = 5;
    
    /**
     * Wait between disabling the adapter in showBlueError and the MSG_START_BLUE_SRV message that
     * enables it again.
     */
    public static final int MAX_STOP_AND_START_PERIOD   = 5000; //ms
    
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set in startTrackEdit so that onPause, which runs as the edit screen opens, does not cancel
     * the pairing that just succeeded.
     */
    protected boolean mDeviceScanSuccess;
    private RelativeLayout mFirstPage;
    private RelativeLayout mConnectingPage;
    private RelativeLayout mFailedPage;
    private Button mTryAgain;
    private Animation mSearchingAnimation;
    private ImageView mSearchingIcon;
    private DotsMarquee mBindingDotsMarquee;
    private DotsMarquee mConnecingDotsMarquee;
    private PrefsManager mPrefsManager;
    private Handler mHandler;
    
    /**
     * Created only in showBlueError's OK handler, which also queues MSG_START_BLUE_SRV; that
     * message dismisses it, so it must not be sent from anywhere else first.
     */
    private ProgressDialog mRestartBlueProcessDlg;
    
    /**
     * The failed-page handler reads this to pick its title: PairConnecting leads to the
     * connect-fail title and PairConnectFail, any other value to the not-found title and
     * PairScanFailed.
     */
    public enum PairStatus {
        PairInit,
        PairScanning,
        PairWaitAuth,
        PairConnecting,
        PairScanFailed,
        PairConnectFail,
    }
    
    private PairStatus mPairStatus = PairStatus.PairInit;
    
    private void log(String info) {
        TrackLog.d(LOG_TAG, info);
    }
    
    /**
     * Reads the address and password of the device being added from the bound service, so it runs
     * only from the onSuccess callback while mBluetoothLeService is set. finish() closes this
     * screen so back from the editor does not return here.
     */
    protected void startTrackEdit() {
        mDeviceScanSuccess = true;
        Intent intent = new Intent(ScanLockActivity.this,
                LockerEditAcitvity.class);
        intent.putExtra(LockerEditAcitvity.EXTRA_EDIT_NEW_TRACK, true);
        intent.putExtra(LockerEditAcitvity.BLUETOOTH_ADDRESS_BUNDLE_KEY, mBluetoothLeService.getAddingDeviceAddress());
        intent.putExtra(LockerEditAcitvity.BLUETOOTH_PASSWORD_BUNDLE, mBluetoothLeService.getAddingDevicePassword());
        this.startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing adapter means BLE is not supported on the device.
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {
            Toast.makeText(this, getString(R.string.your_device_no_ble_support),
                    Toast.LENGTH_SHORT).show();
            finish();
        } else {
            mPrefsManager = PrefsManager.singleInstance(this);
            // Finishing before setContentView leaves the view fields null; an activity finished
            // inside onCreate goes to onDestroy without onResume or onPause, so their view calls
            // are not reached.
            if (mPrefsManager.getTrackIds().size() >= PrefsManager.MAX_TRACK_SUPPORT_COUNT) {
                Toast.makeText(this,
                        getString(R.string.max_device_limit_reached), Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            
            setContentView(R.layout.activity_lock_binding);
            
            mFirstPage = (RelativeLayout) findViewById(R.id.firstPage);
            mConnectingPage = (RelativeLayout) findViewById(R.id.connectingPage);
            mFailedPage = (RelativeLayout) findViewById(R.id.failedPage);
            
            mFirstPage.setVisibility(View.VISIBLE);
            mConnectingPage.setVisibility(View.GONE);
            mFailedPage.setVisibility(View.GONE);
            
            mTryAgain = (Button) findViewById(R.id.tryAgain);
            mTryAgain.setOnClickListener(this);
            mSearchingIcon = (ImageView) findViewById(R.id.imageViewSearchIcon);
            mBindingDotsMarquee = (DotsMarquee) findViewById(R.id.bindingDotsMarquee);
            mConnecingDotsMarquee = (DotsMarquee) findViewById(R.id.connectingDotsMarquee);

            // Created on the main thread without a Looper argument, so it runs there. Every page
            // switch and dialog in this class goes through it or runOnUiThread.
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    TrackLog.i(LOG_TAG, "handling Msg " + msg.toString());
                    switch (msg.what) {
                        case MSG_SHOW_CONNECTING_PAGE: {
                            mFirstPage.setVisibility(View.GONE);
                            if (mActionBar != null) {
                                mActionBar.setTitle(R.string.title_activity_connecting);
                            }
                            mConnectingPage.setVisibility(View.VISIBLE);
                            mPairStatus = PairStatus.PairConnecting;
                            mFailedPage.setVisibility(View.GONE);
                            break;
                        }
                        // Reached by either timeout or an explicit failure; ignored once finishing
                        // so no views or dialogs change on a closing screen. For example, a
                        // CONN_TIMEOUT after MSG_SHOW_CONNECTING_PAGE has set PairConnecting shows
                        // the connect-fail title.
                        case MSG_SHOW_SCAN_FAILED_PAGE: {
                            if (!ScanLockActivity.this.isFinishing()) {
                                if (mBluetoothLeService != null) {
                                    mBluetoothLeService.cancelPairingAction();
                                }
                    
                                if (mActionBar != null) {
                                    if (mPairStatus == PairStatus.PairConnecting) {
                                        mActionBar.setTitle(R.string.title_activity_connect_fail);
                                        mPairStatus = PairStatus.PairConnectFail;
                                    } else {
                                        mActionBar.setTitle(R.string.title_activity_scanning_not_found_dev);
                                        mPairStatus = PairStatus.PairScanFailed;
                                    }
                                }
                                mFirstPage.setVisibility(View.GONE);
                                mConnectingPage.setVisibility(View.GONE);
                                mFailedPage.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case MSG_SHOW_SCANNING_PAGE: {
                            mFirstPage.setVisibility(View.VISIBLE);
                            mConnectingPage.setVisibility(View.GONE);
                            mFailedPage.setVisibility(View.GONE);
                            if (mActionBar != null) {
                                mActionBar.setTitle(R.string.title_activity_scanning);
                            }
                            mPairStatus = PairStatus.PairScanning;
                            break;
                        }
                        // Arrives MAX_STOP_AND_START_PERIOD ms after showBlueError disabled the
                        // adapter, completing the off-then-on restart.
                        case MSG_START_BLUE_SRV: {
                            mRestartBlueProcessDlg.dismiss();
                            mBluetoothAdapter.enable();
                            break;
                        }
                        // The pending scan timeout is removed so the failed page does not replace
                        // this dialog while the user types. Listeners are set after show() because
                        // an AlertDialog's buttons exist only once it is shown; a direct button
                        // listener also stops the automatic dismiss, so bad input leaves the
                        // dialog open.
                        case MSG_SHOW_PWD_INPUT: {
                            stopSearchingAnimation();
                            mHandler.removeMessages(MSG_SHOW_SCAN_FAILED_PAGE);
                            final EditText passwordInput = new EditText(ScanLockActivity.this);
                            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            AlertDialog.Builder builder = new AlertDialog.Builder(ScanLockActivity.this);
                            builder.setTitle(getString(R.string.wait_auth_dlg_title));
                            builder.setView(passwordInput);
                            builder.setNegativeButton(R.string.cancel, null);
                            builder.setPositiveButton(R.string.ok, null);
                            final AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                            
                            // Only a lock peripheral gets these handlers; for any other object
                            // both buttons keep the builder's null listeners and just close the
                            // dialog.
                            if (msg.obj instanceof TIBLELockPerperal) {
                                final TIBLELockPerperal bleLockPerp = (TIBLELockPerperal) msg.obj;
                                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                        .setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                String strNewPassword = passwordInput
                                                        .getText().toString().trim();
                                                // Surrounding spaces are trimmed before the length
                                                // check: " 123456 " passes as "123456", while
                                                // "12345" shows the format toast and keeps the
                                                // dialog.
                                                if (strNewPassword.length() != 6) {
                                                    Toast.makeText(
                                                            ScanLockActivity.this,
                                                            R.string.auth_password_format_error,
                                                            Toast.LENGTH_SHORT).show();
                                                } else {
                                                    // The password is stored in the service before the
                                                    // connection starts, and startTrackEdit later reads
                                                    // it back from there.
                                                    mBluetoothLeService.setPairingPassowrd(strNewPassword);
                                                    alertDialog.dismiss();
                                                    mBluetoothLeService.startConnPairingTrack(bleLockPerp);
                                                    // A fresh 30 s timeout covers the connection, since
                                                    // the scan timeout was removed when this dialog
                                                    // opened.
                                                    mHandler.sendEmptyMessageDelayed(MSG_SHOW_SCAN_FAILED_PAGE, CONN_TIMEOUT);
                                                }
                                            }
                                        });
                                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                                        .setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Cancelling shows the failed page at once instead
                                                // of waiting for a timeout, which was already
                                                // removed.
                                                mBluetoothLeService.cancelPairingAction();
                                                alertDialog.dismiss();
                                                mHandler.sendEmptyMessage(MSG_SHOW_SCAN_FAILED_PAGE);
                                            }
                                        });
                            }
                        }
                    }
                }
            };

            Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
            bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
            TrackLog.i(LOG_TAG, "Scan track activity on create complete");
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The service reference is set only by onServiceConnected, so unbinding is skipped when
        // onCreate finished early without binding.
        if (mBluetoothLeService != null) {
            unbindService(mServiceConnection);
        }
        
        TrackLog.i(LOG_TAG, "Scan track activity on destory complete");
    }
    
    private void checkBluetoothPermitDialog() {
        // The location check runs before every scan; when permission is missing the request is
        // made and the scan still starts right after.
        if (!Utils.isLocationBluePermission(this)) {
            // Request code 23 is read back in onRequestPermissionsResult; the rationale toast
            // appears only when the system says an explanation should be shown.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, 23);           
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                Utils.toastShowLong(this, R.string.location_permit_needed_for_ble);
            }
        }

    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A scan started before the grant finds nothing (and the request's dialog paused and so
        // cancelled it), so it starts again, with a new timeout, once location is allowed.
        if (requestCode == 23 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && mBluetoothLeService != null) {
            mBluetoothLeService.cancelPairingAction();
            mHandler.removeMessages(MSG_SHOW_SCAN_FAILED_PAGE);
            scanLeDevice();
        }
    }

    /**
     * Needs mBluetoothLeService to be set; it is called from onServiceConnected, after a location
     * grant and from the try-again button. It starts the service scan with listeners that route
     * each outcome through mHandler or runOnUiThread, then shows the scanning page and arms
     * SCAN_TIMEOUT.
     */
    private void scanLeDevice() {
         checkBluetoothPermitDialog();
        mBluetoothLeService.startBleScanForAdd(getScanDeviceType(),
                new BluetoothLeService.ScanResultListener() {

                    @Override
                    public void onWaitAuth(TIBLEPerperal blePerp) {
                        // The peripheral waiting for authentication travels as msg.obj so
                        // MSG_SHOW_PWD_INPUT can start the connection with it.
                        Message msg = mHandler.obtainMessage(MSG_SHOW_PWD_INPUT);
                        msg.obj = blePerp;
                        mHandler.sendMessage(msg);
                    }

                    @Override
                    public void onConnectionStart(TIBLEPerperal blePerp) {
                        // Only switches pages; the timeout still running at this point ends in the
                        // connect-fail title because the handler has set PairConnecting.
                        mHandler.sendEmptyMessage(MSG_SHOW_CONNECTING_PAGE);
                    }

                    @Override
                    public void onSuccess() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startTrackEdit();
                            }
                        });
                    }

                    @Override
                    public void onFailed(final int nAddCause) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // cause 1: the device rejected the authentication
                                if (nAddCause == BluetoothLeService.ScanResultListener.DEVICE_CONN_AUTH_FAILED) {
                                    // The pending timeout is removed before posting so the failed
                                    // page is queued once, immediately, and the explanatory dialog
                                    // opens over it.
                                    mHandler.removeMessages(MSG_SHOW_SCAN_FAILED_PAGE);
                                    mHandler.sendEmptyMessage(MSG_SHOW_SCAN_FAILED_PAGE);
                                    showAuthFaileDlg();
                                } else {
                                    // Any other cause offers a Bluetooth restart through
                                    // showBlueError after the failed page is shown.
                                    mHandler.removeMessages(MSG_SHOW_SCAN_FAILED_PAGE);
                                    mHandler.sendEmptyMessage(MSG_SHOW_SCAN_FAILED_PAGE);
                                    showBlueError();
                                }
                            }
                        });
                    }
                });
        // The scanning page is queued before the timeout, so a later timeout always finds
        // mPairStatus set to PairScanning unless a connection has started.
        mHandler.sendEmptyMessage(MSG_SHOW_SCANNING_PAGE);
        mHandler.sendEmptyMessageDelayed(MSG_SHOW_SCAN_FAILED_PAGE, SCAN_TIMEOUT);
    }

    protected BluetoothLeService mBluetoothLeService;

    /** ScanTrackActivity scans for tags instead. */
    protected BluetoothLeService.DeviceType getScanDeviceType() {
        return BluetoothLeService.DeviceType.DEVICE_LOCKER;
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // Start scanning as soon as the service is bound.
            scanLeDevice();
            // scanLeDevice has only queued MSG_SHOW_SCANNING_PAGE, so the status is set here right
            // away; the queued message sets the same value later.
            mPairStatus = PairStatus.PairScanning;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes the null-guarded calls in onPause, onDestroy, back and
            // home skip the service.
            mBluetoothLeService = null;
        }
    };
    
    /**
     * OK disables the adapter, shows a spinner and queues MSG_START_BLUE_SRV; 5000 ms later the
     * Handler dismisses the spinner and enables the adapter again. Cancel only closes the dialog.
     */
    private void showBlueError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.scan_bluetooth_error);
        builder.setMessage(getString(R.string.scan_bluetooth_error_restart_desc));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mBluetoothAdapter.disable();
                mHandler.sendEmptyMessageDelayed(MSG_START_BLUE_SRV, MAX_STOP_AND_START_PERIOD);
                mRestartBlueProcessDlg = new ProgressDialog(ScanLockActivity.this);
                mRestartBlueProcessDlg.setTitle(getString(R.string.wait_a_moment));
                mRestartBlueProcessDlg.setMessage(getString(R.string.scan_bluetooth_process));
                mRestartBlueProcessDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mRestartBlueProcessDlg.show();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }
    
    private void showAuthFaileDlg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.conn_bluetooth_auth_fail);
        builder.setMessage(getString(R.string.conn_bluetooth_auth_fail_desc));
        builder.setNegativeButton(R.string.ok, null);
        builder.show();
    }
    
    private void startSearchingAnimation() {
        // The animation is loaded once and reused by onResume and the try-again button.
        if (mSearchingAnimation == null) {
            mSearchingAnimation = AnimationUtils.loadAnimation(this, R.anim.searching);
        }
        mSearchingIcon.startAnimation(mSearchingAnimation);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mBindingDotsMarquee.startMarquee();
        mConnecingDotsMarquee.startMarquee();
        startSearchingAnimation();
    }
    
    /**
     * Stops only the binding marquee and the search icon; the connecting marquee keeps running
     * until onPause.
     */
    private void stopSearchingAnimation() {
        mBindingDotsMarquee.stopMarquee();
        mSearchingIcon.clearAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mBindingDotsMarquee.stopMarquee();
        mConnecingDotsMarquee.stopMarquee();
        // Leaving the screen cancels any scan or pairing in progress, unless startTrackEdit has
        // already marked success.
        if (!mDeviceScanSuccess && mBluetoothLeService != null) {
            mBluetoothLeService.cancelPairingAction();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back cancels pairing before finishing, so the service is not left scanning or connecting
        // for a closed screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.cancelPairingAction();
            }
            finish();
        }

        // Back is handled here; every other key gets the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consume;
        switch (item.getItemId()) {
            // The action bar's up arrow behaves like back: it cancels pairing and closes the
            // screen.
            case android.R.id.home:
                if (mBluetoothLeService != null) {
                    mBluetoothLeService.cancelPairingAction();
                }
                finish();
                consume = true;
                break;

            default:
                consume = super.onOptionsItemSelected(item);
                break;
        }
        return consume;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tryAgain:
                // Any leftover pairing is cancelled before a new scan; scanLeDevice then shows the
                // scanning page and arms a new SCAN_TIMEOUT.
                mBluetoothLeService.cancelPairingAction();
                scanLeDevice();
                startSearchingAnimation();
                break;
        }
    }
}
