/*
 * Shows one location as a green marker on a map at zoom level 16, with a back button and, on the
 * Google map, a standard/satellite switch. The point comes from the launching intent's data Uri
 * via LocUtils.parseLocationUri, and the marker title from its "name" extra; a Uri that yields no
 * location finishes the activity. Play services availability picks both the layout and the map:
 * the Google map is set up later in onMapReady, while the AMap MapView is set up in onCreate and
 * needs lifecycle calls forwarded, which mIsGoogleMap gates. onStart and onStop register the
 * activity as foreground with AppBackgroundRecord.
 */
package com.mivevex.finder.activity;

import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.mivevex.finder.R;
import com.mivevex.finder.util.LocUtils;
import com.mivevex.finder.util.wheelview.AppBackgroundRecord;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;

import info.hoang8f.android.segmented.SegmentedGroup;

public class ManualMarkActivity extends FragmentActivity implements RadioGroup.OnCheckedChangeListener, OnMapReadyCallback, View.OnClickListener {
    /**
     * Zoom level passed to newLatLngZoom on both map types.
     */
    private static final int MAP_SCALE_FACTOR = 16;

    private AMap mAmap;
    private MapView mAmapView;
    private Location mMarkLocatioin;

    private TextView mTitleText;
    private ImageButton mBackBtn;
    private String mMarkName;
    /**
     * Set once in onCreate; decides which map fields are used and whether lifecycle calls go to
     * mAmapView.
     */
    private boolean mIsGoogleMap = false;
    private GoogleMap mGoogleMap; // Null until the Google map is ready.
    private MapFragment mMapFragment;
    SegmentedGroup segMapTypeSW;

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with popForeground in onStop, so the record counts the activity only while it is
        // started.
        AppBackgroundRecord.shareInstance(this).pushForeground(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppBackgroundRecord.shareInstance(this).popForeground(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked once; the back button and title views looked up below must exist in both
        // layouts.
        int playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (playServicesStatus == ConnectionResult.SUCCESS) {
            mIsGoogleMap = true;
            setContentView(R.layout.activity_google_map);

        } else {
            setContentView(R.layout.activity_amap_mark);
        }

        mBackBtn = (ImageButton) findViewById(R.id.mBtnCancel);
        mBackBtn.setOnClickListener(this);

        mTitleText = (TextView) findViewById(R.id.mTVTitle);
        mTitleText.setText(R.string.location);

        Uri markLoc = getIntent().getData();
        mMarkName = getIntent().getStringExtra("name");
        mMarkLocatioin = LocUtils.parseLocationUri(markLoc);

        // Returning here leaves mAmapView null, which onDestroy checks before touching the map.
        if (mMarkLocatioin == null) {
            finish();
            return;
        }

        if (mIsGoogleMap) {
            // The map arrives later in onMapReady; until then mGoogleMap stays null and the map
            // type switch is ignored.
            mMapFragment = ((MapFragment) getFragmentManager().findFragmentById(R.id.googlemap));
            mMapFragment.getMapAsync(this);

            findViewById(R.id.map_button_itrack).setVisibility(View.GONE);
            findViewById(R.id.map_button_phone).setVisibility(View.GONE);

            segMapTypeSW = (SegmentedGroup) this.findViewById(R.id.segmentedMapType);
            segMapTypeSW.setOnCheckedChangeListener(this);
        } else {
            mAmapView = (MapView) findViewById(R.id.map);
            // The saved state must reach MapView.onCreate before getMap is used.
            mAmapView.onCreate(savedInstanceState);

            mAmap = mAmapView.getMap();
            mAmap.setMyLocationEnabled(true);

            LatLng locLat = new LatLng(mMarkLocatioin.getLatitude(), mMarkLocatioin.getLongitude());
            MarkerOptions markOpt = createTrackMarker(locLat);


            mAmap.addMarker(markOpt);
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(locLat, MAP_SCALE_FACTOR);
            mAmap.moveCamera(cameraUpdate);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Registered only on the Google map path, so it acts only on mGoogleMap, once it has arrived.
        if (mGoogleMap == null) {
            return;
        }
        switch (checkedId) {
            case R.id.buttonStandard:
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case R.id.buttonSatellite:
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            default:
                break;
        }
    }

    /**
     * Used only on the AMap path; onMapReady builds the equivalent Google marker itself.
     */
    private MarkerOptions createTrackMarker(LatLng latLng) {
        MarkerOptions markerOptions = new MarkerOptions().title(mMarkName);

        markerOptions.position(latLng);
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));

        return markerOptions;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mBtnCancel:
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the AMap MapView needs the lifecycle forwarded; the Google MapFragment gets its
        // lifecycle as a fragment.
        if (!mIsGoogleMap) {
            mAmapView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!mIsGoogleMap) {
            mAmapView.onPause();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!mIsGoogleMap) {
            mAmapView.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The map is not set up when the location could not be parsed
        if (!mIsGoogleMap && mAmapView != null) {
            // Location display is turned off and the source cleared before the view is destroyed.
            mAmap.setMyLocationEnabled(false);
            mAmap.setLocationSource(null);
            mAmapView.onDestroy();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Guards against a callback when the AMap layout was chosen.
        if (mIsGoogleMap) {
            mGoogleMap = googleMap;

            // Setup mirrors the AMap path: normal map type, own location shown, green marker
            // titled with mMarkName, camera at MAP_SCALE_FACTOR.
            mGoogleMap.setBuildingsEnabled(false);
            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mGoogleMap.setMyLocationEnabled(true);

            com.google.android.gms.maps.model.LatLng locLat = new com.google.android.gms.maps.model.LatLng(
                    mMarkLocatioin.getLatitude(),
                    mMarkLocatioin.getLongitude());

            com.google.android.gms.maps.model.MarkerOptions markOpt = new com.google.android.gms.maps.model.MarkerOptions()
                    .title(mMarkName);
            markOpt.position(locLat);
            markOpt.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory
                    .defaultMarker(com.google.android.gms.maps.model.BitmapDescriptorFactory.HUE_GREEN));


            mGoogleMap.addMarker(markOpt);
            com.google.android.gms.maps.CameraUpdate cameraUpdate =
                    com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(locLat, MAP_SCALE_FACTOR);
            mGoogleMap.moveCamera(cameraUpdate);
        }
    }
}
