// Stand-in for the WebRTC engine's renderer settings.
package org.webrtc;

public class RendererCommon {

    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL }

    /** Renderer callbacks; the stand-in renderers render no frame, so they call none. */
    public interface RendererEvents {
    }
}
