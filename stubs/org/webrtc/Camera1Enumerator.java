// Stand-in for the WebRTC engine's camera list over the Camera1 API: a front and a back camera that show nothing.
package org.webrtc;

public class Camera1Enumerator implements CameraEnumerator {

    private static final String FRONT = "front";
    private static final String BACK = "back";

    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        return new String[]{FRONT, BACK};
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return FRONT.equals(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // Every method of this capturer has an empty body, unlike WebRTC's Camera1Capturer, which
        // opens the camera and delivers frames.
        return new CameraVideoCapturer() {
            @Override
            public void startCapture(int width, int height, int framerate) {
            }

            @Override
            public void stopCapture() {
            }

            @Override
            public void changeCaptureFormat(int width, int height, int framerate) {
            }

            @Override
            public void switchCamera() {
            }
        };
    }
}
