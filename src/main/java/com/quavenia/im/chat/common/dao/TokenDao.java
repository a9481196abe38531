/*
 * Abstract base for per-user token storage in the "token" table: subclasses implement saving and
 * loading, while the static deleteToken removes rows directly.
 */
package com.quavenia.im.chat.common.dao;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavenia.im.chat.common.entity.Token;
import com.quavenia.im.util.log.JXLog;

/**
 * <b>Package:</b> com.quavenia.im.chat.common.dao<br>
 *
 */
public abstract class TokenDao extends DatabaseHelpers{

    /**
     * Table name for subclasses; deleteToken spells the same name as a literal.
     */
    protected final String tableName = "token";

    /**
     * 保存掉token
     * @param userName
     * @param token
     */
    public abstract void saveToken(String userName,Token token);

    /**
     * 获取token从缓存数据库
     * @param userName
     * @return
     */
    public abstract Token getToken(String userName);


    /**
     * 删除Token对象
     * @param userName
     * @return
     */
    public static int deleteToken(String userName){
        // Returns the number of rows deleted for userName, or 0 when the helper is missing or the
        // delete throws.
        int deletedRows = 0;
        try{
            SQLiteOpenHelper dbHelper = getHelper();
            if(dbHelper == null){
                return 0;
            }
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            deletedRows = db.delete("token", "username=?", new String[]{userName});
        }catch(Exception e){
            JXLog.e(JXLog.Module.config, "token", "delete", e.getMessage(), e);
        }
        return deletedRows;
    }




}
