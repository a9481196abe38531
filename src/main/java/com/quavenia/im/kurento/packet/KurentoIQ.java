package com.quavenia.im.kurento.packet;

import com.quavenia.jivesoftware.smack.packet.IQ;

/**
 * Call signal, always an IQ of type set that the other side answers with an empty result:
 * <pre>
 * &lt;iq type='set'&gt;&lt;kurento xmlns='jx:call:kurento' event='…' room='…' reason='…' sdpMid='…' sdpMLineIndex='0'&gt;
 *   &lt;sdp&gt;…&lt;/sdp&gt;&lt;candidate&gt;…&lt;/candidate&gt;
 * &lt;/kurento&gt;&lt;/iq&gt;
 * </pre>
 * Only the fields of the event are present. From the visitor: call and accept (room, sdp: the
 * visitor's offer), onIceCandidate (candidate, sdpMid, sdpMLineIndex), stop (room, reason bye or
 * rejected). From the agent: incomingCall (room), startCommunication (sdp: the answer),
 * iceCandidate (candidate, sdpMid, sdpMLineIndex), stopCommunication (room, reason).
 */
public class KurentoIQ extends IQ {

    public static final String ELEMENT = "kurento";
    public static final String NAMESPACE = "jx:call:kurento";

    private final String event;
    private final String room;
    private final String sdp;
    private final String reason;
    private final String candidate;
    private final String sdpMid;
    /**
     * 0 when absent. It is written only together with a candidate.
     */
    private final int sdpMLineIndex;

    public KurentoIQ(String event, String room, String sdp, String reason, String candidate, String sdpMid, int sdpMLineIndex) {
        super(ELEMENT, NAMESPACE);
        this.event = event;
        this.room = room;
        this.sdp = sdp;
        this.reason = reason;
        this.candidate = candidate;
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        // Every signal is a set IQ, including those the provider builds from received stanzas.
        setType(Type.set);
    }

    public static KurentoIQ call(String sdp, String room) {
        return new KurentoIQ("call", room, sdp, null, null, null, 0);
    }

    public static KurentoIQ accept(String sdp, String room) {
        return new KurentoIQ("accept", room, sdp, null, null, null, 0);
    }

    public static KurentoIQ stop(String reason, String room) {
        return new KurentoIQ("stop", room, null, reason, null, null, 0);
    }

    /**
     * Candidate signals carry no room attribute.
     */
    public static KurentoIQ onIceCandidate(String candidate, int sdpMLineIndex, String sdpMid) {
        return new KurentoIQ("onIceCandidate", null, null, null, candidate, sdpMid, sdpMLineIndex);
    }

    public String getEvent() {
        return event;
    }

    public String getRoom() {
        return room;
    }

    public String getSdp() {
        return sdp;
    }

    public String getReason() {
        return reason;
    }

    public String getCandidate() {
        return candidate;
    }

    public String getSdpMid() {
        return sdpMid;
    }

    public int getSdpMLineIndex() {
        return sdpMLineIndex;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Null attributes are skipped, so each signal holds only its event's fields.
        xml.optAttribute("event", event);
        xml.optAttribute("room", room);
        xml.optAttribute("reason", reason);
        xml.optAttribute("sdpMid", sdpMid);
        // With no sdp and no candidate, the child closes as an empty element, e.g. <kurento
        // xmlns='jx:call:kurento' event='stop' room='r' reason='bye'/>.
        if (candidate == null && sdp == null) {
            xml.setEmptyElement();
            return xml;
        }
        // The index is a primitive with no null. Without this check, every signal would carry
        // sdpMLineIndex='0'.
        if (candidate != null) {
            xml.attribute("sdpMLineIndex", sdpMLineIndex);
        }
        xml.rightAngleBracket();
        // sdp is written before candidate. The provider accepts either order.
        xml.optElement("sdp", sdp);
        xml.optElement("candidate", candidate);
        return xml;
    }
}
