/*
 * Camera backend that addresses a single camera. It reports at most one back-facing camera,
 * ignores camera ids, and opens that camera with the no-argument Camera.open.
 */
package com.ixdedex.handmirror;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

public class LegacyCameraBackend implements CameraHelper.CameraBackend {
    private final Context context;

    public LegacyCameraBackend(Context context) {
        this.context = context;
    }

    private boolean hasCameraFeature() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @Override
    public int getCameraCount() {
        return hasCameraFeature() ? 1 : 0;
    }

    @Override
    public Camera openCamera(int cameraId) {
        return Camera.open();
    }

    @Override
    public void fillCameraInfo(int cameraId, CameraHelper.CameraInfoHolder info) {
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The orientation is fixed at 90 rather than queried. With CameraHelper's back-camera
        // formula at rotation 0 this gives (90-0+360)%360 = 90.
        info.orientation = 90;
    }

    @Override
    public int findCameraId(int facing) {
        return 0;
    }

    @Override
    public Camera openDefaultCamera() {
        return Camera.open();
    }

    @Override
    public Camera openCameraByFacing(int facing) {
        // A front-facing request gets null, because only the back camera is addressed.
        return facing == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.open() : null;
    }

    @Override
    public boolean hasCameraFacing(int facing) {
        return facing == Camera.CameraInfo.CAMERA_FACING_BACK && hasCameraFeature();
    }
}
