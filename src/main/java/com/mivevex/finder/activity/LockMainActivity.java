/*
 * Drives the screen for one Bluetooth lock, whose address comes from the launching intent. It
 * binds to BluetoothLeService and, on each resume, re-reads the track from PrefsManager and
 * refreshes every view from it and from the service. It then registers a broadcast receiver that
 * ignores device messages for other addresses, and starts repeated RSSI reads one second later;
 * onPause and onStop undo this and silence any ringing. The two pager fragments host the action
 * buttons, and updateLockButtonStatus rewrites their text and string tags from the connection and
 * lock state. onSeg1ButtonClick and confireNotice read those tags to decide which service command
 * to run. Ring state is kept per address in a map; it is set when the service confirms the ring
 * write and reset by a handler message after 20 seconds or by a user stop.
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
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivevex.finder.R;
import com.mivevex.finder.TrackRApplication;
import com.mivevex.finder.fragment.LockFirstFragment;
import com.mivevex.finder.fragment.LockSecondFragment;
import com.mivevex.finder.model.TrackR;
import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.service.BluetoothLeService;
import com.mivevex.finder.service.TIBLELockPerperal;
import com.mivevex.finder.service.TIBLEPerperal;
import com.mivevex.finder.util.CsstSHImageData;
import com.mivevex.finder.util.CustomImageButton;
import com.mivevex.finder.util.KeepAliveWithSrv;
import com.mivevex.finder.util.LocUtils;
import com.mivevex.finder.util.TrackLog;
import com.mivevex.finder.util.Utils;

import java.util.HashMap;

/**
 *
 * track r ui view
 */

public class LockMainActivity extends AppBaseActivity implements View.OnClickListener,
		LockFirstFragment.OnFragmentInteractionListener ,LockSecondFragment.OnFragmentInteractionListener {
	private static final int TRACK_STATUS_PIEX = 6;
	/**
	 * With MAX_RSSI_LEVEL this bounds a 45 dB window (-105 to -60) that updateConnStatus clamps
	 * the service's RSSI into before scaling it to a 0..1 ratio.
	 */
	public static final int MIN_RSSI_LEVEL = -105;						/*RSSI 的下限值，低于此值按此值处理*/
	public static final int MAX_RSSI_LEVEL =-60;		/*RSSI 的上限值，高于此值按此值处理*/
	public static final int MAX_TRACKIMG_EDGE_STATUS_PIEX = 10;
	private static final int MSG_STOP_TRACK_SCAN = 4;
	/**
	 * onResume divides this by 20, so the delayed RSSI start fires 20000 / 20 = 1000 ms after the
	 * screen resumes.
	 */
	private static final int TIMER_PERIOD_IN_MS = 20000;
	/**
	 * Not final: onServiceConnected appends the track name, so log lines written after binding
	 * also identify the device.
	 */
	private String LOG_TAG = "TrackRActivity";

	//关于声音状态复位的Message与延迟初始化的消息标识
	public static final int MSG_RESET_RING_STATE = 1;	/*复位按扭声音状态*/
	public static final int MSG_ENABLE_RING_BUTTON = 2;	/*使能声音按扭*/
	/**
	 * Delay between the service confirming the ring write and the ring button reverting to its
	 * idle text; a user stop cancels it early.
	 */
	public static final int TIME_RINGING_STATE_KEEP = 20*1000; /*TrackR声音持续时间*/
	private static final int MSG_DELAY_INIT = 3;	/*延迟初始化，开始读取RSSI*/

	/**
	 * Intent extra key for the device address; this activity reads it in onCreate and onNewIntent
	 * and passes it to every child activity it starts.
	 */
	public static final String BLUETOOTH_ADDRESS_BUNDLE_KEY = "bluetooth_address_key";

	/*按扭发消息关键字*/
	private static final String BT_DECLARE_LOST_TAG= "10";	/*声明丢失/取消声明标签*/

	/**
	 * updateLockButtonStatus gives this tag to the button when the device is not declared lost,
	 * and BT_DECLARE_LOST_TAG when it is; onSeg1ButtonClick routes both to the same confirmation,
	 * which re-reads the preference to choose between declaring and revoking.
	 */
	private static final String BT_REVOKE_DECLARE_LOST_TAG= "11";
	private static final String BT_RING_ILOCKER= "12";
	private static final String BT_ACT_LOCK= "13";
	private static final String BT_ACT_UNLOCK= "14";
	private  static final String BT_LOCATE_ILOCK = "15";/* 定位 */
	private static final String BT_TURNOFF_BUTTON_TAG= "16";
	private static final String BT_UNPAIR_TAG= "17";

	private static final int APP_NEED_TAKE_PHOTO_RSLT = 19;

	private PrefsManager mPrefsManager;									/*访问配置参数的key-value接口*/
	private String mBluetoothDeviceAddress;
	private BluetoothLeService mBluetoothLeService;

	/*track 属性*/
	private TrackR mTrack;

	/**
	 * Keyed by device address; a missing entry is read as "not ringing" by toggleRing and
	 * turnOffRing.
	 */
	private HashMap<String, Boolean> mRingStateMap = new HashMap<String, Boolean>();
	/**
	 * True only between a successful onResume and the next onPause; service callbacks check it so
	 * RSSI reads and UI refreshes start only while the screen is visible.
	 */
	private boolean mActiveInForground = false;							/*用于判断当前Activity是否处于前台*/

	/**
	 * Set to false in onCreate; when true, updateTrackStateUi overwrites the status text with the
	 * scanning message after updateConnStatus has run.
	 */
	private Boolean isRotating;						//判断扫描转圈状态用的标志

	private TextView mAlarmStatus;								/*报警状态*/

	private TextView		mTrackHintInfoView;     /*track 状态显示区域*/
	private CustomImageButton		mLockStatusImg;						/*锁的状态，已上锁或已解锁的图片*/
	private TextView		mOverlayText;
	private ImageView		mTrackBgImage;						/*track 的背景图片*/
	private CustomImageButton		mOverlay;
	private TextView		mTrackStatusView;					/*track 的显示文字区域*/
	private ImageView		mOverlayTrackr;
	/**
	 * Created in onCreate only when the application context is available; onResume and the logout
	 * broadcast use it to re-check the keep-alive state with the server.
	 */
	private  KeepAliveWithSrv 		mKeepAliveInst;					/*保持后台服务*/

	private ViewPager mViewPager;
	/**
	 * Holds the two fragment instances, so the activity can reach the first page's buttons through
	 * getItem(0).
	 */
	private SectionsPagerAdapter mSectionsPagerAdapter;

	/*
	 *线程消息与消息定制器
	 */
	private Handler mHandler = new Handler()
	{
		// Messages are dropped in onPause, so neither the ring reset nor the delayed RSSI start
		// can fire while the screen is in the background.
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				// If the first fragment or its button does not exist yet, only the map entry is
				// reset, because showTrackRingStop accepts a null view.
				case MSG_RESET_RING_STATE:
					/*复位声音按扭的显示状态*/
					LockFirstFragment actionPage = (LockFirstFragment) mSectionsPagerAdapter.getItem(0);
					Button ringButton = null;
					if(actionPage!=null){
						ringButton = actionPage.mLockButton2;
					}
					showTrackRingStop(ringButton);
					break;

				// Re-checks the binding and the connection when the message fires, since either
				// may have changed during the one second delay.
				case MSG_DELAY_INIT:
					if(null != mBluetoothLeService &&
							mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress))
					{
						startReadRSSI(true);
					}
					break;
			}
		}
	};

	//与服务端握手，反馈是否有变化
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		// Binding is asynchronous, so this can arrive after onResume has already run with no
		// service; the foreground branch repeats the setup that onResume could not do.
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

			LOG_TAG = LOG_TAG + mBluetoothLeService.getTrackName(mBluetoothDeviceAddress);

			// When the screen is not in front, nothing is started here; the next onResume performs
			// the refresh and the RSSI start itself.
			if(true==mActiveInForground)
			{
					if(true==mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress))
					{
						startReadRSSI(true);
						mBluetoothLeService.startReadBattery(mBluetoothDeviceAddress);
					}


				updateTrackStateUi();

				/*密码不正确时，若设备既未连接也未在连接中，则强制重新连接*/
				if(false == mBluetoothLeService.isPasswordCorrect(mBluetoothDeviceAddress))
				{
					// The device counts as active when it is connecting or connected; a forced
					// reconnect is requested only when it is neither, so an attempt already in
					// progress is not restarted.
					boolean bDeviceActived = false;
					if(mBluetoothLeService.isTrackConnecting(mBluetoothDeviceAddress)
							||mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress))
					{
						bDeviceActived=true;
					}

					if(false == bDeviceActived)
					{
						/*当有中断时，重新连接*/
						mBluetoothLeService.startForceConnDevice(mBluetoothDeviceAddress);
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// With the reference cleared, the null-checked helpers fall back to defaults:
			// disconnected status, unlocked image and battery level 0.
			mBluetoothLeService = null;
		}
	};


	//接收bluetooth服务返回的消息，并针对消息进行划分
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		// Logout and update-app actions are app-wide and skip the address check; every other
		// action must carry this activity's address in its extra, or it is logged and dropped.
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			/*收到注销消息*/
			if (KeepAliveWithSrv.ACTION_NEED_LOGOUT_WITH_OLD.equals(action)) {
				TrackLog.d(LOG_TAG, mBluetoothDeviceAddress+"Receive logout message, now quit.");
				// A true flag means the logout was pushed by the server, so the keep-alive check
				// runs again instead of the logout dialog being shown.
				boolean bPushMsg = intent.getBooleanExtra(KeepAliveWithSrv.LOGOUT_PARA,false);
				/* 仅在用户仍处于登录状态时处理*/
				if(true == mPrefsManager.validUserLog())
				{
					TrackLog.d(LOG_TAG, "Receive logout message, now quit.");
					if(true == bPushMsg)
					{
						mKeepAliveInst.checkKeepAliveWithSrv();
					}
					else
					{
						showQuitLogoffDlg();
					}

				}

			} else if (KeepAliveWithSrv.ACTION_NEED_UPDATE_APP.equals(action)) {
				TrackLog.d(LOG_TAG, mBluetoothDeviceAddress+"Receive update app message, now hint.");
				showUpdateVerDlg();
			/*以下几部分为与track连接相关的Message接收*/
			} else{
				final String strMacAddress = intent.getStringExtra(BluetoothLeService.INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS);
				if(strMacAddress==null || !strMacAddress.equals(mBluetoothDeviceAddress))
				{
					TrackLog.e(LOG_TAG,mBluetoothDeviceAddress+"receive an unknown message from bluetooth server:"+action);
					return;
				}
				if (BluetoothLeService.ACTION_BATTERY_LEVEL_READ.equals(action)) {
					// The level in the extra is only logged; the icon is chosen in
					// onPrepareOptionsMenu from the level stored in the service.
					final int batteryLevel = intent.getIntExtra(BluetoothLeService.INTENT_EXTRA_DATA, 0);
					TrackLog.v(LOG_TAG, mBluetoothDeviceAddress+":receive battery response:" + batteryLevel);
					updateBatteryIcon();
				} else if (BluetoothLeService.ACTION_RSSI_READ.equals(action)) {
					@SuppressWarnings("unused")
					final int rssiLevel = intent.getIntExtra(BluetoothLeService.INTENT_EXTRA_DATA, TIBLEPerperal.INVALID_RSSI_LEVEL);
					updateConnStatus();

				} else if (BluetoothLeService.ACTION_TRACK_CONN_STATUS_CHG.equals(action)) {
					// A connected status while in front restarts the repeated RSSI reads; a
					// connecting status leads only to the UI refresh below.
					final int nTrackState = intent.getIntExtra(BluetoothLeService.INTENT_EXTRA_DATA, 0);
					if(mActiveInForground&&(nTrackState == TIBLEPerperal.EUser_Track_Connected
						|| nTrackState == TIBLEPerperal.EUser_Track_Connecting))
					{
						if(nTrackState==TIBLEPerperal.EUser_Track_Connected){
							startReadRSSI(true);
						}
					}
					TrackLog.i(LOG_TAG, mBluetoothDeviceAddress+"receive conn changed:" + nTrackState);
					//状态为8时退出界面
					if(nTrackState == TIBLEPerperal.EUser_Track_Removed)
					{
						finish();
					}
					else
					{
						updateTrackStateUi();
					}
				}
				//按扭发送响应消息到达之后再对按键状态进行调整
				else if(BluetoothLeService.ACTION_DEVICE_RING_COMMAND_WRITE_DONE.equals(action)){
					TrackLog.d(LOG_TAG, mBluetoothDeviceAddress+"write ring command to iTrack done, show mTrack ringing.");
					LockFirstFragment actionPage = (LockFirstFragment) mSectionsPagerAdapter.getItem(0);
					Button ringButton = null;
					if(actionPage!=null){
						ringButton = actionPage.mLockButton2;
					}
					showTrackRinging(ringButton);
					mHandler.sendEmptyMessageDelayed(MSG_RESET_RING_STATE,TIME_RINGING_STATE_KEEP);
				//锁的动作应答到达之后更新锁的状态或提示失败原因
				}else if(BluetoothLeService.ACTION_LOCK_CAUSE_ACK_CHG.equals(action)){
					// Defaults to -1 when the extra is absent; codes other than the four handled
					// here cause no change.
					int nAckStatus = intent.getIntExtra(BluetoothLeService.INTENT_EXTRA_DATA, -1);
					// A locked or unlocked ack refreshes both the lock image and the button tags,
					// so the next press sends the opposite command.
					if(TIBLELockPerperal.ATT_LOCKER_ACK_UNLOCKED == nAckStatus
							||TIBLELockPerperal.ATT_LOCKER_ACK_LOCKED == nAckStatus){
						updateLockStatusPicture();
						updateLockButtonStatus();
					}else if(TIBLELockPerperal.ATT_LOCKER_FAIL_LOW_BATTERY == nAckStatus ){
						AlertDialog.Builder builder = new AlertDialog.Builder(LockMainActivity.this);
						builder.setTitle(R.string.action_fail_low_battery_title);
						builder.setMessage(R.string.action_fail_low_battery);
						builder.setNegativeButton(R.string.ok, null);
						builder.show();
					}else if(TIBLELockPerperal.ATT_LOCKER_UNLOCK_TIMEOUT == nAckStatus){
						AlertDialog.Builder builder = new AlertDialog.Builder(LockMainActivity.this);
						builder.setTitle(R.string.UNLOCK_TIMEOUT_TITLE);
						builder.setMessage(R.string.UNLOCK_TIMEOUT_DESC);
						builder.setNegativeButton(R.string.ok, null);
						builder.show();
					}
				}
			}
		}
	};

	/**
	 * Guards the receiver so onResume does not register it twice and onPause does not unregister
	 * it when it is not registered; unregistering an unknown receiver throws
	 * IllegalArgumentException.
	 */
	private  boolean mReceiverRegistered  = false;

	@Override
	protected void onPostCreate(@Nullable  Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

	}




	/**
	 *根据锁的状态设置已上锁或已解锁的图片
	 * 
	 */
	private void updateLockStatusPicture(){
		// Defaults to unlocked, so the unlocked image is shown while the service is not bound.
		TrackR.eLockStatus enCurrLstatus = TrackR.eLockStatus.E_LOCKER_STATUS_UNLOCKED;
		if(mBluetoothLeService!=null)
		{
			enCurrLstatus = mBluetoothLeService.getLockstatus(mBluetoothDeviceAddress);
		}
		if(enCurrLstatus==TrackR.eLockStatus.E_LOCKER_STATUS_LOCKED) {
			mLockStatusImg.setImageResource(R.drawable.locked);
		}//未上锁
		else{
			mLockStatusImg.setImageResource(R.drawable.unlocked);
		}
	}
	/*根据设备类型设置主界面背景图片*/
	private void updateDevicePicture()
	{
		/**
		 * 读取用户设置的图片，没有时按设备的默认图片解码
		 */

		String strFileName = mPrefsManager.getPicFileName(mBluetoothDeviceAddress);
		if(strFileName!=null)
		{
			// Looks up a user-chosen image by file name in the shared image store, and decodes the
			// track type's default drawable when the store has none.
			CsstSHImageData shareInst = CsstSHImageData.shareInstance();
			Bitmap bitmap = shareInst.getIconBitmap(strFileName);
			if(bitmap==null)
			{
				bitmap = BitmapFactory.decodeResource(getResources(),mTrack.getDefaultTrackDrawID());
			}
		}

		// The lock type and every other type get the same background drawable.
		switch (mTrack.getTrackType())
		{
			case TrackR.DEF_LOCK_TYPE_INDEX:
				mTrackBgImage.setImageResource(R.drawable.track_bg_other);
				break;
			default:
				mTrackBgImage.setImageResource(R.drawable.track_bg_other);
				break;

		}
	}

	/**
	 * 根据电池电量的状态来调整当前电池图标的定义
	 */
	private void updateBatteryIcon()
	{
		// Invalidating the menu makes the framework call onPrepareOptionsMenu again, which is
		// where the battery icon is chosen.
		invalidateOptionsMenu(); /*由于更新了设备的Battery Level，在开始调用onCreateOptionsMenu后又调用了onPrepareOptionsMenu*/
	}
	
	@Override

	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.track_r, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Stays 0 while the service is not bound, which selects the lowest icon.
		int batteryLevel = 0;
		if(mBluetoothLeService!=null){
			batteryLevel = mBluetoothLeService.getBatteryLevel(mBluetoothDeviceAddress);
		}
		int resId;
		// The connection state picks the normal or the "dis" icon set, and the level picks a
		// quarter: for example 60 selects battery_3, 25 selects battery_2 and 10 selects
		// battery_1.
		if(isGattConnected()) {
			if (batteryLevel >= 75) {
				resId = R.drawable.battery_4;
			} else if (batteryLevel >= 50) {
				resId = R.drawable.battery_3;
			} else if (batteryLevel >= 25) {
				resId = R.drawable.battery_2;
			} else {
				resId = R.drawable.battery_1;
			}
		}else{
			if (batteryLevel >= 75) {
				resId = R.drawable.battery_dis_4;
			} else if (batteryLevel >= 50) {
				resId = R.drawable.battery_dis_3;
			} else if (batteryLevel >= 25) {
				resId = R.drawable.battery_dis_2;
			} else {
				resId = R.drawable.battery_dis_1;
			}
		}
		// The battery item must be the first entry of R.menu.track_r.
		MenuItem batteryItem = menu.getItem(0);
		batteryItem.setIcon(resId);
		return  super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Sets the first page's two buttons, text and tag together; it returns without changes when
	 * the service is not bound or the fragment's buttons are not created yet, which is why
	 * onSeg1FragementInited calls it again.
	 */
	private void updateLockButtonStatus(){

		if(mBluetoothLeService!=null){
			TrackR.eLockStatus eLstatus = mBluetoothLeService.getLockstatus(mBluetoothDeviceAddress);
			LockFirstFragment firstFragment = (LockFirstFragment)mSectionsPagerAdapter.getItem(0);
			LockSecondFragment secondFragment = (LockSecondFragment) mSectionsPagerAdapter.getItem(1);
			if(firstFragment.mLockButton1!=null&&firstFragment.mLockButton2!=null){
				int nStatus = mBluetoothLeService.getTrackStatus(mBluetoothDeviceAddress);
				// While connected, button 1 is lock or unlock and button 2 rings; otherwise button
				// 1 locates the device and button 2 toggles the lost declaration.
				if(nStatus==TIBLEPerperal.EUser_Track_Connected) {
					// A disabled lock is offered the unlock command whatever its reported status.
					if(mBluetoothLeService.isLockDisable(mBluetoothDeviceAddress)){
						firstFragment.mLockButton1.setText(R.string.Unlock_button);
						firstFragment.mLockButton1.setTag(BT_ACT_UNLOCK);
					}else if (eLstatus == TrackR.eLockStatus.E_LOCKER_STATUS_LOCKED) {
						firstFragment.mLockButton1.setText(R.string.Unlock_button);
						firstFragment.mLockButton1.setTag(BT_ACT_UNLOCK);
					}// 未上锁
					else {
						firstFragment.mLockButton1.setText(R.string.Lock_button);
						firstFragment.mLockButton1.setTag(BT_ACT_LOCK);
					}
					firstFragment.mLockButton2.setText(R.string.Ring_button);
					firstFragment.mLockButton2.setTag(BT_RING_ILOCKER);
				}else{
					firstFragment.mLockButton1.setText(R.string.Locate_button);
					firstFragment.mLockButton1.setTag(BT_LOCATE_ILOCK);
					if(mPrefsManager.isDeclaredLost(mBluetoothDeviceAddress)){
						firstFragment.mLockButton2.setText(getString(R.string.revoke_statement));
						firstFragment.mLockButton2.setTag(BT_DECLARE_LOST_TAG);
					}else{
						firstFragment.mLockButton2.setText(getString(R.string.declare_lost));
						firstFragment.mLockButton2.setTag(BT_REVOKE_DECLARE_LOST_TAG);
					}
				}
			}
		}
	}

	/*更新连接状态以及背景颜色*/
	private void updateConnStatus()
	{
		// Defaults to disconnected, so with no service the final branch shows the disconnected
		// text and the last lost time.
		int nTrackStatus = TIBLEPerperal.EUser_Track_Disconnected;
		String strDetailDesc="";
		if(mBluetoothLeService!=null){
			nTrackStatus = mBluetoothLeService.getTrackStatus(mBluetoothDeviceAddress);
		}

		// The overlay and its text are shown only for a closed track; every other status hides
		// them.
		if(nTrackStatus==TIBLEPerperal.EUser_Track_Connected)
		{
			mOverlay.setVisibility(View.GONE);
			mOverlayText.setVisibility(View.GONE);
		}else if(nTrackStatus==TIBLEPerperal.EUser_Track_Closed){
			mOverlay.setVisibility(View.VISIBLE);
			mOverlayText.setVisibility(View.VISIBLE);
		}else
		{
			mOverlay.setVisibility(View.GONE);
			mOverlayText.setVisibility(View.GONE);
		}
		/*设置显示文字与连接状态*/

		//已声明丢失
		String strItrackIs = getString(R.string.itrack_is);
		// A declared-lost device prefers the time a finder reported it, when a time was stored
		// (not -1) and the stored location is valid; otherwise it shows its own lost time, or no
		// hint when that is also -1.
		if(nTrackStatus==TIBLEPerperal.EUser_Track_DeclareLost)
		{
			mTrackStatusView.setText(getString(R.string.declare_lost));
			mTrackStatusView.setTextColor(Color.RED);
			long foundLostTime = mPrefsManager.getLastTimeFoundByOthers(mBluetoothDeviceAddress);
			Location foundLostLocation = mPrefsManager.getLastLostLocation(mBluetoothDeviceAddress);
			if(foundLostTime!=-1&& Utils.isLocationValid(foundLostLocation)){
				String strFindTime = Utils.convertTimeStampToLiteral(foundLostTime);
				strDetailDesc = getString(R.string.found_by_others_at_format,strFindTime);
				strDetailDesc = strDetailDesc+getString(R.string.other_found_position_hint);
				mTrackHintInfoView.setText(strDetailDesc);
				mTrackHintInfoView.setTextColor(Color.YELLOW);
			}else{
				long lostTime = mPrefsManager.getLastLostTime(mBluetoothDeviceAddress);
				if(lostTime!=-1){
					String strLostTime = Utils.convertTimeStampToLiteral(lostTime);
					strDetailDesc = getString(R.string.lost_at,strLostTime);
					Location lostLocation = mPrefsManager.getLastLostLocation(mBluetoothDeviceAddress);
					mTrackHintInfoView.setText(strDetailDesc);
					mTrackHintInfoView.setTextColor(Color.WHITE);
				}else{
					mTrackHintInfoView.setText("");
				}
			}

		}
		else if(nTrackStatus==TIBLEPerperal.EUser_Track_Closed){
			mTrackStatusView.setText(getString(R.string.closed));
			mTrackStatusView.setTextColor(Color.RED);
			long lostTime = mPrefsManager.getLastLostTime(mBluetoothDeviceAddress);
			if(lostTime!=-1){
				String strLostTime = Utils.convertTimeStampToLiteral(lostTime);
				strDetailDesc = getString(R.string.turnoff_itrack_at_format,strLostTime);
				mTrackHintInfoView.setText(strDetailDesc);

			}else{
				mTrackHintInfoView.setText("");
			}
			mTrackHintInfoView.setTextColor(Color.WHITE);
		}
		else if(nTrackStatus==TIBLEPerperal.EUser_Track_Connecting){
			mTrackStatusView.setText(getString(R.string.connecting));
			mTrackStatusView.setTextColor(Color.GREEN);
			mTrackHintInfoView.setText("");
		}else if(nTrackStatus==TIBLEPerperal.EUser_Track_Pwd_error){
			mTrackStatusView.setText(getString(R.string.pwderror));
			mTrackStatusView.setTextColor(Color.RED);
			mTrackHintInfoView.setText("");
		}/*设备已经连接*/
		else if(nTrackStatus==TIBLEPerperal.EUser_Track_Connected)
		{
			// Clamped into the window: -110 becomes -105 and -50 becomes -60.
			int distanceLevel = mBluetoothLeService.getRssiLevel(mBluetoothDeviceAddress);
			//将RSSI值限制在上下限之间

			if (distanceLevel > MAX_RSSI_LEVEL) {
				distanceLevel = MAX_RSSI_LEVEL;
			}
			if (distanceLevel < MIN_RSSI_LEVEL) {
				distanceLevel = MIN_RSSI_LEVEL;
			}

			//将RSSI值换算为0~1之间的比例
			int rangeLevel = -MIN_RSSI_LEVEL + distanceLevel;
			float rssiPercent = ((float)rangeLevel)/(-(MIN_RSSI_LEVEL-MAX_RSSI_LEVEL));
			mTrackStatusView.setText(getString(R.string.connected));
			mTrackStatusView.setTextColor(Color.GREEN);
			mTrackHintInfoView.setText("");
			mTrackHintInfoView.setTextColor(Color.WHITE);

		}/*其他状态，显示已断开*/
		else
		{
			mTrackStatusView.setText(getString(R.string.disconnected));
			mTrackStatusView.setTextColor(Color.RED);
			long lostTime = mPrefsManager.getLastLostTime(mBluetoothDeviceAddress);
			if(lostTime!=-1){
				String strLostTime = Utils.convertTimeStampToLiteral(lostTime);
				strDetailDesc = getString(R.string.lost_at,strLostTime);
				Location lostLocation = mPrefsManager.getLastLostLocation(mBluetoothDeviceAddress);
				mTrackHintInfoView.setText(strDetailDesc);

			}else{
				mTrackHintInfoView.setText("");
			}
			mTrackHintInfoView.setTextColor(Color.WHITE);
		}
	}

	@Override
	public void onSeg1FragementInited() {
		updateLockButtonStatus();
	}


	/**
	 * 发送命令到服务Active区域,读取ITrack当后的连接的RSSI值(被作为与当前所处位置与track物理距离相关)
	 */
	private  void startReadRSSI(boolean enable)
	{
		if(mBluetoothLeService!=null)
		{
			boolean bRslt = mBluetoothLeService.startReadRssiRepeat(enable,mBluetoothDeviceAddress);
			if(!bRslt)
			{
				TrackLog.e(LOG_TAG, mBluetoothDeviceAddress+":set read rssi repeat timer failed:" + enable);
			}
			else
			{
				TrackLog.d(LOG_TAG, mBluetoothDeviceAddress + ":set read rssi repeat timer:" + enable);
			}
		}
	}

	/**
	 *  初始化界面并与服务连接起来
	 *  主要实现是：连接具体的服务，找到设备对应的设备ID
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The address extra is required: without it the activity finishes before any layout,
		// binding or receiver is set up.
		super.onCreate(savedInstanceState);

		mBluetoothDeviceAddress = getIntent().getStringExtra(BLUETOOTH_ADDRESS_BUNDLE_KEY);
		if(TextUtils.isEmpty(mBluetoothDeviceAddress)) {
			finish();
			return;
		}

		setContentView(R.layout.activity_lock_main);
		mViewPager = (ViewPager) findViewById(R.id.lock_view_pager);

		// Create the adapter that will return a fragment for each of the two
		// primary sections of the activity.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager.setAdapter(mSectionsPagerAdapter);

		//获得当前实例
		mPrefsManager = PrefsManager.singleInstance(getApplicationContext());
		
		/*定义界面的点击与监听*/
		findViewById(R.id.lock_overlay).setOnClickListener(this);
		findViewById(R.id.lock_alarmStatus).setOnClickListener(this);
		findViewById(R.id.lock_helpButton).setOnClickListener(this);
		
		/*获得当前感兴趣的Track相关属性,用与显示这些东西*/
		mTrack = mPrefsManager.getTrack(mBluetoothDeviceAddress);
		mLockStatusImg  = (CustomImageButton)findViewById(R.id.lock_r_photo);

		mTrackBgImage = (ImageView)findViewById(R.id.lock_bg_img);
		mTrackStatusView = (TextView) findViewById(R.id.lock_distanceText);
		mTrackHintInfoView = (TextView)findViewById(R.id.lock_textDetailInfo);
		mOverlayText = (TextView) findViewById(R.id.lock_overlayText);
		mOverlay = (CustomImageButton)findViewById(R.id.lock_overlay);
		mAlarmStatus = (TextView) findViewById(R.id.lock_alarmStatus);

		//绑定蓝牙服务
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		// The service reference stays null until onServiceConnected runs, so every use of it
		// before then must be null-checked.
		bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

		isRotating = false;
		Context appContext = TrackRApplication.getAppContext();
		if(appContext!=null){
			mKeepAliveInst = new KeepAliveWithSrv(appContext);
		}

		TrackLog.i(LOG_TAG, mBluetoothDeviceAddress+":onCreate complete");
	}

	@Override
	protected void onDestroy() {
		// Unbinds only once a connection was delivered; any exception from unbindService is caught
		// and printed.
		super.onDestroy();

		if(null != mBluetoothLeService)
		{
			try{
				unbindService(mServiceConnection);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}
		TrackLog.i(LOG_TAG, mBluetoothDeviceAddress+":onDestroy complete");
	}


	@Override
	protected void onResume() {
		super.onResume();
		// A false result means the track no longer exists and finish() was already called, so no
		// receiver, message or keep-alive check is started.
		if(updateTrackStateUi()) {
			if (false == mReceiverRegistered) {
				registerReceiver(mGattUpdateReceiver, makeBroadcastReceiverIntentFilter());
				mReceiverRegistered = true;
			}
			mHandler.sendEmptyMessageDelayed(MSG_DELAY_INIT, TIMER_PERIOD_IN_MS / 20);
			mActiveInForground = true;
			configureAlarmStatus();

			/*在进入后，检查当前是否需要保持Bluetooth的服务存在情况*/
			mKeepAliveInst.checkKeepAliveWithSrv();
		}
	}

	/**
	 * Re-reads the track from preferences on each call so a track deleted elsewhere is detected,
	 * then refreshes title, images, battery, buttons and status in that order.
	 */
	private boolean updateTrackStateUi(){
		boolean result = false;
		mTrack = mPrefsManager.getTrack(mBluetoothDeviceAddress);
		if(mTrack!=null){
			result = true;
			setTitle(mTrack.getTrackName());
			updateLockStatusPicture();
			updateDevicePicture();
			updateBatteryIcon();
			updateLockButtonStatus();
			updateConnStatus();
			// Runs after updateConnStatus so that the scanning text replaces the status text.
			if(isRotating)
			{
				mTrackStatusView.setText(R.string.itrack_is_scaning);
				mTrackHintInfoView.setText("");
			}

		}else{
			TrackLog.e(LOG_TAG, mBluetoothDeviceAddress+": Detected track is not exist, now finish activity");
			finish();
		}
		return result;
	}

	/**
	 * 接受为蓝牙服务程序定义消息过滤列表
	 * @return 消息过滤列表
	 */
	private IntentFilter makeBroadcastReceiverIntentFilter(){
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.ACTION_RSSI_READ);
		intentFilter.addAction(BluetoothLeService.ACTION_TRACK_CONN_STATUS_CHG);
		intentFilter.addAction(BluetoothLeService.ACTION_DEVICE_RING_COMMAND_WRITE_DONE);
		intentFilter.addAction(BluetoothLeService.ACTION_DEVICE_STOP_RING_COMMAND_WRITE_DONE);
		intentFilter.addAction(BluetoothLeService.ACTION_BATTERY_LEVEL_READ);

		intentFilter.addAction(KeepAliveWithSrv.ACTION_NEED_LOGOUT_WITH_OLD);
		intentFilter.addAction(KeepAliveWithSrv.ACTION_NEED_UPDATE_APP);
		intentFilter.addAction(BluetoothLeService.ACTION_LOCK_CAUSE_ACK_CHG);
		return intentFilter;
	}

	
	@Override
	protected void onPause() {
		// removeCallbacksAndMessages(null) drops every pending message, including a scheduled ring
		// reset and the delayed RSSI start.
		super.onPause();
		/*注销掉所有线程消息，防止不正当操作触发*/
		mHandler.removeCallbacksAndMessages(null);

		if(true==mReceiverRegistered)
		{
			unregisterReceiver(mGattUpdateReceiver);
			mReceiverRegistered = false;
		}
		// Stops the repeated RSSI reads; onStop calls this again together with turnOffRing.
		startReadRSSI(false);

		mActiveInForground = false;

	}

	@Override
	public void onClick(View v) {

		// Both the alarm status text and the help button open the same alarm summary dialog.
		switch (v.getId()) {
			//如果点击Alarm状态
			case R.id.lock_alarmStatus:
				showAlarmTip();
				break;
				//如果点击帮助提示
			case R.id.lock_helpButton:
				showAlarmTip();
				break;
		}
	}

	/**
	 * 切换Track的发声状态
	 * @param v 声音按扭
	 */
	private void toggleRing(View v)
	{
		// Gets its result from the per-address ring state: when ringing it sends stop and shows
		// idle at once; when idle it sends ring and leaves the button unchanged until the service
		// confirms the write.
		if(mBluetoothLeService==null){
			TrackLog.e(LOG_TAG, mBluetoothDeviceAddress+"service not connected...");
			return;
		}
		if (false == mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress))
		{
			TrackLog.e(LOG_TAG, mBluetoothDeviceAddress+"track not connected...");
			Utils.toastShow(this, R.string.TrackR_Err_Beep_Not_In_Connected);
			return;
		}
		// A device with no entry yet counts as not ringing.
		Boolean ringing = mRingStateMap.get(mBluetoothDeviceAddress);
		if(ringing==null){
			ringing = false;
		}
		//如果当前处于发声状态
		if (ringing) {

			//发送"停止"发声命令
			if (sendSilentRingCommand()) {
				TrackLog.d(LOG_TAG, mBluetoothDeviceAddress+"receive user click stop ring, now start stop success.");
			} else {
				TrackLog.e(LOG_TAG, mBluetoothDeviceAddress+"receive user click stop ring, now start stop failed.");
			}

            //取消"复位定时"消息
            mHandler.removeMessages(MSG_RESET_RING_STATE);
			TrackLog.d(LOG_TAG, mBluetoothDeviceAddress+"write stop ring to iTrack done, show mTrack ring stop.");
			showTrackRingStop(v);
		}

		//如果当前处于"静止"状态
		else {
			//发送发声命令
			if (makeTrackRRing()) {
				TrackLog.d(LOG_TAG, mBluetoothDeviceAddress+"receive user click start ring, now start it success.");
			} else {
				TrackLog.e(LOG_TAG, mBluetoothDeviceAddress+"receive user click start ring, now start it failed.");
			}

		}
	}

	/**
	 * 如果当前设备处于发声状态，则进行停止操作
	 */
	private void turnOffRing()
	{
		// Runs only when the service is bound and the device connected, and only if the map says
		// the device is ringing; it then sends stop and resets the first page's button.
		if(mBluetoothLeService!=null&&mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)){
			Boolean ringing = mRingStateMap.get(mBluetoothDeviceAddress);
			if(ringing==null){
				ringing = false;
			}
			if(ringing){
				//发送"停止"发声命令
				if (sendSilentRingCommand()) {
					TrackLog.d(LOG_TAG, mBluetoothDeviceAddress+"receive user click stop ring, now start stop success.");
				} else {
					TrackLog.e(LOG_TAG, mBluetoothDeviceAddress+"receive user click stop ring, now start stop failed.");
				}

				//取消"复位定时"消息
				mHandler.removeMessages(MSG_RESET_RING_STATE);
				TrackLog.d(LOG_TAG, mBluetoothDeviceAddress+"write stop ring to iTrack done, show mTrack ring stop.");
				LockFirstFragment actionPage = (LockFirstFragment) mSectionsPagerAdapter.getItem(0);
				Button ringButton = null;
				if(actionPage!=null){
					ringButton = actionPage.mLockButton2;
				}
				showTrackRingStop(ringButton);
			}
		}
	}

	//显示track 振动
	private void showTrackRinging(View v){

		// The map is updated even when no button is given, so the ring state stays correct before
		// the fragment exists.
		mRingStateMap.put(mBluetoothDeviceAddress,true);
		if(v!=null) {
			((Button) v).setText(R.string.ringstop);
		}
	}
	//显示track 停止振动
	private void showTrackRingStop(View v){
		mRingStateMap.put(mBluetoothDeviceAddress,false);
		if(v!=null) {
			((Button) v).setText(R.string.Ring_button);
		}
	}

	/**
	 * 使Track停止发声
	 */
	private boolean sendSilentRingCommand() {
		// Returns false without sending anything when the service is not bound.
		return mBluetoothLeService != null ?mBluetoothLeService.ringTrackR(mBluetoothDeviceAddress,false) :false;
	}

	/**
	 * 使Track发声
	 */
	private boolean makeTrackRRing() {
		return mBluetoothLeService != null ?mBluetoothLeService.ringTrackR(mBluetoothDeviceAddress,true) :false;
	}

	private boolean isGattConnected(){
		return mBluetoothLeService != null ? mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress) :false;
	}


	/**
	 * 连接Activity后，设置服务标识
	 */
	@Override
	protected void onStart() {
		// Clears the service's take-picture mode for this device; this has an effect only when the
		// service is already bound.
		super.onStart();
		if(mBluetoothLeService!=null)
		{
			mBluetoothLeService.setTakePictureMode(mBluetoothDeviceAddress, false);
		}
		TrackLog.d(LOG_TAG, mBluetoothDeviceAddress+":onStart complete");
	}

	@Override
	protected void onStop() {
		/*停止读取RSSI，并停止发声*/
		startReadRSSI(false);
		turnOffRing();
		super.onStop();
		TrackLog.d(LOG_TAG, mBluetoothDeviceAddress+":onStop complete");
	}
	/**
	 *  根据配置参数来设置报警选项内容
	 */
	private void configureAlarmStatus()
	{
		// Stores the four alarm flags in fields that showAlarmTip reuses, so the dialog reflects
		// the settings as read at the last resume.
		isPhoneAlarmOn =mPrefsManager.getPhoneAlertCfg(mBluetoothDeviceAddress);
		isDevAlarmOn = mPrefsManager.getDeviceDisconnAlertCfg(mBluetoothDeviceAddress)==TrackR.DEV_DISCONN_ALERT_ENABLE;
		isSafeWifiOff = !mPrefsManager.isCurrentInSafeArea();
		isOutsideSleepAlarmPeriod = !mPrefsManager.isCurrentInSleepTime();

		/*在非睡眠时段且手机告警打开，同时不在安全WiFi区域或设备断线告警打开时，显示告警打开*/
		if(isOutsideSleepAlarmPeriod&&isPhoneAlarmOn&&isSafeWifiOff
				||isOutsideSleepAlarmPeriod&&isPhoneAlarmOn&&isDevAlarmOn){
			mAlarmStatus.setText(getString(R.string.alert_title)+getString(R.string.on));
			mAlarmStatus.setTextColor(Color.WHITE);
		}else{
			mAlarmStatus.setText(getString(R.string.alert_title)+getString(R.string.off));
			mAlarmStatus.setTextColor(Color.WHITE);
		}
	}

	private boolean isOutsideSleepAlarmPeriod;
	private boolean isPhoneAlarmOn;
	private boolean isDevAlarmOn;
	private boolean isSafeWifiOff;
	private boolean isTrackrAlarmOn;
	/*显示当前的报警设置汇总信息*/

	private void showAlarmTip(){
		String tipTitle;
		String tipMessage="";
		/*应该先判断是不是所有报警是否为真*/
		if(isOutsideSleepAlarmPeriod&&isSafeWifiOff&&isPhoneAlarmOn
				||isOutsideSleepAlarmPeriod&&isSafeWifiOff&&isDevAlarmOn){
			tipTitle = getString(R.string.alert_title)+getString(R.string.on);
			tipMessage = "";
			/*手机断线告警*/
			if(isOutsideSleepAlarmPeriod&&isSafeWifiOff&&isPhoneAlarmOn) {
				tipMessage = tipMessage + " \n+" + getString(R.string.phone_disconn_alert_on_tip);
			}
			/*设备断线告警*/
			if(mPrefsManager.getDeviceDisconnAlertCfg(mBluetoothDeviceAddress)!=TrackR.DEV_DISCONN_ALERT_NOT_SUPPORT
					&&isOutsideSleepAlarmPeriod&&isSafeWifiOff&&isDevAlarmOn)
			{
				tipMessage = tipMessage + " \n+ " + getString(R.string.track_disconn_alert_on_tip);
			}
		}
		else
		{
			tipTitle = getString(R.string.alert_title)+getString(R.string.off);
			tipMessage = "";
			/*三种情况导致手机断线告警关闭*/
			if(!isOutsideSleepAlarmPeriod||!isSafeWifiOff||!isPhoneAlarmOn)
			{
				tipMessage = "\n+ " + getString(R.string.phone_disconn_alert_off_tip);
				tipMessage = tipMessage + (!isPhoneAlarmOn?" \n   -"+getString(R.string.disconn_alert_phone):"");
				tipMessage = tipMessage + (!isSafeWifiOff?" \n   -"+getString(R.string.disconn_alert_wifi):"");
				tipMessage = tipMessage + (!isOutsideSleepAlarmPeriod?" \n   -"+getString(R.string.disconn_alert_sleep):"");
				tipMessage = tipMessage + "\n";
			}
			/*三种情况导致设备断线告警关闭*/
			if(mPrefsManager.getDeviceDisconnAlertCfg(mBluetoothDeviceAddress)!=TrackR.DEV_DISCONN_ALERT_NOT_SUPPORT
					&&(!isOutsideSleepAlarmPeriod||!isSafeWifiOff||!isDevAlarmOn)) {
				tipMessage = tipMessage + "\n+ " + getString(R.string.device_disconn_alert_off_tip);
				tipMessage = tipMessage + (!isDevAlarmOn ? " \n   -> " + getString(R.string.disconn_alert_track) : "");
				tipMessage = tipMessage + (!isSafeWifiOff ? " \n   -> " + getString(R.string.disconn_alert_wifi) : "");
				tipMessage = tipMessage + (!isOutsideSleepAlarmPeriod ? " \n   -> " + getString(R.string.disconn_alert_sleep) : "");

				tipMessage = tipMessage + "\n";
			}
		}


		// The positive button does nothing beyond dismissing the dialog.
		new AlertDialog.Builder(this)
				.setTitle(tipTitle)
				.setMessage(tipMessage)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int which) {
					}
				})
				.show();
	}

	/**
	 * On OK it logs out, clears the saved-password option and broadcasts the logout; it opens the
	 * login screen and finishes only if preferences then report no valid login.
	 */
	private void showQuitLogoffDlg(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.notice));
		builder.setMessage(getString(R.string.warm_prompt_repeat_logoff));
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				mPrefsManager.logoutUser();
				/*保存账号密码测试开关*/
				mPrefsManager.setSavePasswordChecked(false);
				//广播用户已经注销
				sendBroadcast(new Intent(BluetoothLeService.ACTION_USER_LOGOUT));
				boolean isLogined = mPrefsManager.validUserLog();
				if (false == isLogined) {
					//开启登录的Activity
					Intent loginIntent = new Intent(LockMainActivity.this, LoginActivity.class);
					startActivity(loginIntent);
					finish();
				} else {
					TrackLog.v(LOG_TAG,"User logout during another phone login");
				}
			}
		});
		builder.show();
	}


	/**
	 * Tells the user the app version is too low; the OK button only dismisses it.
	 */
	private void showUpdateVerDlg(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.login_fail);

		builder.setMessage(getString(R.string.version_to_low));
		builder.setNegativeButton(R.string.ok, null);
		builder.show();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// Replaces the stored intent and address; onResume, which follows, refreshes the views and
		// the receiver's address check for the new device, and an empty address finishes the
		// activity.
		super.onNewIntent(intent);
		setIntent(intent);
		mBluetoothDeviceAddress = getIntent().getStringExtra(BLUETOOTH_ADDRESS_BUNDLE_KEY);
		if(TextUtils.isEmpty(mBluetoothDeviceAddress))
		{
			finish();
			return;
		}
	}

	//提示注意信息
	private void confireNotice(final String dialogKey)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String strDlgTitle;
		String strDlgDesc;
		
		/*如果是关闭/打开*/
		if(dialogKey.equals(BT_TURNOFF_BUTTON_TAG))
		{
			if(mPrefsManager.isClosedTrack(mBluetoothDeviceAddress))
			{
				strDlgTitle = getResources().getString(R.string.turn_on_itrack);
				strDlgDesc = getResources().getString(R.string.close_turnon_tip1)+mTrack.getTrackName()+
						getResources().getString(R.string.close_turnon_tip2);
				TrackLog.i(LOG_TAG, "isClosedTrack...");
			}
			else
			{
				strDlgDesc = getResources().getString(R.string.notice_close_loser_tip_1)+mTrack.getTrackName() +
						getResources().getString(R.string.notice_close_loser_tip_2);
				strDlgTitle = getResources().getString(R.string.turn_off_track_r);
			}
		}
		/*如果是解绑定*/
		else if(dialogKey.equals(BT_UNPAIR_TAG))
		{
			strDlgTitle = getResources().getString(R.string.unbind_track_r);
			strDlgDesc = getResources().getString(R.string.notice_delete_loser_tip_1) + mTrack.getTrackName() +
					getResources().getString(R.string.notice_delete_loser_tip_2);
		}/*如果是丢失声明*/
		else if(dialogKey.equals(BT_DECLARE_LOST_TAG)) //声明丟失与解除声明的标签
		{
			if(!mPrefsManager.isDeclaredLost(mBluetoothDeviceAddress))
			{
				strDlgTitle = getResources().getString(R.string.declare_lost);
				strDlgDesc = getResources().getString(R.string.notice_declare_loser_tip_1)+mTrack.getTrackName()+
						getResources().getString(R.string.notice_declare_loser_tip_2);
			}
			else
			{
				strDlgTitle = getResources().getString(R.string.revoke_statement);
				strDlgDesc = getResources().getString(R.string.notice_revoke_declare_loser_tip_1)+
						mTrack.getTrackName()+getResources().getString(R.string.notice_revoke_declare_loser_tip_2);
			}

		}
		else
		{
			return;
		}
		builder.setTitle(strDlgTitle);
		builder.setMessage(strDlgDesc);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				/*根据标签执行关闭、解绑或声明丢失/取消声明丢失操作*/
				if(dialogKey.equals(BT_TURNOFF_BUTTON_TAG))
				{
					if(!mPrefsManager.isClosedTrack(mBluetoothDeviceAddress))
					{
						TrackLog.i(LOG_TAG, mBluetoothDeviceAddress+" user start turn off the iTrack.");
						// Turning off requires a connected device; when disconnected a toast is
						// shown and no command is sent.
						if (false == mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress))
						{
							Utils.toastShow(LockMainActivity.this, getString(R.string.disconnect_not_allowed_close));
							return;
						}
						mBluetoothLeService.startTurnOffTrackR(mBluetoothDeviceAddress);
					}
				}else if(dialogKey.equals(BT_UNPAIR_TAG)) {
					/*删除 mTrack*/
					if (true == mBluetoothLeService.startUnbindTrackR(mBluetoothDeviceAddress)) {
						Utils.toastShow(LockMainActivity.this,getString(R.string.unbind_successfully));
						finish();
					} else {
						Utils.toastShow(LockMainActivity.this,getString(R.string.unbind_failed));
						return;
					}
				}else if(dialogKey.equals(BT_DECLARE_LOST_TAG)) {
					if (mPrefsManager.isDeclaredLost(mBluetoothDeviceAddress)) {

						//取消声明丢失
						TrackLog.i(LOG_TAG, mBluetoothDeviceAddress+" user start revoke declare lost.");
						mBluetoothLeService.startDeclareLost(false, mBluetoothDeviceAddress, LockMainActivity.this);
					}
					else {
						/*当进行声明丢失，只有在没有连接的情况下进行*/
						if (mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress))
						{
							Utils.toastShow(LockMainActivity.this, getString(R.string.connect_not_allowed_declare_lost));
							return;
						}
						TrackLog.i(LOG_TAG, mBluetoothDeviceAddress+" user start declare lost.");
						mBluetoothLeService.startDeclareLost(true, mBluetoothDeviceAddress,LockMainActivity.this);
					}
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		builder.show();
	}

	/**
	 * Keeps each fragment in a field the first time it is requested, so calls to getItem from the
	 * activity return the same instance.
	 */
	private class SectionsPagerAdapter extends FragmentPagerAdapter {
		LockFirstFragment mLockFirstFragment;
		LockSecondFragment mLockSecondFragment;
		SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
				case 0:{
					if(mLockFirstFragment==null) {
						mLockFirstFragment = LockFirstFragment.newInstance();
					}
					fragment = mLockFirstFragment;
					break;
				}

				case 1:
					if(mLockSecondFragment==null) {
						mLockSecondFragment = LockSecondFragment.newInstance();
						// The second page gets the device address once, at creation.
						mLockSecondFragment.mDeviceAddress = mBluetoothDeviceAddress;
					}
					fragment = mLockSecondFragment;
					break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Show 2 total pages.
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return null;
		}
	}

	@Override
	public void onSeg1ButtonClick(Button button) {
		// Buttons without a String tag are ignored; each tag maps to one command, and the lock,
		// unlock and ring commands require a connected device.
		if(!(button.getTag() instanceof String))
			return;
		String strTagID = (String)button.getTag();
		if(strTagID.equals(BT_ACT_LOCK)) {
			if (!mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)) {
				Utils.toastShow(this,getString(R.string.disconnect_not_allowed_action));
			} else {
				mBluetoothLeService.startCfgLockUnlock(mBluetoothDeviceAddress, TrackR.eLockStatus.E_LOCKER_STATUS_LOCKED);
			}
		}else if( strTagID.equals(BT_ACT_UNLOCK)){
			if(!mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)){
				Utils.toastShow(this,getString(R.string.disconnect_not_allowed_action));
			}
			else
			{
				mBluetoothLeService.startCfgLockUnlock(mBluetoothDeviceAddress, TrackR.eLockStatus.E_LOCKER_STATUS_UNLOCKED);
			}
		}else if(strTagID.equals(BT_LOCATE_ILOCK)) {
			// Locating is allowed when the device is connected or a last lost location is stored;
			// only when both are missing is a toast shown instead.
			Location loc = mPrefsManager.getLastLostLocation(mBluetoothDeviceAddress);
			if (!mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)
					&& loc == null) {
				Toast.makeText(this, getString(R.string.no_location_data), Toast.LENGTH_SHORT).show();
			}else{
				LocUtils.viewLocation(this, mBluetoothDeviceAddress);
			}
		}else if(strTagID.equals(BT_DECLARE_LOST_TAG) || strTagID.equals(BT_REVOKE_DECLARE_LOST_TAG)) {
			if (!mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)) {
				confireNotice(BT_DECLARE_LOST_TAG);
			} else {
				Utils.toastShow(this, getString(R.string.can_not_connected_declare_itrack));
			}
		}else if(strTagID.equals(BT_RING_ILOCKER)) {
			if(!mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)) {
				Utils.toastShow(this,getString(R.string.disconnect_not_allowed_action));

			}else{
				toggleRing(button);
			}
		}
	}

	@Override
	public void onModifyConnPwd(View v) {
		// Opens the password screen only when the service is bound and the device connected.
		if(mBluetoothLeService==null){
			TrackLog.w(LOG_TAG,"mBluetoothLeService is null");
			return;
		}
		if(!mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)){
			Utils.toastShow(this, getString(R.string.disconnect_not_allowed_action));
		}else{
			Intent i = new Intent(this, LockModifyPwdActivity.class);
			i.putExtra(BLUETOOTH_ADDRESS_BUNDLE_KEY,mBluetoothDeviceAddress);
			startActivity(i);
		}
	}

	@Override
	public void onDetailsButtonClick(View v) {
		// The detail screen is opened only once the service is bound; otherwise a warning is
		// logged.
		if(mBluetoothLeService==null){
			TrackLog.w(LOG_TAG,"mBluetoothLeService is null");
		}else{
			Intent i = new Intent(this, LockDetailActivity.class);
			i.putExtra(BLUETOOTH_ADDRESS_BUNDLE_KEY, mBluetoothDeviceAddress);
			int requestCode = 0;
			startActivityForResult(i, requestCode);
		}
	}

	@Override
	public int getAutoLockStatus() {
		// Reads the auto-lock setting for this address from preferences, without going through the
		// service.
		return mPrefsManager.getDeviceAutoLockCfg(mBluetoothDeviceAddress);
	}

	@Override
	public boolean onSeparationAlarm(View v) {
		Intent i = new Intent(this, SeperationAlertActivity.class);
		i.putExtra(BLUETOOTH_ADDRESS_BUNDLE_KEY, mBluetoothDeviceAddress);
		startActivity(i);
		return true;
	}

	@Override
	public boolean onAutoLockSwitch(boolean checked) {
		// Returns true only when the service accepts the auto-lock change; a missing service, a
		// disconnected device or a rejected command all return false.
		if( null == mBluetoothLeService || false == mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)){
			Utils.toastShow(this,getString(R.string.disconnect_not_allowed_action));
		}
		else
		{
			// A false result from the service is shown as "auto-lock not supported"; turning the
			// mode on also shows a description toast.
			if(!mBluetoothLeService.startCfgAutoLockMode(mBluetoothDeviceAddress, checked)){
				Utils.toastShowLong(this,getString(R.string.NOT_SUPPORT_AUTOLOCK_ACTION));
			}else{
				if(checked) {
					Utils.toastShowLong(this, getString(R.string.auto_lock_desc));
				}
				return true;
			}
		}
		return false;
	}
}
