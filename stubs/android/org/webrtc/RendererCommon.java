// Stand-in for WebRTC's renderer helpers: only the renderer event callback type, which no renderer here calls.
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {
    }
}
