package mcsserver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the customer-service server stand-in: the stanzas whose form the SDK's own classes fix
 * (Workgroup, WorkGroupManager, the extension elements of im.chat.common.message, MessageJsonUtil).
 */
class JoinRequest {

    /** The request type of a join-queue: 1 transfer, 2 request, 3 robot. */
    static String type(Xml join) {
        return join.kidText("type");
    }

    static Xml queueStatus(String workgroupJid, int position, String queueName) {
        Xml message = new Xml("message").attr("from", workgroupJid);
        message.add(new Xml("body").text(queueName));
        Xml status = message.child("queue-status", McsServer.WORKGROUP_NS);
        status.add(new Xml("position").text(position)).add(new Xml("time").text(position * 60));
        return message;
    }

    static Xml departed(String workgroupJid) {
        Xml message = new Xml("message").attr("from", workgroupJid);
        message.child("depart-queue", McsServer.WORKGROUP_NS);
        return message;
    }

    static Xml invitation(String roomJid, String workgroupJid, String suborgId, String sessionId) {
        Xml message = new Xml("message").attr("from", roomJid);
        message.child("x", McsServer.MUC_USER_NS).add(new Xml("invite").attr("from", workgroupJid));
        message.child("session", "http://jivesoftware.com/protocol/workgroup").attr("id", sessionId);
        message.child("sp", "urn:xmpp:suborg").text(suborgId);
        return message;
    }

    static String textBody(String text) throws JSONException {
        return new JSONObject().put("type", "text").put("content", text).toString();
    }

    /** composing, recording or gone; the typed text goes in the body. */
    static Xml chatState(String state) {
        return new Xml("sp").attr("xmlns", "urn:xmpp:prepare").text(state);
    }

    static Xml revoke(String messageId) {
        return new Xml("sp").attr("xmlns", "urn:xmpp:revoke").text(messageId);
    }

    /** The robot hands the visitor over to the queue of its suborg. */
    static Xml handover(String robotJid, String suborgId) {
        Xml presence = new Xml("presence").attr("from", robotJid);
        presence.child("robot", "jx:mcs:robot").attr("type", "joinQueue");
        presence.child("sp", "urn:xmpp:suborg").text(suborgId);
        return presence;
    }
}
