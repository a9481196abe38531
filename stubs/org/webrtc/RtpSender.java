// Stand-in for the WebRTC engine's sender of one local track.
package org.webrtc;

public class RtpSender {

    private final MediaStreamTrack track;
    private final DtmfSender dtmfSender = new DtmfSender();
    private RtpParameters parameters = new RtpParameters();

    RtpSender(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }

    public DtmfSender dtmf() {
        return dtmfSender;
    }

    public RtpParameters getParameters() {
        return parameters;
    }

    /**
     * Always accepts, unlike the engine, which can reject invalid parameters with false.
     */
    public boolean setParameters(RtpParameters parameters) {
        this.parameters = parameters;
        return true;
    }
}
