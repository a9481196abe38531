package com.quavenia.im.chat.common.message;

import com.quavenia.jivesoftware.smack.packet.ExtensionElement;
import com.quavenia.jivesoftware.smack.provider.ExtensionElementProvider;
import com.quavenia.jivesoftware.smack.util.StringUtils;
import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * 输入状态扩展. Sent in a groupchat message to the room (the server passes it on to the other side
 * as a normal message); the state is composing, recording or gone, the typed text goes in the body:
 * {@code <sp xmlns='urn:xmpp:prepare'>composing</sp>}
 */
public class JXChatStateExtension implements ExtensionElement {

    private final String state;

    public JXChatStateExtension(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }

    @Override
    public String getElementName() {
        return "sp";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:prepare";
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        // Escaping keeps a state containing < or & from breaking the element; optAppend skips a
        // null value.
        xml.optAppend(StringUtils.escapeForXML(state));
        xml.closeElement(this);
        return xml;
    }

    public static class Provider extends ExtensionElementProvider<JXChatStateExtension> {

        @Override
        public JXChatStateExtension parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
            // nextText returns the text and leaves the parser on the end tag; an empty element
            // gives an empty state.
            return new JXChatStateExtension(parser.nextText());
        }
    }
}
