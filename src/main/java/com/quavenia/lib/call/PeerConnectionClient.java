/*
 * Wraps one peer connection of the media engine. createPeerConnectionFactory must run before
 * createPeerConnection, which builds the connection from the signalling ICE servers and adds a
 * local audio track. When video is enabled and a capturer is given, it also starts capture and
 * adds a camera track shown on the local sink. createOffer and setRemoteDescription share one SDP
 * observer, which sets a created offer as the local description and reports it; pcObserver
 * forwards candidates and state changes. Every later call reads peerConnection into a local first
 * and does nothing once close has cleared it.
 */
package com.quavenia.lib.call;

import android.content.Context;

import com.quavenia.im.util.log.JXLog;

import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

/**
 * Drives one peer connection of the media engine: a local audio track, and for video calls a
 * camera track, the local offer, the remote answer and candidates. The engine's callbacks are
 * handed on through PeerConnectionEvents on the engine's thread.
 */
public class PeerConnectionClient {

    /**
     * DTMF tone length and the pause between tones, in milliseconds, passed to insertDtmf; a
     * two-tone string such as "12" takes 100 + 70 + 100 = 270 ms.
     */
    private static final int DTMF_DURATION_MS = 100;
    private static final int DTMF_GAP_MS = 70;

    private final PeerConnectionParameters peerConnectionParameters;
    private final PeerConnectionEvents events;
    /**
     * One observer serves both offer creation and description setting; its pending localSdp tells
     * onSetSuccess whether a local offer was just set.
     */
    private final SDPObserver sdpObserver = new SDPObserver();
    /**
     * Null until createPeerConnectionFactory and again after close; createPeerConnection uses it
     * without a null check, so the factory must exist first.
     */
    private PeerConnectionFactory factory;
    /**
     * Set by createPeerConnection and cleared by close; the methods below copy it into a local
     * before use.
     */
    private PeerConnection peerConnection;
    /**
     * Kept only when a video track was set up, so changeCaptureFormat, switchCamera and close
     * touch the capturer only in video calls.
     */
    private VideoCapturer videoCapturer;
    private AudioTrack localAudioTrack;
    private VideoTrack localVideoTrack;
    /**
     * Senders returned by addTrack: audioSender carries DTMF and videoSender the bitrate cap;
     * videoSender stays null in audio-only calls.
     */
    private RtpSender audioSender;
    private RtpSender videoSender;

    /**
     * Settings of a call. The switches after videoMaxBitrate tune codecs and audio processing of
     * a native engine; the engine here has none of them, so they are taken and not kept.
     */
    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;
        public final int videoMaxBitrate;

        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing,
                                        int videoWidth, int videoHeight, int videoFps, int videoMaxBitrate, String videoCodec,
                                        boolean videoCodecHwAcceleration, boolean videoFlexfecEnabled, int audioStartBitrate,
                                        String audioCodec, boolean noAudioProcessing, boolean aecDump, boolean saveInputAudioToFile,
                                        boolean useOpenSLES, boolean disableBuiltInAEC, boolean disableBuiltInAGC,
                                        boolean disableBuiltInNS, boolean disableWebRtcAGCAndHPF, boolean enableRtcEventLog,
                                        DataChannelParameters dataChannelParameters) {
            this.videoCallEnabled = videoCallEnabled;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoMaxBitrate = videoMaxBitrate;
        }
    }

    /** Settings of a data channel; calls here open none. */
    public static class DataChannelParameters {
    }

    /**
     * Receiver of everything the connection reports; onPeerConnectionError is raised only when
     * setting a description fails.
     */
    public interface PeerConnectionEvents {
        void onLocalDescription(SessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onIceConnected();

        void onIceDisconnected();

        void onConnected();

        void onDisconnected();

        void onPeerConnectionClosed();

        void onPeerConnectionStatsReady(StatsReport[] reports);

        void onPeerConnectionError(String description);
    }

    /** The context and EGL base are what a native engine renders with; the engine here needs neither. */
    public PeerConnectionClient(Context appContext, EglBase eglBase, PeerConnectionParameters peerConnectionParameters, PeerConnectionEvents events) {
        this.peerConnectionParameters = peerConnectionParameters;
        this.events = events;
    }

    /**
     * Must run before createPeerConnection, which dereferences the factory directly.
     */
    public void createPeerConnectionFactory(PeerConnectionFactory.Options options) {
        factory = new PeerConnectionFactory(options);
    }

    /**
     * The local video goes to localRender. The engine here receives no remote video, so
     * remoteSink gets no track.
     */
    public void createPeerConnection(VideoSink localRender, VideoSink remoteSink, VideoCapturer videoCapturer,
                                     AppRTCClient.SignalingParameters signalingParameters) {
        JXLog.d("[PeerConnectionClient.createPeerConnection] video = " + peerConnectionParameters.videoCallEnabled
                + ", initiator = " + signalingParameters.initiator);
        // From here on pcObserver receives this connection's candidates and state changes.
        peerConnection = factory.createPeerConnection(signalingParameters.iceServers, pcObserver);
        // Audio is always added; its sender is kept so sendDTMF has something to send on.
        localAudioTrack = factory.createAudioTrack();
        audioSender = peerConnection.addTrack(localAudioTrack);
        // Video needs both the setting and a capturer; if either is missing the call stays audio
        // only and the video fields stay null.
        if (peerConnectionParameters.videoCallEnabled && videoCapturer != null) {
            this.videoCapturer = videoCapturer;
            // Capture starts at the configured size and frame rate; changeCaptureFormat can change
            // it later through the kept capturer.
            videoCapturer.startCapture(peerConnectionParameters.videoWidth, peerConnectionParameters.videoHeight,
                    peerConnectionParameters.videoFps);
            localVideoTrack = factory.createVideoTrack();
            // The local preview sink is attached before the track is added to the connection.
            localVideoTrack.addSink(localRender);
            videoSender = peerConnection.addTrack(localVideoTrack);
        }
    }

    /** The offer is reported by onLocalDescription once it is set, before its candidates. */
    public void createOffer() {
        // The field is read once, so the null check and the call see the same object even if close
        // clears the field meanwhile.
        PeerConnection pc = peerConnection;
        if (pc != null) {
            // Success goes to SDPObserver.onCreateSuccess, which sets the offer locally.
            pc.createOffer(sdpObserver);
        }
    }

    public void setRemoteDescription(SessionDescription sdp) {
        PeerConnection pc = peerConnection;
        if (pc != null) {
            // With no offer pending, localSdp is null and onSetSuccess reports nothing; a failure
            // goes to onPeerConnectionError.
            pc.setRemoteDescription(sdpObserver, sdp);
        }
    }

    public void addRemoteIceCandidate(IceCandidate candidate) {
        PeerConnection pc = peerConnection;
        // addIceCandidate returns false when the engine refuses the candidate, which is only
        // logged; candidates that arrive before createPeerConnection or after close are dropped
        // silently.
        if (pc != null && !pc.addIceCandidate(candidate)) {
            JXLog.e("[PeerConnectionClient.addRemoteIceCandidate] not added: " + candidate);
        }
    }

    /** Ends in onPeerConnectionClosed. */
    public void close() {
        // Capture is stopped only in video calls, where videoCapturer was kept.
        if (videoCapturer != null) {
            videoCapturer.stopCapture();
            videoCapturer = null;
        }
        PeerConnection pc = peerConnection;
        // The field is cleared before closing, so calls made during or after close find null and
        // do nothing; the CLOSED state then reaches onPeerConnectionClosed.
        peerConnection = null;
        if (pc != null) {
            pc.close();
        }
        // After close, createPeerConnectionFactory has to run again before another
        // createPeerConnection.
        factory = null;
    }

    public void changeCaptureFormat(int width, int height, int framerate) {
        if (videoCapturer != null) {
            videoCapturer.changeCaptureFormat(width, height, framerate);
        }
    }

    public void setAudioEnabled(boolean enable) {
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(enable);
        }
    }

    public void setVideoEnabled(boolean enable) {
        if (localVideoTrack != null) {
            localVideoTrack.setEnabled(enable);
        }
    }

    /** Caps every encoding of the local video; null lifts the cap. */
    public void setVideoMaxBitrate(Integer maxBitrateKbps) {
        if (videoSender == null) {
            return;
        }
        RtpParameters parameters = videoSender.getParameters();
        for (RtpParameters.Encoding encoding : parameters.encodings) {
            // Kbps to bps: 1500 becomes 1500000; null clears maxBitrateBps so no cap applies.
            encoding.maxBitrateBps = maxBitrateKbps == null ? null : maxBitrateKbps * 1000;
        }
        // The edited parameters take effect only when handed back to the sender.
        videoSender.setParameters(parameters);
    }

    public void switchCamera() {
        // Only camera capturers can switch; with any other capturer, or none, the call does
        // nothing.
        if (videoCapturer instanceof CameraVideoCapturer) {
            ((CameraVideoCapturer) videoCapturer).switchCamera();
        }
    }

    /** Sends the tones on the audio track. */
    public void sendDTMF(String tones) {
        if (audioSender != null) {
            // Without an audio sender, before createPeerConnection, the tones are dropped.
            audioSender.dtmf().insertDtmf(tones, DTMF_DURATION_MS, DTMF_GAP_MS);
        }
    }

    /**
     * Forwards engine callbacks to events; only CONNECTED and DISCONNECTED ICE states and
     * CONNECTED, DISCONNECTED and CLOSED connection states are passed on, while other states are
     * only logged.
     */
    private final PeerConnection.Observer pcObserver = new PeerConnection.Observer() {
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            events.onIceCandidate(candidate);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            JXLog.d("[PeerConnectionClient.onIceConnectionChange] " + newState);
            if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                events.onIceConnected();
            } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                events.onIceDisconnected();
            }
        }

        @Override
        public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
            JXLog.d("[PeerConnectionClient.onConnectionChange] " + newState);
            if (newState == PeerConnection.PeerConnectionState.CONNECTED) {
                events.onConnected();
            } else if (newState == PeerConnection.PeerConnectionState.DISCONNECTED) {
                events.onDisconnected();
            } else if (newState == PeerConnection.PeerConnectionState.CLOSED) {
                events.onPeerConnectionClosed();
            }
        }
    };

    /** Sets the offer it creates as the local description and reports it once that is set. */
    private class SDPObserver implements SdpObserver {
        /**
         * The offer between its creation and its successful setting; non-null means a local set is
         * in flight.
         */
        private SessionDescription localSdp;

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            localSdp = sdp;
            PeerConnection pc = peerConnection;
            if (pc != null) {
                // Passing this observer routes the result back to onSetSuccess or onSetFailure;
                // after close nothing is set.
                pc.setLocalDescription(this, sdp);
            }
        }

        @Override
        public void onSetSuccess() {
            if (localSdp != null) {
                SessionDescription sdp = localSdp;
                // Cleared before reporting so the offer is delivered once, and a later remote
                // description reports nothing.
                localSdp = null;
                events.onLocalDescription(sdp);
            }
        }

        @Override
        public void onSetFailure(String error) {
            // Failures of local and remote sets both end here, told apart only by the engine's
            // error text.
            events.onPeerConnectionError("setSDP error: " + error);
        }
    }
}
