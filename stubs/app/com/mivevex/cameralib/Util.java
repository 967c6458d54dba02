// Stand-in for the maker's camera library (not served): it keeps only the application context.
package com.mivevex.cameralib;

import android.content.Context;

public class Util {
    private static Context sAppContext = null;

    public static void initialize(Context context) {
        sAppContext = context.getApplicationContext();
    }
}
