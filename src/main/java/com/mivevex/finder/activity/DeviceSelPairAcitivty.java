/*
 * Lets the user choose which kind of device to pair. One row opens PrepareScanActivity and the
 * other opens PrepareScanLockActivity. Either way this chooser finishes right after starting the
 * next screen, so Back does not return to it.
 */
package com.mivevex.finder.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mivevex.finder.R;
import com.mivevex.finder.util.TrackLog;

public class DeviceSelPairAcitivty extends AppBaseActivity {
    private static final String LOG_TAG ="DeviceSelPairAcitivty";

    @Override
    protected void onCreate(Bundle bundle){
        super.onCreate(bundle);
        this.setContentView(R.layout.active_device_sel);
        // The track row leads to the plain scan preparation screen; the lock row below leads to
        // the lock variant.
        this.findViewById(R.id.trackDeviceRly).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(DeviceSelPairAcitivty.this, PrepareScanActivity.class);
                DeviceSelPairAcitivty.this.startActivity(intent);
                DeviceSelPairAcitivty.this.finish();
            }
        });
        this.findViewById(R.id.lockImageDeviceRly).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(DeviceSelPairAcitivty.this, PrepareScanLockActivity.class);
                DeviceSelPairAcitivty.this.startActivity(intent);
                DeviceSelPairAcitivty.this.finish();
            }
        });
        TrackLog.i(LOG_TAG, "PrepareScanActivity oncreate complete");
    }



}
