/*
 * Shows a map tab with a marker for each saved tracking device at its last stored position, and
 * frames the camera around those positions and the phone's latest fix. The Google map arrives
 * asynchronously through onMapReady, while fused location updates start and stop through
 * OnPageTabSelected and stop in onPause. Either path may come first, so both check the other's
 * state before calling reloadGoogleMarks. Each valid fix overwrites the stored position of every
 * device the bound Bluetooth service reports as connected. It then rebuilds the markers once, and
 * again only after such a stored position changes. mMarksList holds the current entries and is
 * cleared and refilled on every rebuild.
 */
package com.mivevex.finder.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.mivevex.finder.R;
import com.mivevex.finder.activity.MainActivity;
import com.mivevex.finder.model.TrackR;
import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.service.BluetoothLeService;
import com.mivevex.finder.util.TrackLog;
import com.mivevex.finder.util.Utils;
import com.mivevex.finder.util.wheelview.AppBackgroundRecord;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class GoogleMapListFragment extends Fragment implements RadioGroup.OnCheckedChangeListener,
        OnMapReadyCallback, MainActivity.MainEvtListener, LocationListener {

    private static final String LOG_TAG = "GoogleMapListFragment";

    SegmentedGroup segMapTypeSW = null;
    /**
     * Rebuilt by reloadGoogleMarks; device entries carry a map Marker, while the trailing
     * phone-location entry has none and only widens the camera framing.
     */
    ArrayList<MarkOption> mMarksList = null;

    private MapFragment mMapFragment = null;
    /**
     * Set by the service connection; while it is null, onLocationChanged skips the
     * connected-device position updates.
     */
    private BluetoothLeService mBluetoothLeService = null;

    private final static int MAX_LOCATION_TIMES = 5;

    private PrefsManager mPrefsMgr = null;
    /**
     * False means the next valid fix should rebuild markers and re-frame the camera; set true
     * after that rebuild and reset whenever a connected device's stored position is rewritten.
     */
    private boolean mScaleAfterLocationed = false;
    /**
     * Padding in pixels kept between the fitted bounds and the map edges.
     */
    private final static int MAP_SCALE_PADING = 100;
    /**
     * Whether fused updates are registered, so each start and stop happens once per transition;
     * onMapReady also reads it to learn whether the tab is already showing.
     */
    private boolean mLocationStarted = false;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };
    /**
     * True from onPause until onResume; onLocationChanged drops fixes while it is set.
     */
    private boolean mHasStoped = false;
    private GoogleMap mGoogleMap = null;

    /**
     * Latest valid fix, appended to mMarksList on each rebuild so the camera framing includes the
     * phone.
     */
    private Location     mLastLocation;

    /**
     * Zoom level used when the view centers on a single position instead of fitting bounds.
     */
    private final static int    MAP_SCALE_FACTOR = 15;

    public static GoogleMapListFragment newInstance()
    {
        GoogleMapListFragment fragment = new GoogleMapListFragment();
        return fragment;
    }

    public GoogleMapListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.activity_google_map, container, false);

        mPrefsMgr = PrefsManager.singleInstance(getContext());

        mMarksList = new ArrayList<>();

        Activity activity = getActivity();
        // The map fragment is looked up in the activity's platform fragment manager; getMapAsync
        // later hands the map to onMapReady.
        mMapFragment = ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.googlemap));
        mMapFragment.getMapAsync(this);

        segMapTypeSW = (SegmentedGroup) view.findViewById(R.id.segmentedMapType);
        segMapTypeSW.setOnCheckedChangeListener(this);

        // Created before any startLocationUpdate call, which together with stopLocationUpdate
        // still checks it for null.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this.getActivity());

        Intent gattServiceIntent = new Intent(getContext(), BluetoothLeService.class);
        // BIND_AUTO_CREATE creates the service if needed; mBluetoothLeService stays null until
        // onServiceConnected runs, and the binding is released in onDestroy.
        getContext().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        AppBackgroundRecord.shareInstance(getContext()).pushForeground(getContext());
    }

    @Override
    public void onStop() {
        super.onStop();
        AppBackgroundRecord.shareInstance(getContext()).popForeground(getContext());
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Ids other than the two map-type buttons are ignored, and so is a switch before the map
        // has arrived.
        if ( mGoogleMap == null)
            return;
        switch (checkedId)
        {
            case R.id.buttonStandard:
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case R.id.buttonSatellite:
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only re-enables fix handling; location updates restart when the tab is selected again,
        // not here.
        mHasStoped = false;
    }

    @Override
    public void OnPageTabSelected(boolean bSelected)
    {
        // Before the map has arrived only the updates start; onMapReady then adds the marks and
        // the location layer.
        if ( bSelected )
        {
            if ( mGoogleMap != null)
                reloadGoogleMarks();
            if ( !mLocationStarted )
            {
                startLocationUpdate();
                mLocationStarted = true;
                if ( mGoogleMap != null)
                    mGoogleMap.setMyLocationEnabled(true);
            }
        }
        else
        {
            if ( mLocationStarted )
            {
                stopLocationUpdate();
                mLocationStarted = false;
                if ( mGoogleMap != null)
                    mGoogleMap.setMyLocationEnabled(false);
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();


        // Set before updates stop, so a fix delivered in between is ignored.
        mHasStoped = true;
        if ( mLocationStarted )
        {
            stopLocationUpdate();
            mLocationStarted = false;
            if ( mGoogleMap != null)
                mGoogleMap.setMyLocationEnabled(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void onDestroy()
    {
        super.onDestroy();

        if ( mServiceConnection != null)
        {
            getActivity().unbindService(mServiceConnection);
        }
        if ( mLocationStarted )
        {
            stopLocationUpdate();
            mLocationStarted = false;
        }

        if ( mGoogleMap != null)
        {
            mGoogleMap.setMyLocationEnabled(false);
            mGoogleMap.setLocationSource(null);
        }
    }

    /**
     * Requires mGoogleMap to be set, which every caller checks. With two or more entries whose
     * bounds Utils.isBoundLargeThan accepts for 0.005, it fits them all with padding. Otherwise it
     * centers on the first entry at zoom 15. For example, one device and a phone fix at nearly the
     * same spot make getMapBounds return null, so the camera zooms onto the device.
     */
    private void reloadGoogleMarks()
    {
        clearMarks();

        addTracks2GoogleMap();

        LatLngBounds mapBounds = null;
        int size =   mMarksList.size();
        if ( size >= 2)
        {
            mapBounds = getMapBounds();
        }

        if ((mapBounds != null) && (Utils.isBoundLargeThan(mapBounds, 0.005))) {

            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(mapBounds, MAP_SCALE_PADING);
            mGoogleMap.animateCamera(cu);
        }
        else if ( mMarksList.size() >= 1)
        {
            // The phone entry is appended last, so this is a device whenever any device has a
            // usable stored position; otherwise it is the phone fix.
            MarkOption firstMark = mMarksList.get(0);
            if ( firstMark != null )
            {
                LatLng newPosition   = new LatLng(firstMark.mMarkLocation.getLatitude(),
                        firstMark.mMarkLocation.getLongitude())   ;
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(newPosition, MAP_SCALE_FACTOR);
                mGoogleMap.animateCamera(cameraUpdate);
            }
        }
    }

    private void clearMarks()
    {
        // Markers are removed from the map before the list is cleared; clearing alone would leave
        // them drawn with no reference to remove them later.
        for(MarkOption it: mMarksList)
        {
            if ( it.mGoogleMarker != null)
            {
                it.mGoogleMarker.remove();
                it.mGoogleMarker = null;
            }
        }
        mMarksList.clear();
    }

    @Override
    public void onMapReady(GoogleMap googlemap)
    {
        mGoogleMap = googlemap;
        mGoogleMap.setBuildingsEnabled(false);
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // The tab may have been selected before the map arrived.
        if ( mLocationStarted )
        {
            reloadGoogleMarks();
            mGoogleMap.setMyLocationEnabled(true);
        }
    }

    // where location service start ...
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationRequest mLocationRequest;
    /**
     * Desired milliseconds between fixes; FASTEST_INTERVAL below caps how often faster fixes may
     * arrive.
     */
    private long UPDATE_INTERVAL = 10 * 1000;  /* 10 secs */
    private long FASTEST_INTERVAL = 4000; /* 4 sec */

    private void startLocationUpdate()
    {
        if ( mFusedLocationClient != null ) {

            mLocationRequest = new LocationRequest();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            mLocationRequest.setInterval(UPDATE_INTERVAL);
            mLocationRequest.setFastestInterval(FASTEST_INTERVAL);

            // Callbacks are delivered on the looper of the thread that calls this method.
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback,
                    Looper.myLooper());
        }
    }

    private void stopLocationUpdate()
    {
        if ( mFusedLocationClient != null ) {
            // Unregisters by the same callback object passed to requestLocationUpdates.
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }


    LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Only the first location of a delivered batch is used.
            Location location = locationResult.getLocations().get(0);
            if (location != null)
            {
                onLocationChanged(location);

            }
        }
    };
    @Override
    public void onLocationChanged(Location location) {
            // Fixes are dropped when invalid, while paused, or before the map has arrived.
            if ( Utils.isLocationValid(location) && !mHasStoped)
            {
                if ( mGoogleMap == null)
                    return;
                TrackLog.i(LOG_TAG, String.format("google map on loation get the location: log:%f, lat:%f",
                        location.getLongitude(), location.getLatitude() ));
                HashSet<String> trackIds = mPrefsMgr.getTrackIds();
                // connected tracks are taken to be at the phone's position
                for(String trkId : trackIds)
                {
                    if ( mBluetoothLeService != null && mBluetoothLeService.isTrackConnected(trkId))
                    {
                        Location lastLoc = mPrefsMgr.getLastLostLocation(trkId);
                        // Uses tolerance 4e-07; only a changed position is saved, with the current
                        // time, and the flag reset makes this same fix trigger a rebuild below.
                        if ( !Utils.isPositionSimlar(location, lastLoc, 4e-07))
                        {
                            mPrefsMgr.saveLastLostInfo(trkId, System.currentTimeMillis(), location.getLongitude(), location.getLatitude(), null) ;
                            mScaleAfterLocationed = false;
                        }
                    }
                }



                // Stored before the rebuild so addTracks2GoogleMap includes this fix as the phone
                // entry.
                mLastLocation = location;

                if (!mScaleAfterLocationed)
                {
                    reloadGoogleMarks();
                    mScaleAfterLocationed = true;
                }
            }

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    // returns null when fewer than two marks or all marks are at nearly the same place
    private LatLngBounds getMapBounds()
    {
        LatLngBounds latlngbounds = null;
        if( mMarksList.size() < 2)
            return null;

        // Each entry is compared only with the one before it at tolerance 1e-05, so any
        // neighbouring pair that differs is enough to build bounds.
        boolean allSameLocation = true;
        Location preLocation = null;
        LatLngBounds.Builder builder = null;
        for (int i = 0; i < mMarksList.size(); i++)
        {
            LatLng markerlatlang = new LatLng(mMarksList.get(i).mMarkLocation.getLatitude(),
                    mMarksList.get(i).mMarkLocation.getLongitude());
            if (null == builder)
            {
                // The builder is created on the first entry, which is also the first reference
                // position for comparison.
                builder = new LatLngBounds.Builder().include(markerlatlang);
                preLocation = mMarksList.get(i).mMarkLocation;
            }
            else
            {
                builder = builder.include(markerlatlang);
                if ( !Utils.isPositionSimlar(preLocation, mMarksList.get(i).mMarkLocation, 1e-05))
                {
                    allSameLocation = false;
                }
                preLocation = mMarksList.get(i).mMarkLocation;
            }
        }
        if ( !allSameLocation)
            latlngbounds = builder.build();

        return latlngbounds;
    }

    private void addTracks2GoogleMap()
    {
        // mMarksList is empty here because reloadGoogleMarks cleared it; devices with no usable
        // record yield null and are skipped.
        Set<String> trackIds = mPrefsMgr.getTrackIds();
        for(String trackID : trackIds)
        {
            MarkOption markOption = getMarkOption(trackID);
            if ( markOption != null)
            {
                mMarksList.add(markOption);
            }
        }

        // Runs before the phone entry is appended, so only device entries receive markers.
        for(MarkOption markerOption : mMarksList)
        {
            if ( markerOption != null)
            {
                MarkerOptions markerOp = createGoogleTrackMarker(markerOption);
                markerOption.mGoogleMarker = mGoogleMap.addMarker(markerOp);
            }
        }

        // add last location for google map mark
        if( mLastLocation != null)
        {
            MarkOption lstLocation = new MarkOption();
            lstLocation.mMarkLocation = mLastLocation;
            mMarksList.add(lstLocation);
        }


    }

    // create the google track mark
    private MarkerOptions createGoogleTrackMarker(MarkOption markerOption)
    {
        // Title is the description built in getMarkOption.
        LatLng loc   = new LatLng(markerOption.mMarkLocation.getLatitude(), markerOption.mMarkLocation.getLongitude())   ;

        MarkerOptions markerOp = new MarkerOptions().title(markerOption.mMarkDescribe);
        markerOp.position(loc);

        // The type is looked up by the entry's device id; lock devices get the lock icon and every
        // other type gets the tracker icon.
        TrackR.TrackRDeviceType  type = mPrefsMgr.getDeviceType(markerOption.mMacAddress);
        if ( type == TrackR.TrackRDeviceType.E_DEVICE_LOCK_DEVICE)
            markerOp.icon(BitmapDescriptorFactory.fromResource(R.drawable.ilockpro));
        else
            markerOp.icon(BitmapDescriptorFactory.fromResource(R.drawable.itrackpro));

        return markerOp;
    }

    /**
     * One map entry; the phone-location entry sets only mMarkLocation, leaving the id and
     * description null.
     */
    private class MarkOption
    {
        String   mMacAddress;
        Location mMarkLocation;
        String   mMarkDescribe;

        Marker   mGoogleMarker;
    }

    /**
     * Returns null unless the stored location is valid and at least one of the lost time or
     * found-by-others time is set. The found-by-others text wins when that time is set and not
     * older than the lost time, as with lost 2000 and found 3000. Lost 3000 with found 2000 gives
     * "name:lost-time". Otherwise only the name is used.
     */
    MarkOption getMarkOption(String strDevID)
    {
        MarkOption markOption = null;
        long lostTime = mPrefsMgr.getLastLostTime(strDevID);
        long nLastFindTime = mPrefsMgr.getLastTimeFoundByOthers(strDevID);
        Location location = mPrefsMgr.getLastLostLocation(strDevID);
        String strDesc = null;
        if (location != null && Utils.isLocationValid(location) && ((lostTime != PrefsManager.INVALID_TIME) || (nLastFindTime != PrefsManager.INVALID_TIME)))
        {
            String strTitle = mPrefsMgr.getTrackName(strDevID);
            if ( PrefsManager.INVALID_TIME != nLastFindTime && nLastFindTime >= lostTime)
            {
                String strFindTime = Utils.convertTimeStampToLiteral(nLastFindTime);
                strDesc = (strTitle + " " + this.getString(R.string.found_by_others_at_format) + ":" + strFindTime);
            }
            else if ( PrefsManager.INVALID_TIME != lostTime)
            {
                String strLostTime = Utils.convertTimeStampToLiteral(lostTime);
                strDesc = strTitle + ":" + strLostTime;
            }
            else
            {
                strDesc = strTitle;
            }

            markOption = new MarkOption();
            markOption.mMarkLocation = location;
            markOption.mMarkDescribe = strDesc;
            markOption.mMacAddress = strDevID;
        }
        return  markOption;
    }
}
