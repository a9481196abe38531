/*
 * Keeps group chat records in the SQLite table "group_chat" and removes a group's rows from
 * "group_member", all through the helper returned by DatabaseHelpers.getHelper(). The static
 * readers turn each cursor row into a JXGroupChat, while the writers run on the single instance
 * from getInstance and mostly synchronize on it, so writes made through that instance do not
 * interleave. Every database method returns quietly (null, an empty list, or nothing) when the
 * helper is null. Most exceptions raised while reading or writing rows are caught and logged
 * rather than thrown, so callers see a missing result instead of an error.
 */
package com.quavenia.im.chat.common.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.quavenia.im.chat.common.entity.JXGroupChat;
import com.quavenia.im.util.log.JXLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Final with a private constructor, so the only instance is the one InstanceHolder creates; every
 * synchronized method therefore locks the same object.
 */
public final class GroupChatDao extends DatabaseHelpers {
    private final String tag = "JXGroupChatDao";

    private GroupChatDao() {
    }

    /**
     * 获取GroupChat实例
     *
     * @param groupID
     * @return JXGroupChat
     */
    public static JXGroupChat getGroupChat(String groupID) {
        // A null or empty id returns null before any database work, so callers cannot tell it
        // apart from "no such group".
        if (TextUtils.isEmpty(groupID)) {
            return null;
        }
        SQLiteOpenHelper sqLiteOpenHelper = DatabaseHelpers.getHelper();
        if (null == sqLiteOpenHelper) {
            return null;
        }
        SQLiteDatabase db = sqLiteOpenHelper.getReadableDatabase();
        // The query runs before the transaction starts; the transaction then brackets only the
        // cursor walk and is ended in the finally block.
        Cursor cursor = db.query("group_chat", null, "group_id = ? ", new String[]{groupID}, null, null, null);
        db.beginTransaction();
        if (null != cursor) {
            JXLog.d(JXLog.Module.groupchat, "JXGroupChatDao", "getGroupChat", "getGroupChat groupId :" + groupID + " ,count:" + cursor.getCount());
            try {
                // only the first matching row is used
                if (cursor.moveToNext()) {
                    String _id = cursor.getString(cursor.getColumnIndex("_id"));
                    // Flags are stored as integers and only 1 reads as true, so a stored 0, 2 or
                    // -1 all give false; the writers below always store 1 or 0.
                    boolean canInvite = cursor.getInt(cursor.getColumnIndex("can_invite")) == 1;
                    boolean canChangeSubject = cursor.getInt(cursor.getColumnIndex("can_change_subject")) == 1;
                    long date = cursor.getLong(cursor.getColumnIndex("date"));
                    String description = cursor.getString(cursor.getColumnIndex("description"));
                    int direction = cursor.getInt(cursor.getColumnIndex("direction"));
                    String jid = cursor.getString(cursor.getColumnIndex("jid"));
                    boolean isPublic = cursor.getInt(cursor.getColumnIndex("is_public")) == 1;
                    int ifNeedApply = cursor.getInt(cursor.getColumnIndex("verify_required"));
                    // The result is true only for a stored 1, the same rule the other flags use.
                    boolean needApply = ifNeedApply != 0 && ifNeedApply == 1;
                    int maxCount = cursor.getInt(cursor.getColumnIndex("max_count"));
                    String owner = cursor.getString(cursor.getColumnIndex("owner"));
                    int policy = cursor.getInt(cursor.getColumnIndex("policy"));
                    String remark = cursor.getString(cursor.getColumnIndex("remark"));
                    String subject = cursor.getString(cursor.getColumnIndex("subject"));
                    // Returning from inside the try skips setTransactionSuccessful, but the
                    // finally block still closes the cursor and ends the transaction; since this
                    // transaction only reads, nothing is lost.
                    return new JXGroupChat(_id, groupID, subject, description, maxCount, policy, isPublic, canInvite, canChangeSubject, date, owner, direction, jid, remark, needApply);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
                db.endTransaction();
            }
        }
        // Reached when no row matches the id, when the cursor is null, or when reading the row
        // threw and the exception was printed.
        return null;
    }

    /**
     * The holder class is initialised on the first call, and the JVM's class initialisation makes
     * this lazy creation happen exactly once even across threads.
     */
    public static GroupChatDao getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * 删除群和群成员
     *
     * @param groupId
     */
    public static void deleteGroupAndMembers(String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return;
        }
        SQLiteOpenHelper sqLiteOpenHelper = DatabaseHelpers.getHelper();
        if (null == sqLiteOpenHelper) {
            return;
        }
        SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
        // Both deletes share one transaction, so either the group row and its member rows are all
        // removed, or, if either delete throws, neither change is committed.
        db.beginTransaction();
        try {
            // The count is the number of deleted rows; 0 simply means the group was not stored and
            // is not treated as an error.
            int groupCount = db.delete("group_chat", "group_id = ? ", new String[]{groupId});
            JXLog.d(JXLog.Module.groupchat, "JXGroupChatDao", "deleteGroupAndMembers", "delete groupInfo,groupCount:" + groupCount);
            int memberCount = db.delete("group_member", "group_id = ? ", new String[]{groupId});
            JXLog.d(JXLog.Module.groupchat, "JXGroupChatDao", "deleteGroupAndMembers", "delete members,memberCount:" + memberCount);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            JXLog.e(JXLog.Module.groupchat, "JXGroupChatDao", "deleteGroupAndMembers", "deleteGroupAndMembers error, groupId:" + groupId, e);
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * store jxGroupChats list to SqLite
     *
     * @param jxGroupChats
     */
    private synchronized void insertGroupChats(List<JXGroupChat> jxGroupChats) {
        // There is no empty-list check here: an empty list commits an empty transaction. The
        // method is reached only through insertGroupChat, which always passes a single element.
        SQLiteOpenHelper sqLiteOpenHelper = DatabaseHelpers.getHelper();
        if (null == sqLiteOpenHelper) {
            return;
        }
        SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (JXGroupChat groupChat : jxGroupChats) {
                ContentValues contentValues = new ContentValues();
                // group_id and description are only set when non-null, leaving those columns to
                // the table's defaults; jid, owner, subject and remark are put even when null and
                // are stored as NULL.
                if (null != groupChat.getGroupId()) {
                    contentValues.put("group_id", groupChat.getGroupId());
                }
                // Booleans are written as 1 or 0 to match the "== 1" checks the readers apply.
                contentValues.put("can_invite", groupChat.isCanInvite() ? 1 : 0);
                contentValues.put("can_change_subject", groupChat.isCanChangeSubject() ? 1 : 0);
                contentValues.put("date", groupChat.getCreateDate());
                if (null != groupChat.getDescription()) {
                    contentValues.put("description", groupChat.getDescription());
                }
                contentValues.put("direction", groupChat.getDirection());
                contentValues.put("is_public", groupChat.isPublic() ? 1 : 0);
                contentValues.put("verify_required", groupChat.isIfNeedApply() ? 1 : 0);
                contentValues.put("jid", groupChat.getJid());
                contentValues.put("max_count", groupChat.getMaxCount());
                contentValues.put("owner", groupChat.getOwner());
                contentValues.put("policy", groupChat.getPolicy());
                contentValues.put("subject", groupChat.getSubject());
                contentValues.put("remark", groupChat.getRemarkName());
                // SQLiteDatabase.insert returns -1 instead of throwing when the row cannot be
                // inserted, so a failed row is only visible as rowId -1 in the log and the loop
                // goes on.
                long rowID = db.insert("group_chat", null, contentValues);
                JXLog.d(JXLog.Module.groupchat, "JXGroupChatDao", "insertGroupChats", "insertGroupChats ," + groupChat + ", rowId:" + rowID);
            }
            // Reached only if no row threw; any exception skips this, so ending the transaction
            // rolls back every row of the batch.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            JXLog.e(JXLog.Module.groupchat, "JXGroupChatDao", "insertGroupChats", "insertGroupChats error.", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * get JXGroupChat list from SqLite
     *
     * @return List<JXGroupChat>
     */
    public static List<JXGroupChat> getGroupChats() {
        // The list is created before the helper check so callers always get a list, never null.
        List<JXGroupChat> groupChats = new ArrayList<JXGroupChat>();
        SQLiteOpenHelper sqLiteOpenHelper = DatabaseHelpers.getHelper();
        if (null == sqLiteOpenHelper) {
            return groupChats;
        } else {
            SQLiteDatabase db = sqLiteOpenHelper.getReadableDatabase();
            // Unlike getGroupChat, the transaction is started before the query here.
            db.beginTransaction();
            Cursor cursor = db.query("group_chat", null, null, null, null, null, null);

            if (null != cursor) {
                try {
                    // Every row is read, and group_id comes from the row itself rather than from
                    // an argument.
                    while (cursor.moveToNext()) {
                        String _id = cursor.getString(cursor.getColumnIndex("_id"));
                        boolean canInvite = cursor.getInt(cursor.getColumnIndex("can_invite")) == 1;
                        boolean canChangeSubject = cursor.getInt(cursor.getColumnIndex("can_change_subject")) == 1;
                        long date = cursor.getLong(cursor.getColumnIndex("date"));
                        String description = cursor.getString(cursor.getColumnIndex("description"));
                        int direction = cursor.getInt(cursor.getColumnIndex("direction"));
                        String groupId = cursor.getString(cursor.getColumnIndex("group_id"));
                        boolean isPublic = cursor.getInt(cursor.getColumnIndex("is_public")) == 1;
                        int ifNeedApply = cursor.getInt(cursor.getColumnIndex("verify_required"));
                        boolean needApply = ifNeedApply != 0 && ifNeedApply == 1;
                        String jid = cursor.getString(cursor.getColumnIndex("jid"));
                        int maxCount = cursor.getInt(cursor.getColumnIndex("max_count"));
                        String owner = cursor.getString(cursor.getColumnIndex("owner"));
                        int policy = cursor.getInt(cursor.getColumnIndex("policy"));
                        String remark = cursor.getString(cursor.getColumnIndex("remark"));
                        String subject = cursor.getString(cursor.getColumnIndex("subject"));
                        JXGroupChat groupChat = new JXGroupChat(_id, groupId, subject, description, maxCount, policy, isPublic, canInvite, canChangeSubject, date, owner, direction, jid, remark, needApply);
                        groupChats.add(groupChat);
                    }
                    // If reading a row throws, the catch logs it and the rows read so far are
                    // still returned; for example, a failure on the third row returns a list of
                    // two groups.
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    JXLog.e(JXLog.Module.groupchat, "JXGroupChatDao", "getGroupChats", "getGroupChats error.", e);
                    e.printStackTrace();
                } finally {
                    cursor.close();
                    db.endTransaction();
                }
            }
            return groupChats;
        }
    }


    /**
     * update jxGroupChats to SqLite
     *
     * @param jxGroupChats
     */
    private synchronized void updateGroupChats(List<JXGroupChat> jxGroupChats) {
        // An empty list returns before the database is opened; a null list throws
        // NullPointerException here.
        if (jxGroupChats.isEmpty()) {
            return;
        }
        SQLiteOpenHelper sqLiteOpenHelper = DatabaseHelpers.getHelper();
        if (null == sqLiteOpenHelper) {
            return;
        }
        SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (JXGroupChat groupChat : jxGroupChats) {
                ContentValues contentValues = new ContentValues();
                // group_id is written back with the same value used in the WHERE clause, so the
                // key itself never changes.
                contentValues.put("group_id", groupChat.getGroupId());
                contentValues.put("can_invite", groupChat.isCanInvite() ? 1 : 0);
                contentValues.put("can_change_subject", groupChat.isCanChangeSubject() ? 1 : 0);
                contentValues.put("date", groupChat.getCreateDate());
                // description is written even when null, so a null clears the stored text, whereas
                // owner, subject, remark and jid below are only written when non-null, so a null
                // there keeps the stored value.
                contentValues.put("description", groupChat.getDescription());
                contentValues.put("direction", groupChat.getDirection());
                contentValues.put("is_public", groupChat.isPublic() ? 1 : 0);
                contentValues.put("verify_required", groupChat.isIfNeedApply() ? 1 : 0);
                contentValues.put("max_count", groupChat.getMaxCount());
                if (null != groupChat.getOwner()) {
                    contentValues.put("owner", groupChat.getOwner());
                }
                contentValues.put("policy", groupChat.getPolicy());
                if (null != groupChat.getSubject()) {
                    contentValues.put("subject", groupChat.getSubject());
                }
                if (null != groupChat.getRemarkName()) {
                    contentValues.put("remark", groupChat.getRemarkName());
                }
                if (null != groupChat.getJid()) {
                    contentValues.put("jid", groupChat.getJid());
                }

                // The count is the number of matched rows; 0 means the group is not stored, and
                // unlike saveGroupChats no row is inserted in that case.
                int count = db.update("group_chat", contentValues, "group_id = ? ", new String[]{groupChat.getGroupId()});
                JXLog.d(JXLog.Module.groupchat, "JXGroupChatDao", "updateGroupChats", "updateGroupChats ," + groupChat + ", count:" + count);
            }
            // All updates in the batch commit together; an exception on any one rolls back the
            // whole list.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            JXLog.e(JXLog.Module.groupchat, "JXGroupChatDao", "updateGroupChats", "updateGroupChats error.", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * store jxGroupChats to SqLite
     *
     * @param groupChat
     */
    public final void insertGroupChat(JXGroupChat groupChat) {
        // A single group is wrapped in a list to reuse the batch path, which takes the instance
        // lock and opens the transaction itself.
        List<JXGroupChat> jxGroupChats = new ArrayList<JXGroupChat>();
        jxGroupChats.add(groupChat);
        insertGroupChats(jxGroupChats);
    }

    /**
     * update message policy
     *
     * @param groupId groupId
     * @param policy  消息策略
     */
    public final synchronized void updateMessagePolicy(String groupId, int policy) {
        // The whole body is inside the try, so even a failure while opening the database is logged
        // instead of thrown.
        try {
            SQLiteOpenHelper sqLiteOpenHelper = DatabaseHelpers.getHelper();
            if (null == sqLiteOpenHelper) {
                return;
            }
            SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
            // Besides the null helper, a null or closed database also makes the method return
            // without writing anything.
            if (db == null) {
                return;
            }
            if (!db.isOpen()) {
                return;
            }
            ContentValues contentValues = new ContentValues();
            // A single-column update needs no explicit transaction; the other columns of the row
            // are left as they are.
            contentValues.put("policy", policy);
            // A null groupId is bound as NULL, which matches no row with "=", so the update
            // changes nothing.
            int count = db.update("group_chat", contentValues, "group_id = ? ", new String[]{groupId});
            JXLog.d(JXLog.Module.groupchat, "JXGroupChatDao", "updateMessagePolicy", "updateMessagePolicy,groupId:" + groupId + ",policy:" + policy + ", count:" + count);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.groupchat, "JXGroupChatDao", "updateMessagePolicy", "updateMessagePolicy error,groupId:" + groupId + ",policy:" + policy, e);
            e.printStackTrace();
        }
    }

    /**
     * update GroupChat subject
     *
     * @param groupId 群id
     * @param subject 群名称
     */
    public final synchronized void updateGroupSubject(String groupId, String subject) {
        // Only a null subject is ignored; an empty string is written and replaces the stored name.
        if (null == subject) {
            return;
        }
        SQLiteOpenHelper sqLiteOpenHelper = DatabaseHelpers.getHelper();
        if (null == sqLiteOpenHelper) {
            return;
        }

        // The database is opened outside the try, so an exception while opening reaches the
        // caller, while a failing update is only logged.
        SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("subject", subject);
            int count = db.update("group_chat", contentValues, "group_id = ? ", new String[]{groupId});
            JXLog.d(JXLog.Module.groupchat, "JXGroupChatDao", "updateGroupSuject", "updateGroupSuject groupId:" + groupId + ", newSuject:" + subject + ", count:" + count);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.groupchat, "JXGroupChatDao", "updateGroupSuject", "updateGroupSuject error, groupId:" + groupId + ", newSuject:" + subject, e);
            e.printStackTrace();
        }
    }

    /**
     * store jxGroupChats list to SqLite
     *
     * @param groupChats
     */
    public final synchronized void saveGroupChats(List<JXGroupChat> groupChats) {
        // An empty list returns at once, and a null list throws NullPointerException.
        if (groupChats.isEmpty()) {
            return;
        }
        SQLiteOpenHelper sqLiteOpenHelper = DatabaseHelpers.getHelper();
        if (null == sqLiteOpenHelper) {
            return;
        }
        SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Each group is upserted: first an update by group_id, then an insert if nothing
            // matched. For a list with stored group A and new group B, A's update returns 1 and
            // B's returns 0, so only B is inserted.
            for (JXGroupChat groupChat : groupChats) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("group_id", groupChat.getGroupId());
                contentValues.put("can_invite", groupChat.isCanInvite() ? 1 : 0);
                contentValues.put("can_change_subject", groupChat.isCanChangeSubject() ? 1 : 0);
                contentValues.put("date", groupChat.getCreateDate());
                contentValues.put("description", groupChat.getDescription());
                contentValues.put("direction", groupChat.getDirection());
                contentValues.put("is_public", groupChat.isPublic() ? 1 : 0);
                contentValues.put("verify_required", groupChat.isIfNeedApply() ? 1 : 0);
                contentValues.put("max_count", groupChat.getMaxCount());
                // Unlike updateGroupChats, every column is put even when null, so a null owner,
                // subject, remark or jid clears the stored value.
                contentValues.put("owner", groupChat.getOwner());
                contentValues.put("policy", groupChat.getPolicy());
                contentValues.put("subject", groupChat.getSubject());
                contentValues.put("remark", groupChat.getRemarkName());
                contentValues.put("jid", groupChat.getJid());
                int count = db.update("group_chat", contentValues, "group_id = ? ", new String[]{groupChat.getGroupId()});
                if (count <= 0) {
                    // group_id is already in the values from the start of the loop, so this put
                    // leaves the same value in place; the insert result is not checked.
                    contentValues.put("group_id", groupChat.getGroupId());
                    db.insert("group_chat", null, contentValues);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Any exception rolls back the whole batch and is only printed, not logged through
            // JXLog.
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * update JXGroupChat
     *
     * @param groupChat
     */
    public final void updateGroupChat(JXGroupChat groupChat) {
        // A single group goes through the batch update path, so a group that is not yet stored is
        // not inserted; use saveGroupChats for that.
        List<JXGroupChat> jxGroupChats = new ArrayList<JXGroupChat>();
        jxGroupChats.add(groupChat);
        updateGroupChats(jxGroupChats);
    }

    /**
     * Holder class for the lazily created singleton returned by getInstance.
     */
    private static final class InstanceHolder {
        private static final GroupChatDao instance = new GroupChatDao();
    }
}
