package com.quavenia.lib.call;

import org.webrtc.PeerConnection;

import java.util.List;

/**
 * Signalling side of a call. Here the signalling runs over XMPP (KurentoIQ), so only the
 * parameters a peer connection is built with remain.
 */
public interface AppRTCClient {

    /**
     * Immutable holder: both fields are final and set only here, and the list is stored as passed
     * rather than copied.
     */
    class SignalingParameters {
        public final List<PeerConnection.IceServer> iceServers;
        public final boolean initiator;

        public SignalingParameters(List<PeerConnection.IceServer> iceServers, boolean initiator) {
            this.iceServers = iceServers;
            this.initiator = initiator;
        }
    }
}
