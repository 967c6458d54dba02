/*
 * Shows the settings screen for one Bluetooth lock, identified by an address passed in the
 * launching intent, and lets the user change its photo, change its password, turn it off or on, or
 * unbind it. onCreate reads the address, builds the views from stored preferences and binds to
 * BluetoothLeService. The service reference only arrives later in the connection callback and is
 * cleared on disconnect, so click handlers check it before use. A receiver registered between
 * onResume and onPause refreshes the turn-off label when a connection status broadcast arrives.
 * Turn-off and unbind both go through a confirmation dialog whose OK handler calls the service.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevex.finder.R;
import com.mivevex.finder.model.TrackR;
import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.service.BluetoothLeService;
import com.mivevex.finder.util.CsstSHImageData;
import com.mivevex.finder.util.TrackLog;
import com.mivevex.finder.util.Utils;

public class LockDetailActivity extends AppBaseActivity implements
        View.OnClickListener {


	/**
	 * Extra key used both to read the lock address in onCreate and to pass it on to the photo and
	 * password screens.
	 */
	public static final String BLUETOOTH_ADDRESS_BUNDLE_KEY = "bluetooth_address_key";
    public static final String EXTRA_EDIT_NEW_TRACK = "bluetooth_edit_new";
    public static final int REQUEST_CODE_TAKE_PHOTO = 1;
    public static final int REQUEST_CODE_CHOOSE_PICTURE = 2;
    public static final int APP_NEED_CAMERA_RSLT = 20;
    public static final int COMMAND_NORMAL = 0;
    /**
     * Result code set after a successful unbind; it equals 1, so a caller can tell it apart from
     * RESULT_CANCELED (0), which back and home return.
     */
    public static final int COMMAND_RMV_TRACK = COMMAND_NORMAL + 1;
    public static final String COMMAND_RESULT_FIELD = "COMMAND_RESULT_FIELD";

    
    /**
     * Dialog keys for confireNotice; the turn-off key covers both directions, and the dialog picks
     * turn on or turn off from the stored closed state.
     */
    private static final String BT_TURNOFF_TRACK = "BT_TURNOFF_TRACK";
    private static final String BT_RMV_TRACK = "BT_RMV_TRACK";
    /**
     * Values stored as the tag of mTxtTurnoffTrack; onClick reads the tag to decide whether the
     * lock must be connected first.
     */
    public static final String BT_TURN_ON_TRACK = "BT_TURN_ON_TRACK";
    public static final String BT_TURN_OFF_TRACK = "BT_TURN_OFF_TRACK";
    
    
	 /**
	  * Not final because onServiceConnected appends the track name, so only logs written after
	  * binding carry it.
	  */
	 private String LOG_TAG = "TrackDetailsActivity." ;

	 public String mBluetoothDeviceAddress;

	 private BluetoothLeService mBluetoothLeService;

	 private ImageView mTrackView;

	 private TextView mTxtTurnoffTrack;

	 private PrefsManager mPrefMgr;

	 private ServiceConnection mServiceConnection = new ServiceConnection() {

		 @Override
		 public void onServiceConnected(ComponentName componentName,
				 IBinder service) {
			 mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

			 // Binding is asynchronous, so the onCreate log uses the tag without the name; each
			 // new connection callback appends the name again.
			 LOG_TAG += mBluetoothLeService
					 .getTrackName(mBluetoothDeviceAddress);
			 } 

		 @Override
		 public void onServiceDisconnected(ComponentName componentName) {
			 mBluetoothLeService = null;
		 }};
	 
	    /**
	     * Tracks registration so onResume and onPause never register or unregister the receiver
	     * twice.
	     */
	    private boolean mReceiverRegistered = false;

	    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            final String action = intent.getAction();
	            // The filter also delivers RSSI reads, but only a connection status change
	            // refreshes the label.
	            if (BluetoothLeService.ACTION_TRACK_CONN_STATUS_CHG.equals(action)) {
	                   updateCloseButtonView();
	                }
	            } 
	      };
	  
	    private IntentFilter makeBroadcastReceiverIntentFilter() {
	        final IntentFilter intentFilter = new IntentFilter(
	                BluetoothLeService.ACTION_RSSI_READ);
	        intentFilter.addAction(BluetoothLeService.ACTION_TRACK_CONN_STATUS_CHG);
	        return intentFilter;
	    }

	 
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 
		
		 mBluetoothDeviceAddress = getIntent().getStringExtra(BLUETOOTH_ADDRESS_BUNDLE_KEY);

		 setTitle(getString(R.string.OTHER_DEVICE_SETTING));

		 setContentView(R.layout.active_lock_details);

		 mPrefMgr = PrefsManager.singleInstance(this);

		 mTrackView = (ImageView)findViewById(R.id.imageTrackView);
		 // Runs before the service is bound, so the image comes only from preferences and the
		 // shared image cache.
		 updateTrackView();

		 (findViewById(R.id.rlyChangePhoto)).setOnClickListener(this);
		 
		 // With the key disabled, the password and turn-off rows are hidden along with their
		 // separator lines and get no click listener.
		 if(mPrefMgr.getKeyEnable(mBluetoothDeviceAddress)){
			 (findViewById(R.id.rly_mdy_mos_pwd)).setOnClickListener(this);
			 (findViewById(R.id.rly_turnoff_ilock)).setOnClickListener(this);
		 } else {
			 (findViewById(R.id.rly_mdy_mos_pwd)).setVisibility(View.GONE);
			 (findViewById(R.id.viewLineMdfMosPwd)).setVisibility(View.GONE);
			 (findViewById(R.id.rly_turnoff_ilock)).setVisibility(View.GONE);
			 (findViewById(R.id.line_turnoff_lock)).setVisibility(View.GONE);
	     }

		 (findViewById(R.id.lock_unbind)).setOnClickListener(this);
		 
		 mTxtTurnoffTrack = (TextView)findViewById(R.id.track_turnoff);
		 // Sets the initial label and tag from the stored closed state; the receiver keeps them
		 // current while the screen is resumed.
		 updateCloseButtonView();
		 
		 // BIND_AUTO_CREATE creates the service if it is not running; mBluetoothLeService stays
		 // null until onServiceConnected runs.
		 bindService(new Intent(LockDetailActivity.this, BluetoothLeService.class),
				 mServiceConnection, Context.BIND_AUTO_CREATE);
		 
		 TrackLog.i(LOG_TAG,mBluetoothDeviceAddress+":onCreate complete");
	 }

	 /**
	  * Looks up a cached icon by the stored picture file name and falls back to the track's
	  * default drawable when the cache has none. With no file name stored, no bitmap is made and
	  * the view keeps whatever image the layout gave it.
	  */
	 private void updateTrackView(){

		 TrackR track = mPrefMgr.getTrack(mBluetoothDeviceAddress);
		 String strFileName = mPrefMgr.getPicFileName(mBluetoothDeviceAddress);

		 Bitmap trackShowBitmap = null;

		 if(strFileName != null){

			 CsstSHImageData shareInst = CsstSHImageData.shareInstance();
			 trackShowBitmap = shareInst.getIconBitmap(strFileName);
			 
			 if(trackShowBitmap == null) {
				 trackShowBitmap = BitmapFactory.decodeResource(getResources(), track.getDefaultTrackDrawID());
				 }
			 }
		 if (mTrackView != null && trackShowBitmap != null) {
			 mTrackView.setImageBitmap(trackShowBitmap);
			 }
	 	 }
	 
	 /**
	  * Example: a lock stored as closed shows the turn-on text and gets tag BT_TURN_ON_TRACK; an
	  * open lock gets the turn-off text and BT_TURN_OFF_TRACK.
	  */
	 private void updateCloseButtonView(){

		 if (mPrefMgr.isClosedTrack(mBluetoothDeviceAddress)) {

			 mTxtTurnoffTrack.setText(getString(R.string.Turn_on_lock));
			 mTxtTurnoffTrack.setTag(BT_TURN_ON_TRACK);
		 } else {

			 mTxtTurnoffTrack.setText(getString(R.string.turn_off_lock));
			 mTxtTurnoffTrack.setTag(BT_TURN_OFF_TRACK);
		 }
	 }

	 @Override
	 protected void onPause() {
		 super.onPause();

	     if(mReceiverRegistered){
	         unregisterReceiver(mGattUpdateReceiver);
	         mReceiverRegistered = false;
	     }
	 }

	 @Override
	 protected void onResume() {
		 super.onResume();

	     if(!mReceiverRegistered){
	         registerReceiver(mGattUpdateReceiver,
	                 makeBroadcastReceiverIntentFilter());
	         mReceiverRegistered = true;
	     }
	 }


	 @Override
 public boolean onKeyDown(int keyCode, KeyEvent event) {

		 // Back is handled here; every other key gets the default handling.
		 if (keyCode == KeyEvent.KEYCODE_BACK) {
			 setResult(RESULT_CANCELED);
			 LockDetailActivity.this.finish();
			 }

		 // Returns true for back so the default back handling does not also run after finish.
		 return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
		 }

	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {

		 boolean bRt = false;

		 switch (item.getItemId()) {

		 case android.R.id.home:
			 setResult(RESULT_CANCELED);
			 LockDetailActivity.this.finish();
			 bRt = true;
			 break;

			 default:
				 bRt = super.onOptionsItemSelected(item);
				 break;
		 }

		 return bRt;
	 }

	 @Override
	 protected void onDestroy() {
		 super.onDestroy();

		 // Pairing is cancelled only when the service connection was established. The binding
		 // made in onCreate is released whether or not it connected.
		 if (mBluetoothLeService != null) {
			 
			 mBluetoothLeService.cancelPairingAction();
		 }
		 unbindService(mServiceConnection);
		 
		 TrackLog.i(LOG_TAG,mBluetoothDeviceAddress+":onDestroy complete");
		 }

	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		 switch(requestCode){
		 // The result code is ignored, so the image is reloaded even when the edit screen was
		 // cancelled.
		 case REQUEST_CODE_TAKE_PHOTO:
			 updateTrackView();
			 break;
		 default:
			 break;
			 }
	 }
	 
	 @Override
	 public void onClick(View v) {
		 Intent i = null;
		 switch (v.getId()) {
		 case R.id.rlyChangePhoto:
			 i = new Intent(this,LockerEditAcitvity.class);
			 i.putExtra(BLUETOOTH_ADDRESS_BUNDLE_KEY, mBluetoothDeviceAddress);
			 startActivityForResult(i, REQUEST_CODE_TAKE_PHOTO);
			 break;

		 case R.id.rly_mdy_mos_pwd:

			 // If the service is not yet bound, the tap does nothing and shows no message.
			 if(mBluetoothLeService != null){
				 if(mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)){
					 i = new Intent(this,ChangeMosPasswordActivity.class);
					 i.putExtra(BLUETOOTH_ADDRESS_BUNDLE_KEY, mBluetoothDeviceAddress);
					 startActivity(i);
				 }
				 else {
					 Utils.toastShow(this, getString(R.string.disconnect_not_allowed_action));
				 }
			 }

			 break;
		 case R.id.rly_turnoff_ilock:
			 if (mBluetoothLeService == null) {

				 TrackLog.w(LOG_TAG, "mBluetoothLeService is null");
			 } else {
				
				 // Only turning off requires a live connection; turning on goes straight to the
				 // dialog whether or not the lock is connected.
				 if (BT_TURN_OFF_TRACK.equals(mTxtTurnoffTrack.getTag())){
                     if (!mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)){
                         Utils.toastShow(this, getString(R.string.disconnect_not_allowed_action));
                         return;
                     }
                 }
			     // The same key serves both directions; confireNotice reads the closed state again
			     // rather than the tag.
			     confireNotice(BT_TURNOFF_TRACK);
		        }
			 break;
		    
		 case R.id.lock_unbind:
			 confireNotice(BT_RMV_TRACK);
			 break;

		 default:
			 break;

			 }
		 }

	 
	    /**
	     * dialogKey chooses which confirmation to show. Any other value returns without showing a
	     * dialog. The track from prefs supplies the name inserted between the two tip strings.
	     */
	    private void confireNotice(String dialogKey) {

	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        String strDlgTitle = null;
	        String strDlgDesc = null;
	        TrackR trackCfg = mPrefMgr.getTrack(mBluetoothDeviceAddress);

	        if (dialogKey.equals(BT_TURNOFF_TRACK)) {

	            // Closed locks get the turn-on title and the close_turnon tip strings; open locks
	            // get the turn-off title and the notice_close_loser strings.
	            if (mPrefMgr.isClosedTrack(mBluetoothDeviceAddress)) {

	                strDlgTitle = getResources().getString(R.string.Turn_on_lock);
	                StringBuilder desc = new StringBuilder(getResources().getString(
	                        R.string.close_turnon_tip1));
	                desc.append(trackCfg.getTrackName());
	                desc.append(getResources().getString(R.string.close_turnon_tip2));
	                strDlgDesc = desc.toString();
	            	TrackLog.i(LOG_TAG,"isClosedTrack...");
	            } 
	            else {

	                StringBuilder strTip = new StringBuilder(getResources()
	                        .getString(R.string.notice_close_loser_tip_1));
	                strTip.append(trackCfg.getTrackName());
	                strTip.append(getResources().getString(R.string.notice_close_loser_tip_2));
	                
	                strDlgDesc = strTip.toString();
	                strDlgTitle = getResources().getString(R.string.turn_off_lock);
	            }
	        } 
	        else if (dialogKey.equals(BT_RMV_TRACK)) {

	            strDlgTitle = getResources().getString(R.string.unbind_track_r);
	            StringBuilder strTip = new StringBuilder(getResources().getString(
	                    R.string.notice_delete_loser_tip_1));
	            strTip.append(trackCfg.getTrackName());
	            strTip.append(getResources().getString(R.string.notice_delete_loser_tip_2));
	            strDlgDesc = strTip.toString();
	        } 
	        else {
	            return;
	            }

	        builder.setTitle(strDlgTitle);
	        builder.setMessage(strDlgDesc);
	        builder.setPositiveButton(R.string.ok,
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {

	                        // The OK button only acts for an open lock. In the turn-on dialog
	                        // (lock already closed) it does nothing beyond dismissing.
	                        if (dialogKey.equals(BT_TURNOFF_TRACK)) {

	                            if (!mPrefMgr.isClosedTrack(mBluetoothDeviceAddress)) {

	                            	TrackLog.i(LOG_TAG, mBluetoothDeviceAddress + " user start turn off the iTrack.");
	                                
	                            	// A false result means the service did not start the turn-off,
	                            	// and the user sees the disconnect_not_allowed_close message.
	                            	boolean bRt = mBluetoothLeService.startTurnOffTrackR(mBluetoothDeviceAddress);

	                                
	                                if (!bRt) {
	                                    Utils.toastShow(LockDetailActivity.this,
	                                            getString(R.string.disconnect_not_allowed_close));
	                                }
	                            }
	                        } 
	                        
	                        else if (dialogKey.equals(BT_RMV_TRACK)) {
	                        	// On success the screen finishes with COMMAND_RMV_TRACK so the
	                        	// caller can drop the lock; on failure the screen stays open with
	                        	// an error toast.
	                        	boolean bRt = mBluetoothLeService
	                                    .startUnbindTrackR(mBluetoothDeviceAddress);
	                            if (bRt) {
	                                Utils.toastShow(LockDetailActivity.this,
	                                        getString(R.string.unbind_successfully));
	                                setResult(COMMAND_RMV_TRACK);
	                                LockDetailActivity.this.finish();
	                            } else {
	                                Utils.toastShow(LockDetailActivity.this,
	                                        getString(R.string.unbind_failed));
	                            }
	                        }
	                    }
	                });

	        // Cancel only dismisses the dialog, leaving the lock state unchanged.
	        builder.setNegativeButton(R.string.cancel,
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    }
	                });

	        builder.show();
	    }

	 
	 @Override
     protected void onStart() {
	     super.onStart();
	     
	     // Verbose log of the start transition, tagged with the lock address.
	     TrackLog.v(LOG_TAG,mBluetoothDeviceAddress+":on start complete");
	 }

	 @Override
     protected void onStop() {
	     super.onStop();
	     
	     // Verbose log of the stop transition, tagged with the lock address.
	     TrackLog.v(LOG_TAG,mBluetoothDeviceAddress+":on Stop complete");
	 }
	 
	 }
