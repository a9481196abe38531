/*
 * Round-trips the client's custom XMPP extensions and workgroup packets through the relocated
 * Smack parser under Robolectric. It also feeds workgroup messages to WorkGroupManager through a
 * proxy connection, to check which queue and invitation callbacks they produce. parse creates a
 * pull parser, moves it onto the root element and passes it to PacketParserUtils. Loading
 * JXMcsUserManager has to come before the first parse, because that is what registers the
 * providers the typed casts rely on.
 */
package com.quavenia.jivesoftware.smackx.workgroup.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Xml;

import com.quavenia.im.chat.common.message.JXChatStateExtension;
import com.quavenia.im.chat.common.message.OfflineReceptionExtension;
import com.quavenia.im.chat.common.message.RevokeExtension;
import com.quavenia.im.chat.common.message.RobotExtension;
import com.quavenia.im.chat.manager.JXMcsUserManager;
import com.quavenia.im.chat.mcs.extension.LeaveWordExtension;
import com.quavenia.im.chat.mcs.extension.RobotIQ;
import com.quavenia.jivesoftware.smack.StanzaListener;
import com.quavenia.jivesoftware.smack.XMPPConnection;
import com.quavenia.jivesoftware.smack.packet.DefaultExtensionElement;
import com.quavenia.jivesoftware.smack.packet.ErrorIQ;
import com.quavenia.jivesoftware.smack.packet.Message;
import com.quavenia.jivesoftware.smack.packet.Presence;
import com.quavenia.jivesoftware.smack.packet.Stanza;
import com.quavenia.jivesoftware.smack.packet.XMPPError;
import com.quavenia.jivesoftware.smack.util.PacketParserUtils;
import com.quavenia.jivesoftware.smackx.workgroup.WorkgroupInvitation;
import com.quavenia.jivesoftware.smackx.workgroup.WorkgroupInvitationListener;
import com.quavenia.jivesoftware.smackx.workgroup.packet.SuborgIdExtension;
import com.quavenia.jivesoftware.smackx.xdata.FormField;
import com.quavenia.jivesoftware.smackx.xdata.packet.DataForm;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

/** The relocated Smack under Robolectric, and every element the client writes or reads. */
@RunWith(RobolectricTestRunner.class)
public class XmppElementsTest {

    private static Stanza parse(CharSequence xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml.toString()));
        // Moves the parser from the document start onto the root start tag, where parseStanza
        // expects it.
        parser.next();
        return PacketParserUtils.parseStanza(parser);
    }

    @Test
    public void elementsParseIntoTheirClasses() throws Exception {
        // The providers JXMcsUserManager's static block registers.
        Class.forName(JXMcsUserManager.class.getName());

        // Written by the client (or by both sides), parsed back.
        Message sent = new Message("s1@c.x");
        sent.addExtension(new JXChatStateExtension("composing"));
        // An id containing <, & and > checks that escaping survives the round trip.
        sent.addExtension(new RevokeExtension("id<&>1"));
        sent.addExtension(new SuborgIdExtension("sub1"));
        // The empty leaveword element is recognised by its element name and namespace alone.
        sent.addExtension(new LeaveWordExtension());
        Message back = (Message) parse(sent.toXML());
        assertEquals("composing", ((JXChatStateExtension) back.getExtension("sp", "urn:xmpp:prepare")).getState());
        assertEquals("id<&>1", ((RevokeExtension) back.getExtension("sp", "urn:xmpp:revoke")).getMessageId());
        assertEquals("sub1", ((SuborgIdExtension) back.getExtension("sp", "urn:xmpp:suborg")).getSuborgId());
        assertTrue(back.getExtension("leaveword", "jx:mcs:leaveword") instanceof LeaveWordExtension);

        DataForm form = new DataForm(DataForm.Type.submit);
        FormField field = new FormField("username");
        field.addValue("o#a_u@x/r");
        form.addField(field);
        // The assertion checks this substring only. It shows extendData escaped, type and
        // channelNo as elements, the attribute map as entry elements and the data form nested
        // inside join-queue.
        String join = new Workgroup.JoinQueuePacket("wg@x", form, null, 3, "c1", "e<1>", null, "{}",
                Collections.singletonMap("k", "v"), null, Collections.<String, String>emptyMap()).toXML().toString();
        assertTrue(join, join.contains("<join-queue xmlns='http://jabber.org/protocol/workgroup'><queue-notifications/>"
                + "<type>3</type><channelNo>c1</channelNo><extendData>e&lt;1&gt;</extendData>"
                + "<targetMessageContent>{}</targetMessageContent><attributes><entry name='k'>v</entry></attributes>"
                + "<x xmlns='jabber:x:data' type='submit'><field var='username'><value>o#a_u@x/r</value></field></x></join-queue>"));

        // Sent by the server.
        RobotIQ robot = (RobotIQ) parse("<iq type='result' id='j1' from='wg@x'>"
                + "<robot xmlns='jx:mcs:robot' to='bot@x' name='小J' robotSessionId='rs1'/></iq>");
        // The robot element's to, name and robotSessionId attributes are read back as public
        // fields.
        assertEquals("bot@x|小J|rs1", robot.to + "|" + robot.name + "|" + robot.robotSessionId);

        // Extensions inside an error element are parsed into their own classes, and a robot
        // element with no type attribute gives a null type.
        XMPPError error = ((ErrorIQ) parse("<iq type='error' id='j2'><error type='cancel'>"
                + "<service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/>"
                + "<offlineReception xmlns='jx:mcs:offlineReception'>请留言</offlineReception>"
                + "<robot xmlns='jx:mcs:robot'/></error></iq>")).getError();
        assertEquals(XMPPError.Condition.service_unavailable, error.getCondition());
        assertEquals("请留言", ((OfflineReceptionExtension) error.getExtension("offlineReception", "jx:mcs:offlineReception")).getLeaveMessage());
        assertNull(((RobotExtension) error.getExtension("robot", "jx:mcs:robot")).getType());

        Presence presence = (Presence) parse("<presence from='bot@x'><robot xmlns='jx:mcs:robot' type='joinQueue'/>"
                + "<sp xmlns='urn:xmpp:suborg'>sub1</sp></presence>");
        assertEquals("joinQueue", ((RobotExtension) presence.getExtension("robot", "jx:mcs:robot")).getType());

        // An element with no provider falls back to DefaultExtensionElement, whose value is read
        // by the element's name.
        Message stamped = (Message) parse("<message from='s1@c.x'><ts xmlns='urn:xmpp:session'>1712345678901</ts></message>");
        assertEquals("1712345678901", ((DefaultExtensionElement) stamped.getExtension("ts", "urn:xmpp:session")).getValue("ts"));

        // Workgroup messages become queue and invitation callbacks.
        final StanzaListener[] listener = new StanzaListener[1];
        // A proxy stands in for the connection and captures the stanza listener that the manager
        // registers. hashCode has to return 0 because returning null from a proxy method with a
        // primitive return type throws NullPointerException. Every other method returns null.
        XMPPConnection connection = (XMPPConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {XMPPConnection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("addAsyncStanzaListener")) {
                        listener[0] = (StanzaListener) args[0];
                    }
                    return method.getName().equals("hashCode") ? 0 : null;
                });
        // Creating the manager is what registers the listener, so listener[0] is only set after
        // this line.
        WorkGroupManager manager = WorkGroupManager.getInstanceFor(connection);
        final List<String> events = new ArrayList<>();
        manager.addInvitationListener(new WorkgroupInvitationListener() {
            @Override
            public void invitationReceived(WorkgroupInvitation i) {
                events.add(i.getGroupChatName() + " " + i.getWorkgroupName() + " " + i.getSuborgId() + " " + i.getType()
                        + " " + i.getSessionID());
            }
        });
        manager.addWorkGroupQueueListener(new WorkGroupQueueListener() {
            public void joinedQueue(String wg) {
            }

            public void departedQueue(String wg) {
                events.add("depart " + wg);
            }

            public void queuePositionUpdated(String wg, int position, String queueName) {
                events.add(wg + " " + position + " " + queueName);
            }

            public void queueWaitTimeUpdated(String wg, int secs) {
                events.add("time " + secs);
            }
        });
        // A queue-status message gives a position update, using the message body as the queue
        // name, followed by a wait-time update.
        listener[0].processPacket(parse("<message from='wg@x'><body>前面还有2位</body>"
                + "<queue-status xmlns='http://jabber.org/protocol/workgroup'><position>2</position><time>60</time></queue-status></message>"));
        // A MUC invite that carries a workgroup session and a suborg element becomes an
        // invitation, with the invite reason as its type and the session id taken from the session
        // element.
        listener[0].processPacket(parse("<message from='s1@c.x'><x xmlns='http://jabber.org/protocol/muc#user'>"
                + "<invite from='wg@x'><reason>recall</reason></invite></x>"
                + "<session xmlns='http://jivesoftware.com/protocol/workgroup' id='s1'/><sp xmlns='urn:xmpp:suborg'>sub1</sp></message>"));
        // A depart-queue message from a full JID is reported with the bare workgroup JID.
        listener[0].processPacket(parse("<message from='wg@x/r'><depart-queue xmlns='http://jabber.org/protocol/workgroup'/></message>"));
        // Events are listed in arrival order, and joinedQueue adds nothing.
        assertEquals("[wg@x 2 前面还有2位, time 60, s1@c.x wg@x sub1 recall s1, "
                + "depart wg@x]", events.toString());
    }
}
