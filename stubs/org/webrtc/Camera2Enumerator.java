// Stand-in for the WebRTC engine's camera list over the Camera2 API: the same two cameras as Camera1Enumerator.
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator extends Camera1Enumerator {

    public Camera2Enumerator(Context context) {
        // Context unused; the real one queries it for the cameras.
        super(true);
    }
}
