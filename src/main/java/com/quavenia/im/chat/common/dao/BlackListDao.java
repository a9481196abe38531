/*
 * Keeps the local blacklist table in SQLite, one row per blocked username with a date, and reads
 * rows back as BlackListEntity objects. Writes go through the shared singleton, whose synchronized
 * methods serialize inserts and deletes on it. The static readers fetch the helper themselves and
 * run without that lock. Every method first asks DatabaseHelpers.getHelper for the open helper and
 * does nothing, or returns an empty list or null, when it is null. Inserts and deletes run the
 * whole list in one transaction, so an exception part way through rolls back every row of that
 * batch.
 */
package com.quavenia.im.chat.common.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavenia.im.chat.common.entity.BlackListEntity;
import com.quavenia.im.util.log.JXLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 拉黑黑名单DAO 数据访问对象 提供对用户黑名单表的增删查
 *
 */
public final class BlackListDao extends DatabaseHelpers {
    /**
     * Tag passed to JXLog by the instance methods; the static readers write the same text as a
     * literal.
     */
    private final String tag;

    private BlackListDao() {
        super();
        tag = "JXBlackListDao";
    }

    /**
     * 获取 BlackListDao 的 静态单例类
     *
     * @return
     */
    public static BlackListDao getInstance() {
        // The holder class is loaded on the first call, so the single instance is built lazily,
        // and the JVM runs that construction once even when several threads call at the same time.
        return InstanceHolder.INSTANCE;
    }

    /**
     * 插入数据
     *
     * @param userList
     */
    private synchronized void insertBlacklists(List<BlackListEntity> userList) {
        // An empty list returns before any database is opened; a null list would throw here.
        // Within this class it is reached only through addBlacklist, which always passes a
        // one-element list.
        if (userList.isEmpty()) {
            return;
        }
        SQLiteOpenHelper helper = getHelper();
        if (helper == null) {
            return;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();

        try {
            for (BlackListEntity user : userList) {
                ContentValues values = new ContentValues();
                // A null username leaves the column unset in the row, while date is always
                // written.
                if (user.getUsername() != null) {
                    values.put("username", user.getUsername());
                }
                values.put("date", user.getDate());
                // insert returns -1 instead of throwing when a row is rejected, so such a row
                // shows only as rowId -1 in the debug log and does not stop the other rows from
                // committing.
                long rowId = db.insert("blacklist", null, values);
                JXLog.d(JXLog.Module.contact, tag, "insertBlacklists", "insertBlacklists ," + user + ", rowId:" + rowId);
            }
            // Reached only when every row was attempted without an exception; if it is skipped,
            // endTransaction rolls back all rows of this batch.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            JXLog.e(JXLog.Module.contact, tag, "insertBlacklists", "insertBlacklists error.", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 获取本地数据库中blacklist表全部记录
     *
     * @return
     */
    public static List<BlackListEntity> getBlacklists() {
        List<BlackListEntity> blackAccounts = new ArrayList<BlackListEntity>();
        SQLiteOpenHelper helper = getHelper();
        if (helper == null) {
            return blackAccounts;
        }
        SQLiteDatabase db = helper.getReadableDatabase();
        // The read is wrapped in a transaction that the finally block always ends, whether or not
        // reading succeeds.
        db.beginTransaction();
        Cursor cursor = db.query("blacklist",
                                 null,
                                 null,
                                 null,
                                 null,
                                 null,
                                 null);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Columns are looked up by name for each row; an exception while reading goes
                    // to the catch, which logs it, so the returned list keeps the rows read before
                    // the failure.
                    String id = cursor.getString(cursor.getColumnIndex("_id"));
                    String username = cursor.getString(cursor.getColumnIndex("username"));

                    long date = cursor.getLong(cursor.getColumnIndex("date"));
                    blackAccounts.add(new BlackListEntity(id, username, date));
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            JXLog.e(JXLog.Module.contact, "JXBlackListDao", "getBlacklists", "getBlacklists error.", e);
        } finally {
            db.endTransaction();
            cursor.close();
        }
        return blackAccounts;
    }

    /**
     * 获取本地数据库中指定user
     *
     * @return
     */
    public static BlackListEntity getBlacklist(String username) {
        // A null name returns null at once, the same result as no matching row or an unavailable
        // helper.
        if (username == null)
            return null;
        SQLiteOpenHelper helper = getHelper();
        if (helper == null) {
            return null;
        }
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query("blacklist",
                                 null,
                                 "username = ? ",
                                 new String[]{username},
                                 null,
                                 null,
                                 null);
        try {
            // The loop returns on the first row, so if a username was stored more than once only
            // one of those rows is returned.
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex("_id"));
                long date = cursor.getLong(cursor.getColumnIndex("date"));
                return new BlackListEntity(id, username, date);
            }
        } catch (Exception e) {
            e.printStackTrace();
            JXLog.e(JXLog.Module.contact, "JXBlackListDao", "getblBlacklist", "getBlacklists error.", e);
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * 把数据保存到数据库表中
     *
     * @param entity
     */
    public final void addBlacklist(BlackListEntity entity) {
        // Wraps the single entity in a list so it goes through the same synchronized,
        // transactional insert as a batch.
        List<BlackListEntity> entities = new ArrayList<BlackListEntity>();
        entities.add(entity);
        insertBlacklists(entities);
    }

    /**
     * 删除数据
     *
     * @param entities
     */
    public synchronized final void deleteBlacklists(List<BlackListEntity> entities) {
        if (entities == null) {
            return;
        }
        if (entities.isEmpty()) {
            return;
        }
        SQLiteOpenHelper helper = getHelper();
        if (helper == null) {
            return;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();

        try {
            for (BlackListEntity entity : entities) {

                // Deletes every row with this username, so duplicates are removed together; a name
                // with no row gives count 0 and is not treated as an error.
                int count = db.delete("blacklist",
                                      "username = ? ",
                                      new String[]{entity.getUsername()});

                JXLog.d(JXLog.Module.contact, tag, "deleteBlacklists", "deleteBlacklists ," + entity + ", count:" + count);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            JXLog.e(JXLog.Module.contact, tag, "deleteBlacklists", "deleteBlacklists error.", e);
        } finally {
            db.endTransaction();
        }
    }

    private static final class InstanceHolder {
        private static final BlackListDao INSTANCE = new BlackListDao();
    }
}
