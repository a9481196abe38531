/*
 * An extension element named sp in the urn:xmpp:hidden namespace, with no attributes or content,
 * serialized as an open tag that is closed at once.
 */
package com.quavenia.im.chat.mcs.extension;

import com.quavenia.jivesoftware.smack.packet.ExtensionElement;
import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

/**
 * 隐藏消息扩展
 */
public final class HiddenExtension implements ExtensionElement {

    @Override
    public final String getNamespace() {
        return "urn:xmpp:hidden";
    }

    @Override
    public final String getElementName() {
        return "sp";
    }

    @Override
    public final CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        // Ends the start tag that the builder opened with the element name and namespace.
        xml.rightAngleBracket();
        xml.closeElement(this);
        return xml;
    }

}
