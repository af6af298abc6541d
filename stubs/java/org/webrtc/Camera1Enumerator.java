// Stand-in for the WebRTC engine's camera enumerator (no media): it lists the device's cameras
// through android.hardware.Camera and makes capturers that capture nothing; switching moves a capturer on to the
// next camera.
package org.webrtc;

import android.hardware.Camera;

/**
 * Camera names are built from camera indexes, and isFrontFacing and switchCamera parse the index
 * back out of the name.
 */
public class Camera1Enumerator implements CameraEnumerator {

    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) {
            names[i] = "Camera " + i;
        }
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(Integer.parseInt(deviceName.substring("Camera ".length())), info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraVideoCapturer() {
            private String camera = deviceName;

            @Override
            public void switchCamera(CameraSwitchHandler switchEventsHandler) {
                int next = (Integer.parseInt(camera.substring("Camera ".length())) + 1) % Camera.getNumberOfCameras();
                camera = getDeviceNames()[next];
            }

            // Does nothing, unlike WebRTC, which opens the camera and delivers frames.
            @Override
            public void startCapture(int width, int height, int framerate) {
            }

            @Override
            public void stopCapture() {
            }

            @Override
            public void changeCaptureFormat(int width, int height, int framerate) {
            }

            @Override
            public void dispose() {
            }
        };
    }
}
