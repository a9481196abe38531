// Stand-in for the WebRTC engine's statistics report; the stand-in engine gathers none.
package org.webrtc;

public class StatsReport {
}
