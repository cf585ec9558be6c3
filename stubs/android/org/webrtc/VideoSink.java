// Stand-in for WebRTC's video sink: what a video track feeds (a renderer). No frames are delivered.
package org.webrtc;

public interface VideoSink {
}
