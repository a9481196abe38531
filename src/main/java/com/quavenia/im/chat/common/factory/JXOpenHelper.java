/*
 * Manages one SQLite file per user through SQLiteOpenHelper. Constructing the helper does not open
 * the file; the first getReadableDatabase or getWritableDatabase does, and on a new file onCreate
 * runs every statement in TABLES. open and close are synchronized and swap helper and username
 * together. getSQLiteOpenHelper reads the volatile field without the lock, so callers see the old
 * helper, null or the new one, and must check for null.
 */
package com.quavenia.im.chat.common.factory;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavenia.im.util.log.JXLog;

/**
 * 每个访客一个数据库 "jx_&lt;用户名&gt;.db"，由 open 按用户名打开。
 * 没有打开的数据库时 getSQLiteOpenHelper() 为 null，DAO 什么也不做。
 */
public class JXOpenHelper {

    /**
     * Passed to SQLiteOpenHelper. Raising it sends existing files through onUpgrade instead of
     * onCreate, so statements added only to TABLES reach new files alone.
     */
    private static final int DB_VERSION = 1;

    /**
     * Each statement uses IF NOT EXISTS, so running it again on an existing table does nothing.
     * These defaults (burn -1, unread_count 0, top 0) are what ConversationDaoImpl reads when its
     * insert leaves a column out. The token table keys on username, which TokenDaoImpl's
     * replace-on-conflict relies on.
     */
    private static final String[] TABLES = {
            "CREATE TABLE IF NOT EXISTS blacklist (_id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT,"
                    + " date INTEGER)",
            "CREATE TABLE IF NOT EXISTS chatroom (_id INTEGER PRIMARY KEY AUTOINCREMENT, chatroom_id TEXT,"
                    + " date INTEGER, description TEXT, jid TEXT, max_size INTEGER, member_size INTEGER,"
                    + " members TEXT, owner TEXT, status TEXT, subject TEXT)",
            "CREATE TABLE IF NOT EXISTS contact (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT NOT NULL UNIQUE,"
                    + " nickname TEXT, username TEXT)",
            "CREATE TABLE IF NOT EXISTS conversation (_id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT,"
                    + " chat_type INTEGER, subject TEXT, unread_count INTEGER DEFAULT 0, date INTEGER DEFAULT 0,"
                    + " top INTEGER DEFAULT 0, top_time INTEGER DEFAULT 0, nickname TEXT, session_id TEXT,"
                    + " session_status INTEGER, ip TEXT, ip_locator TEXT, sequence TEXT, customer_id TEXT,"
                    + " channel TEXT, cs_skills_id TEXT, suborg_id TEXT, pid TEXT, store_id TEXT, logo_url TEXT,"
                    + " msg_type INTEGER, burn INTEGER DEFAULT -1, content TEXT)",
            "CREATE TABLE IF NOT EXISTS message (_id INTEGER PRIMARY KEY AUTOINCREMENT, conversation_id INTEGER,"
                    + " username TEXT, content TEXT, record INTEGER DEFAULT 0, date INTEGER, direction INTEGER,"
                    + " chat_type INTEGER, msg_type INTEGER, delivery_required INTEGER DEFAULT 0,"
                    + " display_required INTEGER DEFAULT 0, status INTEGER, displayed INTEGER DEFAULT 0,"
                    + " burned INTEGER DEFAULT 0, burn INTEGER DEFAULT -1, message_id TEXT, session_id TEXT,"
                    + " channel_no TEXT)",
            "CREATE TABLE IF NOT EXISTS group_chat (_id INTEGER PRIMARY KEY AUTOINCREMENT, group_id TEXT,"
                    + " can_invite INTEGER, can_change_subject INTEGER, date INTEGER, description TEXT,"
                    + " direction INTEGER, is_public INTEGER, verify_required INTEGER, jid TEXT, max_count INTEGER,"
                    + " owner TEXT, policy INTEGER, subject TEXT, remark TEXT)",
            "CREATE TABLE IF NOT EXISTS group_member (_id INTEGER PRIMARY KEY AUTOINCREMENT, group_id TEXT,"
                    + " username TEXT, nickname TEXT, date INTEGER, role INTEGER DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS token (username TEXT PRIMARY KEY, token TEXT)"
    };

    /**
     * volatile so the unsynchronized getter sees the latest assignment from open or close.
     */
    private volatile SQLiteOpenHelper helper;
    /**
     * Read and written only inside the synchronized open and close.
     */
    private String username;

    /**
     * 打开该用户的数据库（首次打开时建表）；已打开别的用户的数据库时先关闭它。
     */
    public synchronized void open(Context context, String username) {
        // Opening the same user again while a helper exists does nothing, so repeated calls keep
        // the current connection.
        if (helper != null && username.equals(this.username)) {
            return;
        }
        // Releases the previous user's helper before the fields point to a new file.
        close();
        JXLog.d(JXLog.Module.config, "JXOpenHelper", "open", "username=" + username);
        this.username = username;
        // Uses the application context so the helper does not hold on to an Activity; user u1
        // gives the file jx_u1.db.
        helper = new DbHelper(context.getApplicationContext(), "jx_" + username + ".db");
    }

    /** 关闭当前数据库，之后 getSQLiteOpenHelper() 为 null */
    public synchronized void close() {
        // A second close finds null and does nothing.
        if (helper != null) {
            helper.close();
            helper = null;
            username = null;
        }
    }

    public SQLiteOpenHelper getSQLiteOpenHelper() {
        return helper;
    }

    private static final class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context, String name) {
            super(context, name, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // SQLiteOpenHelper runs onCreate inside a transaction, so if any statement fails, none
            // of the tables is kept.
            for (String sql : TABLES) {
                db.execSQL(sql);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
