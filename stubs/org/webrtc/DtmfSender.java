// Stand-in for the WebRTC engine's DTMF sender: it takes the tones and plays nothing.
package org.webrtc;

public class DtmfSender {

    /** Tones 0-9, A-D, * and #; durations in milliseconds. */
    public boolean insertDtmf(String tones, int duration, int interToneGap) {
        // True even for tones the real sender rejects.
        return true;
    }
}
