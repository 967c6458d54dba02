package com.mivevex.finder.activity;

import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mivevex.finder.R;
import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.util.TrackLog;
import com.mivevex.finder.util.WiFiManager;

import java.util.List;

/**
 * Wi-Fi safe zone: the switch turns it on or off, and the current Wi-Fi network can be marked as
 * home, office or other. No left-behind alarm sounds while the phone is on a marked network.
 */
public class SafeZonewifiActivity extends AppBaseActivity implements CompoundButton.OnCheckedChangeListener {

    private static final String LOG_TAG = "SafeZonewifiActivity";

    private PrefsManager mPrefsManager;
    private String mCurrentSsid = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe_zone_wifi);
        setTitle(R.string.settings_safe_zone_title);
        mPrefsManager = PrefsManager.singleInstance(this);

        WiFiManager wifiManager = WiFiManager.shareWifiMgr(getApplicationContext());
        wifiManager.startScan();
        List<String> wifiList = wifiManager.getWifiList();
        // Without a connection the system reports the placeholder "<unknown ssid>".
        if (!wifiList.isEmpty() && !WifiManager.UNKNOWN_SSID.equals(wifiList.get(0))) {
            mCurrentSsid = wifiList.get(0);
        }

        TextView ssidText = (TextView) findViewById(R.id.safeZoneSsidText);
        if (mCurrentSsid != null) {
            ssidText.setText(getString(R.string.settings_safe_zone_current, mCurrentSsid));
        } else {
            ssidText.setText(R.string.settings_safe_zone_no_wifi);
        }

        initCheckBox(R.id.safeZoneSwitch, mPrefsManager.getSafeZoneEnable(), true);
        initCheckBox(R.id.safeZoneHome, mPrefsManager.getHomeWifiSsid().contains(mCurrentSsid), mCurrentSsid != null);
        initCheckBox(R.id.safeZoneOffice, mPrefsManager.getOfficeSsid().contains(mCurrentSsid), mCurrentSsid != null);
        initCheckBox(R.id.safeZoneOther, mPrefsManager.getOtherSsid().contains(mCurrentSsid), mCurrentSsid != null);
        TrackLog.i(LOG_TAG, "onCreate complete, current wifi " + mCurrentSsid);
    }

    private void initCheckBox(int id, boolean checked, boolean enabled) {
        CheckBox checkBox = (CheckBox) findViewById(id);
        checkBox.setChecked(checked);
        checkBox.setEnabled(enabled);
        // Set after the initial state, so loading it saves nothing.
        checkBox.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.safeZoneSwitch:
                mPrefsManager.saveSafeZoneEnable(isChecked);
                break;
            case R.id.safeZoneHome:
                mPrefsManager.saveHomeWifiSsid(mCurrentSsid, isChecked);
                break;
            case R.id.safeZoneOffice:
                mPrefsManager.saveOfficeSsid(mCurrentSsid, isChecked);
                break;
            case R.id.safeZoneOther:
                mPrefsManager.saveOtherSsid(mCurrentSsid, isChecked);
                break;
            default:
                break;
        }
    }
}
