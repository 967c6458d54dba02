package com.mivevex.finder.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.mivevex.finder.R;
import com.mivevex.finder.model.TrackR;
import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.util.CsstSHImageData;

/**
 * 编辑标签类型设备：名称、类型(0..7)与图片，其余与锁的编辑界面相同
 */
public class TrackREditActivity extends LockerEditAcitvity implements AdapterView.OnItemSelectedListener {

    private int mSelectedType = TrackR.DEF_TRACK_TYPE_INDEX;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parent finishes without a layout when the address is missing.
        if (mTrack == null) {
            return;
        }
        mSelectedType = mTrack.getTrackType();
        Spinner typeSpinner = (Spinner) findViewById(R.id.device_type_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.default_type_names, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);
        typeSpinner.setSelection(mSelectedType);
        typeSpinner.setOnItemSelectedListener(this);
    }

    @Override
    protected int getEditLayoutId() {
        return R.layout.activity_track_edit;
    }

    @Override
    protected TrackR.TrackRDeviceType getNewDeviceType() {
        return TrackR.TrackRDeviceType.E_DEVICE_TRACK_DEVICE;
    }

    @Override
    protected void setTrackTypeBeforeSave() {
        // An existing tag keeps its picture: the new type is stored with the same picture ID.
        if (!mNewTrack && mSelectedType != mTrack.getTrackType()) {
            PrefsManager.singleInstance(this).saveTrackPicChg(mTrack.getMacAddress(), mTrack.getPicID(), mSelectedType);
        }
        mTrack.setTrackType(mSelectedType);
        // A new tag keeps the moving settings read from it while pairing.
        if (mNewTrack && mBluetoothLeService != null) {
            mTrack.setMovingAlertCfg(mBluetoothLeService.getAddingDeviceMovingAlertCfg());
            mTrack.setMovingRecordCfg(mBluetoothLeService.getAddingDeviceMovingRcdCfg());
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        mSelectedType = position;
        // The default picture follows the type while no own picture is chosen or stored.
        CsstSHImageData imgDataMgr = CsstSHImageData.shareInstance();
        if (!imgDataMgr.getCropTempFile().exists()
                && (mNewTrack || imgDataMgr.getIconImageUri(mTrack.getPicFileName()) == null)) {
            TrackR typeTrack = new TrackR(TrackR.TrackRDeviceType.E_DEVICE_TRACK_DEVICE);
            typeTrack.setTrackType(position);
            mImageView.setImageResource(typeTrack.getDefaultTrackDrawID());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
