/*
 * Lets the user switch two per-device separation alerts on or off: one that alerts on the phone
 * and one that alerts on the tracker itself. The device is chosen by the address passed in the
 * starting intent. The phone alert is saved to preferences straight away. The device alert is
 * saved only after the bound BluetoothLeService confirms that the tracker is connected and
 * supports the alert. When a setting is saved while the current sleep time or safe area would keep
 * the alert from firing, a toast explains why.
 */
package com.mivevex.finder.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.mivevex.finder.R;
import com.mivevex.finder.model.TrackR;
import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.service.BluetoothLeService;
import com.mivevex.finder.util.TrackLog;
import com.mivevex.finder.util.Utils;

public class SeperationAlertActivity extends AppBaseActivity implements CompoundButton.OnCheckedChangeListener{
	
	/**
	 * Intent extra key that callers must use to pass the tracker's address.
	 */
	static final public String  BLUETOOTH_ADDRESS_BUNDLE_KEY = "bluetooth_address_key";
	
	private String LOG_TAG = "SeperationAlertActivity.";
	private CheckBox mChkPhoneAlert = null;
	private CheckBox mChkDevAlert = null;
	private PrefsManager mPrefMgr = null;
	
	private BluetoothLeService mBluetoothLeService;
	
	public String mBluetoothDeviceAddress = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The address keys every preference read and write and every service query below, so all
        // of them act on this one tracker.
        mBluetoothDeviceAddress = getIntent().getStringExtra(BLUETOOTH_ADDRESS_BUNDLE_KEY);
        setTitle(getString(R.string.SEPARATE_AlM_TITLE));
        setContentView(R.layout.active_separation_alarm);
		
		mPrefMgr = PrefsManager.singleInstance(this);
		
		mChkPhoneAlert = (CheckBox)findViewById(R.id.lock_phone_alert_checkbox);
		// The listener is attached before the initial setChecked, so the isPressed guard in
		// onCheckedChanged is what keeps that programmatic restore from being saved again.
		mChkPhoneAlert.setOnCheckedChangeListener(this);
		
		mChkPhoneAlert.setChecked(mPrefMgr.getPhoneAlertCfg(mBluetoothDeviceAddress));
		
		// a disconnect-alert setting of 2 hides the device alert section
		if( mPrefMgr.getDeviceDisconnAlertCfg(mBluetoothDeviceAddress) == TrackR.DEV_DISCONN_ALERT_NOT_SUPPORT )
		{
			findViewById( R.id.device_disconnect_rly).setVisibility( View.GONE );
			findViewById( R.id.viewPhoneLine).setVisibility( View.GONE );
			findViewById( R.id.viewDevLine).setVisibility( View.GONE );
			findViewById( R.id.textViewDevAlmDesc).setVisibility( View.GONE );
		}
		else
		{
			// In the hidden branch this stays null, which is safe only because the checkbox it
			// would refer to is then gone from the screen.
			mChkDevAlert = (CheckBox)findViewById(R.id.lock_disconn_alert_checkbox);
			mChkDevAlert.setOnCheckedChangeListener(this);
			// Only an exact ENABLE value shows as checked; any other value leaves the box
			// unchecked.
			mChkDevAlert.setChecked( mPrefMgr.getDeviceDisconnAlertCfg(mBluetoothDeviceAddress) == TrackR.DEV_DISCONN_ALERT_ENABLE);
			
		}
		// Binding is asynchronous, so mBluetoothLeService stays null until onServiceConnected runs
		// and taps before that are rejected.
		bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);  
			
		TrackLog.i(LOG_TAG,  mBluetoothDeviceAddress 
				+":onCreate complete");
    }
    
	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
    
	/**
	 * Back finishes the screen; every other key gets the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		
    		finish();
    		return true;
        }
    	return super.onKeyDown(keyCode, event);
    }
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// onCreate always binds, so the binding is released even if it never connected.
		unbindService(mServiceConnection);
		
		TrackLog.i(LOG_TAG,  mBluetoothDeviceAddress 
				+":onDestroy complete");
	}
	
	private ServiceConnection mServiceConnection = new ServiceConnection() {  
		  
        @Override  
        public void onServiceConnected(ComponentName className,  
                IBinder service) {  
        	mBluetoothLeService = ((BluetoothLeService.LocalBinder)service).getService();  
			// Once the service is known, the tracker's name is appended to the log tag for later
			// log lines.
			LOG_TAG  = LOG_TAG + mBluetoothLeService.getTrackName(mBluetoothDeviceAddress);
			
        }  
  
        @Override  
        public void onServiceDisconnected(ComponentName componentName) {  
        	// Clearing the reference makes later device-alert taps fall into the revert branch
        	// instead of calling a dead service.
        	mBluetoothLeService = null;
        }  
    }; 
    
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
    	// Only taps by the user are handled, so programmatic setChecked calls here and in onCreate
    	// do not save or toast.
    	if (buttonView.isPressed()) {
            switch (buttonView.getId()) {
	            case R.id.lock_phone_alert_checkbox:
	            	if( isChecked )
	            	{
	            		// The hint is only a warning; the choice is saved below either way. Sleep
	            		// time is checked first, so when both apply only the sleep message
	            		// appears.
	            		if ( mPrefMgr.isCurrentInSleepTime() ) 
		            	{
	            			Utils.toastShow(this, getString(R.string.phone_disconn_alert_off_tip) + " "
	            					+ getString(R.string.disconn_alert_sleep));
		            	}
	            		else
		        		{
	            			if (mPrefMgr.isCurrentInSafeArea() )
	            			{
	            				Utils.toastShow(this, getString(R.string.phone_disconn_alert_off_tip) + " "
	            						+ getString(R.string.disconn_alert_wifi));
	            			}
		        		}
	            	}
	            	mPrefMgr.savePhoneAlert(mBluetoothDeviceAddress, isChecked);
	        		break;
	            case R.id.lock_disconn_alert_checkbox:
	            	// The device setting is saved only once the service is bound; a tap before that
	            	// is undone.
	            	if( mBluetoothLeService!= null )
	            	{
	            		if( !mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress))
	            		{
	            			Utils.toastShow(this, getString(R.string.disconnect_not_allowed_action) );
	            			
	            			// Flips the box back to its state before the tap, because the change
	            			// was refused.
	            			mChkDevAlert.setChecked( !isChecked);
	            			break;
	            		}
	            		else if( !mBluetoothLeService.isDevSupportDisconnAlert(mBluetoothDeviceAddress))
	            		{
	            			Utils.toastShow(this, R.string.DEVICE_NOT_SUPPORT_DIS_ALM );
	            			mChkDevAlert.setChecked( !isChecked);
	            			break;
	            		}
	            			
	            		// The new setting is stored before the service check, and it stays stored
	            		// even if the check fails; the check result only decides whether a hint is
	            		// shown.
	            		mPrefMgr.saveDeviceDisconnAlertCfg(mBluetoothDeviceAddress, isChecked ? TrackR.DEV_DISCONN_ALERT_ENABLE : TrackR.DEV_DISCONN_ALERT_DISABLE);
	            		boolean bCfgReslt = mBluetoothLeService.checkCfgDisconnAlert(mBluetoothDeviceAddress);
		            	// A hint is needed only when enabling and the service reports that the
		            	// alert is not in effect; disabling never shows one.
		            	if( isChecked && !bCfgReslt )
		            	{
		            		// inform user to do some action according to the reason
		            		if ( mPrefMgr.isCurrentInSleepTime() ) {
			            		Utils.toastShowLong(this, getString(R.string.device_disconn_alert_off_tip) + " "
			            				+getString(R.string.disconn_alert_sleep));
		            		}
		            		else
		            		{
		            			if (mPrefMgr.isCurrentInSafeArea() ) {
		            				Utils.toastShowLong(this, getString(R.string.device_disconn_alert_off_tip) + " "
		            						+ getString(R.string.disconn_alert_wifi));
		            			}
		            		}
		            	} 
	            	}
	            	else
	            	{
	            		mChkDevAlert.setChecked( !isChecked);
	            	}
	        		break;
	            default:
	            	break;
            }
    	}
	}



}
