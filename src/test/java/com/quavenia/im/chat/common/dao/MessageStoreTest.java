/*
 * Saves messages of several kinds into one customer-service conversation, then reads them back as
 * the same subclasses with their fields intact. Before each test the store is opened and the
 * conversation id for suborg is fetched or created. The save helper stamps each message with that
 * id, a direction and the current time, then keeps the id the store returns. The tests cover
 * paging by an anchor message, the summary falling back after deletes, marking as read, and
 * finding a conversation by its session.
 */
package com.quavenia.im.chat.common.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.ImageMessage;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.LocationMessage;
import com.quavenia.im.chat.common.message.RichTextMessage;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.chat.common.message.VoiceMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {

    private static final JXMessage.ChatType CS = JXMessage.ChatType.CUSTOMER_SERVICE;
    /**
     * Set before each test and shared by every message saved.
     */
    private long cid;

    @Before
    public void open() {
        JXEntityFactory.getInstance().getOpenHelper().open(RuntimeEnvironment.getApplication(), "visitor");
        cid = ConversationDao.getOrCreateConversationId("suborg", CS);
    }

    @After
    public void close() {
        JXEntityFactory.getInstance().getOpenHelper().close();
    }

    private JXMessage save(JXMessage message, JXMessage.Direction direction) {
        message.setConversationId(cid);
        message.setDirect(direction);
        message.setDate(System.currentTimeMillis());
        // The message takes the id the store returns; the round-trip check later compares against
        // this value.
        message.setId(MessageStore.saveMessage(message));
        return message;
    }

    private static TextMessage text(String id, String content) {
        TextMessage message = new TextMessage(JXMessage.Type.TEXT, id);
        message.setContent(content);
        return message;
    }

    private static JXConversation conversation() {
        // The first conversation listed, which is the suborg one when no other exists.
        return JXEntityFactory.getInstance().getConversationDao().getConversations().get(0);
    }

    @Test
    public void messagesComeBackAsTheirKindPageByPageNewestFirst() {
        // A second lookup returns the same id instead of creating another conversation.
        assertEquals(cid, ConversationDao.getOrCreateConversationId("suborg", CS));
        TextMessage hello = text("m1", "你好");
        // The attribute map is stored and read back through getStringAttribute.
        hello.getAttributes().put("type", "K");
        save(hello, JXMessage.Direction.RECEIVE);
        ImageMessage image = new ImageMessage("m2");
        image.setUrl("http://h/a.jpg");
        image.setLocalPath("/sdcard/a.jpg");
        save(image, JXMessage.Direction.SEND);
        LocationMessage location = new LocationMessage("m3");
        location.setLatitude(31.5);
        location.setAddress("上海");
        save(location, JXMessage.Direction.SEND);
        VoiceMessage voice = new VoiceMessage("m4");
        voice.setDuration(7);
        save(voice, JXMessage.Direction.RECEIVE);
        RichTextMessage rich = new RichTextMessage("m5");
        rich.setTitle("标题");
        rich.setFilesize(10);
        save(rich, JXMessage.Direction.RECEIVE);

        // A null anchor returns the newest three messages, m3, m4 and m5, with the oldest of them
        // first.
        List<JXMessage> page = MessageStore.getMessageList(cid, null, 3);
        assertEquals(3, page.size());
        // A delta of 0 requires the latitude to match exactly.
        assertEquals(31.5, ((LocationMessage) page.get(0)).getLatitude(), 0);
        assertEquals("上海", ((LocationMessage) page.get(0)).getAddress());
        assertEquals(7, ((VoiceMessage) page.get(1)).getDuration());
        RichTextMessage richBack = (RichTextMessage) page.get(2);
        assertEquals("标题", richBack.getTitle());
        assertEquals(JXMessage.Direction.RECEIVE, richBack.getDirect());

        // Anchored at m3, the page holds the older messages m1 and m2, 2 of the 3 asked for,
        // oldest first.
        List<JXMessage> older = MessageStore.getMessageList(cid, "m3", 3);
        assertEquals(2, older.size());
        TextMessage helloBack = (TextMessage) older.get(0);
        assertEquals("你好", helloBack.getContent());
        assertEquals("K", helloBack.getStringAttribute("type", null));
        assertEquals(hello.getId(), helloBack.getId());
        ImageMessage imageBack = (ImageMessage) older.get(1);
        assertEquals("http://h/a.jpg", imageBack.getUrl());
        assertEquals("/sdcard/a.jpg", imageBack.getLocalPath());
        // Nothing is older than m1.
        assertTrue(MessageStore.getMessageList(cid, "m1", 3).isEmpty());
        assertEquals(5, MessageStore.getMessageCount(cid));
        assertTrue(MessageStore.messageExists("m4"));
    }

    @Test
    public void deletingTheLastMessageMovesTheSummaryBack() {
        save(text("m1", "first"), JXMessage.Direction.RECEIVE);
        JXMessage second = save(text("m2", "second"), JXMessage.Direction.SEND);
        JXConversation conversation = conversation();
        // The summary is set from the second message and read back from the store.
        MessageStore.updateConversation(conversation, second);
        assertEquals("second", conversation().getBody());

        // One message is deleted, and the summary falls back to m1 both on the passed object and
        // in the store.
        assertEquals(1, MessageStore.deleteMessage(conversation, "m2"));
        assertEquals("first", conversation.getBody());
        assertEquals("first", conversation().getBody());
        assertEquals(JXMessage.Type.TEXT, conversation().getMessageType());

        MessageStore.deleteMessage(conversation, "m1");
        // With no message left, the summary body is empty.
        assertEquals("", conversation().getBody());
    }

    @Test
    public void markAsReadClearsUnreadAndMarksReceivedTextDisplayed() {
        save(text("in", "a"), JXMessage.Direction.RECEIVE);
        save(text("out", "b"), JXMessage.Direction.SEND);
        save(new ImageMessage("img"), JXMessage.Direction.RECEIVE);
        // The unread count is set by hand so that clearing it can be seen.
        ConversationDao.updateUnreadCount(cid, 2);
        assertEquals(2, conversation().getUnreadCount());

        // Returns 1 here, and only the received text message ends up displayed.
        assertEquals(1, ConversationDao.markAsRead(cid));
        assertEquals(0, conversation().getUnreadCount());
        // Oldest first: "in", "out", then "img"; only the first has displayed set to 1.
        List<JXMessage> messages = MessageStore.getMessageList(cid, null, 10);
        assertEquals(1, messages.get(0).getDisplayed());
        assertEquals(0, messages.get(1).getDisplayed());
        assertEquals(0, messages.get(2).getDisplayed());
    }

    @Test
    public void customerServiceConversationIsFoundBySession() {
        ConversationDao dao = JXEntityFactory.getInstance().getConversationDao();
        // Creates a second conversation, for org2, with sequence "7" and skills1.
        long id = dao.insertConversationFull("org2", "7", JXConversation.SessionStatus.Waiting, "1.2.3.4", "上海", "c1", "app", "skills1");
        assertEquals(1, dao.updateSequence(id, "8"));
        // Finds the conversation by its name, org2, and sets its session id and status.
        assertEquals(1, ConversationDao.updateMcsSession("org2", "s1", JXConversation.SessionStatus.Actived));
        assertEquals("skills1", dao.getSkillsIdBySessionId("s1"));

        JXConversation conversation = dao.getConversations().get(0);
        // Two conversations exist and their order is not assumed, so the right one is picked by
        // id.
        if (conversation.getId() != id) {
            conversation = dao.getConversations().get(1);
        }
        assertEquals("8", conversation.getSequence());
        assertEquals(JXConversation.SessionStatus.Actived, conversation.getSessionStatus());
        assertEquals(CS, conversation.getChatType());
        // The lookup finds the existing org2 conversation instead of creating one.
        assertEquals(id, ConversationDao.getOrCreateConversationId("org2", CS));
    }
}
