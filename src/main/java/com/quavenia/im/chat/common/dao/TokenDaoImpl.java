/*
 * Keeps one REST token per user name in the inherited tableName. saveToken replaces any earlier
 * row for the same user, and getToken reads it back as a Token. Both return quietly when no
 * database is open. Both log SQLite errors instead of throwing.
 */
package com.quavenia.im.chat.common.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavenia.im.chat.common.entity.Token;
import com.quavenia.im.util.log.JXLog;

/**
 * 表 token 的实现：每个用户名一行，保存时替换旧的。
 */
public class TokenDaoImpl extends TokenDao {

    @Override
    public void saveToken(String userName, Token token) {
        try {
            SQLiteOpenHelper dbHelper = getHelper();
            if (dbHelper == null) {
                return;
            }
            ContentValues values = new ContentValues();
            values.put("username", userName);
            // A null token throws NullPointerException here; the catch logs it and nothing is
            // saved.
            values.put("token", token.getToken());
            // CONFLICT_REPLACE deletes the row with the same username key and inserts this one, so
            // saving twice leaves a single row.
            dbHelper.getWritableDatabase().insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.config, "token", "save", e.getMessage(), e);
        }
    }

    /** 没有缓存或没有数据库时为 null */
    @Override
    public Token getToken(String userName) {
        SQLiteOpenHelper dbHelper = getHelper();
        // A null userName returns null without querying, since SQLite bind arguments cannot be
        // null.
        if (dbHelper == null || userName == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().query(tableName, new String[]{"token"}, "username=?", new String[]{userName}, null, null, null);
            if (cursor.moveToFirst()) {
                return new Token(cursor.getString(0));
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.config, "token", "get", e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
