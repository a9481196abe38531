// Stand-in for the WebRTC engine's audio track: the microphone's sound, of which it carries none.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {

    @Override
    public String kind() {
        return "audio";
    }
}
