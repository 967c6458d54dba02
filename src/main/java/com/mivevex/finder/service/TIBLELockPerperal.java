/*
 * Drives one Bluetooth LE lock over GATT: it reads a device-info record, enables lock
 * notifications, and answers a challenge with an MD5 digest of the MAC, the password and random
 * bytes. After that it sends configuration commands and reacts to lock and key notifications. The
 * connection steps chain through callbacks and handler messages. startDiscoverChara reads the info
 * characteristic, and onCharacteristicRead parses it with readDevInfo and posts
 * MSG_SART_ENABLE_LOCK_NTF. The lock-notify descriptor write posts MSG_START_WRITE_PWD, and an
 * auth-success notification posts MSG_TRACK_CONN_SUCCESS. readDevInfo must run before
 * startWritePassword because it fills the MAC and random arrays the digest uses. Lock status,
 * auto-lock and disconnect-alert state live in fields mirrored to mPrefsManager, and each
 * configuration command is a short byte array with a leading command byte written to
 * CHAR_DEV_CFG_UUID.
 */
package com.mivevex.finder.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Message;
import android.util.Log;

import com.mivevex.finder.model.TrackR;
import com.mivevex.finder.util.TrackLog;
import com.mivevex.finder.util.Utils;
import com.mivevex.finder.util.wheelview.AppBackgroundRecord;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Adds lock-specific GATT steps on top of TIBLEPerperal: it overrides discovery, post-connect
 * configuration, turn-off, unbind and disconnect handling, and installs LockConnGattCallback so
 * that reads, writes and notifications reach the parsing and handshake methods here.
 */
public class TIBLELockPerperal extends TIBLEPerperal {
	private static final String LOG_TAG = "LockPerperal";
	
	/**
	 * Message codes posted from LockConnGattCallback; handleMessageUIThd maps MSG_START_WRITE_PWD
	 * to startWritePassword and MSG_SART_ENABLE_LOCK_NTF to startEnableLockNotifiation, so each
	 * GATT operation is started only from the callback of the one before it.
	 */
	public static final int MSG_START_WRITE_PWD = 500;
	public static final int MSG_SART_ENABLE_LOCK_NTF = 501;
	
	
	/**
	 * Cause codes sent through broadcastLockUpdate; ATT_LOCKER_LOCK_PARA_CHG is sent by
	 * readDevInfo whenever the device's auto-lock or disconnect-alert byte differs from the saved
	 * preference.
	 */
	public static final int ATT_LOCKER_LOCK_SUCC_NOT_NEED_ACTION = 0x33;
	public static final int ATT_LOCKER_LOCK_PARA_CHG = 0x51;
	
	private static final int DOUBLE_PRESS_KEY_INTERVAL = 1000;
	
	/**
	 * Codes that arrive as the first byte (unsigned 8-bit) of CHAR_LOCK_NOTY_UUID notifications;
	 * handleLockNotification acts on AUTH_SUCC, AUTH_FAIL, ACK_UNLOCKED, ACK_LOCKED and
	 * PWD_MDF_SUCC and rebroadcasts any other value unchanged. ACK_LOCKED and ACK_UNLOCKED are
	 * also broadcast by readDevInfo, and ACK_LOCKED by the auto-lock disconnect path.
	 */
	public static final int ATT_LOCKER_MOS_PWD_MDF_SUCC		= 0x12;
	public static final int ATT_LOCKER_PWD_MDF_SUCC		= 0x10;
	public static final int ATT_LOCKER_FAIL_LOW_BATTERY = 0x21;
	public static final int ATT_LOCKER_AUTH_SUCC         = 0x11;
    public static final int ATT_LOCKER_ACK_UNLOCKED     = 0x00;
    public static final int ATT_LOCKER_ACK_LOCKED       = 0x01;
    public static final int ATT_LOCKER_AUTH_FAIL           = 0x20;
    public static final int ATT_LOCKER_UNLOCK_TIMEOUT  =  0x23;
    
    
    
    
	/**
	 * Decided from the device name in readDevInfo and stored with setKeyEnable, both there and in
	 * startChgToUserTrack.
	 */
	private boolean mDevHasKey = false;
	
	/* 1: enable, 0: disable */
	private int mFamAutoLockValue = 0;
	/**
	 * Besides 1 and 0, both values take 2 when the device name fixes the feature. readDevInfo then
	 * does not overwrite them from the records, isDeviceDisableLocked and isDevSupportDisconnAlert
	 * report it, and startCfgAutoLockMode and checkCfgDisconnAlert return false instead of
	 * writing.
	 */
	private int mFamDisconnAlertValue = 0;
	/**
	 * Challenge inputs filled by readDevInfo from tag 4 (4 bytes) and tag 1 (6 bytes);
	 * startWritePassword hashes them, so they must come from the current device-info read before
	 * the password is written.
	 */
	private byte[] mAuthLastRandom = new byte[4];
	private byte[] mAuthLastMacAddr = new byte[6];
	private long mLastRcvPressTick = 0;
	/**
	 * Password sent by startCfgPassword and held until the device confirms with
	 * ATT_LOCKER_PWD_MDF_SUCC; handleLockNotification then makes it mTrackPassword and saves it.
	 */
	private String mTempCfgAuthPassword;
	
	
	/**
	 * Last known lock state. It is seeded from the stored TrackR in the constructor and updated
	 * from device-info tag 3, lock notifications and an auto-lock disconnect. It is null when no
	 * TrackR was given and nothing has been read yet.
	 */
	private TrackR.eLockStatus mLockStatus;
	/**
	 * Set from bit 0 of the capability byte (tag 7) in readDevInfo.
	 */
	private boolean mSupportRSSICfg;
	
	public TrackR.eLockStatus getLockStatus() {
		return mLockStatus;
	}
	
	public TIBLELockPerperal(BluetoothLeService ctx, ETrackType trackType,
	        String strMacAddr, TrackR trkCfg) {
		super(ctx, trackType, strMacAddr, trkCfg);
		if (trkCfg != null) {
			mLockStatus = trkCfg.getELockStatus();
		}
	}
	
	/**
	 * Locks always go through the challenge-and-password handshake.
	 */
	@Override
	public boolean needAuthPassword() {
	    return true;
	}
	
	/**
	 * The superclass sees every message first; the two lock codes then start the next handshake
	 * step, and other codes are left to the superclass alone.
	 */
	@Override
	protected void handleMessageUIThd(Message msg) {
        super.handleMessageUIThd(msg);
        switch (msg.what) {
            case MSG_START_WRITE_PWD:
                startWritePassword();
                break;
            case MSG_SART_ENABLE_LOCK_NTF:
                startEnableLockNotifiation();
                break;
            default:
                break;
        }
	}
	
	/**
	 * For a lock, the connection sequence begins by reading the device-info characteristic; its
	 * read callback continues the chain.
	 */
	@Override
    protected void startDiscoverChara() {
	    startReadLockInfo();
	}
	
	/**
	 * Builds the authentication answer: MD5 over a 16-byte buffer holding the 6 MAC bytes, the
	 * password bytes and the 4 random bytes, written to CHAR_AUTH_UUID as 0x01 followed by the 16
	 * digest bytes. Returns false and disconnects when the characteristic is missing or no
	 * password is stored.
	 */
	private boolean startWritePassword() {
	    BluetoothGattCharacteristic characteristic;
	    boolean nRet = true;
	    characteristic = getCharacteristicByID(UUID.CUSTOM_SERVICE, UUID.CHAR_AUTH_UUID);
        if (characteristic == null) {
            TrackLog.e(LOG_TAG, String.format("%s: startReadBindTag characteristic is null:", mMacAddress));
            sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
            nRet = false;
        } else {
            // An empty or missing password cannot answer the challenge, so the link is dropped
            // with ETrackConnAuthFail rather than ETrackConnError, and ATT_LOCKER_AUTH_FAIL is
            // broadcast just as for a device-side rejection.
            if (mTrackPassword == null || mTrackPassword.equals("")) {
                nRet = false;
                sendDisconnMsg2Handler(EConnChgReason.ETrackConnAuthFail, 0);
                broadcastLockUpdate(ATT_LOCKER_AUTH_FAIL);
            } else {
                try {
                    String password = mTrackPassword;
                    // The buffer fits exactly 6 password bytes between the MAC and the random
                    // bytes. A shorter password leaves trailing zero bytes in the hashed input: a
                    // 4-byte password fills offsets 0 to 13 and leaves 14 and 15 as zero.
                    ByteBuffer inputBuffer = ByteBuffer.allocate(16);
                    inputBuffer.put(mAuthLastMacAddr);
                    inputBuffer.put(password.getBytes());
                    inputBuffer.put(mAuthLastRandom);

                    String strAuthValue = "";
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    md.update(inputBuffer.array());
                    byte[] authValue = md.digest();
                    byte[] wrAuthValue = new byte[17];
                    wrAuthValue[0] = 0x01;
                    for (int i = 0; i < 16; ++i) {
                        wrAuthValue[i+1] = authValue[i];
                        strAuthValue += String.format("%02x", authValue[i]);
                    }
                    characteristic.setValue(wrAuthValue);
                    // Only the queueing of the write is checked here. The write result arrives in
                    // LockConnGattCallback.onCharacteristicWrite, and the device's verdict arrives
                    // as an AUTH_SUCC or AUTH_FAIL notification handled by handleLockNotification.
                    if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
                        TrackLog.e(LOG_TAG, String.format("%s: startWritePassword write characteristic failed:", mMacAddress));
                        mWriteCharaIDError++;
                        sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
                    }
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }
        }
        return nRet;
	}
	
	/**
	 * First step of the lock connection: queues a read of CHAR_DEV_INFO_UUID, whose result is
	 * handled in onCharacteristicRead. It disconnects with ETrackConnError if the characteristic
	 * is absent or the read cannot be queued.
	 */
	private void startReadLockInfo() {
	    BluetoothGattCharacteristic characteristic;
        characteristic = getCharacteristicByID(UUID.CUSTOM_SERVICE, UUID.CHAR_DEV_INFO_UUID);
        if (characteristic == null) {
            TrackLog.e(LOG_TAG, String.format("%s: startReadBindTag characteristic is null:", mMacAddress));
            sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
        } else if (!mBluetoothGatt.readCharacteristic(characteristic)) {
            TrackLog.e(LOG_TAG, String.format("%s: startDiscoverChara start read bind tag failed:", mMacAddress));
            mReadCharaIDError++;
            sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
        }
	}
	
	/**
	 * Installs the lock callback so that GATT events reach readDevInfo, handleLockNotification and
	 * handleUserKeyPress.
	 */
	@Override
	protected BluetoothConnGattCallback getBluetoothConnCallback() {
	    return new LockConnGattCallback();
	}
	
	/**
	 * Parses the device-info value as records of one header byte (high nibble tag, low nibble
	 * length) followed by that many bytes, updating fields, preferences and broadcasts as it goes.
	 * Returns false on an empty value, a record running past the end, or a known tag with the
	 * wrong length, and the caller then disconnects. Unknown tags are skipped by their length.
	 */
	private boolean readDevInfo(byte[] devInfo) {
	    int nReadIndex = 0;
	    if (devInfo == null || devInfo.length == 0) {
	        TrackLog.e(LOG_TAG, String.format("Read device info empty(%s) ID:%s", mTrackName, mMacAddress));
	        return false;
	    }
	    final int nDevInfoLen = devInfo.length;
	    // The name is compared case-insensitively before any record is parsed. A value of 2 marks
	    // a feature the name fixes, and because tags 5 and 6 skip a 2, the name wins over the
	    // records. "ilck" and "ilck1" turn a leftover 2 back into 0, and names other than the four
	    // listed leave all three fields unchanged.
	    String strDevName = mBluetoothGatt.getDevice().getName();
	    if (strDevName != null) {
	        if (strDevName.toLowerCase().equals("ilck3")) {
	            mFamAutoLockValue = 2;
	            mFamDisconnAlertValue = 2;
	            mDevHasKey = true;
	        } else if (strDevName.toLowerCase().equals("ilck")) {
	            if (mFamAutoLockValue == 2) {
	                mFamAutoLockValue = 0;
	            }
	            if (mFamDisconnAlertValue == 2) {
                    mFamDisconnAlertValue = 0;
                }
	            mDevHasKey = false;
	        } else if (strDevName.toLowerCase().equals("ilck1")) {
	            if (mFamAutoLockValue == 2) {
                    mFamAutoLockValue = 0;
                }
                if (mFamDisconnAlertValue == 2) {
                    mFamDisconnAlertValue = 0;
                }
                mDevHasKey = true;
	        } else if (strDevName.toLowerCase().equals("ilck2")) {
	            if (mFamAutoLockValue == 2) {
                    mFamAutoLockValue = 0;
                }
	            mFamDisconnAlertValue = 2;
	            mDevHasKey = true;
	        }
	        // Written to preferences only when it differs from the saved flag.
	        if (mPrefsManager.getKeyEnable(mMacAddress) != mDevHasKey) {
                mPrefsManager.setKeyEnable(mMacAddress, mDevHasKey);
            }
	    }
	    do {
	        // Example: header 0x16 gives tag 1 with length 6, and header 0x31 gives tag 3 with
	        // length 1. The shift is on a signed byte, so a header of 0x80 or above yields a
	        // negative tag that falls to the skip branch.
	        final byte tag = (byte) (devInfo[nReadIndex] >> 4);
	        final byte len = (byte) (devInfo[nReadIndex] & 0x0F);
	        nReadIndex++;
	        // A record is rejected when its body would end past the value; a 5-byte value with
	        // header 0x16 at index 0 needs indexes 1 to 6 and fails.
	        if (nReadIndex + len > nDevInfoLen) {
	            TrackLog.e(LOG_TAG, String.format("Read device info length error(%s) ID:%s", mTrackName, mMacAddress));
	            return false;
	        }
	        // The two bytes form the version high byte first: 0x01 0x05 gives 0x0105 = 261. The
	        // version is saved only when it changes.
	        if(tag == 0){
	            if (len != 2) {
                    TrackLog.e(LOG_TAG, String.format("Read locker version error(%s) ID:%s", mTrackName, mMacAddress));
                    return false;
                }
	            final int nTemp = devInfo[nReadIndex];
	            final int nNewVersion = (nTemp << 8) + devInfo[nReadIndex + 1];
	            if (nNewVersion != mHardVersion ) {
	                mHardVersion = nNewVersion;
	                mPrefsManager.saveTrackVersion(mMacAddress, mHardVersion);
	            }
	            nReadIndex += 2;
	        } else if (tag == 1) {
	            if (len != 6) {
                    TrackLog.e(LOG_TAG, String.format("Read mac address error(%s) ID:%s", mTrackName, mMacAddress));
                    return false;
                }
	            // Copied into the MAC array that startWritePassword puts at the start of the
	            // hashed buffer.
	            for(int i = 0; i < 6; i++){
	                mAuthLastMacAddr[i] = devInfo[nReadIndex+i];
	            }
	            nReadIndex+=len;
	        } else if (tag == 2) {
	            // Only the length is checked; the byte itself is skipped.
	            if (len != 1) {
                    TrackLog.e(LOG_TAG, String.format("Read paired tag error(%s) ID:%s", mTrackName, mMacAddress));
                    return false;
                }
                nReadIndex+=len;
	        } else if (tag == 3) {
	            if (len != 1) {
                    TrackLog.e(LOG_TAG, String.format("Read lock status error(%s) ID:%s", mTrackName, mMacAddress));
                    return false;
                }
                // Zero means unlocked and any other value means locked. A change is saved, stored
                // and broadcast as ATT_LOCKER_ACK_UNLOCKED or ATT_LOCKER_ACK_LOCKED, while an
                // unchanged state is not broadcast.
                Byte lockStatus = devInfo[nReadIndex];
                TrackR.eLockStatus eNewLockStatus;
                if(lockStatus == 0){
                    eNewLockStatus = TrackR.eLockStatus.E_LOCKER_STATUS_UNLOCKED;
                } else {
                    eNewLockStatus = TrackR.eLockStatus.E_LOCKER_STATUS_LOCKED;
                }
                if (eNewLockStatus != mLockStatus) {
                    mPrefsManager.saveLockStatus(mMacAddress, eNewLockStatus);
                    mLockStatus = eNewLockStatus;
                    broadcastLockUpdate(lockStatus == 0 ? ATT_LOCKER_ACK_UNLOCKED : ATT_LOCKER_ACK_LOCKED);
                }
                nReadIndex+=len;
	        } else if (tag == 4) {
	            if (len != 4) {
                    TrackLog.e(LOG_TAG, String.format("Read random error(%s) ID:%s", mTrackName, mMacAddress));
                    return false;
                }
	            for(int i = 0; i < 4; i++){
	                mAuthLastRandom[i] = devInfo[nReadIndex+i];
                }
	            nReadIndex+=len;
	        } else if (tag == 5) {
	            if (len != 1) {
                    TrackLog.e(LOG_TAG, String.format("Read autolock tag error(%s) ID:%s", mTrackName, mMacAddress));
                    return false;
                }
	            // Skipped when the name fixed the value at 2. Otherwise the byte maps to 0 or 1,
	            // and a difference from the saved auto-lock setting updates the preference and
	            // broadcasts ATT_LOCKER_LOCK_PARA_CHG.
	            if (mFamAutoLockValue != 2) {
	                mFamAutoLockValue = (devInfo[nReadIndex] == 0) ? 0 : 1;
	                int autoLockCfg = mPrefsManager.getDeviceAutoLockCfg(mMacAddress);
	                if (mFamAutoLockValue != autoLockCfg){
	                    mPrefsManager.saveDeviceAutoLockCfg(mMacAddress, mFamAutoLockValue);
	                    broadcastLockUpdate(ATT_LOCKER_LOCK_PARA_CHG);
	                }	
	            }
	            nReadIndex += len;
	        } else if (tag == 6) {
	            if (len != 1) {
                    TrackLog.e(LOG_TAG, String.format("Read disconn alert error(%s) ID:%s", mTrackName, mMacAddress));
                    return false;
                }
	            // Same rule as tag 5, applied to the disconnect-alert value and its saved setting.
	            if (mFamDisconnAlertValue != 2) {
    	            mFamDisconnAlertValue = devInfo[nReadIndex] != 0 ? 1 : 0;
    	            int nCfgDisConnAlert = mPrefsManager.getDeviceDisconnAlertCfg(mMacAddress);
    	            if (nCfgDisConnAlert != mFamDisconnAlertValue) {
    	                mPrefsManager.saveDeviceDisconnAlertCfg(mMacAddress, mFamDisconnAlertValue);
                        broadcastLockUpdate(ATT_LOCKER_LOCK_PARA_CHG);
    	            }
	            }
	            nReadIndex += len;
	        } else if (tag == 7) {
	            if (len != 1) {
	                TrackLog.e(LOG_TAG, String.format("Read lock capcity error(%s) ID:%s", mTrackName, mMacAddress));
	                return false;
	            }
	            byte byCapicity = devInfo[nReadIndex];
	            // Only bit 0 counts: 0x03 sets mSupportRSSICfg to true and 0x02 sets it to false.
	            mSupportRSSICfg = ((byCapicity & 0x01) == 0x01);
	            nReadIndex += len;
	        } else {
	            nReadIndex += len;
	        }
	    } while (nReadIndex < nDevInfoLen - 1 );
	    return true;
	}
	
	/**
	 * Sends ACTION_LOCK_CAUSE_ACK_CHG with this lock's MAC and the cause code as an Integer extra.
	 * Lock state changes and setting changes read from the device are announced through it.
	 */
	private void broadcastLockUpdate(final Integer addCause) {
        final Intent intent = new Intent(BluetoothLeService.ACTION_LOCK_CAUSE_ACK_CHG);
        intent.putExtra(BluetoothLeService.INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS, mMacAddress);
        intent.putExtra(BluetoothLeService.INTENT_EXTRA_DATA, addCause);
        mParentContext.sendBroadcast(intent);
	}
	
	/**
	 * Acts on one lock-notify code. Auth success marks the password correct and posts
	 * MSG_TRACK_CONN_SUCCESS, and auth failure disconnects with ETrackConnAuthFail. The lock acks
	 * update and persist mLockStatus, and a password-change ack commits the pending password.
	 * Every code, including unknown ones, is rebroadcast.
	 */
	private void handleLockNotification(Integer lockStatus) {
        switch (lockStatus) {
            case ATT_LOCKER_AUTH_SUCC:
                mPasswordCorrect = true;
                broadcastLockUpdate(lockStatus);
                mPerpHandler.sendEmptyMessage(MSG_TRACK_CONN_SUCCESS);
                break;
            case ATT_LOCKER_AUTH_FAIL:
                mPasswordCorrect = false;
                sendDisconnMsg2Handler(EConnChgReason.ETrackConnAuthFail, 0);
                broadcastLockUpdate(lockStatus);
                break;
            case ATT_LOCKER_ACK_UNLOCKED:
                mLockStatus = TrackR.eLockStatus.E_LOCKER_STATUS_UNLOCKED;
                mPrefsManager.saveDeviceLockStatus(mMacAddress, mLockStatus);
                broadcastLockUpdate(lockStatus);
                break;
            case ATT_LOCKER_ACK_LOCKED:
                mLockStatus = TrackR.eLockStatus.E_LOCKER_STATUS_LOCKED;
                mPrefsManager.saveDeviceLockStatus(mMacAddress, mLockStatus);
                broadcastLockUpdate(lockStatus);
                break;
            case ATT_LOCKER_PWD_MDF_SUCC:
                // The password staged by startCfgPassword becomes active only now, after the
                // device confirms, so an unconfirmed change keeps the old stored password.
                mTrackPassword = mTempCfgAuthPassword;
                mPrefsManager.saveTrackPassword(mMacAddress, mTrackPassword);
                broadcastLockUpdate(lockStatus);
                break;
            default:
                broadcastLockUpdate(lockStatus);
                TrackLog.e(LOG_TAG, mMacAddress + ":handleLockNotification receive message");
                break;
        }
	}
	
	/**
	 * Turns on notifications for CHAR_LOCK_NOTY_UUID both locally and by writing
	 * ENABLE_NOTIFICATION_VALUE to its configuration descriptor. The descriptor write callback
	 * then posts MSG_START_WRITE_PWD, so the auth result is sent on a characteristic whose
	 * notifications are already enabled. Each failing step disconnects with ETrackConnError.
	 */
	private void startEnableLockNotifiation() {
	    BluetoothGattCharacteristic characteristic;  

	    characteristic = getCharacteristicByID(UUID.CUSTOM_SERVICE, UUID.CHAR_LOCK_NOTY_UUID);
        if (characteristic == null) {
            TrackLog.e(LOG_TAG, mMacAddress + ":startWritePassword get error characteristic == null");
            sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
        } else if (!mBluetoothGatt.setCharacteristicNotification(characteristic,
                true)) {
            TrackLog.e(LOG_TAG, mMacAddress + ":setCharacteristicNotification get error characteristic == null");
            sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
        } else {
            BluetoothGattDescriptor descriptor = characteristic
                    .getDescriptor(UUID.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
            if (descriptor == null) {
                TrackLog.e(LOG_TAG, mMacAddress + ":getDescriptor failed");
                sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
            } else {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (!mBluetoothGatt.writeDescriptor(descriptor)) {
                    TrackLog.e(LOG_TAG, mMacAddress + ":writeDescriptor failed");
                    sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
                }
            }
        }
	}
	
	/**
	 * After the base switch, copies the values read from the device into preferences so that the
	 * saved settings match the device, including the value 2 for fixed features.
	 */
	@Override
    public void startChgToUserTrack() {
	    super.startChgToUserTrack();
        mPrefsManager.saveDeviceAutoLockCfg(mMacAddress, mFamAutoLockValue);
        mPrefsManager.saveDeviceDisconnAlertCfg(mMacAddress, mFamDisconnAlertValue);
        mPrefsManager.setKeyEnable(mMacAddress, mDevHasKey);
	}
	
	/**
	 * Post-connect configuration for a lock consists only of enabling key-press notifications; the
	 * rest continues from onDescriptorWrite.
	 */
	@Override
	protected void startCfgParaAfterDevConnected() {
        enableKeyModeNotification();
	}
	
	/**
	 * Same steps as startEnableLockNotifiation, applied to CHAR_LOCK_KEY_UUID. Its descriptor
	 * completion in onDescriptorWrite leads to a battery read when no level is known yet, or to
	 * MSG_CFG_CMP_AFTER_CONN.
	 */
	private void enableKeyModeNotification() {
	    BluetoothGattCharacteristic characteristic;
        
        characteristic = getCharacteristicByID(UUID.CUSTOM_SERVICE, UUID.CHAR_LOCK_KEY_UUID);
        if (characteristic == null) {
            TrackLog.e(LOG_TAG, mMacAddress + ":enableKeyModeNotification get error characteristic == null");
            sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
        } else if (!mBluetoothGatt.setCharacteristicNotification(characteristic,
                true)) {
            TrackLog.e(LOG_TAG, mMacAddress + ":enableKeyModeNotification setCharacteristicNotification failed");
            sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
        } else {
            BluetoothGattDescriptor descriptor = characteristic
                    .getDescriptor(UUID.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
            if (descriptor == null) {
                TrackLog.e(LOG_TAG, mMacAddress + ":enableKeyModeNotification getDescriptor failed");
                sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
            } else {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (!mBluetoothGatt.writeDescriptor(descriptor)) {
                    TrackLog.e(LOG_TAG, mMacAddress + ":enableKeyModeNotification writeDescriptor failed");
                    sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
                }
            }
        }
	}
	
	/**
	 * Sends a 4-digit password as command 0x72 followed by two packed decimal bytes, each holding
	 * one digit (character minus 48) in the high nibble and the next in the low nibble. For
	 * example, "1234" becomes 0x72 0x12 0x34. It needs a connection and at least 4 characters; a
	 * shorter string throws an index exception that the catch turns into false. Returns true once
	 * the write is queued.
	 */
	public boolean startCfgMosPassword(String strNewPassword) {
        try {
            if (isConnected()) {
				byte[] newPwd = new byte[3];
                final byte[] newPwdTemp = strNewPassword.getBytes();
                newPwd[0] = 0x72;
                byte byNewTempPwd = (byte)(newPwdTemp[0] - 48);
                newPwd[1] = (byte)((newPwdTemp[1] - 48) + (byNewTempPwd << 4));
                byNewTempPwd = (byte)(newPwdTemp[2] - 48);
                newPwd[2] = (byte)((newPwdTemp[3] - 48) + (byNewTempPwd << 4));
                // Unlike the other configuration writes, a missing service or characteristic here
                // only logs and returns false, without disconnecting.
                BluetoothGattService service = mBluetoothGatt.getService(UUID.CUSTOM_SERVICE);
                if (service == null) {
                    Log.e(LOG_TAG, ":writePassword2Itrack failed." );
                } else {
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.CHAR_DEV_CFG_UUID);
                    if (characteristic == null) {
                        Log.e(LOG_TAG, ":writePassword2Itrack failed." );
                    } else {
                        characteristic.setValue(newPwd);
                        if (mBluetoothGatt.writeCharacteristic(characteristic)) {
                            Log.e(LOG_TAG, "modified password success");
                            return true;
                        }
                    }
                }
            }
        } catch (RuntimeException excpt) {
            TrackLog.e(LOG_TAG, mMacAddress + "catch exception: Find gatt failed" + excpt.getMessage());
        }
        return false;
	}
	
	/**
	 * Sends command 0x36 followed by the byte-wise XOR of the first 6 bytes of the new and old
	 * passwords. For example, old "000000" and new "123456" give 0x01 to 0x06. A string shorter
	 * than 6 bytes throws an index exception, caught as a RuntimeException, so false is returned
	 * without writing.
	 */
	@Override
	public boolean startCfgPassword(String strOldPassword, String strNewPassword) {
	    try {
	        final byte[] newPwd = new byte[7];
	        final byte[] newPwdTemp = strNewPassword.getBytes();
	        final byte[] oldPwdTemp = strOldPassword.getBytes();
	        newPwd[0] = 0x36;
	        
	        for (int i = 0; i < 6; i++) {
	            newPwd[i+1] = (byte) (newPwdTemp[i] ^ oldPwdTemp[i]);
	        }

            BluetoothGattCharacteristic characteristic = getCharacteristicByID(UUID.CUSTOM_SERVICE, UUID.CHAR_DEV_CFG_UUID);
	        if (characteristic == null) {
	            TrackLog.e(LOG_TAG, mMacAddress + ":startChangePassword getCharacteristicByID failed");
	            sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
	        } else {
    	        characteristic.setValue(newPwd);
    	        if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
    	            TrackLog.e(LOG_TAG, mMacAddress + ":startChangePassword writeCharacteristic failed");
    	            sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
    	        } else {
    	            mTempCfgAuthPassword = strNewPassword;
    	            return true;
    	        }
	        }
        } catch (RuntimeException excpt) {
            TrackLog.e(LOG_TAG, mMacAddress + "catch exception: Find gatt failed" + excpt.getMessage());
        }
	    return false;
	}
	
	/**
	 * A value of 2, set from the device name, means the disconnect alert cannot be configured.
	 */
	@Override
	public boolean isDevSupportDisconnAlert() {
		return (mFamDisconnAlertValue != 2);
	}
	
	/**
	 * check whether right configurate device's disconnect alert.
	 * @return true: need cfg disconn alert or doesn't
	 * 		false: fail when cfg disconn alert, connect device first
	 */
	@Override
	public boolean checkCfgDisconnAlert(){
	    try {
	        if (isConnected() && isDevSupportDisconnAlert()){
	            // The wanted state is on only when the saved setting is 1 and the phone is neither
	            // in a safe area nor in sleep time. For example, setting 1 inside a safe area
	            // wants off, so a device currently at 1 gets [0x21, 0x02] and
	            // mFamDisconnAlertValue becomes 0.
	            boolean bNewFamDisAlert = false;
	            boolean bInSleepWifiArea = mPrefsManager.isCurrentInSafeArea() || mPrefsManager.isCurrentInSleepTime();
	            int nSettingDisAlert = mPrefsManager.getDeviceDisconnAlertCfg(mMacAddress);
	            if (nSettingDisAlert == 1 && !bInSleepWifiArea) {
	                bNewFamDisAlert = true;
	            }
	            boolean bFamDisconnAlmEnable;
	            if (mFamDisconnAlertValue == 1) {
	                bFamDisconnAlmEnable = true;
	            } else {
	                bFamDisconnAlmEnable = false;
	            }
	            // Nothing is written when the device already matches, and that counts as success.
	            if (bFamDisconnAlmEnable == bNewFamDisAlert) {
	                return true;
	            }
	            final byte[] byLockCallData = new byte[2];
                byLockCallData[0] = 0x21;
                byLockCallData[1] = (byte)(bNewFamDisAlert ? 1 : 2);
                BluetoothGattCharacteristic characteristic = getCharacteristicByID(UUID.CUSTOM_SERVICE, UUID.CHAR_DEV_CFG_UUID);
                if (characteristic == null) {
                    TrackLog.e(LOG_TAG, mMacAddress + ":startChangePassword getCharacteristicByID failed");
                    sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
                    return false;
                } else {
                    characteristic.setValue(byLockCallData);
                    if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
                        TrackLog.e(LOG_TAG, mMacAddress + ":startChangePassword writeCharacteristic failed");
                        sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
                        return false;
                    } else {
                        TrackLog.w(LOG_TAG, mMacAddress + ":startCfgDisconnAlert to" + bNewFamDisAlert);
                        // The field changes once the write is queued, not on the write callback.
                        // Preferences are not touched, so the saved user setting keeps driving
                        // later checks.
                        mFamDisconnAlertValue = bNewFamDisAlert ? 1 : 0;
                    }
                }
	        } else {
	            return false;
	        }
	    } catch (RuntimeException excpt) {
            TrackLog.e(LOG_TAG, mMacAddress + "startCfgDisconnAlert catch exception: Find gatt failed" + excpt.getMessage());
        }
	    return true;
	}
	
	/**
	 * startCfgAutoLockMode
	 * @param bAutoLockMode true: cfg as auto lock mode, false: cfg as key mode
	 * @return true: cfg successfully, false: failed to cfg.
	 */
	public boolean startCfgAutoLockMode(boolean bAutoLockMode) {
	    try {
	        if (mFamAutoLockValue != 2) {
	            BluetoothGattCharacteristic characteristic = getCharacteristicByID(UUID.CUSTOM_SERVICE, UUID.CHAR_DEV_CFG_UUID);
                if (characteristic == null) {
                    TrackLog.e(LOG_TAG, mMacAddress + ":startCfgAutoLockMode getCharacteristicByID failed");
                    sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
                    return false;
                } else {
	                // Both branches send [0x11, 0x03] for auto-lock mode and [0x11, 0x04] for key
	                // mode.
	                if (mSupportRSSICfg && bAutoLockMode) {
	                    final byte[] byLockCallData = new byte[2];
	                    byLockCallData[0] = 0x11;
	                    byLockCallData[1] = (byte)(bAutoLockMode ? 0x03 : 0x04);
	                    characteristic.setValue(byLockCallData);
	                } else {
	                    final byte[] byLockCallData = new byte[2];
	                    byLockCallData[0] = 0x11;
	                    byLockCallData[1] = (byte)(bAutoLockMode ? 0x03 : 0x04);
	                    characteristic.setValue(byLockCallData);
	                }
	                if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
	                    TrackLog.e(LOG_TAG, mMacAddress + ":startChangePassword writeCharacteristic failed");
	                    sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
	                    return false;
	                } else {
	                    TrackLog.w(LOG_TAG, mMacAddress + ":startCfgAutoLockMode to" + bAutoLockMode);
	                    // The mode is recorded locally and in preferences as soon as the write is
	                    // queued, without waiting for a device reply.
	                    mFamAutoLockValue = bAutoLockMode ? 1 : 0; 
	                    mPrefsManager.saveDeviceAutoLockCfg(mMacAddress, mFamAutoLockValue);
	                }
	            }
	        } else {
	            return false;
	        }
	    } catch (RuntimeException excpt) {
            TrackLog.e(LOG_TAG, mMacAddress + "startCfgDisconnAlert catch exception: Find gatt failed" + excpt.getMessage());
        }
	    return true;
	}
	
	/**
	 * Asks the device to lock with [0x11, 0x01] for LOCKED, or to unlock with [0x11, 0x02] for any
	 * other status. mLockStatus is not changed here; it changes when the device answers with an
	 * ACK_LOCKED or ACK_UNLOCKED notification. Returns true only when the write was queued.
	 */
	public boolean startCfgLockStatus(TrackR.eLockStatus lockStatus){
	    try {
	        boolean bRequestCfgSuccessed = false;
            final byte[] byLockCallData = new byte[2];
            byLockCallData[0] = 0x11;
            byLockCallData[1] = (byte)(lockStatus == TrackR.eLockStatus.E_LOCKER_STATUS_LOCKED ? 0x01 : 0x02);
            BluetoothGattCharacteristic characteristic = getCharacteristicByID(UUID.CUSTOM_SERVICE, UUID.CHAR_DEV_CFG_UUID);
            if (characteristic == null) {
                TrackLog.e(LOG_TAG, mMacAddress + ":startChangePassword getCharacteristicByID failed");
                sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
            } else {
                characteristic.setValue(byLockCallData);
                if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
                    TrackLog.e(LOG_TAG, mMacAddress + ":startChangePassword writeCharacteristic failed");
                    sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
                } else {
                    bRequestCfgSuccessed = true;
                    TrackLog.w(LOG_TAG, mMacAddress + ":startCfgLockStatus to" + lockStatus);
                }
            }
            return bRequestCfgSuccessed;
        } catch (RuntimeException excpt) {
            TrackLog.e(LOG_TAG, mMacAddress + "startCfgDisconnAlert catch exception: Find gatt failed" + excpt.getMessage());
        }
	    return false;
	}
	
	/**
	 * True when the device name fixed auto-lock at 2.
	 */
	public boolean isDeviceDisableLocked(){
	    return (mFamAutoLockValue == 2);
	}
	
	/**
	 * Only a device named "ilck" (any case) refuses turn-off, and an unnamed device is allowed. It
	 * reads the name through mBluetoothGatt, so that must be set.
	 */
	public boolean isAllowedTurnoff(){
	    String strDevName = mBluetoothGatt.getDevice().getName();
	    return strDevName == null || !strDevName.toLowerCase().equals("ilck");
	}
	
    /**
     * Sends [0x41, 0x01]. Once the write is queued, it marks the track closed by the user, stores
     * the current time as the last lost time and schedules MSG_USER_CLOSE_TRACK_QUICKLY 2000 ms
     * later. Returns false when not connected, not allowed, or the write cannot be queued.
     */
    @Override
    public boolean startTurnOffTrackR(int nTurnOffFlag) {
    	TrackLog.i(LOG_TAG, mMacAddress +  ":start close track");
        // The already-closed check sits inside the connection checks, so a closed track that is no
        // longer connected returns false.
        if (isConnected() && mBluetoothGatt != null && isAllowedTurnoff()) {
        	if (mConnectionState == EUser_Track_Closed) {
        		return true;
        	}
        	
            BluetoothGattCharacteristic characteristic = getCharacteristicByID(UUID.CUSTOM_SERVICE, UUID.CHAR_DEV_CFG_UUID);
            if (characteristic == null) {
                TrackLog.e(LOG_TAG, mMacAddress  + ":startChangePassword getCharacteristicByID failed");
                sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
            } else {
                byte[] turnOffCmd = new byte[]{0x41, 0x01};
                characteristic.setValue(turnOffCmd);
                if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
                    TrackLog.e(LOG_TAG, mMacAddress + ":startChangePassword writeCharacteristic failed");
                    sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
                } else {
                	connectStateChanged(EUser_Track_Closed, EConnChgReason.ETrackUserManual);
                	
                	String strTime = Utils.convertTimeStampToLiteral(System.currentTimeMillis());
                	long nLastLostTime = Utils.convertTimeStrToLongTime(strTime);
                	mPrefsManager.saveLastLostTime(mMacAddress, nLastLostTime);
                    mPerpHandler.sendEmptyMessageDelayed(MSG_USER_CLOSE_TRACK_QUICKLY, 2000);
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * A connected device that allows it is switched off first; otherwise the connection is just
     * closed. Stored image and info are then removed, EUser_Track_Removed is reported after any
     * closed state the turn-off reported, the removal is synced, and the result is always true.
     */
    @Override
    boolean startUnbindTrackR() {
	    TrackLog.i(LOG_TAG, mMacAddress +  ":start unpair track");
	    if (isConnected()) {
	    	if (isAllowedTurnoff()) {
	    		startTurnOffTrackR(3);
	    	} else {
	    		closeConnection();
	    	}
	    } else {
		    closeConnection();
	    }
    	mPrefsManager.removeTrackImageAndInfo(mMacAddress);
    	connectStateChanged(EUser_Track_Removed, EConnChgReason.ETrackUserManual);
    	
    	syncRmvInfoToSrv();
        return true;
    }

    @Override
    protected void handleTrackDisconnectedInd(EConnChgReason chgReason) {
    	// Read before the superclass handler runs, so the check below sees whether the track was
    	// connected when the disconnect arrived.
    	int nOldStatus = mConnectionState;
		super.handleTrackDisconnectedInd(chgReason);

		// an auto-lock device that drops its connection locks itself
		if (mFamAutoLockValue == 1 && nOldStatus == EUser_Track_Connected) {
    		// Recorded as locked, saved and broadcast as ATT_LOCKER_ACK_LOCKED with no
    		// confirmation from the device.
    		mLockStatus = TrackR.eLockStatus.E_LOCKER_STATUS_LOCKED;
            mPrefsManager.saveDeviceLockStatus(mMacAddress, mLockStatus);
            broadcastLockUpdate(ATT_LOCKER_ACK_LOCKED);
    	}
	}
    
    /**
     * Set by the auth notifications in handleLockNotification.
     */
    @Override
    public boolean isPasswordCorrect() {
        return mPasswordCorrect;
    }
    
    /**
     * Routes GATT results for this lock. Reads and descriptor writes advance the connection chain,
     * changes carry lock and key notifications, and a failure status or null UUID disconnects with
     * ETrackConnError. Each callback ignores events while mBluetoothGatt is null; otherwise it
     * makes the incoming gatt the current mBluetoothGatt.
     */
    private class LockConnGattCallback extends BluetoothConnGattCallback {
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {
            if (mBluetoothGatt != null) {
                if (gatt != mBluetoothGatt) {
                    mBluetoothGatt = gatt;
                    TrackLog.e(LOG_TAG, mMacAddress
                            + ":onCharacteristicWrite gatt is not equal");
                }

                // A failed write counts in mConnReadWriteGattErr and drops the link, whatever
                // characteristic it was.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    TrackLog.e(LOG_TAG, mMacAddress + ": onCharacteristicWrite failed, status is " + status);
                    mConnReadWriteGattErr++;
                    sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
                } else {
                    java.util.UUID serviceUuid = characteristic.getService().getUuid();
                    java.util.UUID charUuid = characteristic.getUuid();
                    if (serviceUuid == null) {
                        TrackLog.e(LOG_TAG, mMacAddress
                                + ":onCharacteristicWrite get serviceUuid null");
                        mServicesIDNotExist++;
                        sendDisconnMsg2Handler(
                                EConnChgReason.ETrackConnError, 0);
                    } else if (charUuid == null) {
                        TrackLog.e(LOG_TAG, mMacAddress
                                + ":onCharacteristicWrite get charUuid null");
                        mCharaIDNotExist++;
                        sendDisconnMsg2Handler(
                                EConnChgReason.ETrackConnError, 0);
                    } else {
                        byte[] value = characteristic.getValue();
                        if (serviceUuid.equals(UUID.LINK_LOSS_SERVICE_UUID)
                                && (charUuid
                                        .equals(UUID.CHARACTERISTIC_ALERT_LEVEL_UUID))) {
                            // First byte 0x41 on the link-loss alert level posts
                            // MSG_USER_CLOSE_TRACK_QUICKLY at once.
                            if (value[0] == 0x41) {
                                mPerpHandler.sendEmptyMessage(MSG_USER_CLOSE_TRACK_QUICKLY);
                            }
                        } else if (UUID.IMMEDIATE_ALERT_SERVICE_UUID
                                .equals(serviceUuid)
                                && UUID.CHARACTERISTIC_ALERT_LEVEL_UUID
                                        .equals(charUuid)) {
                            // First bytes 0x02 and 0x00 report that the ring and stop-ring
                            // commands were written; other values raise nothing.
                            if (value[0] == 0x02) {
                                broadcastUpdate(
                                        BluetoothLeService.ACTION_DEVICE_RING_COMMAND_WRITE_DONE);
                            } else if (value[0] == 0x00) {
                                broadcastUpdate(
                                        BluetoothLeService.ACTION_DEVICE_STOP_RING_COMMAND_WRITE_DONE);
                            }
                        } else if (UUID.CUSTOM_SERVICE.equals(serviceUuid) && UUID.CHAR_AUTH_UUID.equals(charUuid)) {
                            TrackLog.d(LOG_TAG, String.format("%s write password to iTrack success", mMacAddress));
                        } else {
                            TrackLog.e(LOG_TAG, String.format("%s onCharacteristicWrite write an unknown srv(%s) and chara(%s)",
                                    mMacAddress, serviceUuid.toString(), charUuid.toString()));
                        }
                    }
                }
            }
        }
        
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                BluetoothGattDescriptor descriptor, int status) {
            if (mBluetoothGatt != null) {
                mBluetoothGatt = gatt;

                if (status != BluetoothGatt.GATT_SUCCESS) {
                    TrackLog.e(LOG_TAG, mMacAddress + ": onDescriptorWrite failed, status is " + status);
                    mConnReadWriteGattErr++;
                    sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
                } else {
                    // The descriptor's characteristic shows which notification was just enabled.
                    // The lock-notify one continues to the password write. The key one continues
                    // to a battery read when no level is known, or else to MSG_CFG_CMP_AFTER_CONN
                    // when mCfgParaAfterConnSetup is set.
                    java.util.UUID uuid = descriptor.getCharacteristic().getUuid();
                    if (uuid == null) {
                        TrackLog.e(LOG_TAG, mMacAddress
                                + ":onCharacteristicWrite get serviceUuid null");
                        mServicesIDNotExist++;
                        sendDisconnMsg2Handler(
                                EConnChgReason.ETrackConnError, 0);
                    } else if (uuid.equals(UUID.CHAR_LOCK_NOTY_UUID)) {
                        mPerpHandler.sendEmptyMessage(MSG_START_WRITE_PWD);
                    } else if (uuid.equals(UUID.CHAR_LOCK_KEY_UUID)) {
                        if (mGattsBatteryLevel == INVALID_BATTERY_LEVEL) {
                            mPerpHandler
                                    .sendEmptyMessage(MSG_START_READ_BATTERY);
                        } else if (mCfgParaAfterConnSetup) {
                            mPerpHandler
                                    .sendEmptyMessage(MSG_CFG_CMP_AFTER_CONN);
                        }
                    }
                }
            }
        }
        
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic) {
            if (mBluetoothGatt != null) {
                mBluetoothGatt = gatt;
                java.util.UUID charUuid = characteristic.getUuid();
                if (charUuid == null) {
                    TrackLog.e(LOG_TAG, mMacAddress
                            + ":onCharacteristicWrite get serviceUuid null");
                    mCharaIDNotExist++;
                    sendDisconnMsg2Handler(
                            EConnChgReason.ETrackConnError, 0);
                } else {
                    // A characteristic has one UUID, so at most one of the two checks matches; in
                    // both, the first byte is read as unsigned 8-bit.
                    if (charUuid.equals(UUID.CHAR_LOCK_NOTY_UUID)) {
                        Integer lockStatus = characteristic.getIntValue(
                                BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                        handleLockNotification(lockStatus);
                    }
                    if (charUuid.equals(UUID.CHAR_LOCK_KEY_UUID)) {
                        Integer keyPressValue = characteristic.getIntValue(
                                BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                        handleUserKeyPress(keyPressValue);
                    }
                }
            }
        }
        
        /**
         * Handles the first byte of a key notification. 0x02 raises an alert unless phone calling
         * is disabled for this device: a dialog when the app is in the foreground, or alertToUser
         * plus a push notification in the background. 0x08 stops any playing alert and broadcasts
         * ACTION_DEVICE_CLICKED, and other values are ignored.
         */
        void handleUserKeyPress(final Integer keyPressValue) {
            if (keyPressValue == 0x02) {
                if (mPrefsManager.getDisablePhoneCalling(mMacAddress)) {
                    TrackLog.v(LOG_TAG, mMacAddress
                            + ":receive an long key press, but disable play alert to user");
                } else {
                    TrackLog.v(LOG_TAG, mMacAddress
                            + ":receive an long key press, now "
                            + " play alert to user");
                    if (!AppBackgroundRecord.shareInstance(mParentContext)
                            .isAppInBackGround()) {
                        mPerpHandler
                                .sendEmptyMessage(MSG_SHOW_ALERT_DLG);
                    } else {
                        alertToUser(12);
                        mParentContext.pushNotify2User(mMacAddress,
                                BluetoothLeService.EPushNotifyType.E_PUSH_NOTIFY_KEYPRESS);
                    }
                }
            } else if (keyPressValue == 0x08) {
                // The player is only touched when the service has an asset manager.
                if (mParentContext.mAssetManager != null) {
                    AlertPlayer alertPlayer = AlertPlayer
                            .singleInstance(mParentContext);
                    if (alertPlayer.isPlaying()) {
                        alertPlayer.stopPlay();
                    }
                }
                TrackLog.v(LOG_TAG, "onTrackKeyClick...");
                broadcastUpdate(BluetoothLeService.ACTION_DEVICE_CLICKED);
            }
        }
        
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {
            if (mBluetoothGatt != null) {
                if (gatt != mBluetoothGatt) {
                    mBluetoothGatt = gatt;
                    TrackLog.e(LOG_TAG, mMacAddress
                            + ":onCharacteristicRead gatt is not equal");
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    TrackLog.e(LOG_TAG, mMacAddress
                            + ":onCharacteristicRead status failed");
                    mConnReadWriteGattErr++;
                    sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
                } else {
                    java.util.UUID charUuid = characteristic.getUuid();
                    java.util.UUID serviceUuid = characteristic.getService().getUuid();
                    if (serviceUuid == null) {
                        TrackLog.e(LOG_TAG, mMacAddress
                                + ":onCharacteristicRead get serviceUuid null");
                        mServicesIDNotExist++;
                        sendDisconnMsg2Handler(
                                EConnChgReason.ETrackConnError, 0);
                    } else if (charUuid == null) {
                        TrackLog.e(LOG_TAG, mMacAddress + ":onCharacteristicRead get charUuid null");
                        mCharaIDNotExist++;
                        sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
                    } else if (serviceUuid.equals(UUID.CUSTOM_SERVICE) && (charUuid.equals(UUID.CHAR_DEV_INFO_UUID))) {
                        final byte[] devInfo = characteristic.getValue();
                        if (!readDevInfo(devInfo)) {
                            TrackLog.e(LOG_TAG, mMacAddress + ":parse device info failed");
                            sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
                        } else {
                            mPerpHandler.sendEmptyMessage(MSG_SART_ENABLE_LOCK_NTF);
                            TrackLog.i(LOG_TAG, mMacAddress + ": onCharacteristicRead Configruation from track complete, version:" + mHardVersion);
                        }
                    } else if (serviceUuid.equals(UUID.BATTERY_SERVICE_UUID) && (charUuid.equals(UUID.CHARACTERISTIC_BATTERY_LEVEL_UUID))) {
    					// Stores the battery level, broadcasts it with ACTION_BATTERY_LEVEL_READ
    					// and records the read time, then continues the post-connect sequence when
    					// mCfgParaAfterConnSetup is set.
    					int level = characteristic.getIntValue(
    							BluetoothGattCharacteristic.FORMAT_UINT8, 0);
					
						TrackLog.v(LOG_TAG, mMacAddress + "onCharacteristicRead callback battery is " + level);
						mGattsBatteryLevel = level;
						Intent intent = new Intent(BluetoothLeService.ACTION_BATTERY_LEVEL_READ);
						
						intent.putExtra(BluetoothLeService.INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS, mMacAddress);
						intent.putExtra(BluetoothLeService.INTENT_EXTRA_DATA, mGattsBatteryLevel);
						mParentContext.sendBroadcast(intent);
						mLastReadBatteryTick = System.currentTimeMillis();
						
						if (mCfgParaAfterConnSetup) {
							mPerpHandler.sendEmptyMessage(MSG_CFG_CMP_AFTER_CONN);
						}
                    } else {
                        TrackLog.e(LOG_TAG,
                                String.format(
                                        "%s onCharacteristicRead read an unknown srv(%s) and chara(%s)",
                                        mMacAddress, serviceUuid.toString(),
                                        charUuid.toString()));
                    }
                }
            }
        }
    }
}
