// Stand-in for WebRTC's video encoder factory: it encodes nothing and names the codecs it would offer.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class DefaultVideoEncoderFactory {
    private final List<String> supportedCodecs = new ArrayList<>();

    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
        supportedCodecs.add("VP8");
        supportedCodecs.add("H264");
        if (enableH264HighProfile) {
            supportedCodecs.add("H264 High");
        }
    }

    public List<String> getSupportedCodecs() {
        return supportedCodecs;
    }
}
