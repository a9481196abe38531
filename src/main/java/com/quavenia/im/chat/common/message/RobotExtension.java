package com.quavenia.im.chat.common.message;

import com.quavenia.jivesoftware.smack.packet.ExtensionElement;
import com.quavenia.jivesoftware.smack.provider.ExtensionElementProvider;
import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

import org.xmlpull.v1.XmlPullParser;

/**
 * 机器人扩展, sent by the server:
 * <ul>
 * <li>in the error of a join-queue reply, when no agent is online but the robot is:
 * {@code <error type='cancel'><service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/>
 * <robot xmlns='jx:mcs:robot'/></error>}</li>
 * <li>in a presence when the robot hands the visitor over to an agent:
 * {@code <presence from='ROBOT_JID'><robot xmlns='jx:mcs:robot' type='joinQueue'/>
 * <sp xmlns='urn:xmpp:suborg'>SUBORG_ID</sp></presence>}</li>
 * </ul>
 */
public class RobotExtension implements ExtensionElement {

    private final String type;

    public RobotExtension(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    @Override
    public String getElementName() {
        return "robot";
    }

    @Override
    public String getNamespace() {
        return "jx:mcs:robot";
    }

    /**
     * Serializes as `<robot xmlns='jx:mcs:robot'/>`, with a type attribute only when type is set.
     */
    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        // With a null type the attribute is left out, which gives the bare form used inside the
        // join-queue error.
        xml.optAttribute("type", type);
        xml.closeEmptyElement();
        return xml;
    }

    public static class Provider extends ExtensionElementProvider<RobotExtension> {

        @Override
        public RobotExtension parse(XmlPullParser parser, int initialDepth) {
            // Null when the attribute is absent, as in the error form; "joinQueue" in the
            // hand-over presence.
            return new RobotExtension(parser.getAttributeValue("", "type"));
        }
    }
}
