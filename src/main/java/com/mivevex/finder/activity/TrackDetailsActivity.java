/*
 * Shows and edits the settings of one paired tracker, identified by the Bluetooth address passed
 * in the launching intent. Settings are read from and saved to PrefsManager under that address.
 * Actions that talk to the device (moving-record setup, turning it off, unbinding) go through
 * BluetoothLeService, which is bound in onCreate and released in onDestroy. A broadcast receiver,
 * registered between onResume and onPause, refreshes the turn-off/turn-on label when the track's
 * connection changes. Turning off and unbinding go through a confirmation dialog, and the activity
 * finishes with COMMAND_RMV_TRACK after a successful unbind.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivevex.finder.R;
import com.mivevex.finder.model.TrackR;
import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.service.BluetoothLeService;
import com.mivevex.finder.service.TIBLEPerperal;
import com.mivevex.finder.util.CsstSHImageData;
import com.mivevex.finder.util.TrackLog;
import com.mivevex.finder.util.Utils;

public class TrackDetailsActivity extends AppBaseActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	
	/**
	 * Keys passed to confireNotice to pick a dialog. They are separate from the similarly named
	 * BT_TURN_OFF_TRACK/BT_TURN_ON_TRACK tags below, which record the button's state.
	 */
	private static final String BT_TURNOFF_TRACK="BT_TURNOFF_TRACK";
	private static final String BT_RMV_TRACK="BT_RMV_TRACK";
	public final static String COMMAND_RESULT_FIELD = "COMMAND_RESULT_FIELD";
	/**
	 * Result codes for the caller: COMMAND_NORMAL on back or home, COMMAND_RMV_TRACK only after
	 * startUnbindTrackR reports success.
	 */
	public final static int COMMAND_NORMAL = 0;
	public final static int COMMAND_RMV_TRACK = 1;

	public static final String EXTRA_EDIT_NEW_TRACK = "bluetooth_edit_new";
	/**
	 * Same key for reading the address in onCreate and for passing it on to TrackREditActivity and
	 * ViewMovingRecordActivity.
	 */
	public static final String BLUETOOTH_ADDRESS_BUNDLE_KEY = "bluetooth_address_key";

	/**
	 * Tags that updateCloseButtonView stores on mTxtTurnoffTrack. onClick compares the tag with
	 * BT_TURN_OFF_TRACK to decide whether a connected track is required before the dialog opens.
	 */
	public static final String BT_TURN_OFF_TRACK = "BT_TURN_OFF_TRACK";
	public static final String BT_TURN_ON_TRACK = "BT_TURN_ON_TRACK";
	/**
	 * Read once in onCreate; every prefs and service call in this class is keyed by it.
	 */
	public String mBluetoothDeviceAddress;

	private ImageView mTrackView;
	private CheckBox   mChkBoxDisablePhoneCalling;
	private CheckBox   mChkBoxMovingRecord;
	private TextView   mTxtTurnoffTrack;
	private RelativeLayout mRlyMovingRcdSW;
	private RelativeLayout mRlyViewMovingRecord;
	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected, so click and check
	 * handlers test it before use.
	 */
	private BluetoothLeService mBluetoothLeService;
	private String LOG_TAG = "TrackDetailsActivity.";
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			// The track name is appended on each connection, so log lines written before the
			// service connects carry only the bare tag.
			LOG_TAG+=(mBluetoothLeService
					.getTrackName(mBluetoothDeviceAddress));
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBluetoothLeService = null;
		}
	};
	
	/**
	 * Guards register/unregister so the receiver is never registered twice or unregistered while
	 * not registered, which Android rejects with an exception.
	 */
	private boolean   mReceiverRegistered=false;
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A connection change can flip the closed state, so the label and tag are rebuilt from
            // prefs.
            if (BluetoothLeService.ACTION_TRACK_CONN_STATUS_CHG.equals(action)) {
            	updateCloseButtonView();
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBluetoothDeviceAddress = getIntent().getStringExtra(
				BLUETOOTH_ADDRESS_BUNDLE_KEY);
		setTitle(getString(R.string.OTHER_DEVICE_SETTING));
		setContentView(R.layout.activie_more_details);
		
		// mPrefMgr must be set before updateTrackView and the pref reads below, and
		// mTxtTurnoffTrack must be found before updateCloseButtonView, so this order matters.
		mPrefMgr = PrefsManager.singleInstance(this);
		mTrackView = (ImageView) findViewById(R.id.imageTrackView);
		updateTrackView();
		
		mRlyChangePhoto = (RelativeLayout) findViewById(R.id.rlyChangePhoto);
		mRlyChangePhoto.setOnClickListener(this);
		
		mChkBoxDisablePhoneCalling = (CheckBox)findViewById(R.id.disable_phone_call_checkbox);
		mChkBoxDisablePhoneCalling.setOnCheckedChangeListener(this);
		boolean bNeedChecked=mPrefMgr.getDisablePhoneCalling(mBluetoothDeviceAddress);
		mChkBoxDisablePhoneCalling.setChecked(bNeedChecked);
		
		mChkBoxMovingRecord=	(CheckBox)findViewById(R.id.track_move_alert_rcd_checkbox);
		mChkBoxMovingRecord.setOnCheckedChangeListener(this);
		mRlyViewMovingRecord=(RelativeLayout)findViewById(R.id.rly_moveing_history);
		mRlyViewMovingRecord.setOnClickListener(this);
		mRlyMovingRcdSW=(RelativeLayout)findViewById(R.id.rly_moving_rcd);
		// Example: a stored value of MOVING_CFG_RCD_ENABLE shows the switch row and the history
		// row and checks the box. Any other supported value shows the switch unchecked and hides
		// history, and MOVING_CFG_NOT_SUPPORT hides both rows and their divider lines.
		int nDevMovingCfg=mPrefMgr.getDevMovingRecordCfg(mBluetoothDeviceAddress);
		// 0: no moving sensor, 1: moving record on, otherwise: moving record off
		if(nDevMovingCfg==TIBLEPerperal.MOVING_CFG_NOT_SUPPORT)
		{
			mRlyViewMovingRecord.setVisibility(View.GONE);
			findViewById(R.id.viewLineMoveHistorySW).setVisibility(View.GONE);
			
			mRlyMovingRcdSW.setVisibility(View.GONE);
			findViewById(R.id.viewLineMoveHistory).setVisibility(View.GONE);
		}else
		{
			if(nDevMovingCfg==TIBLEPerperal.MOVING_CFG_RCD_ENABLE)
			{
				mRlyMovingRcdSW.setVisibility(View.VISIBLE);
				findViewById(R.id.viewLineMoveHistorySW).setVisibility(View.VISIBLE);
				
				mRlyViewMovingRecord.setVisibility(View.VISIBLE);
				findViewById(R.id.viewLineMoveHistory).setVisibility(View.VISIBLE);
				mChkBoxMovingRecord.setChecked(true);
			}else
			{
				mRlyMovingRcdSW.setVisibility(View.VISIBLE);
				findViewById(R.id.viewLineMoveHistorySW).setVisibility(View.VISIBLE);
				mChkBoxMovingRecord.setChecked(false);
				
				mRlyViewMovingRecord.setVisibility(View.GONE);
				findViewById(R.id.viewLineMoveHistory).setVisibility(View.GONE);
			}
			
		}
		findViewById(R.id.track_unbind).setOnClickListener(this);
		findViewById(R.id.rly_turnoff_itrack).setOnClickListener(this);
		mTxtTurnoffTrack = (TextView)findViewById(R.id.track_turnoff);
		updateCloseButtonView();
		
		// Bound last; until onServiceConnected fires, handlers see a null service and fall back.
		// BIND_AUTO_CREATE starts the service if it isn't running.
		bindService(new Intent(TrackDetailsActivity.this,
				BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
		
		TrackLog.i(LOG_TAG, mBluetoothDeviceAddress+":onCreate complete");
	}
	
    /**
     * Uses the cached icon for the saved picture file name and falls back to the track's default
     * drawable. When no file name is saved, the view keeps its layout image untouched.
     */
    private void updateTrackView() {
    	TrackR track = mPrefMgr.getTrack(mBluetoothDeviceAddress);
    	Bitmap trackShowBitmap = null;
    	String  strFileName=mPrefMgr.getPicFileName(mBluetoothDeviceAddress);
    	if(strFileName!=null)
    	{
    		CsstSHImageData shareInst=CsstSHImageData.shareInstance();
    		trackShowBitmap = shareInst.getIconBitmap(strFileName);
    		if (null == trackShowBitmap)
    		{
    			trackShowBitmap=BitmapFactory.decodeResource(getResources(), track.getDefaultTrackDrawID());
    		}
    	}
    	
    	
    	if(mTrackView!=null && trackShowBitmap!=null)
    	{
    		mTrackView.setImageBitmap(trackShowBitmap);
    	}
	}
	/**
	 * The tag set here, not the text, is what onClick reads, so both must change together.
	 */
	private void updateCloseButtonView()
    {
    	if(mPrefMgr.isClosedTrack(mBluetoothDeviceAddress))
    	{    		
    		mTxtTurnoffTrack.setText(getString(R.string.turn_on_itrack));
    		mTxtTurnoffTrack.setTag(BT_TURN_ON_TRACK);
    	}else
    	{    		
    		mTxtTurnoffTrack.setText(getString(R.string.turn_off_track_r));
    		mTxtTurnoffTrack.setTag(BT_TURN_OFF_TRACK);
    	}
    }
    
    
	
	@Override
	protected void onPause() {
		super.onPause();
		if(mReceiverRegistered)
		{
			unregisterReceiver(mGattUpdateReceiver);
			mReceiverRegistered=false;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		if(!mReceiverRegistered)
		{
			 // Listening only while in the foreground; a status change missed while paused isn't
			 // replayed, though onCreate has already set the label once.
			 registerReceiver(mGattUpdateReceiver, makeBroadcastReceiverIntentFilter());
			 mReceiverRegistered=true;
		}
	}
	private static IntentFilter makeBroadcastReceiverIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_RSSI_READ);
        intentFilter.addAction(BluetoothLeService.ACTION_TRACK_CONN_STATUS_CHG);
        return intentFilter;
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves with COMMAND_NORMAL; every other key gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(COMMAND_NORMAL);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean ret=true;
		switch (item.getItemId()) {

		// The action-bar home button ends the screen the same way as back.
		case android.R.id.home:
			setResult(COMMAND_NORMAL);
			finish();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The service is called only once it has connected. The binding made in onCreate is
		// released either way.
		if(mBluetoothLeService!=null)
		{
			// Called before unbinding, since the service reference is useless once the binding is
			// released.
			mBluetoothLeService.cancelPairingAction();
		}
		unbindService(mServiceConnection);
		TrackLog.i(LOG_TAG,mBluetoothDeviceAddress+":onDestroy complete");
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Acts only on the user's touches, so the setChecked calls in onCreate and the reverts
		// below don't save prefs or send commands.
		if(buttonView.isPressed())
		{
			switch(buttonView.getId())
			{
			case R.id.disable_phone_call_checkbox:
				// Saved at once with no service or connection needed; the toast appears only when
				// enabling.
				mPrefMgr.saveDisablePhoneCalling(mBluetoothDeviceAddress, isChecked);
				if(isChecked)Utils.toastShowLong(this, getString(R.string.DISABLE_PHONE_FIND_DESC));
				break;
			case R.id.track_unbind:
				confireNotice(BT_RMV_TRACK);
				break;
			case R.id.track_move_alert_rcd_checkbox:
				{
					// Every failure path below puts the box back with setChecked(!isChecked), so
					// the checkbox always matches the last value accepted by the device.
					if(mBluetoothLeService==null)
					{
						mChkBoxMovingRecord.setChecked(!isChecked);
						TrackLog.w(LOG_TAG, "mBluetoothLeService is null");
						break;
					}
					boolean bTrackConnected=mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress);
					if(!bTrackConnected)
					{
						mChkBoxMovingRecord.setChecked(!isChecked);
						Utils.toastShow(this, getString(R.string.disconnect_not_allowed_action));
						break;
					}
					// Example: checking the box while connected sends MOVING_CFG_RCD_ENABLE. On
					// ERR_CFG_SUCCESS that value is saved and the history row appears, so onCreate
					// restores the same layout next time.
					int nMovingRcdCfg=isChecked?TIBLEPerperal.MOVING_CFG_RCD_ENABLE:TIBLEPerperal.MOVING_CFG_RCD_DISABLE;
					int nErrRet=mBluetoothLeService.startCfgMovingRecordCfg(mBluetoothDeviceAddress, nMovingRcdCfg);
					if(nErrRet==TIBLEPerperal.ERR_CFG_SUCCESS)
					{
						mPrefMgr.saveDevMovingRecordCfg(mBluetoothDeviceAddress, nMovingRcdCfg);
						if(isChecked)
						{
							Utils.toastShowLong(this, R.string.DEVICE_RCD_MOVING);
							mRlyViewMovingRecord.setVisibility(View.VISIBLE);
							findViewById(R.id.viewLineMoveHistory).setVisibility(View.VISIBLE);
						}else
						{
							mRlyViewMovingRecord.setVisibility(View.GONE);
							findViewById(R.id.viewLineMoveHistory).setVisibility(View.GONE);
						}
					}else
					{
						// Error codes other than the two below revert the box without any toast.
						mChkBoxMovingRecord.setChecked(!isChecked);
						if(nErrRet==TIBLEPerperal.ERR_MOVING_NOT_SUPPORT)
						{
							Utils.toastShow(this, R.string.DEVICE_NOT_SUPPORT_ACC);
						}else if(nErrRet==TIBLEPerperal.ERR_MOVING_CHR_WR_FAILED)
						{
							Utils.toastShow(this, R.string.unknow_error);
						}
						
					}
				}		
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Refreshes on this request code whatever the result code, because the editor may have
		// changed the saved picture.
		if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
			updateTrackView();
		}
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.rlyChangePhoto:
			intent = new Intent(TrackDetailsActivity.this,
					TrackREditActivity.class);
			intent.putExtra(BLUETOOTH_ADDRESS_BUNDLE_KEY,
					mBluetoothDeviceAddress);
			// The result comes back to onActivityResult, which reloads the picture.
			startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
			break;
		case R.id.track_unbind:
			if(mBluetoothLeService==null)
			{
				TrackLog.w(LOG_TAG, "mBluetoothLeService is null");
				break;
			}
			confireNotice(BT_RMV_TRACK);
			break;
		case R.id.rly_turnoff_itrack:
			if(mBluetoothLeService==null)
			{
				TrackLog.w(LOG_TAG, "mBluetoothLeService is null");
				break;
			}
			// Only turning off needs a connected track here. With the turn-on tag, the dialog
			// opens even when the track is disconnected.
			if(BT_TURN_OFF_TRACK.equals(mTxtTurnoffTrack.getTag()))
			{
				if(!mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress))
				{
					Utils.toastShow(this, getString(R.string.disconnect_not_allowed_action));
					break;
				}
			}
			
			confireNotice(BT_TURNOFF_TRACK);
			break;
		case R.id.rly_moveing_history:
			// With no connected service, the tap does nothing and gives no feedback.
			if(mBluetoothLeService!=null)
			{
				if(mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress))
				{
					intent = new Intent(this, ViewMovingRecordActivity.class);
					intent.putExtra(BLUETOOTH_ADDRESS_BUNDLE_KEY,
							mBluetoothDeviceAddress);
					startActivity(intent);
				}else
				{
					Utils.toastShow(this, getString(R.string.disconnect_not_allowed_action));
				}
			}
			break;
		}
	}
	
	/**
	 * dialogKey must be BT_TURNOFF_TRACK or BT_RMV_TRACK; any other value returns without showing a
	 * dialog. Title and text follow the track's closed state at the moment of the call.
	 */
	private void confireNotice(String dialogKey) {
		   AlertDialog.Builder builder = new AlertDialog.Builder(this);
		   String strDlgTitle=null;
		   String strDlgDesc=null;
		   TrackR trackCfg=mPrefMgr.getTrack(mBluetoothDeviceAddress);
		   // dialogKey is used again inside the OK listener, which is why the parameter must stay
		   // effectively final.
		   if(dialogKey.equals(BT_TURNOFF_TRACK))
		   {
			   // The closed-state check picks between the turn-on and turn-off wording, both built
			   // as tip1 + track name + tip2.
			   if(mPrefMgr.isClosedTrack(mBluetoothDeviceAddress))
			   {
				   strDlgTitle=getResources().getString(R.string.turn_on_itrack);
				   strDlgDesc=getResources().getString(R.string.close_turnon_tip1)+
				    			trackCfg.getTrackName()+getResources().getString(R.string.close_turnon_tip2);
				   TrackLog.i(LOG_TAG, "isClosedTrack...");
			   }else
			   {
				   strDlgDesc =getResources().getString(R.string.notice_close_loser_tip_1)+
			    			trackCfg.getTrackName()+getResources().getString(R.string.notice_close_loser_tip_2);
				   	strDlgTitle=getResources().getString(R.string.turn_off_track_r);
			   }
		   }else if(dialogKey.equals(BT_RMV_TRACK))
		   {
			   strDlgTitle=getResources().getString(R.string.unbind_track_r);
			   strDlgDesc =getResources().getString(R.string.notice_delete_loser_tip_1)+
    				    trackCfg.getTrackName()+getResources().getString(R.string.notice_delete_loser_tip_2);
		   }else
		   {
			   return;
		   }
		   builder.setTitle(strDlgTitle);
		   builder.setMessage(strDlgDesc);
		   builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int whichButton) {
		     /* User clicked OK so do some stuff */
		    	if(dialogKey.equals(BT_TURNOFF_TRACK))
			   	{
		    		// The closed state is read again at confirmation. If the track is already
		    		// closed, as with the turn-on dialog, OK does nothing further here.
		    		if(!mPrefMgr.isClosedTrack(mBluetoothDeviceAddress))
		    		{
		    			TrackLog.i(LOG_TAG, "" + mBluetoothDeviceAddress+" user start turn off the iTrack.");
			    		      
			    		   // The connection is rechecked because it may have dropped while the
			    		   // dialog was open.
			    		   boolean bTrackConnected=mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress);
			    		   if(!bTrackConnected)
			    		   {
			    			   Utils.toastShow(TrackDetailsActivity.this, getString(R.string.disconnect_not_allowed_close));
			    			   return;
			    		   }
			    		   mBluetoothLeService.startTurnOffTrackR(mBluetoothDeviceAddress);
		    		}
		    	}else if(dialogKey.equals(BT_RMV_TRACK))
		    	{
		    		// Only a successful unbind ends the screen with COMMAND_RMV_TRACK. A failure
		    		// leaves the activity open with a toast.
		    		boolean bUnbinded=mBluetoothLeService.startUnbindTrackR(mBluetoothDeviceAddress);
		    		if(bUnbinded)
		    		{		    			
		    			Utils.toastShow(TrackDetailsActivity.this, getString(R.string.unbind_successfully));
		    			setResult(COMMAND_RMV_TRACK);
		    			finish();
		    			
		    		}else
		    		{
		    			Utils.toastShow(TrackDetailsActivity.this, getString(R.string.unbind_failed));
		    		}
		    		
		    			
		    	}
		    }
		   });
		   
		   // Cancel only dismisses the dialog; nothing is saved or sent.
		   builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {  
		       @Override
		       public void onClick(DialogInterface dialog, int whichButton) {  
		           // 点击“取消”后的操作  

		       }  
		   }); 
		   builder.show();
		};

		
		/**
		 * Set in onCreate and used by every pref read and write that follows.
		 */
		private PrefsManager mPrefMgr;
		private RelativeLayout mRlyChangePhoto;

		/**
		 * Request code that onActivityResult checks to know the picture editor has returned.
		 */
		public static final int REQUEST_CODE_TAKE_PHOTO = 1;

		public static final int REQUEST_CODE_CHOOSE_PICTURE = 2;

		@Override
		protected void onStart()
		{
			super.onStart();
			// Lifecycle logging only. The tag includes the track name once the service has
			// connected.
			TrackLog.v(LOG_TAG,
					mBluetoothDeviceAddress + ":on start complete");
		}

		@Override
		protected void onStop()
		{
			super.onStop();
			TrackLog.v(LOG_TAG,
					mBluetoothDeviceAddress + ":on Stop complete");
		}

		public static final int APP_NEED_CAMERA_RSLT=20;
}
