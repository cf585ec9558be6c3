// Stand-in for WebRTC's audio source (the microphone): it records nothing.
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }
}
