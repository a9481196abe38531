// Stand-in for the WebRTC engine's camera capturer interface.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {

    /** Camera events; the stand-in camera has none to report. */
    interface CameraEventsHandler {
    }

    void switchCamera();
}
