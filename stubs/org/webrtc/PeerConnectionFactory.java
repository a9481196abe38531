// Stand-in for the WebRTC engine's factory of peer connections and local tracks.
package org.webrtc;

import java.util.List;

public class PeerConnectionFactory {

    public static class Options {
        public int networkIgnoreMask;
    }

    /** The stand-in gathers loopback candidates only, so it needs no network options. */
    public PeerConnectionFactory(Options options) {
    }

    /** Candidates are gathered on loopback only, so the ICE servers go unused. */
    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public AudioTrack createAudioTrack() {
        return new AudioTrack();
    }

    public VideoTrack createVideoTrack() {
        return new VideoTrack();
    }
}
