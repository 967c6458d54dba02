/*
 * Builds the home list from the device addresses kept in PrefsManager. For each address a row
 * reads the stored device record, its picture, its live link status from the Bluetooth service
 * held by the application, and its last lost time and place. updateData reloads the addresses and
 * redraws. Status and details are read fresh on every bind, so a redraw is enough to show a
 * changed state.
 */
package com.mivevex.finder.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevex.finder.R;
import com.mivevex.finder.TrackRApplication;
import com.mivevex.finder.model.TrackR;
import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.service.BluetoothLeService;
import com.mivevex.finder.service.TIBLEPerperal;
import com.mivevex.finder.util.CsstSHImageData;
import com.mivevex.finder.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Rows of the home device list, one per stored device; an item is the device's MAC address.
 */
public class TrackRListAdapter extends BaseAdapter {

    private Context mContext;
    private PrefsManager mPrefsManager;
    /**
     * Sorted copy of the stored addresses; a row's position indexes into this list.
     */
    private List<String> mTrackIds = new ArrayList<String>();

    public TrackRListAdapter(Context context, PrefsManager prefsManager) {
        mContext = context;
        mPrefsManager = prefsManager;
        loadTrackIds();
    }

    private void loadTrackIds() {
        mTrackIds = new ArrayList<String>(mPrefsManager.getTrackIds());
        // The ids come from a set; sorted, the rows keep their places between updates.
        Collections.sort(mTrackIds);
    }

    public void updateData() {
        // Call this after devices are added or removed; until it runs, the row count stays at the
        // old list.
        loadTrackIds();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mTrackIds.size();
    }

    @Override
    public Object getItem(int position) {
        return mTrackIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_track_list, parent, false);
        }
        String address = mTrackIds.get(position);
        TrackR track = mPrefsManager.getTrack(address);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.trackListImage);
        TextView nameView = (TextView) convertView.findViewById(R.id.trackListName);
        TextView statusView = (TextView) convertView.findViewById(R.id.trackListStatus);
        TextView detailView = (TextView) convertView.findViewById(R.id.trackListDetail);

        nameView.setText(track.getTrackName());

        // A picture chosen for this device, looked up by its file name in the image cache, takes
        // priority over the device's default drawable.
        Bitmap bitmap = CsstSHImageData.shareInstance().getIconBitmap(mPrefsManager.getPicFileName(address));
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(track.getDefaultTrackDrawID());
        }

        // Without the service, status 3 (disconnected) is shown.
        int nTrackStatus = TIBLEPerperal.EUser_Track_Disconnected;
        // The service is fetched on each bind and checked for null, so rows still draw while the
        // application holds no service.
        BluetoothLeService service = ((TrackRApplication) mContext.getApplicationContext()).getBluetootLeService();
        if (service != null) {
            nTrackStatus = service.getTrackStatus(address);
        }
        statusView.setText(Utils.getTrackStatusText(mContext, nTrackStatus));
        // Connected and connecting show in green; every other status shows in red.
        statusView.setTextColor(nTrackStatus == TIBLEPerperal.EUser_Track_Connected || nTrackStatus == TIBLEPerperal.EUser_Track_Connecting ? Color.GREEN : Color.RED);

        // The last time and place the device was seen, unless it is connected or connecting.
        String strDetail = "";
        long lostTime = mPrefsManager.getLastLostTime(address);
        // For example, a disconnected device with a stored lost time shows the lost_at text with
        // that time, then the stored address on a second line if it is not empty. With
        // INVALID_TIME the detail stays empty.
        if (nTrackStatus != TIBLEPerperal.EUser_Track_Connected && nTrackStatus != TIBLEPerperal.EUser_Track_Connecting && lostTime != PrefsManager.INVALID_TIME) {
            strDetail = mContext.getString(R.string.lost_at, Utils.convertTimeStampToLiteral(lostTime));
            String strAddress = mPrefsManager.getLastLostAddress(address);
            if (strAddress != null && !strAddress.equals("")) {
                strDetail = strDetail + "\n" + strAddress;
            }
        }
        detailView.setText(strDetail);
        return convertView;
    }
}
