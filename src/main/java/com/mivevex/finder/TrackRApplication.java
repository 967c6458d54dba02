/*
 * Keeps process-wide state. It holds a static application context that is set when onCreate runs,
 * and the Bluetooth service instance that screens store and read back through the setter and
 * getter. getAppContext returns null until onCreate has run.
 */
package com.mivevex.finder;

import android.app.Application;
import android.content.Context;

import com.mivevex.cameralib.Util;
import com.mivevex.finder.service.BluetoothLeService;

public class TrackRApplication extends Application {
    public static int CUSTOMER_ID=1;
    public static final int DEF_CUSTOMER_ID=1;
    /**
     * Static, so any code can reach it through getAppContext without holding a reference to this
     * application.
     */
    private static Context mAppContext=null;
    /**
     * Stays null until some component calls setBluetootLeService; AmapActivity closes itself when
     * it reads null here.
     */
    private BluetoothLeService mBluetoothLeService;
    public static boolean mAppFirstRun=false;

    public static Context getAppContext(){
        return mAppContext;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        Util.initialize(this);
        // Stored after Util.initialize, so that call cannot read it through getAppContext.
        mAppContext=getApplicationContext();
    }

    public void setBluetootLeService(BluetoothLeService service){
        mBluetoothLeService=service;
    }

    public BluetoothLeService getBluetootLeService(){
        return this.mBluetoothLeService;
    }
}
