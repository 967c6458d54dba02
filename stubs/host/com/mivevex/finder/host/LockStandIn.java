// Stand-in for a BLE lock device: advertises as "ilck2", gives its device info with a fresh
// challenge on each connection, checks the app's MD5 answer against its own password, and takes
// lock/unlock, auto-lock, connection and keypad password changes and turn-off; a lock or unlock
// can be made to fail with the low-battery or unlock-timeout answer.
package com.mivevex.finder.host;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.mivevex.finder.service.UUID;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Random;

public class LockStandIn extends BleDeviceStandIn {
    private static final int AUTH_OK = 0x11;
    private static final int AUTH_WRONG = 0x20;
    private static final int UNLOCKED = 0x00;
    private static final int LOCKED = 0x01;
    private static final int PASSWORD_CHANGED = 0x10;
    private static final int KEYPAD_PASSWORD_CHANGED = 0x12;
    /** Answers to a lock or unlock that fails: the battery is too low, the unlock timed out. */
    public static final int LOW_BATTERY = 0x21;
    public static final int UNLOCK_TIMEOUT = 0x23;

    private final BluetoothGattCharacteristic mDevInfo;
    private final BluetoothGattCharacteristic mAuth;
    private final BluetoothGattCharacteristic mCfg;
    private final BluetoothGattCharacteristic mLockNoty;
    private final byte[] mRandom = new byte[4];
    private String mPassword;
    private String mKeypadPassword;
    private boolean mLocked = true;
    private boolean mAutoLock;
    private boolean mAuthed;
    private int mActionFailure;

    /** password: the lock's 6-character connection password. */
    public LockStandIn(String address, String password) {
        super(address, "ilck2");
        mPassword = password;
        BluetoothGattService custom = addService(UUID.CUSTOM_SERVICE);
        mDevInfo = addCharacteristic(custom, UUID.CHAR_DEV_INFO_UUID, BluetoothGattCharacteristic.PROPERTY_READ);
        mAuth = addCharacteristic(custom, UUID.CHAR_AUTH_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE);
        mCfg = addCharacteristic(custom, UUID.CHAR_DEV_CFG_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE);
        mLockNoty = addCharacteristic(custom, UUID.CHAR_LOCK_NOTY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        mKey = addCharacteristic(custom, UUID.CHAR_LOCK_KEY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    }

    /** Device info: items of (tag << 4 | length) then the value. */
    @Override
    protected void onConnected() {
        mAuthed = false;
        new Random().nextBytes(mRandom);
        ByteBuffer info = ByteBuffer.allocate(19);
        info.put((byte) 0x02).put((byte) 0x00).put((byte) 0x01);   // version 1
        info.put((byte) 0x16).put(macBytes());
        info.put((byte) 0x31).put((byte) (mLocked ? 1 : 0));
        info.put((byte) 0x44).put(mRandom);
        info.put((byte) 0x51).put((byte) (mAutoLock ? 1 : 0));
        mDevInfo.setValue(info.array());
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (characteristic == mAuth) {
            mAuthed = Arrays.equals(value, authAnswer());
            notifyApp(mLockNoty, mAuthed ? AUTH_OK : AUTH_WRONG);
        } else if (characteristic == mCfg && mAuthed) {
            if (value[0] == 0x11 && (value[1] == 0x01 || value[1] == 0x02) && mActionFailure != 0) {
                notifyApp(mLockNoty, mActionFailure);
                mActionFailure = 0;
            } else if (value[0] == 0x11 && (value[1] == 0x01 || value[1] == 0x02)) {
                mLocked = value[1] == 0x01;
                notifyApp(mLockNoty, mLocked ? LOCKED : UNLOCKED);
            } else if (value[0] == 0x11) {
                mAutoLock = value[1] == 0x03;
            } else if (value[0] == 0x36) {
                // the new password comes XORed with the old one
                byte[] password = mPassword.getBytes(StandardCharsets.US_ASCII);
                for (int i = 0; i < 6; i++) {
                    password[i] ^= value[i + 1];
                }
                mPassword = new String(password, StandardCharsets.US_ASCII);
                notifyApp(mLockNoty, PASSWORD_CHANGED);
            } else if (value[0] == 0x72) {
                // four digits, two to a byte
                mKeypadPassword = "" + ((value[1] >> 4) & 0x0F) + (value[1] & 0x0F) + ((value[2] >> 4) & 0x0F) + (value[2] & 0x0F);
                notifyApp(mLockNoty, KEYPAD_PASSWORD_CHANGED);
            } else if (value[0] == 0x41) {
                turnOff();
            }
        }
    }

    /** An auto-locking lock locks itself when the link drops. */
    @Override
    public void goOutOfRange() {
        if (mAutoLock) {
            mLocked = true;
        }
        super.goOutOfRange();
    }

    /** The next lock or unlock fails with this answer (LOW_BATTERY or UNLOCK_TIMEOUT). */
    public void failNextAction(int answer) {
        mActionFailure = answer;
    }

    public boolean isLocked() {
        return mLocked;
    }

    public boolean isAutoLock() {
        return mAutoLock;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getKeypadPassword() {
        return mKeypadPassword;
    }

    /** {0x01, MD5(MAC, password, challenge)}. */
    private byte[] authAnswer() {
        try {
            ByteBuffer input = ByteBuffer.allocate(16);
            input.put(macBytes()).put(mPassword.getBytes(StandardCharsets.US_ASCII)).put(mRandom);
            byte[] answer = new byte[17];
            answer[0] = 0x01;
            System.arraycopy(MessageDigest.getInstance("MD5").digest(input.array()), 0, answer, 1, 16);
            return answer;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
