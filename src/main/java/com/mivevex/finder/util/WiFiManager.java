/*
 * Lazily creates one shared wrapper around the system Wi-Fi service; startScan refreshes a list
 * with the SSID of the current connection, quotes stripped. Get the instance with shareWifiMgr and
 * call startScan before getWifiList.
 */
package com.mivevex.finder.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

public class WiFiManager {

    private static WiFiManager mWifiManager = null;
    private WifiManager mSysWifiMgr = null;
    private List<String> mWifiList;
    private WifiInfo mWifiInfo;


    private WiFiManager(Context context) {
        mSysWifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        mWifiList = new ArrayList<String>(2);
    }


    /**
     * Synchronized so concurrent first calls build only one instance; the context passed on later
     * calls is ignored.
     */
    public synchronized static WiFiManager shareWifiMgr(Context appCtx) {
        if (mWifiManager == null) {
            mWifiManager = new WiFiManager(appCtx);
        }
        return mWifiManager;
    }


    public void startScan() {
        if (mSysWifiMgr != null) {
            // No real scan happens: the list is cleared and then holds at most the current
            // connection's SSID.
            mWifiList.clear();
            mWifiInfo = mSysWifiMgr.getConnectionInfo();
            String strSsid = mWifiInfo.getSSID();
            String strReslt = strSsid == null ? null : strSsid.replace("\"", "");
            if (strReslt != null) {
                mWifiList.add(strReslt);
            }
        }
    }

    public List<String> getWifiList() {
        // Returns the live list, so later startScan calls change what the caller holds.
        return mWifiList;
    }
 }
