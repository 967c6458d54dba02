/*
 * Wraps Bluetooth LE scanning in one abstract class whose subclasses get throttled advertisement
 * results through onScanCallback and scan failures through onScanFailedCallback. The constructor
 * uses Utils.isLPhone to build either a BluetoothLeScanner callback or a legacy adapter
 * LeScanCallback, and every start, stop and timeout call branches the same way. A scan ends when a
 * delayed Handler message fires. A background non-pairing scan can also end through an
 * AlarmManager broadcast that is routed back into the same Handler. init must run before any
 * background scan, because it fetches the AlarmManager and registers the receiver; clear undoes
 * it.
 */
package com.mivevex.finder.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.mivevex.finder.service.BluetoothLeService.EUserScanMode;
import com.mivevex.finder.util.TrackLog;
import com.mivevex.finder.util.Utils;
import com.mivevex.finder.util.wheelview.AppBackgroundRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class TrackBleScanCallback {
    /**
     * 5*60*1000 = 300000 ms. Outside pairing scans, an address already reported in the current
     * scan is reported again only after this long. The map behind it is cleared at every start and
     * stop, so the limit only applies within one scan.
     */
    private static final int MIN_SCAN_RPT_INTERVAL = 5*60*1000;
    private long mLastStartScanTick = 0;
    private boolean mPairingScan = false;
    private boolean mInScanStatus = false;
    private long mLastEndScanTick = 0;
    private AlarmManager mAlarmManager = null;
    private String LOG_TAG = "Srv.ScanCallback.";

    public String ACTION_BACK_SCAN_TRACK_TIMEROUT = "com.mivevex.app.ACTION_BACK_SCAN_TRACK_TIMEROUT";
    private IntentFilter mIntentFilter = null;
    private boolean mIsAlarmTimerBackground;
    private BluetoothLeService.EUserScanMode mScanMode = BluetoothLeService.EUserScanMode.EScanBalanceMode;
    /**
     * Counts background scans that ran more than MAX_TIME_CORRECT past their period. It is reset
     * to 0 whenever a foreground or pairing scan starts.
     */
    private int mBackroundScanDeadNum = 0;
    /**
     * Each overrun lowers this by MIN_BACKGROUND_SCAN_DEC_STEP, and each background start
     * overwrites it with nMaxScanTime.
     */
    private int mAjustBackgroundScanTime = MAX_BACKGROUND_SCAN_TIMEOUT_MS;

    public static final int MSG_SCAN_TIMEOUT                = 700;
    public static final int MSG_SCAN_TIMEOUT_ALARM          = 701;
    public static final int TIMER_SCAN_PRIORITY_TICK        = 1000;
    public static final int MAX_BACKGROUND_SCAN_TIMEOUT_MS  = 15000;
    public static final int MIN_BACKGROUND_SCAN_DEC_STEP    = 2000;
    public static final int MAX_TIME_CORRECT                = 10000;
    public static final int MAX_SCAN_DEAD_NUMBER            = 3;
    private int mLastScanPeriod;
    private BluetoothAdapter mBleAdapter;

    /**
     * Returns false on isLPhone devices whatever the counter holds. On other devices it returns
     * true once MAX_SCAN_DEAD_NUMBER (3) overlong background scans have been counted since the
     * last foreground or pairing start.
     */
    public boolean backgroundScanNotAllowed() {
            if (Utils.isLPhone()) {
                    return false;
            }
            if (mBackroundScanDeadNum >= MAX_SCAN_DEAD_NUMBER) {
                    return true;
            }
            return false;
    }
    /**
     * Turns the alarm broadcast into MSG_SCAN_TIMEOUT_ALARM, so alarm timeouts run on the
     * Handler's thread the same way as the delayed message.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {  
        @Override  public void onReceive(Context context, Intent intent) {  
            if (ACTION_BACK_SCAN_TRACK_TIMEROUT.equals(intent.getAction())) {
                mCallbackHandler.sendEmptyMessage(MSG_SCAN_TIMEOUT_ALARM);
            }
        }  
    };
    private Context mParentContext;

    /**
     * A Handler built with the no-argument constructor binds to the Looper of the thread that
     * creates this object, and every timeout is handled there. Both cases end the scan. Each case
     * first removes the other timeout source, because handleBleScanTimeout stops the scan without
     * cancelling timers.
     */
    private Handler mCallbackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_SCAN_TIMEOUT:
                if (mIsAlarmTimerBackground) {
                    cancelBackgroundTimer(ACTION_BACK_SCAN_TRACK_TIMEROUT);
                }
                handleBleScanTimeout();
                break;
            case MSG_SCAN_TIMEOUT_ALARM:
                if (mIsAlarmTimerBackground) {
                    mCallbackHandler.removeMessages(MSG_SCAN_TIMEOUT);
                }
                handleBleScanTimeout();
                break;
            default:
                TrackLog.e(LOG_TAG, "Unknown message received");
                break;
            }
        }
    };

    /**
     * The scan name is appended to both the log tag and the alarm action, so several instances in
     * one process each register and cancel their own broadcast. Only the platform callback that
     * matches the later start and stop branch is created; the other stays null.
     */
    public TrackBleScanCallback(String strScanName, Context parentCtx) {
        LOG_TAG += strScanName;
        mParentContext = parentCtx;
        ACTION_BACK_SCAN_TRACK_TIMEROUT += strScanName;
        if (Utils.isLPhone()) {
            mNPhoneCallback = new NPhoneScancallback();
        }
        else {
            mOldPhoneCallback = new OldPhoneScancallback();
        }
    }
    abstract public void onScanCallback(String address, String name, int rssi, PairingTag eTag);
    abstract public void onScanFailedCallback(int error_code);

    /**
     * Hook called after each timeout-driven stop. The default does nothing.
     */
    protected void bleScanTimeoutInd() {

    }
    public boolean isScanning() {
        return mInScanStatus;
    }

    public void init() {
        // Must run before a background start, because startBackgroundTimer and
        // cancelBackgroundTimer use mAlarmManager.
        mAlarmManager = (AlarmManager) mParentContext.getSystemService(Context.ALARM_SERVICE);  
        mIntentFilter = new IntentFilter(ACTION_BACK_SCAN_TRACK_TIMEROUT);  
        // Only senders holding the app's signature permission (its own alarms) reach the receiver.
        mParentContext.registerReceiver(mReceiver, mIntentFilter, BluetoothLeService.BROADCAST_PERMISSION, null);
    }

    /**
     * Stops any running scan and cancels its timers. It unregisters the receiver only if init
     * registered it (mIntentFilter non-null), then nulls the filter so a repeated clear skips the
     * unregister.
     */
    public void clear() {
        if (isScanning()) {
            stopBleScan();
        }
        if (mIntentFilter != null) {
            mParentContext.unregisterReceiver(mReceiver);
            mIntentFilter = null;
        }
    }

    public boolean startPairingScan(BluetoothAdapter bleAdapter, int nMaxScanTime, BluetoothLeService.EUserScanMode eScanMode) {
        if (Utils.isLPhone()) {
            return startNPhoneBleScan(bleAdapter, nMaxScanTime, true, eScanMode);
        }
        else {
            return startOldBleScan(bleAdapter, nMaxScanTime, true);
        }
    }
    public boolean startUserScan(BluetoothAdapter bleAdapter, int nMaxScanTime, BluetoothLeService.EUserScanMode eScanMode) {
        if (Utils.isLPhone()) {
            return startNPhoneBleScan(bleAdapter, nMaxScanTime, false, eScanMode);
        }
        else {
            return startOldBleScan(bleAdapter, nMaxScanTime, false);
        }
    }

    /**
     * Reached only from the Handler, which has already removed the other timeout source, so the
     * stop here passes false and leaves the timers alone.
     */
    private void handleBleScanTimeout() {
        if (Utils.isLPhone()) {
            stopNPhoneBleScan(false, true);
        }
        else {
            stopBleScan(false);
        }
        bleScanTimeoutInd();
    }

    public void stopBleScan() {
        if (Utils.isLPhone()) {
            stopNPhoneBleScan(true, true);
        }
        else {
            stopBleScan(true);
        }
    }

    @TargetApi(18)
    public boolean startOldBleScan(BluetoothAdapter bleAdapter, int nMaxScanTime, boolean bParingScan) {
        // The adapter is stored so the stop path can use it later.
        mBleAdapter = bleAdapter;

        if (!mBleAdapter.isEnabled()) {
            TrackLog.e(LOG_TAG, "Ble is not enable, start scan failed");
            return false;
        }
        // A second start while a scan is running returns true without restarting or resetting its
        // timers.
        if (mInScanStatus) {
            TrackLog.e(LOG_TAG, String.format("last ble scan is not stoped, used time:%d", getCurrScaningTime()));
            return true;
        }
        Boolean isBackground = AppBackgroundRecord.shareInstance(mParentContext).isAppInBackGround();
        boolean bStartScanRslt = false;

        // On API 18 exactly the scan is unfiltered; on any other level the adapter filters by
        // UUID.IMMEDIATE_ALERT_SERVICE_UUID.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bStartScanRslt = mBleAdapter.startLeScan(mOldPhoneCallback);
        }
        else {
            java.util.UUID[] trackUUID = {UUID.IMMEDIATE_ALERT_SERVICE_UUID};
            bStartScanRslt = mBleAdapter.startLeScan(trackUUID, mOldPhoneCallback);
        }

        if (bStartScanRslt) {
            mScanMode = EUserScanMode.EScanOldMode;
            mInScanStatus = true;
            mScanedMacAddressMaps.clear();
            long currScanTime = System.currentTimeMillis();
            TrackLog.v(LOG_TAG, String.format("startBleScan success, scan interval:%d, timeout:%d:, background:%s", 
                currScanTime-mLastEndScanTick, nMaxScanTime, isBackground.toString()));
            mLastStartScanTick = currScanTime;
            mPairingScan = bParingScan;
            //send msg to indicate scan finish
            if (isBackground && !bParingScan) {
                mIsAlarmTimerBackground = true;
                startBackgroundTimer(ACTION_BACK_SCAN_TRACK_TIMEROUT, nMaxScanTime);
                mAjustBackgroundScanTime = nMaxScanTime;
                mCallbackHandler.sendEmptyMessageDelayed(MSG_SCAN_TIMEOUT, mAjustBackgroundScanTime - TIMER_SCAN_PRIORITY_TICK);
                mLastScanPeriod = mAjustBackgroundScanTime;
            }
            else {
                mIsAlarmTimerBackground = false;
                mCallbackHandler.sendEmptyMessageDelayed(MSG_SCAN_TIMEOUT, nMaxScanTime);
                mBackroundScanDeadNum = 0;
                mLastScanPeriod = nMaxScanTime;
            }
        }
        else {
            // A failed start leaves mInScanStatus false and sets no timers, so nothing later tries
            // to stop this scan.
            TrackLog.e(LOG_TAG, "startBleScan failed");
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mBleAdapter.stopLeScan(mOldPhoneCallback);
            }
            else {
                mBleAdapter.stopLeScan(mOldPhoneCallback);
            }
            return false;
        }

        return true;
    }

    public EUserScanMode getScanMode() {
        return mScanMode;
    }

    @TargetApi(21)
    public boolean startNPhoneBleScan(BluetoothAdapter bleAdapter, int nMaxScanTime, boolean bParingScan, EUserScanMode scanMode) {
        mBleAdapter = bleAdapter;
        if (!mBleAdapter.isEnabled()) {
            TrackLog.e(LOG_TAG, "N " + "Ble is not enable, start scan failed");
            return false;
        }
        if (mInScanStatus) {
            TrackLog.e(LOG_TAG, String.format("N last ble scan is not stoped, used time:%d", getCurrScaningTime()));
            return true;
        }

        Boolean isBackground = AppBackgroundRecord.shareInstance(mParentContext).isAppInBackGround();
        // One filter, on the service UUID, so the scanner delivers only advertisements that carry
        // it.
        List<ScanFilter> filters = new ArrayList<ScanFilter>(2);
        ScanFilter.Builder builder = new ScanFilter.Builder();
        builder.setServiceUuid(UUID.PARCE_UUID_IMMEDIATE_ALERT_SERVICE);
        filters.add(builder.build());

        mScanMode = scanMode;
        ScanSettings.Builder setsBuild = null;
        if (scanMode == EUserScanMode.EScanLowLatencyMode) {
            setsBuild = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        }
        else if (scanMode == EUserScanMode.EScanLowPowerMode) {
            setsBuild = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
        }
        else {
            setsBuild = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED);
        }
        if (Utils.isSamsungPhone() && null != setsBuild) {
        }
        BluetoothLeScanner scaner = mBleAdapter.getBluetoothLeScanner();
        scaner.startScan(filters, setsBuild.build(), mNPhoneCallback);

        mScanedMacAddressMaps.clear();
        mInScanStatus = true;
        long currScanTime = System.currentTimeMillis();
        TrackLog.v(LOG_TAG, String.format("N startBleScan success, scan interval:%d, timeout:%d:, background:%s, mode:%s", 
            currScanTime - mLastEndScanTick, nMaxScanTime, isBackground.toString(), scanMode.toString()));

        mLastStartScanTick = currScanTime;
        mPairingScan = bParingScan;
        // Same timer split as the legacy start: the alarm fires at nMaxScanTime and the Handler
        // message TIMER_SCAN_PRIORITY_TICK earlier.
        if (isBackground && !bParingScan) {
            mIsAlarmTimerBackground = true;
            startBackgroundTimer(ACTION_BACK_SCAN_TRACK_TIMEROUT, nMaxScanTime);
            mAjustBackgroundScanTime = nMaxScanTime;
            mCallbackHandler.sendEmptyMessageDelayed(MSG_SCAN_TIMEOUT, mAjustBackgroundScanTime - TIMER_SCAN_PRIORITY_TICK);
            mLastScanPeriod = mAjustBackgroundScanTime;
        }
        else {
            mIsAlarmTimerBackground = false;
            mCallbackHandler.sendEmptyMessageDelayed(MSG_SCAN_TIMEOUT, nMaxScanTime);
            mBackroundScanDeadNum = 0;
            mLastScanPeriod = nMaxScanTime;
        }

        return true;
    }
    /**
     * Request code 0 plus the instance's action string identify the PendingIntent.
     * cancelBackgroundTimer builds an equal one so AlarmManager.cancel matches it, and setting the
     * alarm again replaces the earlier one rather than adding a second.
     */
    public void startBackgroundTimer(String strTimerName, int timePeriod) {
        PendingIntent timerIntent = PendingIntent.getBroadcast(mParentContext, 0, new Intent(strTimerName), 0);
        mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timePeriod, timerIntent);
    }

    /**
     * When bNeedStopTimer is false, the caller has already dealt with the timers. Stopping a scan
     * that is not running only logs.
     */
    private void stopBleScan(boolean bNeedStopTimer) {
        if (!mInScanStatus) {
            TrackLog.e(LOG_TAG, "L stopBleScan failed, ble scan is not start.");
            return;
        }
        long lastScaningTime = getCurrScaningTime();
        TrackLog.v(LOG_TAG, String.format("stopBleScan, scan use (%d) tick(background:%b)", 
            lastScaningTime, mIsAlarmTimerBackground));
        // A background scan counts as an overrun when it lasted more than its period plus 10000
        // ms. For example, with a period of 15000, a scan stopped after 26000 ms increments the
        // counter and lowers mAjustBackgroundScanTime by 2000.
        if (mIsAlarmTimerBackground && lastScaningTime > mLastScanPeriod + MAX_TIME_CORRECT) {
            mBackroundScanDeadNum++;
            mAjustBackgroundScanTime = mAjustBackgroundScanTime - MIN_BACKGROUND_SCAN_DEC_STEP;
            TrackLog.e(LOG_TAG, "L stopBleScan in background detected scan too long:" + lastScaningTime);
        }
        if (bNeedStopTimer) {
            if (mIsAlarmTimerBackground) {
                cancelBackgroundTimer(ACTION_BACK_SCAN_TRACK_TIMEROUT);
            }
            mCallbackHandler.removeMessages(MSG_SCAN_TIMEOUT);
        }
        mLastEndScanTick = System.currentTimeMillis();
        // On API 18 the legacy stop is called only while the adapter is enabled; on other levels
        // it is called unconditionally.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (mBleAdapter.isEnabled()) {
                mBleAdapter.stopLeScan(mOldPhoneCallback);
            }
        }
        else {
            mBleAdapter.stopLeScan(mOldPhoneCallback);
        }
        // Clearing the map and the flag last means getCurrScaningTime above still measured the
        // scan that just ended.
        mScanedMacAddressMaps.clear();
        mInScanStatus = false;
    }
    @TargetApi(21)
    private void stopNPhoneBleScan(boolean bNeedStopTimer, boolean bStartRslt) {
        if (!mInScanStatus) {
            TrackLog.e(LOG_TAG, "N stopBleScan failed, ble scan is not start.");
            return;
        }

        long lastScaningTime = getCurrScaningTime();
        TrackLog.v(LOG_TAG, String.format("N stopBleScan, scan use (%d) tick(background:%b)", 
            lastScaningTime, mIsAlarmTimerBackground));
        if (mIsAlarmTimerBackground && lastScaningTime > mLastScanPeriod + MAX_TIME_CORRECT) {
            mBackroundScanDeadNum++;
            mAjustBackgroundScanTime = mAjustBackgroundScanTime - MIN_BACKGROUND_SCAN_DEC_STEP;
            TrackLog.e(LOG_TAG, "N stopBleScan in background detected scan too long:" + lastScaningTime);
        }
        if (bNeedStopTimer) {
            if (mIsAlarmTimerBackground) {
                cancelBackgroundTimer(ACTION_BACK_SCAN_TRACK_TIMEROUT);
            }
            mCallbackHandler.removeMessages(MSG_SCAN_TIMEOUT);
        }
        mLastEndScanTick = System.currentTimeMillis();
        if (bStartRslt) {
            BluetoothLeScanner scaner = mBleAdapter.getBluetoothLeScanner();
            if (null != scaner) {
                scaner.stopScan(mNPhoneCallback);
            }
        }
        mScanedMacAddressMaps.clear();
        mInScanStatus = false;
    }
    private void cancelBackgroundTimer(String strTimerName) {
        PendingIntent timerIntent = PendingIntent.getBroadcast(mParentContext, 0, new Intent(strTimerName), 0);
        mAlarmManager.cancel(timerIntent);
    }

    /**
     * Returns 0 when no scan is running, so overrun checks and log lines cannot use a stale start
     * tick.
     */
    public long getCurrScaningTime() {
        if (!mInScanStatus) {
            return 0;
        }
        return System.currentTimeMillis() - mLastStartScanTick;
    }
    public long getLastScaningEndTime() {
        return mLastEndScanTick;
    }
    public long getLastScanStartTime() {
        return mLastStartScanTick;
    }
    /**
     * A polling check separate from the timers. It is true only while scanning and only when the
     * elapsed time is strictly greater than nMaxScanTime.
     */
    public boolean checkScanTimeout(int nMaxScanTime) {
        boolean bTimeout = false;
        if (mInScanStatus) {
            long currTime = System.currentTimeMillis();
            if (currTime - mLastStartScanTick > nMaxScanTime) {
                bTimeout = true;
            }
        }
        return bTimeout;
    }
    /**
     * NO_PAIRING_TAG means no matching manufacturer data was found. Otherwise, bit 0x02 of the
     * flag byte set gives PAIRING_TAG_FALSE and clear gives PAIRING_TAG_TRUE.
     */
    public enum PairingTag{NO_PAIRING_TAG, PAIRING_TAG_TRUE, PAIRING_TAG_FALSE};

    @TargetApi(21)
    private class NPhoneScancallback extends ScanCallback {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Match-lost events carry no new sighting and are ignored.
            if (callbackType == ScanSettings.CALLBACK_TYPE_MATCH_LOST) {
                return;
            }

            BluetoothDevice device = result.getDevice();
            ScanRecord scanRecord = result.getScanRecord();
            if (null == device || null == scanRecord)
            {
                return;
            }

            // If manufacturer data for this id is absent, the result is still reported with
            // NO_PAIRING_TAG. If it is present but shorter than 7 bytes, the result is dropped.
            byte[] manuData = scanRecord.getManufacturerSpecificData(0x4D4B);
            PairingTag pairTag = PairingTag.NO_PAIRING_TAG;
            String strDevMacAddress = device.getAddress();

            if (null != manuData) {
                if (manuData.length < 7) {
                    return ;
                }
                // For example, a first byte of 0x03 has 0x02 set and gives PAIRING_TAG_FALSE,
                // while 0x01 gives PAIRING_TAG_TRUE.
                if ((manuData[0] & 0x02) > 0) {
                    pairTag = PairingTag.PAIRING_TAG_FALSE;
                }
                else {
                    pairTag = PairingTag.PAIRING_TAG_TRUE;
                }
            }

            // Pairing scans report every result. Otherwise an address is reported on first
            // sighting and then at most once per MIN_SCAN_RPT_INTERVAL. The timestamp is updated
            // only when a report is made.
            Long currScanTick = System.currentTimeMillis();
            Long lastScanTick = mScanedMacAddressMaps.get(strDevMacAddress);
            if (mPairingScan || null == lastScanTick || currScanTick - lastScanTick >= MIN_SCAN_RPT_INTERVAL) {
                mScanedMacAddressMaps.put(strDevMacAddress, currScanTick);
                onScanCallback(strDevMacAddress, scanRecord.getDeviceName(), result.getRssi(), pairTag);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            if (results.size() > 0) {
                for(ScanResult rslt : results){
                    // onScanResult compares callbackType only against CALLBACK_TYPE_MATCH_LOST, so
                    // each batch entry passes through the same parsing and throttling as a single
                    // result.
                    onScanResult(10, rslt);
                }
            }
            else {
                TrackLog.v(LOG_TAG, "Start N scan found 0 result");
            }
            return ;
        }

        @Override
        public void onScanFailed(int errorCode) {
            TrackLog.e(LOG_TAG, "Start N scan failed:" + errorCode);
            // Scan state is reset before the subclass is notified. Without that, a restart from
            // onScanFailedCallback would find mInScanStatus still true and return without
            // scanning.
            stopNPhoneBleScan(true, true);
            onScanFailedCallback(errorCode);
        }
    }
    private BluetoothAdapter.LeScanCallback mOldPhoneCallback = null;
    private ScanCallback mNPhoneCallback = null;
    /**
     * Shared by both callback classes and cleared at every start and stop, so throttling never
     * carries over between scans.
     */
    private HashMap<String, Long> mScanedMacAddressMaps = new HashMap<String, Long>(10);

    private class OldPhoneScancallback implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            PairingTag pairTag = PairingTag.NO_PAIRING_TAG;
            String strDevMacAddress = device.getAddress();
            // The legacy path reads raw advertisement bytes. It needs a length over 17 and two
            // fixed marker bytes at indexes 9 and 10, and uses index 11 as the flag byte. Records
            // that do not match are still reported, with NO_PAIRING_TAG.
            if (scanRecord.length > 17 && scanRecord[9] == 0x4B && scanRecord[10] == 0x4D) {
                if ((scanRecord[11] & 0x02) > 0) {
                    pairTag = PairingTag.PAIRING_TAG_FALSE;
                }
                else {
                    pairTag = PairingTag.PAIRING_TAG_TRUE;
                }
            }

            Long currScanTick = System.currentTimeMillis();
            Long lastScanTick = mScanedMacAddressMaps.get(strDevMacAddress);
            // Same per-address throttle as the newer callback, using the legacy callback's own
            // rssi and the device's name.
            if (mPairingScan || null == lastScanTick || currScanTick - lastScanTick >= MIN_SCAN_RPT_INTERVAL) {
                mScanedMacAddressMaps.put(strDevMacAddress, currScanTick);
                onScanCallback(strDevMacAddress, device.getName(), rssi, pairTag);
            }
        }

    }
}
