/*
 * A map tab shows the last stored position of each tracked device as a map marker, adds the
 * phone's own fix, and moves the camera to fit them. Marks are read from PrefsManager by
 * getMarkOption, drawn by addTracks2AmapMap and framed by reloadAmapMarks. Turning my-location on
 * or off, driven by tab selection and the pause/resume lifecycle, leads the map to call
 * activate/deactivate, which start and stop an AMapLocationClient. Each valid fix reaches
 * onMyLocationChange, which stamps the phone position onto trackers the bound BluetoothLeService
 * reports connected, then redraws.
 */
package com.mivevex.finder.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.mivevex.finder.R;
import com.mivevex.finder.activity.MainActivity;
import com.mivevex.finder.model.TrackR;
import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.service.BluetoothLeService;
import com.mivevex.finder.util.TrackLog;
import com.mivevex.finder.util.Utils;
import com.mivevex.finder.util.wheelview.AppBackgroundRecord;

import java.util.ArrayList;
import java.util.Set;

public class AmapMapListFragment extends Fragment implements  AMap.OnMyLocationChangeListener, AMapLocationListener, AMap.OnMapLoadedListener, MainActivity.MainEvtListener, LocationSource  {

    final private static String LOG_TAG = "AmapMapListFragment" ;

    /**
     * Zoom level used when the camera centres on a single mark instead of fitting bounds.
     */
    private static final int MAP_SCALE_FACTOR = 15 ;

    private AMap mAmap ;
    private MapView mAmapView ;

    private PrefsManager mPrefsMgr ;

    /**
     * Device marks come first, in the order PrefsManager returns IDs; the phone's own mark, if
     * any, is appended last and never gets a map Marker.
     */
    ArrayList<MarkOption> mMarksList ;


    /**
     * Bound in onCreateView and unbound in onDestroy; until the service connects
     * mBluetoothLeService is null, and onMyLocationChange then skips writing positions for every
     * tracker.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder)iBinder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null ;
        }
    };

    private BluetoothLeService mBluetoothLeService ;

    /**
     * Remembered so onResume can restore location only for the tab currently shown.
     */
    private boolean mTabSelected = false ;


    private LocationSource.OnLocationChangedListener mListener;
    AMapLocationClient mlocationClient;
    AMapLocationClientOption mLocationOption;
    private static final int MAX_LOCATION_TIMES = 10 ;


    public static AmapMapListFragment newInstance() {
        AmapMapListFragment fragment = new AmapMapListFragment() ;
        return fragment ;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null)
        {
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.activity_amap_mark, container, false);

        mPrefsMgr = PrefsManager.singleInstance(getContext()) ;
        mMarksList = new ArrayList<MarkOption>();
        // 获取地图控件引用
        mAmapView = (MapView) view.findViewById(R.id.map);
        // 显示地图，必须重写该方法
        mAmapView.onCreate(savedInstanceState);
        // 获取AMap对象以控制地图
        mAmap = mAmapView.getMap();

        // The fragment is its own LocationSource, so the fixes the map displays come from the
        // client built in activate.
        mAmap.setOnMapLoadedListener(this) ;
        mAmap.setLocationSource(this);// 设置定位监听
        mAmap.setOnMyLocationChangeListener(this);

        // 设置有定位按钮
        mAmap.getUiSettings().setMyLocationButtonEnabled(true);

        Intent bindIntent = new Intent(getContext(), BluetoothLeService.class);
        getContext().bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        return view;
    }


    @Override
    public void onStart()
    {
        super.onStart();

        // Paired with popForeground in onStop so each foreground push is matched by one pop.
        AppBackgroundRecord.shareInstance(getContext()).pushForeground(getContext());

    }

    @Override
    public void onStop()
    {
        super.onStop();
        AppBackgroundRecord.shareInstance(getContext()).popForeground(getContext());

    }

    /**
     *  主界面切换到地图列表界面
     * @param bSelected
     */
    @Override
    public void OnPageTabSelected(boolean bSelected) {
        // Stored before acting so a later onResume restores the same on/off state.
        mTabSelected = bSelected ;
        if(bSelected)
        {
            // Marks are rebuilt from preferences each time the tab is shown, so positions saved
            // while it was hidden appear.
            reloadAmapMarks();

            mAmap.setMyLocationEnabled(true);// 设置为true表示启动显示定位蓝点，false表示隐藏定位蓝点并不进行定位，默认是false。

            TrackLog.i(LOG_TAG, "OnPageTabSelected setMyLocationEnabled true") ;


        }
        else
        {
            mAmap.setMyLocationEnabled(false);// 设置为true表示启动显示定位蓝点，false表示隐藏定位蓝点并不进行定位，默认是false。

            TrackLog.i(LOG_TAG, "OnPageTabSelected setMyLocationEnabled false") ;
        }
    }

    /**
     * 方法必须重写
     */
    @Override
    public void onResume() {
        super.onResume();

        // Location runs again only when this tab is the one shown.
        mAmap.setMyLocationEnabled(mTabSelected);// 设置为true表示启动显示定位蓝点，false表示隐藏定位蓝点并不进行定位，默认是false。
        TrackLog.i(LOG_TAG, "onResume setMyLocationEnabled " + mTabSelected) ;

        mAmapView.onResume();
    }
    /**
     * 方法必须重写
     */
    @Override
    public void onPause() {
        super.onPause();
        // Location is turned off on every pause whatever the tab state; onResume turns it back on
        // only if mTabSelected.
        mAmapView.onPause();

        mAmap.setMyLocationEnabled(false);// 设置为true表示启动显示定位蓝点，false表示隐藏定位蓝点并不进行定位，默认是false。
        TrackLog.i(LOG_TAG, "onResume setMyLocationEnabled false") ;

    }

    /**
     * 定位激活的时候触发
     *
     * @param listener
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        // The listener is replaced on every call, but a client is built only when none exists, so
        // repeated activation never starts a second client.
        mListener = listener;
        if (mlocationClient == null)
        {
            mlocationClient = new AMapLocationClient(getContext());
            mlocationClient.setLocationListener(this);
            mLocationOption = new AMapLocationClientOption();
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);         //设置定位模式

            mlocationClient.setLocationOption(mLocationOption);
            mlocationClient.startLocation();

            TrackLog.i(LOG_TAG, "Amap list fragement active location") ;

        }
    }


    @Override
    public void onLocationChanged(AMapLocation amaplocation) {
        // Invalid fixes are dropped here, and none are forwarded after deactivate has nulled
        // mListener.
        if (Utils.isLocationValid(amaplocation) && (mListener != null)) {
            mListener.onLocationChanged(amaplocation);// 显示系统小蓝点
        }
    }

    /**
     * 停止定位
     */
    @Override
    public void deactivate() {
        // Everything is nulled so the next activate builds a fresh client with the high-accuracy
        // option.
        mListener = null;
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
            TrackLog.i(LOG_TAG, "Amap list fragement deactivate location") ;

        }
        mlocationClient = null;
        mLocationOption = null;
    }

    /**
     * 方法必须重写
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mAmapView.onSaveInstanceState(outState);
    }

    /**
     * 方法必须重写
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        getActivity().unbindService(mServiceConnection);

        // Location is disabled and the source detached before the MapView is destroyed, so the map
        // stops calling back into this fragment.
        mAmap.setMyLocationEnabled(false);// 设置为true表示启动显示定位蓝点，false表示隐藏定位蓝点并不进行定位，默认是false。
        mAmap.setLocationSource(null);
        mAmapView.onDestroy();
    }


    @Override
    public void onMapLoaded() {

    }

    /**
     * Padding in pixels kept between the fitted bounds and the map edges.
     */
    private static final int MAP_SCALE_PADING = 60 ;
    /**
     * With two or more marks the camera fits their bounds, but only when getAmapBounds returns
     * bounds and Utils.isBoundLargeThan accepts them with 0.005; otherwise it zooms to level 15 on
     * the first mark. Example: one tracker and the phone at the same spot give two marks,
     * getAmapBounds returns null, so the camera centres on the tracker. An empty list leaves the
     * camera unchanged.
     */
    private void reloadAmapMarks(){
        clearMarks() ;
        addTracks2AmapMap() ;

        LatLngBounds latLngBounds = null ;
        if(mMarksList.size() >= 2 )
        {
            latLngBounds = getAmapBounds() ;
        }
        if(latLngBounds != null && Utils.isBoundLargeThan(latLngBounds, 0.005)) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, MAP_SCALE_PADING);
            mAmap.animateCamera(cameraUpdate) ;
        } else if(mMarksList.size() >= 1) {
            MarkOption markOptions = mMarksList.get(0) ;
            if(markOptions != null) {
                // The first entry is a device mark when any exists; only with no stored devices is
                // it the phone mark.
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(markOptions.mMarkLocation.getLatitude(), markOptions.mMarkLocation.getLongitude()), MAP_SCALE_FACTOR);
                mAmap.animateCamera(cameraUpdate);
            }
        }
    }

    /**
     * Each drawn Marker is removed from the map before the list is cleared; the phone mark has no
     * Marker and is skipped by the null check.
     */
    private void clearMarks()
    {
        if(mMarksList != null)
        {
            for(MarkOption markOption : mMarksList) {
                if(markOption.mAmapMark != null) {
                    markOption.mAmapMark.remove();
                    markOption.mAmapMark = null ;
                }
            }

            mMarksList.clear();
        }
    }


    @Override
    public void onMyLocationChange(Location location) {
         // Invalid fixes leave mLastLocation and preferences unchanged.
         if(Utils.isLocationValid(location))
         {
             mLastLocation = location ;

             TrackLog.i(LOG_TAG, String.format("amap map on loation get the location: log:%f, lat:%f", location.getLongitude(), location.getLatitude())) ;

             // Every connected tracker is treated as lying at the phone's position: its stored
             // last-lost record is overwritten with the current time and phone coordinates when
             // Utils.isPositionSimlar judges it different at 1e-07, which also forces a redraw
             // below.
             Set<String> allTrackIDs = mPrefsMgr.getTrackIds();

             for(String trkId : allTrackIDs)
             {
                 if(mBluetoothLeService != null && mBluetoothLeService.isTrackConnected(trkId)) {
                     Location lastLocationFromServer = mPrefsMgr.getLastLostLocation(trkId);
                     if (!Utils.isPositionSimlar(location, lastLocationFromServer, 1e-07)) {
                         mPrefsMgr.saveLastLostInfo(trkId, System.currentTimeMillis(), location.getLongitude(), location.getLatitude(), null);
                         mHasScanleAfterLocation = false ;
                     }
                 }
             }

             // The flag starts false, so the first valid fix redraws once; later fixes redraw only
             // after a tracker position was rewritten above.
             if(!mHasScanleAfterLocation)
             {
                 // 距离变化的时候重新定位
                 reloadAmapMarks();

                 mHasScanleAfterLocation = true ;
             }
         }


    }


    private Location mLastLocation = null ;

    /**
     * Bounds include every mark, but each mark is compared only with the one before it at 1e-05.
     * If every consecutive pair is similar, null is returned and the caller zooms on a single mark
     * instead. Example: marks A, B, C where A≈B and B≈C give null.
     */
    private LatLngBounds getAmapBounds(){//根据自己需求返回LatLngBounds
        LatLngBounds ret ;

        if(mMarksList.size() < 2)
        {
            ret = null ;
        }
        else {
            ret = null;
            boolean bAddressSimlar = true;
            LatLngBounds.Builder builder = null;
            Location lastLoc = null;
            for (int i = 0; i < mMarksList.size(); i++) {
                LatLng latLng = new LatLng(mMarksList.get(i).mMarkLocation.getLatitude(), mMarksList.get(i).mMarkLocation.getLongitude());
                if (builder == null) {
                    builder = new LatLngBounds.Builder().include(latLng);
                    lastLoc = mMarksList.get(i).mMarkLocation;
                } else {
                    builder = builder.include(latLng);

                    if (!Utils.isPositionSimlar(lastLoc, mMarksList.get(i).mMarkLocation, 1e-05)) {
                        bAddressSimlar = false;
                    }
                    lastLoc = mMarksList.get(i).mMarkLocation;
                }
            }


            if (!bAddressSimlar) {
                // 不是一个地址，设置地图显示
                ret = builder.build();
            }
        }
        return ret ;
    }


    /**
     * Marks are collected first and drawn in a second loop; the phone mark is appended after
     * drawing, so it joins camera fitting but gets no Marker, the map's location dot standing for
     * it.
     */
    private void addTracks2AmapMap()
    {

        Set<String> allTrackIDs = mPrefsMgr.getTrackIds();
        for(String trackID : allTrackIDs)
        {

            MarkOption markOptions = getMarkOption(trackID) ;
            if(markOptions != null)
            {
                mMarksList.add(markOptions) ;
            }
        }

        // 全部插入完成一次绘制出来
        for(MarkOption markOption : mMarksList)
        {
            if(markOption != null) {
                MarkerOptions markerOptions = createAmapTrackMarker(markOption);
                markOption.mAmapMark = mAmap.addMarker(markerOptions);
            }
        }

        // mLastLocation is set only by onMyLocationChange, so before the first valid fix only
        // device marks exist.
        if(mLastLocation != null)
        {
            MarkOption phoneMark = new MarkOption() ;
            phoneMark.mMarkLocation = mLastLocation ;

            mMarksList.add(phoneMark) ;
        }

    }


    /**
     * The icon depends on the device type stored for the mark's ID: lock devices get ilockpro,
     * every other type itrackpro.
     */
    private MarkerOptions createAmapTrackMarker(MarkOption markOption)
    {
        LatLng latLng = new LatLng(markOption.mMarkLocation.getLatitude(), markOption.mMarkLocation.getLongitude());

        MarkerOptions trackMarker  = new MarkerOptions()
                .title(markOption.mMarkDescribe);

        trackMarker.position(latLng);

        if(mPrefsMgr.getDeviceType(markOption.mMacAddress) == TrackR.TrackRDeviceType.E_DEVICE_LOCK_DEVICE)
        {
            trackMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ilockpro));
        }
        else
        {
            trackMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.itrackpro));

        }

        return trackMarker ;
    }


    /**
     * 获取设备的标记信息，包括位置和描述
     * @param strDevID
     * @return
     */
    MarkOption getMarkOption(String strDevID)
    {
        MarkOption retOption = null ;

        long nLastLostTime = mPrefsMgr.getLastLostTime(strDevID) ;
        long nLastFindTime = mPrefsMgr.getLastTimeFoundByOthers(strDevID) ;

        Location lastLoc = mPrefsMgr.getLastLostLocation(strDevID) ;

        if(lastLoc != null && Utils.isLocationValid(lastLoc) && (nLastLostTime!= PrefsManager.INVALID_TIME || nLastFindTime != PrefsManager.INVALID_TIME) ) {
            String strDesc = "" ;

            String strTrackName = mPrefsMgr.getTrackName(strDevID) ;

            if(PrefsManager.INVALID_TIME != nLastFindTime && nLastFindTime >= nLastLostTime)
            {
                final String strFoundByOther = getString(R.string.found_by_others_at_format) ;
                String strFindTime = Utils.convertTimeStampToLiteral(nLastFindTime) ;
                strDesc = strTrackName + " " + strFoundByOther + "\n" + strFindTime ;
            }
            else if(PrefsManager.INVALID_TIME != nLastLostTime)
            {
                String strLostTime = Utils.convertTimeStampToLiteral(nLastLostTime) ;
                strDesc = strTrackName + "\n" + strLostTime ;
            }
            else
            {
                strDesc = strTrackName ;

            }

            MarkOption option = new MarkOption() ;
            option.mMarkLocation = lastLoc ;
            option.mMarkDescribe = strDesc ;
            option.mMacAddress = strDevID ;


            retOption = option ;
        }


        return retOption;
    }


    /**
     * False means the marks must be rebuilt on the next valid fix; reset whenever a tracker's
     * stored position is rewritten.
     */
    private boolean mHasScanleAfterLocation = false ;


    /**
     * mAmapMark stays null for the phone mark and for device marks until addTracks2AmapMap draws
     * them.
     */
    private class MarkOption
    {
        Location mMarkLocation ;
        String mMarkDescribe ;
        String mMacAddress ;
        Marker mAmapMark ;
    }
}
