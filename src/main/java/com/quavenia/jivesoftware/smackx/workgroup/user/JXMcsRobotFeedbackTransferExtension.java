/*
 * Builds a custom XMPP extension element, named by ELEMENT in NAMESPACE, that carries one feedback
 * string in its value attribute. toXML writes the opening tag with that attribute, ends the start
 * tag and at once writes the closing tag, so the element never has child content.
 */
package com.quavenia.jivesoftware.smackx.workgroup.user;

import com.quavenia.jivesoftware.smack.packet.ExtensionElement;
import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

public class JXMcsRobotFeedbackTransferExtension implements ExtensionElement {

    public static final String ELEMENT = "robotFeedbackTsAgent";
    public static final String NAMESPACE = "urn:xmpp:robotFeedbackTsAgent";
    public static final String VALUE = "value";
    private String feedback;

    public JXMcsRobotFeedbackTransferExtension(String feedback) {
       this.feedback = feedback;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.attribute(VALUE, feedback);
        xml.rightAngleBracket();
        xml.closeElement(this);
        return xml;
    }
}
