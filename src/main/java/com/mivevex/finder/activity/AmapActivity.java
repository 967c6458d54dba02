/*
 * Shows a tracked device's last known position on a 2D map and follows the phone's own location.
 * onCreate reads the device address from the intent, loads the stored lost location and wires up
 * the map listeners; onMapLoaded then places the device marker there. As location source, the map
 * calls activate and deactivate, which start and stop a high-accuracy location client; its valid
 * fixes are passed to the map, which then calls onMyLocationChange. While the device is connected,
 * its marker follows the phone and each moved fix is saved as the new lost location. Otherwise the
 * camera is fitted once to show both the phone and the stored position.
 */
package com.mivevex.finder.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.mivevex.finder.R;
import com.mivevex.finder.TrackRApplication;
import com.mivevex.finder.model.TrackR;
import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.service.BluetoothLeService;
import com.mivevex.finder.util.Utils;

public class AmapActivity extends AppBaseActivity implements AMap.OnMyLocationChangeListener, AMapLocationListener, AMap.OnMapLoadedListener, LocationSource {
    public static final String LOG_TAG = AmapActivity.class.getSimpleName();
    /**
     * Zoom level passed to newLatLngZoom when centring on a single point.
     */
    private static final int MAP_SCALE_FACTOR=15;
    /**
     * Padding kept around the bounds when the camera is fitted to show both the phone and the
     * device.
     */
    private static final int SCALE_BOUND_SPACE=40; //unit: PX
    private MapView mAmapView;
    private AMap mAmap;
    private String mDeviceAddress;
    private Location mLostLocation;
    private BluetoothLeService mBluetoothSrv;
    private PrefsManager mPrefsManager;
    private Marker mTrackLocationMarker;
    /**
     * Set after the first successful fit, so later fixes do not keep moving the camera back.
     */
    private boolean mHasScaledAfterLocation=false;

     AMapLocationClient mlocationClient;
    LocationSource.OnLocationChangedListener mListener;
    AMapLocationClientOption mLocationOption;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefsManager=PrefsManager.singleInstance(this);
            /* get bluetooth service instance */
        TrackRApplication app=(TrackRApplication)this.getApplication();
        this.mBluetoothSrv=app.getBluetootLeService();
        // Finishing before setContentView leaves mAmap null; onDestroy checks for that.
        if(null==mBluetoothSrv){
            this.finish();
            return;
        }
        setContentView(R.layout.activity_amap);
        Intent intent=getIntent();
        mDeviceAddress=intent.getStringExtra("device_address");
        // Can be null. onMapLoaded then places no marker, and the disconnected branch of
        // onMyLocationChange does no fitting.
        mLostLocation=mPrefsManager.getLastLostLocation(mDeviceAddress);
        mAmapView=(MapView) findViewById(R.id.map);
        // The MapView must receive the lifecycle calls forwarded here and in onResume, onPause,
        // onSaveInstanceState and onDestroy.
        mAmapView.onCreate(savedInstanceState);
        mAmap=mAmapView.getMap();
        mAmap.setOnMapLoadedListener(this);
        // Registering as location source makes the map call activate and deactivate, which drive
        // the location client below.
        mAmap.setLocationSource(this);
        mAmap.setOnMyLocationChangeListener(this);
        mAmap.getUiSettings().setMyLocationButtonEnabled(true);
    }

    /**
     * Builds the marker title from stored times and name, then picks the icon by device type. For
     * example, with found 1000 and lost 900 the title shows the found-by-others text. With found
     * -1 and lost 900 it shows the name and the lost time. With both -1 it shows only the name.
     */
    private Marker addTrackMarker(LatLng latLng){
        long nLastLostTime=mPrefsManager.getLastLostTime(this.mDeviceAddress);
        long nLastFindTime=mPrefsManager.getLastTimeFoundByOthers(mDeviceAddress);
        String strTitle=mPrefsManager.getTrackName(mDeviceAddress);
        String strDesc;
        // -1 means no time stored; on equal times the found-by-others text wins.
        if((-1 !=nLastFindTime) && nLastFindTime>=nLastLostTime){
            String strTimeFound= Utils.convertTimeStampToLiteral(nLastFindTime);
            strDesc=strTitle+" "+AmapActivity.this.getString(R.string.found_by_others_at_format)+ "\n"+ strTimeFound;
        }else {
            if(-1 !=nLastLostTime) {
                String strLostTime = Utils.convertTimeStampToLiteral(nLastLostTime);
                strDesc = strTitle +"\n" + strLostTime;
            }else{
                strDesc=strTitle;
            }
        }

        MarkerOptions markerOption=new MarkerOptions().title(strDesc);
        markerOption.position(latLng);
        if(mPrefsManager.getDeviceType(mDeviceAddress)== TrackR.TrackRDeviceType.E_DEVICE_LOCK_DEVICE){
            markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.ilockpro));
        }else{
            markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.itrackpro));
        }

        return mAmap.addMarker(markerOption);
    }
    @Override
    protected void onResume() {
        super.onResume();
        mAmapView.onResume();
        // Turning on my-location lets the map activate the location source. onPause turns it off,
        // and onMyLocationChange ignores fixes while it is off.
        mAmap.setMyLocationEnabled(true);

        UiSettings setting = mAmap.getUiSettings();
        setting.setMyLocationButtonEnabled(true);
    }

    protected void onPause() {
        super.onPause();
        mAmapView.onPause();
        this.mAmap.setMyLocationEnabled(false);

    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mAmapView.onSaveInstanceState(outState);
    }

    @Override
    protected  void onDestroy(){
        super.onDestroy();
        // No map to release when onCreate closed the screen for want of the service.
        if(null==mAmap){
            return;
        }
        mAmap.setMyLocationEnabled(false);
        mAmap.setLocationSource(null);
        mAmapView.onDestroy();
    }

    @Override
    public void onMapLoaded(){

        // With no stored location no marker is made here; onMyLocationChange adds one later if the
        // device is connected.
        if(null != mLostLocation){
            LatLng latLng=new LatLng(mLostLocation.getLatitude(), mLostLocation.getLongitude());
            mTrackLocationMarker=addTrackMarker(latLng);
            CameraUpdate cameraUpdate= CameraUpdateFactory.newLatLngZoom(latLng, MAP_SCALE_FACTOR);
            mAmap.animateCamera(cameraUpdate);
        }


    }

    @Override
    public void activate(OnLocationChangedListener listener) {
        mListener = listener;
        // Keeps a second activate call, made without deactivate in between, from creating another
        // client.
        if (mlocationClient == null) {
            mlocationClient = new AMapLocationClient(this.getApplicationContext());
            //设置定位监听
            mlocationClient.setLocationListener(this);
            //设置为高精度定位模式
            mLocationOption = new AMapLocationClientOption();
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置定位参数
            mlocationClient.setLocationOption(mLocationOption);
            mlocationClient.startLocation();
        }
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Drops invalid fixes, and any fix that arrives after deactivate has cleared the listener.
        if (Utils.isLocationValid(amapLocation)&& mListener != null) {
            mListener.onLocationChanged(amapLocation);
        }
    }

    @Override
    public void deactivate() {
        mListener = null;
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        // Cleared so the next activate builds a fresh client.
        mlocationClient = null;
        mLocationOption=null;
    }

    @Override
    public void onMyLocationChange(Location aMapLocation) {

        // Fixes that arrive between onPause and onResume, while my-location is off, are ignored.
        if(! Utils.isLocationValid(aMapLocation)
                || !mAmap.isMyLocationEnabled()){
            return;
        }
        LatLng latLng=new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
        // While the device is connected, its marker is placed at the phone's own position.
        if(mBluetoothSrv.isTrackConnected(mDeviceAddress)){
            if(mTrackLocationMarker  ==null) {
                mTrackLocationMarker = addTrackMarker(latLng);
            }else{
                mTrackLocationMarker.setPosition(latLng);
            }

            // Saves and recentres only when Utils.isPositionSimlar reports the fix differs from
            // the stored location at tolerance 1e-07. Updating mLostLocation makes the next fix
            // compare against this one.
            if(!Utils.isPositionSimlar(aMapLocation, mLostLocation, 1e-07) ) {
                // Note the argument order: longitude comes before latitude, with the current time
                // as the lost time.
                mPrefsManager.saveLastLostInfo(mDeviceAddress, System.currentTimeMillis(), aMapLocation.getLongitude(), aMapLocation.getLatitude(), null);
                mLostLocation=aMapLocation;
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, MAP_SCALE_FACTOR);
                mAmap.moveCamera(cameraUpdate);
            }
        }else if(!mHasScaledAfterLocation && null!=mLostLocation){
            LatLng myLatLng=new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
            LatLng trackLatLng=new LatLng(mLostLocation.getLatitude(), mLostLocation.getLongitude());
            LatLngBounds.Builder  mapBoundBuilder=new LatLngBounds.Builder();
            LatLngBounds bounds= mapBoundBuilder.include(myLatLng).include(trackLatLng).build();
            // Small bounds do not fit and leave the flag false, so a later fix that widens the
            // bounds still triggers the one-time fit.
            if(Utils.isBoundLargeThan(bounds, 0.005)){
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds,SCALE_BOUND_SPACE);
                mAmap.animateCamera(cameraUpdate);
                mHasScaledAfterLocation=true;
            }
        }
    }
}
