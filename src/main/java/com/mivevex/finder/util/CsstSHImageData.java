package com.mivevex.finder.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.mivevex.finder.TrackRApplication;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 设备图片的存储：图片以 PrefsManager.getPicFileName 的名字保存在应用的 files 目录下，
 * 另有拍照与裁剪用的两个临时文件，以及拍照、选图、裁剪的 Intent。
 */
public class CsstSHImageData {

    private static final String LOG_TAG = "CsstSHImageData";
    private static final String PHOTO_TEMP_FILE = "photo_temp.jpg";
    private static final String CROP_TEMP_FILE = "crop_temp.png";
    /** 裁剪后图标的边长(像素) */
    private static final int ICON_EDGE = 300;

    private static CsstSHImageData sInstance;
    private final Context mContext;

    private CsstSHImageData(Context context) {
        mContext = context;
    }

    /**
     * Uses the application context, so it must be called after TrackRApplication.onCreate.
     */
    public static synchronized CsstSHImageData shareInstance() {
        if (sInstance == null) {
            sInstance = new CsstSHImageData(TrackRApplication.getAppContext());
        }
        return sInstance;
    }

    private File getPhotoFile(String strFileName) {
        return new File(mContext.getFilesDir(), strFileName);
    }

    /**
     * null when no picture is stored under this name.
     */
    public Uri getIconImageUri(String strFileName) {
        File file = getPhotoFile(strFileName);
        return file.exists() ? Uri.fromFile(file) : null;
    }

    /**
     * The stored picture as a Base64 string, or null when there is none.
     */
    public String getIconImageString(String strFileName) {
        File file = getPhotoFile(strFileName);
        if (!file.exists()) {
            return null;
        }
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (IOException e) {
            TrackLog.e(LOG_TAG, strFileName + ":read picture failed " + e.getMessage());
            return null;
        }
    }

    /**
     * null when no picture is stored under this name or it can't be decoded.
     */
    public Bitmap getIconBitmap(String strFileName) {
        File file = getPhotoFile(strFileName);
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    public void removePhoto(String strFileName) {
        File file = getPhotoFile(strFileName);
        if (file.exists() && !file.delete()) {
            TrackLog.e(LOG_TAG, strFileName + ":remove picture failed");
        }
    }

    /**
     * The cropped temp picture becomes the stored picture of this name.
     */
    public boolean moveCropFileToPhoto(String strFileName) {
        File target = getPhotoFile(strFileName);
        if (target.exists()) {
            target.delete();
        }
        return getCropTempFile().renameTo(target);
    }

    public File getCropTempFile() {
        return new File(mContext.getFilesDir(), CROP_TEMP_FILE);
    }

    public Uri getCropTempFileUri() {
        return Uri.fromFile(getCropTempFile());
    }

    public void deleteCropTempFile() {
        File file = getCropTempFile();
        if (file.exists()) {
            file.delete();
        }
    }

    public File getPhotoTempFile() {
        return new File(mContext.getFilesDir(), PHOTO_TEMP_FILE);
    }

    public Uri getPhotoTempFileUri() {
        return Uri.fromFile(getPhotoTempFile());
    }

    /**
     * Clears the last photo so that the camera writes a new one; false when the folder is missing.
     */
    public boolean ensurePhotoTempFile() {
        File file = getPhotoTempFile();
        if (file.exists()) {
            file.delete();
        }
        File dir = file.getParentFile();
        return dir.exists() || dir.mkdirs();
    }

    public boolean isTempPhotoFileExist() {
        File file = getPhotoTempFile();
        return file.exists() && file.length() > 0;
    }

    /**
     * The camera writes the picture into the temp photo file.
     */
    public void takePhoto(Activity activity, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getPhotoTempFileUri());
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The picked picture comes back as the data URI of the result.
     */
    public void pickAlbum(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Square crop of the source, written as PNG to the target URI.
     */
    public void cropDeviceIconPhoto(Activity activity, Uri sourceUri, Uri targetUri, int requestCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(sourceUri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", ICON_EDGE);
        intent.putExtra("outputY", ICON_EDGE);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, targetUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Decodes the file no larger than needed for the screen; null when it can't be decoded.
     */
    public static Bitmap getScaleBitmap(Context context, String strFilePath) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(strFilePath, opts);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int maxEdge = Math.max(dm.widthPixels, dm.heightPixels);
        int sample = 1;
        while (maxEdge > 0 && Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= maxEdge) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(strFilePath, opts);
    }

    /**
     * The picture of a Base64 string (as getIconImageString gives) with rounded corners; null when
     * it can't be decoded.
     */
    public static Bitmap toRoundCorner(String strImage) {
        byte[] data = Base64.decode(strImage, Base64.NO_WRAP);
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        float radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 8f;
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}
