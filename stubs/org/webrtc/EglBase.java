// Stand-in for the WebRTC engine's shared EGL context; the stand-in renderers draw nothing, so it holds none.
package org.webrtc;

public class EglBase {

    /** The context handed to renderers. */
    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    /** Releases the context; it holds none here. */
    public void release() {
    }
}
