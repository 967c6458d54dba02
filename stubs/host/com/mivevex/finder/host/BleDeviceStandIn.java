// Stand-in for a BLE device (the base of the tag and lock stand-ins), joined to the app through
// Robolectric's Bluetooth shadows: it advertises, accepts the app's GATT connections, holds its
// services and answers the app's writes. What the device sends (the connection, notifications, a
// dropped link) reaches the app when the main looper runs.
package com.mivevex.finder.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.mivevex.finder.service.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class BleDeviceStandIn {
    /**
     * Every scan result and every RSSI read report this same fixed strength, whereas a real
     * device's received signal strength varies with distance and surroundings.
     */
    private static final int RSSI = -50;
    private static final int KEY_LONG_PRESS = 2;
    private static final int KEY_CLICK = 8;

    protected final String mAddress;
    private final String mName;
    private final BluetoothDevice mDevice;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BluetoothGattService> mServices = new ArrayList<>();
    private final Set<BluetoothGattCharacteristic> mNotifying = new HashSet<>();
    private final BluetoothGattCharacteristic mAlertLevel;
    protected BluetoothGattCharacteristic mKey;
    private ScanResult mScanResult;
    private Link mLink;
    private boolean mInRange = true;
    private boolean mTurnedOff;

    protected BleDeviceStandIn(String address, String name) {
        mAddress = address;
        mName = name;
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(mDevice).setName(name);
        shadowOf(mDevice).setGattConnectionInterceptor(gatt -> {
            Link link = new Link(gatt);
            if (mInRange) {
                link.connect();
            }
        });
        mAlertLevel = addCharacteristic(addService(UUID.IMMEDIATE_ALERT_SERVICE_UUID),
                UUID.CHARACTERISTIC_ALERT_LEVEL_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        // The battery level is fixed at 90 and never changes, whereas a real device's Battery
        // Level characteristic reports its current charge as a percentage from 0 to 100.
        addCharacteristic(addService(UUID.BATTERY_SERVICE_UUID), UUID.CHARACTERISTIC_BATTERY_LEVEL_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ, 90);
    }

    /** Called when a link comes up. */
    protected void onConnected() {
    }

    /** Takes a write of the app's (value as written). */
    protected abstract void onWrite(BluetoothGattCharacteristic characteristic, byte[] value);

    /** Puts the advertisement (name, immediate alert service, manufacturer data 0x4D4B) in the scanner's results. */
    public void advertise() {
        if (mScanResult == null) {
            byte[] name = mName.getBytes(StandardCharsets.US_ASCII);
            ByteArrayOutputStream adv = new ByteArrayOutputStream();
            adv.write(new byte[] {2, 0x01, 0x06, 3, 0x03, 0x02, 0x18}, 0, 7);
            adv.write(name.length + 1);
            adv.write(0x09);
            adv.write(name, 0, name.length);
            // manufacturer 0x4D4B: flags (bit 0x02 clear: ready to pair), then the MAC
            adv.write(new byte[] {10, (byte) 0xFF, 0x4B, 0x4D, 0x00}, 0, 5);
            adv.write(macBytes(), 0, 6);
            mScanResult = new ScanResult(mDevice, ScanRecord.parseFromBytes(adv.toByteArray()), RSSI, 0);
        }
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(mScanResult);
        // The shadow reports results only when a scan starts; a scan already running hears the
        // advertisement a moment later, as over the air.
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            if (scan.scanCallback() != null && (scan.scanFilters().isEmpty()
                    || scan.scanFilters().stream().anyMatch(filter -> filter.matches(mScanResult)))) {
                mHandler.post(() -> scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, mScanResult));
            }
        }
    }

    public void pressButton() {
        notifyApp(mKey, KEY_CLICK);
    }

    public void longPressButton() {
        notifyApp(mKey, KEY_LONG_PRESS);
    }

    /** The link drops and new connections wait until comeBack(). */
    public void goOutOfRange() {
        mInRange = false;
        dropLink();
    }

    /** Back in range (and switched on): a connection the app still waits for goes through. */
    public void comeBack() {
        mInRange = true;
        mTurnedOff = false;
        List<BluetoothGatt> gatts = shadowOf(mDevice).getBluetoothGatts();
        BluetoothGattCallback last = gatts.isEmpty() ? null : shadowOf(gatts.get(gatts.size() - 1)).getGattCallback();
        if (last instanceof Link && last != mLink) {
            ((Link) last).connect();
        }
    }

    /** The immediate alert level the app wrote last: 2 rings, 0 is quiet. */
    public int getAlertLevel() {
        return mAlertLevel.getValue()[0];
    }

    public boolean isTurnedOff() {
        return mTurnedOff;
    }

    protected void turnOff() {
        mTurnedOff = true;
        mInRange = false;
    }

    protected void dropLink() {
        mHandler.post(() -> shadowOf(mDevice).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_DISCONNECTED));
    }

    /** Notifies the app, when it is connected and has enabled this characteristic's notifications. */
    protected void notifyApp(BluetoothGattCharacteristic characteristic, int... value) {
        byte[] bytes = new byte[value.length];
        for (int i = 0; i < value.length; i++) {
            bytes[i] = (byte) value[i];
        }
        mHandler.post(() -> {
            if (mLink != null && !mLink.mShadow.isClosed() && mNotifying.contains(characteristic)) {
                characteristic.setValue(bytes);
                mLink.mApp.onCharacteristicChanged(mLink.mGatt, characteristic, bytes);
            }
        });
    }

    protected BluetoothGattService addService(java.util.UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mServices.add(service);
        return service;
    }

    protected BluetoothGattCharacteristic addCharacteristic(BluetoothGattService service, java.util.UUID uuid,
            int properties, int... value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        byte[] bytes = new byte[value.length];
        for (int i = 0; i < value.length; i++) {
            bytes[i] = (byte) value[i];
        }
        characteristic.setValue(bytes);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    protected byte[] macBytes() {
        String[] parts = mAddress.split(":");
        byte[] mac = new byte[6];
        for (int i = 0; i < 6; i++) {
            mac[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return mac;
    }

    /** One GATT connection of the app's: sits between the app's callback and the shadow. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt mGatt;
        final ShadowBluetoothGatt mShadow;
        final BluetoothGattCallback mApp;

        Link(BluetoothGatt gatt) {
            mGatt = gatt;
            mShadow = shadowOf(gatt);
            mApp = mShadow.getGattCallback();
            mShadow.setGattCallback(this);
            mShadow.setRssi(RSSI);
            for (BluetoothGattService service : mServices) {
                mShadow.addDiscoverableService(service);
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        mShadow.allowCharacteristicNotification(characteristic);
                    }
                }
            }
        }

        void connect() {
            mHandler.post(() -> {
                if (mInRange && !mShadow.isClosed()) {
                    mShadow.notifyConnection(mAddress);
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mLink = this;
                mNotifying.clear();
                onConnected();
            } else if (mLink == this) {
                mLink = null;
            } else {
                return;
            }
            if (!mShadow.isClosed()) {
                mApp.onConnectionStateChange(gatt, status, newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mApp.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                byte[] value, int status) {
            mApp.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onWrite(characteristic, characteristic.getValue().clone());
            mApp.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                mNotifying.add(descriptor.getCharacteristic());
            } else {
                mNotifying.remove(descriptor.getCharacteristic());
            }
            mApp.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            mApp.onReadRemoteRssi(gatt, rssi, status);
        }
    }
}
