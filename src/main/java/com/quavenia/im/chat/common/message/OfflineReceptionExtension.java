package com.quavenia.im.chat.common.message;

import com.quavenia.jivesoftware.smack.packet.ExtensionElement;
import com.quavenia.jivesoftware.smack.provider.ExtensionElementProvider;
import com.quavenia.jivesoftware.smack.util.StringUtils;
import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * 离线接待（留言）扩展. The server puts it in the error of a join-queue reply when no agent is
 * online and leave messages are taken; the text is the message shown to the visitor:
 * {@code <error type='cancel'><service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/>
 * <offlineReception xmlns='jx:mcs:offlineReception'>LEAVE_MESSAGE</offlineReception></error>}
 */
public class OfflineReceptionExtension implements ExtensionElement {

    /**
     * Holds the text shown to the visitor, as it appears inside the error element.
     */
    private final String leaveMessage;

    public OfflineReceptionExtension(String leaveMessage) {
        this.leaveMessage = leaveMessage;
    }

    public String getLeaveMessage() {
        return leaveMessage;
    }

    @Override
    public String getElementName() {
        // This name and namespace pair identifies the element inside a join-queue error.
        return "offlineReception";
    }

    @Override
    public String getNamespace() {
        return "jx:mcs:offlineReception";
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        // Escaping keeps markup characters in the text from breaking the element; optAppend skips
        // a null value.
        xml.optAppend(StringUtils.escapeForXML(leaveMessage));
        xml.closeElement(this);
        return xml;
    }

    public static class Provider extends ExtensionElementProvider<OfflineReceptionExtension> {

        @Override
        public OfflineReceptionExtension parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
            // nextText returns the text and leaves the parser on the end tag; an empty element
            // gives "".
            return new OfflineReceptionExtension(parser.nextText());
        }
    }
}
