/*
 * Stores chat rooms in the local chatroom table and turns rows back into JXChatroom objects,
 * matching rooms by the chatroom_id column rather than the _id row id. Each method gets the open
 * helper from DatabaseHelpers.getHelper, then checks that the database object exists and is still
 * open. If either check fails it logs a warning and returns early. Batch insert, update and delete
 * wrap the whole list in one transaction, so an exception rolls back every row of that batch. The
 * synchronized write methods share the singleton's lock, while the static insert and the two
 * static readers do not take it.
 */
package com.quavenia.im.chat.common.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.quavenia.im.chat.common.entity.JXChatroom;
import com.quavenia.im.util.StringUtil;
import com.quavenia.im.util.log.JXLog;

import java.util.ArrayList;
import java.util.List;

/**
 * chatroom 数据访问对象
 * 提供对chatroom表增删改查的方法
 */
public final class ChatRoomDao extends DatabaseHelpers {
    private final String tag;
    
    private ChatRoomDao() {
        super();
        tag = "JXChatRoomDao";
    }

    /**
     * 批量插入数据
     *
     * @param chatroomList
     */
    public static void insertChatRooms(List<JXChatroom> chatroomList) {
        // Returns before touching the database when the list is empty; the list itself must not be
        // null.
        if (chatroomList.isEmpty()) {
            return;
        }
        SQLiteOpenHelper helper = getHelper();
        if (helper == null) {
            return;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        // This check and the isOpen check below end the call with only a warning, so the caller
        // gets no signal that nothing was inserted.
        if (db == null) {
            JXLog.w(JXLog.Module.chatroom, "JXChatRoomDao","insertChatRooms", "database object is null");
            return;
        }
        
        if(!db.isOpen()){
            JXLog.w(JXLog.Module.chatroom, "JXChatRoomDao","insertChatRooms", "database has been closed.");
            return;
        }
        db.beginTransaction();

        try {
            for (JXChatroom info : chatroomList) {
                ContentValues values = new ContentValues();

                // The text fields other than description are written only when non-empty, while
                // description is kept even as an empty string. date, max_size and member_size are
                // always written, whatever the getters return.
                if (!TextUtils.isEmpty(info.getChatroomId()))
                    values.put("chatroom_id", info.getChatroomId());

                values.put("date", info.getDate());

                if (info.getDescription() != null)
                    values.put("description", info.getDescription());

                if (!TextUtils.isEmpty(info.getJid()))
                    values.put("jid", info.getJid());

                values.put("max_size", info.getMaxSize());

                values.put("member_size", info.getMemberSize());

                if (!TextUtils.isEmpty(info.getOwner()))
                    values.put("owner", info.getOwner());

                if (!TextUtils.isEmpty(info.getStatus()))
                    values.put("status", info.getStatus());

                if (!TextUtils.isEmpty(info.getSubject()))
                    values.put("subject", info.getSubject());

                // insert returns -1 for a rejected row without throwing, so the transaction still
                // commits the other rows of the batch.
                long rowId = db.insert("chatroom", null, values);

                JXLog.d(JXLog.Module.chatroom, "JXChatRoomDao", "insertChatRooms", "insertChatRooms rowId:" + rowId);
            }
            // Reached only if no exception was thrown in the loop; otherwise endTransaction
            // discards every row inserted in this call.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            JXLog.e(JXLog.Module.chatroom, "JXChatRoomDao", "insertChatRooms", "insertChatRooms error.", e);
        } finally {
            db.endTransaction();
        }
    }

    
    /**
     * 获取 ChatRoomDao 的 静态单例类
     * @return
     */
    public static ChatRoomDao getInstance() {
        // The holder class is loaded on first use, so the singleton is created lazily, and the JVM
        // runs its initialization exactly once across threads.
        return InstanceHolder.INSTANCE;
    }
    
    /**
     * 获取指定id的聊天室
     *
     * @param chatRoomId 聊天室ID
     * @return
     */
    public static JXChatroom getChatRoom(String chatRoomId) {
        SQLiteOpenHelper helper = getHelper();
        if (helper == null) {
            return null;
        }
        SQLiteDatabase db = helper.getReadableDatabase();
        if (db == null) {
            JXLog.w(JXLog.Module.chatroom, "JXChatRoomDao","getChatRoom", "database object is null");
            return null;
        }
        
        if(!db.isOpen()){
            JXLog.w(JXLog.Module.chatroom, "JXChatRoomDao","getChatRoom", "database has been closed.");
            return null;
        }
        Cursor cursor = db.query("chatroom",
                                 null,
                                 "chatroom_id = ? ",
                                 new String[]{chatRoomId},
                                 null,
                                 null,
                                 null);
        try {
            if (cursor != null) {
                // Only the first row with this chatroom_id becomes an object; any further rows
                // with the same id are ignored.
                if (cursor.moveToNext()) {
                    String id = cursor.getString(cursor.getColumnIndex("_id"));
                    long date = cursor.getLong(cursor.getColumnIndex("date"));
                    String description = cursor.getString(cursor.getColumnIndex("description"));
                    String jid = cursor.getString(cursor.getColumnIndex("jid"));
                    int maxSize = cursor.getInt(cursor.getColumnIndex("max_size"));
                    int memberSize = cursor.getInt(cursor.getColumnIndex("member_size"));
                    // members holds names joined by commas; for example "a,b" becomes {"a", "b"}.
                    // A null or empty string leaves the array null rather than empty.
                    String membersRaw = cursor.getString(cursor.getColumnIndex("members"));
                    String[] members = null;
                    if (!StringUtil.isNullOrEmpty(membersRaw)) {
                        members = membersRaw.split(",");
                    }
                    String owner = cursor.getString(cursor.getColumnIndex("owner"));
                    String status = cursor.getString(cursor.getColumnIndex("status"));
                    String subject = cursor.getString(cursor.getColumnIndex("subject"));

                    // The chatroom_id argument is reused for the object instead of reading that
                    // column back from the row.
                    return new JXChatroom(id, chatRoomId, subject, description, jid, status, owner, maxSize, memberSize, members, date);
                }
            }
        } catch (Exception e) {
            // An exception while reading only prints a stack trace and falls through to return
            // null, the same result as when no room matches.
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }
    

    /**
     * 获取所有聊天室
     *
     * @return
     */
    public static List<JXChatroom> getChatRooms() {

        // Returns null, not an empty list, when the helper or database is unavailable or reading
        // fails; a table with no rows gives an empty list.
        SQLiteOpenHelper helper = getHelper();
        if (helper == null) {
            return null;
        }
        SQLiteDatabase db = helper.getReadableDatabase();
        if (db == null) {
            JXLog.w(JXLog.Module.chatroom, "JXChatRoomDao","getChatRooms", "database object is null");
            return null;
        }
        
        if(!db.isOpen()){
            JXLog.w(JXLog.Module.chatroom, "JXChatRoomDao","getChatRooms", "database has been closed.");
            return null;
        }
        Cursor cursor = db.query("chatroom",
                                 null,
                                 null,
                                 null,
                                 null,
                                 null,
                                 null);
        try {
            if (cursor != null) {
                // The list is created only once the cursor is known to be non-null, which keeps
                // the empty-table result separate from the null failure result.
                List<JXChatroom> chatRooms = new ArrayList<JXChatroom>();

                while (cursor.moveToNext()) {
                    String id = cursor.getString(cursor.getColumnIndex("_id"));
                    long date = cursor.getLong(cursor.getColumnIndex("date"));
                    String description = cursor.getString(cursor.getColumnIndex("description"));
                    String jid = cursor.getString(cursor.getColumnIndex("jid"));
                    int maxSize = cursor.getInt(cursor.getColumnIndex("max_size"));
                    int memberSize = cursor.getInt(cursor.getColumnIndex("member_size"));
                    String membersRaw = cursor.getString(cursor.getColumnIndex("members"));
                    String[] members = null;
                    if (!StringUtil.isNullOrEmpty(membersRaw)) {
                        members = membersRaw.split(",");
                    }
                    String owner = cursor.getString(cursor.getColumnIndex("owner"));
                    String status = cursor.getString(cursor.getColumnIndex("status"));
                    String subject = cursor.getString(cursor.getColumnIndex("subject"));
                    String chatroomId = cursor.getString(cursor.getColumnIndex("chatroom_id"));

                    JXChatroom chatroom = new JXChatroom(id, chatroomId, subject, description, jid, status, owner, maxSize, memberSize, members, date);
                    chatRooms.add(chatroom);
                }
                return chatRooms;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * 删除指定id的聊天室
     *
     * @param chatRoomId chatroom
     */
    public synchronized final void deleteChatRoom(String chatRoomId) {
        // The try also covers getting the helper and database, so an exception while opening is
        // logged and printed instead of reaching the caller.
        try {
            SQLiteOpenHelper helper = getHelper();
            if (helper == null) {
                return;
            }
            SQLiteDatabase db = helper.getWritableDatabase();
            if (db == null) {
                JXLog.w(JXLog.Module.chatroom, "JXChatRoomDao","deleteChatRoom", "database object is null");
                return;
            }
            
            if(!db.isOpen()){
                JXLog.w(JXLog.Module.chatroom, "JXChatRoomDao","deleteChatRoom", "database has been closed.");
                return;
            }

            // A single statement with no explicit transaction removes every row with this
            // chatroom_id; count 0 means no row matched.
            int count = db.delete("chatroom",
                                  "chatroom_id = ? ",
                                  new String[]{chatRoomId});

            JXLog.d(JXLog.Module.chatroom, "JXChatRoomDao", "deleteChatRoom", "deleteChatRoom count:" + count);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.chatroom, "JXChatRoomDao", "deleteChatRoom", "deleteChatRoom error, chatRoomId:" + chatRoomId, e);
            e.printStackTrace();
        }
    }
    
    /**
     * 批量更新数据
     * @param chatRoomList
     */
    public synchronized final void updateChatRooms(List<JXChatroom> chatRoomList) {
        // Returns before opening the database when the list is empty; a null list is not checked
        // here.
        if (chatRoomList.isEmpty()) {
            return;
        }
        SQLiteOpenHelper helper = getHelper();
        if (helper == null) {
            return;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        if (db == null) {
            JXLog.w(JXLog.Module.chatroom, "JXChatRoomDao","updateChatRooms", "database object is null");
            return;
        }
        
        if(!db.isOpen()){
            JXLog.w(JXLog.Module.chatroom, "JXChatRoomDao","updateChatRooms", "database has been closed.");
            return;
        }
        db.beginTransaction();

        try {
            for (JXChatroom info : chatRoomList) {
                // Empty or null text fields are left out of the values, so an update never clears
                // a stored description, jid, owner, status or subject. date, max_size and
                // member_size are always overwritten.
                ContentValues values = new ContentValues();
                // chatroom_id is used only as the match key and is never put into the values, so
                // an update cannot change it.
                String[] whereArgs = {info.getChatroomId()};
                // date
                values.put("date", info.getDate());
                // description
                if (!TextUtils.isEmpty(info.getDescription()))
                    values.put("description", info.getDescription());
                // jid
                if (!TextUtils.isEmpty(info.getJid()))
                    values.put("jid", info.getJid());
                // maxSize
                values.put("max_size", info.getMaxSize());
                // memberSize
                values.put("member_size", info.getMemberSize());
                // owner
                if (!TextUtils.isEmpty(info.getOwner()))
                    values.put("owner", info.getOwner());
                // status
                if (!TextUtils.isEmpty(info.getStatus()))
                    values.put("status", info.getStatus());
                // subject
                if (!TextUtils.isEmpty(info.getSubject()))
                    values.put("subject", info.getSubject());

                // Updates every row with that chatroom_id. A room that is not yet stored gives
                // count 0 and is not inserted, so new rooms have to go through insertChatRooms.
                int count = db.update("chatroom", values, "chatroom_id = ? " , whereArgs);

                JXLog.d(JXLog.Module.chatroom, "JXChatRoomDao", "updateChatRooms", "updateChatRooms:" + count);
            }
            // Skipped when any update throws, in which case endTransaction rolls back all updates
            // made in this call.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            JXLog.e(JXLog.Module.chatroom, "JXChatRoomDao", "updateChatRooms", "updateChatRooms error.", e);
        } finally {
            db.endTransaction();
        }
    }
    
    /**
     * 删除数据
     *
     * @param chatRoomList
     */
    public synchronized final void deleteChatRooms(List<JXChatroom> chatRoomList) {
        // Null and empty lists both return before the database is opened.
        if (chatRoomList == null) {
            return;
        }
        if (chatRoomList.isEmpty()) {
            return;
        }
        SQLiteOpenHelper helper = getHelper();
        if (helper == null) {
            return;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        if (db == null) {
            JXLog.w(JXLog.Module.chatroom, "JXChatRoomDao","deleteChatRooms", "database object is null");
            return;
        }
        
        if(!db.isOpen()){
            JXLog.w(JXLog.Module.chatroom, "JXChatRoomDao","deleteChatRooms", "database has been closed.");
            return;
        }
        db.beginTransaction();

        try {
            for (JXChatroom info : chatRoomList) {
                // Rows are matched only by chatroom_id; the other fields of each JXChatroom are
                // ignored.
                int count = db.delete("chatroom",
                                      "chatroom_id = ? ",
                                      new String[]{info.getChatroomId()});

                JXLog.d(JXLog.Module.chatroom, "JXChatRoomDao", "deleteChatRooms", "deleteChatRooms count:" + count);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            JXLog.e(JXLog.Module.chatroom, "JXChatRoomDao", "deleteChatRooms", "deleteChatRooms error.", e);
        } finally {
            db.endTransaction();
        }
    }
    
    /**
     * The holder class is loaded on first use, so the singleton is created lazily, and the JVM
     * initializes it exactly once across threads.
     */
    private static final class InstanceHolder {
        private static final ChatRoomDao INSTANCE = new ChatRoomDao();
    }
}
