// Stand-in for the WebRTC engine's peer connection: it offers an SDP made from its tracks, gathers two loopback host candidates, takes the remote answer and candidates, and reports connected and closed.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class PeerConnection {

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        @Override
        public String toString() {
            return uri + " [" + username + ":" + password + "]";
        }
    }

    public enum IceConnectionState { CONNECTED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { CONNECTED, DISCONNECTED, CLOSED }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState newState);

        void onConnectionChange(PeerConnectionState newState);
    }

    private static final Random random = new Random();
    private final Observer observer;
    private final List<RtpSender> senders = new ArrayList<>();
    private final String ufrag = UUID.randomUUID().toString().substring(0, 8);
    private final String pwd = UUID.randomUUID().toString().replace("-", "");
    private SessionDescription localDescription;
    private boolean closed;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public synchronized RtpSender addTrack(MediaStreamTrack track) {
        RtpSender sender = new RtpSender(track);
        senders.add(sender);
        return sender;
    }

    /**
     * One m-line per track, in the order added, bundled on one transport:
     * v=0 / o=- ID 2 IN IP4 127.0.0.1 / s=- / t=0 0 / a=group:BUNDLE 0 1, then per track
     * m=audio 9 UDP/TLS/RTP/SAVPF 111 (or m=video 9 UDP/TLS/RTP/SAVPF 96), c=, a=ice-ufrag,
     * a=ice-pwd, a=fingerprint, a=setup:actpass, a=mid:N, a=sendrecv, a=rtcp-mux, a=rtpmap.
     */
    public synchronized void createOffer(SdpObserver sdpObserver) {
        StringBuilder fingerprint = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            fingerprint.append(i == 0 ? "" : ":").append(String.format("%02X", random.nextInt(256)));
        }
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + (random.nextLong() & Long.MAX_VALUE)
                + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE");
        for (int i = 0; i < senders.size(); i++) {
            sdp.append(' ').append(i);
        }
        sdp.append("\r\n");
        for (int i = 0; i < senders.size(); i++) {
            boolean audio = "audio".equals(senders.get(i).track().kind());
            sdp.append(audio ? "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n" : "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n")
                    .append("c=IN IP4 0.0.0.0\r\n")
                    .append("a=ice-ufrag:").append(ufrag).append("\r\n")
                    .append("a=ice-pwd:").append(pwd).append("\r\n")
                    .append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n")
                    .append("a=setup:actpass\r\n")
                    .append("a=mid:").append(i).append("\r\n")
                    .append("a=sendrecv\r\na=rtcp-mux\r\n")
                    .append(audio ? "a=rtpmap:111 opus/48000/2\r\n" : "a=rtpmap:96 VP8/90000\r\n");
        }
        // Answers at once on the caller's thread; the real engine calls back later on its own
        // thread.
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }

    /** Then gathers the bundle's candidates on loopback: a UDP and a TCP host candidate for mid 0. */
    public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        // Fixed loopback candidates on every call; the real engine gathers them from the network.
        observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 "
                + (50000 + random.nextInt(10000)) + " typ host generation 0 ufrag " + ufrag));
        observer.onIceCandidate(new IceCandidate("0", 0, "candidate:2 1 tcp 1518280447 127.0.0.1 9"
                + " typ host tcptype active generation 0 ufrag " + ufrag));
    }

    /** An answer to the local offer connects at once; anything else fails. */
    public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (closed || localDescription == null || sdp.type != SessionDescription.Type.ANSWER) {
            sdpObserver.onSetFailure("Called in wrong state");
            return;
        }
        sdpObserver.onSetSuccess();
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }

    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        // Candidate ignored; the real engine refuses one before the remote description is set.
        return !closed;
    }

    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        observer.onIceConnectionChange(IceConnectionState.CLOSED);
        observer.onConnectionChange(PeerConnectionState.CLOSED);
    }
}
