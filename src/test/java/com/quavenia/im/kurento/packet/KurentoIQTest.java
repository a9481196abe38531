package com.quavenia.im.kurento.packet;

import static org.junit.Assert.assertEquals;

import android.util.Xml;

import com.quavenia.im.kurento.provider.KurentoIQProvider;
import com.quavenia.jivesoftware.smack.packet.IQ;
import com.quavenia.jivesoftware.smack.provider.ProviderManager;
import com.quavenia.jivesoftware.smack.util.PacketParserUtils;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class KurentoIQTest {

    @Test
    public void eachFactoryIsReadBackIntoTheSameFields() throws Exception {
        ProviderManager.addIQProvider("kurento", "jx:call:kurento", new KurentoIQProvider());
        String sdp = "v=0\na=setup:actpass\na=x:<&>";
        KurentoIQ[] sent = {KurentoIQ.call(sdp, "s1"), KurentoIQ.accept(sdp, "s2"), KurentoIQ.stop("rejected", "s3"),
                KurentoIQ.onIceCandidate("candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host", 1, "0")};
        for (KurentoIQ iq : sent) {
            iq.setTo("agent@mcs");
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(iq.toXML().toString()));
            parser.next();
            KurentoIQ got = (KurentoIQ) PacketParserUtils.parseStanza(parser);
            assertEquals(IQ.Type.set, got.getType());
            assertEquals(iq.getEvent(), got.getEvent());
            assertEquals(iq.getRoom(), got.getRoom());
            assertEquals(iq.getSdp(), got.getSdp());
            assertEquals(iq.getReason(), got.getReason());
            assertEquals(iq.getCandidate(), got.getCandidate());
            assertEquals(iq.getSdpMid(), got.getSdpMid());
            assertEquals(iq.getSdpMLineIndex(), got.getSdpMLineIndex());
        }
    }
}
