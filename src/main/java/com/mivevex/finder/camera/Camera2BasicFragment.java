/*
 * Shows a live camera preview on a SurfaceView and saves still pictures as JPEG files. The camera
 * is opened in onResume and released in onPause, while the surface arrives and leaves through the
 * SurfaceHolder callbacks. startPreview is called from both sides and acts only once it has both a
 * camera and a surface, so either order works. takePicture is the host's entry point; its callback
 * writes the bytes and restarts the preview.
 */
package com.mivevex.finder.camera;

import android.app.Fragment;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.mivevex.finder.R;
import com.mivevex.finder.util.TrackLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Camera preview; takePicture saves a JPEG to the app's pictures directory.
 */
public class Camera2BasicFragment extends Fragment implements SurfaceHolder.Callback {
    private static final String LOG_TAG = "Camera2BasicFragment";
    private Camera mCamera = null;
    private SurfaceHolder mHolder = null;
    /**
     * True from a takePicture call until its callback runs; a second call in that window is
     * ignored.
     */
    private boolean mTakingPicture = false;

    public static Camera2BasicFragment newInstance() {
        return new Camera2BasicFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera_basic, container, false);
        SurfaceView preview = (SurfaceView) view.findViewById(R.id.cameraPreview);
        preview.getHolder().addCallback(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // If opening fails, mCamera stays null, and startPreview and takePicture then do
            // nothing.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            TrackLog.e(LOG_TAG, "Open camera failed:" + e.getMessage());
        }
        startPreview();
    }

    @Override
    public void onPause() {
        if (mCamera != null) {
            mCamera.stopPreview();
            // Released here so the camera is free for other apps while this one is paused;
            // onResume opens it again.
            mCamera.release();
            mCamera = null;
        }
        mTakingPicture = false;
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so that a later startPreview cannot bind to a surface that no longer exists.
        mHolder = null;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    private void startPreview() {
        if (mCamera == null || mHolder == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            TrackLog.e(LOG_TAG, "Start preview failed:" + e.getMessage());
        }
    }

    public void takePicture() {
        if (mCamera == null || mTakingPicture) {
            return;
        }
        mTakingPicture = true;
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                mTakingPicture = false;
                savePicture(data);
                // The camera stops its preview after a capture, so the preview is restarted here
                // to keep the view live.
                startPreview();
            }
        });
    }

    private void savePicture(byte[] data) {
        if (getActivity() == null) {
            return;
        }
        File dir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The external directory is null when external storage is unavailable; the app's internal
        // files directory is used instead.
        if (dir == null) {
            dir = getActivity().getFilesDir();
        }
        // Milliseconds in the name keep two pictures taken within the same second apart, and
        // Locale.US keeps the digits ASCII.
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
        File file = new File(dir, name);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
            TrackLog.i(LOG_TAG, "Picture saved:" + file.getAbsolutePath());
        } catch (IOException e) {
            TrackLog.e(LOG_TAG, "Save picture failed:" + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    TrackLog.e(LOG_TAG, "Close picture file failed");
                }
            }
        }
    }
}
