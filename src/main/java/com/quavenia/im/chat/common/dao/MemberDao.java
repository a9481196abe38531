/*
 * Stores group membership rows in the "group_member" SQLite table, where most lookups, updates and
 * deletes match on the pair of group_id and username. Each database method first gets the shared
 * helper from getHelper() and quietly returns null or nothing when it is absent, so callers must
 * treat a null or no-op result as "database unavailable". Batch writes run inside one transaction,
 * so a single failing member rolls back the whole list. Instance methods are synchronized on the
 * singleton and serialize with each other, while the static readers and deleteMember take no lock.
 */
package com.quavenia.im.chat.common.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavenia.im.chat.common.entity.JXMember;
import com.quavenia.im.util.log.JXLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Package: com.quavenia.im.chat.common.dao</br>
 * Description: 数据库操作类</br>
 */
public final class MemberDao extends DatabaseHelpers {



    /**
     * Holder is loaded, and the singleton built, only on the first getInstance call; JVM class
     * initialization ensures that creation happens once even with concurrent callers.
     */
    private static final class Holder {
        private static final MemberDao instance = new MemberDao();
    }

    private final String logTag = "JXMemberDao";
    private MemberDao() {
    }

    /**
     * 使用单例模式
     * 
     * @return
     */
    public static MemberDao getInstance() {
        return Holder.instance;
    }

    /**
     * Returns the member whose row matches both groupId and userName, or null when the helper or
     * database is unavailable, no row matches, or reading a column fails; callers cannot tell
     * these cases apart.
     */
    public static JXMember getMember(String groupId, String userName) {
        JXMember member = null;
        SQLiteOpenHelper dbHelper = getHelper();
        if (dbHelper == null) {
            return null;
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db == null) {
            JXLog.w(JXLog.Module.contact, "JXMemberDao", "getMember", "database object is null");
            return null;
        }

        if (!db.isOpen()) {
            JXLog.w(JXLog.Module.contact, "JXMemberDao", "getMember", "database has been closed.");
            return null;
        }

        StringBuilder builder = new StringBuilder();
        builder.append("group_id").append(" = ? AND ");
        builder.append("username").append(" = ? ");

        // A query takes no null bind argument, so a null groupId or userName throws
        // IllegalArgumentException here, outside the try below.
        Cursor cursor = db.query("group_member", null, builder.toString(), new String[] { groupId, userName }, null, null, null);
        if (cursor != null) {
            try {
                // Only the first matching row is read; if the pair appears in several rows, the
                // others are ignored.
                if (cursor.moveToNext()) {
                    member = new JXMember();
                    member.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    member.setDate(cursor.getLong(cursor.getColumnIndex("date")));
                    // The group id comes from the argument rather than the cursor, which gives the
                    // same value because the query filtered on it.
                    member.setGroupId(groupId);
                    member.setNickName(cursor.getString(cursor.getColumnIndex("nickname")));
                    member.setUserName(cursor.getString(cursor.getColumnIndex("username")));
                    member.setRole(cursor.getInt(cursor.getColumnIndex("role")));
                }
            } catch (Exception e) {
                e.printStackTrace();
                JXLog.e(JXLog.Module.contact, "JXMemberDao", "getMember", "getMember error, groupId:" + groupId + ",username:"
                        + userName, e);
                member = null;
            } finally {
                // Closing in finally releases the cursor on both the success and the error path.
                cursor.close();
            }
        }
        return member;
    }

    /**
     * Inserts each member as a new row without looking for an existing group_id and username pair,
     * so inserting the same member twice yields two rows unless the table schema rejects it. A
     * null list throws NullPointerException at isEmpty, since only emptiness is checked.
     */
    private synchronized void insertMembers(List<JXMember> members) {
        if (members.isEmpty()) {
            return;
        }

        SQLiteOpenHelper dbHelper = getHelper();
        if (dbHelper == null) {
            return;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db == null) {
            JXLog.w(JXLog.Module.contact, "JXMemberDao", "insertMembers", "database object is null");
            return;
        }

        if (!db.isOpen()) {
            JXLog.w(JXLog.Module.contact, "JXMemberDao", "insertMembers", "database has been closed.");
            return;
        }

        db.beginTransaction();
        try {
            for (JXMember member : members) {
                ContentValues cv = new ContentValues();
                // Null strings are left out of the row, so those columns get the table default.
                if (member.getGroupId() != null) {
                    cv.put("group_id", member.getGroupId());
                }
                if (member.getNickName() != null) {
                    cv.put("nickname", member.getNickName());
                }
                if (member.getUserName() != null) {
                    cv.put("username", member.getUserName());
                }
                // date and role are written unconditionally, whatever their value.
                cv.put("date", member.getDate());
                cv.put("role", member.getRole());

                // SQLiteDatabase.insert reports failure by returning -1 rather than throwing, so a
                // rejected row shows up only in this debug log and does not roll back the batch.
                long rowId = db.insert("group_member", null, cv);
                JXLog.d(JXLog.Module.contact, "JXMemberDao", "insertMembers", "insertMembers, rowId:" + rowId);
            }
            // Reached only if no exception escaped the loop; if it is skipped, endTransaction in
            // finally rolls back every insert already made in this batch.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            JXLog.e(JXLog.Module.contact, "JXMemberDao", "insertMembers", "insertMembers error.", e);
        }
        finally {
            db.endTransaction();
        }

    }

    /**
     * Wraps one member in a list to reuse the batched insert, so it adds a new row rather than
     * merging with an existing one.
     */
    public final void addMember(JXMember member) {
        List<JXMember> members = new ArrayList<JXMember>();
        members.add(member);
        insertMembers(members);

    }

    /**
     * Sets only the nickname of rows matching groupId and userName; other columns are untouched,
     * and a logged count of 0 means no such member exists.
     */
    public final synchronized void updateMemberNickName(String groupId, String userName, String nickName) {
        try {
            SQLiteOpenHelper dbHelper = getHelper();
            if (dbHelper == null) {
                return;
            }

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db == null) {
                JXLog.w(JXLog.Module.contact, "JXMemberDao", "updateMemberNickName", "database object is null");
                return;
            }

            if (!db.isOpen()) {
                JXLog.w(JXLog.Module.contact, "JXMemberDao", "updateMemberNickName", "database has been closed.");
                return;
            }

            String strWhere = "group_id = ? AND username = ? ";

            ContentValues values = new ContentValues();
            // With a null nickName no column is set, and Android's update rejects empty values
            // with an IllegalArgumentException, which the catch below logs, leaving the table
            // unchanged.
            if (nickName != null) {
                values.put("nickname", nickName);
            }
            int count = db.update("group_member", values, strWhere, new String[] { groupId, userName });

            JXLog.d(JXLog.Module.contact, "JXMemberDao", "updateMemberNickName", "updateMemberNickName, count:" + count);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.contact, "JXMemberDao", "updateMemberNickName", "updateMemberNickName error, groupId:" + groupId
                    + ",username:" + userName, e);
            e.printStackTrace();
        }
    }

    /**
     * Deletes, in one transaction, every row matching each member's group id and username; the
     * members' other fields play no part.
     */
    public final synchronized void deleteMembers(List<JXMember> members) {
        if(members == null){
            return;
        }
        
        if (members.isEmpty()) {
            return;
        }

        SQLiteOpenHelper dbHelper = getHelper();
        if (dbHelper == null) {
            return;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db == null) {
            JXLog.w(JXLog.Module.contact, "JXMemberDao", "deleteMembers", "database object is null");
            return;
        }

        if (!db.isOpen()) {
            JXLog.w(JXLog.Module.contact, "JXMemberDao", "deleteMembers", "database has been closed.");
            return;
        }

        db.beginTransaction();
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("group_id = ? AND ");
            builder.append("username = ? ");

            int count;
            for (JXMember member : members) {
                // A member with a null group id or username makes the bind throw, which skips
                // setTransactionSuccessful and undoes the deletes already done for earlier
                // members. A pair with no row just gives a count of 0.
                count = db.delete("group_member", builder.toString(), new String[] { member.getGroupId(),
                        member.getUserName() });
                JXLog.d(JXLog.Module.contact, "JXMemberDao", "deleteMembers", "deleteMembers count:" + count);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Failures here are only printed to stderr, not passed to JXLog as in the other batch
            // methods.
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Through the group id and nickname, delete the corresponding information
     * 
     * @param groupId
     * @param nickName
     */
    public static void deleteMember(String groupId, String nickName) {
        // Unlike deleteMembers, this matches on nickname, so it removes every member of the group
        // sharing that nickname. It skips the null and open checks on the database, and any
        // failure is caught and only printed.
        try {
            SQLiteOpenHelper dbHelper = getHelper();
            if (dbHelper == null) {
                return;
            }

            SQLiteDatabase db = dbHelper.getWritableDatabase();

            StringBuilder builder = new StringBuilder();
            builder.append("group_id = ? AND ");
            builder.append("nickname = ? ");

            int count = db.delete("group_member", builder.toString(), new String[] { groupId, nickName });
            JXLog.d(JXLog.Module.contact, "JXMemberDao", "deleteMember", "deleteMember count:" + count);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Goes through deleteMembers, so matching uses only the member's group id and username.
     */
    public final void removeMember(JXMember member) {
        List<JXMember> members = new ArrayList<JXMember>();
        members.add(member);
        deleteMembers(members);

    }

    /**
     * Rewrites nickname (when non-null), date and role on existing rows matched by group id and
     * username; unlike addOrUpdateMembers it has no insert path, so a member with no row is
     * skipped with a count of 0.
     */
    public final synchronized void updateMembers(List<JXMember> members) {
        if (members.isEmpty()) {
            return;
        }

        SQLiteOpenHelper dbHelper = getHelper();
        if (dbHelper == null) {
            return;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db == null) {
            JXLog.w(JXLog.Module.contact, "JXMemberDao", "updateMembers", "database object is null");
            return;
        }

        if (!db.isOpen()) {
            JXLog.w(JXLog.Module.contact, "JXMemberDao", "updateMembers", "database has been closed.");
            return;
        }

        db.beginTransaction();
        try {
            for (JXMember member : members) {
                ContentValues values = new ContentValues();
                if (member.getNickName() != null) {
                    values.put("nickname", member.getNickName());
                }
                values.put("date", member.getDate());
                values.put("role", member.getRole());

                StringBuilder builder = new StringBuilder();
                builder.append("group_id = ? AND ");
                builder.append("username = ? ");

                int count = db.update("group_member", values, builder.toString(), new String[] { member.getGroupId(),
                        member.getUserName() });

                JXLog.d(JXLog.Module.contact, "JXMemberDao", "updateMembers", "updateMembers, count:" + count);
            }
            // As in insertMembers, one exception in the loop rolls back all earlier updates.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            JXLog.e(JXLog.Module.contact, "JXMemberDao", "updateMembers", "updateMembers error.", e);
        }
        finally {
            db.endTransaction();
        }

    }

    /**
     * Query all members corresponding to the groupID
     * 
     * @param groupId
     * @return
     */
    public static List<JXMember> getGroupMembers(String groupId) {
        // Returns null when the database is unavailable, the cursor is null, or reading fails, and
        // an empty list when the group simply has no rows.
        JXMember member = null;
        List<JXMember> groupMembers = null;
        SQLiteOpenHelper dbHelper = getHelper();
        if (dbHelper == null) {
            return null;
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db == null) {
            JXLog.w(JXLog.Module.contact, "JXMemberDao", "getMembers", "database object is null");
            return null;
        }

        if (!db.isOpen()) {
            JXLog.w(JXLog.Module.contact, "JXMemberDao", "getMembers", "database has been closed.");
            return null;
        }
        // The read is wrapped in a transaction that is marked successful only after every row has
        // been read.
        db.beginTransaction();

        Cursor cursor = db.query("group_member", null, "group_id = ?", new String[] { groupId }, null, null, null);
        if (cursor != null) {
            ArrayList<JXMember> members = new ArrayList<JXMember>();
            try {
                while (cursor.moveToNext()) {
                    member = new JXMember();
                    member.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    member.setDate(cursor.getLong(cursor.getColumnIndex("date")));
                    member.setGroupId(groupId);
                    member.setNickName(cursor.getString(cursor.getColumnIndex("nickname")));
                    member.setUserName(cursor.getString(cursor.getColumnIndex("username")));
                    member.setRole(cursor.getInt(cursor.getColumnIndex("role")));

                    members.add(member);
                }
                // groupMembers is assigned only after the loop finishes, so a failure mid-read
                // returns null instead of a partial list.
                db.setTransactionSuccessful();
                groupMembers = members;
            } catch (Exception e) {
                e.printStackTrace();
                JXLog.e(JXLog.Module.contact, "JXMemberDao", "getMembers", "getMembers error, groupId:" + groupId, e);
            } finally {
                cursor.close();
                db.endTransaction();
            }
        }
        return groupMembers;
    }

    /**
     * Query the members of the groupID whose role is 2 (the group black list)
     *
     * @param groupId
     * @return
     */
    public static List<JXMember> getGroupBlackList(String groupId) {
        // Same flow and return rules as getGroupMembers, with a role filter added to the query.
        JXMember member = null;
        List<JXMember> groupMembers = null;
        SQLiteOpenHelper dbHelper = getHelper();
        if (dbHelper == null) {
            return null;
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db == null) {
            JXLog.w(JXLog.Module.contact, "JXMemberDao", "getGroupBlackList", "database object is null");
            return null;
        }

        if (!db.isOpen()) {
            JXLog.w(JXLog.Module.contact, "JXMemberDao", "getGroupBlackList", "database has been closed.");
            return null;
        }

        String condition = "group_id = ? AND role = ? ";
        db.beginTransaction();

        // The role is passed as the text "2" because selection arguments are bound as strings.
        Cursor cursor = db.query("group_member", null, condition, new String[] { groupId, Integer.toString(2) }, null, null, null);
        if (cursor != null) {
            ArrayList<JXMember> members = new ArrayList<JXMember>();
            try {
                while (cursor.moveToNext()) {
                    member = new JXMember();
                    member.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    member.setDate(cursor.getLong(cursor.getColumnIndex("date")));
                    member.setGroupId(groupId);
                    member.setNickName(cursor.getString(cursor.getColumnIndex("nickname")));
                    member.setUserName(cursor.getString(cursor.getColumnIndex("username")));
                    member.setRole(cursor.getInt(cursor.getColumnIndex("role")));

                    members.add(member);
                }
                db.setTransactionSuccessful();
                groupMembers = members;
            } catch (Exception e) {
                e.printStackTrace();
                JXLog.e(JXLog.Module.contact, "JXMemberDao", "getGroupBlackList", "getMembers error, groupId:" + groupId, e);
            } finally {
                cursor.close();
                db.endTransaction();
            }
        }
        return groupMembers;
    }


    
    /**
     * Upserts each member: it tries an update keyed by group id and username and inserts only when
     * no row changed. For example, with only (g1, alice) stored, the list [(g1, alice), (g1, bob)]
     * updates alice's nickname, date and role and inserts a new row for bob.
     */
    public final synchronized void addOrUpdateMembers(List<JXMember> members) {
        if (members.isEmpty()) {
            return;
        }

        SQLiteOpenHelper dbHelper = getHelper();
        if (dbHelper == null) {
            return;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db == null) {
            JXLog.w(JXLog.Module.contact, "JXMemberDao", "handleMembersAddOrUpdate", "database object is null");
            return;
        }

        if (!db.isOpen()) {
            JXLog.w(JXLog.Module.contact, "JXMemberDao", "handleMembersAddOrUpdate", "database has been closed.");
            return;
        }

        db.beginTransaction();
        try {
            for (JXMember member : members) {
                ContentValues values = new ContentValues();
                if (member.getNickName() != null) {
                    values.put("nickname", member.getNickName());
                }
                values.put("date", member.getDate());
                values.put("role", member.getRole());

                StringBuilder builder = new StringBuilder();
                builder.append("group_id = ? AND ");
                builder.append("username = ? ");

                int count = db.update("group_member", values, builder.toString(), new String[] { member.getGroupId(),
                        member.getUserName() });
                if(count>0){
                    JXLog.d(JXLog.Module.contact, "JXMemberDao", "handleMembersAddOrUpdate", " Update = " +member.getUserName() );
                }

                // The insert reuses the update's values and adds the two key columns; a null
                // nickname is still omitted, so the new row gets the column default for nickname.
                if(count<=0){
                    values.put("group_id", member.getGroupId());
                    values.put("username", member.getUserName());
                    db.insert("group_member", null, values);
                    JXLog.d(JXLog.Module.contact, "JXMemberDao", "handleMembersAddOrUpdate", "insert  = " +member.getUserName() );
                }

            }
            // Any exception skips this, so the whole list, including earlier inserts and updates,
            // is rolled back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            JXLog.e(JXLog.Module.contact, "JXMemberDao", "handleMembersAddOrUpdate", "handleMembersAddOrUpdate error.", e);
        }
        finally {
            db.endTransaction();
        }

    }

}
