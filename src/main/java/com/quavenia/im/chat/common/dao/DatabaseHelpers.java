/*
 * Gives the DAOs one static way to reach the SQLite open helper held by the entity factory.
 */
package com.quavenia.im.chat.common.dao;

import android.database.sqlite.SQLiteOpenHelper;

import com.quavenia.im.chat.common.factory.JXEntityFactory;

/**
 * DAO基础类
 */
public class DatabaseHelpers {

    public static SQLiteOpenHelper getHelper() {
        return JXEntityFactory.getInstance().getOpenHelper().getSQLiteOpenHelper();
    }
}
