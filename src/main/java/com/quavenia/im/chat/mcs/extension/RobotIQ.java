/*
 * Custom IQ for the robot element in the jx:mcs:robot namespace, carrying three string fields. The
 * provider fills these fields from the to, name and robotSessionId attributes of the element the
 * parser is on, reading them with an empty namespace. An attribute that is absent leaves its field
 * null.
 */
package com.quavenia.im.chat.mcs.extension;

import com.quavenia.jivesoftware.smack.packet.IQ;
import com.quavenia.jivesoftware.smack.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * 机器人自定义IQ包
 */
public final class RobotIQ extends IQ {
    public String to;
    public String robotSessionId;
    public String name;

    protected RobotIQ(){
        super("robot","jx:mcs:robot");
    }

    @Override
    protected final IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        return null;
    }

    public static final class RobotIQProvider extends IQProvider<RobotIQ> {
        @Override
        public final RobotIQ parse(XmlPullParser parser, int initialDepth) {
            RobotIQ robotIQ = new RobotIQ();
            robotIQ.to = parser.getAttributeValue("", "to");
            robotIQ.name = parser.getAttributeValue("", "name");
            robotIQ.robotSessionId = parser.getAttributeValue("", "robotSessionId");
            return robotIQ;
        }
    }
}
