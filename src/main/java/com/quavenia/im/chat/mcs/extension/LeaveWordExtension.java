/*
 * Defines the leaveword element in the jx:mcs:leaveword namespace as a marker with no attributes
 * or content. It also provides a parser that turns each leaveword element it receives into a new
 * marker instance. Serializing writes only the empty element, and parsing reads nothing from the
 * parser.
 */
package com.quavenia.im.chat.mcs.extension;

import com.quavenia.jivesoftware.smack.packet.ExtensionElement;
import com.quavenia.jivesoftware.smack.provider.ExtensionElementProvider;
import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

import org.xmlpull.v1.XmlPullParser;

/**
 * 留言扩展包
 */
public final class LeaveWordExtension implements ExtensionElement {

    @Override
    public final String getNamespace() {
        return "jx:mcs:leaveword";
    }

    @Override
    public final String getElementName() {
        return "leaveword";
    }


    @Override
    public final CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        xml.closeElement(getElementName());
        return xml;
    }

    public static final class LeaveWordExtensionProvider extends ExtensionElementProvider<ExtensionElement> {

        @Override
        public final ExtensionElement parse(XmlPullParser parser, int initialDepth) {
            // The class holds no state, so every parsed element yields an identical empty
            // instance.
            return new LeaveWordExtension();
        }
    }
}
