/*
 * Keeps one shared location manager that gets single position fixes and street addresses, using
 * either the Google fused location provider and platform Geocoder or the AMap client and AMap
 * reverse geocoding. The choice depends on whether Google Play services is available when the
 * manager is built. Callers register a subscriber with startLocation, which posts a start message
 * to mHandler; the handler starts the chosen provider and arms a timeout. The provider listener
 * posts a completion once successive fixes agree or enough fixes have arrived. The handler then
 * gives every outcome (success, timeout or start error) to all waiting subscribers at once, clears
 * the list and stops updates. Address lookups are tracked per device key in mGeocoderListenerMap,
 * and their results come back through the same handler.
 */
package com.mivevex.finder.service;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.mivevex.finder.util.TrackLog;
import com.mivevex.finder.util.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Obtained through shareMgr; the private constructor picks the provider once, so the choice holds
 * for the life of the shared instance.
 */
public class TrackLocationMgr {
    /**
     * Values for the locType argument of startLocation, which travels to the handler in
     * Message.arg2.
     */
    public static final int DEF_LOCATION_TYPE = 1;
    public static final int NETWORK_LOCATION_TYPE = 2;
    private static final String TAG = "Srv.LocMgr";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;
    /**
     * Created by the first shareMgr call that passes a non-null context and returned by every
     * later call.
     */
    protected static TrackLocationMgr sharedLocatioinMgr = null;
    /**
     * Only one of these two clients is created by initLocationSrv, matching the value it stores in
     * mEnableAMAPLocation.
     */
    private AMapLocationClient mAmapLocationClient;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Subscribers waiting for the current session's result; they are notified together and the
     * list is then emptied, so a caller must register again for each new fix. startLocation skips
     * a subscriber already in the list, so it is not notified twice.
     */
    private ArrayList<TrackLocationSubscriber> mLocationSubscribers = new ArrayList<>(3);
    /**
     * Pending address lookups keyed by the device ID string given to startGeocoderLocation; an
     * entry is removed only when its result is delivered.
     */
    private HashMap<String, GeogerLstWrap> mGeocoderListenerMap = new HashMap<>(3);
    /**
     * These two flags are true while the matching provider is streaming updates for a session;
     * both false means idle, which is the only state in which startLocation posts a new start.
     */
    private boolean mStartAMapLocation = false;
    private boolean mStartFusedLocation = false;
    private GoogleLocationListen mGoogleLocationListener = new GoogleLocationListen();
    private AMapListener mAmapListener = new AMapListener();
    /**
     * Built with the no-argument constructor, so it runs on the Looper of the thread that first
     * created the singleton. Session start, completion, timeout and error handling and every
     * geocoder delivery all run here, one message at a time.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Fires after the caller's maximum wait, or 6 s after the latest valid fix once
                // fixes have started arriving.
                case MSG_LOCATION_TIMEOUT:
                    handleLocationTimeout();
                    break;
                case MSG_LOCATION_CMP:
                    LocatioinResult locaitonRsult = (LocatioinResult) msg.obj;
                    handleLocationCmp(locaitonRsult);
                    break;
                case MSG_START_LOCATION:
                    // arg1 carries the caller's timeout, capped at MAX_DEF_LOCATION_MS: a request
                    // for 60000 ms runs with 45000, while one for 20000 keeps 20000.
                    int locTimeout = msg.arg1;
                    int locType = msg.arg2;
                    if (locTimeout < MAX_DEF_LOCATION_MS) {
                        startReceivingLocationUpdates(locTimeout, locType);
                    } else {
                        startReceivingLocationUpdates(MAX_DEF_LOCATION_MS, locType);
                    }
                    break;
                case MSG_LOCATION_ERROR:
                    handleLocationError();
                    break;
                case MSG_GEOCODER_LOCATION_SUCCESS:
                    GeocoderResult geoRslt = (GeocoderResult) msg.obj;
                    handleGeocoderCmp(geoRslt);
                    break;
            }
        }

        private void handleGeocoderCmp(GeocoderResult geoRslt) {
            // Clears queued copies of this result only; other devices' results stay queued.
            removeMessages(MSG_GEOCODER_LOCATION_SUCCESS, geoRslt);
            // The device key selects the waiting subscriber. Removing the entry after delivery
            // lets the next request for that key go ahead at once, without waiting out
            // MIN_GEOPER_TIME_MS.
            GeogerLstWrap lsnWrap = mGeocoderListenerMap.get(geoRslt.mStrMacID);
            if (lsnWrap != null) {
                TrackLog.i(TAG, "handleGeocoderCmp finished with success");
                // AMap results carry no coordinates, so the location stored with the request is
                // attached here for both services.
                geoRslt.mLocation = lsnWrap.mLocation;
                lsnWrap.mGeogSubscriber.geocoderLocation(geoRslt);
                mGeocoderListenerMap.remove(geoRslt.mStrMacID);
            } else {
                TrackLog.e(TAG, "handleGeocoderCmp get listener failed");
            }
        }

        private void handleLocationCmp(LocatioinResult locationRslt) {
            TrackLog.i(TAG, "handleLocationCmp finished with success");
            // Drops the pending timeout so it does not later run its fallback delivery for a
            // session that has already finished.
            mHandler.removeMessages(MSG_LOCATION_TIMEOUT);
            notificatioinResult(locationRslt);
        }

        // Reached when the provider could not be started; falls back to the last known fix, or
        // reports ELocationOtherError with a null location.
        private void handleLocationError() {
            LocatioinResult loctRslt = TrackLocationMgr.this.getLastLocationResult();
            if (loctRslt != null) {
                notificatioinResult(loctRslt);
            } else {
                TrackLog.e(TAG, "TRack Locatioin Mgr get last location failed");
                notificatioinResult(new LocatioinResult(ELocationError.ELocationOtherError, null));
            }
        }

        // A stored fix still counts as a result on timeout: subscribers get the last known
        // location with a success code. Only when none exists do they get ELocationTimeout with a
        // null location.
        private void handleLocationTimeout() {
            TrackLog.e(TAG, "Location finish with handleLocationTimeout");
            LocatioinResult loctRslt = TrackLocationMgr.this.getLastLocationResult();
            if (loctRslt != null) {
                notificatioinResult(loctRslt);
            } else {
                TrackLog.e(TAG, "TRack Locatioin Mgr get last location failed");
                notificatioinResult(new LocatioinResult(ELocationError.ELocationTimeout, null));
            }
        }

        // Single exit for a session: every waiting subscriber gets the same result, the list is
        // emptied and the provider is stopped. Stopping clears the started flags, so the next
        // startLocation can begin a fresh session.
        private void notificatioinResult(LocatioinResult locationRslt) {
            for (TrackLocationSubscriber listen : mLocationSubscribers) {
                listen.updateLocation(locationRslt);
            }
            mLocationSubscribers.clear();
            stopReceivingLocationUpdates();
        }


    };
    private AMapSearchListener mSearchListiner = new AMapSearchListener();
    private boolean mLocationAvailable = true;
    protected Context mContext;
    /**
     * Upper bound on a session's first wait, applied in the MSG_START_LOCATION case.
     */
    private static final int MAX_DEF_LOCATION_MS = 45 * 1000;
    /**
     * Minimum age a pending lookup must reach before another request for the same device key may
     * replace it.
     */
    private static final int MIN_GEOPER_TIME_MS = 40 * 1000;
    /**
     * Handler message codes; they only need to differ from one another.
     */
    private static final int MSG_START_LOCATION = 203;
    private static final int MSG_LOCATION_TIMEOUT = 201;
    private static final int MSG_LOCATION_CMP = 202;
    private static final int MSG_LOCATION_ERROR = 204;
    private static final int MSG_GEOCODER_LOCATION_SUCCESS = 205;
    /**
     * Stored in GeocoderResult.mGeoType to tell which service produced the address.
     */
    private static final int GEOCODER_GOOGLE_TYPE = 1;
    private static final int GEOCODER_AMP_TYPE = 2;
    /**
     * The fix that brings a session's count to this value is reported whether or not it agrees
     * with earlier fixes.
     */
    public static final int MAX_GET_LOCATION_NUM = 4;
    // when first get location after 6s, we will get a result, and must return;
    public static final int MAX_TIMEMS_AFTER_FIRST_LOCATION = 6 * 1000;
    /**
     * Number of fixes in a row, each similar to the one stored before it, needed to report a fix
     * before MAX_GET_LOCATION_NUM is reached.
     */
    public static final int MIN_LOCATION_SIMARY_NUM = 2;
    private static boolean mEnableAMAPLocation = false; // if set ture, enable amap locatin, or else enable google map

    /**
     * Runs initLocationSrv at once, so the provider choice is made before any other method runs.
     */
    private TrackLocationMgr(Context context) {
        mContext = context;
        initLocationSrv();
    }

    /**
     * Returns null only when no instance exists yet and no context is given; once the instance
     * exists, the context of later calls is ignored.
     */
    public static TrackLocationMgr shareMgr(Context context) {
        if (sharedLocatioinMgr == null && context == null) {
            return null;
        }
        if (sharedLocatioinMgr == null) {
            sharedLocatioinMgr = new TrackLocationMgr(context);
        }
        return sharedLocatioinMgr;
    }

    /**
     * Chooses Google when isGooglePlayServicesAvailable returns SUCCESS; otherwise it sets up the
     * AMap client and the AMap reverse geocoder. The choice is recorded in the static
     * mEnableAMAPLocation, which every other method branches on. Returns true in both branches.
     */
    private boolean initLocationSrv() {
        GoogleApiAvailability googleInst = GoogleApiAvailability.getInstance();
        boolean bGoogleSrvVal = false;
        if (googleInst != null) {
            int resultCode = googleInst.isGooglePlayServicesAvailable(mContext);
            if (resultCode == ConnectionResult.SUCCESS) {
                bGoogleSrvVal = true;
            } else {
                TrackLog.e(TAG, "GoogleApiAvailability.isGooglePlayServicesAvailable is failed:" + resultCode);
            }
        } else {
            TrackLog.e(TAG, "GoogleApiAvailability.getInstance is null");
        }

        if (bGoogleSrvVal) {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);
            mEnableAMAPLocation = false;
            TrackLog.w(TAG, "google location services init complete for bluetooth services");
        } else {
            mAmapLocationClient = new AMapLocationClient(mContext);
            mEnableAMAPLocation = true;
            //初始化地理位置信息解析用的
            mAmapGeocoderSearch = new GeocodeSearch(mContext);
            mAmapGeocoderSearch.setOnGeocodeSearchListener(mSearchListiner);
            TrackLog.w(TAG, "Amap location services init complete for bluetooth services");
        }

        return true;
    }


    /**
     * Same lookup as getLastLocationResult, reduced to the Location or null.
     */
    public synchronized Location getLastLocation() {
        LocatioinResult locRslt = getLastLocationResult();
        return locRslt != null ? locRslt.mLocation : null;
    }


    /**
     * On the Google path this is a copy of the last fix the listener stored, from this or an
     * earlier session. On the AMap path it is the client's own last known location. Either is null
     * when it fails Utils.isLocationValid. The handler also uses this as the fallback on timeout
     * and start errors.
     */
    public synchronized LocatioinResult getLastLocationResult() {
        if (!mEnableAMAPLocation) {
            Location lastGpsLocation = mGoogleLocationListener.getLastLocation();
            if (lastGpsLocation != null) {
                TrackLog.i(TAG, String.format("get lastGpsLocation success:log:%f, lat:%f",
                        lastGpsLocation.getLongitude(), lastGpsLocation.getLatitude()));
                return new LocatioinResult(ELocationError.ELocationGPSSuccess, lastGpsLocation);
            }
        } else {
            Location lastAmpLocation = mAmapListener.getLastknownLocation();
            if (lastAmpLocation != null) {
                TrackLog.i(TAG, String.format(" get ampNetworkLocation success:log:%f, lat:%f",
                        lastAmpLocation.getLongitude(), lastAmpLocation.getLatitude()));
                return new LocatioinResult(ELocationError.ELocatioinAmapSuccess, lastAmpLocation, true);
            }
        }
        TrackLog.d(TAG, "No location received yet.");
        return null;
    }


    /**
     * Returns without doing anything for a null subscriber or location, or a location that fails
     * Utils.isLocationValid. A repeat request for a key whose lookup is still pending is dropped
     * if that lookup began under 40 s ago. For example, after a start at t=0, a repeat at t=30 s
     * is ignored, while one at t=41 s reuses and overwrites the entry. A different subscriber is
     * only logged, and it replaces the old one when the request goes ahead.
     */
    public synchronized void startGeocoderLocation(String strMacID, Location location, TrackGeocoderSubscriber geocoderSubscriber) {
        if (geocoderSubscriber == null || location == null) {
            return;
        }
        if (!Utils.isLocationValid(location)) {
            return;
        }
        GeogerLstWrap geoWrap = mGeocoderListenerMap.get(strMacID);
        if (geoWrap != null) {
            if (geoWrap.mGeogSubscriber != geocoderSubscriber) {
                TrackLog.e(TAG, "startGeocoderLocation failed during geocoder lister difference");
            }
            if ((System.currentTimeMillis() - geoWrap.mStartGeogTime) < MIN_GEOPER_TIME_MS) {
                TrackLog.e(TAG, "startGeocoderLocation failed during geocoder lister reduncant");
                return;
            }
        } else {
            geoWrap = new GeogerLstWrap();
        }

        // The time stamped here starts the 40 s window for this key. The entry is stored before
        // dispatch so that the result handler can find it.
        geoWrap.mGeogSubscriber = geocoderSubscriber;
        geoWrap.mLocation = location;
        geoWrap.mStartGeogTime = System.currentTimeMillis();
        mGeocoderListenerMap.put(strMacID, geoWrap);
        if (!mEnableAMAPLocation) {
            gecoderGoogleLocation(geoWrap, strMacID);
        } else {
            geocoderAMPLocation(geoWrap, strMacID);
        }
    }

    /**
     * Runs the platform Geocoder on a new thread for each request because getFromLocation blocks
     * on I/O. The result returns through mHandler, so the subscriber is called on the handler
     * thread. Only a non-empty first address line is posted. No address, an empty line or an
     * IOException posts nothing and leaves the map entry pending until it is older than
     * MIN_GEOPER_TIME_MS.
     */
    private synchronized void gecoderGoogleLocation(final GeogerLstWrap geoWrap, final String strMacID) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
                    // Asks for at most one address.
                    List<Address> addresses =
                            geocoder.getFromLocation(geoWrap.mLocation.getLatitude(), geoWrap.mLocation.getLongitude(), 1);
                    if (addresses != null && addresses.size() > 0) {
                        Address address = addresses.get(0);
                        if (address != null) {
                            String strAddress = address.getAddressLine(0);
                            if (strAddress != null && !strAddress.equals("")) {
                                Message msg = mHandler.obtainMessage(MSG_GEOCODER_LOCATION_SUCCESS);
                                GeocoderResult geoRslt = new GeocoderResult();
                                geoRslt.mGeocoderAddress = address;
                                geoRslt.mAddressString = strAddress;
                                geoRslt.mGeoType = GEOCODER_GOOGLE_TYPE;
                                geoRslt.mLocation = geoWrap.mLocation;
                                geoRslt.mStrMacID = strMacID;
                                msg.obj = geoRslt;
                                mHandler.sendMessage(msg);
                            }
                        }
                    }
                } catch (IOException e) {
                    TrackLog.e(TAG, "eocoder location failed");
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    /**
     * Starts an asynchronous AMap reverse-geocode with a radius argument of 200 and
     * GeocodeSearch.AMAP as the coordinate type. The query object is recorded against the device
     * key so that onRegeocodeSearched can route the answer.
     */
    private synchronized void geocoderAMPLocation(GeogerLstWrap geoWrap, String strMacID) {
        LatLonPoint latLonPoint = new LatLonPoint(geoWrap.mLocation.getLatitude(), geoWrap.mLocation.getLongitude());
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);
        mSearchListiner.mSearchMap.put(query, strMacID);
        mAmapGeocoderSearch.getFromLocationAsyn(query);
    }

    /**
     * True when the network provider or the GPS provider is enabled in system settings; permission
     * is not checked here.
     */
    public boolean getLocationAvailable() {
        boolean bAvailable = true;
        LocationManager locationMgr = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        if (!locationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER) &&
                !locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            bAvailable = false;
            TrackLog.e(TAG, "Location switch is not enable, startLocation failed");
        }
        return bAvailable;
    }

    /**
     * Uses DEF_LOCATION_TYPE.
     */
    public synchronized boolean startLocation(TrackLocationSubscriber subscriber, int nMaxTime) {
        return startLocation(subscriber, nMaxTime, DEF_LOCATION_TYPE);
    }

    /**
     * Returns false when location permission is missing or the chosen client was never created.
     * Otherwise the subscriber joins the waiting list, and a start message is posted if no session
     * is running. A running session just gains the subscriber and keeps its existing timeout. The
     * provider is actually started later, on the handler thread.
     */
    public synchronized boolean startLocation(TrackLocationSubscriber subscriber, int nMaxTime, int locType) {
        boolean startSuccess = false;
            if (!Utils.isLocationPermission(mContext)) {
                return startSuccess;
            }
            LocationManager locationMgr = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

            if (!locationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER) &&
                    !locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                TrackLog.e(TAG, "Location is not enable, startLocation failed");
                startSuccess = true;
                return startSuccess;
            }

            if (!mEnableAMAPLocation && mFusedLocationClient == null) {
                TrackLog.e(TAG, "Location is not init, startLocation failed");
                return startSuccess;
            }
            if (mEnableAMAPLocation && mAmapLocationClient == null) {
                TrackLog.e(TAG, "Amap Location is not init, startLocation failed");
                return startSuccess;
            }

            if (subscriber != null) {
                if (!mLocationSubscribers.contains(subscriber)) {
                    mLocationSubscribers.add(subscriber);
                }
            }
            // The flags only change on the handler thread, so two calls made before it runs can
            // both queue a start; startReceivingLocationUpdates removes the extra one.
            if (!mStartAMapLocation && !mStartFusedLocation) {
                Message msg = mHandler.obtainMessage(MSG_START_LOCATION);
                msg.arg1 = nMaxTime;
                msg.arg2 = locType;
                mHandler.sendMessage(msg);
                startSuccess = true;
            } else {
                TrackLog.i(TAG, "Location is already start, now quit startLocation");
                startSuccess = true;
            }
        return startSuccess;
    }


    /**
     * Called only from the handler. Starts the provider chosen at construction, resets the
     * listener counters and arms the session timeout. If the provider could not be started,
     * MSG_LOCATION_ERROR is posted so that subscribers still get a result.
     */
    private boolean startReceivingLocationUpdates(int nMaxLocatioinTime, int nLocType) {
        boolean bStartSuccess = true;
        if (!mStartFusedLocation && !mStartAMapLocation) {
            // Removing queued MSG_START_LOCATION messages means the first start processed wins
            // when several were queued, and its timeout is the one used.
            mHandler.removeMessages(MSG_START_LOCATION);
            mHandler.removeMessages(MSG_LOCATION_TIMEOUT);
            // 保证启动前，一定先关闭
            mStartFusedLocation = false;
            mStartAMapLocation = false;

            if (!mEnableAMAPLocation) {
                if (startGoogleLocationUpdate()) {
                    // Counters are reset only after the provider starts. The listener's stored
                    // last fix is kept, so the first fix of a new session is compared with the
                    // last fix of the previous one.
                    mGoogleLocationListener.initLocation();
                    mStartFusedLocation = true;
                }
            } else {
                if (startAmapLocationUpdate()) {
                    mAmapListener.initLocation();
                    mStartAMapLocation = true;
                } else {
                    TrackLog.e(TAG, "start ReceivingLocationUpdates awps failed");
                }
            }

            if (mStartAMapLocation || mStartFusedLocation) {
                mHandler.sendEmptyMessageDelayed(MSG_LOCATION_TIMEOUT, nMaxLocatioinTime);
                bStartSuccess = true;
                TrackLog.i(TAG, "start location success, timeout:" + nMaxLocatioinTime);
            } else {
                bStartSuccess = false;
                mHandler.sendEmptyMessage(TrackLocationMgr.MSG_LOCATION_ERROR);
            }
        } else {
            TrackLog.e(TAG, "Location is already start, now quit");
        }

        return bStartSuccess;
    }

    /**
     * Marks the listener complete before removing updates so that callbacks already in flight are
     * ignored, then clears the started flag. Only the provider chosen at construction is touched.
     */
    private void stopReceivingLocationUpdates() {
        // First check if we already are receiving location updates
        if (!mEnableAMAPLocation) {
            if (mStartFusedLocation) {
                mGoogleLocationListener.stopLocation();
                mFusedLocationClient.removeLocationUpdates(mGoogleLocationListener);
                mStartFusedLocation = false;
                TrackLog.i(TAG, "stop googlemap ReceivingLocationUpdates");
            }
        } else {
            if (mStartAMapLocation) {
                mAmapListener.stopLocation();
                mAmapLocationClient.stopLocation();
                mStartAMapLocation = false;
                TrackLog.i(TAG, "stop amap ReceivingLocationUpdates");
            }
        }
    }


    /**
     * Fused provider callback that decides when a session has a usable fix. initLocation resets
     * the counters for each session, while mLastLocation carries over between sessions.
     */
    private class GoogleLocationListen extends LocationCallback {
        /**
         * Starts as an empty Location with provider name NETWORK; getLastLocation returns it only
         * once it holds a fix that passes Utils.isLocationValid.
         */
        Location mLastLocation = new Location("NETWORK");
        int mRcvTotalLocationNumber;
        int mCorrectLocationNumber;
        boolean mLocationComplete;

        private void initLocation() {
            mRcvTotalLocationNumber = 0;
            mCorrectLocationNumber = 0;
            mLocationComplete = false;
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            if (!locationAvailability.isLocationAvailable()) {
                TrackLog.e(TAG, "location availability failed");
            } else {
                TrackLog.e(TAG, "location availability success");
            }
        }

        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Only the first location in each delivered batch is examined.
            Location newLocation = locationResult.getLocations().get(0);
            // Invalid fixes are not counted, and callbacks after the session completes or is
            // stopped are ignored.
            if (!Utils.isLocationValid(newLocation) || mLocationComplete) {
                return;
            }
            mRcvTotalLocationNumber++;

            String strProvide = newLocation.getProvider();
            if (strProvide == null) {
                strProvide = "";
            }
            TrackLog.i(TAG, String.format("GoogleMap onLocationChanged get the location: log:%f, lat:%f. num:%d, provi:%s",
                    newLocation.getLongitude(), newLocation.getLatitude(), mRcvTotalLocationNumber, strProvide));

            // Each valid fix re-arms the timeout to MAX_TIMEMS_AFTER_FIRST_LOCATION, so a session
            // that is producing fixes ends at most 6 s after its latest one, with the stored fix
            // as its result.
            mHandler.removeMessages(MSG_LOCATION_TIMEOUT);
            mHandler.sendEmptyMessageDelayed(MSG_LOCATION_TIMEOUT, MAX_TIMEMS_AFTER_FIRST_LOCATION);

            // Traced from fresh counters: fix 1 differs from the stored fix, so it is stored and
            // the streak stays 0; fix 2 is similar within the 0.000001 tolerance, streak 1,
            // return; fix 3 is similar, streak 2, and it is reported. If fix 1 already matches the
            // previous session's fix, fix 2 completes the session. If fixes keep differing, fix 4
            // reaches MAX_GET_LOCATION_NUM and is reported as it is.
            if (mRcvTotalLocationNumber < MAX_GET_LOCATION_NUM) {
                if (!Utils.isPositionSimlar(mLastLocation, newLocation, 0.000001)) {
                    mLastLocation.set(newLocation);
                    mCorrectLocationNumber = 0;
                    return;
                }
                mCorrectLocationNumber++;
                mLastLocation.set(newLocation);
                if (mCorrectLocationNumber < MIN_LOCATION_SIMARY_NUM) {
                    return;
                }
            }

            TrackLog.i(TAG, String.format("GoogleMap get location success: log:%f, lat:%f. num:%d",
                    newLocation.getLongitude(), newLocation.getLatitude(), mRcvTotalLocationNumber));
            // Delivery goes through the handler instead of calling subscribers here, so
            // completion, timeout and error all end in notificatioinResult.
            Message msg = mHandler.obtainMessage(MSG_LOCATION_CMP);
            msg.obj = new LocatioinResult(ELocationError.ELocationGPSSuccess, newLocation);
            mHandler.sendMessage(msg);

            // Set after posting, so any further fixes in this session are dropped.
            mLocationComplete = true;
        }

        /**
         * Ends the session from outside this callback, as notificatioinResult does through
         * stopReceivingLocationUpdates.
         */
        public void stopLocation() {
            mLocationComplete = true;
        }

        public Location getLastLocation() {
            // A copy, since later fixes overwrite the listener's own instance in place through set().
            return Utils.isLocationValid(mLastLocation) ? new Location(mLastLocation) : null;
        }

    }

    /**
     * AMap counterpart of GoogleLocationListen, with the same agreement and timeout re-arming
     * rules.
     */
    private class AMapListener implements AMapLocationListener {
        AMapLocation mLastLocation = new AMapLocation("NETWORK");
        int mRcvTotalLocationNumber;
        int mCorrectLocationNumber;
        boolean mLocationComplete;
        String mProvider;

        private void initLocation() {
            mRcvTotalLocationNumber = 0;
            mCorrectLocationNumber = 0;
            mLocationComplete = false;
        }

        @Override
        public void onLocationChanged(AMapLocation loc) {
            if (!Utils.isLocationValid(loc) || mLocationComplete) {
                return;
            }

            TrackLog.i(TAG, String.format("Awps get the location: log:%f, lat:%f, %d",
                    loc.getLongitude(), loc.getLatitude(),mRcvTotalLocationNumber));

            // The timeout is re-armed before counting here, unlike the Google listener; the effect
            // is the same because both happen for every valid fix.
            mHandler.removeMessages(MSG_LOCATION_TIMEOUT);
            mHandler.sendEmptyMessageDelayed(MSG_LOCATION_TIMEOUT, MAX_TIMEMS_AFTER_FIRST_LOCATION);


            mRcvTotalLocationNumber++;
            // Same trace as the Google listener: three agreeing fixes, two with a matching stored
            // fix, or the fourth fix overall completes the session.
            if (mRcvTotalLocationNumber < MAX_GET_LOCATION_NUM) {
                if (!Utils.isPositionSimlar(mLastLocation, loc, 0.000001)) {
                    mLastLocation.set(loc);
                    mCorrectLocationNumber = 0;
                    return;
                }

                mCorrectLocationNumber++;
                mLastLocation.set(loc);
                if (mCorrectLocationNumber < MIN_LOCATION_SIMARY_NUM) {
                    return;
                }
            }

            // A further guard: a callback that arrives after stopReceivingLocationUpdates cleared
            // the flag posts nothing.
            if (mStartAMapLocation) {
                Message msg = mHandler.obtainMessage(MSG_LOCATION_CMP);
                msg.obj = new LocatioinResult(ELocationError.ELocatioinAmapSuccess, loc, true);
                mHandler.sendMessage(msg);
            }
            mLocationComplete = true;
        }

        /**
         * Reads the AMap client's cached location rather than mLastLocation, and returns null when
         * it fails Utils.isLocationValid.
         */
        private Location getLastknownLocation() {
            Location location = mAmapLocationClient.getLastKnownLocation();
            if (!Utils.isLocationValid(location)) {
                location = null;
            }
            return location;
        }

        private void stopLocation() {
            mLocationComplete = true;
        }
    }

    private boolean startGoogleLocationUpdate() {
        if (mFusedLocationClient == null) {
            return false;
        }

        // Requests high-accuracy fused updates, wanted every 10000 ms and accepted no more often
        // than every 2000 ms.
        LocationRequest locationRequest = new LocationRequest();
        //设置间隔时间
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(2000);
        //注意这里设置的Looper是当前线程的，说明回调在同一个线程
        mFusedLocationClient.requestLocationUpdates(locationRequest, mGoogleLocationListener, Looper.myLooper());
        return true;
    }

    /**
     * Configures high-accuracy AMap updates every 2 s, with address data on and mock locations
     * allowed, then restarts the client. Calling stopLocation first means a client that is still
     * running starts again with the new options.
     */
    private boolean startAmapLocationUpdate() {
        if (mAmapLocationClient == null) {
            return false;
        }
        AMapLocationClientOption locationOption = new AMapLocationClientOption();

        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // 设置定位间隔,单位毫秒
        locationOption.setInterval(2000);
        //获取网络地址
        locationOption.setNeedAddress(true);
        locationOption.setMockEnable(true);

        //给定位客户端对象设置定位参数
        mAmapLocationClient.setLocationOption(locationOption);
        mAmapLocationClient.setLocationListener(mAmapListener);
        //启动定位
        mAmapLocationClient.stopLocation();
        mAmapLocationClient.startLocation();
        return true;
    }

    /**
     * Called from mHandler when a session ends, once for each subscriber registered in that
     * session.
     */
    public interface TrackLocationSubscriber {
        void updateLocation(LocatioinResult locationResult);
    }

    /**
     * Outcome codes carried by LocatioinResult; each success code names the source of the fix.
     */
    public enum ELocationError {
        ELocationGPSSuccess,
        ELocationNetworkSuccess,
        ELocatioinAmapSuccess,
        ELocationStartFail,
        ELocationOtherError,
        ELocationTimeout
    }

    /**
     * Inner non-static class, so each instance holds a reference to the manager. mLocation is null
     * for the error and timeout outcomes built by the handler.
     */
    public class LocatioinResult {
        public LocatioinResult(ELocationError rsult, Location location) {
            mError = rsult;
            mLocation = location;
            mIsAMAPLocation = false;
        }

        /**
         * bIsAmap marks fixes that came from the AMap client.
         */
        public LocatioinResult(ELocationError rsult, Location location, boolean bIsAmap) {
            mError = rsult;
            mLocation = location;
            mIsAMAPLocation = bIsAmap;
        }

        public ELocationError mError;
        public Location mLocation;
        public boolean mIsAMAPLocation;
    }


    /**
     * Called on the handler thread once per successful lookup; failed lookups produce no call.
     */
    public interface TrackGeocoderSubscriber {
        void geocoderLocation(GeocoderResult result);
    }

    /**
     * mGeocoderAddress is filled only on the platform Geocoder path; handleGeocoderCmp sets
     * mLocation from the stored request before delivery.
     */
    public class GeocoderResult {
        public Address mGeocoderAddress;
        public String mAddressString;
        public Location mLocation;
        public int mGeoType;
        public String mStrMacID;
    }

    /**
     * One pending lookup: the location to resolve, when it was requested (for the 40 s window) and
     * the subscriber that receives the address.
     */
    private class GeogerLstWrap {
        Location mLocation;
        long mStartGeogTime;
        TrackGeocoderSubscriber mGeogSubscriber;
    }


    /**
     * Receives AMap reverse-geocode callbacks and maps each query back to its device key through
     * mSearchMap.
     */
    protected class AMapSearchListener implements GeocodeSearch.OnGeocodeSearchListener {
        public HashMap<RegeocodeQuery, String> mSearchMap = new HashMap<>();

        @Override
        public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
            // A failure code or missing address data posts nothing, so the pending map entry stays
            // until it is old enough to be replaced.
            if (rCode != AMapException.CODE_AMAP_SUCCESS || result == null || result.getRegeocodeAddress() == null
                    || result.getRegeocodeAddress().getFormatAddress() == null) {
                return;
            }
            String address = result.getRegeocodeAddress().getFormatAddress();
            // The result carries its query, which is the key that geocoderAMPLocation stored.
            String strMacID = mSearchMap.get(result.getRegeocodeQuery());
            if (address != null && strMacID != null && !address.equals("")) {
                Message msg = mHandler.obtainMessage(MSG_GEOCODER_LOCATION_SUCCESS);
                GeocoderResult geoRslt = new GeocoderResult();

                geoRslt.mAddressString = address;
                geoRslt.mGeoType = GEOCODER_AMP_TYPE;
                geoRslt.mStrMacID = strMacID;
                msg.obj = geoRslt;
                mHandler.sendMessage(msg);
            }
        }

        @Override
        public void onGeocodeSearched(GeocodeResult result, int rCode) {
        }
    }



    /**
     * Created only on the AMap path in initLocationSrv, which is the only case in which
     * geocoderAMPLocation is reached.
     */
    private GeocodeSearch mAmapGeocoderSearch;

}
