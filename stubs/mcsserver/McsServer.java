package mcsserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the customer-service server that the SDK talks to (XMPP and REST), on loopback.
 * Its data (workgroups, agents, robot, queue limit, questions) is stubs/mcs-server.json. Agents
 * are people: what they do comes from {@link #command(String)} or the Java calls below.
 */
public class McsServer {
    static final String WORKGROUP_NS = "http://jabber.org/protocol/workgroup";
    static final String MUC_USER_NS = "http://jabber.org/protocol/muc#user";

    final JSONObject settings;
    final String domain;
    final String appKey;
    final Map<String, String> passwords = new LinkedHashMap<>();
    final Map<String, String> tokens = new LinkedHashMap<>();
    final Map<String, Boolean> online = new LinkedHashMap<>();
    final List<XmppSession> sessions = new CopyOnWriteArrayList<>();
    /** Waiting visitors per skills id, first in line first. */
    final Map<String, List<Waiting>> queues = new LinkedHashMap<>();
    final Map<String, Room> rooms = new LinkedHashMap<>();
    final List<JSONObject> chatLogs = new ArrayList<>();
    final Map<String, List<Xml>> offline = new LinkedHashMap<>();
    /** What the agents received: messages, revokes, typing, call signals; the console prints it. */
    final List<String> agentLog = new CopyOnWriteArrayList<>();
    final Calls calls = new Calls(this);
    private ServerSocket xmpp;
    private RestApi rest;
    Room current;

    /** A visitor in line, with its join request's extendData (the remark) and customData (an agent). */
    static class Waiting {
        String jid;
        String bareJid;
        String suborgId;
        String extendData;
        String customData;
    }

    static class Room {
        String sessionId;
        String jid;
        String skillsId;
        String suborgId;
        String visitor;
        String visitorJid;
        String visitorNick;
        String agent;
        String agentNick;
        String remark;
    }

    public McsServer() throws JSONException, IOException {
        this(McsServer.class.getResourceAsStream("/mcs-server.json"));
    }

    public McsServer(InputStream settings) throws JSONException, IOException {
        this.settings = new JSONObject(new String(settings.readAllBytes(), StandardCharsets.UTF_8));
        domain = this.settings.getString("domain");
        appKey = this.settings.getString("appKey");
        for (JSONObject group : each(this.settings.getJSONArray("workgroups"))) {
            queues.put(group.getString("skillsId"), new ArrayList<>());
            for (JSONObject agent : each(group.getJSONArray("agents"))) {
                passwords.put(agentNode(agent.getString("name")), agent.getString("password"));
                online.put(agent.getString("name"), agent.optBoolean("online", true));
            }
        }
    }

    /** Starts XMPP and REST on loopback; 0 takes a free port. */
    public synchronized McsServer start(int xmppPort, int restPort) throws JSONException, IOException {
        xmpp = new ServerSocket(xmppPort, 50, InetAddress.getLoopbackAddress());
        rest = new RestApi(this, restPort);
        Thread accept = new Thread(() -> {
            while (!xmpp.isClosed()) {
                try {
                    Socket socket = xmpp.accept();
                    XmppSession session = new XmppSession(this, socket);
                    new Thread(session, "mcs-xmpp").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "mcs-accept");
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    public int xmppPort() {
        return xmpp.getLocalPort();
    }

    public int restPort() {
        return rest.port();
    }

    public String host() {
        return xmpp.getInetAddress().getHostAddress();
    }

    public void stop() throws IOException {
        xmpp.close();
        rest.stop();
        for (XmppSession session : sessions) session.close();
    }

    static List<JSONObject> each(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    String agentNode(String name) {
        return appKey.substring(0, appKey.indexOf('#')) + "#mcs_" + name;
    }

    String visitorNode(String username) {
        return appKey + "_" + username;
    }

    JSONObject workgroup(String skillsId) throws JSONException {
        for (JSONObject group : each(settings.getJSONArray("workgroups"))) {
            if (group.getString("skillsId").equals(skillsId)) return group;
        }
        return null;
    }

    /** Visitors register on their first login; the password stays theirs. */
    synchronized String register(String username) {
        return passwords.computeIfAbsent(visitorNode(username), n -> UUID.randomUUID().toString());
    }

    synchronized boolean checkPassword(String node, String password) {
        return password.equals(passwords.get(node));
    }

    // ---- connections and routing

    synchronized void bound(XmppSession session) {
        sessions.add(session);
    }

    synchronized void closed(XmppSession session) {
        if (!sessions.remove(session)) return;
        for (Room room : rooms.values()) {
            if (session.jid.equals(room.visitorJid)) room.visitorJid = null;
        }
        for (List<Waiting> queue : queues.values()) {
            queue.removeIf(w -> w.jid.equals(session.jid));
        }
    }

    XmppSession session(String jid) {
        for (XmppSession s : sessions) {
            if (s.jid.equals(jid) || s.bareJid().equals(jid)) return s;
        }
        return null;
    }

    static Xml result(Xml iq) {
        return new Xml("iq").attr("type", "result").attr("id", iq.attr("id")).attr("to", iq.attr("from"))
                .attr("from", iq.attr("to"));
    }

    static Xml error(Xml iq, String condition, Xml extension) {
        Xml reply = new Xml(iq.name).attr("type", "error").attr("id", iq.attr("id")).attr("to", iq.attr("from"))
                .attr("from", iq.attr("to"));
        Xml error = reply.child("error", null).attr("type", "cancel");
        error.child(condition, "urn:ietf:params:xml:ns:xmpp-stanzas");
        if (extension != null) error.add(extension);
        return reply;
    }

    synchronized void route(XmppSession from, Xml stanza) throws JSONException {
        String to = stanza.attr("to");
        String host = to == null ? domain : to.substring(to.indexOf('@') + 1).split("/")[0];
        String node = to == null || !to.contains("@") ? null : to.substring(0, to.indexOf('@'));
        if (host.equals("workgroup." + domain)) {
            workgroup(from, node, stanza);
        } else if (host.equals("conference." + domain)) {
            room(from, node, to, stanza);
        } else if (node != null && node.equals(settings.getJSONObject("robot").getString("name"))) {
            robot(from, stanza);
        } else if (node != null && passwords.containsKey(node) && node.contains("#mcs_")) {
            toAgent(from, node, stanza);
        } else if (node != null) {
            deliver(to, stanza);
        } else {
            toServer(from, stanza);
        }
    }

    private void toServer(XmppSession from, Xml stanza) {
        if ("presence".equals(stanza.name)) {
            // Presence here only sets the session's available flag and hands back stored messages.
            // An XMPP server under RFC 6121 would also broadcast the presence to the user's
            // subscribed contacts and send their current presence back; nothing is broadcast here.
            from.available = !"unavailable".equals(stanza.attr("type"));
            List<Xml> stored = offline.remove(from.bareJid());
            if (from.available && stored != null) {
                for (Xml message : stored) from.send(message.attr("to", from.jid).toString());
            }
        } else if ("iq".equals(stanza.name) && ("get".equals(stanza.attr("type")) || "set".equals(stanza.attr("type")))) {
            Xml reply = result(stanza);
            // A roster query always gets an empty roster back. An XMPP server under RFC 6121
            // returns the items stored in the user's roster.
            if (stanza.kid("query", "jabber:iq:roster") != null) reply.child("query", "jabber:iq:roster");
            boolean served = !reply.kids.isEmpty() || stanza.kid("session") != null || stanza.kid("ping", "urn:xmpp:ping") != null;
            from.send((served ? reply : error(stanza, "service-unavailable", null)).toString());
        }
    }

    /** To a connected user, or kept for the next login where it is a message. */
    void deliver(String to, Xml stanza) {
        XmppSession session = session(to);
        if (session != null) {
            session.send(stanza.attr("to", session.jid).toString());
        } else if ("message".equals(stanza.name)) {
            String bare = to.split("/")[0];
            stanza.add(new Xml("delay").attr("xmlns", "urn:xmpp:delay")
                    .attr("stamp", java.time.Instant.now().toString()));
            offline.computeIfAbsent(bare, k -> new ArrayList<>()).add(stanza);
        } else if ("iq".equals(stanza.name) && !"result".equals(stanza.attr("type")) && !"error".equals(stanza.attr("type"))) {
            XmppSession sender = session(stanza.attr("from"));
            if (sender != null) sender.send(error(stanza, "service-unavailable", null).toString());
        }
    }

    // ---- workgroups

    private void workgroup(XmppSession from, String node, Xml stanza) throws JSONException {
        String skillsId = node == null ? null : node.substring(node.indexOf('_') + 1);
        JSONObject group = skillsId == null ? null : workgroup(skillsId);
        if (!"iq".equals(stanza.name) || "result".equals(stanza.attr("type")) || "error".equals(stanza.attr("type"))) {
            return;
        }
        Xml join = stanza.kid("join-queue", WORKGROUP_NS);
        if (group == null) {
            from.send(error(stanza, "item-not-found", null).toString());
        } else if (join != null) {
            joinQueue(from, group, stanza, join);
        } else if (stanza.kid("depart-queue", WORKGROUP_NS) != null) {
            List<Waiting> queue = queues.get(skillsId);
            queue.removeIf(w -> w.bareJid.equals(from.bareJid()));
            from.send(result(stanza).toString());
            queueStatus(skillsId);
        } else {
            from.send(error(stanza, "service-unavailable", null).toString());
        }
    }

    private void joinQueue(XmppSession from, JSONObject group, Xml iq, Xml join) throws JSONException {
        String skillsId = group.getString("skillsId");
        JSONObject robot = settings.getJSONObject("robot");
        String type = JoinRequest.type(join);
        boolean agentOnline = false;
        for (JSONObject agent : each(group.getJSONArray("agents"))) {
            agentOnline |= online.get(agent.getString("name"));
        }
        if ("3".equals(type) && robot.getBoolean("on")) {
            Xml reply = result(iq);
            reply.child("robot", "jx:mcs:robot").attr("to", robot.getString("name") + "@" + domain)
                    .attr("name", robot.getString("nick")).attr("robotSessionId", UUID.randomUUID().toString());
            from.send(reply.toString());
            return;
        }
        if (!agentOnline) {
            // Without a robot or a leave message the error carries no extension: nobody is online.
            Xml extension = robot.getBoolean("on")
                    ? new Xml("robot").attr("xmlns", "jx:mcs:robot").attr("to", robot.getString("name") + "@" + domain)
                    .attr("name", robot.getString("nick"))
                    : !settings.has("leaveMessage") ? null
                    : new Xml("offlineReception").attr("xmlns", "jx:mcs:offlineReception")
                    .text(settings.getString("leaveMessage"));
            from.send(error(iq, "service-unavailable", extension).toString());
            return;
        }
        List<Waiting> queue = queues.get(skillsId);
        queue.removeIf(w -> w.bareJid.equals(from.bareJid()));
        if (queue.size() >= settings.getInt("queueLimit")) {
            from.send(error(iq, "forbidden", null).toString());
            return;
        }
        Waiting waiting = new Waiting();
        waiting.jid = from.jid;
        waiting.bareJid = from.bareJid();
        waiting.suborgId = group.getString("suborgId");
        waiting.extendData = join.kidText("extendData");
        waiting.customData = join.kidText("customData");
        queue.add(waiting);
        from.send(result(iq).toString());
        queueStatus(skillsId);
    }

    /** Tells each waiting visitor of the workgroup its place in line. */
    private void queueStatus(String skillsId) throws JSONException {
        List<Waiting> queue = queues.get(skillsId);
        for (int i = 0; i < queue.size(); i++) {
            Waiting w = queue.get(i);
            deliver(w.jid, JoinRequest.queueStatus(workgroupJid(skillsId), i + 1, workgroup(skillsId).getString("displayName")));
        }
    }

    String workgroupJid(String skillsId) {
        return appKey + "_" + skillsId + "@workgroup." + domain;
    }

    // ---- the agent's side

    /**
     * An agent takes the first visitor waiting for the workgroup: a room, and the invitation. With no
     * agent named, the one the request's customData names (node or JID) if online here, else the last online.
     */
    public synchronized Room take(String skillsId, String agentName) throws JSONException {
        List<Waiting> queue = queues.get(skillsId);
        if (queue == null || queue.isEmpty()) return null;
        Waiting w = queue.remove(0);
        JSONObject group = workgroup(skillsId);
        if (agentName == null) {
            String named = w.customData == null ? null : w.customData.split("@")[0];
            for (JSONObject agent : each(group.getJSONArray("agents"))) {
                String name = agent.getString("name");
                if (!online.get(name)) continue;
                agentName = name;
                if (agentNode(name).equals(named)) break;
            }
        }
        Room room = new Room();
        room.sessionId = UUID.randomUUID().toString().replace("-", "");
        room.jid = room.sessionId + "@conference." + domain;
        room.skillsId = skillsId;
        room.suborgId = w.suborgId;
        room.visitor = w.bareJid;
        room.agent = agentNode(agentName);
        room.remark = w.extendData;
        for (JSONObject agent : each(group.getJSONArray("agents"))) {
            if (agent.getString("name").equals(agentName)) room.agentNick = agent.getString("nick");
        }
        rooms.put(room.sessionId, room);
        current = room;
        deliver(w.jid, JoinRequest.departed(workgroupJid(skillsId)));
        deliver(w.jid, JoinRequest.invitation(room.jid, workgroupJid(skillsId), room.suborgId, room.sessionId));
        queueStatus(skillsId);
        return room;
    }

    private void agentPresence(Room room, String type, Xml muc) {
        if (room.visitorJid == null) return;
        Xml presence = new Xml("presence").attr("from", room.jid + "/" + room.agent).attr("type", type);
        presence.add(muc == null ? mucItem(room.agentNick) : muc);
        deliver(room.visitorJid, presence);
    }

    private static Xml mucItem(String nick) {
        Xml x = new Xml("x").attr("xmlns", MUC_USER_NS);
        x.child("item", null).attr("nick", nick).attr("affiliation", "member").attr("role", "participant");
        return x;
    }

    /** The agent says a text in the room: kept as chat log and sent to the visitor. */
    public synchronized String say(Room room, String body) throws JSONException {
        String id = UUID.randomUUID().toString();
        Xml message = new Xml("message").attr("type", "groupchat").attr("id", id)
                .attr("from", room.jid + "/" + room.agent);
        message.add(new Xml("body").text(body));
        log(room, id, room.agent + "@" + domain, room.visitor, body);
        deliver(room.visitorJid != null ? room.visitorJid : room.visitor, message);
        return id;
    }

    /** A chat message from the agent, outside the room. */
    public synchronized void push(String visitorBareJid, String agentName, String body) {
        Xml message = new Xml("message").attr("type", "chat").attr("id", UUID.randomUUID().toString())
                .attr("from", agentNode(agentName) + "@" + domain + "/console");
        message.add(new Xml("body").text(body));
        deliver(visitorBareJid, message);
    }

    /** The agent revokes one of the room's messages, or shows typing in it; the room's suborg goes along. */
    public synchronized void sendState(Room room, String messageType, Xml extension, String body) {
        Xml message = new Xml("message").attr("type", messageType).attr("id", UUID.randomUUID().toString())
                .attr("from", room.jid + "/" + room.agent);
        if (body != null) message.add(new Xml("body").text(body));
        message.add(extension);
        message.child("sp", "urn:xmpp:suborg").text(room.suborgId);
        deliver(room.visitorJid != null ? room.visitorJid : room.visitor, message);
    }

    public synchronized void leave(Room room) {
        agentPresence(room, "unavailable", new Xml("x").attr("xmlns", MUC_USER_NS));
    }

    /** The agent ends the session: the room is destroyed with the reason. */
    public synchronized void end(Room room, String reason) {
        Xml x = new Xml("x").attr("xmlns", MUC_USER_NS);
        x.child("item", null).attr("affiliation", "none").attr("role", "none");
        x.child("destroy", null).add(new Xml("reason").text(reason));
        if (room.visitorJid != null) {
            deliver(room.visitorJid, new Xml("presence").attr("type", "unavailable")
                    .attr("from", room.jid + "/" + room.visitorNick).add(x));
        }
        rooms.remove(room.sessionId);
        if (current == room) current = null;
    }

    /** Takes a visitor out of the queue, telling it so. */
    public synchronized void remove(String skillsId, int position) throws JSONException {
        List<Waiting> queue = queues.get(skillsId);
        Waiting w = queue.remove(position - 1);
        deliver(w.jid, JoinRequest.departed(workgroupJid(skillsId)));
        queueStatus(skillsId);
    }

    /** Moves a waiting visitor to another place in line. */
    public synchronized void move(String skillsId, int from, int to) throws JSONException {
        List<Waiting> queue = queues.get(skillsId);
        queue.add(to - 1, queue.remove(from - 1));
        queueStatus(skillsId);
    }

    public synchronized void setOnline(String agentName, boolean on) {
        online.put(agentName, on);
    }

    private void toAgent(XmppSession from, String node, Xml stanza) throws JSONException {
        if ("iq".equals(stanza.name)) {
            calls.fromVisitor(from, node, stanza);
        } else if ("message".equals(stanza.name) && stanza.kid("body") != null) {
            agentLog.add(node + " <- " + stanza.kidText("body"));
        }
    }

    void log(Room room, String id, String from, String to, String body) throws JSONException {
        JSONObject record = new JSONObject();
        record.put("id", id).put("type", "groupchat").put("from", from).put("to", to)
                .put("timestamp", System.currentTimeMillis()).put("body", body)
                .put("suborgId", room.suborgId).put("workgroupId", room.skillsId).put("visitor", room.visitor);
        chatLogs.add(record);
    }

    // ---- rooms

    private void room(XmppSession from, String sessionId, String to, Xml stanza) throws JSONException {
        Room room = sessionId == null ? null : rooms.get(sessionId);
        if (room == null || !room.visitor.equals(from.bareJid())) {
            if ("iq".equals(stanza.name) || "presence".equals(stanza.name) && !"unavailable".equals(stanza.attr("type"))) {
                from.send(error(stanza, "item-not-found", null).toString());
            }
            return;
        }
        if ("presence".equals(stanza.name)) {
            if ("unavailable".equals(stanza.attr("type"))) {
                String status = stanza.kidText("status");
                agentLog.add(room.agent + " <- " + from.node + " left " + sessionId + (status == null ? "" : " (" + status + ")"));
                if ("xEnd".equals(status)) {
                    rooms.remove(room.sessionId);
                    if (current == room) current = null;
                }
                Xml self = new Xml("presence").attr("type", "unavailable").attr("from", to).attr("to", from.jid);
                self.add(mucItem(null).add(new Xml("status").attr("code", "110")));
                from.send(self.toString());
                room.visitorJid = null;
                return;
            }
            room.visitorJid = from.jid;
            room.visitorNick = to.substring(to.indexOf('/') + 1);
            Xml self = new Xml("presence").attr("from", to).attr("to", from.jid);
            self.add(mucItem(null).add(new Xml("status").attr("code", "110")));
            from.send(self.toString());
            agentPresence(room, null, null);
        } else if ("message".equals(stanza.name)) {
            String body = stanza.kidText("body");
            if (body != null && stanza.kid("sp") == null) {
                log(room, stanza.attr("id") == null ? UUID.randomUUID().toString() : stanza.attr("id"),
                        from.bareJid(), room.agent + "@" + domain, body);
            }
            agentLog.add(room.agent + " <- " + stanza);
        } else if ("iq".equals(stanza.name) && !"result".equals(stanza.attr("type")) && !"error".equals(stanza.attr("type"))) {
            Xml muc = stanza.kid("query", "http://jabber.org/protocol/muc#owner");
            boolean destroy = muc != null && muc.kid("destroy") != null;
            if (destroy) {
                rooms.remove(room.sessionId);
                agentLog.add(room.agent + " <- " + from.node + " ended " + sessionId);
            }
            from.send((destroy ? result(stanza) : error(stanza, "service-unavailable", null)).toString());
        }
    }

    // ---- the robot

    private void robot(XmppSession from, Xml stanza) throws JSONException {
        String body = stanza.kidText("body");
        if (!"message".equals(stanza.name) || body == null) return;
        String question = body.startsWith("{") ? new JSONObject(body).optString("content") : body;
        JSONObject robot = settings.getJSONObject("robot");
        if (question.contains(robot.getString("handover"))) {
            deliver(from.jid, JoinRequest.handover(stanza.attr("to"), robot.getString("suborgId")));
            return;
        }
        String answer = JoinRequest.textBody(robot.getString("unknown"));
        for (JSONObject q : each(settings.getJSONArray("commonQuestions"))) {
            if (question.contains(q.getString("question")) || q.getString("question").contains(question)) {
                answer = JoinRequest.textBody(q.getString("answer"));
            }
        }
        Xml reply = new Xml("message").attr("type", "chat").attr("id", UUID.randomUUID().toString())
                .attr("from", stanza.attr("to"));
        reply.add(new Xml("body").text(answer));
        deliver(from.jid, reply);
    }

    // ---- the agent console

    /**
     * One typed agent command; answers what it did. take [skillsId [agent]], say TEXT, push TEXT,
     * typing [TEXT], revoke, leave, end [REASON], call, answer, reject, hangup, move FROM TO,
     * remove POSITION, online AGENT, offline AGENT, log.
     */
    public synchronized String command(String line) throws JSONException {
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        String skillsId = args.length > 0 && queues.containsKey(args[0]) ? args[0] : null;
        if (skillsId == null) {
            for (Map.Entry<String, List<Waiting>> queue : queues.entrySet()) {
                if (skillsId == null && !queue.getValue().isEmpty()) skillsId = queue.getKey();
            }
        }
        Room room = current;
        switch (words[0]) {
            case "take":
                Room taken = skillsId == null ? null : take(skillsId, args.length > 1 ? args[1] : null);
                return taken == null ? "nobody is waiting" : "room " + taken.sessionId + " for " + taken.visitor
                        + (taken.remark == null ? "" : " 备注 " + taken.remark);
            case "online":
            case "offline":
                setOnline(rest, words[0].equals("online"));
                return rest + " " + words[0];
            case "move":
                move(skillsId, Integer.parseInt(args[args.length - 2]), Integer.parseInt(args[args.length - 1]));
                return "moved";
            case "remove":
                remove(skillsId, Integer.parseInt(args[args.length - 1]));
                return "removed";
            case "log":
                String log = String.join("\n", agentLog);
                agentLog.clear();
                return this.rest == null || this.rest.counts.isEmpty() ? log : log + "\nsatisfaction counts " + this.rest.counts;
            case "push":
                XmppSession last = sessions.isEmpty() ? null : sessions.get(sessions.size() - 1);
                if (last == null) return "nobody is online";
                push(last.bareJid(), "alice", JoinRequest.textBody(rest));
                return "pushed to " + last.bareJid();
            default:
        }
        if (room == null) return "no open session";
        switch (words[0]) {
            case "say":
                return "said " + say(room, JoinRequest.textBody(rest));
            case "typing":
                sendState(room, "normal", JoinRequest.chatState(rest.isEmpty() ? "gone" : "composing"),
                        JoinRequest.textBody(rest));
                return "typing";
            case "revoke":
                for (int i = chatLogs.size() - 1; i >= 0; i--) {
                    JSONObject record = chatLogs.get(i);
                    if (record.getString("from").startsWith(room.agent)) {
                        sendState(room, "groupchat", JoinRequest.revoke(record.getString("id")), null);
                        return "revoked " + record.getString("id");
                    }
                }
                return "nothing to revoke";
            case "leave":
                leave(room);
                return "left";
            case "end":
                end(room, rest.isEmpty() ? "会话已结束" : rest);
                return "ended";
            case "call":
                calls.call(room);
                return "calling";
            case "answer":
                calls.answer();
                return "answered";
            case "reject":
                calls.stop("rejected");
                return "rejected";
            case "hangup":
                calls.stop("bye");
                return "hung up";
            default:
                return "unknown command: " + words[0];
        }
    }
}
