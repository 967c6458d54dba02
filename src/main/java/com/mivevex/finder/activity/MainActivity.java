/*
 * Runs the app's main screen: a three-page ViewPager (track list, location map, profile/settings)
 * kept in step with a bottom navigation bar, with the action bar title and add button following
 * the current page. onCreate builds nothing and finishes unless PrefsManager reports a valid login
 * and a non-null track id set, and onResume repeats the login check. Swipes and tab taps both end
 * in SectionsPagerAdapter.onItemSelected, which tells the old and new page fragments that
 * implement MainEvtListener that they lost or gained the selection. Google Play services
 * availability is checked at startup and again when the map page is built, where it picks the map
 * fragment.
 */
package com.mivevex.finder.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import com.mivevex.finder.R;
import com.mivevex.finder.fragment.AmapMapListFragment;
import com.mivevex.finder.fragment.GoogleMapListFragment;
import com.mivevex.finder.fragment.TrackRListFragment;
import com.mivevex.finder.fragment.UserProfileFragment;
import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.util.TrackLog;
import com.mivevex.finder.util.Utils;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationAdapter;
import com.baidu.android.pushservice.PushManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Set;

public class MainActivity extends AppBaseActivity
        implements ViewPager.OnPageChangeListener, AHBottomNavigation.OnTabSelectedListener {
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Request code handed to the Play services error dialog in both availability checks.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;
    private AHBottomNavigation mBottomNavigationItemView;
    private static final String LOG_TAG = "MainActivity";

    /**
     * Page fragments implement this to learn when their page stops or starts being the selected
     * one; it is called only from SectionsPagerAdapter.onItemSelected.
     */
    public interface MainEvtListener {
        public void OnPageTabSelected(boolean bSelected);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        PrefsManager prefMgr = PrefsManager.singleInstance(this);
        // Without a valid login the activity calls super.onCreate and finishes at once, so no
        // views, adapter or listeners are set up.
        if (!prefMgr.validUserLog()){
            TrackLog.e(LOG_TAG, "User not login in, now quit.");
            super.onCreate(savedInstanceState);
            finish();
        }else {

            // A missing adapter only shows a toast; startup carries on.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                Utils.toastShowLong(this, "iTrack app found you phone that not support bluetooth4.0, now quit.");
            }

            // Push registration gets the application context, which lives as long as the app
            // rather than this activity.
            PushManager.startWork(getApplicationContext(),
                    0, "YOUR_BAIDU_PUSH_API_KEY");

            // The ids are not used further here; only a null set counts as failure and ends the
            // activity.
            Set<String> trackIds = prefMgr.getTrackIds();

            if (trackIds == null) {
                Utils.showShortToast(this, "Unknown error");
                finish();
            } else {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_main);

                // The action bar can be absent, hence the null check before turning off its up
                // arrow.
                ActionBar ab = getSupportActionBar();
                if (ab != null) {
                    ab.setDisplayHomeAsUpEnabled(false);
                }

                mViewPager = (ViewPager) findViewById(R.id.view_pager);

                mBottomNavigationItemView = (AHBottomNavigation) findViewById(R.id.bottom_nav);
                // Tabs come from the bottom_nav menu resource; tab index and page index are passed
                // across unchanged, so the menu order must match pager positions 0 to 2.
                AHBottomNavigationAdapter navigationAdapter = new AHBottomNavigationAdapter(this, R.menu.bottom_nav);
                navigationAdapter.setupWithBottomNavigation(mBottomNavigationItemView);

                mBottomNavigationItemView.setAccentColor(Color.parseColor("#008080"));

                mBottomNavigationItemView.setTitleState(AHBottomNavigation.TitleState.ALWAYS_HIDE);

                mBottomNavigationItemView.setOnTabSelectedListener(this);

                // Create the adapter that will return a fragment for each of the three
                // primary sections of the activity.
                mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

                // Set up the ViewPager with the sections adapter.
                mViewPager.setAdapter(mSectionsPagerAdapter);
                // The pager does not report its first page through onPageSelected, so page 0's
                // title is set here by hand.
                mViewPager.addOnPageChangeListener(this);
                setTitle(mSectionsPagerAdapter.getPageTitle(0));

                // Here the result only decides whether to show a dialog or log; the map choice is
                // made separately in getItem.
                GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
                int rc;
                if (googleAPI != null) {
                    rc = googleAPI.isGooglePlayServicesAvailable(this);
                    if (rc != ConnectionResult.SUCCESS) {
                        // The resolution dialog appears only when the error is user-resolvable and
                        // Utils.isZh is false; otherwise the failure is only logged.
                        if (!Utils.isZh(this) && googleAPI.isUserResolvableError(rc)) {
                            googleAPI.getErrorDialog(this, rc, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                            TrackLog.e(LOG_TAG, "GoogleApiAvailability.isGooglePlayServicesAvailable hint" + rc);
                        }
                        TrackLog.e(LOG_TAG, "GoogleApiAvailability.isGooglePlayServicesAvailable is failed" + rc);
                    } else {
                        TrackLog.i(LOG_TAG, "GoogleApiAvailability.isGooglePlayServicesAvailable success");
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        // The login is checked every time the activity comes back to the foreground; if it is no
        // longer valid, LoginActivity is started and this activity finishes.
        super.onResume();
        PrefsManager prefMgr = PrefsManager.singleInstance(this);
        if (!prefMgr.validUserLog()){
            startActivity(new Intent(this, LoginActivity.class));
            TrackLog.e(LOG_TAG, "User not login in, now quit.");
            finish();
        }
    }

    /**
     * Creates each page's fragment once, keeps it in a field, and forwards selection changes to
     * the fragments.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        private TrackRListFragment mTrackRListFragment;
        private Fragment mTrackLocationFragment;
        private UserProfileFragment mUserProfileFragment;

        /**
         * Starts null, because mTrackRListFragment is still null when this initializer runs; the
         * first onItemSelected therefore notifies only the new page.
         */
        private Fragment mLastSelectedFragement = mTrackRListFragment;

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Example: moving from page 0 to page 2 sends OnPageTabSelected(false) to the list
         * fragment and true to the profile fragment, then remembers the profile fragment for the
         * next change.
         */
        public Fragment onItemSelected(int nPosition) {
            if (mLastSelectedFragement != null && mLastSelectedFragement instanceof MainEvtListener) {
                ((MainEvtListener) mLastSelectedFragement).OnPageTabSelected(false);
            }

            // instantiateItem returns the fragment the FragmentManager already holds for this
            // position, also after recreation, and calls getItem only when there is none.
            final Fragment newSelectedFrg = (Fragment) instantiateItem(mViewPager, nPosition);
            if (newSelectedFrg != null && (newSelectedFrg instanceof MainEvtListener)) {
                ((MainEvtListener) newSelectedFrg).OnPageTabSelected(true);
            }

            mLastSelectedFragement = newSelectedFrg;

            return newSelectedFrg;
        }

        /**
         * FragmentPagerAdapter calls this only when the FragmentManager has no fragment for the
         * position; the field caches make repeated calls return the same instance.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment frg;
            switch (position) {
                case 0:
                    if (mTrackRListFragment == null) {
                        mTrackRListFragment = TrackRListFragment.newInstance();
                    }
                    frg = mTrackRListFragment;
                    break;
                case 1:
                    if (mTrackLocationFragment == null) {
                        // Use Google Maps when Play services are available, otherwise fall back to AMap
                        boolean isGoogleAPIAvaliable = false;
                        GoogleApiAvailability googleAPI;

                        googleAPI = GoogleApiAvailability.getInstance();
                        int rc;
                        if (googleAPI != null) {
                            rc = googleAPI.isGooglePlayServicesAvailable(MainActivity.this);
                            // The same check as in onCreate, repeated so the choice below reflects
                            // availability when the map page is first built; it is made once and
                            // kept in mTrackLocationFragment.
                            if (rc != ConnectionResult.SUCCESS) {
                                if (!Utils.isZh(MainActivity.this) && googleAPI.isUserResolvableError(rc)) {
                                    googleAPI.getErrorDialog(MainActivity.this, rc, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                                    TrackLog.e(LOG_TAG, "GoogleApiAvailability.isGooglePlayServicesAvailable hint" + rc);
                                }
                                TrackLog.e(LOG_TAG, "GoogleApiAvailability.isGooglePlayServicesAvailable is failed" + rc);
                            } else {
                                isGoogleAPIAvaliable = true;
                                TrackLog.i(LOG_TAG, "GoogleApiAvailability.isGooglePlayServicesAvailable success");
                            }
                        }


                        if (isGoogleAPIAvaliable) {
                            mTrackLocationFragment = GoogleMapListFragment.newInstance();
                        } else {
                            mTrackLocationFragment = AmapMapListFragment.newInstance();
                        }
                    }

                    frg = mTrackLocationFragment;
                    break;
                case 2:
                    if (mUserProfileFragment == null) {
                        mUserProfileFragment = UserProfileFragment.newInstance();
                    }

                    frg = mUserProfileFragment;
                    break;
                // Unreachable for pager positions while getCount returns 3.
                default:
                    frg = null;
            }

            return frg;
        }

        @Override
        public int getCount() {
            // Must match the cases in getItem and getPageTitle and the number of bottom_nav tabs.
            return 3;
        }

        /**
         * These titles become the activity title on each page change.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String title;
            switch (position) {
                case 0:
                    title = getString(R.string.my_track_list);
                    break;
                case 1:
                    title = getString(R.string.loc);
                    break;
                case 2:
                    title = getString(R.string.setting);
                    break;
                default:
                    title = null;
                    break;
            }

            return title;
        }
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        // Keeps the bottom bar on the swiped-to tab; invalidateOptionsMenu re-runs
        // onPrepareOptionsMenu so the add button follows the page.
        mBottomNavigationItemView.setCurrentItem(position);
        invalidateOptionsMenu();
        MainActivity.this.setTitle(mSectionsPagerAdapter.getPageTitle(position));
        mSectionsPagerAdapter.onItemSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * setCurrentItem reports onPageSelected, and so onItemSelected, only when the page changes;
     * tapping the tab already shown (wasSelected true) leaves the page unchanged, so
     * onItemSelected is called directly.
     */
    @Override
    public boolean onTabSelected(int position, boolean wasSelected) {
        mViewPager.setCurrentItem(position);
        invalidateOptionsMenu();
        MainActivity.this.setTitle(mSectionsPagerAdapter.getPageTitle(position));
        if (wasSelected) {
            mSectionsPagerAdapter.onItemSelected(position);
        }
        // Returning true lets the bar mark the tapped tab as selected.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The add action, item 0 of menu_add, is shown only on the track list page.
        if (mViewPager.getCurrentItem() == 2 || mViewPager.getCurrentItem() == 1) {
            menu.getItem(0).setVisible(false);
        } else {
            menu.getItem(0).setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        int id = item.getItemId();

        // The fragment for the current page is the one the pager shows, also after the activity was
        // recreated and the fragment manager restored it.
        if (id == R.id.menu_add) {
            // Get the fragment of the current page
            Fragment currentFragment = (Fragment) mSectionsPagerAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
            // On any other page the tap does nothing, but it is still reported as handled.
            if (currentFragment instanceof TrackRListFragment) {
                ((TrackRListFragment) currentFragment).onAddClick();
            }
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

}
