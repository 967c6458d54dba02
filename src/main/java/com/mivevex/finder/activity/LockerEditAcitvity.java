/*
 * Lets the user edit the name and picture of a lock-type device identified by the Bluetooth
 * address in the launching intent, and binds the BLE service for pairing control. onCreate loads
 * the stored TrackR record, or builds a new one when none is stored, and shows its default
 * drawable or a stored custom icon. A picture change goes through a dialog, then the camera or the
 * album, then a crop activity whose output stays in a temporary crop file until saving. Saving
 * checks the name, writes the record through PrefsManager, moves the crop file into the photo
 * store and starts a background thread that syncs bind info and then the picture to the server.
 * Back, home and cancel delete the temporary crop and cancel pairing for an existing track;
 * subclasses change the layout, the new-device type and the saved track type through the three
 * protected hooks.
 */
package com.mivevex.finder.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.mivevex.finder.R;
import com.mivevex.finder.model.TrackR;
import com.mivevex.finder.network.BindCommand;
import com.mivevex.finder.network.UpdateTrackImageCommand;
import com.mivevex.finder.prefs.PrefsManager;
import com.mivevex.finder.service.BluetoothLeService;
import com.mivevex.finder.util.CsstSHImageData;
import com.mivevex.finder.util.TrackLog;
import com.mivevex.finder.util.Utils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 显示为编辑状态的锁类型设备
 */
public class LockerEditAcitvity  extends AppBaseActivity  implements View.OnClickListener{

    /**
     * Request code for the storage and camera permission request; onRequestPermissionsResult
     * checks for it.
     */
    public static final int APP_NEED_CAMERA_RSLT       = 20;

    /**
     * The service connection appends the device's track name to this tag, so log lines written
     * after connecting carry that name.
     */
    private String LOG_TAG = "TrackREditActivity.";
    
    /**
     * Intent extra keys read in onCreate: device MAC address, whether the device is being added
     * for the first time, and its password.
     */
    public static final String BLUETOOTH_ADDRESS_BUNDLE_KEY = "bluetooth_address_key";
    public static final String EXTRA_EDIT_NEW_TRACK = "bluetooth_edit_new";
    public static final String BLUETOOTH_PASSWORD_BUNDLE = "bluetooth_passowrd";

    public static final int     REQUEST_CODE_PICK_PICTURE = 1;
    public static final int     REQUEST_CODE_CHOOSE_PICTURE = 2;
    public static final int     REQUEST_CODE_TAKE_PHOTO = 1;
    public static final int     REQUEST_CODE_TAKE_PICTURE = 2;
    
    /**
     * Result codes returned to the caller: 1 when Done is chosen, 2 when the edit is abandoned
     * through back or home.
     */
    public static final int     COMMAND_OK_CHG_NAME_PHOTO = 1;
    public static final int     COMMAND_CANCEL_CHG_NAME_PHOTO = 2;

    /**
     * Request codes matched by the switch in onActivityResult for the album pick, the crop step
     * and the camera.
     */
    private static final int GET_ICON_FROM_ALBUM = 0;
    private static final int GET_ICON_FROM_CROP = 1;
    private static final int GET_ICON_FROM_TAKE = 2;
    private static final int SCAN_UUID_REQUEST  = 3;
    
    /**
     * Shows the default drawable, a stored custom icon, or the just-cropped temporary file.
     */
    protected ImageView mImageView;
    private EditText mTrackRName;
    /**
     * Either the stored record for mBluetoothDeviceAddress or a fresh one built in onCreate;
     * protected so subclasses can read it.
     */
    protected TrackR  mTrack;
    private PrefsManager mPrefs;
    /**
     * Chooses between saveNewTrack and a name-only update in saveTrackRSetting, and whether
     * cancelling also cancels pairing.
     */
    protected boolean mNewTrack;
    /**
     * Built on first use in showImageSourceDialog and reused afterwards, so it stays null until
     * the picture button is tapped.
     */
    private AlertDialog mImageSourceDialog;
    private Resources mResource;
    /**
     * Set when the user resets the picture to the default (or the tag editor's type changes it),
     * cleared when an image is picked or taken. In saveTrackRSetting, together with mNewTrack, it
     * selects the default-icon path when no crop file exists.
     */
    protected boolean mUseDefaultLockPic = false;
    /**
     * Applied only when onCreate has to create a new TrackR; a stored record keeps its own
     * password.
     */
    private String mTrackPassword = "";
    
    /** 蓝牙设备 MAC 地址 */
    private String  mBluetoothDeviceAddress = null;
    /** Blueeooth Low Engery 通讯服务 */
    protected BluetoothLeService mBluetoothLeService = null;
    /**
     * The service is delivered asynchronously after bindService in onCreate, so
     * mBluetoothLeService stays null until onServiceConnected runs.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            
            mBluetoothLeService = ( (BluetoothLeService.LocalBinder) service).getService();
            
            LOG_TAG += mBluetoothLeService.getTrackName(mBluetoothDeviceAddress);
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {

            // Only the address is cleared here; mBluetoothLeService keeps its last reference.
            mBluetoothDeviceAddress = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getStringExtra returns null for a missing extra, so mTrackPassword can become null
        // despite its empty-string default.
        mBluetoothDeviceAddress = getIntent().getStringExtra(BLUETOOTH_ADDRESS_BUNDLE_KEY);
        mNewTrack = getIntent().getBooleanExtra(EXTRA_EDIT_NEW_TRACK, false);
        mTrackPassword = getIntent().getStringExtra(BLUETOOTH_PASSWORD_BUNDLE);
        // Starts with no pending reset; later changes come only from the reset button and the
        // image results.
        mUseDefaultLockPic = false;
        // Without an address the activity finishes with no layout and no service binding, so
        // onDestroy finds mBluetoothLeService null and skips cancelling and unbinding.
        if ( TextUtils.isEmpty(mBluetoothDeviceAddress)){
            finish();
        }
        else{
            setContentView(getEditLayoutId());

            findViewById(R.id.changeLockImage).setOnClickListener(this);
            mTrackRName = (EditText) findViewById(R.id.lock_type_name);
            mPrefs = PrefsManager.singleInstance(this);
            // A null result means the device has no stored record yet; the new one gets the
            // subclass's device type plus the address and password from the intent.
            mTrack = mPrefs.getTrack(mBluetoothDeviceAddress);
            if ( mTrack == null){
                mTrack = new TrackR(getNewDeviceType());
                mTrack.setMacAddress(mBluetoothDeviceAddress);
                mTrack.setTrackPassword(mTrackPassword);
            }

            mResource = this.getResources();
            mImageView = (ImageView) findViewById(R.id.centerLargeLockerImage);
            // The default drawable is set first so it stays visible whenever any lookup below
            // returns null.
            int drawableId = mTrack.getDefaultTrackDrawID();
            mImageView.setImageResource(drawableId);
            
            CsstSHImageData imgDataMgr = CsstSHImageData.shareInstance();
            // Only an existing track looks up a stored icon; each of the three nested null checks
            // falls back to the default drawable.
            if ( !mNewTrack){
                Uri customIconUri = imgDataMgr.getIconImageUri(mTrack.getPicFileName());
                if ( customIconUri != null){
                    String imgStr = imgDataMgr.getIconImageString(mTrack.getPicFileName());
                    if (imgStr != null){
                        Bitmap userBitMap = CsstSHImageData.toRoundCorner(imgStr);
                        if (userBitMap != null){
                                mImageView.setImageBitmap(userBitMap);
                        }
                    }
                }
            }
            setTitle(getString(R.string.edit_itrack));
            // The name field stays empty for a record with no name, which saveTrackRSetting then
            // rejects.
            if ( !TextUtils.isEmpty(mTrack.getTrackName()) ){

                mTrackRName.setText(mTrack.getTrackName());
            }
            
            // Taps on the content root reach onClick, where they hide the soft keyboard.
            findViewById(android.R.id.content).setOnClickListener(this);
            //绑定蓝牙服务
            Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
            // BIND_AUTO_CREATE starts the service if it is not running; the connection callback
            // fills mBluetoothLeService later.
            bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
            
            TrackLog.i(LOG_TAG, this.mBluetoothDeviceAddress + ":onCreate complete");
        }
    }
    /** The points where the tag editor (TrackREditActivity) differs. */
    protected int getEditLayoutId() {
        return R.layout.activity_locker_edit_acitvity;
    }

    protected TrackR.TrackRDeviceType getNewDeviceType() {
        // Type given to a record created in onCreate when no stored record exists.
        return TrackR.TrackRDeviceType.E_DEVICE_LOCK_DEVICE;
    }

    protected void setTrackTypeBeforeSave() {
        // Hook called in saveTrackRSetting before name validation, so the type is set even when
        // the save is rejected.
        mTrack.setTrackType(TrackR.DEF_LOCK_TYPE_INDEX);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Supplies the Done item that onOptionsItemSelected maps to saveTrackRSetting.
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return true;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back drops the temp crop, cancels the pairing and sets the cancel result; the default
        // handling then finishes the activity, and handles every other key.
        if (KeyEvent.KEYCODE_BACK == keyCode){

            //取消配对动作
            CsstSHImageData.shareInstance().deleteCropTempFile();
            // Calls mBluetoothLeService, so it expects the service connection to have completed
            // for an existing track.
            cancelTrackRSetting();
            setResult(COMMAND_CANCEL_CHG_NAME_PHOTO);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The OK result is set whether or not saveTrackRSetting passed validation; the activity
        // closes only when that method reaches finish.
        if ( item.getItemId() == R.id.menu_done) {
            saveTrackRSetting();
            setResult(COMMAND_OK_CHG_NAME_PHOTO);
        } else {
            if ( item.getItemId() == android.R.id.home){
                
                //取消配对动作
                CsstSHImageData.shareInstance().deleteCropTempFile();
                cancelTrackRSetting();
                setResult(COMMAND_CANCEL_CHG_NAME_PHOTO);
            }
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    @Override
    protected void onDestroy() {
        // Pairing is cancelled here for new and existing tracks alike, unlike cancelTrackRSetting,
        // and unbinding is tied to the service having connected.
        super.onDestroy();
        
        if ( this.mBluetoothLeService != null){
            this.mBluetoothLeService.cancelPairingAction();
        }
        
        if (this.mBluetoothLeService != null) {
            unbindService(mServiceConnection);
        }
        
        TrackLog.i(LOG_TAG, this.mBluetoothDeviceAddress + ":onDestroy complete");
    }

    @Override
    public void onClick(View v) {
        
        // Views in the activity and buttons in the image-source dialog all share this listener, so
        // one switch handles both.
        switch(v.getId()){
        case android.R.id.content:
            hideKeyBoard();
            break;
        case R.id.changeLockImage:
            showImageSourceDialog();
            break;
        case R.id.btnCancel:
            
            CsstSHImageData.shareInstance().deleteCropTempFile();
            cancelTrackRSetting();
            finish();
            break;
            
        case R.id.btnOK:
            saveTrackRSetting();
            break;
            
        case R.id.takePhoto:
            // Without permission the request is sent and the branch ends; the camera then starts
            // from onRequestPermissionsResult once everything is granted.
            if ( ! Utils.isGrantTakePhoto2Wr(this)){
            
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA,
                }, LockerEditAcitvity.APP_NEED_CAMERA_RSLT);
                
                // Checked right after the request; when true, a long toast explains why photos
                // need external storage.
                boolean bShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, 
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if ( bShowRationale ){
                    
                    Utils.toastShowLong(this, R.string.photo_need_save_to_sd_card);
                }

                break;
            }
            Toast.makeText(this, R.string.take_photo, Toast.LENGTH_LONG).show();
            CsstSHImageData imgDataMgr = CsstSHImageData.shareInstance();
            // The camera starts only when the temporary photo file can be prepared; the dialog is
            // dismissed either way.
            if ( imgDataMgr.ensurePhotoTempFile()){
                imgDataMgr.takePhoto(this, REQUEST_CODE_TAKE_PICTURE);
            }
            dismissImageSourceDialog();
            break;
        case R.id.choosePicture:
            Toast.makeText(this, R.string.choose_picture, Toast.LENGTH_LONG).show();
            CsstSHImageData.shareInstance().pickAlbum(this, GET_ICON_FROM_ALBUM);
            dismissImageSourceDialog();
            break;
        case R.id.cancel:
            // Reached only from a button inside the dialog, so mImageSourceDialog already exists
            // here.
            mImageSourceDialog.dismiss();
            break;
        case R.id.resetImage:
            //reset to default image according to the lock type
            
            CsstSHImageData.shareInstance().removePhoto(mTrack.getPicFileName());
            CsstSHImageData.shareInstance().deleteCropTempFile();
            int drawableId = mTrack.getDefaultTrackDrawID();
            mImageView.setImageResource(drawableId);
            mUseDefaultLockPic = true;
            dismissImageSourceDialog();
            break;
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // Finds the first denied permission in request order (write, read, camera). Example:
        // grants [granted, denied, granted] set nNoPermitIdx to 1, which is READ_EXTERNAL_STORAGE,
        // so the storage toast shows. An empty grantResults array leaves bPermit true and the
        // camera starts.
        if (requestCode == LockerEditAcitvity.APP_NEED_CAMERA_RSLT) {
            
            boolean bPermit = true;
            int nNoPermitIdx = 0;
            for (int i = 0; i < grantResults.length; i ++){
                if ( grantResults[i] != PackageManager.PERMISSION_GRANTED){
                    bPermit = false;
                    nNoPermitIdx = i;
                    break;
                }
            }
            if ( bPermit){
                
                //开始 拍照
                CsstSHImageData imgDataMgr = CsstSHImageData.shareInstance();
                if ( imgDataMgr.ensurePhotoTempFile()){
                    imgDataMgr.takePhoto(this, REQUEST_CODE_TAKE_PICTURE);
                }
                dismissImageSourceDialog();
            }
            else{
                
                if ( permissions[nNoPermitIdx].equals(Manifest.permission.CAMERA)){
                    
                    Utils.toastShowLong(this, R.string.photo_need_take_pic_disallowed);
                }
                else{
                    
                    Utils.toastShowLong(this, R.string.photo_need_save_to_sd_card_disallowed);
                }
                TrackLog.e(LOG_TAG, "user not allowed take photo permission" + nNoPermitIdx);
            }
        }
    }

    private void hideKeyBoard() {
        
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the name field's window token so the keyboard opened for that field is closed.
        imm.hideSoftInputFromWindow(this.mTrackRName.getWindowToken(), 0);
    }

    private void dismissImageSourceDialog() {
        // Guards against a dialog that was never built.
        if ( mImageSourceDialog != null){
            mImageSourceDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        
        switch (requestCode){
        case GET_ICON_FROM_ALBUM:
            // 点击相册选择图片后的回调
            if (resultCode == RESULT_OK) {
                // Drops any earlier crop and shows the default drawable until the crop result
                // arrives, then sends the picked image to the crop activity, which writes to the
                // temporary crop file and reports under GET_ICON_FROM_CROP.
                CsstSHImageData.shareInstance().deleteCropTempFile();
                int drawableId = mTrack.getDefaultTrackDrawID();
                mImageView.setImageResource(drawableId);
                TrackLog.v(LOG_TAG, "user chose icon");
                Uri sourceImageUri = data.getData();
                CsstSHImageData imgDataMgr = CsstSHImageData.shareInstance();
                Uri cropFile = imgDataMgr.getCropTempFileUri();
                imgDataMgr.cropDeviceIconPhoto(this, sourceImageUri, cropFile, GET_ICON_FROM_CROP);

                mUseDefaultLockPic = false;
            } else {
                TrackLog.e(LOG_TAG, "choose photo from album result not ok");
            }
            break;
        case GET_ICON_FROM_CROP:
            if (resultCode == RESULT_OK) {
                try {
                    TrackLog.v(LOG_TAG, "user choose crop photo");

                    File croppedTargetFile = CsstSHImageData.shareInstance().getCropTempFile();

                    int orientation = -1;

                    if (orientation > 0) {
                        Matrix m = new Matrix();
                        m.postRotate(orientation);
                        Bitmap origin = BitmapFactory.decodeFile(croppedTargetFile.getPath());
                        Bitmap rotated = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(),
                                origin.getHeight(), m, true);
                        rotated.compress(CompressFormat.PNG, 100, new FileOutputStream(croppedTargetFile));
                    }

                    // The cropped picture is only displayed here; it stays a temporary file until
                    // saveTrackRSetting moves it into the photo store.
                    mImageView.setImageURI(Uri.fromFile(croppedTargetFile));

                    mUseDefaultLockPic = false;
                } catch (Exception ex) {
                    // Any failure leaves the image view and mUseDefaultLockPic as they were.
                    System.out.println("The error is " + ex.toString());
                }
            }
            break;
        case GET_ICON_FROM_TAKE:
            // 点击拍照后的回调
            if (resultCode == RESULT_OK) {
                // Shows the default drawable while the photo is prepared; a missing temporary
                // photo file only logs an error.
                int drawableId = mTrack.getDefaultTrackDrawID();
                mImageView.setImageResource(drawableId);
                CsstSHImageData imgDataMgr = CsstSHImageData.shareInstance();
                if (imgDataMgr.isTempPhotoFileExist()){
                    try{
                        imgDataMgr.deleteCropTempFile();
                        
                        File tempPhoto = imgDataMgr.getPhotoTempFile();
                        // A positive rotation rewrites the temporary photo as a rotated JPEG at
                        // quality 90 before cropping. Example: 90 turns a 400x300 scaled bitmap
                        // into 300x400; zero or negative values skip the rewrite.
                        int orientation = Utils.neededRotation(tempPhoto.getAbsoluteFile());

                        if (orientation > 0) {
                            Matrix m = new Matrix();
                            m.postRotate(orientation);
                            Bitmap origin = CsstSHImageData.getScaleBitmap(this, tempPhoto.getPath());
                            Bitmap rotated = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(),
                                    origin.getHeight(), m, true);
                            rotated.compress(CompressFormat.JPEG, 90, new FileOutputStream(tempPhoto));
                        }
                        Uri savedCroppedFile = imgDataMgr.getCropTempFileUri();
                        Uri tempPhotoFile = imgDataMgr.getPhotoTempFileUri();
                        // The crop result comes back under GET_ICON_FROM_CROP, which displays the
                        // cropped file.
                        imgDataMgr.cropDeviceIconPhoto(this, tempPhotoFile, savedCroppedFile, GET_ICON_FROM_CROP);
                      } catch (Exception ex) {
                          System.out.println("The error is " + ex.toString());
                      }
                }
                else{
                    TrackLog.e(LOG_TAG, "take photo save file failed");
                }
                // Cleared even when the temporary photo was missing or the crop step threw.
                mUseDefaultLockPic = false;
            } else {
                TrackLog.e(LOG_TAG, "take photo  result not ok");
            }
            break;
        }
    }

    private void cancelTrackRSetting() {

        //用户取消了修改，中断连接.
        if ( !mNewTrack ){
            // Only an existing track's pairing is cancelled here; a new one is cancelled in
            // onDestroy.
            mBluetoothLeService.cancelPairingAction();
        }
    }

    private void saveTrackRSetting() {
        String name = mTrackRName.getText().toString();
        if (TextUtils.isEmpty(name)) {
            Utils.toastShow(this, getString(R.string.Bind_iTrack_err_name_is_nil));
        } else {
            // The track type is set before saving (20 for a lock). The same value later reaches
            // BindCommand as a string, e.g. "20".
            setTrackTypeBeforeSave();
            if ( !mNewTrack){
                // An existing track may keep its own name; any other name already stored is
                // rejected. Example: renaming "Door" to "Door" skips the lookup, while renaming it
                // to "Gate" when "Gate" exists shows the duplicate toast and saves nothing.
                if (!name.equals(this.mTrack.getTrackName()) && mPrefs.isTrackNameExist(name)) {
                    Utils.toastShow(this, getString(R.string.Bind_iTrack_err_name_is_dump));
                    return;
                }
            }
            else{
                // A new track may not reuse any stored name, its own included.
                if (mPrefs.isTrackNameExist(name)){
                    Utils.toastShow(this, getString(R.string.Bind_iTrack_err_name_is_dump));
                    return;
                }
            }

            if ( mNewTrack){
                // A new record is saved whole with its picture marked unsynced, so syncTrackToSrv
                // uploads it.
                mTrack.setPicSyncSrvCmp(false);
                mTrack.setTrackName(name);
                if (!mPrefs.saveNewTrack(mTrack)) {
                    Utils.toastShow(this, getString(R.string.unknow_error));
                    return;
                }
            }
            else{
                // update the name of the existing track
                mPrefs.saveTrackName(mBluetoothDeviceAddress,  name);
                mBluetoothLeService.setTrackName(mBluetoothDeviceAddress,  name);
            }

            // 移动crop临时照片到本地保存
            CsstSHImageData imgDataMgr = CsstSHImageData.shareInstance();
            File tmpCropFile = imgDataMgr.getCropTempFile();
            // A pending crop wins over the default flag: the old photo of an existing track is
            // removed, a new picture ID is created from the current one, the crop is moved under
            // the track's picture file name, and the ID and type are stored.
            if (tmpCropFile.exists()) {
                //1. 无论是新建的，还是修改的，都要 创建新的关联的图片        
                //2. 如果已经存在 老的图片，删除老的文件
                //3. 保存新文件
                if (!mNewTrack) {

                    String strOldFileName = mPrefs.getPicFileName(mBluetoothDeviceAddress);
                    imgDataMgr.removePhoto(strOldFileName);
                }

                int newPicID = mPrefs.createPicID(mTrack.getPicID());
                mTrack.setPicID(newPicID);
                
                imgDataMgr.moveCropFileToPhoto(mTrack.getPicFileName());
                mPrefs.saveTrackPicChg(mBluetoothDeviceAddress, newPicID, mTrack.getTrackType());
            } else if (mUseDefaultLockPic || mNewTrack){
                //使用了默认图标， 
                //1.为新创建的客户端和
                //2.修改了图片的所有锁设备。
                int newPicID = mPrefs.createPicID(mTrack.getPicID());
                mTrack.setPicID(newPicID);
                mPrefs.saveTrackPicChg(mBluetoothDeviceAddress,newPicID, mTrack.getTrackType());
                //2.非创建， 要求删除老的文件。
                String strOldFileName = mPrefs.getPicFileName(mBluetoothDeviceAddress);
                imgDataMgr.removePhoto(strOldFileName);
            }
            
            // syncTrackToSrv reads each command's success right after execTask, so it runs on its
            // own thread rather than the UI thread.
            Thread t = new Thread(){
                public void run(){
                    // SyncData to the server
                    syncTrackToSrv(mTrack);
                }
            };
            //运行线程， 将修改 数据同步到服务器
            t.start();
            // Reports the pairing as successful to the service before closing the editor.
            mBluetoothLeService.addPairTrackSuccess();

            finish();
        }
    }

    /**
     * Bind info is sent only when not yet synced, and the picture is uploaded only when binding
     * succeeded or was already done. Example: info already synced and picture not synced skips
     * BindCommand, leaves bindOk true and uploads the picture. Each success is recorded in the
     * preferences so it is not repeated.
     */
    public void syncTrackToSrv(TrackR syncedTrack) {
        
        boolean bindOk = true;
        if ( !syncedTrack.getInfoSyncCmp()){
            BindCommand bindcommand = new BindCommand(getApplicationContext(), 
                    syncedTrack.getTrackName(), 
                    syncedTrack.getMacAddress(),
                    String.valueOf(syncedTrack.getTrackType()));
            
            bindcommand.execTask();
            bindOk = bindcommand.success();
            if (!bindOk) {
                TrackLog.e(LOG_TAG, "new added or modify track info sync to server failed.");
            }
            else{
                mPrefs.saveTrackInfoSync2SrvCmp(syncedTrack.getMacAddress(), true);
                TrackLog.d(LOG_TAG, "new added or modifyed track info sync to server success.");
            }
        }
        
        if ( bindOk){
            
            if ( !syncedTrack.getPicSyncSrvCmp()){
                
                // The file name comes from the preferences by MAC address, so it reflects the
                // picture ID saved by saveTrackRSetting.
                String strFileName = mPrefs.getPicFileName(syncedTrack.getMacAddress());
                UpdateTrackImageCommand uploadImageCommand = new UpdateTrackImageCommand(this.getApplicationContext(),
                        syncedTrack.getMacAddress(), syncedTrack.getPicID(), strFileName);
                
                uploadImageCommand.execTask();
                if (uploadImageCommand.success()) {
                    this.mPrefs.saveTrackPicSync2SrvCmp(syncedTrack.getMacAddress(), true);
                } 
                else {
                    TrackLog.e(LOG_TAG, "upload mTrack photo to server failed.");
                }
            }
        }
    }

    private void showImageSourceDialog() {
        // Later taps show the dialog built on the first tap rather than inflating it again.
        if ( mImageSourceDialog != null){
            mImageSourceDialog.show();
        }
        else{
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            View customView = getLayoutInflater().inflate(R.layout.custom_photo_source_dialog, null);
            b.setView(customView);
            b.setTitle(getString(R.string.change_image));
            // All four dialog buttons route to onClick, which handles them by view id.
            customView.findViewById(R.id.takePhoto).setOnClickListener(this);
            customView.findViewById(R.id.choosePicture).setOnClickListener(this);
            customView.findViewById(R.id.cancel).setOnClickListener(this);
            customView.findViewById(R.id.resetImage).setOnClickListener(this);

            mImageSourceDialog = b.create();
            mImageSourceDialog.show();
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Logs the address so lifecycle entries can be matched to a device.
        TrackLog.v(LOG_TAG, mBluetoothDeviceAddress + ":on start complete");
    }
    @Override
    protected void onStop() {
        super.onStop();
        TrackLog.v(LOG_TAG, mBluetoothDeviceAddress + ":on Stop complete");
    }

}
