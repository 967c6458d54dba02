/*
 * Lets the user change the password of the lock whose Bluetooth address arrives in the launching
 * intent. onCreate reads that address, loads preferences and binds to BluetoothLeService. onResume
 * and onPause register and unregister a receiver for lock broadcasts. changePassword checks the
 * typed fields against the stored password and passes the change to the bound service, so the
 * service connection must have completed before the button is used. The lock's answer comes back
 * asynchronously as a broadcast, and on the success code a dialog shows the password and closes
 * the screen.
 */
package com.mivevex.finder.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.mivevex.finder.R;
import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.service.BluetoothLeService;
import com.mivevex.finder.service.TIBLELockPerperal;
import com.mivevex.finder.util.TrackLog;
import com.mivevex.finder.util.Utils;

public class LockModifyPwdActivity extends AppBaseActivity implements View.OnClickListener {
    /**
     * Becomes the tag for TrackLog output; once the service connects, the device's track name is
     * appended to it, so later log lines identify the lock.
     */
    public String LOG_TAG = LockModifyPwdActivity.class.getSimpleName();
    private PrefsManager mPrefMgr;

    private BluetoothLeService mBluetoothLeService;

    public static final String BLUETOOTH_ADDRESS_BUNDLE_KEY = "bluetooth_address_key";

    public String mBluetoothDeviceAddress;

    /**
     * Supplies mBluetoothLeService, which changePassword needs in order to send the change
     * request.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The service runs in our own process, so its IBinder can be
            // cast to the local binder to access it directly.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            //hook logger_id for log tag
            LOG_TAG += mBluetoothLeService.getTrackName(mBluetoothDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the address is cleared here, so later preference lookups and service calls in
            // this activity receive a null address.
            mBluetoothDeviceAddress = null;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothLeService.ACTION_LOCK_CAUSE_ACK_CHG.equals(action)) {
                // A broadcast without the extra yields -1, which never equals the success code, so
                // it is ignored.
                final int nAckStatus = intent.getIntExtra(BluetoothLeService.INTENT_EXTRA_DATA, -1);
                // 16: device acknowledged the configuration change
                if(TIBLELockPerperal.ATT_LOCKER_PWD_MDF_SUCC == nAckStatus){
                    showModifyPwdSuccDlg();
                }

            }
        }
    };

    private void showModifyPwdSuccDlg(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(LockModifyPwdActivity.this);
        builder.setTitle(R.string.modify_lock_password);

        // Reads whatever password preferences hold for this address when the acknowledgement
        // arrives; the message is built from that value rather than from the text fields.
        String strPassword = mPrefMgr.getDevicePassword(mBluetoothDeviceAddress);

        /*new password: xxxxx ,please remenber it.*/
        builder.setMessage(getString(R.string.modify_lock_pwd_succ, strPassword));
        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Closing the dialog also ends the activity, so a confirmed change returns the
                // user to the previous screen.
                finish();
            }
        });
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        Intent intent = getIntent();
        // Every later preference lookup and service call uses this address for the lock.
        mBluetoothDeviceAddress = intent.getStringExtra(BLUETOOTH_ADDRESS_BUNDLE_KEY);

        setContentView(R.layout.modify_conn_pwd);
        mPrefMgr = PrefsManager.singleInstance(this);

        final View changePassButton = findViewById(R.id.changePassButton);
        changePassButton.setOnClickListener(this);

        final View connPwdHelpBtn = findViewById(R.id.conn_pwd_help);
        connPwdHelpBtn.setOnClickListener(this);

        // Bind to the BLE service.
        Intent bleServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(bleServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Back finishes here; every other key gets the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        // Returns true for Back, since the activity has already finished; any other key falls
        // through to the superclass result.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The binding made in onCreate is released whether or not it connected.
        unbindService(mServiceConnection);
        // Logs with LOG_TAG, which carries the track name only if the service connected.
        TrackLog.i(LOG_TAG, mBluetoothDeviceAddress + ":onDestroy complete");
    }

    // Whether mGattUpdateReceiver is currently registered
    private boolean mReceiverRegistered = false;

    /**
     * ACTION_RSSI_READ is subscribed, but onReceive acts only on ACTION_LOCK_CAUSE_ACK_CHG.
     */
    private IntentFilter makeBroadcastReceiverIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // 增加Rssi读取handle
        intentFilter.addAction(BluetoothLeService.ACTION_RSSI_READ);
        intentFilter.addAction(BluetoothLeService.ACTION_LOCK_CAUSE_ACK_CHG);
        return intentFilter;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag keeps the receiver from being registered twice, and onPause checks it so that
        // it never unregisters a receiver that is not registered.
        if (mReceiverRegistered == false) {
            // From Android 13 on, a runtime receiver needs an export flag, and
            // RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mGattUpdateReceiver, makeBroadcastReceiverIntentFilter(),
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mGattUpdateReceiver, makeBroadcastReceiverIntentFilter());
            }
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
    public void onClick(View v) {        
        switch(v.getId()) {
        case R.id.changePassButton: {
            changePassword();
            break;
        }

        case R.id.conn_pwd_help: {
            AlertDialog.Builder builder = new AlertDialog.Builder(LockModifyPwdActivity.this);
            builder.setTitle(R.string.CONFIRM_DLG_TITLE);
            builder.setMessage(R.string.CONN_PWD_HELP_HINT);
            // The listener does nothing; pressing the button simply closes the dialog.
            builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            builder.show();
            break;
        }

        default:
        break;
        }


    }

    /**
     * Checks run in a fixed order and each failure shows one toast and stops: old password, then
     * new and confirmation matching, then length. For example, a correct old password with "12345"
     * typed twice passes the first two checks and fails the length check.
     */
    public void changePassword () {
        EditText editTextOldPwd = (EditText) findViewById(R.id.lockoldPassword);
        EditText editTextNewPwd = (EditText) findViewById(R.id.locknewPwdFirst);
        EditText editTextConfirmPwd = (EditText) findViewById(R.id.locknewPwdDouble);
        String strInputOldPwd = editTextOldPwd.getText().toString();
        String strInputNewPwd = editTextNewPwd.getText().toString();
        String strInputConfPwd = editTextConfirmPwd.getText().toString();

        //检查oldpwd是否正确
        if(!strInputOldPwd.equals(mPrefMgr.getDevicePassword(mBluetoothDeviceAddress))) {
            Utils.toastShow(this, R.string.old_password_error);
            return;
        }

        //检查两次new pwd是否一致
        if(!strInputNewPwd.equals(strInputConfPwd)) {
            Utils.toastShow(this, R.string.the_two_passwords_do_not_match);
            return;
        }

        // Only the confirmation's length is tested; that is enough because the previous check
        // proved it equals the new password.
        if(strInputConfPwd.length() != 6) {
            Utils.toastShow(this, R.string.device_password_length_is_6_chars);
            return;
        }

        // Sends both old and new passwords to the service; no dialog appears until the receiver
        // gets the success acknowledgement.
        mBluetoothLeService.startCfgChgPwd(mBluetoothDeviceAddress, strInputOldPwd, strInputConfPwd);
    }
}
