package mcsserver;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Part of the customer-service server stand-in: the agent's end of a voice or video call,
 * signalled with IQs in jx:call:kurento (see KurentoIQ). The agent answers, rejects, hangs up or
 * calls through the console; its answer SDP is made from the offer it got.
 */
class Calls {
    static final String NS = "jx:call:kurento";
    private final McsServer server;
    String visitorJid;
    String agent;
    String room;
    String offer;
    final List<String> candidates = new ArrayList<>();
    String state = "idle";

    Calls(McsServer server) {
        this.server = server;
    }

    /** A call signal from the visitor to an agent: always acknowledged. */
    void fromVisitor(XmppSession from, String agentNode, Xml iq) {
        Xml kurento = iq.kid("kurento", NS);
        if (!"set".equals(iq.attr("type"))) return;
        if (kurento == null) {
            from.send(McsServer.error(iq, "service-unavailable", null).toString());
            return;
        }
        from.send(McsServer.result(iq).toString());
        String event = kurento.attr("event");
        server.agentLog.add(agentNode + " <- call " + event);
        if ("call".equals(event) || "accept".equals(event)) {
            visitorJid = from.jid;
            agent = agentNode;
            room = kurento.attr("room");
            offer = kurento.kidText("sdp");
            candidates.clear();
            state = "ringing";
            if ("accept".equals(event)) answer();
        } else if ("onIceCandidate".equals(event)) {
            candidates.add(kurento.kidText("candidate"));
        } else if ("stop".equals(event)) {
            state = "stopped: " + kurento.attr("reason");
        }
    }

    private void send(String event, Xml kurento) {
        Xml iq = new Xml("iq").attr("type", "set").attr("id", UUID.randomUUID().toString())
                .attr("from", agent + "@" + server.domain + "/console");
        iq.add(kurento.attr("xmlns", NS).attr("event", event));
        server.deliver(visitorJid, iq);
    }

    /** The agent answers the offer it got, then sends its own candidate. */
    synchronized void answer() {
        String mid = "0";
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("a=mid:")) {
                mid = line.substring(6);
                break;
            }
        }
        // Apart from setup and ice-ufrag, the answer repeats the offer's lines. A real answerer
        // writes its own description.
        String sdp = offer.replace("a=setup:actpass", "a=setup:active")
                .replaceAll("a=ice-ufrag:\\S+", "a=ice-ufrag:" + UUID.randomUUID().toString().substring(0, 8));
        send("startCommunication", new Xml("kurento").add(new Xml("sdp").text(sdp)));
        // The candidate is fixed here. A real agent sends the candidates its ICE agent gathers.
        send("iceCandidate", new Xml("kurento").attr("sdpMid", mid).attr("sdpMLineIndex", 0)
                .add(new Xml("candidate").text("candidate:1 1 udp 2122260223 127.0.0.1 40000 typ host")));
        state = "connected";
    }

    /** The agent ends the call, or turns it down while it rings. */
    synchronized void stop(String reason) {
        send("stopCommunication", new Xml("kurento").attr("room", room).attr("reason", reason));
        state = "stopped: " + reason;
    }

    /** The agent of the room calls its visitor. */
    synchronized void call(McsServer.Room room) {
        visitorJid = room.visitorJid;
        agent = room.agent;
        this.room = room.sessionId;
        candidates.clear();
        state = "calling";
        send("incomingCall", new Xml("kurento").attr("room", room.sessionId));
    }
}
