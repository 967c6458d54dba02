/*
 * Runs a long-lived background service that keeps one BLE activity at a time, tracked in
 * mCentralConnStatus: pairing scans and connections for new devices, scans and connections for the
 * user's own tracks, or idle. Scan callbacks, TIBLEPerperal connection changes, broadcasts and
 * timers are posted as messages to SrvMsgHandler, whose handlers move that state through
 * updateCentralState. repeatTimerCallback re-posts MSG_BKG_CALL_TIMER to itself and on each tick
 * checks for stuck states, queries the cloud for tracks declared lost, checks sync, and starts
 * rescans. Owned tracks seen in a scan are queued in mUserWaitConnMacList and connected one after
 * another, while unknown tracks are collected, located once and uploaded on a worker thread.
 * initUserTracksInfo must have run before the scan callbacks and central state exist, and
 * clearUserTracksInfo undoes it on logout or destroy.
 */
package com.mivevex.finder.service;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.mivevex.finder.R;
import com.mivevex.finder.TrackRApplication;
import com.mivevex.finder.activity.FoundByOthersActivity;
import com.mivevex.finder.activity.MainActivity;
import com.mivevex.finder.model.TrackR;
import com.mivevex.finder.network.Command;
import com.mivevex.finder.network.FetchLostLocationCommand;
import com.mivevex.finder.network.ReportUnkownTrackLocationCommand;
import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.receiver.Receiver;
import com.mivevex.finder.service.TIBLEPerperal.ConnectStatusChg;
import com.mivevex.finder.service.TIBLEPerperal.EConnChgReason;
import com.mivevex.finder.service.TrackBleScanCallback.PairingTag;
import com.mivevex.finder.util.TrackLog;
import com.mivevex.finder.util.Utils;
import com.mivevex.finder.util.wheelview.AppBackgroundRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * <pre>
 * Service for managing connection and data communication with a GATT server
 * hosted on a given Bluetooth LE device.
 * 
 * 1) For iTrack which not belong to the User, it uploads the iTrack's location to cloud.
 * 2) For iTrack who belong to the User, it will try to maintain their connection status and if the iTrack's is disconnected, it will send Disconnect Delay Alert notification to user
 * 3) For iTag that is using by User, it offers a interface for user to control them.like startRing/StopRing
 * <pre>
 */

public class BluetoothLeService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener{
    private final static String LOG_TAG = "Srv.BlueSrv";
    /**
     * Schedules the one-shot disconnect-alert alarm and cancels the repeat alarm;
     * stopRepeatAlarmTimer fetches it itself if it is still null.
     */
    private AlarmManager mAlarmManager;
    private PrefsManager mPrefsManager;
    private IntentFilter mIntentFilter;
    private NotificationManager mNotificationManager;
    private BluetoothAdapter mBluetoothAdapter;
    public AssetManager mAssetManager;
    
    
    private static final int  ONGOING_NOTIFICATION = 1; 	//The Notification ID used by this service     
    /**
     * A notify with an ID already showing replaces the earlier notification, so each ID below
     * keeps one notification of its kind; connected and disconnected hints both use
     * NOTIFICATION_ID_TRACK_DISCONNECTED and so overwrite each other.
     */
    public final static int  NOTIFICATION_ID_TRACK_FOUND_BY_OTHERS = 2;
    public final static int  NOTIFICATION_ID_TRACK_DISCONNECTED = 3;
    public final static int  NOTIFICATION_ID_TRACK_KEYPRESS = 4;
    public final static int  NOTIFICATION_ID_TRACK_MOVED = 5;     
    /**
     * Delay of the background disconnect alert: the alarm fires after 3000 ms and the backup
     * handler message after 3300 ms, see addBackgroundDisconnAlertTimer.
     */
    private final static int TRACK_ALERT_DELAY_TIME_MS = 3000; // 3 Seconds
    /**
     * The L_ timings are copied into the m... fields by chgParaToContinueScan(true) when
     * Utils.isLPhone() is true; they give long scans (10 min foreground, 2 h background) with long
     * gaps between them.
     */
    private final static int L_MAX_USER_SCAN_TIME_MS = 600 * 1000; // 600 seconds
    private final static int L_MAX_USER_BACK_SCAN_TIME_MS = 7200 * 1000; // 7200 seconds
    private final static int L_NOT_CONN_SRV_FOR_SCAN_TIMER_PERIOD = 120 * 1000; // 120 seconds
    private final static int L_NOT_CONN_SRV_BAK_SCAN_TIMER_PERIOD = 3600 * 1000; // 3600 seconds
    private final static int L_MAX_BLUETOOTH_SCAN_ACTION_TIME_MS = 20 * 60 * 1000;  //20 minutes.
    /**
     * The O_ timings are the default field values and are used when Utils.isLPhone() is false:
     * short scans of 13 s foreground and 9 s background, repeated every 30 s or 50 s while a track
     * is disconnected.
     */
    private final static int O_MAX_USER_SCAN_TIME_MS = 13 * 1000; // 13 seconds
    private final static int O_MAX_USER_BACK_SCAN_TIME_MS = 9 * 1000; // 9 seconds    
    private final static int O_NOT_CONN_SRV_FOR_SCAN_TIMER_PERIOD = 30 * 1000; // 30 seconds
    private final static int O_NOT_CONN_SRV_BAK_SCAN_TIMER_PERIOD = 50 * 1000; // 50 seconds
    /**
     * Initial value of mBlueScanDeadMS; in the non-L branch chgParaToContinueScan sets
     * MAX_CONN_DEAD_ACTION_TIMEOUT instead, which is also 90 s.
     */
    private final static int O_MAX_BLUETOOTH_SCAN_ACTION_TIME_MS = 90 * 1000; // 90 seconds
    /**
     * Minimum gap before the same unknown MAC is reported again, chosen in addTrackToUnknownList:
     * 5 min with the app in foreground, 40 min (next constant) in background.
     */
    public final static int MIN_SAME_TRACK_UPLOAD_FR_INTERVAL_MS = 300 * 1000; // 300 seconds    
    public final static int MIN_SAME_TRACK_UPLOAD_BK_INTERVAL_MS = 2400 * 1000; // 2400 seconds    
    /**
     * repeatTimerCallback enters power save mode when the app is in background and the last
     * interaction is more than 2 min old.
     */
    private final static int MIN_INTERATIVE_TIME_4_BACKGROUND = 2 * 60 * 1000;  //2 minutes.
    private final static int MIN_INTERATIVE_TIME_4_FORGROUND = 40 * 60 * 1000;  //40 minutes.
    /**
     * getNextDisconnTrack only returns a track whose last connection attempt started more than 3
     * min ago, so background reconnects to one track are spaced at least that far apart.
     */
    public final static int MIN_INTERVAL_RECONN_BACKGROUND = 3 * 60 * 1000;  //3 minutes
    /**
     * handleConnPairedTrack treats a track as already connected only while its connected time is
     * under 2 min; a track connected longer than that goes on to the connect branch.
     */
    public final static int MIN_CONNECTED_STABLE_TIME = 2 * 60 * 1000;  // Waiting the connection to be stable, 120 seconds
    /**
     * onUserInteraction starts a rescan only if the last user scan began more than 60 s ago, so
     * rapid taps do not restart the scan over and over.
     */
    private final static int MIN_INTERFANCE_RESCAN_DISCONN_TIME_MS = 60 * 1000; // 60 seconds
    
    
    /**
     * QuyLostTrackTimer uses 40 min in power save mode and 5 min otherwise as the gap between
     * cloud queries for tracks declared lost.
     */
    private final static int MAX_POWER_SAVE_MODE_QUY_DECLARE_INTERVAL = 40 * 60 * 1000; //Check for declare lost tracks' location time interval
    private final static int MAX_NOPOWER_SAVE_MODE_QUY_DECLARE_INTERVAL = 5 * 60 * 1000; //Check for declare lost tracks' location time interval
    /**
     * checkDataChgNeedSyncToSrv starts NetworkSyncService at most once per 2 h, and only if some
     * track is not yet synced.
     */
    private final static int MAX_CHECK_SYNC_PERIOD_MS = 120 * 60 * 1000; //Check for auto sync to serve interval
    /**
     * Location timeout for a disconnected track (startDisconnLocation); the next constant is the
     * timeout for locating unknown tracks before upload.
     */
    private final static int MAX_LOCATION_TIMEOUT_MS = 30 * 1000; // 30 seconds.  wait location message for geocoder 
    private final static int MAX_LOCATION_UNKNOWN_TIMEOUT_MS = 30 * 1000; //30 seconds.    scan an unknown tracks location wait timeout time
    /**
     * Length of the scan-failure window: peroidCheckCenteralBlueError resets the failure count
     * whenever more than 15 min have passed since mLastErrorStatTime.
     */
    private static final int MAX_ERR_STATE_PEROID = 15 * 60 * 1000; //15 minutes.
    /**
     * checkBlueSrvActionError forces the central state back to idle when a pairing or track
     * connection has stayed in a connecting state longer than this.
     */
    private final static int MAX_BLUETOOTH_CONN_ACTION_TIME_MS = 120 * 1000; // 120 seconds
    private final static int MAX_BLUETOOTH_PAIR_SCAN_ACTION_TIME_MS = 90 * 1000; // 90 seconds
    /**
     * A track still connecting after 90 s gets a forced ETrackConnTimeout from
     * checkConnDeadTracks; the same value bounds a low-latency user scan in non-L mode.
     */
    public final static int MAX_CONN_DEAD_ACTION_TIMEOUT = 90 * 1000; // 90 seconds
    /**
     * sendRescanMessage uses this as the scan length when the app is in foreground and the next
     * field when it is in background; both are overwritten by chgParaToContinueScan.
     */
    private  int mMaxUserForScanTimeMS = O_MAX_USER_SCAN_TIME_MS; //Max Start time to scan for user own devices
    private  int mMaxUserBackScanTimeMS = O_MAX_USER_BACK_SCAN_TIME_MS; //Max Start time to scan in background for user tracks
    /**
     * repeatTimerCallback ignores calls that come within 10 s of the last accepted one, whether
     * they come from the timer message or from onStartCommand.
     */
    public final static int MIN_REPEAT_CALL_TIMER = 10000; //Minimum time before call repeal timer 
    /**
     * Delay of MSG_BIND_TIMEOUT, posted when a pairing scan starts and again when a pairing
     * connection starts; when it fires, clear4PairingResource ends pairing.
     */
    public final static int MAX_BIND_TIMEOUT_PERIOD = 30 * 1000; //30 seconds for handle timeout in Bind function , in case of noting happened in connection.
    public final static int MAX_BIND_CONN_TIMEOUT_PERIOD = 30 * 1000; // 30 seconds
    /**
     * After the first owned track is queued in a scan, connecting waits 5 s so that other
     * disconnected tracks can be queued too, unless every disconnected track has already been
     * seen.
     */
    public final static int USER_CONN_AFTER_SCAN_MS = 5000;  //Delay time after scan complete, to start connect to scanned devices
    /**
     * Wait before connecting to the first pairing candidate whose pairing tag is not
     * PAIRING_TAG_TRUE; a TRUE tag waits only 300 ms. Candidates found during the wait compete by
     * RSSI.
     */
    public final static int BIND_CONN_AFTER_SCAN_MS = 5000;  //Delay time after scan complete, to start connect to scanned devices
    /**
     * Connect limit for a pairing device, used for the first connect and for quick reconnects in
     * handlePairingConnTimeoutOrErr.
     */
    public final static int MAX_BIND_CONN_TIME = 20 * 1000; // 20 seconds
    public final static int MAX_BIND_SCAN_TIMEOUT_MS = 25 * 1000; // 25 seconds for BLE scan timeout for Bind function
    public final static int MAX_MANUAL_SCAN_MS = 25 * 1000; // 25 seconds
    /**
     * Used twice in handleConnPairedTrack: as the connect limit passed to startConnect, and as the
     * age after which a track still connecting is treated as stuck and connected again.
     */
    public final static int MAX_USER_CONN_TIME = 15 * 1000; // 15 seconds
    /**
     * Limit for a quick reconnect; QUICK_RECONN_DELAY_MS is the pause before it starts.
     */
    public final static int MAX_QUICK_RECONNECT_TIME = 12 * 1000; // 12 seconds
    public final static int QUICK_RECONN_DELAY_MS = 200;
    /**
     * startInitTracksReConnect staggers reconnects by this step: three eligible tracks start after
     * 0, 5000 and 10000 ms.
     */
    public final static int INIT_CONN_INC_TICK_STEP = 5000;
    /**
     * Pairing accepts a device only when it is near: RSSI must be at least -55 dBm, or -80 dBm for
     * a device named "iLck3". Example: a device at -60 dBm is rejected unless it has that name.
     */
    public final static int MIN_RSSI_PAIR_ACCEPTABLE = -55;
    public final static int MIN_RSSI_PAIR_ILCK3_ACCEPTABLE = -80;
    private final static int MIN_RSSI_VALUE = -200;

    /**
     * Gap between periodic scans while some owned track is disconnected, read by
     * checkPeriodTrackScan; the next field is used instead in power save mode.
     */
    private  int mNotConnSrvForScanTimePeriod = O_NOT_CONN_SRV_FOR_SCAN_TIMER_PERIOD;  //check for starting scan action.
    private  int mNotConnSrvbackScanTimePeriod = O_NOT_CONN_SRV_BAK_SCAN_TIMER_PERIOD; //Start scan action , when start after the user Interaction.
    /**
     * Low-latency user scans running longer than this are stopped by checkBlueSrvActionError.
     */
    private int mBlueScanDeadMS = O_MAX_BLUETOOTH_SCAN_ACTION_TIME_MS;  // Bluetooth scan dead time     
    
    /**
     * Default delay before a queued rescan message is handled; most rescan requests in this
     * service use it.
     */
    private  static int USER_TRACK_RESCAN_DELAY = 2000;  //2 Seconds    
    /**
     * Added to the repeat period on each power-save tick by startRepeatCallbackTimerInc, so the
     * period grows from 45 s by 4 s at a time up to SLOW_SRV_TIMER_PERIOD.
     */
    private static int BACKGROUND_SCAN_PERIOD_DEC_STEP = 4000;  //4 second
    /**
     * Repeat timer period outside power save mode; repeatTimerCallback posts its next tick after
     * period + 1 s, so 46 s here.
     */
    private static int FAST_SRV_TIMER_PERIOD =  45 * 1000; // 45 Seconds
    private static int SLOW_SRV_TIMER_PERIOD = 150 * 1000; //150 seconds
    /**
     * Gaps between periodic scans when every owned track is connected: 90 s normally, 10 min (next
     * constant) in power save mode; such scans look for unknown tracks and reconnect chances.
     */
    private static int ALL_CONN_SRV_FOR_SCAN_TIMER_PERIOD = 90 * 1000; // 90 seconds
    private static int ALL_CONN_SRV_BAK_SCAN_TIMER_PERIOD = 600 * 1000; // 600 seconds
    
    //Msg id used in handler
    public static final int MSG_DISCONN_DELAY_ALERT = 230; //
    /**
     * Self-scheduling tick: each repeatTimerCallback removes and re-posts it, so at most one is
     * queued.
     */
    public static final int MSG_BKG_CALL_TIMER = 	    240; //
    /**
     * When handled, starts staggered reconnects of all idle owned tracks through
     * startInitTracksReConnect.
     */
    public static final int MSG_START_INIT_RECONNECT = 241;
    public static final int MSG_USER_TRACK_RESCAN = 	    242; //
    
    /**
     * The message IDs in this block must differ from each other, because SrvMsgHandler dispatches
     * on msg.what alone.
     */
    public static final int  MSG_BIND_START_SCAN_LOCKER = 251; //Start BLE scan for pairing
    public static final int  MSG_BIND_START_SCAN_TRACKER = 201; //Start BLE scan for pairing
    public static final int  MSG_BIND_TIMEOUT = 202; //
    public static final int  MSG_BIND_START_CONN_TRACK = 203; //
    public static final int  MSG_BIND_TRACK_CONN_CHG = 204; //
    public static final int  MSG_BIND_SCAN_FAILED = 205; //
    public static final int  MSG_USER_START_CONN_TRACK = 212;       // Start connecting to the next user track waiting in the list
    public static final int  MSG_USER_TRACK_CONN_CHG = 213;       // The device connection status has been changed.     
    public static final int  MSG_USER_STOP_SCAN = 214;       //Stop the existed BLE scan
    
    /**
     * Posted 5 s after an unknown track is seen, and each new sighting removes the pending one
     * first, so it fires once after sightings stop coming.
     */
    public static final int  MSG_FOUND_UNKNOWN_TRACK = 220; //
    public static final int  MSG_BLUE_SRV_CHANGE = 221; //
    public static final int  MSG_TRACK_FOUND_BY_OTHER = 222;
         
    
    //Action in boradcast 
    public static final String ACTION_NEED_RESTART_DEAD_BLUETOOTH = "com.mivevex.app.ACTION_NEED_RESTART_DEAD_BLUETOOTH";
    /**
     * Action of the one-shot wake-up alarm set in addBackgroundDisconnAlertTimer; its receiver
     * branch and MSG_DISCONN_DELAY_ALERT each cancel the other, so whichever comes first raises
     * the alert.
     */
    private static final String ACTION_DISCONN_DELAY_ALERT = "com.mivevex.app.ACTION_DISCONN_DELAY_ALERT";
    public final static String ACTION_TRACK_CONN_STATUS_CHG = "com.mivevex.bluetooth.le.MSG_TRACK_CONN_STATUS_CHG";
    public final static String ACTION_DEVICE_MOVE_DETECTED = "com.mivevex.bluetooth.le.ACTION_DEVICE_MOVE_DETECTED";
    public final static String ACTION_DEVICE_CLICKED = "com.mivevex.bluetooth.le.ACTION_DEVICE_CLICKED";
    public final static String ACTION_LOCK_CAUSE_ACK_CHG = "ACTION_LOCK_CAUSE_ACK_CHG";    
    public final static String ACTION_TRACK_CONN_AUTH_FAIL_CHG = "com.mivevex.bluetooth.le.ACTION_TRACK_CONN_AUTH_FAIL_CHG";
    public final static String ACTION_TRACK_LOCATION_STATUS_CHG = "com.mivevex.bluetooth.le.ACTION_TRACK_LOCATION_STATUS_CHG";

    public final static String ACTION_BLUE_SRV_CREATE_CMP_STATUS = "com.mivevex.bluetooth.le.ACTION_BLUE_SRV_CREATE_CMP_STATUS";    
    public final static String ACTION_RSSI_READ = "com.mivevex.bluetooth.le.ACTION_RSSI_READ";
    public final static String ACTION_DEVICE_RING_COMMAND_WRITE_DONE = "com.mivevex.bluetooth.le.ACTION_DEVICE_RING_COMMAND_WRITE_DONE";
    public final static String ACTION_DEVICE_STOP_RING_COMMAND_WRITE_DONE = "com.mivevex.bluetooth.le.ACTION_DEVICE_STOP_RING_COMMAND_WRITE_DONE";
    public final static String ACTION_DEVICE_DECLARE_LOST_CMP = "com.mivevex.bluetooth.le.ACTION_DEVICE_DECLARE_LOST";
    public static final String ACTION_USER_LOGOUT = "com.mivevex.app.ACTION_USER_LOGOUT";
    public static final String ACTION_USER_LOG_DIRECT_DONE = "com.mivevex.app.ACTION_USER_LOG_DIRECT_DONE";        
    public static final String ACTION_RCV_OTH_FOUND_NTF = "com.mivevex.app.ACTION_RCV_OTH_FOUND_NTF";
    public static final String ACTION_RCV_SCAN_OTH_TRACK_NTF = "com.mivevex.app.ACTION_RCV_SCAN_OTH_TRACK_NTF";
    /** Signature permission (in the manifest) that senders to the receivers need before API 33. */
    static final String BROADCAST_PERMISSION = "com.mivevex.finder.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    public final static String ACTION_DEVICE_READ_MOVE_RECORD = "com.mivevex.bluetooth.le.ACTION_DEVICE_READ_MOVE_RECORD"; 
    
    public final static String ACTION_BATTERY_LEVEL_READ = "com.mivevex.bluetooth.le.ACTION_BATTERY_LEVEL_READ";
    
    /**
     * MAC address extra that tells which track a broadcast is about.
     */
    public static final String INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS = "EXTRA_KEY_BLUETOOTH_ADDRESS";
    
    /**
     * What the three generic extras hold depends on the action: for
     * ACTION_TRACK_LOCATION_STATUS_CHG, DATA is a LOCATION_NTF_* code and DATA1 the address text;
     * for ACTION_RCV_OTH_FOUND_NTF, DATA is the found time and DATA1/DATA2 the longitude/latitude
     * floats; for ACTION_NEED_RESTART_DEAD_BLUETOOTH, DATA is a BLUE_RST_* code and DATA2 a MAC.
     */
    public static final String INTENT_EXTRA_DATA = "com.mivevex.bluetooth.le.EXTRA_DATA";
    public static final String INTENT_EXTRA_DATA1 = "com.mivevex.bluetooth.le.EXTRA_DATA1";
    public static final String INTENT_EXTRA_DATA2 = "com.mivevex.bluetooth.le.EXTRA_DATA2";
    
    /**
     * LOCATION_NTF_* codes: GPS means only a fix was saved and a geocode was started, ADDRESS
     * means the geocoder returned, and GPS_2_ADDRESS means the fix already came with an address.
     */
    public static final int LOCATION_NTF_GET_GPS = 1;
    public static final int LOCATION_NTF_GET_ADDRESS = 2;
    public static final int LOCATION_NTF_GET_GPS_2_ADDRESS = 3;
    
    /**
     * BLUE_RST_* codes sent by startHintResetBluetooth: TRACK_CONN_ERR names a track with a fatal
     * error, TRACK_CONN_NORMAL says no track has one, CENTRAL_SCAN reports repeated scan start
     * failures, CENTRAL_RESTART is sent after Bluetooth turns back on.
     */
    public static final int BLUE_RST_TRACK_CONN_ERR = 1;
    public static final int BLUE_RST_TRACK_CONN_NORMAL = 2;
    public static final int BLUE_RST_ERROR_TYPE_CENTRAL_SCAN = 3;
    public static final int BLUE_RST_ERROR_TYPE_CENTRAL_RESTART = 4;
    
    public boolean mPowerSaveMode = false;


    /**
     * Kinds of user notification that pushNotify2User can post.
     */
    public enum EPushNotifyType {
        E_PUSH_NOTIFY_KEYPRESS,
        E_PUSH_NOTIFY_DISCONNECED,
        E_PUSH_NOTIFY_CONNECTED,
        E_PUSH_NOTIFY_MOVING,
    }

    /**
     * States of the one central BLE activity; every change goes through updateCentralState, which
     * stamps the time that checkBlueSrvActionError uses for its timeouts.
     */
    private enum ECentralBlueState {
        ECentral_Dev_Idle,
        ECentral_Dev_Pair_Scanning,
        ECentral_Dev_Track_Scanning,
        ECentral_Dev_Pair_Connecting,    
        ECentral_Dev_Track_Connecting,        
    }      

    /**
     * Scan mode passed in msg.obj of MSG_USER_TRACK_RESCAN and given to startUserScan or
     * startPairingScan; EScanOldMode is not chosen anywhere in this service.
     */
    public enum EUserScanMode{
        EScanLowPowerMode,        //Guess for background scan
        EScanBalanceMode,
        EScanLowLatencyMode,       // Guess for user interation
        EScanOldMode,
    }

    /**
     * Reason for a rescan; sendRescanMessage only handles EScan_User_Manual differently, and every
     * other value goes through the foreground/background choice.
     */
    public enum EUserRescanEvent{
        EScan_User_App_init,        //Init the Bluetooth Srv
        EScan_User_Interact,        //User interact , user with page
        EScan_User_Manual,        // Onclick command from user    
        EScan_For_Others,        // Scan blue for search lost dev
        EScan_User_Normal,        /// normal scan to connect to un-connect dev
        EScan_Enter_background,        // when the page enter background
        EScan_Enter_foreground,        // when the page enter foreground        
    }

    /**
     * One queued background disconnect alert, added by addBackgroundDisconnAlertTimer and drained
     * by handleDisconnAlert or removeBackgroundDisconnAlertTrack.
     */
    private class WaitAlertTrackInfo{
        public long mDisConnTick;
        public boolean mNeedAlert;
        public String mMacAddress;               
    }

    /**
     * Pairing candidate seen in a pairing scan; MSG_BIND_START_CONN_TRACK connects to the one with
     * the highest mRSSIValue first.
     */
    public class BindingWaitTrack{
        String mMacAddress;
        int mRSSIValue;
    }
    /**
     * Kind of device a pairing scan looks for; it decides the name filter in
     * BluetoothBindScanCallback and the peripheral class built in handleConnPairingTrack.
     */
    public enum DeviceType{
        DEVICE_TRACKER,  
        DEVICE_LOCKER,  
    }
    
    /**
     * Broadcasts ACTION_NEED_RESTART_DEAD_BLUETOOTH with the BLUE_RST_* code in INTENT_EXTRA_DATA
     * and, when given, a MAC in INTENT_EXTRA_DATA2; receivers of that broadcast decide what to
     * show.
     */
    public void startHintResetBluetooth(final int nErrorType, final String strExtraData)
    {
        Intent intent = new Intent(ACTION_NEED_RESTART_DEAD_BLUETOOTH);
        intent.putExtra(INTENT_EXTRA_DATA, nErrorType);
        if ( strExtraData != null )
        {
            intent.putExtra(INTENT_EXTRA_DATA2, strExtraData);
        }
        sendBroadcast(intent);

      
    }
    /**
     * Set to idle by initUserTracksInfo and clearUserTracksInfo; every other change goes through
     * updateCentralState.
     */
    private ECentralBlueState mCentralConnStatus; 
    /**
     * Time of the last central state change, 0 after init; pairing, scan and connect timeouts are
     * measured from it.
     */
    private long mLastCentralConnStatusChgTime;

    private TrackLocationMgr mLocationMgr = null;    
    /**
     * Shared by every disconnected track: startDisconnLocation adds MACs to it, and one location
     * fix then serves all of them.
     */
    private TrackDisconnLocationListener mTrackDisconnListener = new TrackDisconnLocationListener();
    private TrackUploadLocationListener mTrackUploadListener = new TrackUploadLocationListener();
    /**
     * Scan callback for owned and unknown tracks; it is created in initUserTracksInfo, so it is
     * null before that runs.
     */
    private  BluetoothUserScanCallback  mPairedScanCallback ;
    /**
     * Listener of the pairing session started by startBleScanForAdd; it is set to null again by
     * addPairTrackSuccess and cancelPairingAction.
     */
    private ScanResultListener mScanResultListener;
     
    /**
     * Pairing error counters, reset each time handleParingDevice starts a pairing scan: BleErr
     * counts ETrackConnError results, ConnErr counts timeouts and lost connections.
     */
    private int mPairingBleErrNum = 0;
    private int mPairingConnErrNum = 0;

    //List for devices that waitting to be paired
    private  ArrayList<BindingWaitTrack> mBindingWaitConnMacList = new ArrayList<BindingWaitTrack>(3);  
    /**
     * Scan callback used only for pairing; mDeviceType and mPairingPassword on it carry the
     * settings of the current pairing session.
     */
    private  BluetoothBindScanCallback mPairingScanCallback;
    /**
     * Device that finished pairing; it stays out of mUserTrackMap until addPairTrackSuccess moves
     * it in, and a cancel or a new pairing closes and drops it.
     */
    private  TIBLEPerperal mPairSuccBlePerp = null;
    /**
     * Pairing devices with a connection in progress, keyed by MAC; handlePairingConnSuccInd and
     * the cancel paths close them and empty the map.
     */
    private  HashMap<String, TIBLEPerperal> mBinddingTrackMap = new HashMap<String, TIBLEPerperal>(3);      

    /**
     * Queue of owned MACs waiting to connect; MSG_USER_START_CONN_TRACK takes the head, scans
     * append at the tail, and startForceConnDevice and the password dialog insert at index 0 to
     * jump the queue.
     */
    private  ArrayList<String> mUserWaitConnMacList = new ArrayList<String>();  
    /**
     * Owned tracks keyed by MAC; a MAC missing here is an unknown track for the scan callback, and
     * most public methods look devices up here.
     */
    private  HashMap<String, TIBLEPerperal> mUserTrackMap = new HashMap<String, TIBLEPerperal>(6);       //checking for myTrack
    /**
     * Unbound peripherals already removed from mUserTrackMap, closed 3 s later by the runnable
     * posted in startUnbindTrackR.
     */
    private  ArrayList<TIBLEPerperal> mUserWaitRmvMacList = new ArrayList<TIBLEPerperal>();  
      
    //Upload List for unknown disconnected tracks    
    private HashMap<String, UnknownTrackUploadInfo> mWaitUploadTrackList = new HashMap<String, UnknownTrackUploadInfo>(3);
    
    // Alarm lost lock in disconnect delay time.
    private LinkedList<WaitAlertTrackInfo> mWaitAlertTrackList = new LinkedList<WaitAlertTrackInfo>();

    // Time module
    private long mLastQuyLostTime = 0L;
    /**
     * Time of the last user interaction, foreground or background change; repeatTimerCallback
     * compares it with MIN_INTERATIVE_TIME_4_BACKGROUND to decide power save mode.
     */
    private long mLastInteractioinTime = 0L;
    /**
     * Current repeat timer period in ms, 0 after stopRepeatAlarmTimer; repeatTimerCallback posts
     * its next tick after this value plus 1000 ms.
     */
    private int mRepeatTimerPeriod;
    /**
     * Time of the last repeatTimerCallback that passed the 10 s check.
     */
    private long mLastRepeatTimerCallback = 0L;
    /**
     * Built with the no-argument Handler constructor during field initialization, so it runs on
     * the looper of the thread that creates the service, which for a Service is the main thread.
     */
    Handler mHandler = new SrvMsgHandler();

    /**
     * Start of the current scan-failure window; mStartScanFailedNum counts failed scan starts
     * within it.
     */
    private long mLastErrorStatTime = 0L;
    private int mStartScanFailedNum = 0;

    private boolean mIsXiaomiPhone = false;
    private boolean mPhoneWakeupAlagin = false;

    /**
     * <pre>
     *  Handler for all the messages of this Service.
     *  The repeat timer callback repeatTimerCallback() is also driven by it.
     * </pre> 
     */
    class SrvMsgHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {             
            switch(msg.what) {   
                // The true argument only shows up in the log; a timer tick and an onStartCommand
                // call go through the same checks.
                case MSG_BKG_CALL_TIMER:{
                    repeatTimerCallback(true);
                    break;
                }
                case MSG_DISCONN_DELAY_ALERT:{
                    TrackLog.i(LOG_TAG, "receive disconn alert action in handle receiver");
                    // The handler message came first, so the backup alarm is cancelled and the
                    // alert does not sound twice.
                    cancelBackgroundTimer(ACTION_DISCONN_DELAY_ALERT);
                    handleDisconnAlert();
                    break;
                }     
                case MSG_BIND_START_SCAN_TRACKER:{
                    TrackLog.v(LOG_TAG, ":handle msg MSG_BIND_START_SCAN_TRACKER." + mCentralConnStatus.toString());
                    handleParingDevice(DeviceType.DEVICE_TRACKER);
                    break;
                }
                case MSG_BIND_START_SCAN_LOCKER:{
                    TrackLog.v(LOG_TAG, ":handle msg MSG_BIND_START_SCAN_LOCKER." + mCentralConnStatus.toString());
                    handleParingDevice(DeviceType.DEVICE_LOCKER);
                    break;
                }

                // Picks the strongest candidate. Example: RSSIs [-50, -42, -48] give -42; it is
                // removed and connected, and the other two stay queued for
                // handlePairingConnNextTrack.
                case MSG_BIND_START_CONN_TRACK:{
                    TrackLog.v(LOG_TAG, ":handle msg MSG_BIND_START_CONN_TRACK." + mCentralConnStatus.toString());
                    //FindStrongRssiMac  
                    if ( mBindingWaitConnMacList.size() > 0 )
                    {
                        BindingWaitTrack maxRssiTrack = null;
                        maxRssiTrack = mBindingWaitConnMacList.get(0);
                        for (BindingWaitTrack waitTrack :mBindingWaitConnMacList )
                        {
                            // Strict less-than keeps the earlier entry on a tie, so equal RSSIs
                            // are tried in the order found.
                            if ( maxRssiTrack.mRSSIValue < waitTrack.mRSSIValue )
                            {
                                maxRssiTrack = waitTrack;
                            }
                        }
                        // BindingWaitTrack does not override equals, so remove matches this exact
                        // object.
                        mBindingWaitConnMacList.remove(maxRssiTrack);
                        handleConnPairingTrack(maxRssiTrack);
                    }
                    break;
                }
                case MSG_BIND_SCAN_FAILED:{
                    // arg1 carries the error code from onScanFailedCallback; here it only goes to
                    // the log, and handlePairingScanningFailed reports DEVICE_SCAN_ERROR whatever
                    // it is.
                    int nMsgCode = msg.arg1;
                    TrackLog.v(LOG_TAG, ":handle msg MSG_BIND_SCAN_FAILED." + nMsgCode);
                    handlePairingScanningFailed(nMsgCode); 
                    break;
                }
                case MSG_BIND_TRACK_CONN_CHG:{
                    TrackLog.v(LOG_TAG, ":handle msg MSG_BIND_TRACK_CONN_CHG." + mCentralConnStatus.toString());
                    ConnectStatusChg connRslt = (ConnectStatusChg) msg.obj;
                    handlePairingTrackConnChg(connRslt);                        
                    break;
                }
                case MSG_BIND_TIMEOUT:{
                    TrackLog.v(LOG_TAG, ":handle msg MSG_BIND_TIMEOUT." + mCentralConnStatus.toString());
                    // Bind timeout: whatever pairing step is running is abandoned and the state
                    // goes back to idle.
                    clear4PairingResource();
                    break;
                }       

                case MSG_FOUND_UNKNOWN_TRACK:{
                    TrackLog.v(LOG_TAG, ":handle msg MSG_FOUND_UNKNOWN_TRACK." + mCentralConnStatus.toString());
                    handleFoundUnknownTrack();
                    break;
                }    

                case MSG_TRACK_FOUND_BY_OTHER:{
                    TrackLog.v(LOG_TAG, ":handle msg MSG_TRACK_FOUND_BY_OTHER." + mCentralConnStatus.toString());
                    FoundTrackInfo trackInfo = (FoundTrackInfo) msg.obj;
                    handleTrackFoundByOther(trackInfo);
                    break;
                }                      
                case MSG_BLUE_SRV_CHANGE:{
                    TrackLog.v(LOG_TAG, ":handle msg MSG_BLUE_SRV_CHANGE." + mCentralConnStatus.toString());
                    // The receiver puts a Boolean in obj: true for STATE_ON, false for STATE_OFF.
                    Boolean bTurnOn = (Boolean) msg.obj;
                    if ( bTurnOn != null )
                    {
                        handleBlueSrvChange(bTurnOn);
                    }
                    break;
                }    

                case MSG_USER_TRACK_RESCAN: {
                    // Drops any other queued rescan, so a burst of rescan requests gives one scan
                    // with this message's mode and length.
                    mHandler.removeMessages(MSG_USER_TRACK_RESCAN);
                    startPairedTrackScan(msg);
                    break;
                }
                case MSG_START_INIT_RECONNECT:{ //Start user trackR reconnect in reconnection strategy.
                    TrackLog.i(LOG_TAG, "receive user tracks reconnect");
                    // Coalesces duplicate reconnect requests into one pass over the tracks.
                    mHandler.removeMessages(MSG_START_INIT_RECONNECT);
                    startInitTracksReConnect();
                    break;
                }
                case MSG_USER_START_CONN_TRACK:{
                    TrackLog.v(LOG_TAG, ":handle msg MSG_USER_START_CONN_TRACK." + mCentralConnStatus.toString());
                    mHandler.removeMessages(MSG_USER_START_CONN_TRACK);
                    // Takes the queue head; an empty queue makes a stale message do nothing.
                    if ( mUserWaitConnMacList.size() > 0 )
                    {
                        String strMacID = mUserWaitConnMacList.remove(0);
                        handleConnPairedTrack(strMacID);
                    }
                    break;
                }
                case MSG_USER_TRACK_CONN_CHG:{
                    TrackLog.v(LOG_TAG, ":handle msg MSG_USER_TRACK_CONN_CHG." + mCentralConnStatus.toString());
                    ConnectStatusChg connRslt = (ConnectStatusChg) msg.obj;
                    handlePairedTrackConnChg(connRslt);                        
                    break;
                }                      
                case MSG_USER_STOP_SCAN:{
                    TrackLog.v(LOG_TAG, ":handle msg MSG_USER_STOP_SCAN." + mCentralConnStatus.toString());
                    handlePairedTrackStopScan();
                    break;
                }                      

                default:
                    // Any msg.what not listed above is logged and ignored.
                    TrackLog.e(LOG_TAG, 
                            String.format("BluetoothSrv(%s):receive an unknown message(id:%d) in handle loop.", 
                            mCentralConnStatus.toString(), msg.what));
                    break;
            }           
        }
    };

    /**
     * <pre>
     * Call back function for BLE scan to Guess for the discoveried devices for user binding
     * Currently this callback is used for:
     * 1) During user binding, this callback will be called
     * 
     */
    class BluetoothBindScanCallback extends TrackBleScanCallback{
        /**
         * Set by startBleScanForAdd before the pairing scan message is posted; onScanCallback uses
         * it to pick the name filter.
         */
        public DeviceType mDeviceType = DeviceType.DEVICE_LOCKER;
        /**
         * Password for pairing; an empty string means none was given, and handleConnPairingTrack
         * then asks the listener for one when the device needs it.
         */
        public String mPairingPassword = "";
        
        public BluetoothBindScanCallback(String strScanName){
            super( strScanName, BluetoothLeService.this);
        }
        
        /**
         * Pairing scan timed out: the password of this session is dropped and pairing state is
         * cleared back to idle.
         */
        @Override
        protected void bleScanTimeoutInd() {            
            // Scan Timeout.
            mPairingPassword = "";
            clear4PairingResource();
        }
        
        @Override
        public void onScanFailedCallback(int nErrorCode){  //Can be called before user start.
            // Posted with a 100 ms delay so the failure is handled on mHandler and not inside the
            // scan callback.
            Message msg = mHandler.obtainMessage(MSG_BIND_SCAN_FAILED);    
            msg.arg1 = nErrorCode;
            mHandler.sendMessageDelayed(msg, 100);      
        }
        
        /**
         * Filters, in order: user logged in, device name valid for mDeviceType, MAC not already
         * owned, central state still Pair_Scanning, RSSI strong enough, device in pairing mode; a
         * device passing all of them is queued as a candidate.
         */
        @Override
        public void onScanCallback(String strDevMacAddress,String strDevName,int rssi, PairingTag pairTag) 
        {
            if ( !mPrefsManager.validUserLog() )
            {
                TrackLog.e(LOG_TAG, "User not login.");
                return ;          
            }
            if ( mDeviceType == DeviceType.DEVICE_TRACKER )
            {
                if ( !Utils.isTrackNameValid(strDevName))
                {
                    TrackLog.e(LOG_TAG, String.format("Bind track scan an unkown name devices, with name:%s, mac:%s", strDevName, strDevMacAddress));
                    return ;            
                }
            }
            else
            {
                if ( !Utils.isLockNameValid(strDevName))
                {
                    TrackLog.e(LOG_TAG, String.format("Bind lock scan an unkown name devices, with name:%s, mac:%s", strDevName, strDevMacAddress));
                    return ;            
                }      
            }
            
            final String  strMacID = strDevMacAddress;      
            TrackLog.d(LOG_TAG, "found an device during pairing scanning, mac:" + strMacID + ", name:" + strDevName);
            // Devices the user already owns are never offered for pairing again.
            if ( mPrefsManager.isTrackExist(strMacID) )
            {
                TrackLog.e(LOG_TAG, "found an device that belong the use during bind scanning, mac:" + strMacID);
            }
            else if ( mCentralConnStatus == ECentralBlueState.ECentral_Dev_Pair_Scanning )
            {
                if ( mPrefsManager.isTrackExist(strMacID) )
                {
                    TrackLog.e(LOG_TAG, strMacID + ": found an exist iTrack during paring.");
                }
                else
                {
                    //For paring, compare RSSI to guess whether the user want to add the device.
                    if ( strDevName.equals("iLck3"))
                    {
                        if ( rssi < MIN_RSSI_PAIR_ILCK3_ACCEPTABLE )
                        {
                            TrackLog.d(LOG_TAG, String.format("Found iTrack(MAC:%s), but RSSI is too small for binding(RSSI:%d).", strMacID, rssi));
                            return ;
                        }      
                    }
                    else if ( rssi < MIN_RSSI_PAIR_ACCEPTABLE )
                    {
                        TrackLog.d(LOG_TAG, String.format("Found iTrack(MAC:%s), but RSSI is too small for binding(RSSI:%d).", strMacID, rssi));
                        return ;
                    }
                    
                    // Only PAIRING_TAG_FALSE is rejected; a TRUE tag or any other tag value goes
                    // on.
                    if ( pairTag == PairingTag.PAIRING_TAG_FALSE )
                    {
                        TrackLog.d(LOG_TAG, String.format("Found iTrack(MAC:%s), but not in pairing mode(rssi:%d).", strMacID, rssi));
                        return ;
                    }
                    
                    BindingWaitTrack waitPairTrack = new BindingWaitTrack();
                    waitPairTrack.mMacAddress = strMacID;
                    waitPairTrack.mRSSIValue = rssi;
                    mBindingWaitConnMacList.add(waitPairTrack);
                    TrackLog.d(LOG_TAG, String.format("%s: found an iTrack(RSSI:%d) for binding, now start connecting:", strMacID, rssi));
                    // Only the first candidate schedules the connect message; later ones just join
                    // the list, so the best RSSI seen before the delay ends is picked. Example:
                    // tag TRUE gives a 300 ms wait, any other tag 5000 ms.
                    if ( mBindingWaitConnMacList.size() == 1 )
                    {
                        if ( pairTag == PairingTag.PAIRING_TAG_TRUE )
                        {
                            mHandler.sendEmptyMessageDelayed(MSG_BIND_START_CONN_TRACK, 300 );                                            
                        }
                        else
                        {
                            mHandler.sendEmptyMessageDelayed(MSG_BIND_START_CONN_TRACK, BIND_CONN_AFTER_SCAN_MS );                                                
                        }
                    }
                }
            }
            else
            {
                TrackLog.e(LOG_TAG, String.format("%s: found an binding track that not in Central bind mode(%s), ignore it", strMacID, mCentralConnStatus.toString()));
            }
        }
    }


    /**
     * <pre>
     * Call back function for BLE scan of the user's iTracks.
     * The found user iTracks are queued for connection, the unknown iTracks are queued for
     * the location upload to cloud.
     */
    class BluetoothUserScanCallback extends TrackBleScanCallback{
        public BluetoothUserScanCallback(String strScanName){
            super( strScanName, BluetoothLeService.this);
        }

        /**
         * User scan timed out: connecting starts if tracks were queued, otherwise the state just
         * goes idle.
         */
        @Override
        protected void bleScanTimeoutInd() {            
            // Scan Timeout.
            clear4UserScanTimeout();
            
        }
        
        @Override
        public void onScanFailedCallback(int nErrorCode){  //Can be called before user start.
             // Counted here and in startPairedTrackScan; peroidCheckCenteralBlueError broadcasts a
             // scan error once the count reaches 3.
             mStartScanFailedNum++;
        }

        /**
         * Devices with valid tracker or lock names are split into unknown (not in mUserTrackMap),
         * blocked (isTrackCanConnect false) and owned; owned ones are queued only while the
         * central state is Track_Scanning.
         */
        @Override
        public void onScanCallback(String strDevMacAddress,String strDevName,int rssi,PairingTag tag) 
        {
            if ( !mPrefsManager.validUserLog() )
            {
                TrackLog.e(LOG_TAG, "User not login.");
                return ;          
            }            
            
            if ( !Utils.isTrackNameValid(strDevName)  && 
                !Utils.isLockNameValid(strDevName) )
            {
                TrackLog.d(LOG_TAG, String.format("scan an unkown name devices, name:%s, mac:%s", strDevName, strDevMacAddress));
            }
            else
            {
                String strMacID = strDevMacAddress; 
                TrackLog.d(LOG_TAG, "found an device during user scanning, mac:" + strMacID + strDevName);
                final TIBLEPerperal blePerp = mUserTrackMap.get(strMacID);
                     
                if (blePerp == null ) //Unknow track
                {
                    // addTrackToUnknownList returns true in every case, so each sighting restarts
                    // the 5 s wait below even when the MAC was not queued for upload.
                    if ( addTrackToUnknownList(strMacID) )
                    {
                        TrackLog.i(LOG_TAG, String.format("found an unknown track(%s), now waitting to be location", strMacID));
                        mHandler.removeMessages(MSG_FOUND_UNKNOWN_TRACK);
                        mHandler.sendEmptyMessageDelayed(MSG_FOUND_UNKNOWN_TRACK, 5*1000);  //Location after 5 seconds .
                    }
                }
                else if (!blePerp.isTrackCanConnect()){
                    TrackLog.d(LOG_TAG, String.format("Found an iTrack(%s) was not allowed connected", strMacID));
                    return;
                    
                }
                else if ( mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Scanning )
                {        
                    if ( addUserTrack2WaitConnList(strMacID))
                    {   
                        TrackLog.d(LOG_TAG, "found an device that belong to user during scanning, now ready for connect. mac:" + strMacID);     
                        // If every disconnected owned track is already queued, connecting starts
                        // at once; otherwise the first queued track waits USER_CONN_AFTER_SCAN_MS
                        // for the others.
                        if ( IsAllDisconnUserTrackScaned() )
                        {        
                            TrackLog.d(LOG_TAG, strMacID + ": BluetoothUserScanCallback found all disconn iTrack scaned, now start connect.");
                            mHandler.removeMessages(MSG_USER_START_CONN_TRACK);
                            mHandler.sendEmptyMessage(MSG_USER_START_CONN_TRACK);                             
                        }
                        else if ( mUserWaitConnMacList.size() == 1)
                        {
                            mHandler.sendEmptyMessageDelayed(MSG_USER_START_CONN_TRACK,USER_CONN_AFTER_SCAN_MS);                                    
                        }                                                    
                    }
                }
                else
                {
                    TrackLog.e(LOG_TAG, String.format("%s: found an user track that not in Central scan mode(%s), ignore it", strMacID, mCentralConnStatus.toString()));
                }
            }
        }
        
        /*
         *  Check whether all the user tracks that are not connected are already in the wait list
         */
        boolean IsAllDisconnUserTrackScaned(){
            // True when every owned track that is not connected is in the wait queue. Example: A
            // connected, B and C disconnected, queue [B] gives false and queue [B, C] gives true;
            // an empty map gives true.
            for(Entry<String, TIBLEPerperal> entry : mUserTrackMap.entrySet()) {
                TIBLEPerperal blePerp = entry.getValue();
                if ( blePerp.getConnectionState().intValue() != TIBLEPerperal.EUser_Track_Connected &&
                    !Utils.isMacExistInList(mUserWaitConnMacList, blePerp.mMacAddress))
                {
                    return false;
                }
            }
            return true;
        }
        
        /* If it's first found, return true
        * If it's already be found and be added to list, return false 
        */
        boolean addUserTrack2WaitConnList(String strMacID)
        {
            // Linear search of the short queue; a MAC already present is not added twice, because
            // power-save scans report the same device repeatedly.
            boolean bExist = false;
            for( int i = 0; i < mUserWaitConnMacList.size(); i ++ )
            {
                if ( (strMacID.equals(mUserWaitConnMacList.get(i)) ) )
                {
                    bExist = true;
                    break;
                }
            }
            if ( ! bExist )
            {
                mUserWaitConnMacList.add(strMacID);
            }
            
            //Use return value to start connection only for the first found as powersave mode scan will repeat.
            return !bExist;    
        }
    }

    /**
     * Saves a location for disconnected tracks. Requests are collected by addLocationTrack, one
     * fix serves all of them, and when the fix has no address a geocode is started per track, with
     * the results reported through ACTION_TRACK_LOCATION_STATUS_CHG broadcasts.
     */
    class TrackDisconnLocationListener implements TrackLocationMgr.TrackLocationSubscriber,TrackLocationMgr.TrackGeocoderSubscriber{
        /**
         * Requests older than 10 min when a fix arrives are dropped without saving a location.
         */
        private static final int MAX_WAIT_LOCATION_TIME_MS = 10*60*1000;
        /**
         * MAC to time the location request was added; adding the same MAC again moves its time
         * forward.
         */
        private  HashMap<String, Long> mDisconnWaitingLocTrackMap;  // Save the time when the location begin to start.    
        /**
         * MAC to time a geocode was started; geocoderLocation handles results only for MACs found
         * here.
         */
        private  HashMap<String, Long> mWaitGeoAddressMap;  // Save the time when the geocoder begin to start.    
        public TrackDisconnLocationListener(){
            mDisconnWaitingLocTrackMap = new HashMap<String, Long>(3); 
            mWaitGeoAddressMap = new HashMap<String, Long>(3); 
            
        }

        public void addLocationTrack(String strMacAddress)
        {
             mDisconnWaitingLocTrackMap.put(strMacAddress, System.currentTimeMillis());    
        }
        public void clear(){
            mDisconnWaitingLocTrackMap.clear();
            mWaitGeoAddressMap.clear();
        }

        @Override
        public void geocoderLocation(TrackLocationMgr.GeocoderResult geoRslt)
        {            
            // Geocoder results for MACs that never started a geocode through this listener are
            // ignored.
            if ( mWaitGeoAddressMap.get(geoRslt.mStrMacID) != null )
            {                
                String strAddressDetail = null;
                
                if ( geoRslt.mGeocoderAddress != null )
                {
                    String strSubLocality = null;
                    String strThoroughfare = null;
                    String strSubThoroughfare= null;

                    strSubLocality = geoRslt.mGeocoderAddress.getSubLocality();    
                    strThoroughfare = geoRslt.mGeocoderAddress.getThoroughfare();
                    strSubThoroughfare = geoRslt.mGeocoderAddress.getSubThoroughfare();
                    // Builds the most detailed address the fields allow. Example: thoroughfare
                    // "Main St", sub-thoroughfare "12", sublocality "Old Town" give "Main St
                    // 12,Old Town"; when sublocality is null no branch matches and the detail
                    // stays null.
                    if ( (strSubLocality != null) && (strThoroughfare != null) && ( strSubThoroughfare != null) )
                    {
                        strAddressDetail = strThoroughfare + " " + strSubThoroughfare + "," + strSubLocality;
                    }
                    else if ( (strSubLocality != null) && (strThoroughfare != null) )
                    {
                        strAddressDetail = strThoroughfare + "," + strSubLocality;
                    }
                    else if ( (strSubLocality != null) ) 
                    {
                        strAddressDetail = strSubLocality;
                    }                                    
                }
                else
                {
                    // With no structured address the result's plain address string is used as it
                    // is.
                    strAddressDetail = geoRslt.mAddressString ;
                }
                
                TrackLog.i(LOG_TAG, "Geoger location for disconnection track success:" + strAddressDetail);
                double log = geoRslt.mLocation.getLongitude();
                double lat = geoRslt.mLocation.getLatitude();
                // Saved before the broadcast, so a receiver reading prefs gets the new address.
                mPrefsManager.saveLastLostLocation(geoRslt.mStrMacID, log, lat, strAddressDetail);
                
                Intent intent =  new Intent(ACTION_TRACK_LOCATION_STATUS_CHG);
                intent.putExtra(INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS, geoRslt.mStrMacID);
                intent.putExtra(INTENT_EXTRA_DATA, LOCATION_NTF_GET_ADDRESS);
                intent.putExtra(INTENT_EXTRA_DATA1, strAddressDetail);
                sendBroadcast(intent);                                    
            }

        }
        
        @Override
        public void updateLocation(TrackLocationMgr.LocatioinResult eLocationRslt) {
            Location location = eLocationRslt.mLocation;
            // An invalid fix is dropped and the waiting requests stay in the map for the next fix.
            if ( ! Utils.isLocationValid(location) )
            {
                TrackLog.e(LOG_TAG, "Location failed in disconnection"); 
                return ;
            }
                    
            String strAddressLocation = "";
            // Only an AMapLocation carries an address; any other Location class leaves the text
            // empty, which leads to the geocode branch below.
            if ( location.getClass() == AMapLocation.class )
            {
                AMapLocation ampLocation = (AMapLocation) eLocationRslt.mLocation;         
                if ( ampLocation.getAddress() !=  null )
                {                
                    if ( ampLocation.getCity() != null )
                    {
                        // City, street and POI name are joined with no separators, skipping any
                        // that are null.
                        strAddressLocation += ampLocation.getCity();
                    }
                    if ( ampLocation.getStreet() != null )
                    {
                        strAddressLocation += ampLocation.getStreet();
                    }
                    if ( ampLocation.getPoiName() != null )
                    {
                        strAddressLocation += ampLocation.getPoiName();
                    } 
                }                
            }
            //Save the location for all the tracks waiting for it
            long currTime = System.currentTimeMillis();
            ArrayList<String> waitGeoTracks = new ArrayList<String>(3);
            Iterator<Entry<String, Long>> iter = mDisconnWaitingLocTrackMap.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry<String, Long> entry = iter.next();
                // Requests older than MAX_WAIT_LOCATION_TIME_MS are skipped here and then removed
                // by the clear below.
                if ( (currTime - entry.getValue()) <= MAX_WAIT_LOCATION_TIME_MS )
                {
                    String strMacID = entry.getKey();
                    waitGeoTracks.add(strMacID);
                    mPrefsManager.saveLastLostLocation(strMacID, location.getLongitude(), location.getLatitude(), strAddressLocation);
                    // With an address already known, receivers are told GPS_2_ADDRESS and given
                    // the text; otherwise they are told GPS and a geocode is started for this MAC.
                    if ( !strAddressLocation.equals(""))
                    {
                        Intent intent =  new Intent(ACTION_TRACK_LOCATION_STATUS_CHG);
                        intent.putExtra(INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS, strMacID);
                        intent.putExtra(INTENT_EXTRA_DATA, LOCATION_NTF_GET_GPS_2_ADDRESS);
                        intent.putExtra(INTENT_EXTRA_DATA1, strAddressLocation);
                        sendBroadcast(intent);                        
                    }   
                    else
                    {
                        Intent intent =  new Intent(ACTION_TRACK_LOCATION_STATUS_CHG);
                        intent.putExtra(INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS, strMacID);
                        intent.putExtra(INTENT_EXTRA_DATA, LOCATION_NTF_GET_GPS);
                        intent.putExtra(INTENT_EXTRA_DATA1, "");
                        sendBroadcast(intent);                                            
                        TrackLog.i(LOG_TAG, "Start disconnection track geocode location for:" + strMacID);
                        mLocationMgr.startGeocoderLocation(strMacID, location, this);
                        mWaitGeoAddressMap.put(strMacID, currTime);
                    }
                }
            }

            // Every request is settled by this one fix, whether it was saved or skipped as too
            // old.
            mDisconnWaitingLocTrackMap.clear();
        }

        /**
         * Geocodes the last lost location saved in prefs; nothing happens when no valid location
         * is stored.
         */
        public void startDisconnLocationGeocoder(String strMacID) {
            Location loct = mPrefsManager.getLastLostLocation(strMacID);
            if ( Utils.isLocationValid( loct ) )
            {
                mWaitGeoAddressMap.put(strMacID, System.currentTimeMillis());
                TrackLog.i(LOG_TAG, "startDisconnLocationGeocoder for device:" + strMacID);
                mLocationMgr.startGeocoderLocation(strMacID, loct, this);
            }
        }
    }
    /**
     * Unknown track that waits for its location to be uploaded to cloud
     */
    private class UnknownTrackUploadInfo{
        /**
         * Entry of mWaitUploadTrackList; only mLastFoundTick is read when uploading.
         */
        public String mMacAddress;
        public boolean mUploadCmp;
        public long mLastFoundTick;        //ms.
        public Location mLastPosition;
    }
    
    /**
     * Receives the one fix started by handleFoundUnknownTrack and uploads every pending unknown
     * MAC with that location.
     */
    class TrackUploadLocationListener implements TrackLocationMgr.TrackLocationSubscriber{
        private final static double MIN_DISTANCEL_RPT_INTERVAL = 0.00001;

        @Override
        public void updateLocation(TrackLocationMgr.LocatioinResult eLocationRslt) {            
            // A null fix is only logged; the pending MACs stay queued until another location
            // arrives.
            if ( eLocationRslt.mLocation != null ) {            
              startUploadUnknownTracks(eLocationRslt.mLocation);
            }
            else
            {
                TrackLog.e(LOG_TAG, "Location failed in TrackUploadLocationListener"); 
            }
        }

        /**
         * Takes the MACs of all pending unknown tracks, stamps each one's report time and empties
         * the list before uploading, so a failed upload still blocks that MAC for the upload
         * interval. The found tick sent is that of the last entry visited, in HashMap order.
         */
        private void startUploadUnknownTracks(Location locatioin) {
            
            ArrayList<String> strMacArray = new ArrayList<String>(10);
            long nCurrentMinTick = System.currentTimeMillis();
            long nTrackFoundTick = 0;
        
            for ( Map.Entry<String,UnknownTrackUploadInfo> entry:mWaitUploadTrackList.entrySet() ) {    
                final String strMacID = entry.getKey();    
                strMacArray.add(strMacID);    //Get all unkown track as a list
                UnknownTrackUploadInfo unknownTrack = entry.getValue();    
                nTrackFoundTick = unknownTrack.mLastFoundTick;
                mPrefsManager.saveFoundTrackLastRptTick(strMacID, nCurrentMinTick);
            }
            mWaitUploadTrackList.clear();
            
            // Nothing is uploaded when no unknown track is pending.
            if ( strMacArray.size() > 0 )
            {
                startUploadUnknownTrack(strMacArray, locatioin, nTrackFoundTick);                    
            }
        }
        
        /**
         * Runs the report command on a new thread so the caller's thread is not held up; the
         * result is only logged, with the first MAC and the count.
         */
        public void startUploadUnknownTrack(final ArrayList<String> macArray, final  Location locatioin, final long nFoundTick){
            Thread    uploadThread = new Thread(){
                @Override
                public void run(){            
                    if ( locatioin != null )
                    {        

                        Command command = new ReportUnkownTrackLocationCommand(getApplicationContext(),macArray,locatioin, nFoundTick);
                        command.execTask();
                        if (command.success()) {
                                TrackLog.i(LOG_TAG, 
                                    String.format("Upload unkown track location success, mac:%s, num:%d, lat:%f, log:%f.", 
                                    macArray.get(0),  macArray.size(), locatioin.getLatitude(), locatioin.getLongitude()));
                            }
                            else
                            {
                                TrackLog.w(LOG_TAG,  
                                        String.format("Fail to upload unkown track r 's location, mac:%s num:%d, lat:%f, log:%f ",
                                        macArray.get(0),  macArray.size(), locatioin.getLatitude(), locatioin.getLongitude()));
                            }
                    }
                    else
                    {
                        TrackLog.d(LOG_TAG, "found unknown track, but location is missing.");
                    }
                }
            };
            uploadThread.start();   
        }
    }

    /**
     * Finder report for an owned track: where and when someone else saw it; handled on mHandler
     * through MSG_TRACK_FOUND_BY_OTHER.
     */
    private class FoundTrackInfo{
        public String mMacAddress;
        public Location mFoundLocation;    
        public long mFoundTime;
        public String mTrackName;        
    }
    
    /**
     * Binder for clients in the same process; getService returns this service instance directly.
     */
    public class LocalBinder extends Binder
    {
        public BluetoothLeService getService()
        {
            return BluetoothLeService.this;
        }
    }
    
    /**
     * Builds the MSG_USER_TRACK_RESCAN message with the scan mode in obj and the scan length in
     * arg1; startPairedTrackScan handles it after nMsgDelayed ms.
     */
    public void sendRescanMessage(EUserRescanEvent scanType, int nMsgDelayed) 
    {
       
       Message    msg = mHandler.obtainMessage(MSG_USER_TRACK_RESCAN) ;     
        // A manual scan always runs low latency for MAX_MANUAL_SCAN_MS, whatever the app state.
        if ( scanType == EUserRescanEvent.EScan_User_Manual )
       {
           msg.obj = EUserScanMode.EScanLowLatencyMode;
           msg.arg1 = MAX_MANUAL_SCAN_MS;
       }
       else 
       {   
           final boolean isBackground = AppBackgroundRecord.shareInstance(this).isAppInBackGround();
           // Example in non-L mode: app in foreground with one track down gives low latency for
           // 13000 ms; app in background gives low power for 9000 ms.
           int nMaxScanTime = isBackground?mMaxUserBackScanTimeMS:mMaxUserForScanTimeMS;
           if ( !isBackground )
           {               
               if ( !allTrackConnected() )
               {
                   msg.obj = EUserScanMode.EScanLowLatencyMode;                    
               }
               else
               {
                    msg.obj = EUserScanMode.EScanLowPowerMode;                    
               }
           }
           else
           {
               if ( !allTrackConnected() )
               {
                   msg.obj = EUserScanMode.EScanLowPowerMode;
               }
               else
               {
               msg.obj = EUserScanMode.EScanLowPowerMode;
               }
           }                
          msg.arg1 = nMaxScanTime;            
       }
        
       mHandler.sendMessageDelayed(msg, nMsgDelayed);
    }


    /**
     * Returns false only when there is no adapter or it is off; the scan itself starts later on
     * mHandler, so true means queued, not started.
     */
    public boolean startBleScanForAdd( DeviceType devType, ScanResultListener listener) {

        if ( mBluetoothAdapter == null )
        {
            TrackLog.e(LOG_TAG, "mBluetoothAdapter is null, start ble scan for add failed");
            return false;
        }
        if ( ! mBluetoothAdapter.isEnabled() )
        {
            TrackLog.e(LOG_TAG, "mBluetoothAdapter is not enable, start ble scan for add failed");
            return false;            
        }
        // Stored before the message is posted, so pairing results find their listener.
        mScanResultListener = listener;
        TrackLog.i(LOG_TAG, "startBleScanForAdd receive an command from user to start BLE pair scan");

        if ( devType == DeviceType.DEVICE_LOCKER )
        {
            mPairingScanCallback.mDeviceType = DeviceType.DEVICE_LOCKER;            
            mHandler.sendEmptyMessage(MSG_BIND_START_SCAN_LOCKER);
        }
        else
        {
            mPairingScanCallback.mDeviceType = DeviceType.DEVICE_TRACKER;            
            mHandler.sendEmptyMessage(MSG_BIND_START_SCAN_TRACKER);
        }
        return true;
    }

    /**
     * Passes the app's foreground event on to every owned peripheral.
     */
    private void notifyPerpEnterForeground()
    {
        Iterator<Map.Entry<String, TIBLEPerperal>> iterator = mUserTrackMap.entrySet().iterator();
        while ( iterator.hasNext() )
        {
            final TIBLEPerperal blePerp = iterator.next().getValue();
            if ( blePerp != null )
            {
                blePerp.onEnterForeground();
            }
        }
    }
    
    /**
     * <pre>
     * clearBlueSrvError(): reset the scan error statistics and the fetal errors of all tracks,
     * then notify that the bluetooth is back to normal.
     */
  private void clearBlueSrvError() {
        // The failure window restarts now, so no scan error is reported right after Bluetooth
        // comes back.
        mStartScanFailedNum = 0;
        mLastErrorStatTime = System.currentTimeMillis();
        for ( Entry<String, TIBLEPerperal> entry : mUserTrackMap.entrySet() ){
            final TIBLEPerperal blePerp = entry.getValue();
             blePerp.clearTrackFetalError(false);
        } 
        // Sends NORMAL for tracks and then CENTRAL_RESTART, so receivers drop any earlier error
        // hint.
        startHintResetBluetooth(BLUE_RST_TRACK_CONN_NORMAL, null);
        startHintResetBluetooth(BLUE_RST_ERROR_TYPE_CENTRAL_RESTART, null);
    }

    /**
     * Lets each peripheral check its own fatal-error state, then forces ETrackConnTimeout on any
     * track still connecting after MAX_CONN_DEAD_ACTION_TIMEOUT.
     */
    private void checkConnDeadTracks(boolean bInSavePowerMode)
    {
        final long currTime = System.currentTimeMillis();        
        for ( Entry<String, TIBLEPerperal> entry : mUserTrackMap.entrySet() ){
            final TIBLEPerperal blePerp = entry.getValue();
            blePerp.periodCheckTrackFetalError(currTime, bInSavePowerMode);
            if ( blePerp.isConnectingTimeout(MAX_CONN_DEAD_ACTION_TIMEOUT) )
            {
                TrackLog.e(LOG_TAG, String.format("%s: connection timeout(%d), now force close it", blePerp.mMacAddress,
                        blePerp.getConnectingTime()));        
                blePerp.sendDisconnMsg2Handler(EConnChgReason.ETrackConnTimeout, 0);
            }
        }
        
    }
    /**
     * Reports a central scan error once 3 or more scan starts have failed, then restarts the
     * window; a window older than 15 min is restarted anyway. Example: 2 failures within 15 min
     * never report and the count returns to 0.
     */
    private void peroidCheckCenteralBlueError(long nCurrStatTick)
    {
        
        if ( mStartScanFailedNum >= 3 )
        {
            TrackLog.e(LOG_TAG, "Detected central blue srv scan error:" + mStartScanFailedNum);
            startHintResetBluetooth(BLUE_RST_ERROR_TYPE_CENTRAL_SCAN, null);
            clearCentralStat(nCurrStatTick);
        }
        if ( (nCurrStatTick - mLastErrorStatTime) > MAX_ERR_STATE_PEROID )
        {
            clearCentralStat(nCurrStatTick);
        }
        
    }
    private void clearCentralStat(long nCurrTick){
        mStartScanFailedNum = 0;
        mLastErrorStatTime = nCurrTick;        
    }
    
    /**
     * Cloud asked to search for a lost track: resetting its last report time to 0 lets
     * addTrackToUnknownList accept the MAC at once, since now - 0 exceeds either interval. A null
     * MAC drops all pending uploads; either way a rescan follows.
     */
    void checkNeedRescan4Other(String strMacAddr)
    {
        if ( strMacAddr != null ){
            TrackLog.i(LOG_TAG, "Rcv req from cloud, Start found lost track:" + strMacAddr);   
            mPrefsManager.saveFoundTrackLastRptTick(strMacAddr, 0);
            mWaitUploadTrackList.remove(strMacAddr);
        }
        else
        {
            mWaitUploadTrackList.clear();
        }
        
        sendRescanMessage(EUserRescanEvent.EScan_For_Others, USER_TRACK_RESCAN_DELAY);            
    }
    
    /**
     * Queues an unknown MAC for upload if its last report is older than the interval for the app
     * state and it is not already queued. Example: reported 200 s ago in foreground, 200000 <
     * 300000, so it is not queued.
     */
    boolean addTrackToUnknownList(String strMacID){
        long currTick = System.currentTimeMillis(); //ms.    
        int nMaxUploadInterval = 0;
        if ( AppBackgroundRecord.shareInstance(this).isAppInBackGround() )
        {
            nMaxUploadInterval = MIN_SAME_TRACK_UPLOAD_BK_INTERVAL_MS;            
        }
        else
        {
            nMaxUploadInterval = MIN_SAME_TRACK_UPLOAD_FR_INTERVAL_MS;
        }
        long nLastReportTickInterval = currTick - mPrefsManager.getFoundTrackLastRptTick(strMacID) ;
        if ( ( nLastReportTickInterval > nMaxUploadInterval ) &&  //Don't upload too much for the sampe track.
            !mWaitUploadTrackList.containsKey(strMacID))
        {
                UnknownTrackUploadInfo unknownTrack = new UnknownTrackUploadInfo();
                unknownTrack.mMacAddress = strMacID;
                unknownTrack.mUploadCmp = false;
                unknownTrack.mLastFoundTick = currTick;
                mWaitUploadTrackList.put(strMacID, unknownTrack);     
                TrackLog.i(LOG_TAG, strMacID + " found other unknown tracker:" + nLastReportTickInterval);
        }
        // The return value is true whether or not the MAC was queued.
        return true;
    }
    
    private void handleFoundUnknownTrack()
    {
        // Clears any duplicate that is still pending, so one location request serves every unknown
        // MAC queued so far.
        mHandler.removeMessages(MSG_FOUND_UNKNOWN_TRACK);
        TrackLog.i(LOG_TAG, "start location for other unknown tracker");
            if ( !mLocationMgr.startLocation(mTrackUploadListener, MAX_LOCATION_UNKNOWN_TIMEOUT_MS) )
            {
                TrackLog.e(LOG_TAG, "handleFoundUnknownTrack startLocation failed");
            }
    }

    /**
     * Reports for MACs that are no longer owned are dropped; otherwise the peripheral records the
     * finding and the user gets a notification.
     */
    private void handleTrackFoundByOther(FoundTrackInfo foundTrack)
    {
        final TIBLEPerperal blePerp = mUserTrackMap.get(foundTrack.mMacAddress);
        if ( blePerp != null )
        {
            blePerp.notifyFoundByOther(foundTrack.mFoundLocation, foundTrack.mFoundTime);
            pushNotifyToUser(foundTrack);
        }
        
    }

     /**
      * Interaction counts toward power save mode even when logged out; a rescan is asked for only
      * when some track is disconnected and the last scan began over 60 s ago.
      */
     public void onUserInteraction()
     {
        mLastInteractioinTime = System.currentTimeMillis();
        if ( !mPrefsManager.validUserLog() )
        {
            TrackLog.v(LOG_TAG, "onUserInteraction user not login, now return");
            return;
        }
        
        if (!allTrackConnected()){
            if ( (System.currentTimeMillis() - mPairedScanCallback.getLastScanStartTime()) > MIN_INTERFANCE_RESCAN_DISCONN_TIME_MS )                        
            {
                sendRescanMessage(EUserRescanEvent.EScan_User_Interact, USER_TRACK_RESCAN_DELAY);
                TrackLog.v(LOG_TAG, "onUserInteraction, now call rescan timer");
            }
        }
     }
     
    /**
     * Rescans with foreground settings unless a low-latency scan is already running, then tells
     * every peripheral.
     */
    public void onEnterForeground()
    {
        mLastInteractioinTime = System.currentTimeMillis();
        if ( !mPrefsManager.validUserLog() )
        {
            TrackLog.v(LOG_TAG, "onUserInteraction user not login, now return");
            return;
        }
        
        if (!allTrackConnected()){
            if ( mPairedScanCallback.isScanning() )
            {
                if ( mPairedScanCallback.getScanMode() != EUserScanMode.EScanLowLatencyMode )                        
                {
                    sendRescanMessage(EUserRescanEvent.EScan_Enter_foreground, USER_TRACK_RESCAN_DELAY);
                }
            }
            else
            {
                sendRescanMessage(EUserRescanEvent.EScan_Enter_foreground, USER_TRACK_RESCAN_DELAY);                
            }
        }
        notifyPerpEnterForeground();
    }

    /**
     * Per-device foreground event; MACs that are not owned are ignored.
     */
    public void onDeviceEnterForeground(String strMacAddress)
    {
        final TIBLEPerperal blePerp = mUserTrackMap.get(strMacAddress);
        if ( blePerp != null )
        {
            blePerp.onEnterForeground();
        }
    }
    public void onDeviceEnterbackground(String strMacAddress)
    {
        final TIBLEPerperal blePerp = mUserTrackMap.get(strMacAddress);
        if ( blePerp != null )
        {
            blePerp.onEnterbackground();
        }
    }

    /**
     * A running low-latency or balanced scan is restarted with background settings after 1 s;
     * low-power scans are left alone.
     */
    public void onEnterBackground()
    {
        mLastInteractioinTime = System.currentTimeMillis();
        if ( !mPrefsManager.validUserLog() )
        {
            TrackLog.v(LOG_TAG, "onUserInteraction user not login, now return");
            return;
        }
        
        if (mPairedScanCallback.isScanning()){
            EUserScanMode scanMode = mPairedScanCallback.getScanMode();
            if ( scanMode == EUserScanMode.EScanLowLatencyMode ||
                 scanMode == EUserScanMode.EScanBalanceMode)
            {
                sendRescanMessage(EUserRescanEvent.EScan_Enter_background, 1000);
            }
        }        
    }

    private void checkOtherFoundNtf(Intent intent)
    {
        String strMacID = intent.getStringExtra(INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS);
        // Missing float extras read as 0.0 and a missing time as -1; the check below rejects -1
        // and relies on Utils.isLocationValid for the coordinates.
        float fLongitude = intent.getFloatExtra(INTENT_EXTRA_DATA1, 0.0f);
        float fLatitude = intent.getFloatExtra(INTENT_EXTRA_DATA2, 0.0f);
        long timeFound = intent.getLongExtra(INTENT_EXTRA_DATA, -1);
        TrackLog.e(LOG_TAG, String.format("receive lost track's location push message, mac:%s, lat:%f, log:%f, time:%d.",
                strMacID, fLatitude, fLongitude, timeFound));
        if ( strMacID != null && Utils.isLocationValid(fLongitude, fLatitude) && timeFound != -1 )
        {
            // Finder pushes are acted on only for tracks the user has declared lost.
            if ( !mPrefsManager.isDeclaredLost(strMacID) )
            {
                TrackLog.e(LOG_TAG, String.format("receive lost track's push but not declare, mac:%s, lat:%f, log:%f, time:%d.",
                        strMacID, fLatitude, fLongitude, timeFound));
            }
            else
            {
                // Rebuilt as a Location so it has the same form as reports fetched by
                // featchDeclareLostTrackGps.
                Location loc = new Location(LocationManager.NETWORK_PROVIDER);
                loc.setLatitude(fLatitude);
                loc.setLongitude(fLongitude);
                FoundTrackInfo foundTrack = new FoundTrackInfo();
                foundTrack.mTrackName = getTrackName(strMacID);
                foundTrack.mFoundLocation = loc;
                foundTrack.mMacAddress = strMacID;
                foundTrack.mFoundTime = timeFound;
                Message msg = mHandler.obtainMessage(MSG_TRACK_FOUND_BY_OTHER);
                msg.obj = foundTrack;
                mHandler.sendMessage(msg);
            }
        }
        else
        {
            TrackLog.e(LOG_TAG, String.format("receive an invalid location push message, mac:%s, lat:%f, log:%f, time:%d.",
                    strMacID, fLatitude, fLongitude, timeFound));
        }
    }

    /**
     * Asks the cloud for finder reports every 40 min in power save mode and every 5 min otherwise.
     * mLastQuyLostTime starts at 0, so the first call always queries. Only tracks in
     * declared lost are queried.
     */
    private void QuyLostTrackTimer(Boolean bInPowerSaveMode, final long currTime)
    {
        int nQuyInterval = 0;
        if ( bInPowerSaveMode )
        {
            nQuyInterval = MAX_POWER_SAVE_MODE_QUY_DECLARE_INTERVAL;    
        }
        else
        {
            nQuyInterval = MAX_NOPOWER_SAVE_MODE_QUY_DECLARE_INTERVAL;    
        }
        // mLastQuyLostTime starts at 0, so the first tick always queries; each query covers every
        // track whose state is EUser_Track_DeclareLost.
        if ( (currTime - mLastQuyLostTime) > nQuyInterval )
        {
            for ( Entry<String, TIBLEPerperal> entry : mUserTrackMap.entrySet() ) 
            {     
                final TIBLEPerperal pairedTrack = entry.getValue();
                if (pairedTrack.getConnectionState() == TIBLEPerperal.EUser_Track_DeclareLost){
                    featchDeclareLostTrackGps(pairedTrack.mMacAddress);
                }
            }        
            mLastQuyLostTime = currTime;
        }
    }
    /**
     * Fetches the cloud's last finder report for one lost track on a new thread, and posts it to
     * mHandler only if its time is newer than the saved lost time and the location is valid.
     */
    private void featchDeclareLostTrackGps(final String strMacID) {

        new Thread(){
            @Override
            public void run() {
            FetchLostLocationCommand command = new FetchLostLocationCommand(getApplicationContext(),strMacID);
            command.execTask();        
            if(command.success()){
                try {
                    TrackLog.d(LOG_TAG, "fetch lost track's location success.");
                    Location loc = new Location(LocationManager.NETWORK_PROVIDER);
                    loc.setLatitude(command.getLatitude());
                    loc.setLongitude(command.getLongitude());
                    long timeFound = command.getLostTime();
    
                    long nLastLostTime = mPrefsManager.getLastLostTime(strMacID);
                    // Example: saved lost time 1000, report time 900, so the report is older and
                    // is dropped.
                    if ( (timeFound != -1) &&
                        timeFound > nLastLostTime && Utils.isLocationValid(loc)) 
                    {
                        
                        FoundTrackInfo foundTrack = new FoundTrackInfo();
                        foundTrack.mTrackName = getTrackName(strMacID);
                        foundTrack.mFoundLocation = loc;
                        foundTrack.mMacAddress = strMacID;
                        foundTrack.mFoundTime = timeFound;
                        Message msg = mHandler.obtainMessage(MSG_TRACK_FOUND_BY_OTHER);   
                        msg.obj = foundTrack;        
                        mHandler.sendMessage(msg);
                    }
        
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            }
        }.start();       
    } 
    
    /**
     * Uses one fixed ID, so a newer finder report replaces the older one; request code 0 with
     * FLAG_UPDATE_CURRENT also replaces the PendingIntent extras, so tapping always opens the
     * latest track and time.
     */
    private void pushNotifyToUser(FoundTrackInfo foundTrack)
	{
        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle(this.getString(R.string.track_hint_app));            
        String strFindTime = Utils.convertTimeStampToLiteral(foundTrack.mFoundTime);
        String contentText = getString(R.string.your_track_is_found_by_others_at, foundTrack.mTrackName, strFindTime);
        builder.setContentText(contentText);                    
        builder.setSmallIcon(R.drawable.ic_launcher);                    
        builder.setDefaults(Notification.DEFAULT_SOUND);
        TrackLog.d(LOG_TAG, foundTrack.mMacAddress + ":fetch lost track's location by other success." + strFindTime );
    
        //Now start add and action, Told user the accurat time
        Intent notifyIntent = new Intent(this, FoundByOthersActivity.class);                        
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notifyIntent.putExtra(FoundByOthersActivity.EXTRA_TRACK_ADDRESS, foundTrack.mMacAddress);
        notifyIntent.putExtra(FoundByOthersActivity.EXTRA_TRACK_TIME, strFindTime);
        PendingIntent notifyPendingIntent =
            PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(notifyPendingIntent);                    
        mNotificationManager.notify(NOTIFICATION_ID_TRACK_FOUND_BY_OTHERS, builder.build());
                
	}
    
    /**
     * The loop body runs at most once: one alert sound, a notification for the most recently
     * queued track, then the whole queue is cleared. Example: A and B disconnect within the delay,
     * so one sound plays and the notification names B.
     */
    private synchronized void handleDisconnAlert()
    {
        while (!mWaitAlertTrackList.isEmpty())
        {
            int nAlertTime = mPrefsManager.getAlertTime();
            AlertPlayer alertPlayer = AlertPlayer.singleInstance(this);
            alertPlayer.playAlertSound(nAlertTime, mPrefsManager.getAlertToneFileName());

            final WaitAlertTrackInfo waitAlertTrack = mWaitAlertTrackList.getLast();
            pushNotify2User(waitAlertTrack.mMacAddress, EPushNotifyType.E_PUSH_NOTIFY_DISCONNECED);
            
            mWaitAlertTrackList.clear();
            break;    
        }
    } 

    /**
     * Called when Wi-Fi disconnects; each owned track decides on its own whether to start its
     * leave-safe-zone alert.
     */
    void checkNeedDelayAlert()
    {
        for ( Entry<String, TIBLEPerperal> entry : mUserTrackMap.entrySet() ){             
            final TIBLEPerperal pairedTrack = entry.getValue();
            pairedTrack.checkNeedLeaveSafeZoneDelayAlert();
        }
    }
    
    /**
     * Rebuilds all track state only when the set of track IDs in prefs differs from the tracks
     * held in memory.
     */
    private void reInitUserTrackInfo()
    {
        if ( !checkIfTracksCfgChg() )
        {
            TrackLog.i(LOG_TAG,  "Detected cfg data is not change, not need renew");
        }
        else
        {
            TrackLog.w(LOG_TAG,  "Detected cfg data has change, not renew data");    
            clearUserTracksInfo();
            initUserTracksInfo();
        }   
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Adapter changes are only posted to mHandler; handleBlueSrvChange does the work.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int blueState = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                if (blueState == BluetoothAdapter.STATE_ON)
                {
                    TrackLog.d(LOG_TAG, "Detected Blue tooth is turn on, now start scan iTrack");
                    Message msg = mHandler.obtainMessage(MSG_BLUE_SRV_CHANGE);   
                    msg.obj = Boolean.valueOf(true);
                    mHandler.sendMessage(msg);
                }
                else if ( blueState == BluetoothAdapter.STATE_OFF )
                {
                    TrackLog.e(LOG_TAG, "Blue tooth is off, now cancel pending action: connecting, alerting");
                    Message msg = mHandler.obtainMessage(MSG_BLUE_SRV_CHANGE);   
                    msg.obj = Boolean.valueOf(false);
                    mHandler.sendMessage(msg);
                }
            }
            else if ( "com.mivevex.bluetooth.le.START_CAMERA_EVT".equals(intent.getAction()) )
            {
                // A missing flag means false (stop camera mode); intents with no MAC are ignored.
                boolean bStartCamera = intent.getBooleanExtra("com.mivevex.bluetooth.le.CAMERA_PARA_1", false);
                final String strMacAddress =  intent.getStringExtra("com.mivevex.bluetooth.le.CAMERA_PARA_2");          
                if ( strMacAddress != null )
                {
                    setTakePictureMode(strMacAddress, bStartCamera);
                }                
            }
            else if ( WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction()) )
            {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);                     
                // Only a Wi-Fi disconnect counts; other network states are ignored.
                if ( networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED))
                {   
                    checkNeedDelayAlert();
                } 
            }
            else if( ACTION_DISCONN_DELAY_ALERT.equals(intent.getAction()) ) {
                TrackLog.i(LOG_TAG, "receive disconn alert action in alarm receiver");
                // The alarm came first, so the handler's backup message is dropped.
                mHandler.removeMessages(MSG_DISCONN_DELAY_ALERT);
                handleDisconnAlert();
            }
            else if ( ACTION_USER_LOGOUT.equals(intent.getAction()) ) {
                // Logout: all track resources are released and the service stops itself.
                clearUserTracksInfo();
                BluetoothLeService.this.stopSelf();
            }
            else if ("user_tracks_fetched_done".equals(intent.getAction()) ||
                ACTION_USER_LOG_DIRECT_DONE.equals(intent.getAction()) ) 
            {
                TrackLog.i(LOG_TAG, "receiver renew command, now renew iTrack:" + intent.getAction());
                // After a track list fetch or direct login, the service stops unless the user is
                // logged in; otherwise tracks are rebuilt only if their set changed.
                if ( mPrefsManager == null ||  !mPrefsManager.validUserLog() )
                {
                    TrackLog.e(LOG_TAG,  "Error, user not login in");
                    BluetoothLeService.this.stopSelf();
                }
                else
                {
                    
                    reInitUserTrackInfo();
                }
            }        
            else if ( ACTION_RCV_OTH_FOUND_NTF.equals(intent.getAction()) ) 
            {
                TrackLog.i(LOG_TAG, "receiver other found track ntf:" + intent.getAction());
                checkOtherFoundNtf(intent);
            }                
            else if ( ACTION_RCV_SCAN_OTH_TRACK_NTF.equals(intent.getAction()) ) 
            {
                TrackLog.i(LOG_TAG, "receiver need rescan, now start scan:" + intent.getAction());
                String strMacAddr = intent.getStringExtra(BluetoothLeService.INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS);
                checkNeedRescan4Other(strMacAddr);
            }
            else if ( "com.mivevex.le.AppBackgroundRecord.ACTION_ENTER_FORE_GROUND".equals(intent.getAction())  )
            {
                TrackLog.i(LOG_TAG, "app action enter foreground:" + intent.getAction());
                onEnterForeground();
            } 
            else if ( "com.mivevex.le.AppBackgroundRecord.ACTION_ENTER_BACK_GROUND".equals(intent.getAction())  )
            {
                TrackLog.i(LOG_TAG, "receiver backround message:" + intent.getAction());
                onEnterBackground();
            }                    
            else if ( "com.mivevex.le.AppBackgroundRecord.ACTION_ON_USER_INTERACTION".equals(intent.getAction()) ) 
            {
                onUserInteraction();
            }            
        }
    };

    /**
     * Turns camera mode on or off for one owned track; MACs that are not owned are ignored.
     */
    public void setTakePictureMode(String strMacID, boolean bTakePicMode) {
        final TIBLEPerperal blePerp = mUserTrackMap.get(strMacID);
        if ( blePerp != null )
        {
            blePerp.setTakePictureMode(bTakePicMode);
        }
    }
    
    /**
     * MACs that got a disconnect or moved notification; a later connected notification is posted
     * only for MACs in here, then removed. Example: B disconnects and notifies; B reconnects, so
     * "connected" posts once.
     */
    private Set<String> mDisconnNtfSet = new HashSet<String>(5);    
    /**
     * Builds "<name> <message>" and posts it under the ID for its type; a connected type without
     * an earlier disconnect or move posts nothing.
     */
    public void pushNotify2User(String strDisMac,EPushNotifyType ntfType)
    {
        String strTrackName = getTrackName(strDisMac);
        if ( strTrackName != null )
        {
            String strHintInfo;
            strHintInfo = strTrackName + " ";
            if ( ntfType == EPushNotifyType.E_PUSH_NOTIFY_DISCONNECED )
            {                
                strHintInfo += getString(R.string.TrackHasDisconnected);
                mDisconnNtfSet.add(strDisMac);                                
                pushNotification(strHintInfo, NOTIFICATION_ID_TRACK_DISCONNECTED);    
            }    
            else if ( ntfType == EPushNotifyType.E_PUSH_NOTIFY_MOVING )
            {                
                strHintInfo += getString(R.string.TrackHasMoved);
                mDisconnNtfSet.add(strDisMac);
                pushNotification(strHintInfo, NOTIFICATION_ID_TRACK_MOVED);    
            }
            else if ( ntfType == EPushNotifyType.E_PUSH_NOTIFY_CONNECTED )
            {
                if ( mDisconnNtfSet.remove(strDisMac)){
                    strHintInfo += getString(R.string.TrackHasConnected);             
                    pushNotification(strHintInfo, NOTIFICATION_ID_TRACK_DISCONNECTED);    
                }
            }
            else if ( ntfType == EPushNotifyType.E_PUSH_NOTIFY_KEYPRESS )
            {    
                
                strHintInfo += getString(R.string.TrackhasCalling);
                pushNotification(strHintInfo,NOTIFICATION_ID_TRACK_KEYPRESS);    
            }
        }
    }

    /**
     * Makes the service a foreground service with the ongoing notification; tapping it opens
     * MainActivity with CLEAR_TOP.
     */
    private void goForeground(String strHintDesc)
    {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent startMainActivity =
            PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification.Builder builder = new Notification.Builder(this).setTicker(strHintDesc)
            .setSmallIcon(R.drawable.ic_launcher);
        Notification note = builder.setContentIntent(startMainActivity)
                .setContentTitle(getString(R.string.track_hint_app))
                .setContentText(strHintDesc).build();

        startForeground(ONGOING_NOTIFICATION, note);               

    }

    /**
     * Posts a notification that vibrates and cancels itself when tapped; tapping starts
     * MainActivity in a new, cleared task.
     */
    public void pushNotification(String strPushInfo, int ntfID)
	{
		Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle(getString(R.string.track_hint_app));            
        builder.setContentText(strPushInfo);                    
        builder.setSmallIcon(R.drawable.ic_launcher);                    
        builder.setDefaults(Notification.DEFAULT_VIBRATE); 
        builder.setWhen(System.currentTimeMillis());	 
        builder.setAutoCancel(true);
    
        Intent notifyIntent = new Intent(this, MainActivity.class);                        
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent notifyPendingIntent =
            PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(notifyPendingIntent);                    
        mNotificationManager.notify(ntfID, builder.build());
                
	}

    /**
     * Example: period 45000 gives 49000, then 53000, and so on until Math.min caps it at 150000.
     */
    public void startRepeatCallbackTimerInc(boolean bDelayCallback)
    {
        int nCurrTimerPeriod = Math.min(SLOW_SRV_TIMER_PERIOD, mRepeatTimerPeriod + BACKGROUND_SCAN_PERIOD_DEC_STEP);        
        startRepeatCallbackTimer(nCurrTimerPeriod, bDelayCallback);
    }
    
    /**
     * Only stores the period and logs a change; repeatTimerCallback posts the delayed tick using
     * mRepeatTimerPeriod.
     */
    public void startRepeatCallbackTimer(int repeastPeriod, boolean bDelayCallback)
    {
        if ( mRepeatTimerPeriod != repeastPeriod )
        {
            int oldPeriod = mRepeatTimerPeriod;
            mRepeatTimerPeriod = repeastPeriod;
            TrackLog.e(LOG_TAG, 
                String.format("startRepeatAlarmTimer, chage timer from:%d peroid to :%d", oldPeriod, repeastPeriod));                     
        }
    }
    
    /**
     * Sets a one-shot RTC_WAKEUP alarm broadcasting strTimerName. An equal PendingIntent (same
     * action, request code 0) replaces the alarm already set, so calling it again moves the alarm.
     */
    public void startBackgroundTimer(String strTimerName, int timePeriod)
    {
        PendingIntent timerIntent =  PendingIntent.getBroadcast(this, 0, new Intent(strTimerName), 0);        
        mAlarmManager.set(AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + timePeriod, timerIntent);
    }
    
    private void stopRepeatAlarmTimer()
    {
        // Builds the same PendingIntent the repeat alarm would have used, so cancel matches it.
        Intent alarmIntent = new Intent(Receiver.REPEAT_BROADCAST_RECEIVER_ACTION);
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
        if (pi != null)
        {
            if (mAlarmManager != null)
            {
                mAlarmManager.cancel(pi);
                TrackLog.v(LOG_TAG, "Cancel alarm repeat.");
            }
            else
            {
                mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                mAlarmManager.cancel(pi);
            }
        }
        // Period 0 makes the next startRepeatCallbackTimer record and log a change.
        mRepeatTimerPeriod = 0;
    }    
    
    public void cancelBackgroundTimer(String strTimerName)
    {	
        TrackLog.v(LOG_TAG, String.format("cancelBackgroundTimer, timer:%s", strTimerName));
        // Matches the PendingIntent made by startBackgroundTimer for the same action, so cancel
        // removes that alarm.
        PendingIntent timerIntent =  PendingIntent.getBroadcast(this, 0, new Intent(strTimerName), 0);           
        {
            mAlarmManager.cancel(timerIntent);
        }
    }
    
    /**
     * Puts the state back to idle when an activity has outlived its limit: pairing scan over 90 s,
     * low-latency user scan over mBlueScanDeadMS, or any connecting state over 120 s. Per-track
     * timeouts and scan-failure counting run on every call.
     */
    private void checkBlueSrvActionError( final boolean bInPowerSaveMode, 
        final long currSystemTick )
    {
        //Check if pairing method timeout
         if (mCentralConnStatus == ECentralBlueState.ECentral_Dev_Pair_Scanning &&
            ( (currSystemTick - mLastCentralConnStatusChgTime) > MAX_BLUETOOTH_PAIR_SCAN_ACTION_TIME_MS) ) {
             TrackLog.e(LOG_TAG, "checkActionTimeout pairing timeout, now force to idle state." + mCentralConnStatus);
             mPairingScanCallback.stopBleScan();
            clear4PairingResource();
             updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
        }
         
         //check paired method timeout
         if (mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Scanning  &&
            (mPairedScanCallback.getScanMode() == EUserScanMode.EScanLowLatencyMode ) &&
             ((currSystemTick - mLastCentralConnStatusChgTime) > mBlueScanDeadMS ) )
        {
            TrackLog.e(LOG_TAG, "checkActionTimeout user scan timeout, now force to idle state." + mCentralConnStatus);
            mPairedScanCallback.stopBleScan();
            clear4UserScanTimeout();
            updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
                        
        }
      
            checkConnDeadTracks(bInPowerSaveMode);  
        
        //Check scan failed error
        peroidCheckCenteralBlueError(currSystemTick);        
        
        //Check disconnect to REAL disconnect.        
        if ( (mCentralConnStatus == ECentralBlueState.ECentral_Dev_Pair_Connecting ||
            mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Connecting ) &&
            (currSystemTick  - mLastCentralConnStatusChgTime) > MAX_BLUETOOTH_CONN_ACTION_TIME_MS)
       {
            TrackLog.e(LOG_TAG, "checkActionTimeout Detected connection timeout, now force to idle state." + mCentralConnStatus);
            updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
       }  
    }

    /**
     * Decides whether this tick starts a user scan. Bluetooth off does nothing; in background
     * where background scans are not allowed, one disconnected track is reconnected directly
     * instead; otherwise the gap since the last scan start is checked against the interval for the
     * connection and power state.
     */
    void checkPeriodTrackScan(boolean bAppPowerSaveMode, long currSystemTick)
    {
        final boolean bAppBackground = AppBackgroundRecord.shareInstance(this).isAppInBackGround();        
        long scanInterval = 0;


        if ( !mBluetoothAdapter.isEnabled() )
        {
            TrackLog.v(LOG_TAG, "Bluetooth adapter is offed, now direct return.");
            return;
        }
        else if ( bAppBackground && mPairedScanCallback.backgroundScanNotAllowed() )
        {
            mPhoneWakeupAlagin = true;
            if ( mCentralConnStatus == ECentralBlueState.ECentral_Dev_Idle )
            {
                TIBLEPerperal blePerp = getNextDisconnTrack();
                if ( blePerp != null )
                {
                    TrackLog.v(LOG_TAG, String.format("Not allowed bg scan dead and start connect to:%s, %s", blePerp.mMacAddress, blePerp.mTrackName));
                    blePerp.startReconnectGattDelay(MAX_QUICK_RECONNECT_TIME, 0);
                    updateCentralState(ECentralBlueState.ECentral_Dev_Track_Connecting);     
                    return;
                }
            }
            TrackLog.v(LOG_TAG, "Not allowed bg scan dead and no track need reconn, now direct return.");                    
            return;
        }
        
        // Emptied so the next getNextDisconnTrack call rebuilds the list from current connection
        // states.
        mLoopConnTrackMacList.clear();
        scanInterval = currSystemTick - mPairedScanCallback.getLastScanStartTime();
        if (!allTrackConnected())
        {
            long nMinInterval = 0;
            if ( bAppPowerSaveMode )
            {       
                nMinInterval =  mNotConnSrvbackScanTimePeriod; 
            }
            else
            {
                nMinInterval =  mNotConnSrvForScanTimePeriod;                 
            }
            
            // With a track disconnected, a scan that is already running may be restarted too.
            // Example in non-L mode: foreground restarts once 30 s have passed since the last scan
            // start, power save mode after 50 s.
            if ( (mCentralConnStatus == ECentralBlueState.ECentral_Dev_Idle ||
                mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Scanning ) &&
                scanInterval > nMinInterval     )
            {
                TrackLog.v(LOG_TAG, "Repeat Start user track scan for not all connect:" + scanInterval + " PowerSaveMode:" + bAppPowerSaveMode);                 
                sendRescanMessage(EUserRescanEvent.EScan_User_Normal, USER_TRACK_RESCAN_DELAY);    
            }   
        }
        else
        {
            long nMinInterval = 0;
            if ( bAppPowerSaveMode )
            {       
                nMinInterval =  ALL_CONN_SRV_BAK_SCAN_TIMER_PERIOD; 
            }
            else
            {
                nMinInterval =  ALL_CONN_SRV_FOR_SCAN_TIMER_PERIOD;                 
            }
            
            // With every track connected, a scan starts only from idle, after 90 s or 10 min in
            // power save mode.
            if ( mCentralConnStatus == ECentralBlueState.ECentral_Dev_Idle &&
                    scanInterval > nMinInterval     )
            {
                sendRescanMessage(EUserRescanEvent.EScan_User_Normal, USER_TRACK_RESCAN_DELAY);    
            }   
        }
    }
    
    /**
     * <pre>
     * Repeat timer callback of this Service, it checks the action timeouts, the declared
     * lost tracks, the data sync and the period scan.
     * </pre>
     */
    private void repeatTimerCallback(boolean bCalledByTimer)
    {
        // A uid of -1 means logged out: the timer chain stops, resources are freed and the service
        // ends.
        if ( mPrefsManager.getUid() == -1 )
        {
            TrackLog.v(LOG_TAG, "User has logout, exit.");        
            mHandler.removeMessages(MSG_BKG_CALL_TIMER);
            clearUserTracksInfo();            
            stopSelf();
            return ;
        }
        
        final long currSystemTick = System.currentTimeMillis();
        // Calls within MIN_REPEAT_CALL_TIMER (10 s) of the last accepted call return here and
        // leave the queued timer message in place.
        if ((currSystemTick - mLastRepeatTimerCallback) < MIN_REPEAT_CALL_TIMER)
        {
            return ;
        }
        else
        {
            mLastRepeatTimerCallback = currSystemTick;            
        }

        
        boolean bAppPowerSaveMode = false;
        boolean bAppBackground = AppBackgroundRecord.shareInstance(this).isAppInBackGround();
        long lastInterval = currSystemTick - mLastInteractioinTime;
        // Power save mode means the app is in background and nobody interacted for more than
        // MIN_INTERATIVE_TIME_4_BACKGROUND (2 min).
        if  ( bAppBackground && (lastInterval > MIN_INTERATIVE_TIME_4_BACKGROUND ) )
        {
            bAppPowerSaveMode = true;
        }
        TrackLog.v(LOG_TAG, String.format("In repeatTimerCallback, timer:%s, background:%s, powerSave:%s, timerPeriod:%d", 
            bCalledByTimer, AppBackgroundRecord.shareInstance(this).isAppInBackGround(), bAppPowerSaveMode, mRepeatTimerPeriod));                 
        // In power save mode the period grows by one step per tick; otherwise it is reset to the
        // fast period.
        if ( bAppPowerSaveMode )
        {
            startRepeatCallbackTimerInc(true);            
        }
        else
        {
            startRepeatCallbackTimer(FAST_SRV_TIMER_PERIOD, true);            
        }
        // Cleared first so that a call from onStartCommand does not leave a second timer message
        // queued beside the one posted here.
        mHandler.removeMessages(MSG_BKG_CALL_TIMER);
        // Example: a 45000 ms period gives the next tick 46 s later.
        mHandler.sendEmptyMessageDelayed(MSG_BKG_CALL_TIMER, mRepeatTimerPeriod + 1 * 1000);    

        // Stuck states are put back to idle before checkPeriodTrackScan, so a scan can start in
        // the same tick.
        checkBlueSrvActionError(bAppPowerSaveMode, currSystemTick);      
                
        QuyLostTrackTimer(bAppPowerSaveMode, currSystemTick);
        
        checkDataChgNeedSyncToSrv(currSystemTick);
        
        checkPeriodTrackScan(bAppPowerSaveMode, currSystemTick);        
    }

    private boolean allTrackConnected(){
         // An empty track map counts as all connected.
         boolean bConnected = true;
         for(Entry<String, TIBLEPerperal> entry : mUserTrackMap.entrySet())
         {
             final TIBLEPerperal blePerp = entry.getValue();
             if ( !blePerp.isConnected() ){
                 bConnected = false;
                 break;
             }
         }
         return bConnected;
     }
     
    /**
      * Refill the loop list with the not connected tracks that have started a connection before,
      * then drain the list and return the last track that is still not connected and whose
      * last connection started more than MIN_INTERVAL_RECONN_BACKGROUND ago, or null.
      * @return
      */
    private TIBLEPerperal getNextDisconnTrack()
    {
        TIBLEPerperal blePerpRet = null;
        // The list is built only when empty, from tracks that are disconnected and have started a
        // connection at least once.
        if ( mLoopConnTrackMacList.isEmpty() )
        {
            for(Entry<String, TIBLEPerperal> entry : mUserTrackMap.entrySet())
            {
                final TIBLEPerperal blePerp = entry.getValue();
                if ( !blePerp.isConnected() && 
                    blePerp.getLastStartConnTime() > 0 )
                {
                    mLoopConnTrackMacList.add(blePerp.mMacAddress);
                }
            }
        }
        // Empties the whole list and keeps the last eligible track. Example: A and B both eligible
        // gives B and an empty list, so the next call rebuilds it.
        while ( !mLoopConnTrackMacList.isEmpty() )
        {
            String strMacAddr = mLoopConnTrackMacList.removeFirst();
            TIBLEPerperal blePerp = mUserTrackMap.get(strMacAddr);
            if ( blePerp != null && 
                !blePerp.isConnected() &&
                (System.currentTimeMillis() - blePerp.getLastStartConnTime() > BluetoothLeService.MIN_INTERVAL_RECONN_BACKGROUND) )
            {
                blePerpRet = blePerp;
            }
        }
        
        return blePerpRet;
    }

    /**
     * Scratch list for getNextDisconnTrack, cleared by checkPeriodTrackScan on the path that may
     * start a scan.
     */
    private LinkedList<String> mLoopConnTrackMacList = new LinkedList<String>();

    
    /**
     * Rings or silences the track only if it is owned and connected; the result only says whether
     * the command was handed to the peripheral.
     */
    public boolean ringTrackR(String address, boolean enable) {
    	boolean rst = false;
        final TIBLEPerperal blePerp = mUserTrackMap.get(address);
        if ( (blePerp != null) && (blePerp.isConnected()) ){
        	blePerp.startRing(enable);
			rst = true;
        }
		return rst;
    }
    
    public boolean startTurnOffTrackR(String strMacAddress) {
    	boolean rst = false;
        TrackLog.i(LOG_TAG, strMacAddress  + "turnOffTrackR" );
        TIBLEPerperal blePerp = mUserTrackMap.get(strMacAddress);
        if ( blePerp == null) {
        	TrackLog.i(LOG_TAG, strMacAddress + ":not found for turnOffTrackR" );
        } else if ( blePerp.isConnected() ) {
        	// The closed flag is saved in prefs only when the peripheral accepts the turn-off
        	// command.
        	if ( blePerp.startTurnOffTrackR(3)) {
        		mPrefsManager.saveClosedTrack(strMacAddress, true);
        		rst = true;
        	}
        }
		return rst;
    }
    
    /**
     * Precondition: strMacAddress is an owned track; the lookup result is used without a null
     * check.
     */
    public boolean isDevSupportDisconnAlert(String strMacAddress) {
        TrackLog.i(LOG_TAG, strMacAddress  + "startLockAlertCfg" );
        TIBLEPerperal device = mUserTrackMap.get(strMacAddress);
        return device.isDevSupportDisconnAlert( );
    }
    
    /**
     * Same precondition as isDevSupportDisconnAlert: the MAC must be in mUserTrackMap.
     */
    public boolean checkCfgDisconnAlert(String strMacAddress) {
        TrackLog.i(LOG_TAG, strMacAddress  + "startLockAlertCfg" );
        TIBLEPerperal device = mUserTrackMap.get(strMacAddress);
        return device.checkCfgDisconnAlert();
    }    
    
    /**
     * An unknown MAC returns ERR_MOVING_NOT_SUPPORT; a known one goes to the peripheral with no
     * connection check here.
     */
    public int startCfgMovingAlertCfg(String strMacAddress, int nMovingalertCfg) {
        TrackLog.i(LOG_TAG, strMacAddress  + "startCfgMovingAlertCfg" );
        TIBLEPerperal device = mUserTrackMap.get(strMacAddress);
        int result = TIBLEPerperal.ERR_MOVING_NOT_SUPPORT;
        if ( device == null) {
        	TrackLog.i(LOG_TAG, strMacAddress + ":not found for startCfgMovingAlertCfg" );
        	result = TIBLEPerperal.ERR_MOVING_NOT_SUPPORT;
        } else  {
        	result = device.startCfgMovingAlertCfg(nMovingalertCfg);
        }
        return result;
    }    
    
    /**
     * Returns 0 for an unknown MAC and ERR_DEVICE_NOT_CONNECTED when not connected; otherwise the
     * peripheral's result.
     */
    public int startCfgMovingRecordCfg(String strMacAddress, int nMovingRecrodCfg) {
        TrackLog.i(LOG_TAG, strMacAddress  + "startCfgMovingRecordCfg" );
        TIBLEPerperal device = mUserTrackMap.get(strMacAddress);
        int result = 0;
        if ( device == null) {
        	TrackLog.i(LOG_TAG, strMacAddress + ":not found for startCfgMovingRecordCfg" );
        	result = 0;
        } else if ( !device.isConnected() ){
        	result = TIBLEPerperal.ERR_DEVICE_NOT_CONNECTED;
        } else {
        	result = device.startCfgMovingRecordCfg(nMovingRecrodCfg);
        }
        return result;
    }    

    /**
     * Same result codes as startCfgMovingRecordCfg; nReadPageIndex goes to the peripheral
     * unchanged.
     */
    public int startReadMovingHistory(String strMacAddress, int nReadPageIndex) {
        TrackLog.i(LOG_TAG, strMacAddress  + "startReadMovingHistory:" + nReadPageIndex );
        TIBLEPerperal device = mUserTrackMap.get(strMacAddress);
        int result = 0;
        if ( device == null) {
        	TrackLog.i(LOG_TAG, strMacAddress + ":not found for startReadMovingHistory" );
        	result = 0;
        } else if ( !device.isConnected() ){
        	result = TIBLEPerperal.ERR_DEVICE_NOT_CONNECTED;
        } else {
        	result = device.startReadMovingHistory(nReadPageIndex);
        }
        return result;
    }        
    public boolean isAllowedTurnoff(String strMacAddress) {
        TrackLog.i(LOG_TAG, strMacAddress  + "startLockAlertCfg" );
        Object device = mUserTrackMap.get(strMacAddress);
        boolean result = false;
        // instanceof is false for null too, so an unknown MAC and a non-lock device both return
        // false.
        if (  !(device instanceof TIBLELockPerperal) ) {
        	TrackLog.i(LOG_TAG, strMacAddress + ":not found for turnOffTrackR" );
        } else {
            TIBLELockPerperal bleLockPerp = (TIBLELockPerperal) device;    			
			result = bleLockPerp.isAllowedTurnoff();
        }
		return result;
    }
    
    /**
     * Only for connected lock devices; anything else returns false.
     */
    public boolean startCfgAutoLockMode(String strMacAddress, boolean alertCfg) {
        TrackLog.i(LOG_TAG, strMacAddress  + "startLockAlertCfg" );
        Object device = mUserTrackMap.get(strMacAddress);
        boolean result = false;
        if (  !(device instanceof TIBLELockPerperal) ) {
        	TrackLog.i(LOG_TAG, strMacAddress + ":not found for turnOffTrackR" );
        } else {
            TIBLELockPerperal bleLockPerp = (TIBLELockPerperal) device;    			
        	if ( bleLockPerp.isConnected() ) {
        		result = bleLockPerp.startCfgAutoLockMode(alertCfg);
        	}
        }
		return result;
    }
    
    /**
     * Same checks as startCfgAutoLockMode; the lock status value goes to the peripheral unchanged.
     */
    public boolean startCfgLockUnlock(String strMacAddress, TrackR.eLockStatus alertCfg) {
        TrackLog.i(LOG_TAG, strMacAddress  + "startLockAlertCfg" );
        Object device = mUserTrackMap.get(strMacAddress);
        boolean result = false;
        if (  !(device instanceof TIBLELockPerperal) ) {
        	TrackLog.i(LOG_TAG, strMacAddress + ":not found for turnOffTrackR" );
        } else {
            TIBLELockPerperal bleLockPerp = (TIBLELockPerperal) device;    			
        	if ( bleLockPerp.isConnected() ) {
        		result = bleLockPerp.startCfgLockStatus(alertCfg);
        	}
        }
		return result;
    }
    
    /**
     * Sends the unbind to the device, removes it from mUserTrackMap at once, updates the
     * fatal-error hint without it, and closes its connection 3 s later from the removal list.
     */
    public boolean startUnbindTrackR(String strMacAddress) {
        TrackLog.i(LOG_TAG, strMacAddress  + ":unbindTrackR" );
        TIBLEPerperal blePerp = mUserTrackMap.get(strMacAddress);
        boolean result = false;
        if ( blePerp == null) {
			TrackLog.i(LOG_TAG, strMacAddress + ":not found for during unbindTrackR" );
			result = false;
        } else { 
        	blePerp.startUnbindTrackR();
            TIBLEPerperal tobeRmvTrack = mUserTrackMap.remove( strMacAddress );
            mUserWaitRmvMacList.add(tobeRmvTrack);
            notifyNewTrackUnFetalErr( strMacAddress );
        	mHandler.postDelayed(new Runnable(){
        		@Override
        		public void run() {
		            // Closes everything queued for removal, including tracks unbound after this
		            // runnable was posted.
		            while ( mUserWaitRmvMacList.size() > 0 )
		            {
		                TIBLEPerperal rmvPerp = mUserWaitRmvMacList.remove(0);
		                rmvPerp.closeConnection();
		            }
        		}
			}, 3000);
			result = true;
        }
        return result;
    }       

    /**
     * Unknown MACs return INVALID_RSSI_LEVEL.
     */
    public int getRssiLevel(String address) {
		TIBLEPerperal blePerp = mUserTrackMap.get(address);
		int rssiLevel = TIBLEPerperal.INVALID_RSSI_LEVEL;
		if ( blePerp == null) {
			rssiLevel = TIBLEPerperal.INVALID_RSSI_LEVEL; 
			TrackLog.e(LOG_TAG, address + ":not found for during getRssiLevel" );
		} else {
			rssiLevel =  blePerp.getRSSILevel();
		}
        
        return rssiLevel;
    }      
    
    /**
     * Unknown MACs return 0.
     */
    public int getBatteryLevel(String address) {
        TIBLEPerperal blePerp = mUserTrackMap.get(address);
        int result = 0;
        if ( blePerp == null) {
            TrackLog.e(LOG_TAG, address + ":not found for during getBatteryLevel" );
        } else {
            result =  blePerp.getBatteryLevel();
        }
        return result;
    }    

    
    /**
     * Starts or stops periodic RSSI reads; true means the MAC was found, not that a read worked.
     */
    public boolean startReadRssiRepeat(boolean enabled, String address) {
        boolean result = false;
        TIBLEPerperal blePerp = mUserTrackMap.get(address);
        if ( blePerp == null) {
        	TrackLog.e(LOG_TAG, address + ":not found for during startReadRssiRepeat" );
        } else if ( enabled ) {  
           blePerp.startPeriodReadRSSI();
           result = true;
        } else {
            blePerp.stopPeriodReportRSSI();
            result = true;
        }
        
        return result;
    }    		
    
    /**
     * Returns the owned peripheral or null, logging when it is missing.
     */
    public TIBLEPerperal getDeviceByMac(String address) {
    	TIBLEPerperal blePerp = mUserTrackMap.get(address);
    	if ( blePerp == null) {
    		TrackLog.e(LOG_TAG, address + ":not found for during startReadRssiRepeat" );
    	}
    	return blePerp;
    }

    /**
     * Only a connected track is asked to change its password; otherwise the result is false.
     */
    public boolean startCfgChgPwd(String address, String strOldPwd, String strNewPwd ) {
        TIBLEPerperal blePerp = mUserTrackMap.get(address);
        boolean result = false;
        if ( blePerp == null) {
        	TrackLog.e(LOG_TAG, address + ":not found for during startReadRssiRepeat" );
        } else if ( blePerp.isConnected() ) {
            result = blePerp.startCfgPassword(strOldPwd, strNewPwd);            
        }
        
        return result;
    }    		

    
    /**
     * Declares or revokes lost state through the peripheral, passing on the Activity it needs;
     * unknown MACs return false.
     */
    public boolean startDeclareLost(boolean enabled, String address, Activity ctx) {
        TIBLEPerperal blePerp = mUserTrackMap.get(address);
        boolean result = false;
        if ( blePerp == null) {
        	TrackLog.e(LOG_TAG, address + ":not found for during startDeclareLost" );
        } else if ( enabled ) {
          result = blePerp.startDeclareLost(ctx);
        } else {
            result = blePerp.startRevokeDeclareLost(ctx);
        }
        
        return result;
    }
    
    /**
     * These accessors describe the device that just paired and give null or 0 when none is held.
     */
    public String getAddingDeviceAddress() {
    	return mPairSuccBlePerp != null ? mPairSuccBlePerp.mMacAddress : null;
    }
    
    public int getAddingDeviceMovingAlertCfg() {
    	return mPairSuccBlePerp != null ? mPairSuccBlePerp.getMovingAlertCfg() : 0;
    }
    public int getAddingDeviceMovingRcdCfg() {
    	return mPairSuccBlePerp != null ? mPairSuccBlePerp.getMovingRcdCfg() : 0;
    }
    
    public String getAddingDevicePassword() {
    	return mPairSuccBlePerp != null ? mPairSuccBlePerp.getPassword() : null;
    }
    
    /**
     * Tells the pairing listener about success, or only logs when no listener is set.
     */
    private void notifyScanSuccess(){
    	if ( mScanResultListener != null )
    	{
    		mScanResultListener.onSuccess();
    	}
    	else
    	{
    		TrackLog.e(LOG_TAG, "mScanResultListener is null in notifyScanSuccess()");
    	}
    }
    
    /**
     * Moves the paired device into the owned map and switches it to a user track. Precondition:
     * prefs already hold a TrackR for its MAC, since its name is read from there.
     */
    public void addPairTrackSuccess() {
		if ( mPairSuccBlePerp != null ) {
	        TrackLog.d(LOG_TAG, String.format("addPairTrackSuccess receive an Track added from User(CenteralState:%s)",
	                mCentralConnStatus.toString()));
			mUserTrackMap.put( mPairSuccBlePerp.mMacAddress, mPairSuccBlePerp);
	        TrackR track = mPrefsManager.getTrack(mPairSuccBlePerp.mMacAddress);	        
			mPairSuccBlePerp.setTrackName(new String(track.getTrackName()));
			mPairSuccBlePerp.startChgToUserTrack();
			mPairSuccBlePerp = null;
		}
		// Ends the pairing session for its listener, whether or not a device was held.
		mScanResultListener = null;
    }
    /**
     * Cancels a pairing scan or pairing connection and goes idle; in other states only the
     * listener is dropped.
     */
    public void cancelPairingAction() {
        TrackLog.d(LOG_TAG, String.format("cancelPairingTrack receive an cancel pair command from User(CenteralState:%s)",
                mCentralConnStatus.toString()));
        if ( mCentralConnStatus == ECentralBlueState.ECentral_Dev_Pair_Scanning )
        {
            TrackLog.d(LOG_TAG, String.format("cancelPairingTrack stop pairing scan(CenteralState:%s)",
                    mCentralConnStatus.toString()));
        	
            mPairingScanCallback.stopBleScan();      
            mBindingWaitConnMacList.clear();
            updateCentralState(ECentralBlueState.ECentral_Dev_Idle);            
        }
        else if ( mCentralConnStatus == ECentralBlueState.ECentral_Dev_Pair_Connecting )
        {    
            cancelPairingTrackConnecting();
            mBindingWaitConnMacList.clear();
            mBinddingTrackMap.clear();   
            updateCentralState(ECentralBlueState.ECentral_Dev_Idle);            
            if ( mPairSuccBlePerp != null )
			{
				mPairSuccBlePerp.closeConnection();
				mPairSuccBlePerp = null;
			}
        }    
		mScanResultListener = null;
    }

    
    /**
     * Stops whatever part of pairing is active and always ends in idle, even from a non-pairing
     * state, which is only logged.
     */
    void clear4PairingResource() {
        
        mHandler.removeMessages(MSG_BIND_TIMEOUT);
        if ( mCentralConnStatus == ECentralBlueState.ECentral_Dev_Pair_Scanning )
        {
            TrackLog.i(LOG_TAG, String.format("clear4PairingResource stop pairing scan for (%s)", mCentralConnStatus.toString()));
            if ( mPairingScanCallback.isScanning() ){
                mPairingScanCallback.stopBleScan();
            }
            mBindingWaitConnMacList.clear();
        }
        else if ( mCentralConnStatus == ECentralBlueState.ECentral_Dev_Pair_Connecting )
        {
            TrackLog.d(LOG_TAG, "clear4PairingResource cancel all waiting connection perperal");
            cancelPairingTrackConnecting();
            mBinddingTrackMap.clear();
        }
        else
        {
            TrackLog.d(LOG_TAG, String.format("clear4PairingResource mCentralConnStatus(%s) error", mCentralConnStatus.toString()));            
        }
        TrackLog.d(LOG_TAG, "clear4PairingResource start bind scan failed, not found iTrack");            
        updateCentralState(ECentralBlueState.ECentral_Dev_Idle);    
    }

     /**
      * Closes every pairing connection; the map itself is emptied by the callers.
      */
     void cancelPairingTrackConnecting(){
         for(Entry<String, TIBLEPerperal> entry : mBinddingTrackMap.entrySet()) {
             final TIBLEPerperal blePerp = entry.getValue();
				blePerp.closeConnection();				
         }
     }

     /**
      * Closes each owned track that has a GATT handle and reports the new state with
      * ETrackConnStoped as the reason.
      */
     void cancelPairedTrackConnecting(){
         for(Entry<String, TIBLEPerperal> entry : mUserTrackMap.entrySet()) {
             final TIBLEPerperal blePerp = entry.getValue();
             if ( blePerp.isGattAvaible() ){
                 final int nNewState = blePerp.closeConnection();
                 blePerp.connectStateChanged(nNewState, EConnChgReason.ETrackConnStoped);
             }
             
         }
     }
     
     /**
      * Cancels every owned track's pending disconnect alert, used when Bluetooth turns off.
      */
     void cancelPendingTrackDisAlert(){
         for(Entry<String, TIBLEPerperal> entry : mUserTrackMap.entrySet()) {
             final TIBLEPerperal blePerp = entry.getValue();
             blePerp.cancelDisconnDelayAlert();     
         }
     }
     
     /**
      * Pairing scan failed: state is cleared and the listener gets DEVICE_SCAN_ERROR.
      */
     void handlePairingScanningFailed(int nErrorCode) {        
        
        clear4PairingResource();
        if ( mScanResultListener != null )
        {
            mScanResultListener.onFailed(ScanResultListener.DEVICE_SCAN_ERROR);
        }
     }

     void handlePairingConnSuccInd(TIBLEPerperal blePerp)
     {
         // Success stops the bind timeout; the winner is removed from the map before the rest are
         // closed, so its own connection stays open.
         mHandler.removeMessages(MSG_BIND_TIMEOUT);
         mBinddingTrackMap.remove(blePerp.mMacAddress);
         mPairSuccBlePerp = blePerp;
         cancelPairingTrackConnecting();
         mBinddingTrackMap.clear();
         if ( mScanResultListener != null )
         {
             mScanResultListener.onSuccess();
         }
         updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
     }
    
     /**
      * Reconnects the same device quickly until its reconnect count reaches
      * MAX_PAIRING_QUICK_RECONNECT_NUM, then moves on to the next candidate.
      */
     void handlePairingConnTimeoutOrErr(TIBLEPerperal blePerp, ConnectStatusChg connResult)
     {
         int nReconnectTime = blePerp.getReconnectTime();
         if ( nReconnectTime < TIBLEPerperal.MAX_PAIRING_QUICK_RECONNECT_NUM )
         {
             TrackLog.e(LOG_TAG, String.format("%s Pairing connect error, now quick reconnect again(time:%d)", blePerp.mMacAddress,nReconnectTime));
             blePerp.startReconnectGattDelay(MAX_BIND_CONN_TIME, QUICK_RECONN_DELAY_MS);    
         }
         else
         {
             handlePairingConnNextTrack(blePerp, connResult);
         }
     }

     /**
      * Drops the failed device, then tries the next candidate, or starts a new pairing scan when
      * none are left; if that scan fails to start the state is not changed.
      */
     void handlePairingConnNextTrack(TIBLEPerperal blePerp, ConnectStatusChg connResult)
     {
         blePerp.closeConnection();
         mBinddingTrackMap.remove(connResult.mDevMacAddress);
         if ( mBindingWaitConnMacList.size() > 0 )
         {
             mHandler.sendEmptyMessage(MSG_BIND_START_CONN_TRACK);
         }
         else 
         {
             if ( !mPairingScanCallback.startPairingScan(mBluetoothAdapter, MAX_BIND_SCAN_TIMEOUT_MS, EUserScanMode.EScanLowLatencyMode))
             {
                 TrackLog.e(LOG_TAG, "Start scan again failed for the timeout track");                                     
             } 
             else
             {
                 updateCentralState(ECentralBlueState.ECentral_Dev_Pair_Scanning);                        
                 TrackLog.d(LOG_TAG, "Start scan again when binding Track connect timeout");
             }
         }         
     }
     
    /**
     * Pairing takes priority: a running user scan is stopped or owned connections are closed
     * first. From idle, session state is reset and a pairing scan starts under the bind timeout;
     * if pairing is already scanning or connecting, the request does nothing.
     */
    void handleParingDevice(DeviceType deviceType ) {

        if ( mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Scanning  )
        {
            mPairedScanCallback.stopBleScan();
            updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
        }
        if ( mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Connecting  )
        {
            cancelPairedTrackConnecting();
            updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
        }
        if (mCentralConnStatus == ECentralBlueState.ECentral_Dev_Idle )
        {    
            updateCentralState(ECentralBlueState.ECentral_Dev_Pair_Scanning);
            mPairingScanCallback.mPairingPassword = "";
            mPairingBleErrNum = 0;
            mPairingConnErrNum = 0;
            mBindingWaitConnMacList.clear(); 
            cancelPairingTrackConnecting();
            mBinddingTrackMap.clear();   
            if ( mPairSuccBlePerp != null ){
                mPairSuccBlePerp.closeConnection();
                mPairSuccBlePerp = null; 
            }
            // The bind timeout is posted whether or not the scan started.
            mPairingScanCallback.startPairingScan(mBluetoothAdapter, MAX_BIND_SCAN_TIMEOUT_MS, EUserScanMode.EScanLowLatencyMode);
            mHandler.sendEmptyMessageDelayed(MSG_BIND_TIMEOUT, MAX_BIND_TIMEOUT_PERIOD );
        }
        else if ( mCentralConnStatus == ECentralBlueState.ECentral_Dev_Pair_Scanning )
        {
        }
        else 
        {
            if ( mCentralConnStatus == ECentralBlueState.ECentral_Dev_Pair_Connecting )
            {
            }
        }
    }

    /**
     * Sets the password used by the next startConnPairingTrack; an empty string means none.
     */
    public void setPairingPassowrd(String strPairingPassword) {
         mPairingScanCallback.mPairingPassword = strPairingPassword;
     };
     
    /**
     * Moves to Pair_Connecting, stopping the pairing scan if it is running, and builds a lock or
     * tracker peripheral for the candidate.
     */
    void handleConnPairingTrack(BindingWaitTrack waitTrack ) {
        if ( mCentralConnStatus == ECentralBlueState.ECentral_Dev_Pair_Scanning )
        {
            updateCentralState(ECentralBlueState.ECentral_Dev_Pair_Connecting);
            mPairingScanCallback.stopBleScan();
        }
        else
        {
            updateCentralState(ECentralBlueState.ECentral_Dev_Pair_Connecting);            
        }
        
        TIBLEPerperal bindPerp;
        if ( mPairingScanCallback.mDeviceType == DeviceType.DEVICE_LOCKER )
        {
            bindPerp = new TIBLELockPerperal(BluetoothLeService.this, TIBLEPerperal.ETrackType.EPairingTrack, waitTrack.mMacAddress, null);    
        }
        else
        {
            bindPerp = new TIBLEPerperal(BluetoothLeService.this, TIBLEPerperal.ETrackType.EPairingTrack, waitTrack.mMacAddress, null);        
        }
        
        bindPerp.initBluetooth4Conn(mBluetoothAdapter);
        mBinddingTrackMap.put( waitTrack.mMacAddress, bindPerp);
        
        // The bind timeout is stopped while waiting for a password; startConnPairingTrack posts it
        // again.
        mHandler.removeMessages(MSG_BIND_TIMEOUT);
        //Wait for the password from the user if the device needs one and none is given
        if ( bindPerp.needAuthPassword() &&
             mPairingScanCallback.mPairingPassword.equals("") )
        {
        	mScanResultListener.onWaitAuth(bindPerp);
        } else{
        	startConnPairingTrack(bindPerp);
        }
    }

    /**
     * Public so the pairing flow can continue once a password is set; it re-arms the bind timeout,
     * applies the password, connects and tells the listener.
     */
    public void startConnPairingTrack(TIBLEPerperal bindPerp){
        TrackLog.d(LOG_TAG, String.format("startConnBindTrack mCentralConnStatus(%s) startConnect to:%s", 
                mCentralConnStatus.toString(), bindPerp.mMacAddress));
        
        mHandler.sendEmptyMessageDelayed(MSG_BIND_TIMEOUT, MAX_BIND_TIMEOUT_PERIOD );
        bindPerp.setPassword(mPairingScanCallback.mPairingPassword);
        bindPerp.startConnect(MAX_BIND_CONN_TIME);  
        
        if ( mScanResultListener != null )
        	mScanResultListener.onConnectionStart(bindPerp);
 
    }
 
    /**
     * Routes a pairing connection result. Devices are looked up in mBinddingTrackMap first, then
     * mPairSuccBlePerp; results for any other MAC are dropped.
     */
    void handlePairingTrackConnChg(ConnectStatusChg connResult){

        if ( connResult == null || connResult.mDevMacAddress == null )
        {
            return ;
        }
        TIBLEPerperal bleBindPerp = mBinddingTrackMap.get(connResult.mDevMacAddress);
        if ( bleBindPerp == null )
        {
            if ( mPairSuccBlePerp != null && mPairSuccBlePerp.mMacAddress.equals(connResult.mDevMacAddress) )
            {
                bleBindPerp = mPairSuccBlePerp;
            }
            else
            {
                TrackLog.e(LOG_TAG, 
                        String.format("%s handleBindConnFinish not found the bind iTrack)", connResult.mDevMacAddress));
                
                return ;
            }
        }
        TrackLog.d(LOG_TAG, 
                String.format("%s handleBindConnFinish conect to pairing iTrack finish(connRslt:%s, CentralState:%s)", 
                connResult.mDevMacAddress, connResult.mConnChgType.toString(), mCentralConnStatus.toString() ));
        
        // Only the first success is kept; a later device that also pairs is closed and dropped.
        if ( connResult.mConnChgType == EConnChgReason.ETrackPairSuccWithTag1 )
        {
            TrackLog.d(LOG_TAG, String.format("%s handleBindConnFinish pair with iTrack success", connResult.mDevMacAddress ));            
            
            if ( mPairSuccBlePerp == null )
            {
                handlePairingConnSuccInd( bleBindPerp );
            }
            else
            {
                bleBindPerp.closeConnection();
                mBinddingTrackMap.remove(bleBindPerp.mMacAddress);
            }
        }
        else if ( connResult.mConnChgType == EConnChgReason.ETrackConnError  )
        {
             // The first ETrackConnError retries, or only closes the already paired device; a
             // second one fails the whole pairing with DEVICE_CONN_ERROR.
             if ( mPairingBleErrNum == 0 )
             {
                 if ( mPairSuccBlePerp == bleBindPerp )
                 {
                     mPairSuccBlePerp.closeConnection();
                 }
                 else
                 {
                     handlePairingConnTimeoutOrErr(bleBindPerp, connResult);
                 }
                mPairingBleErrNum ++;            
             }
             else
             {
                 clear4PairingResource();
				 mScanResultListener.onFailed(ScanResultListener.DEVICE_CONN_ERROR);                 
             }            
        }
        else if ( connResult.mConnChgType == EConnChgReason.ETrackConnAuthFail  )
        {
            clear4PairingResource();              
			mScanResultListener.onFailed(ScanResultListener.DEVICE_CONN_AUTH_FAILED);
        }        
        else if ( connResult.mConnChgType == EConnChgReason.ETrackConnTimeout ||
            connResult.mConnChgType == EConnChgReason.ETrackDisconnected            )
        {
            TrackLog.e(LOG_TAG, 
                String.format("%s handleBindConnFinish connection to iTrack failed(result:%s, err:%d), now check next iTrack", 
                connResult.mDevMacAddress, connResult.mConnChgType.toString(), mPairingConnErrNum));
            // Timeouts and lost connections are counted across devices: the 1st to 3rd retry, and
            // the 4th fails pairing. Example: mPairingConnErrNum goes 3 to 4, so onFailed is
            // called.
            mPairingConnErrNum ++;
            if ( mPairSuccBlePerp == bleBindPerp )
            {
                mPairSuccBlePerp.closeConnection();
            }
            else
            {
                if ( mPairingConnErrNum < 4 )
                {
                    handlePairingConnTimeoutOrErr(bleBindPerp, connResult);
                }
                else
                {
                    clear4PairingResource();
					mScanResultListener.onFailed(ScanResultListener.DEVICE_CONN_ERROR);
                }      
            }
        }
        else if (connResult.mConnChgType == EConnChgReason.ETrackPairFailWithTag0 ||
             connResult.mConnChgType == EConnChgReason.ETrackQuickConnTimeout )    
        {
            TrackLog.e(LOG_TAG, 
                    String.format("%s handleBindConnFinish connection to iTrack failed(result:%s, err:%d), now check next iTrack", 
                    connResult.mDevMacAddress, connResult.mConnChgType.toString(), mPairingConnErrNum));
   
            // ETrackQuickConnTimeout counts as an error but ETrackPairFailWithTag0 does not; both
            // move on to the next candidate and do not retry this device.
            if ( connResult.mConnChgType == EConnChgReason.ETrackQuickConnTimeout )
            {
                mPairingConnErrNum ++;
            }
            if ( mPairSuccBlePerp == bleBindPerp )
            {
                mPairSuccBlePerp.closeConnection();
            }
            else
            {
                if ( mPairingConnErrNum < 4 )
                {
                    handlePairingConnNextTrack(bleBindPerp, connResult);
                }
                else
                {
                    clear4PairingResource();
					mScanResultListener.onFailed(ScanResultListener.DEVICE_CONN_ERROR);
                }
            }
        }
        else
        {            
            TrackLog.v(LOG_TAG,  
                String.format("%s handleBindConnFinish receive an ignore message(result:%s)", 
                connResult.mDevMacAddress, connResult.mConnChgType.toString()));
        }
    }

    /**
     * Returns "" for a MAC that is not owned.
     */
    public String getTrackName(String strMacID) {
        String strTrackName = "";
        final TIBLEPerperal blePerp = mUserTrackMap.get(strMacID);
        if ( blePerp != null )
        {
            strTrackName = blePerp.getTrackName();
        }
        return strTrackName;
    }
    
    public void setTrackName(String strMacID, String strTrackName) {
         final TIBLEPerperal blePerp = mUserTrackMap.get(strMacID);
         if ( blePerp != null )
         {
             blePerp.setTrackName(strTrackName);
         }
    }

    /**
     * Any owned non-lock device may be turned off; a lock only when isAllowedTurnoff is true.
     */
    public boolean canTurnoff(String strMacID){
        final TIBLEPerperal blePerp = mUserTrackMap.get(strMacID);
        if ( blePerp == null )
        {
            return false;
        }
        if ( blePerp instanceof TIBLELockPerperal )
        {
            TIBLELockPerperal lockPerp = (TIBLELockPerperal) blePerp;
            if ( !lockPerp.isAllowedTurnoff() )
            {
                return false;
            }
        }
        return true;
    }

    public boolean isPasswordCorrect(String strMacID){
        final TIBLEPerperal blePerp = mUserTrackMap.get(strMacID);
        return blePerp == null?false:blePerp.isPasswordCorrect();
    }

    public boolean isTrackConnected(String strMacID){
        final TIBLEPerperal blePerp = mUserTrackMap.get(strMacID);
        return blePerp == null?false:blePerp.isConnected();
    }
    
    public boolean startReadBattery(String strMacID){
        final TIBLEPerperal blePerp = mUserTrackMap.get(strMacID);
        return blePerp == null?false:blePerp.readBattery();
    }
    
    public boolean isTrackConnecting(String strMacID){
        final TIBLEPerperal blePerp = mUserTrackMap.get(strMacID);
        return blePerp == null?false:blePerp.isConnecting();
    }
    
    public boolean isMovingAlertSupport(String strMacID){
        final TIBLEPerperal blePerp = mUserTrackMap.get(strMacID);
        return blePerp == null?false:blePerp.isMovingAlertSupport();
    }
    public int  getHardwareVersion(String strMacID)
    {
        final TIBLEPerperal blePerp = mUserTrackMap.get(strMacID);
        return blePerp == null?0:blePerp.getHardVersion();
    }
    /**
     * Unknown MACs report EUser_Track_Disconnected.
     */
    public int getTrackStatus(String strMacID){
        final TIBLEPerperal blePerp = mUserTrackMap.get(strMacID);
        return blePerp == null?TIBLEPerperal.EUser_Track_Disconnected:blePerp.getConnectionState().intValue();
    }

    /**
     * Anything that is not a lock, null included, reports unlocked.
     */
    public TrackR.eLockStatus getLockstatus(String strMacID){
        final TIBLEPerperal blePerp = mUserTrackMap.get(strMacID);
        TrackR.eLockStatus lockStatus;
        if ( blePerp instanceof TIBLELockPerperal )
        {
            TIBLELockPerperal lockPerp = (TIBLELockPerperal) blePerp;
            lockStatus = lockPerp.getLockStatus();
        }
        else
        {
            lockStatus = TrackR.eLockStatus.E_LOCKER_STATUS_UNLOCKED;
        }
        return lockStatus;
    }

    /**
     * Unlike startCfgLockUnlock, there is no connection check here; the lock peripheral is asked
     * directly.
     */
    public boolean startLockLocker(String strMacID, TrackR.eLockStatus lockStatus){
        final TIBLEPerperal blePerp = mUserTrackMap.get(strMacID);
        boolean result = false;
        if ( blePerp instanceof TIBLELockPerperal )
        {
            TIBLELockPerperal lockPerp = (TIBLELockPerperal) blePerp;
            result = lockPerp.startCfgLockStatus(lockStatus);
        }
        return result;
    }

    public boolean isLockDisable(String strMacID){
        final TIBLEPerperal blePerp = mUserTrackMap.get(strMacID);
        boolean result = false;
        if ( blePerp != null && blePerp instanceof TIBLELockPerperal )
        {
            TIBLELockPerperal lockPerp = (TIBLELockPerperal) blePerp;
            result = lockPerp.isDeviceDisableLocked();
        }
        return result;
    }

    public int getTrackRSSI(String strMacID){
        final TIBLEPerperal blePerp = mUserTrackMap.get(strMacID);
        return blePerp == null?TIBLEPerperal.INVALID_RSSI_LEVEL:blePerp.getRSSILevel();
    }

    /**
     * Reports that this track has a fatal error.
     */
    public void notifyNewTrackFetalErr( String strBlockedMacAddr ) {
        startHintResetBluetooth(BLUE_RST_TRACK_CONN_ERR, strBlockedMacAddr );
    }
    
    /**
     * Rechecks every owned track after one recovers: the first with a fatal error in map order is
     * reported, otherwise a normal hint is sent.
     */
    public void notifyNewTrackUnFetalErr( String strUnBlockTrackMac) {
        //Now check for all track and find one who is blocked
        String strFetalErrTrackMac = null;
        
        for ( Entry<String, TIBLEPerperal> entry : mUserTrackMap.entrySet() ) {
            final TIBLEPerperal blePerp = entry.getValue();
            if ( blePerp.isTrackFetalErr() ){
                strFetalErrTrackMac = blePerp.mMacAddress;
                break;
            }
        }
        if ( strFetalErrTrackMac != null )    {
            startHintResetBluetooth(BLUE_RST_TRACK_CONN_ERR, strFetalErrTrackMac );
        }    
        else{
            startHintResetBluetooth(BLUE_RST_TRACK_CONN_NORMAL, null );            
        }
    }
    
    /**
     * Queues the MAC at the front, marks it for blind connect and starts connecting now.
     * Precondition: the MAC is owned, as the map lookup is used without a null check.
     */
    public void startForceConnDevice(String strMacAddress)
    {
        mUserWaitConnMacList.add(0, strMacAddress);
        mUserTrackMap.get(strMacAddress).setBlindConnectTag(true);
        mHandler.sendEmptyMessage(MSG_USER_START_CONN_TRACK);
    }
    
    /**
     * Starts a geocode for the last lost location saved in prefs for this MAC.
     */
    public void startGeocodeLocationAddress(String strMacID) {
        mTrackDisconnListener.startDisconnLocationGeocoder(strMacID);
    }

    /**
     * Connects one queued owned track. Nothing happens while pairing is active; a track connected
     * under 2 min is skipped; a track connecting for under 15 s is left alone and the next queued
     * one is tried. Otherwise the user scan is stopped and a connect starts.
     */
    void handleConnPairedTrack(String strMacID)
    {
        final TIBLEPerperal userPerp = mUserTrackMap.get(strMacID);
        if ( userPerp == null )
        {
            return ;
        }
        if ( mCentralConnStatus == ECentralBlueState.ECentral_Dev_Pair_Scanning ||
             mCentralConnStatus == ECentralBlueState.ECentral_Dev_Pair_Connecting )
        {
            TrackLog.e(LOG_TAG, userPerp.mMacAddress + ":handleConnPairedTrack detect pairing is not stoped.");
            return ;
        }
        if ( userPerp.isConnected() && userPerp.getConnectedTime() < MIN_CONNECTED_STABLE_TIME )
        {
            TrackLog.e(LOG_TAG, userPerp.mMacAddress + ":handleConnPairedTrack detect iTrack is already connected.");
        }
        else if ( userPerp.isConnecting() && !userPerp.isConnectingTimeout(MAX_USER_CONN_TIME) )
        {
            TrackLog.e(LOG_TAG, userPerp.mMacAddress + ":handleConnPairedTrack detect iTrack is already connecting.");
            if ( mUserWaitConnMacList.size() > 0 )
            {
                mHandler.sendEmptyMessage(MSG_USER_START_CONN_TRACK);
            }
        }
        else
        {
            if ( mPairedScanCallback.isScanning() )
            {
                mPairedScanCallback.stopBleScan();
            }
            updateCentralState(ECentralBlueState.ECentral_Dev_Track_Connecting);
            // When initBluetooth4Conn returns false, the connect is posted 100 ms later and not
            // started at once.
            if ( !userPerp.initBluetooth4Conn(mBluetoothAdapter) )
            {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        userPerp.startConnect(MAX_USER_CONN_TIME);
                    }
                }, 100);
            }
            else
            {
                userPerp.startConnect(MAX_USER_CONN_TIME);
            }
        }
    }

    /**
     * Retries the same track quickly while its reconnect count is below MAX_QUICK_RECONNECT_NUM
     * and the central is idle or already connecting; otherwise it goes idle and moves on to the
     * next queued track, or asks for a rescan.
     */
    void handlePairedConnTimeoutInd(TIBLEPerperal blePerp)
    {
        int nReconnectTime = blePerp.getReconnectTime();
        if ( nReconnectTime < TIBLEPerperal.MAX_QUICK_RECONNECT_NUM )
        {
            TrackLog.e(LOG_TAG, String.format("%s handlePairedConnTimeoutInd, check for reconnect again(time:%d), state:%s", 
                    blePerp.mMacAddress, nReconnectTime, mCentralConnStatus.toString()));            
            if ( mCentralConnStatus == ECentralBlueState.ECentral_Dev_Idle ||
                 mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Connecting)
            {
                blePerp.startReconnectGattDelay(MAX_QUICK_RECONNECT_TIME, QUICK_RECONN_DELAY_MS);  
                updateCentralState(ECentralBlueState.ECentral_Dev_Track_Connecting);        
                return ;
            }
        }
        if ( mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Connecting )
        {
            updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
        }                    
        if (mUserWaitConnMacList.size() > 0)
        {
            mHandler.sendEmptyMessageDelayed(MSG_USER_START_CONN_TRACK, 500);            
        }
        else 
        {
            sendRescanMessage(EUserRescanEvent.EScan_User_Normal, USER_TRACK_RESCAN_DELAY);    
        }                            
        
    }
    
    /**
     * Starts staggered reconnects for every idle owned track, 5 s apart, when Bluetooth is on;
     * tracks already connected, connecting or reconnecting are skipped.
     */
    void startInitTracksReConnect()
    {
        if ( mBluetoothAdapter.isEnabled() )
        {
            int nDelayIncrease = 0;
            for ( Entry<String, TIBLEPerperal> entry : mUserTrackMap.entrySet() ) {     
                final TIBLEPerperal blePerp = entry.getValue();
                if ((!blePerp.isConnected()) && (!blePerp.isConnecting()) && (!blePerp.isReconnecting()) )
                {
                    blePerp.initBluetooth4Conn(mBluetoothAdapter);
                    blePerp.startReconnectGattDelay(MAX_QUICK_RECONNECT_TIME, nDelayIncrease);  
                    nDelayIncrease += INIT_CONN_INC_TICK_STEP;
                    TrackLog.e(LOG_TAG, String.format("%s startInitTracksReConnect, check for reconnect again(reconnect:%d)", 
                        blePerp.mMacAddress, blePerp.getReconnectTime()));
                }
            }        
        }
    }

    /**
     * Same retry rule as handlePairedConnTimeoutInd, but the state goes idle only when no other
     * track is queued.
     */
    void handlePairedConnectErrorInd(TIBLEPerperal blePerp)
    {
        int nReconnectTime = blePerp.getReconnectTime();
        if ( nReconnectTime < TIBLEPerperal.MAX_QUICK_RECONNECT_NUM )
        {
            TrackLog.e(LOG_TAG, String.format("%s handlePairedConnectErrorInd, check for reconnect again(reconnect:%d), state:%s", 
                    blePerp.mMacAddress, nReconnectTime, mCentralConnStatus.toString()));
            
            if ( mCentralConnStatus == ECentralBlueState.ECentral_Dev_Idle ||
                mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Connecting)
            {
                blePerp.startReconnectGattDelay(MAX_QUICK_RECONNECT_TIME, QUICK_RECONN_DELAY_MS);  
                updateCentralState(ECentralBlueState.ECentral_Dev_Track_Connecting);        
                return ;
            }
        }                   
        if (mUserWaitConnMacList.size() > 0)
        {
            mHandler.sendEmptyMessageDelayed(MSG_USER_START_CONN_TRACK, 500);            
        }
        else
        {
            if ( mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Connecting )
            {
                updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
            }                    
            sendRescanMessage(EUserRescanEvent.EScan_User_Normal, USER_TRACK_RESCAN_DELAY);    
         }              
    }
    
    /**
     * Every central state change goes through here, so the time stamp always matches the current
     * state.
     */
    void updateCentralState(ECentralBlueState newSate)
    {
        TrackLog.d(LOG_TAG, 
            String.format("updateCentralState central sate from (%s) to (%s)", mCentralConnStatus.toString(), newSate.toString()));
        mCentralConnStatus = newSate;
        mLastCentralConnStatusChgTime = System.currentTimeMillis();
    }
    
    /**
     * Waits 1 s before connecting the next queued track; with none left the state goes idle and a
     * rescan is asked for.
     */
    void handlePairedConnectSuccInd(TIBLEPerperal blePerp)
    {
        if (mUserWaitConnMacList.size() > 0)
        {
            mHandler.sendEmptyMessageDelayed(MSG_USER_START_CONN_TRACK, 1000);            
        }
        else
        {
            if ( mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Connecting )
            {
                updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
            }            
            sendRescanMessage(EUserRescanEvent.EScan_User_Normal, USER_TRACK_RESCAN_DELAY);            
        }        
    }
    
    /**
     * Asks for a new track password. The OK listener is attached after show(), so a click does not
     * close the dialog on its own; input that is not exactly 6 characters after trimming keeps it
     * open with a toast.
     */
    void showInputPasswordDlg(final Context ctx,final TIBLEPerperal blePerp){
    final EditText passwordInput = new EditText(ctx);
    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    builder.setTitle(getString(R.string.auth_failed_wait_pwd_title, blePerp.getTrackName()));
    builder.setMessage(getString(R.string.auth_failed_wait_pwd_desc));
    builder.setView(passwordInput);
    builder.setNegativeButton(R.string.cancel, null);
    builder.setPositiveButton(R.string.ok, null);
    final AlertDialog alertDialog = builder.create();
    alertDialog.show();               

    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener( new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String strNewPassword = passwordInput.getText().toString().trim();
            if ( strNewPassword.length() != 6 )
            {
                Toast.makeText(ctx,
                        R.string.auth_password_format_error,
                        Toast.LENGTH_SHORT).show();
            } 
            else
            {
                // A valid password is saved, given to the peripheral, and the track is put at the
                // head of the queue and connected 100 ms later.
                mPrefsManager.saveTrackPassword(blePerp.getMacAddress(), strNewPassword);
                blePerp.setPassword(strNewPassword);
                alertDialog.dismiss();
                mUserWaitConnMacList.add(0, blePerp.getMacAddress());
                mHandler.sendEmptyMessageDelayed(MSG_USER_START_CONN_TRACK, 100);            
            }
        }
     });
}
    
    /**
     * In foreground the password dialog opens on the top context and the queue waits for it; in
     * background the failure is skipped and the next queued track or a rescan follows.
     */
    void handlePairedConnectAuthFailInd(TIBLEPerperal blePerp)
    {
        if ( !AppBackgroundRecord.shareInstance(this).isAppInBackGround() ){
            Context ctx = AppBackgroundRecord.shareInstance(this).getTopContext();
            showInputPasswordDlg(ctx, blePerp);
            if ( mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Connecting )
            {
                updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
            }
        }
        else
        {
             if (mUserWaitConnMacList.size() > 0)
            {
                mHandler.sendEmptyMessageDelayed(MSG_USER_START_CONN_TRACK, 500);            
            }
            else 
            {
                if ( mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Connecting )
                {
                    updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
                }
                sendRescanMessage(EUserRescanEvent.EScan_User_Normal, USER_TRACK_RESCAN_DELAY);    
            }                
        }
    }

    /**
     * Posts the stop so it runs on mHandler in order with other scan messages.
     */
    public void stopPairedTrackScan()
    {
        mHandler.sendEmptyMessage(MSG_USER_STOP_SCAN);
    }

    /**
     * Scan over: always idle, and if tracks were queued, connecting starts at once.
     */
    void clear4UserScanTimeout()
    {
        if ( mUserWaitConnMacList.size() == 0 )
        {
            updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
        }
        else
        {
            updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
            mHandler.sendEmptyMessage(MSG_USER_START_CONN_TRACK);
        }
    }
    
    /**
     * <pre>
     * Handle connect change for the existed track that belong to the user
     */    
    void handlePairedTrackConnChg(ConnectStatusChg connResult){
        // Results with no MAC are dropped before the lookup.
        if ( connResult == null || connResult.mDevMacAddress == null )
        {
            return ;
        }
        TrackLog.d(LOG_TAG, 
            String.format("%s handlePairedTrackConnChg receive track chg(stat:%d, reason:%s) CentralState:%s)", 
            connResult.mDevMacAddress, connResult.mNewStatus, connResult.mConnChgType.toString(), mCentralConnStatus.toString() ));        
        
        TIBLEPerperal bleUserPerp= mUserTrackMap.get(connResult.mDevMacAddress);
        if ( bleUserPerp == null )
        {
            TrackLog.e(LOG_TAG, 
                String.format("%s handleUserConnChg receive msg(%s) but iTrack not exist", connResult.mDevMacAddress, connResult.mConnChgType.toString()));
            return ;
        }
        
        // A pairing-type peripheral in the owned map is not handled here.
        if ( bleUserPerp.isPairingTrak() ){
            TrackLog.e(LOG_TAG, 
            String.format("%s handleUserConnChg found the user iTrack isPairingTrak", connResult.mDevMacAddress));
            return ;            
        }        
        // Results not listed below need nothing from the central state machine.
        switch ( connResult.mConnChgType )
        {
            case ETrackConnSuccess:
            {
                handlePairedConnectSuccInd(bleUserPerp);
                break;
            }
            case ETrackConnError:
            {
                handlePairedConnectErrorInd(bleUserPerp);
                break;
            }
            case ETrackConnAuthFail:
            {
                handlePairedConnectAuthFailInd(bleUserPerp);
                break;
            }
            case ETrackConnTimeout:           
            case ETrackQuickConnTimeout:
            {
                handlePairedConnTimeoutInd(bleUserPerp);
                break;
            }
            case ETrackDisconnected:
            {
                handlePairedConnDisconnInd(bleUserPerp, connResult);                
                break;
            }
            default:
                break;
        }
    }

    /**
     * Stops the user scan; the state goes idle only if it was Track_Scanning, so a connection in
     * progress keeps its state.
     */
    private void handlePairedTrackStopScan()
    {
         TrackLog.v(LOG_TAG, "User manual stop ble scan:" + mCentralConnStatus.toString());
         mPairedScanCallback.stopBleScan();
         if ( mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Scanning )
         {
            updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
         }
    }
    
    /**
     * A scan already running is stopped and restarted with the new mode and length; the connect
     * queue is emptied so it holds only tracks found by this scan. A failed start counts toward
     * the scan error report.
     */
    private void startPairedTrackScan(final Message msg)
    {
        EUserScanMode scanMode = (EUserScanMode) msg.obj;
        final int nScanTime = msg.arg1;
        if ( mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Scanning  )
        {
            mPairedScanCallback.stopBleScan();
            updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
        }
        
        if ( mCentralConnStatus == ECentralBlueState.ECentral_Dev_Idle )
        {
            mUserWaitConnMacList.clear();
            TrackLog.v(LOG_TAG, "User manual start ble scan again:" + mCentralConnStatus.toString());
            if (mPairedScanCallback.startUserScan(mBluetoothAdapter, (nScanTime), scanMode) )
            {
                updateCentralState(ECentralBlueState.ECentral_Dev_Track_Scanning);                  
            }
            else
            {
                 mStartScanFailedNum ++;
                 TrackLog.e(LOG_TAG, "handlePairedTrackScan start scan failed, num:" + mStartScanFailedNum);                     
            }             
        }
        else
        {
            TrackLog.e(LOG_TAG, String.format("startUserTrackScan is already in scan(CentralState:%s)", mCentralConnStatus.toString()));
        }  
    }
    
    /**
     * Disconnects from a manual action or ETrackConnStoped are not reconnected; others retry
     * quickly while the reconnect count allows, then go idle and move on to the next queued track
     * or a rescan.
     */
    void handlePairedConnDisconnInd(TIBLEPerperal blePerp, ConnectStatusChg connResult)
    {
        if ( EConnChgReason.ETrackUserManual !=  connResult.mConnChgType && 
             EConnChgReason.ETrackConnStoped != connResult.mConnChgType)
        {
            int nReconnectTime = blePerp.getReconnectTime();
            if ( nReconnectTime < TIBLEPerperal.MAX_QUICK_RECONNECT_NUM )
            {
                TrackLog.e(LOG_TAG, String.format("%s handlePairedConnDisconnInd, check for reconnect again(reconnect:%d), state:%s", 
                        blePerp.mMacAddress, nReconnectTime, mCentralConnStatus.toString()));
                if ( mCentralConnStatus == ECentralBlueState.ECentral_Dev_Idle || 
                     mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Connecting )
                {
                    blePerp.startReconnectGattDelay(MAX_QUICK_RECONNECT_TIME, QUICK_RECONN_DELAY_MS);  
                    updateCentralState(ECentralBlueState.ECentral_Dev_Track_Connecting);        
                    return ;
                }
            }    
        
            if ( mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Connecting )
            {
                updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
            }            
            if (mUserWaitConnMacList.size() > 0)
            {
                mHandler.sendEmptyMessageDelayed(MSG_USER_START_CONN_TRACK, 500);            
            }
            else 
            {
                sendRescanMessage(EUserRescanEvent.EScan_User_Normal, USER_TRACK_RESCAN_DELAY);    
            }    
        }
        else
        {
            TrackLog.i(LOG_TAG, String.format("%s disconnected by manual, not need to connected again", blePerp.mMacAddress));
        }
    }
    
    /**
     * On turn-on, errors are cleared and a scan is asked for 8 s later. On turn-off, scans and
     * every connection are stopped and pending disconnect alerts cancelled.
     */
    void handleBlueSrvChange(Boolean bBlueSrvTurnOn)
    { 
        if ( bBlueSrvTurnOn)
        {    
            updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
            clearBlueSrvError();
            sendRescanMessage(EUserRescanEvent.EScan_User_App_init,8000);
        }
        else
        {
            updateCentralState(ECentralBlueState.ECentral_Dev_Idle);            
            if ( mPairedScanCallback.isScanning() )
            {
                mPairedScanCallback.stopBleScan();
            }
            clearBlueSrvError();            
            cancelPairedTrackConnecting();
            cancelPairingTrackConnecting();
            cancelPendingTrackDisAlert();
        }
    }

    /**
     * Watches only the uid key; once it is no longer a valid login, resources are freed and the
     * service stops.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        TrackLog.v(LOG_TAG, "onSharedPreferenceChanged() key " + key);        
        if (PrefsManager.PREFS_OLD_UID_KEY.equals(key)) {
            if (!mPrefsManager.validUserLog()) {
            TrackLog.v(LOG_TAG, "onSharedPreferenceChanged detected user logout, now clear resorce"); 
                clearUserTracksInfo();  
                stopSelf(); 
            }
        }
    }

    /**
     * Setup order matters: prefs and login check, system services, the adapter, track state, and
     * only then the receiver, so broadcast handlers find the scan callbacks and central state
     * already made.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        mPrefsManager = PrefsManager.singleInstance(this);
        mPrefsManager.addPrefsListener(this);
        
        if ( !mPrefsManager.validUserLog() )
        {
            TrackLog.e(LOG_TAG, "oncreate user not login, stop service");              
            stopSelf();
            return ;                
        }
        
        mLastInteractioinTime = System.currentTimeMillis();
        mIsXiaomiPhone = Utils.isXiaomiPhone();
        
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        mAlarmManager = (AlarmManager) this.getSystemService(Service.ALARM_SERVICE);
        mAssetManager = this.getAssets();

        final BluetoothManager bluetoothManager = (BluetoothManager)this.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            TrackLog.e(LOG_TAG, "Bluetoth server init failed");
            stopSelf();
            return ;
        } 
        
        mLastDisconnTrackMac = null;
        mLocationMgr = TrackLocationMgr.shareMgr(this);
        TrackRApplication app = (TrackRApplication) getApplication();
        app.setBluetootLeService(this);

        AlertPlayer.singleInstance(this);

        // When Utils.isLPhone() is true the long L_ timings are used, otherwise the short O_ ones.
        if (Utils.isLPhone())
        {
            chgParaToContinueScan(true);
        }
        else
        {
            chgParaToContinueScan(false);            
        }
             
        // Without track data the service cannot run, so it stops and no receiver is registered.
        if ( !initUserTracksInfo() )
        {
            TrackLog.e(LOG_TAG, "init user tracks info failed");             
            Utils.toastShow(this, "Unknown error");  
            stopSelf();
            return;            
        }
       
        mIntentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mIntentFilter.addAction(ACTION_DISCONN_DELAY_ALERT);
        mIntentFilter.addAction(ACTION_USER_LOGOUT);
        mIntentFilter.addAction("user_tracks_fetched_done");
        mIntentFilter.addAction(ACTION_USER_LOG_DIRECT_DONE);
        mIntentFilter.addAction(ACTION_RCV_OTH_FOUND_NTF);
        mIntentFilter.addAction(ACTION_RCV_SCAN_OTH_TRACK_NTF);
        mIntentFilter.addAction("com.mivevex.le.AppBackgroundRecord.ACTION_ENTER_BACK_GROUND");
        mIntentFilter.addAction("com.mivevex.bluetooth.le.START_CAMERA_EVT");
        mIntentFilter.addAction("com.mivevex.le.AppBackgroundRecord.ACTION_ENTER_FORE_GROUND");
        mIntentFilter.addAction("com.mivevex.le.AppBackgroundRecord.ACTION_ON_USER_INTERACTION");
        // Other apps' broadcasts do not reach the receiver, system broadcasts still do: on API 33
        // and up it is not exported, before that only senders holding the app's signature
        // permission (the app itself, its alarms, the system) get through.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out on API 33 and later.
            registerReceiver(mReceiver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            // Before API 33, only senders holding BROADCAST_PERMISSION reach the receiver.
            registerReceiver(mReceiver, mIntentFilter, BROADCAST_PERMISSION, null);
        }

        // Tells the app the service has finished starting.
        sendBroadcast(new Intent(ACTION_BLUE_SRV_CREATE_CMP_STATUS));
        TrackLog.w(LOG_TAG, "Bluetooth services start complete");    
        
    }

    /**
     * Copies one of the two timing sets into the fields read by sendRescanMessage,
     * checkPeriodTrackScan and checkBlueSrvActionError.
     */
    private void chgParaToContinueScan(boolean bContScan)
    {
        if ( bContScan )
        {
           mMaxUserForScanTimeMS = L_MAX_USER_SCAN_TIME_MS; //Max Start time to scan for user own devices
           mMaxUserBackScanTimeMS = L_MAX_USER_BACK_SCAN_TIME_MS; //Max Start time to scan in background for user tracks
           mNotConnSrvForScanTimePeriod = L_NOT_CONN_SRV_FOR_SCAN_TIMER_PERIOD;  //check for starting scan action.
           mNotConnSrvbackScanTimePeriod = L_NOT_CONN_SRV_BAK_SCAN_TIMER_PERIOD; //Start scan action , when start after the user Interaction.
           mBlueScanDeadMS = L_MAX_BLUETOOTH_SCAN_ACTION_TIME_MS;
        }
        else
        {
           mMaxUserForScanTimeMS = O_MAX_USER_SCAN_TIME_MS; //Max Start time to scan for user own devices
           mMaxUserBackScanTimeMS = O_MAX_USER_BACK_SCAN_TIME_MS; //Max Start time to scan in background for user tracks
           mNotConnSrvForScanTimePeriod = O_NOT_CONN_SRV_FOR_SCAN_TIMER_PERIOD;  //check for starting scan action.
           mNotConnSrvbackScanTimePeriod = O_NOT_CONN_SRV_BAK_SCAN_TIMER_PERIOD; //Start scan action , when start after the user Interaction.
           mBlueScanDeadMS = MAX_CONN_DEAD_ACTION_TIMEOUT;
           
        }
        
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Every binding gets the same LocalBinder.
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }    
    
    private final IBinder mBinder = new LocalBinder();
    
    /**
     * Each start runs a repeat tick, limited to one per 10 s; START_NOT_STICKY means the system
     * does not restart the service by itself after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if ( intent != null )
        {
            if ( mBluetoothAdapter == null )
            {
                TrackLog.e(LOG_TAG, "mBluetoothAdapter is null in onStartCommand");
                return START_NOT_STICKY;
            }
               
            // call repeal in onstart command       
            repeatTimerCallback(false);
            boolean bStartByTimer = intent.getBooleanExtra(INTENT_EXTRA_DATA, false); 
            if ( !bStartByTimer )
            {
                TrackLog.i(LOG_TAG, "onStartCommand start not by repeat timer"); 
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        TrackLog.e(LOG_TAG, "Bluetooth services onDestory, now quit services");
        super.onDestroy();  
        if ( mPrefsManager != null )
        {
            mPrefsManager.removePrefsListener(this);   
        }
        // mIntentFilter is non-null only after registration in onCreate, so unregister runs only
        // when the receiver was registered, and only once.
        if ( mIntentFilter != null )
        {
            unregisterReceiver(mReceiver); 
            mIntentFilter = null;            
        }
        clearUserTracksInfo();
        // Removes every queued message and runnable, so no timer tick, scan or delayed close runs
        // after destroy.
        mHandler.removeCallbacksAndMessages(null);
        TrackRApplication app = (TrackRApplication) getApplication();
        app.setBluetootLeService(null);
        stopForeground(true);
    }
    
    /**
     * Builds a lock or tracker peripheral for each stored track ID. A null ID set returns false,
     * which stops the service in onCreate; an empty set returns true with no tracks.
     */
    private boolean readTrackFromDb()
    {
        boolean bRslt = false;
        Set<String> tracks = mPrefsManager.getTrackIds();
        if (tracks != null) {            
            for (String trackID : tracks) {
                TrackR track = mPrefsManager.getTrack(trackID);       
                TIBLEPerperal blePerp;
                if ( track.getDeviceType() == TrackR.TrackRDeviceType.E_DEVICE_LOCK_DEVICE )
                {
                    blePerp = new TIBLELockPerperal(BluetoothLeService.this, TIBLEPerperal.ETrackType.EUserTrack, 
                        trackID, track);    
                }
                else
                {
                    blePerp = new TIBLEPerperal(BluetoothLeService.this, TIBLEPerperal.ETrackType.EUserTrack, trackID, track);        
                }
                mUserTrackMap.put(trackID, blePerp); 
                TrackLog.d(LOG_TAG, String.format("init iTrack devices complete(Mac:%s, name:%s)", 
                     trackID, blePerp.mTrackName));
            }
            bRslt = true;
        }
        return bRslt;
    }

    /**
     * Compares stored IDs with in-memory keys through Set.equals, so order does not matter.
     * Example: {A,B} in prefs and {B,A} in memory means unchanged; a null stored set also counts
     * as unchanged.
     */
    private boolean checkIfTracksCfgChg()
    {
        boolean bCfgChg = false;
        Set<String> newTracks = mPrefsManager.getTrackIds();
        
        if ( newTracks != null )
        {        
            Set<String> oldTracks = mUserTrackMap.keySet();
            if ( !newTracks.equals(oldTracks) )
            {
                bCfgChg = true;            
            }
        } 
        return bCfgChg;
    }

    /**
     * Loads tracks, creates new scan callbacks, resets timers and central state, sets the fast
     * period and asks for the first scan 2 s later. The timer message itself is posted by
     * repeatTimerCallback.
     */
    private boolean initUserTracksInfo()
    {
        boolean bRslt = false;
         if ( !readTrackFromDb() )
         {
            TrackLog.w(LOG_TAG, "readTrackFromDb failed");             
         }
         else
         {
             mPairingScanCallback = new BluetoothBindScanCallback("BindScan");
             mPairingScanCallback.init();
             mPairedScanCallback = new BluetoothUserScanCallback("UserScan");
             mPairedScanCallback.init();
 
             mLastQuyLostTime = 0;
             mLastCentralConnStatusChgTime = 0;
             mCentralConnStatus = ECentralBlueState.ECentral_Dev_Idle;   
             
             mRepeatTimerPeriod = 0;
             startRepeatCallbackTimer(FAST_SRV_TIMER_PERIOD, true);
             sendRescanMessage(EUserRescanEvent.EScan_User_App_init, USER_TRACK_RESCAN_DELAY); 

             TrackLog.w(LOG_TAG, "Init all user track resource info complete");    
             
             bRslt = true;
         }
         return bRslt;
    }

    /**
     * Stops the repeat alarm, then closes scans and connections only when the adapter and both
     * callbacks exist, since this can run before initUserTracksInfo has made them; all collections
     * and error counters are reset.
     */
    private void clearUserTracksInfo()
    {
        stopRepeatAlarmTimer();
         if ( mBluetoothAdapter != null && mPairedScanCallback != null && mPairingScanCallback != null )
         {
             mPairedScanCallback.clear();
             mPairingScanCallback.clear();
             cancelPairedTrackConnecting();
             cancelPairingTrackConnecting();
         }
        
        mUserTrackMap.clear();    
        mUserWaitConnMacList.clear();
        mTrackDisconnListener.clear();
        mWaitUploadTrackList.clear();
        mWaitAlertTrackList.clear();
        mBinddingTrackMap.clear();
        mBindingWaitConnMacList.clear();                
        mPairSuccBlePerp = null;

        mStartScanFailedNum = 0;
        mLastErrorStatTime = 0;
        mCentralConnStatus = ECentralBlueState.ECentral_Dev_Idle;        

        TrackLog.w(LOG_TAG, "Clear all user track resource info complete");      
    }

    /**
     * Adds the MAC to the shared disconnect location request and starts a 30 s location; a fix
     * already in progress is served by the same listener.
     */
    public void startDisconnLocation(final String strDisconnMacAddr) {
        mTrackDisconnListener.addLocationTrack(strDisconnMacAddr);
        TrackLog.i(LOG_TAG, "startLocation for disconnection tracker");                   
        if ( !mLocationMgr.startLocation(mTrackDisconnListener, MAX_LOCATION_TIMEOUT_MS) )
        {
            TrackLog.e(LOG_TAG, "start handleConnDisconnInd failed");
        }
        else
        {
            TrackLog.d(LOG_TAG, "start handleConnDisconnInd location for iTrack:" + strDisconnMacAddr); 
        }
    }
    
	/**
	 * mLastCheckSyncedTime starts at 0, so the first tick checks sync; after that at most every 2
	 * h, and the time is stamped even when nothing needed syncing.
	 */
	public void checkDataChgNeedSyncToSrv(final long nCurrTime) 
    {
        if ((nCurrTime - mLastCheckSyncedTime) > MAX_CHECK_SYNC_PERIOD_MS)
        {
            if ( !mPrefsManager.isAllTrackSyncCmp() )
            {
                Intent serviceIntent = new Intent(this, NetworkSyncService.class);
                serviceIntent.setAction(NetworkSyncService.ACTION_SYNC_AFTER_LOGIN);
                startService(serviceIntent);
            }
            mLastCheckSyncedTime = nCurrTime;
        }
    }
    private long mLastCheckSyncedTime = 0L;

	public void addBackgroundDisconnAlertTimer(String strMacAddr)
	{
        // Each disconnect queues an entry and sets both a wake-up alarm at 3000 ms and a handler
        // message at 3300 ms; whichever comes first calls handleDisconnAlert and cancels the
        // other.
        long currentMills = System.currentTimeMillis();
        WaitAlertTrackInfo disConnTrack = new WaitAlertTrackInfo();
        disConnTrack.mMacAddress = strMacAddr;
        disConnTrack.mDisConnTick = currentMills;                    
        mWaitAlertTrackList.add(disConnTrack); 
        // Earlier messages are not removed, so several may be queued; a later one finds the list
        // empty and does nothing.
        mHandler.sendEmptyMessageDelayed(MSG_DISCONN_DELAY_ALERT, (TRACK_ALERT_DELAY_TIME_MS + 300));    
        startBackgroundTimer(ACTION_DISCONN_DELAY_ALERT, TRACK_ALERT_DELAY_TIME_MS);    
        
        TrackLog.i(LOG_TAG, String.format("start an delay background alert timer, delay time:%d", TRACK_ALERT_DELAY_TIME_MS));
	}

	/**
	 * Cancels the notification with tag strMacAddr and ID 3, then removes the first queued alert
	 * for that MAC; returns true only if one was queued.
	 */
	public boolean removeBackgroundDisconnAlertTrack(String strMacAddr)
	{
		boolean result = false;
		mNotificationManager.cancel(strMacAddr, NOTIFICATION_ID_TRACK_DISCONNECTED);
		Iterator<WaitAlertTrackInfo> iter = mWaitAlertTrackList.iterator();
        while (iter.hasNext()) {
            final WaitAlertTrackInfo disconnTrack = iter.next();
            if (disconnTrack.mMacAddress.equals(strMacAddr))
			{
				iter.remove();
				result = true;
				break;
			}
		}
		return result;
	}

    private String mLastDisconnTrackMac;

    /**
     * Callbacks of one pairing session started by startBleScanForAdd; onFailed gets one of the
     * codes below.
     */
    public interface ScanResultListener {
    	public final static int DEVICE_SCAN_ERROR = 3;                    
    	public final static int DEVICE_CONN_ERROR = 2;
    	public final static int DEVICE_CONN_AUTH_FAILED = 1;
    	void onSuccess();
    	void onFailed(int errorCode);
    	void onWaitAuth(final TIBLEPerperal bindPerp);
    	void onConnectionStart(final TIBLEPerperal bindPerp);
    }
}
