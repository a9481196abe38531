/*
 * Stores chat contacts in the SQLite table "contact", keyed by jid, through the helper that
 * getHelper() supplies. The write methods run on the single instance from getInstance() and are
 * synchronized on it. Each write wraps its whole batch in one transaction, so a thrown exception
 * rolls back every row of that call. The two read methods are static and take no lock; they
 * rebuild JXContact objects from the jid, username and nickname columns. When getHelper() yields
 * null, every method returns quietly, writing nothing or giving an empty list or null.
 */
package com.quavenia.im.chat.common.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.quavenia.im.chat.common.entity.JXContact;
import com.quavenia.im.util.log.JXLog;

import java.util.ArrayList;
import java.util.List;

public final class ContactDao extends DatabaseHelpers{

    /**
     * Log tag for the instance methods; the static readers below cannot reach an instance field,
     * so they pass the same text as a literal.
     */
    private final String TAG = "JXContactDao";

    private ContactDao() {
    }

    /**
     * The holder class is loaded, and the single instance built, only on the first call; class
     * initialisation gives thread safety without an explicit lock.
     */
    public static ContactDao getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static final class SingletonHolder {
        private static final ContactDao INSTANCE = new ContactDao();
    }

    /**
     * Wraps one contact in a list so it goes through the same jid check, lock and transaction as a
     * batch insert.
     */
    public final void addContact(JXContact contact){
        List<JXContact> tmpContacts = new ArrayList<JXContact>();
        tmpContacts.add(contact);
        insertContacts(tmpContacts);
    }

    /**
     * Inserts each contact as a new row. A contact with an empty or null jid is logged and
     * skipped, and a null nickname or username is left out of the row rather than stored.
     * SQLiteDatabase.insert reports a failed row by returning -1 instead of throwing, so a bad row
     * is logged with rowId -1 and the rest still commit. Only a thrown exception, such as from a
     * null list, rolls the batch back.
     */
    public final synchronized void insertContacts(List<JXContact> contacts) {

        SQLiteOpenHelper sqLiteOpenHelper = getHelper();
        if(sqLiteOpenHelper == null){
            return;
        }
        SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {

            for (JXContact contact : contacts) {
                ContentValues values = new ContentValues();

                if(TextUtils.isEmpty(contact.getJid())){
                    JXLog.w(JXLog.Module.contact, TAG, "insertContacts", "contact jid is null!");
                    continue;
                }
                values.put("jid",contact.getJid());
                if (contact.getNickname() != null) {
                    values.put("nickname", contact.getNickname());
                }

                if (contact.getUsername() != null)
                    values.put("username", contact.getUsername());
                long rowId = db.insert("contact", null, values);
                JXLog.d(JXLog.Module.contact, TAG, "insertContacts", "insertContacts ," + contact + ", rowId:" + rowId);
            }
            // Reached only if every iteration finished; without this flag, endTransaction in the
            // finally block rolls everything back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            JXLog.e(JXLog.Module.contact, TAG, "insertContacts", "insertContacts error.", e);
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes the rows whose jid equals each contact's jid; a null or empty list returns before
     * the database is opened. Each logged count is the number of rows removed for that jid, 0 when
     * none matched.
     */
    public final synchronized void deleteContacts(List<JXContact> contacts) {

        if(contacts == null){
            return;
        }
        if(contacts.isEmpty()){
            return;
        }
        SQLiteOpenHelper sqLiteOpenHelper = getHelper();
        if(sqLiteOpenHelper == null){
            return;
        }
        SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for(JXContact contact :contacts){
                int count = db.delete("contact", "jid = ? ",
                        new String[]{contact.getJid()});
                JXLog.d(JXLog.Module.contact, TAG, "deleteContacts", "deleteContacts ," + contact + ", count:" + count);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            JXLog.e(JXLog.Module.contact, TAG, "deleteContacts", "deleteContacts error.", e);
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }
    /**
     * Overwrites nickname and username of the row with the same jid. Unlike insertContacts, both
     * columns are written even when null, so a null field clears the stored value. A jid with no
     * row gives count 0 and adds nothing.
     */
    public final synchronized void updateContacts(List<JXContact> contacts) {

        if(contacts.isEmpty()){
            return;
        }
        SQLiteOpenHelper sqLiteOpenHelper = getHelper();
        if(sqLiteOpenHelper == null){
            return;
        }
        SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {

            for (JXContact contact : contacts) {
                ContentValues values = new ContentValues();
                values.put("nickname", contact.getNickname());
                values.put("username", contact.getUsername());


                int count = db.update("contact", values, "jid = ? ",
                        new String[]{contact.getJid()});
                JXLog.d(JXLog.Module.contact, TAG, "updateContacts", "updateContacts ," + contact + ", count:" + count);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            JXLog.e(JXLog.Module.contact, TAG, "updateContacts", "updateContacts error.", e);
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Reads every contact row into a new list. If reading fails part way, the error is logged and
     * the contacts read so far are still returned.
     */
    public static List<JXContact> getContacts(){

        List<JXContact> contacts = new ArrayList<JXContact>();
        SQLiteOpenHelper sqLiteOpenHelper = getHelper();
        if(sqLiteOpenHelper == null){
            return contacts;
        }
        SQLiteDatabase db = sqLiteOpenHelper.getReadableDatabase();
        db.beginTransaction();
        Cursor cursor = db.query("contact", null, null, null, null, null, null);
        if(cursor !=null) {
            try {
                JXContact contact;
                while (cursor.moveToNext()) {
                    String jid = cursor.getString(cursor.getColumnIndex("jid"));
                    String username = cursor.getString(cursor.getColumnIndex("username"));
                    String nickname = cursor.getString(cursor.getColumnIndex("nickname"));
                    contact = new JXContact();
                    contact.setJid(jid);
                    contact.setNickname(nickname);
                    contact.setUsername(username);

                    contacts.add(contact);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                JXLog.e(JXLog.Module.contact, "JXContactDao", "getContacts", "getContacts error.", e);
                e.printStackTrace();
            } finally {
                cursor.close();
                db.endTransaction();
            }
        }
        return contacts;
    }

    /**
     * Returns the first row matching jid, or null when there is no helper, no match or an error.
     * The returned contact's jid is the argument, not the value read from the column.
     */
    public static JXContact getContact(String jid){

        SQLiteOpenHelper sqLiteOpenHelper = getHelper();
        if(sqLiteOpenHelper == null){
            return null;
        }
        SQLiteDatabase db = sqLiteOpenHelper.getReadableDatabase();
        Cursor cursor = db.query("contact", null, "jid = ? ", new String[]{jid}, null, null, null);
        if(null != cursor){
            try {
                JXLog.d(JXLog.Module.contact, "JXContactDao", "getContact", "getContact jid :" + jid + " ,count:" + cursor.getCount());
                while (cursor.moveToNext()) {
                    String username = cursor.getString(cursor.getColumnIndex("username"));
                    String nickname = cursor.getString(cursor.getColumnIndex("nickname"));

                    JXContact contact = new JXContact();
                    contact.setJid(jid);
                    contact.setNickname(nickname);
                    contact.setUsername(username);
                    return contact;
                }
            }catch (Exception e){
                JXLog.e(JXLog.Module.contact, "JXContactDao", "getContact", "getContact error, jid:" + jid, e);
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return null;
    }

}
