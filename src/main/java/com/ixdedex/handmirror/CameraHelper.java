package com.ixdedex.handmirror;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.view.Surface;

/**
 * The backend is chosen once from the SDK level. API 9 and up supports several cameras. Older
 * levels support only a single back camera.
 */
public class CameraHelper {
    private final CameraBackend backend;

    public CameraHelper(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            backend = new ModernCameraBackend();
        } else {
            backend = new LegacyCameraBackend(context);
        }
    }

    public int getCameraCount() {
        return backend.getCameraCount();
    }

    /**
     * Returns the degrees for the preview renderer under the current display rotation; the renderer
     * flips a front camera itself, so no mirror compensation is applied here. For example, a front
     * camera at 270 with rotation 90 gives (270+90)%360 = 0. A back camera at 90 with rotation 270
     * gives (90-270+360)%360 = 180, where the +360 keeps the result non-negative.
     */
    public int getDisplayOrientation(Activity activity, int cameraId) {    
        CameraInfoHolder info = new CameraInfoHolder();
        int degrees = 0;

        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
        case Surface.ROTATION_0: 
            degrees = 0; 
            break; 
        case Surface.ROTATION_90: 
            degrees = 90; 
            break; 
        case Surface.ROTATION_180: 
            degrees = 180; 
            break; 
        case Surface.ROTATION_270: 
            degrees = 270; 
            break; 
        }

        getCameraInfo(cameraId, info);
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360; 
        }

        return result;
    }

    public Camera openCamera(int cameraId) {
        return backend.openCamera(cameraId);
    }

    public void getCameraInfo(int cameraId, CameraInfoHolder info) {
        backend.fillCameraInfo(cameraId, info);
    }

    public void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        int result = getDisplayOrientation(activity, cameraId);
        CameraInfoHolder info = new CameraInfoHolder();
        getCameraInfo(cameraId, info);
        // The platform mirrors a front camera's preview before rotating it, so the angle turns
        // the other way: a front camera at 270 with rotation 0 gives 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (360 - result) % 360;
        }
        camera.setDisplayOrientation(result);
    }

    public Camera openDefaultCamera() {
        return backend.openDefaultCamera();
    }

    public int getFrontCameraId() {
        return backend.findCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public Camera openFrontCamera() {
        return backend.openCameraByFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public Camera openBackCamera() {
        return backend.openCameraByFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public boolean hasFrontCamera() {
        return backend.hasCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public boolean hasBackCamera() {
        return backend.hasCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /**
     * facing holds a Camera.CameraInfo facing constant and orientation holds the mounting angle in
     * degrees.
     */
    public static class CameraInfoHolder {
        public int facing;
        public int orientation;
    }

    public static interface CameraBackend {
        int getCameraCount();
        Camera openCamera(int cameraId);
        void fillCameraInfo(int cameraId, CameraInfoHolder info);
        int findCameraId(int facing);
        Camera openDefaultCamera();
        Camera openCameraByFacing(int facing);
        boolean hasCameraFacing(int facing);
    }
}
