/*
 * Lets the user set a lock's four-digit code, or turn the code off. The screen binds to
 * BluetoothLeService in onCreate and unbinds in onDestroy, and it listens for broadcasts only
 * between onResume and onPause. Pressing the button checks the input and hands it to the lock
 * found by address. When the service later broadcasts the success acknowledgement, a dialog
 * confirms the change and closes the screen. mModifiedMosPwd and mTurnoffMosPassword carry the
 * last submitted value from the button press to that dialog.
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
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mivevex.finder.R;
import com.mivevex.finder.service.BluetoothLeService;
import com.mivevex.finder.service.TIBLELockPerperal;
import com.mivevex.finder.service.TIBLEPerperal;
import com.mivevex.finder.util.Utils;

public class ChangeMosPasswordActivity extends AppBaseActivity implements View.OnClickListener {
    private static final String LOG_TAG ="ChangeMosPwd";
    public static final String BLUETOOTH_ADDRESS_BUNDLE_KEY = "bluetooth_address_key";

    private String mBluetoothDeviceAddress;
    /*UI status*/
    private EditText mMosPwdInput;
    private TextView mMosPwdHelpHint;

    /**
     * Last submitted code, shown in the success dialog.
     */
    private String mModifiedMosPwd;
    /**
     * True when the last submission was 0000, which picks the turned-off message in the dialog.
     */
    private boolean mTurnoffMosPassword=false;

    private BluetoothLeService mBluetoothLeService;
    /**
     * Keeps the receiver from being registered or unregistered twice.
     */
    private boolean mReceiverRegistered=false;

    /** connect to bluetooth service start **/
    private ServiceConnection mServiceConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder localService) {
            // Until this runs, mBluetoothLeService is null and changeMosPassword does nothing.
            ChangeMosPasswordActivity.this.mBluetoothLeService=((BluetoothLeService.LocalBinder)localService).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            ChangeMosPasswordActivity.this.mBluetoothLeService=null;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            /* ignore invalid notification*/
            if(BluetoothLeService.ACTION_LOCK_CAUSE_ACK_CHG.equals(action)){
                // -1 is the default when the extra is missing.
                int nAckStatus= intent.getIntExtra(BluetoothLeService.INTENT_EXTRA_DATA, -1);
                // 18: mos password configured successfully
                if(TIBLELockPerperal.ATT_LOCKER_MOS_PWD_MDF_SUCC==nAckStatus){
                    showModifyMosPwdSuccDlg();
                }
            }
        }
    };
    @Override
    protected void onCreate(Bundle bundle){
        super.onCreate(bundle);
        Intent intent=getIntent();
        mBluetoothDeviceAddress=intent.getStringExtra(BLUETOOTH_ADDRESS_BUNDLE_KEY);
        this.setContentView(R.layout.active_mdf_mos_pwd);
        this.findViewById(R.id.changeMosPassButton).setOnClickListener(this);
        this.findViewById(R.id.mos_pwd_help).setOnClickListener(this);

        mMosPwdInput=(EditText)this.findViewById(R.id.lockMosPassword);
        // A tap anywhere on the root content view hides the keyboard.
        this.findViewById(android.R.id.content).setOnClickListener(this);
        mMosPwdHelpHint=(TextView)this.findViewById(R.id.textViewMosHelpHint);
        // The hint stays hidden until the help view is tapped.
        mMosPwdHelpHint.setVisibility(View.GONE);

        Intent srvIntent=new Intent(this, BluetoothLeService.class);
        this.bindService(srvIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        this.unbindService(mServiceConnection);
    }

    private IntentFilter makeBroadcastReceiverIntentFilter(){
        // ACTION_RSSI_READ is included in the filter, but the receiver acts only on the lock
        // acknowledgement.
        final IntentFilter intentFilter=new IntentFilter(BluetoothLeService.ACTION_RSSI_READ);
        intentFilter.addAction(BluetoothLeService.ACTION_LOCK_CAUSE_ACK_CHG);
        return intentFilter;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.changeMosPassButton:
                changeMosPassword();
                break;
            case R.id.mos_pwd_help:
                mMosPwdHelpHint.setVisibility(View.VISIBLE);
                break;
            case android.R.id.content:
                hideKeyBoard();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        if(!mReceiverRegistered){
            this.registerReceiver(mGattUpdateReceiver, makeBroadcastReceiverIntentFilter());
            mReceiverRegistered=true;
        }
    }
    @Override
    protected void onPause(){
        super.onPause();
        if(mReceiverRegistered){
            this.unregisterReceiver(mGattUpdateReceiver);
            mReceiverRegistered=false;
        }
    }

    private void hideKeyBoard(){
        InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mMosPwdInput.getWindowToken(), 0);
    }

    /*
    mos password input code:
    input 0000 to turn off mos password
    input other digit which range between [1,5], for example: 3243 to provide new Mos password
     */
    private void changeMosPassword(){
        int nIdx;
        // If the service is not yet bound, a press does nothing and shows no message.
        if(null != mBluetoothLeService){
            mModifiedMosPwd=mMosPwdInput.getText().toString();
            // The length check comes first, so the four-character reads below cannot go out of
            // range.
            if(mModifiedMosPwd.length() !=4){
                Utils.toastShow(this, R.string.mos_password_require_4_error);
                return;
            }
            char[] inputValue=mModifiedMosPwd.toLowerCase().toCharArray();
            // All zeros turns the code off and skips the digit range check.
            if(inputValue[0] == '0' && inputValue[1] == '0'
                    && inputValue[2] == '0' && inputValue[3] =='0'){
                mTurnoffMosPassword=true;
            }else{
                mTurnoffMosPassword=false;
                int nTemp=0;
                // Each character minus '0' must fall within 1 to 5. For example, "1250" fails on
                // '0', and "12a4" fails because 'a'-'0' is 49.
                for(nIdx=0;nIdx<inputValue.length;nIdx++){
                    nTemp=inputValue[nIdx]-'0';
                    if(nTemp<1 || nTemp>5){
                        Utils.toastShow(this, R.string.mos_password_number_invalid);
                        return;
                    }
                }
            }
            TIBLEPerperal lockPerp=mBluetoothLeService.getDeviceByMac(mBluetoothDeviceAddress);
            // Only a device found under this address that is a lock gets the code; any other
            // result sends nothing and shows no message.
            if(lockPerp !=null && lockPerp instanceof TIBLELockPerperal){
                TIBLELockPerperal lockDevice=(TIBLELockPerperal)lockPerp;
                // The outcome arrives later as an ACTION_LOCK_CAUSE_ACK_CHG broadcast, handled by
                // mGattUpdateReceiver.
                lockDevice.startCfgMosPassword(mModifiedMosPwd);
            }
        }
    }

    private void showModifyMosPwdSuccDlg(){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(R.string.modify_password_succ_title);
        if(mTurnoffMosPassword){
            builder.setMessage(getString(R.string.TURN_MOS_PWD_SUCC));
        }else{
            builder.setMessage(getString(R.string.modify_lock_mos_pwd_succ, mModifiedMosPwd));
        }
        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Confirming closes the screen, so the input is not resubmitted.
                ChangeMosPasswordActivity.this.finish();
            }
        });
        builder.show();

    }
}
