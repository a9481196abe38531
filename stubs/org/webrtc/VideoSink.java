// Stand-in for the WebRTC engine's video sink: a receiver of video frames.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
