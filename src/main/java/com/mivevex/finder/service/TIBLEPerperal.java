/*
 * Drives one Bluetooth LE tracker tag for the owning BluetoothLeService. It opens the GATT link,
 * walks a post-connect setup sequence, keeps a connection state that it broadcasts and forwards to
 * the service's handler, and turns key, movement, RSSI and battery reports into broadcasts, alerts
 * and notifications. GATT callbacks arrive in BluetoothConnGattCallback and become messages on
 * mPerpHandler, so each setup step runs in handleMessageUIThd and issues its GATT request only
 * after the previous step's callback. mBluetoothGatt, mConnectionState and mCfgParaAfterConnSetup
 * are the state shared by callbacks, the handler and the public methods. Failures funnel through
 * sendDisconnMsg2Handler into handleTrackDisconnectedInd and are tallied in counters that
 * periodCheckTrackFetalError turns into a temporary connect block. initBluetooth4Conn must supply
 * the adapter before startConnect can do anything.
 */
package com.mivevex.finder.service;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;

import com.mivevex.finder.R;
import com.mivevex.finder.model.TrackR;
import com.mivevex.finder.network.Command;
import com.mivevex.finder.network.LostDeclareCommand;
import com.mivevex.finder.network.UnbindCommand;
import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.util.TrackLog;
import com.mivevex.finder.util.Utils;
import com.mivevex.finder.util.WiFiManager;
import com.mivevex.finder.util.wheelview.AppBackgroundRecord;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TIBLEPerperal extends Intent {

	/**
	 * Sentinel values: a battery level or version of 0 and an RSSI of -130 mean nothing has been
	 * read yet. MSG_START_READ_BATTERY and onReadRemoteRssi test against them, so a tag that
	 * really reports battery 0 is treated as unread.
	 */
	public static final int INVALID_BATTERY_LEVEL = 0;
	public static final int INVALID_RSSI_LEVEL = -130;
	public static final int INVALID_VERSION = 0;
	
	/**
	 * Payload posted to the service's handler on every state change: the tag's address, the
	 * reason, and the states before and after. The after value is the one actually stored, which
	 * may already have been replaced by Closed or DeclareLost.
	 */
	public class ConnectStatusChg
	{
		public String mDevMacAddress;
		public EConnChgReason mConnChgType;
		public int mOldStatus;
		public int mNewStatus;
		
		public ConnectStatusChg(String strMacAddr, EConnChgReason type, int oldStatus,int newStatus)
		{
			mDevMacAddress = strMacAddr;
			mConnChgType = type;
			mOldStatus = oldStatus;
			mNewStatus = newStatus;
		}
	}
	
	public static enum EConnChgReason {
		ETrackConnStart,						//start connect with track 
		ETrackConnSuccess,					//connect track success
		ETrackConnError,						// some error
		ETrackConnAuthFail,				// password not correct
		ETrackConnTimeout,					// connect timeout
		ETrackQuickConnTimeout,		// quick connect timeout
		ETrackReconnecting,				// start auto reconnect 
		ETrackDisconnected,				// remote disconnected, local it
		ETrackUserManual,				// User manual 
		ETrackConnStoped,
		ETrackPairFailWithTag0,  //绑定失败，原因是绑定标志为0，未按住外设按钮，重试
		ETrackPairSuccWithTag1
	}
	
	 /**
	  * Values kept in mConnectionState. Closed and DeclareLost mirror flags stored in
	  * PrefsManager, and they take the place of Disconnected or ReConnecting in getConnectionState
	  * and of Disconnected in changeState2Notify. In this class Pwd_error is only returned by
	  * getConnectionState.
	  */
	 public final static int EUser_Track_Init = 0;
	 public final static int EUser_Track_Closed = 1;
	 public final static int EUser_Track_DeclareLost = 2;
	 public final static int EUser_Track_Disconnected = 3;
	 public final static int EUser_Track_Connecting = 4;
	 public final static int EUser_Track_ReConnecting = 5;
	 public final static int EUser_Track_Connected = 6;
	 public final static int EUser_Track_Removed=8;		
	 public final static int EUser_Track_Pwd_error = 9;
	
	
	/**
	 * EPairingTrack tags take the bind-tag read path in startDiscoverChara and are reported
	 * Connected straight after the password write, without the setup sequence. EUserTrack tags run
	 * the full sequence, and startChgToUserTrack switches a pairing tag over.
	 */
	public static enum ETrackType {
		EPairingTrack,
		EUserTrack,
		EUnknownTrack
	}

	/**
	 * Runs on a Bluetooth binder thread, not the handler's thread. Each callback drops events
	 * while mBluetoothGatt is null, because closeConnection has then released the link. It adopts
	 * the callback's gatt if it differs from the stored one, and passes the next step to
	 * mPerpHandler as a message.
	 */
	protected class BluetoothConnGattCallback extends BluetoothGattCallback{

		@Override
		// 特征值读取完成的回调函数，调用BlueToothGatt.readCharacteristic(characteristic)时触发
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			if (mBluetoothGatt != null) {
				if (gatt != mBluetoothGatt) {
					mBluetoothGatt = gatt;
					TrackLog.e(LOG_TAG,mMacAddress + ":onCharacteristicRead gatt is not equal");
				}
				
				// Any failed read counts as a GATT error and ends the connection through the
				// disconnect message. This also aborts whichever setup step was waiting on the
				// read.
				if (status != BluetoothGatt.GATT_SUCCESS) {
					TrackLog.e(LOG_TAG,mMacAddress + ":onCharacteristicRead status failed");
					mConnReadWriteGattErr++;
					sendDisconnMsg2Handler(EConnChgReason.ETrackConnError,0);
					return;
				}
					
				
				java.util.UUID charUuid = characteristic.getUuid();
				java.util.UUID serviceUuid = characteristic.getService().getUuid();
				if(serviceUuid == null)
				{
					TrackLog.e(LOG_TAG,mMacAddress + ":onCharacteristicRead get serviceUuid null");
					mServicesIDNotExist++;
					sendDisconnMsg2Handler(EConnChgReason.ETrackConnError,0);
					return;
				}
				
				if(charUuid == null)
				{
					TrackLog.e(LOG_TAG,mMacAddress + ":onCharacteristicRead get charUuid null");
					mCharaIDNotExist++;
					sendDisconnMsg2Handler(EConnChgReason.ETrackConnError,0);
					return;
				}
				
				
				// Battery level is one unsigned byte at offset 0. After it is stored and
				// broadcast, during setup this read is the last step and posts
				// MSG_CFG_CMP_AFTER_CONN, which is what marks a user tag Connected.
				if(serviceUuid.equals(UUID.BATTERY_SERVICE_UUID)
						&& charUuid.equals(UUID.CHARACTERISTIC_BATTERY_LEVEL_UUID))
				{
					int level = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
					TrackLog.i(LOG_TAG, mMacAddress + "onCharacteristicRead read battery: " + level );
					mGattsBatteryLevel = level;
					final Intent intent = new Intent(BluetoothLeService.ACTION_BATTERY_LEVEL_READ);
					intent.putExtra(BluetoothLeService.INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS, mMacAddress);
					intent.putExtra(BluetoothLeService.INTENT_EXTRA_DATA, mGattsBatteryLevel);
					mParentContext.sendBroadcast(intent);
					mLastReadBatteryTick = System.currentTimeMillis(); //记录读取电池电量时刻
					if(mCfgParaAfterConnSetup)
					{
						mPerpHandler.sendEmptyMessage(MSG_CFG_CMP_AFTER_CONN);
					}
					if(mHardVersion == 0)
					{
					}
				}
				else if(charUuid.equals(UUID.CHARACTERISTIC_PRESSED_FOR_ADD))
				{
					int pressed = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
					Boolean tagBindEnable= (pressed == 1);
					TrackLog.i(LOG_TAG, mMacAddress + "onCharacteristicRead read bind tag: " + pressed );

					Message msg = mPerpHandler.obtainMessage(MSG_BIND_TAG_READED);
					msg.obj = tagBindEnable;
					mPerpHandler.sendMessage(msg);
				}
				else if(charUuid.equals(UUID.CHARACTERISTIC_HARDWARE_VERSION))
				{
					// The version is two bytes, high then low: bytes {0x01, 0x02} give (1 << 8) +
					// 2 = 258. Both are signed Java bytes. The value is persisted only when it
					// changes, and startWritePassword uses it to pick the verify code.
					byte[] versions = characteristic.getValue();
					int nTemp = versions[0];
					TrackLog.i(LOG_TAG, mMacAddress + "onCharacteristicRead read version: " + nTemp );
					int nNewVersion = (nTemp << 8);
					nNewVersion += versions[1];
					if(nNewVersion != mHardVersion)
					{
						mHardVersion = nNewVersion;
						mPrefsManager.saveTrackVersion(mMacAddress, nNewVersion);
					}
				}	
				else if(charUuid.equals(UUID.CHARACTERISTIC_MOVING_ENABLE_UUID))
				{
					// Bit 1 of the first byte is the movement alert switch and bit 0 the movement
					// record switch, so 0x03 gives both enabled and 0x01 record only. Both
					// switches are saved to prefs, then MSG_TRACK_MOVING_NTF_ENABLE decides
					// whether to subscribe to movement notifications.
					byte[] enableCfg = characteristic.getValue();
					int nEnableAlertCfg = enableCfg[0] & 0x02;
					int nEnableRecordCfg = enableCfg[0] & 0x01;
					TrackLog.i(LOG_TAG, mMacAddress + "onCharacteristicRead read accEnable: " + enableCfg[0] );
					mMovingRcdCfg = (nEnableRecordCfg > 0) ? MOVING_CFG_RCD_ENABLE : MOVING_CFG_RCD_DISABLE;
					mMovingAlertCfg = (nEnableAlertCfg > 0) ? MOVING_CFG_ALERT_ENABLE : MOVING_CFG_ALERT_DISABLE;
					mPrefsManager.saveDevMovingAlertCfg(mMacAddress, mMovingAlertCfg);
					mPrefsManager.saveDevMovingRecordCfg(mMacAddress, mMovingRcdCfg);
					mPerpHandler.sendEmptyMessage(MSG_TRACK_MOVING_NTF_ENABLE);
				}
				else
				{
					TrackLog.e(LOG_TAG,String.format("%s onCharacteristicRead read an unknown srv(%s) and chara(%s)",mMacAddress,serviceUuid.toString(),charUuid.toString()));
				}
					
			}
		}

		@Override
		// 特征值或写入完成之后的回调函数，调用gatt.writeCharacteristic(characteristic)时触发
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			// Write completions choose the next step by which characteristic was written and, for
			// alert-level writes, by the byte that was written.
			if (mBluetoothGatt != null) {
				if (gatt != mBluetoothGatt) {
					mBluetoothGatt = gatt;
					TrackLog.e(LOG_TAG,mMacAddress + ":onCharacteristicWrite gatt is not equal");
				}

				if (status != BluetoothGatt.GATT_SUCCESS) {
					TrackLog.e(LOG_TAG,mMacAddress + ": onCharacteristicWrite failed, status is " + status );
					mConnReadWriteGattErr++;
					sendDisconnMsg2Handler(EConnChgReason.ETrackConnError,0);
				} else {
					java.util.UUID serviceUuid = characteristic.getService().getUuid();
					java.util.UUID charUuid = characteristic.getUuid();
					if(serviceUuid == null)
					{
						TrackLog.e(LOG_TAG,mMacAddress + ":onCharacteristicWrite get serviceUuid null");
						mServicesIDNotExist++;
						sendDisconnMsg2Handler(EConnChgReason.ETrackConnError,0);
						return;
					}
					
					if(charUuid == null)
					{
						TrackLog.e(LOG_TAG,mMacAddress + ":onCharacteristicWrite get charUuid null");
						mCharaIDNotExist++;
						sendDisconnMsg2Handler(EConnChgReason.ETrackConnError,0);
						return;
					}
					// The first byte is read back from the same characteristic object that was
					// passed to writeCharacteristic, so it is the value this class set before
					// writing.
					int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
					if(serviceUuid.equals(UUID.LINK_LOSS_SERVICE_UUID)
							&& charUuid.equals(UUID.CHARACTERISTIC_ALERT_LEVEL_UUID))
					{
						TrackLog.i(LOG_TAG,String.format("%s write alert level to iTrack success",mMacAddress));
						// On the link-loss alert level, a written 3 posts
						// MSG_USER_CLOSE_TRACK_QUICKLY and closes the link. A written 2 comes from
						// checkCfgDisconnAlert turning the alert on, after which the sequence
						// reads the movement sensor. A written 0 posts nothing; during setup that
						// write cannot happen, because mCurrentFamDisconnAlert starts false.
						if(value == 3)
						{
							mPerpHandler.sendEmptyMessage(MSG_USER_CLOSE_TRACK_QUICKLY);
						}
						else if(value == 2)
						{
							mPerpHandler.sendEmptyMessage(MSG_TRACK_READ_MOVING_SENSOR);
						}
						
						return;
					}
					else if(serviceUuid.equals(UUID.CUSTOM_SERVICE)
								&& charUuid.equals(UUID.CHARACTERISTIC_ANDROID_SYSTEM_FLAG))
					{
						// The Android mode flag was written by startSetAndroidModeInd; the next
						// setup step is the disconnect alert check.
						TrackLog.i(LOG_TAG,String.format("%s write android mode to iTrack success",mMacAddress));
						mPerpHandler.sendEmptyMessage(MSG_TRACK_DEVICE_DIS_ALERT);
						return;
					}
					else if(serviceUuid.equals(UUID.CUSTOM_SERVICE)
							&& charUuid.equals(UUID.CHARACTERISTIC_CUSTOM_VERIFIED))
					{
						// A successful password write is the point at which the tag counts as
						// reached: MSG_TRACK_CONN_SUCCESS runs handleTrackConnectedInd.
						TrackLog.i(LOG_TAG,String.format("%s write password to iTrack success",mMacAddress));
						mPerpHandler.sendEmptyMessage(MSG_TRACK_CONN_SUCCESS);
						return;
					}		
					else if(serviceUuid.equals(UUID.MOVING_SERVICE_UUID)
								&& charUuid.equals(UUID.CHARACTERISTIC_MOVING_ENABLE_UUID))
					{
						TrackLog.i(LOG_TAG,String.format("%s write moving enable to iTrack success",mMacAddress));
						// After a movement configuration write, this subscribes to movement
						// notifications only if it has not subscribed yet and either alert or
						// record is now on.
						if(mIsEnableMovingNtf == false)
						{
							if((mMovingAlertCfg == MOVING_CFG_ALERT_ENABLE) || (mMovingRcdCfg == MOVING_CFG_RCD_ENABLE))
							{
								mPerpHandler.sendEmptyMessage(MSG_TRACK_MOVING_NTF_ENABLE);
							}
						}
						return;
					}
					else if(UUID.IMMEDIATE_ALERT_SERVICE_UUID.equals(serviceUuid) 
							 	&&
							UUID.CHARACTERISTIC_ALERT_LEVEL_UUID.equals(charUuid))
					{
						TrackLog.i(LOG_TAG,String.format("%s write aler level to iTrack success",mMacAddress));				
						// Immediate-alert writes of 2 and 0 come from startRing, and these
						// broadcasts confirm them to the UI.
						if(value == 2)
						{
							broadcastUpdate(BluetoothLeService.ACTION_DEVICE_RING_COMMAND_WRITE_DONE);
						}
						else if(value == 0)
						{
							broadcastUpdate(BluetoothLeService.ACTION_DEVICE_STOP_RING_COMMAND_WRITE_DONE);
						}
						return;
					}
					else if(UUID.MOVING_SERVICE_UUID.equals(serviceUuid) 
							 	&&
							UUID.CHARACTERISTIC_MOVING_CMD_UUID.equals(charUuid))
					{
						TrackLog.i(LOG_TAG,String.format("%s write read record iTrack success",mMacAddress));
						return;
					}
					
					TrackLog.e(LOG_TAG,String.format("%s onCharacteristicWrite write an unknown srv(%s) and chara(%s)",mMacAddress,serviceUuid.toString(),charUuid.toString()));
				}
			}
		}

		@Override
		//调用gatt.writeDescriptor(descriptor)是触发这个回调函数
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			if (mBluetoothGatt != null) {
				if (gatt != mBluetoothGatt) {
					mBluetoothGatt = gatt;
					TrackLog.e(LOG_TAG,mMacAddress + ":onDescriptorWrite gatt is not equal");
				}

				if (status != BluetoothGatt.GATT_SUCCESS) {
					TrackLog.e(LOG_TAG,mMacAddress + ": onDescriptorWrite failed, status is " + status );
					mConnReadWriteGattErr++;
					sendDisconnMsg2Handler(EConnChgReason.ETrackConnError,0);
				} else {
					// Notification subscriptions complete here. The key-press subscription moves
					// setup on to the Android mode write. The movement subscription sets
					// mIsEnableMovingNtf and moves setup on to the battery read. Descriptors of
					// other characteristics are ignored.
					java.util.UUID charUuid = descriptor.getCharacteristic().getUuid();
					if(charUuid.equals(UUID.CHARACTERISTIC_KEY_PRESS_UUID))
					{
						TrackLog.i(LOG_TAG,String.format("%s write keypress notify to iTrack success",mMacAddress));
						if(mCfgParaAfterConnSetup)
						{
							mPerpHandler.sendEmptyMessage(MSG_START_SET_ANDROID_MODE);
						}				
					}
					else if(charUuid.equals(UUID.CHARACTERISTIC_MOVING_NTF_UUID))
					{
						TrackLog.i(LOG_TAG,String.format("%s write moving notify to iTrack success",mMacAddress));
						mIsEnableMovingNtf = true;
						if(mCfgParaAfterConnSetup)
						{
							mPerpHandler.sendEmptyMessage(MSG_START_READ_BATTERY);
						}
					}
				}
			}
		}
		
		@Override
		// notification received from the track
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			if (mBluetoothGatt != null) {
				if (gatt != mBluetoothGatt) {
					mBluetoothGatt = gatt;
					TrackLog.e(LOG_TAG,mMacAddress + ":onCharacteristicChanged gatt is not equal");
				}
				
				java.util.UUID charUuid = characteristic.getUuid();
				// Key-press notifications are handled directly on this callback thread, not
				// through MSG_KEY_PRESSED.
				if(charUuid.equals(UUID.CHARACTERISTIC_KEY_PRESS_UUID))
				{
					Integer keyPressValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
					TrackLog.i(LOG_TAG,String.format("%s onCharacteristicChanged receive key pressed value:%d",mMacAddress,keyPressValue));
					handleUserKeyPress(keyPressValue);
				}
				else if(charUuid.equals(UUID.CHARACTERISTIC_MOVING_NTF_UUID))
				{
					byte[] byRcvNtfValue = characteristic.getValue();
					// Movement notifications shorter than two bytes are ignored, and the first
					// byte selects the kind. MOVING_NTF_CMD_RET is only logged.
					// MOVING_NTF_DETECTED raises an alert when the alert switch is on, and
					// broadcasts. MOVING_NTF_READ_RCD forwards the whole byte array as one page of
					// movement history.
					if(byRcvNtfValue.length > 1)
					{
						if(byRcvNtfValue[0] == MOVING_NTF_CMD_RET)
						{
							TrackLog.i(LOG_TAG,String.format("%s onCharacteristicChanged receive command ret",mMacAddress));
						}
						else if(byRcvNtfValue[0] == MOVING_NTF_DETECTED)
						{
							TrackLog.i(LOG_TAG,String.format("%s onCharacteristicChanged receive moving notify",mMacAddress));
							if(mMovingAlertCfg == MOVING_CFG_ALERT_ENABLE)
							{
								mPerpHandler.sendEmptyMessage(MSG_HANDLE_MOVING_ALERT);
							}
							final Intent intent = new Intent(BluetoothLeService.ACTION_DEVICE_MOVE_DETECTED);
							intent.putExtra(BluetoothLeService.INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS, mMacAddress);
							mParentContext.sendBroadcast(intent);
						}
						else if(byRcvNtfValue[0] == MOVING_NTF_READ_RCD)
						{
							TrackLog.i(LOG_TAG,String.format("%s onCharacteristicChanged receive moving notify",mMacAddress));

							final Intent intent = new Intent(BluetoothLeService.ACTION_DEVICE_READ_MOVE_RECORD);
							intent.putExtra(BluetoothLeService.INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS, mMacAddress);
							intent.putExtra(BluetoothLeService.INTENT_EXTRA_DATA1, byRcvNtfValue);
							mParentContext.sendBroadcast(intent);
						}
					}
				}
			}
		}

		@Override
		// 连接状态改变的回调函数，当连接状态发生改变时触发。
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			// A null mBluetoothGatt means closeConnection or a reconnect already released the
			// link, so late state events from that link are dropped.
			if (mBluetoothGatt == null) {
				TrackLog.e(LOG_TAG,mMacAddress + ":receive an message that connection is closed");
				return;
			}
			
			if(gatt != mBluetoothGatt)
			{
				mBluetoothGatt = gatt;
				TrackLog.e(LOG_TAG,mMacAddress + ":onConnectionStateChange gatt is not equal");
			}
				
			TrackLog.v(LOG_TAG,String.format("%s:onConnectionStateChange status:%d, newstatus:%d",mMacAddress,status,newState));
			
			// Any status other than success ends the connection. Status 133 is tallied in
			// mConntimeoutErr133, which counts toward the fatal-error limit, and is reported as a
			// timeout. Every other status goes to mConn2DisconnErr, which is only logged, and is
			// reported as a remote disconnect.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				if(status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION)
				{
					TrackLog.e(LOG_TAG, "BluetoothConnGattCallback GATT_INSUFFICIENT_AUTHENTICATION " + mMacAddress);
				}
				if(status == 133)
				{
					TrackLog.e(LOG_TAG, "BluetoothConnGattCallback connection on133 error " + mMacAddress);
					mConntimeoutErr133++;
					sendDisconnMsg2Handler(EConnChgReason.ETrackConnTimeout,0);
				}
				else
				{
					TrackLog.e(LOG_TAG, mMacAddress + "BluetoothConnGattCallback iTrack disconn for other error "
							+ status );
					mConn2DisconnErr++;
					sendDisconnMsg2Handler(EConnChgReason.ETrackDisconnected,0);
				}
				return;
			}

			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mBluetoothGatt = gatt;
				TrackLog.e(LOG_TAG,String.format("%s:onConnectionStateChange connect success, now read for discover services",mMacAddress));
				// Service discovery is posted to the handler 100 ms later, so discoverServices
				// runs on the handler's thread and not inside this callback.
				mPerpHandler.sendEmptyMessageDelayed(MSG_TRACK_CONN_INIT, 100);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				TrackLog.e(LOG_TAG,String.format("%s:onConnectionStateChange disconnect to phone",mMacAddress));
				mConn2DisconnErr++;
				sendDisconnMsg2Handler(EConnChgReason.ETrackDisconnected,0);
			}
		}
		
		 // 远程设备的RSSI信号强度读取
		 // 收到返回值后 调用recevier通知UI信号变化
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			if (mBluetoothGatt != null) {
				TrackLog.v(LOG_TAG, String.format("%s:onReadRemoteRssi value :%d",mMacAddress,rssi));
				
				if (gatt != mBluetoothGatt) {
					mBluetoothGatt = gatt;
					TrackLog.e(LOG_TAG,mMacAddress + ":onReadRemoteRssi gatt is not equal");
				}
				// startReadRssi compares this reply time against read start times to detect a dead
				// link.
				mLastRcvRSSITick = System.currentTimeMillis();
				// Exponential smoothing weighted 0.6 toward the new sample. With a stored -71 and
				// a new -60, -36 + -28.4 = -64.4, which the int cast truncates to -64. The first
				// sample after INVALID_RSSI_LEVEL is taken as it is.
				if(mGattsRssi != INVALID_RSSI_LEVEL)
				{
					mGattsRssi =  (int) ((float)rssi * 0.6 + (float) mGattsRssi  * 0.4);
				}
				else
				{
					mGattsRssi = rssi;
				}

				final Intent intent = new Intent(BluetoothLeService.ACTION_RSSI_READ);
				intent.putExtra(BluetoothLeService.INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS, mMacAddress);
				intent.putExtra(BluetoothLeService.INTENT_EXTRA_DATA, mGattsRssi);
				mParentContext.sendBroadcast(intent);
			}
		}
		@Override
		// discover services complete
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (mBluetoothGatt == null) {
				TrackLog.e(LOG_TAG,mMacAddress + ":onServicesDiscovered mBluetoothGatt is null" );
			} else {
				if(gatt != mBluetoothGatt)
				{
					mBluetoothGatt = gatt;
					TrackLog.e(LOG_TAG,mMacAddress + ":onServicesDiscovered gatt is not equal");
				}
					
				// Successful discovery moves on to characteristic work in startDiscoverChara;
				// failure counts as a GATT error.
				if (status == BluetoothGatt.GATT_SUCCESS) {
					TrackLog.i(LOG_TAG,mMacAddress + ": gatt's service is discovered successfully");
					mPerpHandler.sendEmptyMessage(MSG_TRACK_CONN_SRV_DISCOVERED);
				} else {
					TrackLog.e(LOG_TAG,mMacAddress + ":onServicesDiscovered called  with error status " + status);
					mConnReadWriteGattErr++;
					sendDisconnMsg2Handler(EConnChgReason.ETrackConnError,0);
				}
			}
		}

	}
	
	/**
	 * The Handler is created with no Looper argument, so it binds to the Looper of the thread that
	 * constructs the tag. Every message, including those posted from GATT and worker threads, is
	 * handled on that thread.
	 */
	class PerperalMsgHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			handleMessageUIThd(msg);
		}
	};
	
	
	/**
	 * Pairs a service UUID with a characteristic UUID; isEqual matches both against the arguments.
	 */
	private class CharaCommand {
		public java.util.UUID mServiceUUID;
		public java.util.UUID mCharacterUUID;

		public boolean isEqual(java.util.UUID srvUID, java.util.UUID charUID)
		{
			if (srvUID.equals(mServiceUUID)
					&& charUID.equals(mCharacterUUID))
				return true;
			return false;
		}

		public CharaCommand(java.util.UUID srvUID, java.util.UUID charUID) {
			mServiceUUID = srvUID;
			mCharacterUUID = charUID;
		}

	}
	
	/**
	 * Owning service. It receives every broadcast, its handler gets the ConnectStatusChg messages,
	 * and alerts, push notifications and location lookups are started through it.
	 */
	protected BluetoothLeService mParentContext;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * java.util.Timer whose thread only posts MSG_START_READ_RSSI; it is null while no periodic
	 * read runs.
	 */
	private Timer mPeriodReadRSSITimer;
	
	public static final int MSG_CFG_CMP_AFTER_CONN = 457;
	
	/**
	 * Message ids for mPerpHandler. Most are steps of the setup sequence, each posted by the
	 * callback that finishes the previous step.
	 */
	private static final int MSG_TRACK_CONN_TIMEOUT = 440;
	private static final int MSG_TRACK_CONN_INIT = 441;
	private static final int MSG_TRACK_CONN_SRV_DISCOVERED = 442;
	private static final int MSG_TRACK_DISCONNECTED = 443;
	protected static final int MSG_TRACK_CONN_SUCCESS = 444;
	private static final int MSG_KEY_PRESSED = 445;
	private static final int MSG_TRACK_QUICK_CONN_TIMEOUT = 446;
	protected static final int MSG_USER_CLOSE_TRACK_QUICKLY = 447;
	protected static final int MSG_START_READ_BATTERY = 448;
	private static final int MSG_START_READ_VERSION = 449;
	private static final int MSG_START_SET_ANDROID_MODE = 450;
	private static final int MSG_START_QUICK_RECONN = 451;
	private static final int MSG_START_READ_RSSI = 452;
	private static final int MSG_CHECK_CLR_FETAL_ERROR = 453;
	private static final int MSG_START_QUICK_RECONN_EX = 454;
	private static final int MSG_TRACK_DEVICE_DIS_ALERT = 455;
	private static final int MSG_TRACK_MOVING_NTF_ENABLE = 456;
	
	public static final int MSG_TRACK_READ_MOVING_SENSOR = 458;
	public static final int MSG_ENABLE_KEY_NTF = 459;
	public static final int MSG_CHK_CFG_DISCONN_ALERT = 460;
	public static final int MSG_BIND_TAG_READED = 461;
	
	public static final int MSG_DECLARE_LOST_CMP = 463;
	public static final int MSG_DECLARE_REVOKE_LOST_CMP = 464;
	
	public static final int MSG_DISCONN_DELAY_ALERT_FORGROUND = 480;
	public static final int MSG_SHOW_ALERT_DLG = 481;
	public static final int MSG_HANDLE_MOVING_ALERT = 482;
	
	/**
	 * Not final: setTrackName appends the tag name to it on every call.
	 */
	private  String LOG_TAG = "Srv.Perperal.";
	
	protected Handler mPerpHandler = new PerperalMsgHandler();
	/**
	 * Current GATT link. startConnect and the reconnect methods set it, and any callback carrying
	 * a different gatt replaces it. Only closeConnection and the reconnect methods null it, after
	 * which callbacks from the old link are ignored.
	 */
	protected BluetoothGatt mBluetoothGatt;
	protected ETrackType mUserTrackType;
	
	/**
	 * Holds one of the EUser_Track_ values. Apart from the constructor, it is changed only in
	 * changeState2Notify.
	 */
	protected int mConnectionState;
	protected  String mMacAddress;
	protected String mTrackName;
	protected String mTrackPassword;
	/**
	 * Set true in the constructor and on each startConnect; getConnectionState and
	 * isTrackCanConnect both depend on it.
	 */
	protected boolean mPasswordCorrect;
	protected int mHardVersion;
	
	/**
	 * Time of the last successful password write, and 0 after closeConnection. getConnectedTime
	 * and the fatal-error clear check read it.
	 */
	private long mLastConnSuccTime = 0;
	
	/**
	 * RSSI is polled every 3000 ms. A read that starts 3000 to 7000 ms after the previous start
	 * counts as a regular tick, and only then is the reply gap checked against the 12000 ms limit.
	 */
	public static final int REPEAT_READ_RSSI_INTERVAL = 3000; //读取信号值的时间间隔
	public static final int MIN_CONN_NORMAL_TIME_MS = 10000; 
	public static final int DISCONN_DELAY_TIME_MS = 500;	
	
	private static final int ERR_MIN_READ_RSSI_INTERVAL = REPEAT_READ_RSSI_INTERVAL; 
	private static final int ERR_MAX_READ_RSSI_INTERVAL = REPEAT_READ_RSSI_INTERVAL + 4000;
	private static final int ERR_READ_RSSI_TIMEOUT = 12000;
	/**
	 * 120 * 60000 = 7,200,000 ms, the two hours readBattery requires between battery reads.
	 */
	public static final int MIN_READ_BATTERY_INTERVAL = 120 * 60000;
	
	/**
	 * When true, the next change into Connecting is not broadcast and the flag clears; the handler
	 * message is still sent.
	 */
	private   boolean mBlindConnectTag;
	protected PrefsManager mPrefsManager;
	private int mGattsRssi;
	protected int mGattsBatteryLevel;
	private boolean mInSleepMode;
	private int mReconnectTime;
	private boolean mInTakePictureMode;
	private boolean mDelayAlertBySafeZone;
	private long mLastRcvRSSITick;
	private long mLastStartReadRSSI;
	/**
	 * Start of the current 20-minute error window. It is also the instant from which
	 * isTrackCanConnect measures the 90-second block.
	 */
	public long mLastErrCheckStatTime = 0;
	private long mLastStartConnTime;
	/**
	 * Reset to 0 on each connection, so the first readBattery call after connecting always
	 * schedules a read.
	 */
	protected long mLastReadBatteryTick;

	protected  WiFiManager mWifiManager;
	private BluetoothConnGattCallback mBluetoothConnCallback;

	public boolean isMovingAlertSupport() {
		return true;
	}
	
	/**
	 * The reported state can differ from the stored one. A Disconnected or ReConnecting tag shows
	 * as Closed or DeclareLost when prefs say so, and declared lost wins because it is checked
	 * last. A false mPasswordCorrect overrides everything with Pwd_error.
	 */
	public Integer getConnectionState()
	{
		int newConnectState = mConnectionState;
		if(newConnectState == EUser_Track_Disconnected 
				|| newConnectState == EUser_Track_ReConnecting)
		{
			if(mPrefsManager.isClosedTrack(mMacAddress))
				newConnectState = EUser_Track_Closed;
			if(mPrefsManager.isDeclaredLost(mMacAddress))
				newConnectState = EUser_Track_DeclareLost;
		}

		return (isPasswordCorrect() != true) ? EUser_Track_Pwd_error : newConnectState;
	}

	public boolean isGattAvaible() {
		return (mBluetoothGatt != null) ;
	}

	public boolean isConnected()
	{
		return mConnectionState == EUser_Track_Connected;
	}
	
	public long getLastStartConnTime() 
	{
		return mLastStartConnTime;
	}

	public boolean isConnecting()
	{
		return mConnectionState == EUser_Track_Connecting;
	}

	public boolean isReconnecting()
	{
		return mConnectionState == EUser_Track_ReConnecting;
	}

	public boolean isPasswordCorrect() {
		return mPasswordCorrect;
	}
	
	public void setBlindConnectTag(boolean bTag) {
		mBlindConnectTag = bTag;
	}

	/**
	 * Factory for the GATT callback, called once from the constructor. A subclass override
	 * therefore runs before that subclass's own field initializers.
	 */
	protected BluetoothConnGattCallback getBluetoothConnCallback()
	{
		 return new BluetoothConnGattCallback();
	}

	public int getReconnectTime() {
		return mReconnectTime;
	}

	/**
	 * True once the movement notification descriptor write succeeds, and cleared on each new
	 * connection. startReadMovingHistory sends no commands until it is set, because replies arrive
	 * as those notifications.
	 */
	protected boolean mIsEnableMovingNtf;
	
	/**
	 * Restores the tag from its saved TrackR. Declared lost takes precedence over manually closed,
	 * and otherwise the tag starts Disconnected. With no TrackR it starts in Init with
	 * INVALID_VERSION and no password. mCharaCommandList is filled with five service and
	 * characteristic pairs.
	 */
	public TIBLEPerperal(BluetoothLeService ctx,ETrackType trackType, String strMacAddr, TrackR trkCfg) {
		mPasswordCorrect = true;
		mMacAddress = strMacAddr;
		mParentContext = ctx;
		mUserTrackType = trackType;
		mPrefsManager = PrefsManager.singleInstance(ctx);
		mWifiManager = WiFiManager.shareWifiMgr(ctx);
		//add iTrack key notification chara to list
		CharaCommand nTempCommand = new CharaCommand(UUID.CHARACTERISTIC_KEY_PRESS_SRV_UUID,UUID.CHARACTERISTIC_KEY_PRESS_UUID);
		mCharaCommandList.add(nTempCommand);

		nTempCommand = new CharaCommand(UUID.CUSTOM_SERVICE,UUID.CHARACTERISTIC_ANDROID_SYSTEM_FLAG);
		mCharaCommandList.add(nTempCommand);

		nTempCommand = new CharaCommand(UUID.LINK_LOSS_SERVICE_UUID,UUID.CHARACTERISTIC_ALERT_LEVEL_UUID);
		mCharaCommandList.add(nTempCommand);

		nTempCommand = new CharaCommand(UUID.MOVING_SERVICE_UUID,UUID.CHARACTERISTIC_MOVING_ENABLE_UUID);
		mCharaCommandList.add(nTempCommand);

		nTempCommand = new CharaCommand(UUID.BATTERY_SERVICE_UUID,UUID.CHARACTERISTIC_BATTERY_LEVEL_UUID);
		mCharaCommandList.add(nTempCommand);

		int nTrackState = EUser_Track_Init;
		int nHardVersion = INVALID_VERSION;
		if(trkCfg != null)
		{
			if(trkCfg.isTrackDeclare())
				nTrackState = EUser_Track_DeclareLost;
			else if(trkCfg.isTrackManualClose())
				nTrackState = EUser_Track_Closed;
			else
				nTrackState = EUser_Track_Disconnected;

			nHardVersion = trkCfg.getTrackVersionInt();
			setTrackName(trkCfg.getTrackName());
		}
		mConnectionState = nTrackState;
		mHardVersion = nHardVersion;
		mGattsRssi = INVALID_RSSI_LEVEL;
		mGattsBatteryLevel = INVALID_BATTERY_LEVEL;
		mInSleepMode = true;
		mReconnectTime = 0;
		mInTakePictureMode = false;
		mDelayAlertBySafeZone = false;
		mLastRcvRSSITick = 0;
		mIsEnableMovingNtf = false;
		mBluetoothConnCallback = getBluetoothConnCallback();
		if(trkCfg !=null)
			mTrackPassword = trkCfg.getPassword();
	}

	/**
	 * Central dispatcher for mPerpHandler. While mCfgParaAfterConnSetup is true, several cases
	 * chain forward: disconnect alert check, movement sensor read, movement notification enable,
	 * battery read, completion. A step that has nothing to do posts the next message itself
	 * instead of waiting for a callback.
	 */
	protected void handleMessageUIThd(Message msg)
	{
		switch(msg.what)
		{
		case MSG_TRACK_CONN_TIMEOUT:
			TrackLog.d(LOG_TAG, mMacAddress + ":handle msg MSG_TRACK_CONN_TIMEOUT.");
			conn2DevTimeout();
			break;
		case MSG_TRACK_CONN_INIT:
			TrackLog.d(LOG_TAG, mMacAddress + ":handle msg MSG_TRACK_CONN_INIT.");
			startDiscoverSrv();
			break;
		case MSG_TRACK_CONN_SRV_DISCOVERED:
			TrackLog.d(LOG_TAG, mMacAddress + ":handle msg MSG_TRACK_CONN_SRV_DISCOVERED.");
			startDiscoverChara();
			break;
		case MSG_TRACK_DISCONNECTED:
			TrackLog.d(LOG_TAG, mMacAddress + ":handle msg MSG_TRACK_DISCONNECTED.");
			// A disconnect message without a reason is dropped.
			EConnChgReason reason = (EConnChgReason) msg.obj;
			if(reason != null)
				handleTrackDisconnectedInd(reason);
			break;
		case MSG_TRACK_CONN_SUCCESS:
			TrackLog.i(LOG_TAG, mMacAddress + ":handle msg MSG_TRACK_CONN_SUCCESS.");
			handleTrackConnectedInd();
			break;
		case MSG_KEY_PRESSED:
			TrackLog.d(LOG_TAG, mMacAddress + ":handle msg MSG_KEY_PRESSED.");
			// Queued key presses are ignored for pairing tags.
			if(mUserTrackType== ETrackType.EUserTrack)
			{
				Integer msgInfo = (Integer) msg.obj;
				handleUserKeyPress(msgInfo);
			}
			break;
		case MSG_TRACK_QUICK_CONN_TIMEOUT:
			TrackLog.d(LOG_TAG, mMacAddress + ":handle msg MSG_TRACK_QUICK_CONN_TIMEOUT.");
			quickConnDevTimeout(); 
			break;
		case MSG_USER_CLOSE_TRACK_QUICKLY:
			TrackLog.d(LOG_TAG, mMacAddress + ":handle msg MSG_USER_CLOSE_TRACK_TIMEOUT, now manual close the track.");
			// Both the 2-second delayed copy from startTurnOffTrackR and the immediate one from
			// the write callback can be queued; removing the rest makes the link close once.
			mPerpHandler.removeMessages(MSG_USER_CLOSE_TRACK_QUICKLY);
			closeConnection();
			break;
		case MSG_START_READ_BATTERY:
			TrackLog.i(LOG_TAG, mMacAddress + ":Handle msg MSG_START_READ_BATTERY");
			// During setup, a battery level already known from an earlier connection skips the
			// read and completes setup, while a stored 0 counts as unknown and forces the read.
			// Outside setup the read always happens.
			if(mCfgParaAfterConnSetup)
			{
				if(mGattsBatteryLevel == INVALID_BATTERY_LEVEL)
					startReadBattery();
				else
					mPerpHandler.sendEmptyMessage(MSG_CFG_CMP_AFTER_CONN);
			}
			else
				startReadBattery();
			break;
		case MSG_START_READ_VERSION:
			TrackLog.i(LOG_TAG, mMacAddress + ":Handle msg MSG_START_READ_VERSION");
			startReadHardwareVer();
			break;
		case MSG_START_SET_ANDROID_MODE:
			TrackLog.i(LOG_TAG, mMacAddress + ":Handle msg MSG_START_SET_ANDROID_MODE");
			startSetAndroidModeInd();
			break;
		case MSG_START_QUICK_RECONN:
			TrackLog.i(LOG_TAG, mMacAddress + ":Handle msg MSG_START_QUICK_RECONN");
			Integer nReconnTimeout = (Integer) msg.obj;
			if(nReconnTimeout != null)
				startReconnectGatt(nReconnTimeout); 
			break;
		case MSG_START_READ_RSSI:
			startReadRssi();
			break;
		case MSG_CHECK_CLR_FETAL_ERROR:
			TrackLog.i(LOG_TAG, mMacAddress + ":Handle msg MSG_CHECK_CLR_FETAL_ERROR");
			checkNeedClearFetalErr(System.currentTimeMillis());
			
			break;
		case MSG_START_QUICK_RECONN_EX:
			TrackLog.i(LOG_TAG, mMacAddress + ":Handle msg MSG_START_QUICK_RECONN_EX");
			startReconnectGattEx();
			break;
		case MSG_TRACK_DEVICE_DIS_ALERT:
			TrackLog.i(LOG_TAG, mMacAddress + ":Handle msg MSG_TRACK_DEVICE_DIS_ALERT");
			if(mCfgParaAfterConnSetup)
			{
				// checkCfgDisconnAlert returns true only when it queued a link-loss write, whose
				// callback continues the sequence; otherwise the sequence moves on from here.
				if(!checkCfgDisconnAlert())
					mPerpHandler.sendEmptyMessage(MSG_TRACK_READ_MOVING_SENSOR);
			}
			else
			{
				checkCfgDisconnAlert();
			}
			
			break;
		case MSG_TRACK_MOVING_NTF_ENABLE:
			TrackLog.i(LOG_TAG, mMacAddress + ":Handle msg MSG_TRACK_MOVING_NTF_ENABLE");
			// Movement notifications are subscribed only if alert or record is enabled. If no
			// subscription was started, the battery read comes next.
			if(mCfgParaAfterConnSetup)
			{
				boolean bEnableMovingNtf = false;
				if((mMovingAlertCfg == MOVING_CFG_ALERT_ENABLE) || (mMovingRcdCfg == MOVING_CFG_RCD_ENABLE))
				{
					bEnableMovingNtf = startCfgMovingNtf();
				}
				if(bEnableMovingNtf  == false)
				{
					mPerpHandler.sendEmptyMessage(MSG_START_READ_BATTERY);
				}
			}
			else
			{
				startCfgMovingNtf();
			}

			break;
		case MSG_CFG_CMP_AFTER_CONN:
			TrackLog.i(LOG_TAG, mMacAddress + ":Handle msg MSG_CFG_CMP_AFTER_CONN");
			// Setup completion. Clearing the flag stops later callbacks from chaining. Both
			// connect timeouts are cancelled, since the connect timeout stayed armed through the
			// whole sequence. Only now is the user tag reported Connected.
			mPerpHandler.removeMessages(MSG_CFG_CMP_AFTER_CONN);
			mCfgParaAfterConnSetup = false;
			mPerpHandler.removeMessages(MSG_TRACK_CONN_TIMEOUT);
			mPerpHandler.removeMessages(MSG_TRACK_QUICK_CONN_TIMEOUT);
			connectStateChanged(EUser_Track_Connected,EConnChgReason.ETrackConnSuccess);
			break;

		case MSG_TRACK_READ_MOVING_SENSOR:
			TrackLog.i(LOG_TAG, mMacAddress + ":Handle msg MSG_TRACK_READ_MOVING_SENSOR");
			// A false return means no read was started, either because the characteristic is
			// absent or the request was refused, so the sequence continues without a read result.
			if(mCfgParaAfterConnSetup)
			{
				boolean bStartMovingSensor = startReadMovingSensor();
				if(bStartMovingSensor  == false)
				{
					mPerpHandler.sendEmptyMessage(MSG_TRACK_MOVING_NTF_ENABLE);
				}
			}
			else
			{
				startReadMovingSensor();
			}
			break;

		case MSG_ENABLE_KEY_NTF:
			TrackLog.i(LOG_TAG, mMacAddress + ":Handle msg MSG_ENABLE_KEY_NTF");
			startEnableKeyModeNotification();
			break;

		case MSG_CHK_CFG_DISCONN_ALERT:
			// Removing duplicates lets the random delays from onEnterForeground collapse into one
			// check.
			mPerpHandler.removeMessages(MSG_CHK_CFG_DISCONN_ALERT);
			checkCfgDisconnAlert();
			break;
			
		case MSG_BIND_TAG_READED:
			TrackLog.d(LOG_TAG, mMacAddress + ":handle msg MSG_BIND_TAG_READED.");
			Boolean bindEnable = (Boolean) msg.obj;
			handleBindTagReaded(bindEnable);
			break;
		case MSG_DECLARE_LOST_CMP:
			TrackLog.d(LOG_TAG, mMacAddress + ":Handle msg MSG_DECLARE_LOST_CMP");
			Boolean bDeclarRslt= (Boolean) msg.obj;
			if(bDeclarRslt != null)
				handleDeclareLostCmp(bDeclarRslt);
			break;
		case MSG_DECLARE_REVOKE_LOST_CMP:
			TrackLog.i(LOG_TAG, mMacAddress + ":Handle msg MSG_DECLARE_REVOKE_LOST_CMP");
			Boolean bRvkRslt= (Boolean) msg.obj;
			if(bRvkRslt != null)
				handleRevokeDeclareLostCmp(bRvkRslt);
			break;
		case MSG_DISCONN_DELAY_ALERT_FORGROUND:
			TrackLog.i(LOG_TAG, mMacAddress + ":Handle msg MSG_DISCONN_DELAY_ALERT_FORGROUND");
			// The foreground disconnect alert fires 500 ms after the disconnect unless
			// cancelDisconnDelayAlert removes it on reconnection.
			int nAlertTIme = mPrefsManager.getAlertTime();
			alertToUser(nAlertTIme);
			mParentContext.pushNotify2User(mMacAddress,BluetoothLeService.EPushNotifyType.E_PUSH_NOTIFY_DISCONNECED);
			break;
		case MSG_SHOW_ALERT_DLG:
			showTrackCallingDlg();
			break;
		case MSG_HANDLE_MOVING_ALERT:
			mPerpHandler.removeMessages(MSG_HANDLE_MOVING_ALERT);
			handleMovingAlert();
			break;
		default:
			TrackLog.e(LOG_TAG,String.format("%s:Handle for an unknown message(id:%d) in handle loop(state:%d).",mMacAddress,msg.what,mConnectionState));
			break;
		}
	}

	/**
	 * When a GATT link still exists, this closes it, reports ETrackConnStoped and returns false
	 * without storing the adapter. The caller must then call again before startConnect, which does
	 * nothing without an adapter.
	 */
	public boolean initBluetooth4Conn(BluetoothAdapter bluetoothAdapter)
	{
		boolean bRet = true;
		if (mBluetoothGatt != null) {
			bRet = false;
			TrackLog.i(LOG_TAG, mMacAddress + ":initBlueInfo detect old connection is exist, now close it.");
			int nNewState = closeConnection();
			connectStateChanged(nNewState,EConnChgReason.ETrackConnStoped);
		} else {
			mBluetoothAdapter = bluetoothAdapter;    
		}
		return bRet;
	}
	
	public  boolean needAuthPassword() {
		return false;
	}
	
	/**
	 * Converting a pairing tag resets the per-connection flags and runs the user-tag setup
	 * sequence on the current link.
	 */
	public void startChgToUserTrack() {
		mUserTrackType = ETrackType.EUserTrack;
		mReconnectTime = 0;
		mInTakePictureMode = false;
		mDelayAlertBySafeZone = false;
		mLastRcvRSSITick = 0;
		TrackLog.i(LOG_TAG,mMacAddress + ":Pairing track change to normal, now start config iTrack parameters.");
		startCfgParaAfterDevConnected();
	}

	public  void connectStateChanged(Integer newConnectState,EConnChgReason chgReason) {
		changeState2Notify(newConnectState, chgReason, false);
	}
	
	/**
	 * Only a real change, or bForceNotify, updates mConnectionState and broadcasts
	 * ACTION_TRACK_CONN_STATUS_CHG, but the ConnectStatusChg message goes to the service on every
	 * call. A move to Disconnected with any reason other than ETrackUserManual becomes Closed or
	 * DeclareLost when prefs hold those flags, with declared lost winning.
	 */
	private void changeState2Notify(Integer newConnectState,EConnChgReason chgReason, boolean bForceNotify)
	{
		TrackLog.w(LOG_TAG, String.format("%s: From state:%s to %s, reason:%s",mMacAddress,mConnectionState,newConnectState,chgReason.toString()));
		int nOldStatus = mConnectionState;
		
		if((mConnectionState != newConnectState) || bForceNotify)
		{
			if(chgReason != EConnChgReason.ETrackUserManual && newConnectState == EUser_Track_Disconnected)
			{
				if(mPrefsManager.isClosedTrack(mMacAddress))
					newConnectState = EUser_Track_Closed;
				if(mPrefsManager.isDeclaredLost(mMacAddress))
					newConnectState = EUser_Track_DeclareLost;
			}	
			
			mConnectionState = newConnectState;
			
			// The blind-connect tag suppresses exactly one Connecting broadcast.
			if(mBlindConnectTag == true && newConnectState == EUser_Track_Connecting )
			{
				mBlindConnectTag = false;
			}
			else
			{
				final Intent intent = new Intent(BluetoothLeService.ACTION_TRACK_CONN_STATUS_CHG);
				intent.putExtra(BluetoothLeService.INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS, mMacAddress);
				intent.putExtra(BluetoothLeService.INTENT_EXTRA_DATA, newConnectState);
				mParentContext.sendBroadcast(intent);
			}
		}
		
		ConnectStatusChg connChgMsg = new ConnectStatusChg(mMacAddress, chgReason, nOldStatus, newConnectState);
		if(mUserTrackType == ETrackType.EPairingTrack)
		{
			Message msg = mParentContext.mHandler.obtainMessage(BluetoothLeService.MSG_BIND_TRACK_CONN_CHG);
			msg.obj = connChgMsg;
			mParentContext.mHandler.sendMessage(msg);
		}
		else
		{
			Message msg = mParentContext.mHandler.obtainMessage(BluetoothLeService.MSG_USER_TRACK_CONN_CHG);
			msg.obj = connChgMsg;
			mParentContext.mHandler.sendMessage(msg);
		}
	}

	public boolean isPairingTrak() {
		return mUserTrackType == ETrackType.EPairingTrack;
	}

	/**
	 * Returns true only when a new connection attempt started. A disabled adapter or an existing
	 * Connected link is torn down and reported instead, and an attempt already Connecting is left
	 * alone. ReConnecting, Disconnected and the other states start a fresh attempt.
	 */
	public  boolean startConnect(long maxConnTimeout) {
		boolean bRet = false;
		
		if (mBluetoothAdapter == null||mMacAddress == null) 
		{
			TrackLog.e(LOG_TAG,mMacAddress + "startConnect detected mBluetoothAdapter == null || mMacAddress == null");
		} 
		else if(!mBluetoothAdapter.isEnabled())
		{
			TrackLog.e(LOG_TAG,mMacAddress + "startConnect detected mBluetoothAdapter is disabled");
			int nNewConnState = closeConnection();
			connectStateChanged(nNewConnState,EConnChgReason.ETrackConnStoped);
		}
		else if (EUser_Track_Connected == mConnectionState)
		{
			TrackLog.e(LOG_TAG,mMacAddress + "startConnect detected old connection is connected, now close it");
			int nNewConnState = closeConnection();
			connectStateChanged(nNewConnState,EConnChgReason.ETrackConnError);
		}
		else if(EUser_Track_Connecting == mConnectionState)
		{
			TrackLog.e(LOG_TAG,mMacAddress + "startConnect detected old connection is connecting, now return");
		}
		else
		{
			mReconnectTime = 0;
			mPerpHandler.removeMessages(MSG_TRACK_CONN_TIMEOUT);
			final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mMacAddress);
			TrackLog.i(LOG_TAG, mMacAddress + ":start connect to iTrack.");
			mPasswordCorrect = true; //assume user input password is correct
			// autoConnect false requests a direct connect. MSG_TRACK_CONN_TIMEOUT, armed for
			// maxConnTimeout ms, bounds connection and setup until setup completion cancels it, or
			// for pairing until the bind-tag read or the password success does.
			mBluetoothGatt = device.connectGatt(mParentContext, false
										, mBluetoothConnCallback);
			
			mLastStartConnTime = System.currentTimeMillis();
			connectStateChanged(EUser_Track_Connecting,EConnChgReason.ETrackConnStart);
			mPerpHandler.sendEmptyMessageDelayed(MSG_TRACK_CONN_TIMEOUT, maxConnTimeout);
			bRet = true;
		}

		return bRet;
	}

	/**
	 * Quick reconnect timeout. It is ignored once the tag is Connected; otherwise it counts in
	 * mReconnTimeoutErr, which the fatal check does not sum, and reports the failure.
	 */
	private void quickConnDevTimeout() {
		if (mConnectionState == EUser_Track_Connected) {
			TrackLog.e(LOG_TAG, mMacAddress + ":conn2DevTimeout.");
		} else {
			TrackLog.e(LOG_TAG,String.format("%s: quickConnDevTimeout to iTrack timeout(currstate:%d).",mMacAddress,mConnectionState));
			mReconnTimeoutErr++;
			sendDisconnMsg2Handler(EConnChgReason.ETrackQuickConnTimeout,0);
		}
	}
	
	/**
	 * Connect timeout; mConntionTimeoutErr counts toward the five-failure limit in
	 * periodCheckTrackFetalError.
	 */
	private void conn2DevTimeout() {
		if (mConnectionState == EUser_Track_Connected) {
			TrackLog.e(LOG_TAG, mMacAddress + ":conn2DevTimeout.");
		} else {
			TrackLog.e(LOG_TAG,String.format("%s: connect to iTrack timeout(currstate:%d).",mMacAddress,mConnectionState));
			mConntionTimeoutErr++;
			sendDisconnMsg2Handler(EConnChgReason.ETrackConnTimeout,0);
		}
	}
	
	public int clearForReconnect() {
		TrackLog.v(LOG_TAG, String.format("%s: start clearForReconnect (currstate:%d).",mMacAddress,mConnectionState));
		int nNewState = closeConnection();
		return nNewState;
	}
	
	/**
	 * Releases the link and its pending connection messages but leaves mConnectionState unchanged.
	 * It returns the state the caller should report: Disconnected when an adapter and address are
	 * set, otherwise the current state. Nulling mBluetoothGatt makes callbacks still arriving from
	 * the old link be ignored.
	 */
	public int closeConnection() {
		int nNewState = mConnectionState;
		if (mBluetoothAdapter == null||mMacAddress == null) {
		} else {
			mPerpHandler.removeMessages(MSG_TRACK_CONN_TIMEOUT);
			mPerpHandler.removeMessages(MSG_TRACK_QUICK_CONN_TIMEOUT);
			mPerpHandler.removeMessages(MSG_TRACK_CONN_INIT);
			mPerpHandler.removeMessages(MSG_TRACK_CONN_SRV_DISCOVERED);
			mPerpHandler.removeMessages(MSG_TRACK_CONN_SUCCESS);
			mPerpHandler.removeMessages(MSG_CHECK_CLR_FETAL_ERROR);
			mPerpHandler.removeMessages(MSG_START_READ_BATTERY);
			
			mGattsRssi = INVALID_RSSI_LEVEL;
			mLastConnSuccTime = 0;
			if (mBluetoothGatt != null) {
				TrackLog.w(LOG_TAG,String.format("%s:close gatt connetion about iTrack(currstate:%d).",mMacAddress,mConnectionState));
				mBluetoothGatt.close();
				mBluetoothGatt.disconnect();
				mBluetoothGatt = null;
			}
			nNewState = EUser_Track_Disconnected;
			stopPeriodReportRSSI();
			TrackLog.w(LOG_TAG,String.format("%s:close connect to iTrack complete(currstate:%d).",mMacAddress,mConnectionState));
		}
		return nNewState;
	}
	
	
	/**
	 * Unlike closeConnection, this keeps the BluetoothGatt object and only disconnects it. A
	 * Closed or DeclareLost state is preserved in the returned value.
	 */
	public int disconnForReconnect() {
		int nNewState = mConnectionState;
		if (mBluetoothAdapter == null|| mMacAddress == null) {
		} else {
			mPerpHandler.removeMessages(MSG_TRACK_CONN_TIMEOUT);
			mPerpHandler.removeMessages(MSG_TRACK_QUICK_CONN_TIMEOUT);
			mPerpHandler.removeMessages(MSG_TRACK_CONN_INIT);
			mPerpHandler.removeMessages(MSG_TRACK_CONN_SRV_DISCOVERED);
			mPerpHandler.removeMessages(MSG_TRACK_CONN_SUCCESS);
			
			if(mBluetoothGatt != null)
				mBluetoothGatt.disconnect();
			mGattsRssi = INVALID_RSSI_LEVEL;
			mLastConnSuccTime = 0;
			nNewState = mConnectionState;
			if (nNewState != EUser_Track_Closed && nNewState != EUser_Track_DeclareLost)
				nNewState = EUser_Track_Disconnected;
		}
		return nNewState;
	}
	
	/**
	 * Every error path funnels here, and a delay of 0 posts at once.
	 */
	public void sendDisconnMsg2Handler(EConnChgReason disConnReason,int nDelayTime) {
		Message message= mPerpHandler.obtainMessage(MSG_TRACK_DISCONNECTED);
		message.obj = disConnReason;
		if(nDelayTime == 0)
			mPerpHandler.sendMessage(message);
		else
			mPerpHandler.sendMessageDelayed(message, nDelayTime);
	}
	
	/**
	 * If the tag is already Disconnected nothing happens, so several errors from one failure
	 * produce one transition. Otherwise the link is closed and Disconnected is reported. For a
	 * user tag that was Connected, the lost time is saved with location 0.0, 0.0, the service
	 * starts a location lookup, and disconnect alerts are considered.
	 */
	protected void handleTrackDisconnectedInd(EConnChgReason chgReason) {
		final int nOldStatus = mConnectionState;
		mGattsRssi = INVALID_RSSI_LEVEL;
		mInSleepMode = true;
		
		TrackLog.i(LOG_TAG, String.format("%s:handleTrackDisconnectedInd.",mMacAddress));
		
		if(mConnectionState == EUser_Track_Disconnected)
		{
			TrackLog.i(LOG_TAG, String.format("%s:handleTrackDisconnectedInd already disconnected.",mMacAddress));
		}
		else if(mUserTrackType == ETrackType.EPairingTrack)
		{
			clearForReconnect();
			connectStateChanged(EUser_Track_Disconnected,chgReason);
		}
		else
		{
			clearForReconnect();
			if(nOldStatus == EUser_Track_Connected)
			{
				String strTime = Utils.convertTimeStampToLiteral(System.currentTimeMillis());
				long nLastLostTime = Utils.convertTimeStrToLongTime(strTime);
				mPrefsManager.saveLastLostLocation(mMacAddress, 0.0, 0.0, null);
				mPrefsManager.saveLastLostTime(mMacAddress, nLastLostTime);
				mParentContext.startDisconnLocation(mMacAddress);
				
				checkNeedDisconnAlert();
			}
			connectStateChanged(EUser_Track_Disconnected,chgReason);
		}
	}
	
	/**
	 * Checks run in order: sleep hours, then the per-tag alert switch, then the safe zone. In a
	 * safe zone the alert is deferred through mDelayAlertBySafeZone for
	 * checkNeedLeaveSafeZoneDelayAlert. In the background the service's timer handles the alert;
	 * in the foreground MSG_DISCONN_DELAY_ALERT_FORGROUND fires after DISCONN_DELAY_TIME_MS.
	 */
	private void checkNeedDisconnAlert() //check need start delay alert
	{
		if(mPrefsManager.isCurrentInSleepTime())
		{
			TrackLog.i(LOG_TAG,mMacAddress + "In sleep duration, don't alert user.");
			return;
		}
		
		boolean trackAlertEnabled = mPrefsManager.getPhoneAlertCfg(mMacAddress);
		if(!trackAlertEnabled)
		{
			TrackLog.i(LOG_TAG,mMacAddress + "disconnect alert switch is off, not alert.");
			return ;
		}
		
		if(mPrefsManager.isCurrentInSafeArea(mWifiManager))
		{
			TrackLog.i(LOG_TAG,mMacAddress + "In safe zone, ignore alert.");
			mDelayAlertBySafeZone = true;
			return ;
		}
		
		AppBackgroundRecord appBgRecord = AppBackgroundRecord.shareInstance(mParentContext);
		if(appBgRecord.isAppInBackGround())
		{
			sendDelayDisconnAlertMessage();
		}
		else
		{
			mPerpHandler.sendEmptyMessageDelayed(MSG_DISCONN_DELAY_ALERT_FORGROUND, DISCONN_DELAY_TIME_MS);
		}
		
	}
	
	/**
	 * Fires the deferred alert once, and only if the tag is still not Connected, it is outside
	 * sleep hours, the alert switch is on, the phone has left the safe zone and an alert was
	 * deferred. The flag is cleared before alerting.
	 */
	void checkNeedLeaveSafeZoneDelayAlert()
	{
		if(EUser_Track_Connected == mConnectionState)
			return;

		if(mPrefsManager.isCurrentInSleepTime())
		{
			TrackLog.i(LOG_TAG,mMacAddress + "In sleep duration, don't alert user.");
			return;
		}
		
		boolean trackAlertEnabled = mPrefsManager.getPhoneAlertCfg(mMacAddress);
		if(trackAlertEnabled == false || mPrefsManager.isCurrentInSafeArea(mWifiManager) 
				|| mDelayAlertBySafeZone == false)
			return ;
		
		TrackLog.i(LOG_TAG,mMacAddress + "detected iTrack had disconn in safe zone and now leave safezone, so start alert.");
		mDelayAlertBySafeZone = false;
		
		int nAlertTIme = mPrefsManager.getAlertTime();

		alertToUser(nAlertTIme);
		mParentContext.pushNotify2User(mMacAddress,BluetoothLeService.EPushNotifyType.E_PUSH_NOTIFY_DISCONNECED);
	}
	
	public boolean startCfgPassword(String strOldPassword, String strNewPassword){
		return true;
	}

	/**
	 * Plays the alert with duration argument 12 even when no top context exists. The dialog
	 * appears only when there is a top context, and its button stops the sound.
	 */
	void showTrackCallingDlg()
	{
		mPerpHandler.removeMessages(MSG_SHOW_ALERT_DLG);
		alertToUser(12);
		final Context ctx = AppBackgroundRecord.shareInstance(mParentContext).getTopContext();
		if(ctx == null)
		{
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(mTrackName);
		String strMessage = "'" +  mTrackName + "' " +  ctx.getString(R.string.TrackhasCalling);
		builder.setMessage(strMessage);
		builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				stopAlertToUser();
			}
		});
		builder.show();
	}

	/**
	 * In the foreground this plays the sound and shows a dialog on the top context, if one exists.
	 * In the background it plays the sound and pushes a notification.
	 */
	void handleMovingAlert() {
		int nAlertTIme = this.mPrefsManager.getAlertTime();
		AppBackgroundRecord appBgRecord = AppBackgroundRecord.shareInstance(mParentContext);
		if(appBgRecord.isAppInBackGround() == false)
		{
			alertToUser(nAlertTIme);
			final Context ctx = AppBackgroundRecord.shareInstance(mParentContext).getTopContext();
			if(ctx == null)
				return;

			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle(mTrackName);
			String strMessage = "'" +  mTrackName + "' " +  ctx.getString(R.string.TrackHasMoved);
			builder.setMessage(strMessage);
			builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					stopAlertToUser();
				}
			});
			builder.show();
		}
		else
		{
			alertToUser(nAlertTIme);
			mParentContext.pushNotify2User(mMacAddress, BluetoothLeService.EPushNotifyType.E_PUSH_NOTIFY_MOVING);
		}

	}
	
	/**
	 * A value of 2 is a long press, ignored in take-picture mode or when calling is disabled for
	 * this tag. In the foreground it shows the calling dialog through MSG_SHOW_ALERT_DLG; in the
	 * background it plays the alert and pushes a notification. A value of 8 stops a playing alert
	 * and broadcasts a click. A value of 200, logged as a shake, re-runs checkCfgDisconnAlert.
	 * Other values are ignored.
	 */
	void handleUserKeyPress(Integer keyPressValue)
	{
		if(keyPressValue == 2) //long key press
		{
			if(mInTakePictureMode)
			{
				TrackLog.v(LOG_TAG, mMacAddress + ":receive an long key press in take picture mode, now discard it...");
				return;
			}
			
			if(this.mPrefsManager.getDisablePhoneCalling(mMacAddress))
			{
				TrackLog.v(LOG_TAG, mMacAddress + ":receive an long key press, but disable play alert to user");
			}
			else
			{
				TrackLog.v(LOG_TAG, mMacAddress + ":receive an long key press, now  play alert to user");
				AppBackgroundRecord appBgRecord = AppBackgroundRecord.shareInstance(mParentContext);
				if(appBgRecord.isAppInBackGround() == false)
				{
					mPerpHandler.sendEmptyMessage(MSG_SHOW_ALERT_DLG);
				}
				else
				{
					alertToUser(12);
					mParentContext.pushNotify2User(mMacAddress, BluetoothLeService.EPushNotifyType.E_PUSH_NOTIFY_KEYPRESS);
				}
			}
			
		}
		else if(keyPressValue == 8)
		{
			//when click the key , the alert ring should stop ahead of time
			if(mParentContext.mAssetManager != null)
			{
				AlertPlayer alertPlayer = AlertPlayer.singleInstance(mParentContext);
				if(alertPlayer.isPlaying())
				{
					alertPlayer.stopPlay();
				}
			}
			
			TrackLog.v(LOG_TAG,"onTrackKeyClick...");
			broadcastUpdate(BluetoothLeService.ACTION_DEVICE_CLICKED);
		}
		else if (keyPressValue == 200) {
			TrackLog.v(LOG_TAG, "receive shake message from device");
			checkCfgDisconnAlert();
		}
	}

	protected void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		intent.putExtra(BluetoothLeService.INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS, mMacAddress);
		mParentContext.sendBroadcast(intent);
	}
	
	/**
	 * No sound is played while the service has no asset manager.
	 */
	protected void alertToUser(int nAlertTime) {
		TrackLog.d(LOG_TAG, mMacAddress + ": start alert to user");
		if(mParentContext.mAssetManager != null)
		{
			AlertPlayer alertPlayer = AlertPlayer.singleInstance(mParentContext);
			alertPlayer.playAlertSound(nAlertTime,mPrefsManager.getAlertToneFileName());
		}
	}
	
	private void stopAlertToUser() {
		TrackLog.d(LOG_TAG, mMacAddress + ": start alert to user");
		if(mParentContext.mAssetManager != null)
		{
			AlertPlayer alertPlayer = AlertPlayer.singleInstance(mParentContext);
			alertPlayer.stopPlay();
		}
	}

	private void alertKeyPress(int nAlertTime) {
		TrackLog.d(LOG_TAG, mMacAddress + ": start alert to user");
		if(mParentContext.mAssetManager != null)
		{
			AlertPlayer alertPlayer = AlertPlayer.singleInstance(mParentContext);
			alertPlayer.playAlertSound(nAlertTime,mPrefsManager.getAlertToneFileName());
			mParentContext.pushNotify2User(mMacAddress,BluetoothLeService.EPushNotifyType.E_PUSH_NOTIFY_KEYPRESS);
		}
	}

	private void sendDelayDisconnAlertMessage() {
		TrackLog.d(LOG_TAG, mMacAddress + ":detected disconnect, now send delay alert message");
		mParentContext.addBackgroundDisconnAlertTimer(mMacAddress);
	}

	/**
	 * A refused discovery request cancels the connect timeout and reports an error; the discovery
	 * result itself arrives in onServicesDiscovered.
	 */
	private void startDiscoverSrv() {
		if (mBluetoothGatt != null) {
			if (mBluetoothGatt.discoverServices()) {
				TrackLog.v(LOG_TAG,mMacAddress + ":request discover services ok");
			} else {
				TrackLog.e(LOG_TAG,mMacAddress + ":failed to discover services.");
				mPerpHandler.removeMessages(MSG_TRACK_CONN_TIMEOUT);
				sendDisconnMsg2Handler(EConnChgReason.ETrackConnError,0);
			}
		}
	}

	/**
	 * Pairing tags must first report their bind tag; user tags go straight to the password write.
	 */
	protected void startDiscoverChara() {
		if(mUserTrackType == ETrackType.EPairingTrack)
			startReadBindTag();
		else
			startWritePassword();
	}
	
	/**
	 * Cancels the connect timeout, because pairing has reached the tag. A bind tag that is not
	 * true fails pairing.
	 */
	private void handleBindTagReaded(Boolean bindTag) {
		if(mUserTrackType == ETrackType.EPairingTrack)
		{
			mPerpHandler.removeMessages(MSG_TRACK_CONN_TIMEOUT);
			
			if (bindTag)
				startWritePassword();
			else
				sendDisconnMsg2Handler(EConnChgReason.ETrackPairFailWithTag0,0);
		}
	}

	/**
	 * Clears the safe-zone deferral and any pending foreground or background disconnect alert for
	 * this tag.
	 */
	public void cancelDisconnDelayAlert()
	{
		mDelayAlertBySafeZone = false;
		mPerpHandler.removeMessages(MSG_DISCONN_DELAY_ALERT_FORGROUND);
		if(mParentContext.removeBackgroundDisconnAlertTrack(mMacAddress))
		{
			TrackLog.e(LOG_TAG,String.format("%s reconnect again, cancel disconn alert success",mMacAddress));
			return;
		}
	}
	
	/**
	 * Returns 0 unless the tag is connected with a recorded success time; otherwise it returns
	 * milliseconds since the password write succeeded.
	 */
	public long getConnectedTime() {
		if(mLastConnSuccTime == 0 || (isConnected() == false))
			return 0;
					
		long nCurrTick = System.currentTimeMillis();
		return (nCurrTick - mLastConnSuccTime);
	}
	
	/**
	 * Runs after the password write succeeds. If the tag has a fatal error, the clear check is
	 * scheduled 11,000 ms later, so the link must stay up over 10 s. Per-connection setup state is
	 * reset. A pairing tag is then reported Connected at once. A user tag has its closed,
	 * found-by-others and declared-lost records cleared and starts the setup sequence, and it is
	 * reported Connected only when that sequence completes.
	 */
	private void handleTrackConnectedInd() {
		mLastConnSuccTime = System.currentTimeMillis();
		if(isTrackFetalErr())
		{
			mPerpHandler.sendEmptyMessageDelayed(MSG_CHECK_CLR_FETAL_ERROR, MIN_CONN_NORMAL_TIME_MS + 1000);
		}

		mLastReadBatteryTick = 0;
		mIsEnableMovingNtf = false;
		mCfgParaAfterConnSetup = true;
		mCurrentFamDisconnAlert = false;
		// Marks movement as unsupported when the movement enable characteristic is absent, so
		// later movement steps skip it.
		initDeviceCapility();
		if(mUserTrackType == ETrackType.EPairingTrack)
		{
			mPerpHandler.removeMessages(MSG_TRACK_CONN_TIMEOUT);
			mPerpHandler.removeMessages(MSG_TRACK_QUICK_CONN_TIMEOUT);
			connectStateChanged(EUser_Track_Connected,EConnChgReason.ETrackPairSuccWithTag1);
		}
		else
		{
			mReconnectTime = 0;
			mInTakePictureMode  = false;
			mDelayAlertBySafeZone = false;
			mLastRcvRSSITick = 0;
			cancelDisconnDelayAlert();
			mParentContext.pushNotify2User(mMacAddress,BluetoothLeService.EPushNotifyType.E_PUSH_NOTIFY_CONNECTED);
			if(mPrefsManager.isClosedTrack(mMacAddress))
			{
				mPrefsManager.saveClosedTrack(mMacAddress,false);
			}
			
			if(mPrefsManager.getLastTimeFoundByOthers(mMacAddress) != -1)
			{
				mPrefsManager.saveLastLocFoundByOthers(mMacAddress,-1,0,0);
			}
			
			if(mPrefsManager.isDeclaredLost(mMacAddress))
				startRevokeDeclareLost();
			TrackLog.i(LOG_TAG,mMacAddress + ":Track connection complete, now start config iTrack parameters.");
			startCfgParaAfterDevConnected();
		}
		
	}

	private void initDeviceCapility() {

		// Moving Srv don't found means the operate will not have effect
		BluetoothGattCharacteristic characteristic = getCharacteristicByID(
				UUID.MOVING_SERVICE_UUID, UUID.CHARACTERISTIC_MOVING_ENABLE_UUID);
		if (characteristic == null) {
			if ((mMovingAlertCfg != MOVING_CFG_NOT_SUPPORT) || (mMovingRcdCfg != MOVING_CFG_NOT_SUPPORT)) {
				mMovingAlertCfg = MOVING_CFG_NOT_SUPPORT;
				mMovingRcdCfg = MOVING_CFG_NOT_SUPPORT;
			}
		}
	}

	protected void startCfgParaAfterDevConnected()
	{
		mPerpHandler.sendEmptyMessage(MSG_ENABLE_KEY_NTF);
	}

	/**
	 * Two steps are needed. setCharacteristicNotification enables local delivery, and writing the
	 * notification descriptor turns notifications on in the tag. The write's result arrives in
	 * onDescriptorWrite, which continues setup.
	 */
	private void startEnableKeyModeNotification()
	{
		BluetoothGattCharacteristic characteristic = getCharacteristicByID(UUID.CHARACTERISTIC_KEY_PRESS_SRV_UUID, UUID.CHARACTERISTIC_KEY_PRESS_UUID);

		if(characteristic == null)
		{
			TrackLog.e(LOG_TAG,mMacAddress + ":setCharacteristicNotification found characters failed.");
			sendDisconnMsg2Handler(EConnChgReason.ETrackConnError,0);
		}
		else
		{
			if (!mBluetoothGatt.setCharacteristicNotification(characteristic, true)) {
				TrackLog.e(LOG_TAG, mMacAddress + ":setCharacteristicNotification set enable failed.");
				mSetCharaIDError++;
				sendDisconnMsg2Handler(EConnChgReason.ETrackConnError,0);
			} else {
				BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				if (!mBluetoothGatt.writeDescriptor(descriptor)) {
					TrackLog.e(LOG_TAG, mMacAddress + ":setCharacteristicNotification writeDescriptor failed.");
					mWriteCharaIDError++;
					sendDisconnMsg2Handler(EConnChgReason.ETrackConnError,0);
				}
			}
		}
	}
	// 从设备读取工牌读取标志位，跟startWritePassword方法类似
	private void startReadBindTag() {

		// The result arrives in onCharacteristicRead and comes back through MSG_BIND_TAG_READED.
		BluetoothGattCharacteristic characteristic = getCharacteristicByID(UUID.CUSTOM_SERVICE, UUID.CHARACTERISTIC_PRESSED_FOR_ADD);

		if(characteristic == null)
		{
			TrackLog.e(LOG_TAG,String.format("%s: startReadBindTag characteristic is null:",mMacAddress));
			sendDisconnMsg2Handler(EConnChgReason.ETrackConnError,0);
		}
		else if (!mBluetoothGatt.readCharacteristic(characteristic)) {
			TrackLog.e(LOG_TAG,String.format("%s: startDiscoverChara start read bind tag failed:",mMacAddress));
			mReadCharaIDError++;
			sendDisconnMsg2Handler(EConnChgReason.ETrackConnError,0);
		}
	}
	
	/**
	 * Returns null when there is no link, or the service or the characteristic is absent. Absent
	 * services count in mServicesIDNotExist except the movement service. Absent characteristics
	 * count in mCharaIDNotExist except track-info in the custom service. Those two absences are
	 * used as capability tests by initDeviceCapility, startReadMovingSensor and
	 * isDevSupportDisconnAlert.
	 */
	protected BluetoothGattCharacteristic getCharacteristicByID(java.util.UUID srvUUID,java.util.UUID charaID)
	{
		BluetoothGattCharacteristic characteristic = null;
		if (mBluetoothGatt == null) {
			TrackLog.e(LOG_TAG,String.format("%s: BluetoothGattCharacteristic mBluetoothGatt is null:",mMacAddress));
			return characteristic;
		}
		BluetoothGattService service = mBluetoothGatt.getService(srvUUID);
		if (service == null) {
			// a missing moving service is not counted as an error
			if(!UUID.MOVING_SERVICE_UUID.equals(srvUUID))
			{
				mServicesIDNotExist++;
				TrackLog.e(LOG_TAG,String.format("%s: get services id(%s) failed:",mMacAddress,srvUUID.toString()));
			}
			return characteristic;
		}

		characteristic = service.getCharacteristic(charaID);
		if (characteristic == null) {
			// a missing track info characteristic is not counted as an error
			if(!UUID.CUSTOM_SERVICE.equals(srvUUID)
					|| !UUID.CHARACTERISTIC_TRACK_INFO.equals(charaID))
			{
				mCharaIDNotExist++;
                TrackLog.e(LOG_TAG, String.format("%s: get charaid(%s) failed:",mMacAddress,charaID.toString()));
            }
			return null;
		}
		
		return characteristic;
	}

	/**
	 * The reply is handled in onCharacteristicRead, which persists a changed version.
	 */
	private void startReadHardwareVer()
	{
		BluetoothGattCharacteristic characteristic = getCharacteristicByID(UUID.CUSTOM_SERVICE, UUID.CHARACTERISTIC_HARDWARE_VERSION);
		if(characteristic == null)
		{
			TrackLog.e(LOG_TAG,mMacAddress + ":startReadHardwareVer get hard version error characteristic == null");
			sendDisconnMsg2Handler(EConnChgReason.ETrackConnError,0);
		}
		else if (!mBluetoothGatt.readCharacteristic(characteristic)) {
			TrackLog.e(LOG_TAG,mMacAddress + "startReadHardwareVer start read hardver failed ");
			mReadCharaIDError++;
			sendDisconnMsg2Handler(EConnChgReason.ETrackConnError,0);
		}
	}

	/**
	 * The verify code depends on mHardVersion split into a high and a low byte. Version 5 (0x0005)
	 * gives high 0 and low 5, so the V4V5 code is used; version 3 gives the V3 code and version 2
	 * the version-2 code. A version below 2, or any high byte other than 0 such as 0x0102, keeps
	 * DEF_VERIFY_CODE.
	 */
	private void startWritePassword() {

		BluetoothGattCharacteristic characteristic = getCharacteristicByID(UUID.CUSTOM_SERVICE,
				UUID.CHARACTERISTIC_CUSTOM_VERIFIED);
		if(characteristic == null)
		{
			TrackLog.e(LOG_TAG,mMacAddress + ":startWritePassword get error characteristic == null");
			sendDisconnMsg2Handler(EConnChgReason.ETrackConnError,0);
		}
		else
		{
			characteristic.setValue(Utils.DEF_VERIFY_CODE);
			if (mHardVersion >= 2) {
				int nHighVer = (mHardVersion & 0xFF00);
				nHighVer >>= 8;
				int nLowVer = (mHardVersion & 0xFF);

				// the verify code depends on the hardware version
				if((nHighVer == 0) && (nLowVer == 4 || nLowVer == 5)) {
					characteristic
							.setValue(Utils.CC2540_V4V5_VERIFY_CODE);
				} 
				else if((nHighVer == 0) && (nLowVer == 3))
				{	
					characteristic.setValue(Utils.CC2540_V3_VERIFY_CODE);
				}
				else if(nHighVer == 0 && nLowVer == 2)
				{
					characteristic.setValue(Utils.VER_2_VERIFY_CODE);
				}
			}	
			int nWriteType = characteristic.getWriteType();
			characteristic.setWriteType(nWriteType);
			TrackLog.v(LOG_TAG,mMacAddress + " startWritePassword, trackType:" + mUserTrackType.toString());
			if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
				TrackLog.e(LOG_TAG,mMacAddress + ":writeCharacteristic failed");
				mWriteCharaIDError++;
				sendDisconnMsg2Handler(EConnChgReason.ETrackConnError,0);
			}
		}
	}

	/**
	 * The result arrives in onCharacteristicRead, which completes setup when
	 * mCfgParaAfterConnSetup is set.
	 */
	protected void startReadBattery() {
		BluetoothGattCharacteristic characteristic = getCharacteristicByID(UUID.BATTERY_SERVICE_UUID,
				UUID.CHARACTERISTIC_BATTERY_LEVEL_UUID);
		if(characteristic == null)
		{
			TrackLog.e(LOG_TAG,String.format("%s: start read battery failed, characteristic == null",mMacAddress));
			sendDisconnMsg2Handler(EConnChgReason.ETrackConnError,0);
			return;
		}
		else if (!mBluetoothGatt.readCharacteristic(characteristic)) {
			TrackLog.e(LOG_TAG,String.format("%s: start read battery failed, status is %d",mMacAddress,mConnectionState));
			mReadCharaIDError++;
			sendDisconnMsg2Handler(EConnChgReason.ETrackConnError,0);
		}
	}

	/**
	 * Only one timer exists at a time. The first tick comes 500 ms after start and then every 3000
	 * ms, and ticks while not Connected post nothing. The timer thread never calls GATT itself;
	 * the handler does.
	 */
	public void startPeriodReadRSSI() {
		if (mPeriodReadRSSITimer == null) {
			TrackLog.d(LOG_TAG, mMacAddress +  "startReadRssiRepeat start read rssi repeated.");
			mPeriodReadRSSITimer = new Timer();
			mPeriodReadRSSITimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if(isConnected())
						mPerpHandler.sendEmptyMessage(MSG_START_READ_RSSI);
				}
			}, 500,
					REPEAT_READ_RSSI_INTERVAL);
		}
	}

	/**
	 * Returns whether a timer was running; periodCheckTrackFetalError uses that to log a timer
	 * left running in power-save mode.
	 */
	public boolean stopPeriodReportRSSI() {
		if (mPeriodReadRSSITimer != null) {
			TrackLog.d(LOG_TAG, mMacAddress + ":stopPeriodReportRSSI stop read rssi repeated.");
			mPeriodReadRSSITimer.cancel();
			mPeriodReadRSSITimer = null;
			return true;
		}
		return false;
	}

	/**
	 * A found-by-others report overwrites both the found record and the last lost location and
	 * time, then starts an address lookup. A DeclareLost tag is notified again even though its
	 * state does not change.
	 */
	public void notifyFoundByOther(Location loc, long foundTime) {
		mPrefsManager.saveLastLocFoundByOthers(mMacAddress, foundTime,loc.getLongitude(),loc.getLatitude());
		mPrefsManager.saveLastLostLocation(mMacAddress, loc.getLongitude(),loc.getLatitude(),null);
		mPrefsManager.saveLastLostTime(mMacAddress, foundTime);
		mParentContext.startGeocodeLocationAddress(mMacAddress);
		if(mConnectionState ==  EUser_Track_DeclareLost)
			changeState2Notify(EUser_Track_DeclareLost,EConnChgReason.ETrackUserManual,true);
	}

	/**
	 * Besides requesting a reading, this detects a dead link. The link is reported broken when
	 * this read starts 3000 to 7000 ms after the previous start, and that previous start came more
	 * than 12000 ms after the last reply. Example: reply at 1,000, previous start at 15,000, now
	 * 18,010; the interval of 3,010 qualifies and 15,000 - 1,000 = 14,000 > 12,000.
	 */
	private void startReadRssi() {
		if (isConnected())
		{
			mBluetoothGatt.readRemoteRssi();
			TrackLog.v(LOG_TAG, mMacAddress + ":startReadRssiRepeat start read rssi.");
			long currTime = System.currentTimeMillis();
			long readRssiInterval = currTime - mLastStartReadRSSI;
			if(readRssiInterval > ERR_MIN_READ_RSSI_INTERVAL
					&& readRssiInterval < ERR_MAX_READ_RSSI_INTERVAL)
			{
				long errTime = mLastStartReadRSSI - mLastRcvRSSITick;
				if(errTime > ERR_READ_RSSI_TIMEOUT)
				{
					TrackLog.e(LOG_TAG, mMacAddress +  ":startReadRssiRepeat detected iTrack connection dead, now close it.");
					sendDisconnMsg2Handler(EConnChgReason.ETrackConnError,0);
					// A weight of 4 alone exceeds MAX_TRACK_FETAL_ERR_NUM of 3, so one such event
					// flags a fatal error at the next periodic check within the same window.
					mReadRssiTimeoutErr += 4;
				}
			}
			
			mLastStartReadRSSI = currTime;
		}
	}

	/**
	 * Returns -1 when the tag is neither connecting nor reconnecting.
	 */
	public long getConnectingTime() {
		long nConnectTime = -1;
		if(EUser_Track_Connecting == mConnectionState
				|| EUser_Track_ReConnecting == mConnectionState)
		{
			nConnectTime = System.currentTimeMillis() - mLastStartConnTime;
		}

		return nConnectTime;
	}

	/**
	 * Error tallies for the current stat window. The first seven are summed against
	 * MAX_TRACK_FETAL_ERR_NUM, and mConntimeoutErr133 plus mConntionTimeoutErr against
	 * MAX_TRACK_ERR_NUM. mConn2DisconnErr and mReconnTimeoutErr are only logged.
	 */
	public int mServicesIDNotExist = 0;
	public int mCharaIDNotExist = 0;
	public int mSetCharaIDError = 0;
	public int mReadCharaIDError = 0;
	public int mWriteCharaIDError = 0;
	public int mConnReadWriteGattErr = 0;
	public int mReadRssiTimeoutErr = 0;
	public int mConntimeoutErr133 = 0;
	public int mConn2DisconnErr = 0;
	public int mReconnTimeoutErr = 0;
	public int mConntionTimeoutErr = 0;
	
	public static final int MAX_PAIRING_QUICK_RECONNECT_NUM = 1;
	public static final int MAX_QUICK_RECONNECT_NUM = 1;
	/**
	 * A tag is fatal after more than 3 link errors or at least 5 connect failures within a
	 * 1,200,000 ms (20-minute) window. A fatal tag is refused connections for 90,000 ms.
	 */
	public static final int MAX_TRACK_ERR_NUM = 5;
	public static final int MAX_TRACK_FETAL_ERR_NUM = 3;
	public static final int BLUE_ERR_STAT_PERIOD_MS= 1200000; 
	public static final int DEF_TRACK_BLOCK_TIME_MS = 90000;
	
	/**
	 * 0 means no fatal error; otherwise it holds the time the error was first flagged.
	 */
	private long mFetalErrStartTime = 0;
	/**
	 * Counts consecutive refused ring writes; the third in a row ends the link.
	 */
	private int mWriteRingErrNum = 0;

	private void initForNextStat(long nCurrTime)
	{
		mServicesIDNotExist = 0;
		mCharaIDNotExist = 0;
		mSetCharaIDError = 0;
		mReadCharaIDError = 0;
		mWriteCharaIDError = 0;
		mConnReadWriteGattErr = 0;
		mReadRssiTimeoutErr = 0;
		mConntimeoutErr133 = 0;
		mConn2DisconnErr = 0;
		mReconnTimeoutErr = 0;
		mConntionTimeoutErr = 0;
		mLastErrCheckStatTime = nCurrTime;
	}

	private void printStatErrData()
	{
		TrackLog.e(LOG_TAG, String.format(":%s fatel error: srvidErr:%d, charidErr:%d setErr:%d readErr:%d writeErr:%d gattErr:%d, rssiFail:%d",mMacAddress,
				mServicesIDNotExist,mCharaIDNotExist,mSetCharaIDError,
				mReadCharaIDError,mWriteCharaIDError,mConnReadWriteGattErr,
				mReadRssiTimeoutErr));
		
		TrackLog.e(LOG_TAG, String.format(":%s other error: timeout133:%d, conn2Dis:%d reconnTimeout:%d connTimeout:%d",mMacAddress,
				mConntimeoutErr133,mConn2DisconnErr,mReconnTimeoutErr,mConntionTimeoutErr));
	}
	
	/**
	 * Records the start time and notifies the service only on the first flag; repeated calls keep
	 * the original start.
	 */
	public void setTrackFetalErr()
	{
		if(mFetalErrStartTime == 0)
		{
			mFetalErrStartTime = System.currentTimeMillis();
			mParentContext.notifyNewTrackFetalErr(mMacAddress);
		}
	}

	/**
	 * Resets the counters and the window along with the flag, so a cleared tag starts a fresh
	 * window with zero counts.
	 */
	public void clearTrackFetalError(boolean bNeedNotify)
	{
		if(mFetalErrStartTime != 0)
		{
			long nCurrTime = System.currentTimeMillis();
			initForNextStat(nCurrTime);
			TrackLog.e(LOG_TAG,mMacAddress + ": setTrackUnBlocked, blocked time:" + (nCurrTime - mFetalErrStartTime));
			mFetalErrStartTime = 0;
			if(bNeedNotify)
				mParentContext.notifyNewTrackUnFetalErr(mMacAddress);
		}
	}
	
	public boolean isTrackFetalErr() {
		return (mFetalErrStartTime != 0);
	}
	
	public long getTrackErrLastTime() {
		long nErrLastTime = 0;
		if(mFetalErrStartTime != 0)
		{
			long currTick = System.currentTimeMillis();
			nErrLastTime = currTick - mFetalErrStartTime;
		}
		return nErrLastTime;
	}
	
	/**
	 * With a fatal error, the 90-second block is measured from mLastErrCheckStatTime, which
	 * periodCheckTrackFetalError set when it flagged the error. A tag flagged at 100,000 ms may
	 * connect again from 190,000 ms. A false mPasswordCorrect refuses the connection regardless.
	 */
	public boolean isTrackCanConnect() 
	{
		boolean bRet = false;
		if(isPasswordCorrect())
		{
			if(mFetalErrStartTime == 0)
			{
				bRet = true;
			}
			else
			{
				long currTick = System.currentTimeMillis();
				long nErrLastTime = currTick - mLastErrCheckStatTime;
				if(nErrLastTime  >= DEF_TRACK_BLOCK_TIME_MS)
					bRet = true;
			}
		}
		
		return bRet;
	}
	/**
	 * Clears a fatal error only after more than 10,000 ms since the password write succeeded, and
	 * only while the tag is still Connected.
	 */
	public void checkNeedClearFetalErr(long nCurrTime)
	{
		if(isTrackFetalErr() 
			&& mLastConnSuccTime != 0
			&& (nCurrTime - mLastConnSuccTime) > MIN_CONN_NORMAL_TIME_MS
			&& isConnected())
		{
			clearTrackFetalError(true);
		}
	}
	
	/**
	 * Each call first tries to clear an existing fatal error and starts a new window once 20
	 * minutes have passed. It returns true when this call flagged a fatal error. Example: two
	 * service misses plus one RSSI timeout of weight 4 give 6 > 3, so the tag is flagged, the
	 * counters reset and the block starts now. In power-save mode a still-running RSSI timer is
	 * stopped.
	 */
	public boolean periodCheckTrackFetalError(long nCurrTime,boolean bInPowerSaveMode) 
	{
		boolean bCheckFetalErr = false;
		checkNeedClearFetalErr(nCurrTime);
		
		if((nCurrTime - mLastErrCheckStatTime) > BLUE_ERR_STAT_PERIOD_MS)
		{
			initForNextStat(nCurrTime);
		}
		
		int nWakeErrTotal = mServicesIDNotExist + mCharaIDNotExist + mSetCharaIDError 
				+ mReadCharaIDError + mWriteCharaIDError + mConnReadWriteGattErr 
				+ mReadRssiTimeoutErr;

		if(nWakeErrTotal > MAX_TRACK_FETAL_ERR_NUM) 
		{
			bCheckFetalErr = true;
		}
			
		int nBlueErrTotal =  mConntimeoutErr133 + mConntionTimeoutErr;
		if(nBlueErrTotal >= (MAX_TRACK_ERR_NUM))
			bCheckFetalErr = true;
		
		if(bCheckFetalErr)
		{
			printStatErrData();
			setTrackFetalErr();
			initForNextStat(nCurrTime); 
		}
		
		if(bInPowerSaveMode == true)
		{
			if(stopPeriodReportRSSI())
			{	
				TrackLog.e(LOG_TAG, mMacAddress +  ": found rssi timer is not close in PowerSaveMode, now close it.");	
			}
		}
		return bCheckFetalErr;
	}

	/**
	 * Only Connecting counts here; a tag in ReConnecting never reports a timeout from this check.
	 */
	public boolean isConnectingTimeout(int nMaxConnTime)
	{
		boolean bConnTimeout = false;
		if(EUser_Track_Connecting == mConnectionState)
		{
			long currTime = System.currentTimeMillis();
			int nConnLastTime = (int) (currTime - mLastStartConnTime);
			if(nConnLastTime > nMaxConnTime)
				bConnTimeout = true;
		}
		return bConnTimeout;
	}
	
	/**
	 * Writes 1 to the Android system flag; its write callback moves setup on to the disconnect
	 * alert check.
	 */
	public void startSetAndroidModeInd()
	{
		BluetoothGattCharacteristic androidSupervnTimeChara = getCharacteristicByID(UUID.CUSTOM_SERVICE,
				UUID.CHARACTERISTIC_ANDROID_SYSTEM_FLAG);
		
		if(androidSupervnTimeChara == null)
		{
			TrackLog.e(LOG_TAG,mMacAddress + ":startUpdateSupervisonTimeInd androidSupervnTimeChara is null..");
			sendDisconnMsg2Handler(EConnChgReason.ETrackConnError,0);
		}
		else
		{
			byte[] byValue = new byte[] {1};
			androidSupervnTimeChara.setValue(byValue);
			boolean bWriteRet = mBluetoothGatt.writeCharacteristic(androidSupervnTimeChara);
			if(!bWriteRet)
			{
				TrackLog.e(LOG_TAG,mMacAddress + ":startUpdateSupervisonTimeInd androidSupervnTimeChara failed..");
				mWriteCharaIDError++;
				sendDisconnMsg2Handler(EConnChgReason.ETrackConnError,0);
			}
		}
	}
	
    /**
     * Closes any remaining link when the object is garbage collected.
     */
    @Override
	protected void finalize() throws Throwable{
		super.finalize();
		TrackLog.w(LOG_TAG, mMacAddress + ": track is finalized");
		closeConnection();
	}	
 
    /**
     * Movement configuration values. ALERT_ENABLE and RCD_ENABLE share the value 1 and both
     * DISABLE values share 2, while 0 marks a tag without movement support.
     */
    public static final int MOVING_CFG_NOT_SUPPORT = 0;
    public static final int MOVING_CFG_ALERT_ENABLE = 1;
    public static final int MOVING_CFG_ALERT_DISABLE = 2;
    public static final int MOVING_CFG_RCD_ENABLE = 1;
    public static final int MOVING_CFG_RCD_DISABLE = 2;
    /**
     * True from the password-write success until MSG_CFG_CMP_AFTER_CONN. While it is set,
     * callbacks and handler cases chain to the next setup step instead of acting alone.
     */
    protected boolean mCfgParaAfterConnSetup = false; 
    /**
     * The last link-loss alert state written to the tag. It is reset to false on each connection,
     * so the tag is taken to start with the alert off.
     */
    protected boolean mCurrentFamDisconnAlert = false;
    
    private int mMovingAlertCfg = MOVING_CFG_ALERT_DISABLE;
    private int mMovingRcdCfg = MOVING_CFG_RCD_DISABLE;
	/**
	 * The first byte of a movement notification identifies its kind.
	 */
	private final int MOVING_NTF_CMD_RET = 1;
	private final int MOVING_NTF_DETECTED = 0;
	private final int MOVING_NTF_READ_RCD = 10;
	
	private ArrayList<CharaCommand> mCharaCommandList = new ArrayList<CharaCommand>(10);
	private CharaCommand mNextCharaCommand;
	
	/**
	 * Returns true only when the descriptor write was queued, so the setup chain waits for
	 * onDescriptorWrite. An absent characteristic returns false without counting or reporting an
	 * error.
	 */
	private boolean startCfgMovingNtf()
	{
    	boolean bRet = false;
		BluetoothGattCharacteristic characteristic = getCharacteristicByID(UUID.MOVING_SERVICE_UUID, UUID.CHARACTERISTIC_MOVING_NTF_UUID);
		if(characteristic == null)
		{
			TrackLog.e(LOG_TAG,mMacAddress + ":setCharacteristicNotification found characters failed.");
		}
		else
		{
			if (!mBluetoothGatt.setCharacteristicNotification(characteristic, true)) {
				TrackLog.e(LOG_TAG, mMacAddress + ":setCharacteristicNotification set enable failed.");
				mSetCharaIDError++;
				sendDisconnMsg2Handler(EConnChgReason.ETrackConnError,0);
			} else {
				BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				if (!mBluetoothGatt.writeDescriptor(descriptor)) {
					TrackLog.e(LOG_TAG, mMacAddress + ":setCharacteristicNotification writeDescriptor failed.");
					mWriteCharaIDError++;
					sendDisconnMsg2Handler(EConnChgReason.ETrackConnError,0);
				}
				else
				{
					bRet = true;
				}
			}
		}
		
		return bRet;
	}

	/**
	 * Combines the requested alert switch with the record switch saved in prefs into a single
	 * write.
	 */
	public int startCfgMovingAlertCfg(int nMovingAlertCfg)
	{
		int nErrCode = ERR_CFG_SUCCESS;
		BluetoothGattCharacteristic cMovingAlt = getCharacteristicByID(
				UUID.MOVING_SERVICE_UUID, UUID.CHARACTERISTIC_MOVING_ENABLE_UUID);
		if((cMovingAlt == null) 
				|| mMovingAlertCfg == MOVING_CFG_NOT_SUPPORT)
		{
			nErrCode = ERR_MOVING_NOT_SUPPORT;
		}
		else
		{
			int nMovingRcdCfg = mPrefsManager.getDevMovingRecordCfg(mMacAddress);
			nErrCode = startCfgMovingSensorCfg(nMovingAlertCfg,nMovingRcdCfg);
		}
		
		return nErrCode;
	}
	
	public int getMovingAlertCfg()
	{
		return mMovingAlertCfg;
	}
	
	public int getMovingRcdCfg()
	{
		return mMovingRcdCfg;
	}
	
	/**
	 * Sends the command bytes {10, 1, page}, with the page index cast to a byte, so 300 is sent as
	 * 44. If notifications are not on yet, it only requests them and returns
	 * ERR_MOVING_CHR_WR_FAILED so the caller can retry. Pages arrive as MOVING_NTF_READ_RCD
	 * notifications.
	 */
	public int startReadMovingHistory(int nReadPageIndex)
	{
		int nErrCode = ERR_MOVING_CHR_WR_FAILED;
		BluetoothGattCharacteristic cConfigPara = getCharacteristicByID(UUID.MOVING_SERVICE_UUID
				, UUID.CHARACTERISTIC_MOVING_CMD_UUID);

		if(cConfigPara == null) 
		{
			nErrCode = ERR_MOVING_NOT_SUPPORT;
		} 
		else if(mIsEnableMovingNtf == false)
		{
			mPerpHandler.sendEmptyMessage(MSG_TRACK_MOVING_NTF_ENABLE);
		}
		else
		{
			byte[] byWriteValue = new byte[3];
			byWriteValue[0] = 10;
			byWriteValue[1] = 1;
			byWriteValue[2] = (byte) nReadPageIndex;
			cConfigPara.setValue(byWriteValue);
			boolean bWriteRet = mBluetoothGatt.writeCharacteristic(cConfigPara);
			if (!bWriteRet) {
				TrackLog.e(LOG_TAG, mMacAddress + ":writeCharacteristic failed, now close connection");
				sendDisconnMsg2Handler(EConnChgReason.ETrackConnError,0);
			}
			else
			{
				nErrCode = ERR_CFG_SUCCESS;
			}
		}
		
		return nErrCode;
	}
	
	/**
	 * Combines the requested record switch with the alert switch saved in prefs into a single
	 * write.
	 */
	public int startCfgMovingRecordCfg(int nMovingRcdCfg) 
	{
		int nErrCode = ERR_CFG_SUCCESS;
		BluetoothGattCharacteristic cMovingAlt = getCharacteristicByID(
				UUID.MOVING_SERVICE_UUID, UUID.CHARACTERISTIC_MOVING_ENABLE_UUID);
		if((cMovingAlt == null) 
				|| mMovingRcdCfg == MOVING_CFG_NOT_SUPPORT)
		{
			nErrCode = ERR_MOVING_NOT_SUPPORT;
		}
		else
		{
			int nMovingAlertCfg = mPrefsManager.getDevMovingAlertCfg(mMacAddress);
			nErrCode = startCfgMovingSensorCfg(nMovingAlertCfg,nMovingRcdCfg);
		}
		
		return nErrCode;
	}
	

	/**
	 * Builds the enable byte: bit 0 from the record switch, and bit 1 set for any alert value
	 * other than MOVING_CFG_ALERT_DISABLE. Record and alert on gives 0x03; both off gives 0x00.
	 * The fields are updated before the write result is known.
	 */
	private int startCfgMovingSensorCfg(int nMovingAlertCfg, int nMovingRcdCfg)
	{
		int nErrCode = ERR_CFG_SUCCESS;
		BluetoothGattCharacteristic cMovingAlt = getCharacteristicByID(
				UUID.MOVING_SERVICE_UUID, UUID.CHARACTERISTIC_MOVING_ENABLE_UUID);
		if(cMovingAlt == null)
		{
			nErrCode = ERR_MOVING_NOT_SUPPORT;
		}
		else
		{
			byte nMovingSensorCfg = 0;
			
			if(nMovingRcdCfg == MOVING_CFG_RCD_DISABLE)
				nMovingSensorCfg = 0;
			else if(nMovingRcdCfg == MOVING_CFG_RCD_ENABLE)
				nMovingSensorCfg = 1;
			
			if(nMovingAlertCfg == MOVING_CFG_ALERT_DISABLE)
				nMovingSensorCfg  &= 0xFD;
			else
				nMovingSensorCfg |= 2;

			byte[] byWriteValue = new byte[1];
			byWriteValue[0] = nMovingSensorCfg;
			cMovingAlt.setValue(byWriteValue);
			mMovingAlertCfg = nMovingAlertCfg;
			mMovingRcdCfg = nMovingRcdCfg;
			boolean bWriteRet = mBluetoothGatt.writeCharacteristic(cMovingAlt);
			if (!bWriteRet) {
				nErrCode = ERR_MOVING_CHR_WR_FAILED;
				TrackLog.e(LOG_TAG, mMacAddress + ":writeCharacteristic failed, now close connection");
				sendDisconnMsg2Handler(EConnChgReason.ETrackConnError,0);
			}
		}
		
		return nErrCode;
	}
	
	/*
	 * Read the moving alert & moving record config.
	 */
	public boolean startReadMovingSensor()
	{
		// A true return means the read is in flight and its callback will continue. When the
		// characteristic is absent and either switch is already NOT_SUPPORT, as initDeviceCapility
		// leaves them on connect, both become NOT_SUPPORT. Prefs are rewritten only if they still
		// hold other values.
		boolean bRet = false;
		BluetoothGattCharacteristic characteristic = getCharacteristicByID(UUID.MOVING_SERVICE_UUID, UUID.CHARACTERISTIC_MOVING_ENABLE_UUID);
		
		if(characteristic == null)
		{
			if(mMovingAlertCfg == MOVING_CFG_NOT_SUPPORT || mMovingRcdCfg == MOVING_CFG_NOT_SUPPORT)
			{
				mMovingAlertCfg = MOVING_CFG_NOT_SUPPORT;
				mMovingRcdCfg = MOVING_CFG_NOT_SUPPORT;
				// avoid the operation if valid
				if(mPrefsManager.getDevMovingAlertCfg(mMacAddress) != MOVING_CFG_NOT_SUPPORT
						|| mPrefsManager.getDevMovingRecordCfg(mMacAddress) != MOVING_CFG_NOT_SUPPORT)
				{
					mPrefsManager.saveDevMovingAlertCfg(mMacAddress, mMovingAlertCfg);
					mPrefsManager.saveDevMovingRecordCfg(mMacAddress, mMovingRcdCfg);
				}
			}
		}
		else if (!mBluetoothGatt.readCharacteristic(characteristic)) {
			TrackLog.e(LOG_TAG,String.format("%s: start moving sensor, status is %d",mMacAddress,mConnectionState));
			mReadCharaIDError++;
			sendDisconnMsg2Handler(EConnChgReason.ETrackConnError,0);
		}
		else
		{
			bRet = true;
		}
		
		return bRet;
	}

	/**
	 * Answers true when the custom service lacks the track-info characteristic, and also when
	 * there is no link. getCharacteristicByID does not count that absence as an error.
	 */
	public boolean isDevSupportDisconnAlert() {
		BluetoothGattCharacteristic trackInfoChara = getCharacteristicByID(UUID.CUSTOM_SERVICE
				, UUID.CHARACTERISTIC_TRACK_INFO);
		return (trackInfoChara == null);
	}
	
	public boolean onEnterbackground() 
	{
		return true;
	}
	
	/**
	 * Clears the safe-zone deferral and, while Connected, schedules one disconnect alert check
	 * after a pseudo-random 0 to 3999 ms. The delay is Math.random() * 100000 truncated, then
	 * taken mod 4000: 54321.7 gives 54321 % 4000 = 2321 ms.
	 */
	public boolean onEnterForeground() 
	{
		long nDelayTime;
		 mDelayAlertBySafeZone = false;
		 
		 double nValue = Math.random() * 100000;
		 long nRandTIme = (long) nValue;
		 nDelayTime = nRandTIme % 4000;
		 
		 if(isConnected())
		 {
			 mPerpHandler.sendEmptyMessageDelayed(MSG_CHK_CFG_DISCONN_ALERT, nDelayTime);
		 }
		return true;
	}
	
	/**
	 * The wanted state is on only when the per-tag setting is 1 and the phone is neither in a safe
	 * area nor in sleep hours. The tag is written only when that differs from
	 * mCurrentFamDisconnAlert: 2 enables the link-loss alert and 0 disables it. The cache changes
	 * only once the write is queued, and only then is true returned.
	 */
	public boolean checkCfgDisconnAlert() 
	{
		if(isDevSupportDisconnAlert() == false)
		{
			return false;
		}
		
		boolean bNewFamDisAlert = false;
		boolean bInSleepWifiArea = false; 
		if(this.mPrefsManager.isCurrentInSafeArea() 
				|| this.mPrefsManager.isCurrentInSleepTime())
			bInSleepWifiArea = true;

		int nDisconnAlertCfg = this.mPrefsManager.getDeviceDisconnAlertCfg(mMacAddress);
		if(nDisconnAlertCfg == 1 && bInSleepWifiArea == false)
			bNewFamDisAlert = true;
		
		boolean bRet = false;
		if(mCurrentFamDisconnAlert != bNewFamDisAlert)
		{
			// disconnect Alter
			BluetoothGattCharacteristic cRing = getCharacteristicByID(UUID.LINK_LOSS_SERVICE_UUID
					,UUID.CHARACTERISTIC_ALERT_LEVEL_UUID);
			
			if (cRing == null) {
				mReadCharaIDError++;
				sendDisconnMsg2Handler(EConnChgReason.ETrackConnError,0);
			} else {
				byte[] byWriteValue = new byte[1];
				if(bNewFamDisAlert)
				{
					byWriteValue[0] = 2; //loudspeaker ring
				}
				else
				{
					byWriteValue[0] = 0;
				}
				
				cRing.setValue(byWriteValue);
				boolean bWriteRet = mBluetoothGatt.writeCharacteristic(cRing);
				if (!bWriteRet) {
					TrackLog.e(LOG_TAG, mMacAddress + ":writeCharacteristic failed, now close connection");

					sendDisconnMsg2Handler(EConnChgReason.ETrackConnError,0);
				}
				else
				{
					mCurrentFamDisconnAlert = bNewFamDisAlert;
					bRet = true;
				}
			}
		}
		
		return bRet;
	}
	
	/**
	 * Writes nTurnOffFlag to the link-loss alert level. Once the write is queued, it reports
	 * Closed at once as a manual change, saves the time, and drops the link 2000 ms later through
	 * MSG_USER_CLOSE_TRACK_QUICKLY. An already Closed tag is skipped and true is returned.
	 */
	public boolean startTurnOffTrackR(int nTurnOffFlag) {
		boolean bRet = true;
		
		TrackLog.i(LOG_TAG, mMacAddress + ":start close track");

		if(mConnectionState != EUser_Track_Closed)
		{
			BluetoothGattCharacteristic alertLevelChar = getCharacteristicByID(UUID.LINK_LOSS_SERVICE_UUID,
					UUID.CHARACTERISTIC_ALERT_LEVEL_UUID);
			if (alertLevelChar == null) {
				TrackLog.e(LOG_TAG, mMacAddress + ":alertLevelChar == null");
				sendDisconnMsg2Handler(EConnChgReason.ETrackConnError,0);
				bRet = false;
			} else {
				byte[] byValue = new byte[1];
				byValue[0] = (byte) nTurnOffFlag;
				alertLevelChar.setValue(byValue);

				boolean bWriteRet = mBluetoothGatt.writeCharacteristic(alertLevelChar);
				if (!bWriteRet) {
					TrackLog.e(LOG_TAG, mMacAddress + ":writeCharacteristic failed, now close connection");
					bRet = false;
					sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
				} 
				else 
				{
					connectStateChanged(EUser_Track_Closed,EConnChgReason.ETrackUserManual);
					
					String strTime = Utils.convertTimeStampToLiteral(System.currentTimeMillis());
					long nLastLostTime = Utils.convertTimeStrToLongTime(strTime);
					mPrefsManager.saveLastLostTime(mMacAddress, nLastLostTime);
					mPerpHandler.sendEmptyMessageDelayed(MSG_USER_CLOSE_TRACK_QUICKLY, 2000);
				}
			}
		}
		
		return bRet;
	}
	

	/**
	 * Writes flag 4 to a connected tag, where the write is only queued, and otherwise closes the
	 * link. It then removes local data, reports Removed and notifies the server on a worker
	 * thread. Always returns true.
	 */
	boolean startUnbindTrackR() {
		TrackLog.i(LOG_TAG, mMacAddress + ":start unpair track");
		if (isConnected()) {
			startTurnOffTrackR(4);
		} else {
			closeConnection();
		}
		this.mPrefsManager.removeTrackImageAndInfo(mMacAddress);
		connectStateChanged(EUser_Track_Removed,EConnChgReason.ETrackUserManual);
		syncRmvInfoToSrv();

		return true;
	}

	public void setPassword(String strPassword) {
		mTrackPassword = strPassword;
	}

	public String getPassword() {
		return mTrackPassword;
	}
	
	/**
	 * The unbind command runs off the handler thread; success only records in prefs that the
	 * server side is done.
	 */
	protected void syncRmvInfoToSrv() {
		final String strMacAddress = mMacAddress;
		new Thread() {
			@Override
			public void run() {
				UnbindCommand unbindCommand = new UnbindCommand(mParentContext,
						strMacAddress);

				unbindCommand.execTask();
				if (unbindCommand.success()) {
					TrackLog.i(LOG_TAG,strMacAddress + ":delete track on server success, now start remove local.");
					mPrefsManager.saveTrackInfoSync2SrvCmp(
							mMacAddress, true);
				} else {
					TrackLog.e(LOG_TAG,strMacAddress + ":delete track on server fail..");
				}
			}
		}.start();
	}
	
	/**
	 * Enabling sleep writes 0 to the link-loss alert level, and disabling it writes 2.
	 */
	private void startWriteSleepMode(boolean bEnable)
	{
		BluetoothGattCharacteristic alertLevelChara = getCharacteristicByID(UUID.LINK_LOSS_SERVICE_UUID,
				UUID.CHARACTERISTIC_ALERT_LEVEL_UUID);
		if(alertLevelChara == null)
		{
			TrackLog.e(LOG_TAG,mMacAddress + ":startWriteSleepMode alertLevelChara is null..");
			sendDisconnMsg2Handler(EConnChgReason.ETrackConnError,0);
		}
		else
		{
			boolean bWriteRet = false;
			if(bEnable)
			{
				byte[] byValue = new byte[] {0};
				alertLevelChara.setValue(byValue);
				bWriteRet = mBluetoothGatt.writeCharacteristic(alertLevelChara);
			}
			else
			{
				byte[] byValue = new byte[] {2};
				alertLevelChara.setValue(byValue);
				bWriteRet = mBluetoothGatt.writeCharacteristic(alertLevelChara);
			}
			if(!bWriteRet)
			{
				TrackLog.e(LOG_TAG,mMacAddress + ":startWriteSleepMode writeCharacteristic failed..");
				mWriteCharaIDError++;
				sendDisconnMsg2Handler(EConnChgReason.ETrackConnError,0);
			}
		}
	
	}
	
	/**
	 * Posts a direct reconnect with a quick timeout. It is skipped only when an adapter is known
	 * and disabled.
	 */
	public void startReconnectGattDelay(int nReconnectTimeout,int nDelayTime) {
		if(this.mBluetoothAdapter != null &&  !this.mBluetoothAdapter.isEnabled())
		{
			return;
		}
		
		Message msg = mPerpHandler.obtainMessage(MSG_START_QUICK_RECONN);
		msg.obj = nReconnectTimeout;
		if(nDelayTime == 0)
			mPerpHandler.sendMessage(msg);
		else
			mPerpHandler.sendMessageDelayed(msg, nDelayTime);
	}

	/**
	 * Posts an autoConnect reconnect, which has no timeout of its own.
	 */
	public void startReconnectGattDelayEx(int nDelayTime) {
		if(this.mBluetoothAdapter != null &&  !this.mBluetoothAdapter.isEnabled())
		{
			return;
		}
		
		mPerpHandler.sendEmptyMessageDelayed(MSG_START_QUICK_RECONN_EX,nDelayTime);
	}
	
	/**
	 * Counts the attempt even when no adapter is set, closes the old link first, and reports
	 * ReConnecting once connectGatt has been called.
	 */
	private void startReconnectGatt(int nReconnectTimeout) {
		mReconnectTime++;
		
		if(mBluetoothAdapter == null)
		{
			return;
		}
		
		boolean autoConnect = false;
		
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt.disconnect();
			mBluetoothGatt = null;
		}
		
		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mMacAddress);
		if (device != null) {
			// autoConnect is false here, so this is a direct
			// connect bounded only by the optional quick timeout below.
			mBluetoothGatt = device.connectGatt(mParentContext, autoConnect,
					mBluetoothConnCallback
					);
			connectStateChanged(EUser_Track_ReConnecting,EConnChgReason.ETrackReconnecting);
			mLastStartConnTime = System.currentTimeMillis(); 
			TrackLog.e(LOG_TAG, mMacAddress + ":reconnectGatt, now start reconnectGatt, timeout:" +  nReconnectTimeout);
		} else {  
			TrackLog.e(LOG_TAG, mMacAddress + ":reconnectGatt failed, devices is null");
		}
		
		if(nReconnectTimeout != 0)
		{
			mPerpHandler.sendEmptyMessageDelayed(MSG_TRACK_QUICK_CONN_TIMEOUT, nReconnectTimeout);
		}	
	}
	
	/**
	 * Same as startReconnectGatt but with autoConnect true and no quick timeout, so the attempt
	 * can stay in ReConnecting until the tag becomes reachable.
	 */
	private void startReconnectGattEx() {
		mReconnectTime++;
		
		if(mBluetoothAdapter == null)
		{
			return;
		}
		
		boolean autoConnect = true;
		
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt.disconnect();
			mBluetoothGatt = null;
		}
		
		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mMacAddress);
		if (device != null) {
			mBluetoothGatt = device.connectGatt(mParentContext, autoConnect,
					mBluetoothConnCallback
					);
			connectStateChanged(EUser_Track_ReConnecting,EConnChgReason.ETrackReconnecting);
			mLastStartConnTime = System.currentTimeMillis(); 
			TrackLog.e(LOG_TAG, mMacAddress + ":reconnectGatt, now start reconnectGattEx");
		} else {  
			TrackLog.e(LOG_TAG, mMacAddress + ":reconnectGatt failed, devices is null");
		}	
	}

	/**
	 * Works only while Connected: it writes 2 to ring or 0 to stop on the immediate alert level. A
	 * refused write increments mWriteRingErrNum and the third consecutive refusal ends the link,
	 * while a queued write resets the count. Returns true when the write was queued.
	 */
	public boolean startRing(boolean enableRing) {
		boolean bRet = false;
		
		if(isConnected())
		{
			BluetoothGattCharacteristic cRing = getCharacteristicByID(UUID.IMMEDIATE_ALERT_SERVICE_UUID
					,UUID.CHARACTERISTIC_ALERT_LEVEL_UUID);

			if (cRing == null) {
				mReadCharaIDError++;
				sendDisconnMsg2Handler(EConnChgReason.ETrackConnError,0);
			} else {
				byte[] byWriteValue = new byte[1];
				if(enableRing)
				{
					byWriteValue[0] = 2;//loudspeaker ring
				}
				else
				{
					byWriteValue[0] = 0;
				}
				
				cRing.setValue(byWriteValue);

				boolean bWriteRet = mBluetoothGatt.writeCharacteristic(cRing);
				if (!bWriteRet) {
					TrackLog.e(LOG_TAG, mMacAddress + ": write ring message to iTrack failed");
					mWriteCharaIDError++;
					mWriteRingErrNum++;
					if(mWriteRingErrNum > 2)
						sendDisconnMsg2Handler(EConnChgReason.ETrackConnError,0);
				}
				else
				{
					bRet = true;
					mWriteRingErrNum = 0;
				}	
			}
		}
		
		return bRet;
	}
	
	/**
	 * Throttled: within 7,200,000 ms of the last read it returns false. Otherwise it replaces any
	 * pending read with one 30,000 ms later and returns true. A read finished at time T refuses
	 * calls until T + 7,200,000.
	 */
	public boolean readBattery() {
		boolean bRet = false;
		if ((System.currentTimeMillis() - mLastReadBatteryTick) < MIN_READ_BATTERY_INTERVAL) 
		{
		} 
		else
		{
			bRet = true;
			mPerpHandler.removeMessages(MSG_START_READ_BATTERY);
			mPerpHandler.sendEmptyMessageDelayed(MSG_START_READ_BATTERY, 30 * 1000);
		}
		
		return bRet;
	}

	/**
	 * Returns -1.0 for an RSSI of 0. Otherwise ratio = rssi / txPower; below 1 the result is
	 * ratio^10, else 0.89976 * ratio^7.7095 + 0.111. With txPower -59 and rssi -59 the ratio is 1
	 * and the result 1.01076. With rssi -30 the ratio is about 0.508 and the result about 0.0012.
	 */
	protected static double calculateAccuracy(int txPower, double rssi) {
		if (rssi == 0) {
			return -1.0;
		}

		double ratio = rssi * 1.0 / txPower;
		if (ratio < 1.0) {
			return Math.pow(ratio, 10);
		} else {
			double accuracy = (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
			return accuracy;
		} 
	}

	/**
	 * On success the tag becomes DeclareLost only if it is still Disconnected, Closed or
	 * ReConnecting, since it may have connected meanwhile, and the flag is saved. The result is
	 * broadcast either way, with DATA2 1 marking a declaration and 2 a revocation.
	 */
	private void handleDeclareLostCmp(Boolean bDeclareRslt)
	{
		Integer nDeclareTag = 1;
		if(bDeclareRslt)
		{
			if(mConnectionState == EUser_Track_Disconnected || mConnectionState == EUser_Track_Closed
					|| mConnectionState == EUser_Track_ReConnecting)
			{
				connectStateChanged(EUser_Track_DeclareLost, EConnChgReason.ETrackUserManual);
				mPrefsManager.saveDeclareLost(mMacAddress, true);
			}
		}	
		
		final Intent intent = new Intent(BluetoothLeService.ACTION_DEVICE_DECLARE_LOST_CMP);
		intent.putExtra(BluetoothLeService.INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS, mMacAddress);
		intent.putExtra(BluetoothLeService.INTENT_EXTRA_DATA, bDeclareRslt);
		intent.putExtra(BluetoothLeService.INTENT_EXTRA_DATA2, nDeclareTag);
		mParentContext.sendBroadcast(intent);
	}
	
	/**
	 * On success the declared flag is cleared and a DeclareLost tag drops back to Disconnected.
	 * When this follows a connection the state is already past DeclareLost and stays as it is.
	 */
	private void handleRevokeDeclareLostCmp(Boolean bRevokeRslt) {
		Integer nDeclareTag = 2;
		if(bRevokeRslt)
		{
			TrackLog.e(LOG_TAG, mMacAddress + ": revoke declare lost successed.");
			mPrefsManager.saveDeclareLost(mMacAddress, false);
			if(mConnectionState == EUser_Track_DeclareLost)
				connectStateChanged(EUser_Track_Disconnected,EConnChgReason.ETrackUserManual);
		}

		final Intent intent = new Intent(BluetoothLeService.ACTION_DEVICE_DECLARE_LOST_CMP);
		intent.putExtra(BluetoothLeService.INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS, mMacAddress);
		intent.putExtra(BluetoothLeService.INTENT_EXTRA_DATA, bRevokeRslt);
		intent.putExtra(BluetoothLeService.INTENT_EXTRA_DATA2, nDeclareTag);
		mParentContext.sendBroadcast(intent);
	}

	/**
	 * Allowed only while Closed, Disconnected or ReConnecting; the return value says whether the
	 * request started. It clears any found-by-others record, shows a non-cancelable progress
	 * dialog when an Activity is given, and runs the server request on a worker thread. That
	 * thread dismisses the dialog on the UI thread and posts the result to MSG_DECLARE_LOST_CMP.
	 */
	public boolean startDeclareLost(final Activity ctx) {
		boolean bRet = false;
		if(mConnectionState != EUser_Track_Closed 
				&& mConnectionState != EUser_Track_Disconnected
				&& mConnectionState != EUser_Track_ReConnecting)
		{
			TrackLog.i(LOG_TAG, mMacAddress + ":declare status is error" + mConnectionState);
		}
		else
		{
			bRet = true;
			TrackLog.i(LOG_TAG, mMacAddress + ":start declare lost");

			this.mPrefsManager.saveLastLocFoundByOthers(mMacAddress, -1,0,0);
			
			final ProgressDialog httpReqDlg = ctx != null ? new ProgressDialog(ctx) : null;
			if(ctx != null) {
				httpReqDlg.setTitle(ctx.getString(R.string.wait_a_moment));
				httpReqDlg.setMessage(ctx.getString(R.string.Http_Requestiong));
				httpReqDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				httpReqDlg.setCancelable(false);
				httpReqDlg.show();	
			}
			
			new Thread()
			{
				public void run()
				{
					int declareTobe = 1;
					double nLogitude = 0;
					double nLatitude = 0;
					// The saved lost location and time go with the request, and a lost time of -1
					// is sent as null.
					Location location = mPrefsManager.getLastLostLocation(mMacAddress);
					String strLostTime = null;
					if(location != null)
					{
						nLogitude = location.getLongitude();
						nLatitude = location.getLatitude();
						long nLostTime = mPrefsManager.getLastLostTime(mMacAddress);
						if(nLostTime != -1)
						{
							strLostTime = Utils.convertTimeStampToLiteral(nLostTime);
						}
					}
					
					Command declareCommand = new LostDeclareCommand(mParentContext, mMacAddress,
							declareTobe, mPrefsManager.getPushUserChannID(), nLogitude, nLatitude
							,strLostTime);
					
					// Exceptions are only printed; the result is then taken from success().
					try {
						declareCommand.execTask();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(ctx != null) {
						ctx.runOnUiThread(new Runnable() {
							public void run() {
								if(httpReqDlg.isShowing())
									httpReqDlg.dismiss();
							}
						});
					}
					
					Boolean declareRslt = false;
					if (declareCommand.success()) {
						
						TrackLog.i(LOG_TAG, mMacAddress + ":TIBLE declare lost success");
						declareRslt = true;
					} else {
						TrackLog.e(LOG_TAG, mMacAddress + ":TIBLE declare lost failed");
					}
					
					Message msgDeclareRslt = mPerpHandler.obtainMessage(MSG_DECLARE_LOST_CMP);
					msgDeclareRslt.obj = declareRslt;
					mPerpHandler.sendMessage(msgDeclareRslt);
				}
			}.start();
		}
		
		return bRet;
	}
	
	/**
	 * Silent revoke used on connection. It shows no dialog and runs only while prefs still mark
	 * the tag declared lost. Success here means the server replied (isSrvReplay), whereas the
	 * declare path checks success().
	 */
	public boolean startRevokeDeclareLost() {
		boolean bRet = false;
		if(mPrefsManager.isDeclaredLost(mMacAddress) != true)
		{
			TrackLog.i(LOG_TAG, mMacAddress + ":start revoke declare lost during iTrack connected.");
		}
		else
		{
			bRet = true;
			new Thread()
			{
				public void run()
				{
					int declareTobe = 0;
					double nLogitude = 0;
					double nLatitude = 0;
					
					Location location = mPrefsManager.getLastLostLocation(mMacAddress);
					if(location != null)
					{
						nLogitude = location.getLongitude();
						nLatitude = location.getLatitude();
					}
					
					Command declareCommand = new LostDeclareCommand(mParentContext, mMacAddress,
							declareTobe, mPrefsManager.getPushUserChannID(), nLogitude, nLatitude
							,null);
					
					try {
						declareCommand.execTask();
					} catch (Exception e) {
						e.printStackTrace();
					}

					Boolean declareRslt = false;
					if (declareCommand.isSrvReplay()) {
						declareRslt = true;
						TrackLog.i(LOG_TAG, mMacAddress + ":revoke declare lost success");
					} else {
						TrackLog.e(LOG_TAG, mMacAddress + ":revoke declare lost failed");
					}
					
					Message msgDeclareRslt = mPerpHandler.obtainMessage(MSG_DECLARE_REVOKE_LOST_CMP);
					msgDeclareRslt.obj = declareRslt;
					mPerpHandler.sendMessage(msgDeclareRslt);
				}
			}.start();
		}

		return bRet;
	}
	
	/**
	 * User-triggered revoke: it runs only in DeclareLost, with the same dialog handling as
	 * startDeclareLost.
	 */
	public boolean startRevokeDeclareLost(final Activity ctx) {
		boolean bRet = false;
		if(mConnectionState == EUser_Track_DeclareLost)
		{
			TrackLog.i(LOG_TAG, mMacAddress + ":start revoke declare lost by user manual");	
			bRet = true;
			final ProgressDialog httpReqDlg = ctx != null ? new ProgressDialog(ctx) : null;
			if(ctx != null) {
				httpReqDlg.setTitle(ctx.getString(R.string.wait_a_moment));
				httpReqDlg.setMessage(ctx.getString(R.string.Http_Requestiong));
				httpReqDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				httpReqDlg.setCancelable(false);
				httpReqDlg.show();	
			}
			new Thread()
			{
				public void run()
				{
					int declareTobe = 0;
					double nLogitude = 0;
					double nLatitude = 0;
					
					Location location = mPrefsManager.getLastLostLocation(mMacAddress);
					if(location != null)
					{
						nLogitude = location.getLongitude();
						nLatitude = location.getLatitude();
					}
					
					Command declareCommand = new LostDeclareCommand(mParentContext, mMacAddress,
							declareTobe, mPrefsManager.getPushUserChannID(), nLogitude, nLatitude
							,null);
					
					try {
						declareCommand.execTask();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(ctx != null) {
						ctx.runOnUiThread(new Runnable() {
							public void run() {
								if(httpReqDlg.isShowing())
									httpReqDlg.dismiss();
							}
						});
					}

					Boolean declareRslt = false;
					if (declareCommand.isSrvReplay()) {
						declareRslt = true;
						TrackLog.i(LOG_TAG, mMacAddress + ":revoke declare lost success");
					} else {
						TrackLog.e(LOG_TAG, mMacAddress + ":revoke declare lost failed");
					}
					
					Message msgDeclareRslt = mPerpHandler.obtainMessage(MSG_DECLARE_REVOKE_LOST_CMP);
					msgDeclareRslt.obj = declareRslt;
					mPerpHandler.sendMessage(msgDeclareRslt);
				}
			}.start();
		}
		
		return bRet;
	}

	public int getHardVersion() {
		return mHardVersion;
	}

	public int getRSSILevel()
	{
		return mGattsRssi;
	}
	
	public int getBatteryLevel()
	{
		return mGattsBatteryLevel;
	}
	
	public  String getTrackName()
	{
		return mTrackName;
	}
	
	public  String getMacAddress() {
		return mMacAddress;
	}
	
	/**
	 * Each non-null name is appended to LOG_TAG, so repeated calls keep lengthening the tag.
	 */
	public void setTrackName(String trackName)
	{
		if(trackName != null)
		{
			mTrackName = trackName;
			LOG_TAG =  LOG_TAG + trackName;
		}
		else
		{
			TrackLog.e(LOG_TAG,mMacAddress + "Track name is null");
		}
	}
	
	
	public void setTakePictureMode(boolean bTakePicMode) {
		mInTakePictureMode = bTakePicMode;
	}

	/**
	 * Result codes returned by the movement configuration and history methods.
	 */
	public static final int ERR_CFG_SUCCESS = 0;
	public static final int ERR_DEVICE_NOT_CONNECTED = 1;
	public static final int ERR_MOVING_CHR_WR_FAILED = 3;
	public static final int ERR_MOVING_NOT_SUPPORT = 4;

}
