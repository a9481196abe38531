/*
 * Closes the shared database open helper and then calls the message, conversation, contact, chat
 * room, group chat, member and blacklist DAOs, checking that each read, write and count gives an
 * empty, zero, null or -1 result instead of throwing.
 */
package com.quavenia.im.chat.common.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quavenia.im.chat.common.entity.BlackListEntity;
import com.quavenia.im.chat.common.entity.JXContact;
import com.quavenia.im.chat.common.entity.JXMember;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.TextMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NoDatabaseTest {

    @Test
    public void withNoDatabaseOpenEveryDaoDoesNothing() {
        // Every assertion below depends on this running first, because it is the step that leaves
        // the DAOs with no open database.
        JXEntityFactory.getInstance().getOpenHelper().close();

        TextMessage message = new TextMessage(JXMessage.Type.TEXT, "m");
        // Message writes and counts report no database as 0, and a list query as an empty list.
        assertEquals(0, MessageStore.saveMessage(message));
        assertTrue(MessageStore.getMessageList(1, null, 10).isEmpty());
        assertEquals(0, MessageStore.getMessageCount(1));
        assertFalse(MessageStore.messageExists("m"));
        assertEquals(0, MessageStore.deleteMessage(new JXConversation(), "m"));
        assertEquals(0, MessageStore.markUnsentFailed());

        JXMessage.ChatType cs = JXMessage.ChatType.CUSTOMER_SERVICE;
        // Creating a conversation id signals failure with -1 rather than 0, unlike the other
        // counts here.
        assertEquals(-1, ConversationDao.getOrCreateConversationId("s", cs));
        assertEquals(0, ConversationDao.markAsRead(1));
        assertEquals(0, ConversationDao.deleteAll());

        // Void writes such as this one are checked only for not throwing; the reads after them
        // confirm that nothing was stored.
        ContactDao.getInstance().addContact(new JXContact());
        assertTrue(ContactDao.getContacts().isEmpty());
        assertNull(ContactDao.getContact("a"));
        // Chat rooms, group members and single-member lookups report no database as null, while
        // the contact, group chat and blacklist lists report it as an empty list.
        assertNull(ChatRoomDao.getChatRooms());
        assertNull(ChatRoomDao.getChatRoom("r"));
        GroupChatDao.getInstance().updateGroupSubject("g", "s");
        assertTrue(GroupChatDao.getGroupChats().isEmpty());
        assertNull(GroupChatDao.getGroupChat("g"));
        MemberDao.getInstance().addOrUpdateMembers(Collections.singletonList(new JXMember()));
        assertNull(MemberDao.getGroupMembers("g"));
        assertNull(MemberDao.getMember("g", "u"));
        BlackListDao.getInstance().addBlacklist(new BlackListEntity(null, "u", 1));
        assertTrue(BlackListDao.getBlacklists().isEmpty());
        assertNull(BlackListDao.getBlacklist("u"));
    }
}
