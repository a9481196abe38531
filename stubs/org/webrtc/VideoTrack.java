// Stand-in for the WebRTC engine's video track: the camera's picture, of which it carries none, so its sinks get no frame.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {

    @Override
    public String kind() {
        return "video";
    }

    public void addSink(VideoSink sink) {
    }
}
