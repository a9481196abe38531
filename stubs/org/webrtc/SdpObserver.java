// Stand-in for the WebRTC engine's callbacks on creating and setting session descriptions.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onSetFailure(String error);
}
