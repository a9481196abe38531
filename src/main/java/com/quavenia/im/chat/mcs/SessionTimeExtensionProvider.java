package com.quavenia.im.chat.mcs;

import com.quavenia.jivesoftware.smack.packet.DefaultExtensionElement;
import com.quavenia.jivesoftware.smack.provider.ExtensionElementProvider;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * 会话时间扩展解析. The server stamps session messages with its time in milliseconds:
 * {@code <ts xmlns='urn:xmpp:session'>1712345678901</ts>}, read as a DefaultExtensionElement whose
 * value "ts" is that text.
 */
public class SessionTimeExtensionProvider extends ExtensionElementProvider<DefaultExtensionElement> {

    @Override
    public DefaultExtensionElement parse(XmlPullParser parser, int initialDepth)
            throws XmlPullParserException, IOException {
        // The raw text is kept under key "ts", e.g. "1712345678901". Callers parse the number
        // themselves.
        DefaultExtensionElement element = new DefaultExtensionElement("ts", "urn:xmpp:session");
        // nextText leaves the parser on the closing ts tag, which is where the provider must
        // return.
        element.setValue("ts", parser.nextText());
        return element;
    }
}
