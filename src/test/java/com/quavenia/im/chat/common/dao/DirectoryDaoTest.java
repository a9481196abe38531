/*
 * Saves, updates, reads and deletes directory records through their DAOs on a store opened for
 * visitor before each test and closed after it. Small helpers build contacts, members and group
 * chats with fixed fields, so each assertion can compare known values. The counts in each test
 * assume that it starts with no rows. The tests show several rules of the store. Rows are matched
 * by key. A null field in an update keeps the stored value. A contact with an empty jid is not
 * stored. Saving a group with an existing id replaces it.
 */
package com.quavenia.im.chat.common.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quavenia.im.chat.common.entity.BlackListEntity;
import com.quavenia.im.chat.common.entity.JXChatroom;
import com.quavenia.im.chat.common.entity.JXContact;
import com.quavenia.im.chat.common.entity.JXGroupChat;
import com.quavenia.im.chat.common.entity.JXMember;
import com.quavenia.im.chat.common.factory.JXEntityFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Contacts, chat rooms, group chats with members and the black list. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryDaoTest {

    @Before
    public void open() {
        // Every DAO call in the tests needs the store open under this user name.
        JXEntityFactory.getInstance().getOpenHelper().open(RuntimeEnvironment.getApplication(), "visitor");
    }

    @After
    public void close() {
        // Closing after each test lets the next test open the store again.
        JXEntityFactory.getInstance().getOpenHelper().close();
    }

    private static JXContact contact(String jid, String nickname) {
        JXContact contact = new JXContact();
        contact.setJid(jid);
        contact.setNickname(nickname);
        // The username comes from the jid, so it can be checked without extra setup.
        contact.setUsername("u-" + jid);
        return contact;
    }

    private static JXMember member(String groupId, String userName, String nickName, int role) {
        JXMember member = new JXMember();
        member.setGroupId(groupId);
        member.setUserName(userName);
        member.setNickName(nickName);
        member.setRole(role);
        return member;
    }

    private static JXGroupChat group(String subject, int policy) {
        // Every group built here has id g1, so each call describes the same group, with only its
        // subject and policy varying.
        return new JXGroupChat(null, "g1", subject, "desc", 50, policy, true, false, true, 1000L, "owner", 1, "g1@muc", "备注", true);
    }

    @Test
    public void contactsAreSavedUpdatedReadAndDeleted() {
        ContactDao dao = ContactDao.getInstance();
        // Three contacts are given and one more is added, but the count is 3, because the contact
        // with the empty jid is not stored.
        dao.insertContacts(Arrays.asList(contact("a@h", "A"), contact("", "skipped"), contact("b@h", "B")));
        dao.addContact(contact("c@h", "C"));
        assertEquals(3, ContactDao.getContacts().size());

        // The update finds the contact by jid and changes its nickname.
        dao.updateContacts(Collections.singletonList(contact("a@h", "A2")));
        assertEquals("A2", ContactDao.getContact("a@h").getNickname());
        assertEquals("u-a@h", ContactDao.getContact("a@h").getUsername());

        // Deletion matches on jid alone; the null nickname is not used.
        dao.deleteContacts(Collections.singletonList(contact("a@h", null)));
        assertNull(ContactDao.getContact("a@h"));
        assertEquals(2, ContactDao.getContacts().size());
    }

    @Test
    public void chatRoomsAreSavedUpdatedReadAndDeleted() {
        ChatRoomDao.insertChatRooms(Arrays.asList(
                new JXChatroom(null, "r1", "房间", "d", "r1@muc", "open", "o", 100, 3, null, 5L),
                new JXChatroom(null, "r2", "two", "", "r2@muc", "open", "o", 10, 1, null, 6L)));
        JXChatroom room = ChatRoomDao.getChatRoom("r1");
        assertEquals("房间", room.getSubject());
        assertEquals(100, room.getMaxSize());
        assertEquals("r1@muc", room.getJid());

        ChatRoomDao.getInstance().updateChatRooms(Collections.singletonList(
                new JXChatroom(null, "r1", "新", null, "r1@muc", "closed", "o", 100, 4, null, 7L)));
        room = ChatRoomDao.getChatRoom("r1");
        assertEquals("新", room.getSubject());
        assertEquals("closed", room.getStatus());
        assertEquals(4, room.getMemberSize());
        assertEquals("d", room.getDescription());

        // Removing r1 leaves only r2.
        ChatRoomDao.getInstance().deleteChatRoom("r1");
        assertNull(ChatRoomDao.getChatRoom("r1"));
        assertEquals(1, ChatRoomDao.getChatRooms().size());
        // Deleting the list just read back empties the table.
        ChatRoomDao.getInstance().deleteChatRooms(ChatRoomDao.getChatRooms());
        assertTrue(ChatRoomDao.getChatRooms().isEmpty());
    }

    @Test
    public void groupChatsWithTheirMembersAreSavedUpdatedReadAndDeleted() {
        GroupChatDao groups = GroupChatDao.getInstance();
        groups.insertGroupChat(group("群", 0));
        JXGroupChat group = GroupChatDao.getGroupChat("g1");
        assertEquals("群", group.getSubject());
        assertTrue(group.isPublic() && group.isCanChangeSubject() && group.isIfNeedApply());
        assertFalse(group.isCanInvite());
        assertEquals("备注", group.getRemarkName());

        // Both updates find the group by its id, g1.
        groups.updateMessagePolicy("g1", 2);
        groups.updateGroupSubject("g1", "新群");
        group = GroupChatDao.getGroupChat("g1");
        assertEquals(2, group.getPolicy());
        assertEquals("新群", group.getSubject());
        // Saving another g1 replaces the stored group: the count stays 1 and the subject becomes
        // "又".
        groups.saveGroupChats(Collections.singletonList(group("又", 1)));
        assertEquals(1, GroupChatDao.getGroupChats().size());
        assertEquals("又", GroupChatDao.getGroupChat("g1").getSubject());

        MemberDao members = MemberDao.getInstance();
        members.addMember(member("g1", "u1", "一", 0));
        // u1 is updated rather than added twice, and u2 is new, giving 2 members.
        members.addOrUpdateMembers(Arrays.asList(member("g1", "u1", "壹", 0), member("g1", "u2", "二", 2)));
        assertEquals(2, MemberDao.getGroupMembers("g1").size());
        assertEquals("壹", MemberDao.getMember("g1", "u1").getNickName());
        // Only u2, the member with role 2, comes back in the black list.
        List<JXMember> blackList = MemberDao.getGroupBlackList("g1");
        assertEquals(1, blackList.size());
        assertEquals("u2", blackList.get(0).getUserName());
        members.updateMemberNickName("g1", "u2", "贰");
        assertEquals("贰", MemberDao.getMember("g1", "u2").getNickName());
        // Removal matches by group and user name; the null nickname is not used.
        members.removeMember(member("g1", "u1", null, 0));
        assertNull(MemberDao.getMember("g1", "u1"));

        // Removes the group and its members in one call.
        GroupChatDao.deleteGroupAndMembers("g1");
        assertNull(GroupChatDao.getGroupChat("g1"));
        assertTrue(MemberDao.getGroupMembers("g1").isEmpty());
    }

    @Test
    public void blackListIsSavedReadAndDeleted() {
        BlackListDao dao = BlackListDao.getInstance();
        dao.addBlacklist(new BlackListEntity(null, "bad", 42L));
        dao.addBlacklist(new BlackListEntity(null, "worse", 43L));
        assertEquals(2, BlackListDao.getBlacklists().size());
        assertEquals(42L, BlackListDao.getBlacklist("bad").getDate());

        // Deletion matches the username; the date of 0 is not used.
        dao.deleteBlacklists(Collections.singletonList(new BlackListEntity(null, "bad", 0)));
        assertNull(BlackListDao.getBlacklist("bad"));
        // The one entry left is "worse".
        assertEquals("worse", BlackListDao.getBlacklists().get(0).getUsername());
    }
}
