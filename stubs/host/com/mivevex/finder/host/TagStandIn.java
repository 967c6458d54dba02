// Stand-in for a BLE tag device: advertises as "iTrack", is ready to pair (press-for-add reads 1),
// takes the verify code, alert levels and moving settings, keeps a moving history that the app
// reads page by page, and sends its button presses and movements.
package com.mivevex.finder.host;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.SystemClock;

import com.mivevex.finder.service.UUID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TagStandIn extends BleDeviceStandIn {
    private static final byte[] VERIFY_CODE = {(byte) 0xA1, (byte) 0xA2, (byte) 0xA3, (byte) 0xA4};
    private static final int RECORDS_PER_PAGE = 4;

    private final BluetoothGattCharacteristic mVerify;
    private final BluetoothGattCharacteristic mLinkLoss;
    private final BluetoothGattCharacteristic mMovingEnable;
    private final BluetoothGattCharacteristic mMovingNtf;
    private final BluetoothGattCharacteristic mMovingCmd;
    /** Device time (seconds) of each recorded movement, newest first. */
    private final List<Long> mMoves = new ArrayList<>();

    public TagStandIn(String address) {
        this(address, true);
    }

    /** A tag without the moving sensor offers no moving service. */
    public TagStandIn(String address, boolean movingSensor) {
        super(address, "iTrack");
        BluetoothGattService custom = addService(UUID.CUSTOM_SERVICE);
        addCharacteristic(custom, UUID.CHARACTERISTIC_PRESSED_FOR_ADD, BluetoothGattCharacteristic.PROPERTY_READ, 1);
        mVerify = addCharacteristic(custom, UUID.CHARACTERISTIC_CUSTOM_VERIFIED, BluetoothGattCharacteristic.PROPERTY_WRITE);
        addCharacteristic(custom, UUID.CHARACTERISTIC_ANDROID_SYSTEM_FLAG, BluetoothGattCharacteristic.PROPERTY_WRITE);
        mLinkLoss = addCharacteristic(addService(UUID.LINK_LOSS_SERVICE_UUID), UUID.CHARACTERISTIC_ALERT_LEVEL_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        mKey = addCharacteristic(addService(UUID.CHARACTERISTIC_KEY_PRESS_SRV_UUID), UUID.CHARACTERISTIC_KEY_PRESS_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        BluetoothGattService moving = movingSensor ? addService(UUID.MOVING_SERVICE_UUID)
                : new BluetoothGattService(UUID.MOVING_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // bit 0x01 records movements, bit 0x02 is the moving alert
        mMovingEnable = addCharacteristic(moving, UUID.CHARACTERISTIC_MOVING_ENABLE_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0x01);
        mMovingNtf = addCharacteristic(moving, UUID.CHARACTERISTIC_MOVING_NTF_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        mMovingCmd = addCharacteristic(moving, UUID.CHARACTERISTIC_MOVING_CMD_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE);
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (characteristic == mVerify && !Arrays.equals(value, VERIFY_CODE)) {
            dropLink();
        } else if (characteristic == mLinkLoss && (value[0] == 3 || value[0] == 4)) {
            turnOff();
        } else if (characteristic == mMovingCmd && value[0] == 10) {
            sendMovingPage(value[2] & 0xFF);
        }
    }

    /** The tag is moved: recorded when recording is on, and told to the app. */
    public void move() {
        if ((mMovingEnable.getValue()[0] & 0x01) != 0) {
            mMoves.add(0, SystemClock.elapsedRealtime() / 1000);
        }
        notifyApp(mMovingNtf, 0, 1);
    }

    /** The link-loss alert level the app wrote last: 2 alerts on disconnect, 0 doesn't. */
    public int getLinkLossLevel() {
        return mLinkLoss.getValue()[0];
    }

    /** The moving setting the app wrote last (bit 0x01 record, bit 0x02 alert). */
    public int getMovingConfig() {
        return mMovingEnable.getValue()[0];
    }

    /**
     * Page reply {10, pages, page, count, count records of 4-byte little-endian seconds}. The
     * first record of page 0 is the device's time now, the movements follow newest first.
     */
    private void sendMovingPage(int page) {
        List<Long> records = new ArrayList<>();
        records.add(SystemClock.elapsedRealtime() / 1000);
        records.addAll(mMoves);
        int from = Math.min(page * RECORDS_PER_PAGE, records.size());
        int to = Math.min(from + RECORDS_PER_PAGE, records.size());
        int[] reply = new int[4 + 4 * (to - from)];
        reply[0] = 10;
        reply[1] = (records.size() + RECORDS_PER_PAGE - 1) / RECORDS_PER_PAGE;
        reply[2] = page;
        reply[3] = to - from;
        for (int i = from; i < to; i++) {
            long seconds = records.get(i);
            for (int b = 0; b < 4; b++) {
                reply[4 + 4 * (i - from) + b] = (int) (seconds >> (8 * b)) & 0xFF;
            }
        }
        notifyApp(mMovingNtf, reply);
    }
}
