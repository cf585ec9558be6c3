// Stand-in for WebRTC's camera enumerator: one back and one front camera, whose capturers open no
// device and send no frames; they keep which camera they use.
package org.webrtc;

import android.content.Context;

public class Camera1Enumerator {
    /**
     * These two fixed names are listed whatever cameras the device has, unlike WebRTC, which lists
     * the device's real cameras.
     */
    private static final String[] DEVICE_NAMES = { "Camera 0, Facing back", "Camera 1, Facing front" };

    public String[] getDeviceNames() {
        return DEVICE_NAMES.clone();
    }

    public boolean isFrontFacing(String deviceName) {
        return DEVICE_NAMES[1].equals(deviceName);
    }

    public boolean isBackFacing(String deviceName) {
        return DEVICE_NAMES[0].equals(deviceName);
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Capturer(deviceName);
    }

    private class Capturer implements CameraVideoCapturer {
        private volatile String deviceName;

        Capturer(String deviceName) {
            this.deviceName = deviceName;
        }

        @Override
        public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
        }

        @Override
        public void startCapture(int width, int height, int framerate) {
        }

        @Override
        public void stopCapture() {
        }

        @Override
        public boolean isScreencast() {
            return false;
        }

        @Override
        public void dispose() {
        }

        @Override
        public void switchCamera(CameraSwitchHandler switchEventsHandler) {
            PeerConnectionFactory.post(() -> {
                deviceName = isFrontFacing(deviceName) ? DEVICE_NAMES[0] : DEVICE_NAMES[1];
                if (switchEventsHandler != null) {
                    switchEventsHandler.onCameraSwitchDone(isFrontFacing(deviceName));
                }
            });
        }
    }
}
