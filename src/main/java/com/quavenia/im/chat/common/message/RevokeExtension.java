/*
 * Carries the id of a revoked message as the text of an sp element in the urn:xmpp:revoke
 * namespace. The same class is used to build outgoing stanzas and, through its nested Provider, to
 * read incoming ones.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.jivesoftware.smack.packet.ExtensionElement;
import com.quavenia.jivesoftware.smack.provider.ExtensionElementProvider;
import com.quavenia.jivesoftware.smack.util.StringUtils;
import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * 消息撤回扩展, in a groupchat message to or from the room; the text is the revoked message's id:
 * {@code <sp xmlns='urn:xmpp:revoke'>MESSAGE_ID</sp>}
 */
public class RevokeExtension implements ExtensionElement {

    /**
     * This is the text content of the element, and it is escaped for XML when serialized.
     */
    private final String messageId;

    public RevokeExtension(String messageId) {
        this.messageId = messageId;
    }

    public String getMessageId() {
        return messageId;
    }

    @Override
    public String getElementName() {
        return "sp";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:revoke";
    }

    @Override
    public CharSequence toXML() {
        // The builder writes the opening tag with its namespace and closes it with '>'. It then
        // appends the escaped id as text and writes the closing tag, giving <sp
        // xmlns='urn:xmpp:revoke'>id</sp>.
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        xml.optAppend(StringUtils.escapeForXML(messageId));
        xml.closeElement(this);
        return xml;
    }

    public static class Provider extends ExtensionElementProvider<RevokeExtension> {

        @Override
        public RevokeExtension parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
            // nextText returns the element's text and leaves the parser on the closing tag. An
            // empty element yields an empty id.
            return new RevokeExtension(parser.nextText());
        }
    }
}
