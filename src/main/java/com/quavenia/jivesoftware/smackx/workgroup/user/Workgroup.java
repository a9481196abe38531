/*
 * Client side of one workgroup: joinQueue and departQueue each send a set IQ to the workgroup JID
 * and block until the reply. joinQueue turns the metadata map into a submitted data form and hands
 * all fields to JoinQueuePacket, which serializes them in a fixed order. The isdepartFromServer
 * flag is plain state stored for callers; no request here reads or sets it.
 */
package com.quavenia.jivesoftware.smackx.workgroup.user;

import com.quavenia.jivesoftware.smack.SmackException.NoResponseException;
import com.quavenia.jivesoftware.smack.SmackException.NotConnectedException;
import com.quavenia.jivesoftware.smack.XMPPConnection;
import com.quavenia.jivesoftware.smack.XMPPException.XMPPErrorException;
import com.quavenia.jivesoftware.smack.packet.IQ;
import com.quavenia.jivesoftware.smack.util.StringUtils;
import com.quavenia.jivesoftware.smackx.workgroup.packet.DepartQueuePacket;
import com.quavenia.jivesoftware.smackx.workgroup.packet.UserID;
import com.quavenia.jivesoftware.smackx.xdata.FormField;
import com.quavenia.jivesoftware.smackx.xdata.packet.DataForm;

import java.util.Map;

/**
 * 客服组（每个客服组 JID 一个，由 WorkGroupManager 保存）。
 * <p>
 * joinQueue sends, to the workgroup WG (null values and empty maps are left out):
 * <pre>
 * &lt;iq type='set' to='WG'&gt;
 *   &lt;join-queue xmlns='http://jabber.org/protocol/workgroup'&gt;
 *     &lt;queue-notifications/&gt;
 *     &lt;type&gt;1&lt;/type&gt;                      1, 2 or 3 (3: transfer to the robot)
 *     &lt;channelNo&gt;CHANNEL&lt;/channelNo&gt;
 *     &lt;extendData&gt;EXTEND&lt;/extendData&gt;
 *     &lt;customData&gt;AGENT&lt;/customData&gt;       agent JID or node of an exclusive or alternative route
 *     &lt;targetMessageContent&gt;{"jxaid":..,"jxcluid":..,"question":..}&lt;/targetMessageContent&gt;
 *     &lt;attributes&gt;&lt;entry name='K'&gt;V&lt;/entry&gt;&lt;/attributes&gt;
 *     &lt;properties&gt;&lt;entry name='K'&gt;V&lt;/entry&gt;&lt;/properties&gt;
 *     &lt;extras&gt;&lt;entry name='K'&gt;V&lt;/entry&gt;&lt;/extras&gt;
 *     &lt;x xmlns='jabber:x:data' type='submit'&gt;
 *       &lt;field var='username' type='text-single'&gt;&lt;value&gt;USER_FULL_JID&lt;/value&gt;&lt;/field&gt;
 *     &lt;/x&gt;
 *   &lt;/join-queue&gt;
 * &lt;/iq&gt;
 * </pre>
 * (with a userID: {@code <user xmlns='http://jivesoftware.org/protocol/workgroup' id='ID'/>} after
 * queue-notifications). Replies: {@code <iq type='result'><robot xmlns='jx:mcs:robot' to='ROBOT_JID'
 * name='ROBOT_NAME' robotSessionId='RSID'/></iq>} when the robot takes the request (a RobotIQ), an
 * empty result when queued for an agent, an error otherwise (thrown as XMPPErrorException).
 * <p>
 * departQueue sends {@code <iq type='set' to='WG'><depart-queue xmlns='http://jabber.org/protocol/workgroup'/></iq>}.
 */
public class Workgroup {

    private final String workgroupJID;
    private final XMPPConnection connection;
    /**
     * Not volatile or synchronized; it is changed and read only through the accessors below.
     */
    private boolean isdepartFromServer = false;

    Workgroup(String workgroupJID, XMPPConnection connection) {
        this.workgroupJID = workgroupJID;
        this.connection = connection;
    }

    /**
     * Each metadata entry becomes a text-single field whose value is the entry's toString();
     * {"username": jid} yields the username field of the form. metadata and each of its values
     * must be non-null, or a NullPointerException is thrown while building the form.
     */
    public IQ joinQueue(Map<String, Object> metadata, String userID, int type, String channelNo,
            String extendData, String customData, String targetMessageContent, Map<String, String> attributes,
            Map<String, String> properties, Map<String, String> extras)
            throws NoResponseException, NotConnectedException, XMPPErrorException {
        DataForm form = new DataForm(DataForm.Type.submit);
        for (Map.Entry<String, Object> entry : metadata.entrySet()) {
            FormField field = new FormField(entry.getKey());
            field.setType(FormField.Type.text_single);
            field.addValue(entry.getValue().toString());
            form.addField(field);
        }
        JoinQueuePacket joinPacket = new JoinQueuePacket(workgroupJID, form, userID, type, channelNo, extendData,
                customData, targetMessageContent, attributes, properties, extras);
        // Returns the result IQ, either the robot reply or an empty result; an error reply or a
        // timeout is thrown instead.
        return connection.createPacketCollectorAndSend(joinPacket).nextResultOrThrow();
    }

    public void departQueue() throws NoResponseException, XMPPErrorException, NotConnectedException {
        // Blocks until the workgroup acknowledges; an error reply is thrown as XMPPErrorException.
        connection.createPacketCollectorAndSend(new DepartQueuePacket(workgroupJID)).nextResultOrThrow();
    }

    /** 重置请求受理标记（同时清除服务端离队标记） */
    public void setRquestAccepted() {
        isdepartFromServer = false;
    }

    public boolean isIsdepartFromServer() {
        return isdepartFromServer;
    }

    public void setIsdepartFromServer(boolean isdepartFromServer) {
        this.isdepartFromServer = isdepartFromServer;
    }

    /**
     * IQ whose child element is join-queue; its fields are final and written in the order fixed by
     * getIQChildElementBuilder.
     */
    static final class JoinQueuePacket extends IQ {

        private final DataForm form;
        private final String userID;
        private final int type;
        private final String channelNo;
        private final String extendData;
        private final String customData;
        private final String targetMessageContent;
        private final Map<String, String> attributes;
        private final Map<String, String> properties;
        private final Map<String, String> extras;

        JoinQueuePacket(String workgroup, DataForm form, String userID, int type, String channelNo,
                String extendData, String customData, String targetMessageContent,
                Map<String, String> attributes, Map<String, String> properties, Map<String, String> extras) {
            // Sets the child element name and namespace that IQ writes as the opening of the child
            // element.
            super("join-queue", "http://jabber.org/protocol/workgroup");
            setTo(workgroup);
            setType(IQ.Type.set);
            this.form = form;
            this.userID = userID;
            this.type = type;
            this.channelNo = channelNo;
            this.extendData = extendData;
            this.customData = customData;
            this.targetMessageContent = targetMessageContent;
            this.attributes = attributes;
            this.properties = properties;
            this.extras = extras;
        }

        @Override
        protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
            // Closes the join-queue start tag so child elements can follow.
            xml.rightAngleBracket();
            xml.emptyElement("queue-notifications");
            if (userID != null) {
                // Written only when userID is non-null, directly after queue-notifications.
                xml.append(new UserID(userID).toXML());
            }
            // type is always written, even when 0, while the optional strings below are left out
            // when null.
            xml.element("type", String.valueOf(type));
            xml.optElement("channelNo", channelNo);
            xml.optElement("extendData", extendData);
            xml.optElement("customData", customData);
            xml.optElement("targetMessageContent", targetMessageContent);
            appendEntries(xml, "attributes", attributes);
            appendEntries(xml, "properties", properties);
            appendEntries(xml, "extras", extras);
            // The form comes last, after the optional entries.
            xml.append(form.toXML());
            return xml;
        }

        /**
         * Writes nothing for a null or empty map. {"vip":"1"} under "attributes" gives
         * <attributes><entry name='vip'>1</entry></attributes>. Entries follow the map's iteration
         * order, values are escaped, and a null value gives an empty entry.
         */
        private static void appendEntries(IQChildElementXmlStringBuilder xml, String name, Map<String, String> map) {
            if (map == null || map.isEmpty()) {
                return;
            }
            xml.openElement(name);
            for (Map.Entry<String, String> entry : map.entrySet()) {
                xml.halfOpenElement("entry").attribute("name", entry.getKey()).rightAngleBracket();
                xml.optAppend(StringUtils.escapeForXML(entry.getValue()));
                xml.closeElement("entry");
            }
            xml.closeElement(name);
        }
    }
}
