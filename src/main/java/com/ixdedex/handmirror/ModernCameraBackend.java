/*
 * Multi-camera backend over the Camera API from Gingerbread on. Camera ids index the device's
 * cameras, and lookups by facing scan the cameras in id order.
 */
package com.ixdedex.handmirror;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class ModernCameraBackend implements CameraHelper.CameraBackend {
    @Override
    public int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    @Override
    public Camera openCamera(int cameraId) {
        return Camera.open(cameraId);
    }

    @Override
    public void fillCameraInfo(int cameraId, CameraHelper.CameraInfoHolder info) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Copies only facing and orientation into the holder that CameraHelper uses for its
        // rotation math.
        Camera.getCameraInfo(cameraId, cameraInfo);
        info.facing = cameraInfo.facing;
        info.orientation = cameraInfo.orientation;
    }

    @Override
    public int findCameraId(int facing) {
        int cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Returns the lowest id with the wanted facing, so on a device with two front cameras the
        // first one is chosen. A result of -1 means none was found, and both hasCameraFacing and
        // openCameraByFacing test for it.
        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Camera openDefaultCamera() {
        // Opens id 0 whatever its facing is.
        return Camera.open(0);
    }

    @Override
    public Camera openCameraByFacing(int facing) {
        int cameraId = findCameraId(facing);
        // No camera of that facing gives null, as in the legacy backend.
        return cameraId == -1 ? null : Camera.open(cameraId);
    }

    @Override
    public boolean hasCameraFacing(int facing) {
        return findCameraId(facing) != -1;
    }
}
