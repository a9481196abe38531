// Stand-in for the WebRTC engine's video source interface (a camera); the stand-in captures nothing.
package org.webrtc;

public interface VideoCapturer {
    void startCapture(int width, int height, int framerate);

    void stopCapture();

    void changeCaptureFormat(int width, int height, int framerate);
}
