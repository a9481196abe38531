// Stand-in for the WebRTC engine's video frame; the stand-in engine produces none.
package org.webrtc;

public class VideoFrame {
}
