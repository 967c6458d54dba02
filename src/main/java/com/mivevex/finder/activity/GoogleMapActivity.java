/*
 * Shows a tracker's stored position on a Google map beside the phone's own position. onCreate
 * reads the device address extra, loads the last lost location from PrefsManager, needs the
 * application's BluetoothLeService, and asks for the map asynchronously. onMapReady places the
 * tracker marker and camera, then asks the fused client for the phone's last fix. Each fix goes
 * through onLocationChanged. While the tracker is connected, the phone's fix is taken as the
 * tracker's position, moved onto the marker and saved. Otherwise the camera is fitted once to
 * include both points. onPause and onResume toggle the flags that gate these fixes, and onStart
 * and onStop push and pop the activity on AppBackgroundRecord.
 */
package com.mivevex.finder.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.mivevex.finder.R;
import com.mivevex.finder.TrackRApplication;
import com.mivevex.finder.model.TrackR;
import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.service.BluetoothLeService;
import com.mivevex.finder.util.Utils;
import com.mivevex.finder.util.wheelview.AppBackgroundRecord;
import com.google.android.gms.location.FusedLocationProviderClient;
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
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import info.hoang8f.android.segmented.SegmentedGroup;

public class GoogleMapActivity extends FragmentActivity implements RadioGroup.OnCheckedChangeListener,
        OnMapReadyCallback, LocationListener, View.OnClickListener {

    protected ActionBar mActionBar;
    /**
     * Used as the zoom level for every single-point camera move in this class.
     */
    private static final int MAP_SCALE_FACTOR = 15;
    private GoogleMap mGoogleMap;
    private BluetoothLeService mBluetoothSrv;
    private MapFragment mMapFragment;
    FusedLocationProviderClient mFusedLocationClient;
    private static final int MAX_LOCATION_TIMES = 5;
    /**
     * Padding in pixels around the bounds passed to newLatLngBounds.
     */
    private static final int SCALE_BOUND_SPACE = 100;//放大筛选过滤的边框
    SegmentedGroup segMapTypeSW;
    /**
     * Set once the camera has been fitted to both the phone and the tracker, so later fixes do not
     * refit it.
     */
    private boolean mHasScaleAfterLocation = false;
    private Marker mTrackLocationMarker;
    private PrefsManager mPrefsManager;
    private String mDeviceAddress;
    /**
     * The tracker's last stored position, or null if none was saved. onLocationChanged replaces it
     * while the tracker is connected.
     */
    private Location mLostLocation;
    private boolean mLocationStarted = false;
    private boolean mHasStoped = false;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to run before setContentView, or the window rejects it.
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);//action bar overlays the content
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.getWindow()
                    .addFlags(
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        setContentView(R.layout.activity_google_map);

        mActionBar = getActionBar();
        if(mActionBar != null) {
            mActionBar.setBackgroundDrawable(new ColorDrawable(Color
                    .parseColor("#ffffff")));
            mActionBar.setSplitBackgroundDrawable(new ColorDrawable(Color
                    .parseColor("#CCCCCC")));
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setDisplayShowHomeEnabled(false);
        }

        mPrefsManager = PrefsManager.singleInstance(this);
        Intent data = getIntent();
        mDeviceAddress = data.getStringExtra("device_address");
        mLostLocation = mPrefsManager.getLastLostLocation(mDeviceAddress);

        TrackRApplication myApp = (TrackRApplication) getApplication();
        mBluetoothSrv = myApp.getBluetootLeService();
        // Without the service the activity finishes before any map setup. onLocationChanged
        // depends on the service to check the connection.
        if (null == mBluetoothSrv){
            finish();
            return;
        }

        mMapFragment= (MapFragment) getFragmentManager().findFragmentById(R.id.googlemap);
        // Map setup waits for onMapReady; until then mGoogleMap stays null, and the handlers here
        // check for that.
        mMapFragment.getMapAsync(this);

        segMapTypeSW = (SegmentedGroup) findViewById(R.id.segmentedMapType);
        segMapTypeSW.setOnCheckedChangeListener(this);

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The map arrives asynchronously; before onMapReady there is nothing to switch.
        if(mGoogleMap == null) {
            return;
        }
        switch(checkedId) {
            case R.id.buttonStandard:
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case R.id.buttonSatellite:
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        mGoogleMap.setBuildingsEnabled(false);
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // The my-location layer also lets `getMyLocation` in onClick return the phone's fix.
        mGoogleMap.setMyLocationEnabled(true);
        getLastLocation();

        // With no stored position the marker is not created here. onLocationChanged creates it
        // later if the tracker is connected.
        if(mLostLocation != null) {
            LatLng llTrackLocation =
                    new LatLng(mLostLocation.getLatitude(), mLostLocation.getLongitude());
            mTrackLocationMarker = addTrackMarker(llTrackLocation);

            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(llTrackLocation, MAP_SCALE_FACTOR);
            mGoogleMap.moveCamera(update);
        }
    }

    /**
     * 获取最后一次的位置
     *
     */
    private void getLastLocation() {
        // Passing the activity ties the listener to it, so the Tasks API drops the listener once
        // the activity stops. A successful task with a null result, meaning no known fix, is
        // ignored.
        mFusedLocationClient.getLastLocation().addOnCompleteListener(this, new OnCompleteListener<Location>() {
            @Override
            public void onComplete(@NonNull Task<Location> task) {
                if (task.isSuccessful() && task.getResult() != null) {
                    onLocationChanged(task.getResult());
                }
            }
        });
    }

    /**
     * The marker title starts with the track name. A found-by-others time that is not -1 and is at
     * or after the lost time appends the found format and that time. For example, lost 1000 and
     * found 2000 gives that branch. Found 500, or found -1, falls back to appending the lost time
     * if it is not -1. With both times at -1 the title is the name alone.
     */
    private Marker addTrackMarker(LatLng llPosition) {
        long lLostTime = mPrefsManager.getLastLostTime(mDeviceAddress); //获取丢失时间
        long nLastFindTime = mPrefsManager.getLastTimeFoundByOthers(mDeviceAddress); //最后一次被别人发现时间
        String strFindAt = mPrefsManager.getTrackName(mDeviceAddress);
        long time ;
        if((-1 != nLastFindTime) && (nLastFindTime >= lLostTime)) {
            strFindAt += (":" + getString(R.string.found_by_others_at_format));
            time = nLastFindTime;
            String strFoundTime = Utils.convertTimeStampToLiteral(time);
            strFindAt += (":"+ strFoundTime);
        }else {
            if(-1 != lLostTime) {
                time = lLostTime;
                String strLostTime = Utils.convertTimeStampToLiteral(time);
                strFindAt += (":" + strLostTime);
            }
        }

        MarkerOptions trackMarkerOption = new MarkerOptions()
                .title(strFindAt);
        trackMarkerOption.position(llPosition);
        // Lock devices get their own icon; every other device type gets the tracker icon.
        if(mPrefsManager.getDeviceType(mDeviceAddress) == TrackR.TrackRDeviceType.E_DEVICE_LOCK_DEVICE) {
            trackMarkerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.ilockpro));
        } else {
            trackMarkerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.itrackpro));
        }
        return mGoogleMap.addMarker(trackMarkerOption);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Updates are ignored while paused; mHasStoped is set in onPause and cleared in onResume.
        // They are also ignored until the map has arrived; onMapReady then asks for the last fix.
        if(Utils.isLocationValid(location) && !mHasStoped && mGoogleMap != null) {
            LatLng llSelf = new LatLng(location.getLatitude(), location.getLongitude());
            // A connected tracker is within Bluetooth range, so the phone's fix stands in for the
            // tracker's position.
            if(mBluetoothSrv.isTrackConnected(mDeviceAddress)) {
                if(mTrackLocationMarker == null) {
                    mTrackLocationMarker = addTrackMarker(llSelf);
                }else {
                    mTrackLocationMarker.setPosition(llSelf);
                }
                // The fix is saved, and the camera moved, only when `Utils.isPositionSimlar` with
                // tolerance 1e-7 finds it differs from the stored position. The saved time is the
                // current time, and longitude comes before latitude in the call.
                if(!Utils.isPositionSimlar(location, mLostLocation, 1e-7)) {
                    mPrefsManager
                            .saveLastLostInfo(mDeviceAddress, System.currentTimeMillis(),
                                    location.getLongitude(),
                                    location.getLatitude(),
                                    null);
                    mLostLocation = location;
                    CameraUpdate updateLoc = CameraUpdateFactory.newLatLngZoom(llSelf, MAP_SCALE_FACTOR);
                    mGoogleMap.moveCamera(updateLoc);
                }
            } else {
                // While the tracker is disconnected, the camera is fitted to show both points.
                // This happens only when `Utils.isBoundLargeThan` accepts the bounds at 5e-3.
                // Otherwise the flag stays false and the fit is tried again on the next fix.
                if(!mHasScaleAfterLocation && mLostLocation != null) {
                    LatLng llTrack = new LatLng(mLostLocation.getLatitude(), mLostLocation.getLongitude());
                    LatLngBounds boundToInclude = new LatLngBounds.Builder()
                            .include(llSelf)
                            .include(llTrack)
                            .build();
                    if (Utils.isBoundLargeThan(boundToInclude, 5e-3)) {
                        //均有明细的位置
                        CameraUpdate updateLastLod = CameraUpdateFactory.newLatLngBounds(boundToInclude, SCALE_BOUND_SPACE);
                        mGoogleMap.animateCamera(updateLastLod);
                        mHasScaleAfterLocation = true;
                    }
                }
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


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.map_button_itrack:
                //移动到itrack
                centerMapOnItrack();
                break;
            case R.id.map_button_phone:
                // Before the map arrives, or when the layer has no fix, this is null and the toast
                // is shown instead.
                Location myLocation = (mGoogleMap != null) ? mGoogleMap.getMyLocation() : null;
                if(Utils.isLocationValid(myLocation)) {
                    mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), MAP_SCALE_FACTOR));
                } else {
                    Toast.makeText(this, getString(R.string.no_location_data), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.mBtnCancel:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mLocationStarted == true) {
            mLocationStarted = false;
        }
    }

    private void centerMapOnItrack() {
        // Centering uses the stored position and needs a marker to exist. Otherwise the user gets
        // the no-location toast.
        if(mTrackLocationMarker != null && mLostLocation != null) {
            CameraUpdate updateLoc = CameraUpdateFactory.newLatLngZoom(
                    new LatLng(mLostLocation.getLatitude(),
                            mLostLocation.getLongitude()),
                    MAP_SCALE_FACTOR);
            mGoogleMap.animateCamera(updateLoc);
        } else {
            Toast.makeText(this, getString(R.string.no_location_data), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From here until onResume, onLocationChanged drops every fix.
        mHasStoped = true;
        // Clearing this flag makes the next onResume request a fresh last fix.
        if(mLocationStarted == true) {
            mLocationStarted = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs once per resume because onPause clears the flag. A fix that arrives before the map
        // is ready is dropped, so onMapReady asks again.
        if(!mLocationStarted) {
            getLastLocation();
            mLocationStarted = true;
        }
        mHasStoped = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with popForeground in onStop, so the activity is recorded only while it is
        // visible.
        AppBackgroundRecord.shareInstance(this).pushForeground(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppBackgroundRecord.shareInstance(this).popForeground(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bResult;
        switch( item.getItemId()) {
            // The action bar's Up button just closes this screen.
            case android.R.id.home:
                finish();
                bResult = true;
                break;
            default:
                bResult = super.onOptionsItemSelected(item);
        }

        return bResult;
    }
}
