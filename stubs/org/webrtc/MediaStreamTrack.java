// Stand-in for the WebRTC engine's media track: it carries no media, only its kind.
package org.webrtc;

public abstract class MediaStreamTrack {

    /** "audio" or "video". */
    public abstract String kind();

    /** There is no media to switch on or off. */
    public boolean setEnabled(boolean enable) {
        return true;
    }
}
