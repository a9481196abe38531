/*
 * Builds a KurentoIQ while the parser sits on the kurento start tag. All attributes are read
 * first, then child elements are scanned up to the matching end tag. Only sdp and candidate
 * children are kept, and any other child is stepped over.
 */
package com.quavenia.im.kurento.provider;

import com.quavenia.im.kurento.packet.KurentoIQ;
import com.quavenia.jivesoftware.smack.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Reads a kurento element in jx:call:kurento into a KurentoIQ (format in KurentoIQ).
 */
public class KurentoIQProvider extends IQProvider<KurentoIQ> {

    @Override
    public KurentoIQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
        String event = parser.getAttributeValue("", "event");
        String room = parser.getAttributeValue("", "room");
        String reason = parser.getAttributeValue("", "reason");
        String sdpMid = parser.getAttributeValue("", "sdpMid");
        String index = parser.getAttributeValue("", "sdpMLineIndex");
        String sdp = null;
        String candidate = null;
        // The loop stops only at the END_TAG at initialDepth, which is the kurento element's own
        // close, so a child's end tag does not end it. nextText reads each kept child's text and
        // consumes that child's end tag.
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == initialDepth)) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if ("sdp".equals(parser.getName())) {
                    sdp = parser.nextText();
                } else if ("candidate".equals(parser.getName())) {
                    candidate = parser.nextText();
                }
            }
        }
        // A missing sdpMLineIndex becomes 0. A non-numeric value makes Integer.parseInt throw
        // NumberFormatException out of parse.
        return new KurentoIQ(event, room, sdp, reason, candidate, sdpMid, index == null ? 0 : Integer.parseInt(index));
    }
}
