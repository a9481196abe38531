// Stand-in for the WebRTC engine's video view: an Android SurfaceView that draws nothing.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {

    private boolean initialized;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    /** Throws when called twice without release, as the engine's view does. */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        if (initialized) {
            throw new IllegalStateException("Already initialized");
        }
        initialized = true;
    }

    public void release() {
        initialized = false;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void setEnableHardwareScaler(boolean enabled) {
    }

    public void setMirror(boolean mirror) {
    }

    /**
     * Empty here, while the engine's view draws each frame.
     */
    @Override
    public void onFrame(VideoFrame frame) {
    }
}
