// Stand-in for the WebRTC engine's sending parameters of one track.
package org.webrtc;

import java.util.Collections;
import java.util.List;

public class RtpParameters {

    public static class Encoding {
        /** Null means no cap. */
        public Integer maxBitrateBps;
    }

    public final List<Encoding> encodings = Collections.singletonList(new Encoding());
}
