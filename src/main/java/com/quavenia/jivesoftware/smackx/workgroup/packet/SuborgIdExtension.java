/*
 * Packet extension carrying a single suborg id as element text. toXML writes it, and the nested
 * provider reads it back from incoming stanzas.
 */
package com.quavenia.jivesoftware.smackx.workgroup.packet;

import com.quavenia.jivesoftware.smack.packet.ExtensionElement;
import com.quavenia.jivesoftware.smack.provider.ExtensionElementProvider;
import com.quavenia.jivesoftware.smack.util.StringUtils;
import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * 子机构ID扩展, sent by the server in invitations (see WorkGroupManager), robot presences and
 * revoke notices: {@code <sp xmlns='urn:xmpp:suborg'>SUBORG_ID</sp>}
 */
public class SuborgIdExtension implements ExtensionElement {

    private final String suborgId;

    public SuborgIdExtension(String suborgId) {
        this.suborgId = suborgId;
    }

    public String getSuborgId() {
        return suborgId;
    }

    @Override
    public String getElementName() {
        return "sp";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:suborg";
    }

    @Override
    public CharSequence toXML() {
        // The builder writes the start of the element with this extension's name and namespace;
        // rightAngleBracket then closes that start tag.
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        // The text is escaped, so "a&b" is written as "a&amp;b"; optAppend writes nothing for
        // null, giving an empty sp element.
        xml.optAppend(StringUtils.escapeForXML(suborgId));
        xml.closeElement(this);
        return xml;
    }

    public static class SuborgIdExtensionProvider extends ExtensionElementProvider<SuborgIdExtension> {

        @Override
        public SuborgIdExtension parse(XmlPullParser parser, int initialDepth)
                throws XmlPullParserException, IOException {
            // nextText returns the element's text and leaves the parser on the end tag, as the
            // provider contract requires; an empty element yields "".
            return new SuborgIdExtension(parser.nextText());
        }
    }
}
