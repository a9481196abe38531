/*
 * Serves one client socket: the stream header is answered with SASL PLAIN, the decoded node and
 * password are checked with the server, a restarted stream offers bind and session, and a JID is
 * bound from the client's resource or a random UUID. Later stanzas get that JID as "from" and go
 * to server.route. Writes are synchronized, and any failure closes the socket and calls
 * server.closed.
 */
package mcsserver;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

/**
 * Part of the customer-service server stand-in: one client connection. Stream, SASL PLAIN,
 * resource binding and session; then every stanza goes to the server with this connection's JID
 * as its sender.
 */
class XmppSession implements Runnable {
    private final McsServer server;
    private final Socket socket;
    private Writer out;
    String node;
    String jid;
    boolean available;

    XmppSession(McsServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    String bareJid() {
        return node + "@" + server.domain;
    }

    @Override
    public void run() {
        try {
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            InputStream in = socket.getInputStream();
            XmlPullParser parser = open(in, "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>"
                    + "<mechanism>PLAIN</mechanism></mechanisms>");
            while (parser != null) {
                int event = parser.next();
                if (event == XmlPullParser.END_DOCUMENT || event == XmlPullParser.END_TAG) break;
                if (event != XmlPullParser.START_TAG) continue;
                Xml el = Xml.read(parser);
                if ("auth".equals(el.name)) {
                    if (!authenticate(el)) break;
                    parser = open(in, "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/>"
                            + "<session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>");
                } else if (jid == null && !bind(el)) {
                    break;
                } else if (jid != null) {
                    el.attr("from", jid);
                    server.route(this, el);
                }
            }
        } catch (Exception e) {
            // The client went away.
        } finally {
            close();
        }
    }

    /** Waits for the client's stream header and answers with the server's and the features. */
    private XmlPullParser open(InputStream in, String features) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(in, "UTF-8");
        while (parser.next() != XmlPullParser.START_TAG) {
            // the XML declaration
        }
        send("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns='jabber:client' "
                + "xmlns:stream='http://etherx.jabber.org/streams' from='" + server.domain + "' id='"
                + UUID.randomUUID() + "' version='1.0'><stream:features>" + features + "</stream:features>");
        return parser;
    }

    private boolean authenticate(Xml auth) {
        String[] parts = new String(Base64.getDecoder().decode(auth.text.trim()), StandardCharsets.UTF_8)
                .split("\0", -1);
        if (parts.length == 3 && server.checkPassword(parts[1], parts[2])) {
            node = parts[1];
            send("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
            return true;
        }
        send("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure></stream:stream>");
        return false;
    }

    /** Before a JID is bound, only the bind and session IQs are served. */
    private boolean bind(Xml iq) {
        Xml bind = iq.kid("bind", "urn:ietf:params:xml:ns:xmpp-bind");
        Xml result = McsServer.result(iq);
        if (bind != null) {
            String resource = bind.kidText("resource");
            jid = bareJid() + "/" + (resource == null || resource.isEmpty() ? UUID.randomUUID() : resource);
            result.child("bind", "urn:ietf:params:xml:ns:xmpp-bind").add(new Xml("jid").text(jid));
            server.bound(this);
        } else if (iq.kid("session") == null) {
            return false;
        }
        send(result.toString());
        return true;
    }

    synchronized void send(String xml) {
        try {
            out.write(xml);
            out.flush();
        } catch (Exception e) {
            close();
        }
    }

    void close() {
        try {
            socket.close();
        } catch (Exception ignored) {
        }
        server.closed(this);
    }
}
