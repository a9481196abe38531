/*
 * Holds static helpers over the SQLite tables "conversation" and "message", plus abstract methods
 * that subclasses implement for inserting, sequencing and listing conversations. Conversations are
 * found either by _id or by the pair of username and chat_type, and getConversationId returns -1
 * when no row matches. The get-or-create methods re-check under LOCK before inserting, so two such
 * calls cannot both insert the same pair. markAsRead and deleteAll change both tables in one
 * transaction, while the other writes are single statements. The helpers return 0 or -1 when
 * getHelper() gives null, and most of them log and swallow database errors.
 */
package com.quavenia.im.chat.common.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.util.log.JXLog;

import java.util.List;

public abstract class ConversationDao extends DatabaseHelpers{
	
	protected final String TABLE_NAME = "conversation";
	/**
	 * Static, so it is shared by all subclasses and the static helpers; it serialises the
	 * check-then-insert in both insertConversation methods.
	 */
	protected static final Object LOCK = new Object();

	public ConversationDao() {
	}

	public abstract long insertConversationFull(String username, String sequence, JXConversation.SessionStatus sessionStatus, String ip, String ipLocator, String customerId, String channelString, String skillsId);

	public abstract int updateSequence(long conversationId, String sequence);

	public abstract String getSkillsIdBySessionId(String sessionId);
	
	public abstract List<JXConversation> getConversations();

	/**
	 * Sets unread_count to 0 and marks the conversation's received text messages as displayed, in
	 * one transaction. If either update throws, the inner catch sets count to 0 and endTransaction
	 * rolls both back. The outer catch covers failures in opening the database. Returns the number
	 * of conversation rows updated.
	 */
	public static int markAsRead(long conversationId) {
		int count = 0;
		try {
			SQLiteOpenHelper sqLiteOpenHelper = getHelper();
			if(sqLiteOpenHelper == null){
				return 0;
			}
			SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				ContentValues values = new ContentValues();
				values.put("unread_count", 0);
				StringBuffer where = new StringBuffer().append("_id=?");
				String[] args = {String.valueOf(conversationId)};
				count = db.update("conversation", values, where.toString(), args);
				// Must come after the unread update and before setTransactionSuccessful so both
				// changes commit together.
				markMessagesDisplayed(db, conversationId);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				count = 0;
				JXLog.e(JXLog.Module.conversation, "conversation", "setread",
						"set read transaction id=" + conversationId);
				JXLog.e(JXLog.Module.conversation, "conversation", "setread",
						e.getMessage(), e);
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.conversation, "conversation", "setread",
					"set read id=" + conversationId);
			JXLog.e(JXLog.Module.conversation, "conversation", "setread",
					e.getMessage(), e);
		}
		return count;
	}
	
	/**
	 * Writes unreadCount as given, outside any transaction, and returns the number of rows
	 * changed: 0 when the id has no row or the update fails.
	 */
	public static int updateUnreadCount(long conversationId,int unreadCount) {
		SQLiteOpenHelper sqLiteOpenHelper = getHelper();
		if(sqLiteOpenHelper == null){
			return 0;
		}
		SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
		int count = 0;
		try {
			ContentValues values = new ContentValues();
			values.put("unread_count", unreadCount);
			StringBuffer where = new StringBuffer().append("_id=?");
			String[] args = {String.valueOf(conversationId)};
			count = db.update("conversation", values, where.toString(), args);
		} catch (Exception e) {
			JXLog.e(JXLog.Module.conversation, "conversation", "unread",
					"update unread id=" + conversationId + ",count=" + unreadCount);
			JXLog.e(JXLog.Module.conversation, "conversation", "unread",
					e.getMessage(), e);
		} 
		return count;
	}

	/**
	 * update UnreadCount and Date
	 * */
	public static int updateUnreadCountAndDate( long conversationId,int unreadCount ,long date) {
		// The date is stored as given with no check that it is positive, unlike
		// updateConversation, which skips a date of 0 or less.
		SQLiteOpenHelper sqLiteOpenHelper = getHelper();
		if(sqLiteOpenHelper == null){
			return 0;
		}
		SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
		int count = 0;
		try {
			ContentValues values = new ContentValues();
			values.put("unread_count", unreadCount);
			values.put("date", date);
			StringBuffer where = new StringBuffer().append("_id=?");
			String[] args = {String.valueOf(conversationId)};
			count = db.update("conversation", values, where.toString(), args);
		} catch (Exception e) {
			JXLog.e(JXLog.Module.conversation,"conversation","updateUnreadCountAndDate",
					"updateUnreadCountAndDate exception, id=" + conversationId + ", count = " +unreadCount+",date="+date,e);
		}
		return count;
	}
	

	/**
	 * Pinning stores top=1 with the current time in milliseconds as top_time, so each re-pin gets
	 * a fresh top_time; unpinning resets both to 0.
	 */
	public static int setTop(long conversationId, boolean isTop) {
		int count = 0;
		try {
			SQLiteOpenHelper sqLiteOpenHelper = getHelper();
			if(sqLiteOpenHelper == null){
				return 0;
			}
			SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			if (isTop) {
				values.put("top", 1);
				values.put("top_time", System.currentTimeMillis());
			} else {
				values.put("top", 0);
				values.put("top_time", 0);
			}
			String where = "_id=?";
			String[] args = { String.valueOf(conversationId) };
			count = db.update("conversation", values, where, args);
		} catch (Exception e) {
			JXLog.e(JXLog.Module.conversation, "conversation", "settop",
					"set top id=" + conversationId + ", isTop=" + isTop);
			JXLog.e(JXLog.Module.conversation, "conversation", "settop",
					e.getMessage(), e);
		}
		return count;
	}

	/**
	 * Sets displayed=1 only on this conversation's messages that are TEXT, received and still
	 * displayed=0; sent messages and other types are left alone. Takes the caller's open db so the
	 * change joins that transaction.
	 */
	private static int markMessagesDisplayed(SQLiteDatabase db,
			long conversationId) {
		int count = 0;
		try {
			ContentValues values = new ContentValues();
			values.put("displayed", 1);
			StringBuffer where = new StringBuffer()
					.append("conversation_id=? and msg_type=? and displayed=? and direction=?");
			// displayed=0
			String[] args = { String.valueOf(conversationId),
					String.valueOf(JXMessage.Type.TEXT.value()),
					String.valueOf(0),
					String.valueOf(JXMessage.Direction.RECEIVE.value()) };
			count = db.update("message", values, where.toString(),
					args);
		} catch (Exception e) {
			JXLog.e(JXLog.Module.conversation,"conversation","setread","set all read id=" + conversationId);
			JXLog.e(JXLog.Module.conversation,"conversation","setread",e.getMessage(), e);
			// Rethrown so markAsRead rolls back its unread reset with it.
			throw e;
		}
		return count;
	}
	
	/**
	 * Writes only the fields that are set; null fields, and a date of 0 or less, keep their stored
	 * values. A null conversation or an id of 0 or less returns 0 without opening the database. If
	 * no field is set, ContentValues is empty and SQLiteDatabase.update throws
	 * IllegalArgumentException, which is logged and gives 0.
	 */
	public static int updateConversation(JXConversation conversation) {
		if (conversation == null) {
			return 0;
		}
		if(conversation.getId() <= 0){
			return 0;
		}
		SQLiteOpenHelper sqLiteOpenHelper = getHelper();
		if(sqLiteOpenHelper == null){
			return 0;
		}
		SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
		int count = 0;
		try {
			ContentValues values = new ContentValues();
			if(conversation.getNickname()!= null){
				values.put("nickname", conversation.getNickname());
			}
			if(conversation.getSessionId()!= null){			
				values.put("session_id", conversation.getSessionId());
			}
			if(conversation.getSessionStatus()!= null){
				values.put("session_status", conversation.getSessionStatus().value());
			}
			if(conversation.getIp()!= null){			
				values.put("ip", conversation.getIp());
			}
			if(conversation.getIpLocator()!= null){			
				values.put("ip_locator", conversation.getIpLocator());
			}
			if(conversation.getSequence()!= null){
				values.put("sequence", conversation.getSequence());
			}
			if(conversation.getCustomerId()!= null){
				values.put("customer_id", conversation.getCustomerId());
			}
			if(conversation.getChannelString()!= null){
				values.put("channel", conversation.getChannelString());
			}
			if(conversation.getSkillsId()!= null){
				values.put("cs_skills_id", conversation.getSkillsId());
			}
			if(conversation.getSubject() != null){
				values.put("subject", conversation.getSubject());
			}
			if(conversation.getDate() > 0){
				values.put("date", conversation.getDate());
			}
			if (conversation.getSuborgId() != null) {
				values.put("suborg_id", conversation.getSuborgId());
			}
			if(conversation.getPid() != null){
				values.put("pid", conversation.getPid());
			}
			if(conversation.getStoreId()!= null){
				values.put("store_id", conversation.getStoreId());
			}
			if (conversation.getLogoUrl()!= null){
				values.put("logo_url", conversation.getLogoUrl());
			}
			StringBuffer where = new StringBuffer().append("_id=?");
			String[] args = { String.valueOf(conversation.getId()) };
			count = db.update("conversation", values, where.toString(), args);
		} catch (Exception e) {
			JXLog.e(JXLog.Module.conversation, "conversation", "update",
					"update failed "+conversation);
			JXLog.e(JXLog.Module.conversation, "conversation", "update",
					e.getMessage(), e);
		}
		return count;
	}
	
	/**
	 * Deletes only conversation rows of the given chat type; messages in the message table are not
	 * touched. A null chatType throws at value(), which is caught and returns 0.
	 */
	public static int deleteByChatType(JXMessage.ChatType chatType){
		SQLiteOpenHelper sqLiteOpenHelper = getHelper();
		if(sqLiteOpenHelper == null){
			return 0;
		}
		SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
		int count = 0;
		try {
			StringBuffer where = new StringBuffer();
			where.append("chat_type =?");
			String[] args = { String.valueOf(chatType.value()) };
			count = db.delete("conversation",where.toString(), args);
		} catch (Exception e) {
			JXLog.e(JXLog.Module.conversation,"conversation","deleteByChatType",e.getMessage(), e);
		}
		return count;
	}

	/**
	 * Rows are matched on the username column, which holds the suborg id, so every conversation whose
	 * username equals that value is updated. sessionStatus must not be null or value() throws, which the
	 * catch logs and turns into 0.
	 */
	public static int updateMcsSession(String suborgId, String sessionID, JXConversation.SessionStatus sessionStatus ) {
		int count = 0;
		try {
			SQLiteOpenHelper sqLiteOpenHelper = getHelper();
			if(sqLiteOpenHelper == null){
				return 0;
			}
			SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("session_id", sessionID);
			values.put("session_status", sessionStatus.value());
			String where = "username=?";
			String[] args = { suborgId };
			count = db.update("conversation", values, where, args);
		} catch (Exception e) {
			JXLog.e(JXLog.Module.conversation, "conversation",
					"updatemcs", "update mcs session suborgId="
							+ suborgId + ", sessionId="
							+ sessionID);
			JXLog.e(JXLog.Module.conversation, "conversation",
					"updatemcs", e.getMessage(), e);
		} 
			return count;
	}

	/**
	 * Looks up the pair first without locking; only on a miss does insertConversation take LOCK
	 * and check again. The subject is used only when a new row is created, so an existing
	 * conversation keeps its subject. Returns -1 when there is no helper or the insert fails.
	 */
	public static long getOrCreateConversationId(JXMessage.ChatType chatType,
			String username, String subject) {
		long conversationId = getConversationId(username,chatType);
		if (conversationId == -1) {
			conversationId = insertConversation(username,chatType,subject);
		}
		return conversationId;
	}
	
	/**
	 * get or create conversation id
	 * */
	public static long getOrCreateConversationId(String username ,JXMessage.ChatType chatType) {
		// Same flow as the overload above, but a newly created row gets no subject.
		long conversation_id = getConversationId(username,chatType);
		if (conversation_id == -1) {
			conversation_id = insertConversation(username,chatType);
		}
		return conversation_id;
	}

	/** Inserts a conversation with a subject unless one already exists; returns its row id. */
	private static long insertConversation(String username, JXMessage.ChatType chatType,
			String subject) {
		synchronized (LOCK) {
			// The second lookup under LOCK closes the gap between the caller's unlocked check and
			// the insert. Without it, two threads that both missed would each insert a row.
			long conversationId = getConversationId(username,chatType);
			if (-1 != conversationId)
				return conversationId;
			SQLiteOpenHelper sqLiteOpenHelper = getHelper();
			if(sqLiteOpenHelper == null){
				return -1L;
			}
			SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("username", username);
			values.put("chat_type", chatType.value());
			values.put("subject", subject);
			// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
			return db.insert("conversation", null, values);
		}
	}
	
	/**
	 * Inserts a conversation unless one already exists; returns its row id.
	 * */
	private static long insertConversation(String username,JXMessage.ChatType chatType) {
		synchronized (LOCK) {
			long conversationId = getConversationId(username,chatType);
			if (-1 != conversationId)
				return conversationId;
			SQLiteOpenHelper sqLiteOpenHelper = getHelper();
			if(sqLiteOpenHelper == null){
				return -1L;
			}
			SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("username", username);
				values.put("chat_type", chatType.value());
			return db.insert("conversation", null, values);
		}
	}
	
	/**
	 * Removes only the conversation row; its messages in the message table remain. Returns the
	 * number of rows removed, 0 on error.
	 */
	public static int deleteById(long conversationId) {
		int count = 0;
		try {
			SQLiteOpenHelper sqLiteOpenHelper = getHelper();
			if(sqLiteOpenHelper == null){
				return 0;
			}
			SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
			count = db.delete("conversation", "_id=?",
					new String[] { String.valueOf(conversationId) });
		} catch (Exception e) {
			JXLog.e(JXLog.Module.conversation, "conversation", "delete",
					"delete id=" + conversationId);
			JXLog.e(JXLog.Module.conversation, "conversation", "delete",
					e.getMessage(), e);
		}
		return count;
	}
	
	/**
	 * A null subject is stored as NULL and clears the previous one, unlike updateConversation,
	 * which skips null fields.
	 */
	public static int updateSubject(long conversationId, String subject) {
		int count = 0;
		try {
			SQLiteOpenHelper sqLiteOpenHelper = getHelper();
			if(sqLiteOpenHelper == null){
				return 0;
			}
			SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("subject", subject);
			String where = "_id=?";
			String[] args = { String.valueOf(conversationId) };
			count = db.update("conversation", values, where, args);
		} catch (Exception e) {
			JXLog.e(JXLog.Module.conversation, "conversation", "subject",
					"update subject id=" + conversationId + ", subject=" + subject);
			JXLog.e(JXLog.Module.conversation, "conversation", "subject",
					e.getMessage(), e);
		}
		return count;
	}

	/**
	 * Returns the _id of the first row matching userame and chatType. It returns -1 when none
	 * matches, when there is no helper, or when the query throws, which includes a null chatType.
	 * The cursor is closed in finally on every path.
	 */
	protected static long getConversationId(String userame,JXMessage.ChatType chatType) {
		
		long conversationId = -1;
		SQLiteOpenHelper sqLiteOpenHelper = getHelper();
		if(sqLiteOpenHelper == null){
			return -1;
		}
		SQLiteDatabase db = sqLiteOpenHelper.getReadableDatabase();	
		Cursor cursor = null;
		try {
			cursor = db.query("conversation", new String[] { "_id" },
					"username=? and chat_type=?", new String[] {
							userame,
							String.valueOf(chatType.value()) }, null, null,
					null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex("_id");
					conversationId = cursor.getLong(columnIndex);
				}
			}
			
		} catch (Exception e) {
			JXLog.e(JXLog.Module.conversation, "conversation", "get",
					"get conversation username=" + userame+", chatType="+chatType);
			JXLog.e(JXLog.Module.conversation, "conversation", "get",
					e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return conversationId;
	}

	
	/**
	 * Clears both conversations and all messages in one transaction so none are left half deleted.
	 * Returns only the number of conversation rows deleted, 0 when the transaction is rolled back;
	 * the message count is not returned.
	 */
	public static int deleteAll() {
		int result = 0;
		try {
			SQLiteOpenHelper sqLiteOpenHelper = getHelper();
			if(sqLiteOpenHelper == null){
				return 0;
			}
			SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				result = db.delete("conversation", null, null);
				// If this delete throws, the catch resets result to 0 even though the conversation
				// delete above succeeded, which matches the rollback.
				db.delete("message", null, null);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				result = 0;
				JXLog.e(JXLog.Module.conversation, "conversation", "delete",
						"delete all");
				JXLog.e(JXLog.Module.conversation, "conversation", "delete",
						e.getMessage(), e);
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.conversation, "conversation", "delete",
					"delete all");
			JXLog.e(JXLog.Module.conversation, "conversation", "delete",
					e.getMessage(), e);
		}
		return result;
	}
}
