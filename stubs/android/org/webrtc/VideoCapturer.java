// Stand-in for WebRTC's video capturer interface.
package org.webrtc;

import android.content.Context;

/**
 * Lacks changeCaptureFormat, which WebRTC declares.
 */
public interface VideoCapturer {
    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture();

    boolean isScreencast();

    void dispose();
}
