// Stand-in for the WebRTC engine's renderer that writes video to a file; it writes nothing.
package org.webrtc;

public class VideoFileRenderer {

    public void release() {
    }
}
