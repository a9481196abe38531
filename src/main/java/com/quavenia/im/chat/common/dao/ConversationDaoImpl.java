/*
 * Reads and writes the conversation table through the helper that getHelper returns, and returns a
 * neutral value instead of throwing when no database is open or SQLite fails: -1 for insert, 0 for
 * update, null or an empty list for reads. Insert writes only customer-service rows and leaves the
 * other columns to their table defaults. Reads map each row through readConversation.
 * readConversation builds a preview text only for plain text or notification rows.
 */
package com.quavenia.im.chat.common.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.MessageJsonUtil;
import com.quavenia.im.util.log.JXLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 会话表 conversation 的实现。
 */
public class ConversationDaoImpl extends ConversationDao {

	private static final String TAG = "conversation";

	/** 插入一个客服会话，返回行id；失败或没有数据库时为 -1 */
	@Override
	public long insertConversationFull(String username, String sequence, JXConversation.SessionStatus sessionStatus, String ip, String ipLocator, String customerId, String channelString, String skillsId) {
		// Inserts are serialized on the inherited LOCK.
		synchronized (LOCK) {
			try {
				SQLiteOpenHelper helper = getHelper();
				// A missing database gives -1, the same value as a failed insert, so callers
				// cannot tell the two apart.
				if (helper == null) {
					return -1L;
				}
				ContentValues values = new ContentValues();
				values.put("username", username);
				// chat_type is always CUSTOMER_SERVICE here, whatever the other arguments.
				values.put("chat_type", JXMessage.ChatType.CUSTOMER_SERVICE.value());
				values.put("sequence", sequence);
				// A null status leaves the column NULL; readConversation then leaves the
				// conversation's status unset rather than mapping 0.
				if (sessionStatus != null) {
					values.put("session_status", sessionStatus.value());
				}
				values.put("ip", ip);
				values.put("ip_locator", ipLocator);
				values.put("customer_id", customerId);
				values.put("channel", channelString);
				values.put("cs_skills_id", skillsId);
				// SQLiteDatabase.insert itself returns -1 when the row cannot be written. burn is
				// not set, so it takes the column default of -1.
				return helper.getWritableDatabase().insert("conversation", null, values);
			} catch (Exception e) {
				JXLog.e(JXLog.Module.conversation, TAG, "insertFull", "username=" + username, e);
				return -1L;
			}
		}
	}

	@Override
	public int updateSequence(long conversationId, String sequence) {
		try {
			SQLiteOpenHelper helper = getHelper();
			if (helper == null) {
				return 0;
			}
			ContentValues values = new ContentValues();
			values.put("sequence", sequence);
			// Returns the number of rows changed: 0 when no row has this _id, when no database is
			// open, or on an exception.
			return helper.getWritableDatabase().update("conversation", values, "_id=?", new String[] { String.valueOf(conversationId) });
		} catch (Exception e) {
			JXLog.e(JXLog.Module.conversation, TAG, "updateSequence", "id=" + conversationId, e);
			return 0;
		}
	}

	/**
	 * 返回该会话（session_id）的 cs_skills_id；没有时为 null。
	 */
	@Override
	public String getSkillsIdBySessionId(String sessionId) {
		SQLiteOpenHelper helper = getHelper();
		// A null sessionId returns early because SQLite bind arguments cannot be null.
		if (helper == null || sessionId == null) {
			return null;
		}
		Cursor cursor = null;
		try {
			cursor = helper.getReadableDatabase().query("conversation", new String[] { "cs_skills_id" }, "session_id=?", new String[] { sessionId }, null, null, null);
			// If several rows share the session_id, the first row the query returns is used; no
			// order is given.
			if (cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.conversation, TAG, "getSkillsIdBySessionId", "sessionId=" + sessionId, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * 所有会话，置顶的在前，其余按最后消息时间倒序。预览文字按 MessageStore.updateConversation
	 * 的规则由 content 中的 JSON 得出：仅无阅后即焚的文本或通知消息有预览。
	 */
	@Override
	public List<JXConversation> getConversations() {
		List<JXConversation> conversations = new ArrayList<JXConversation>();
		SQLiteOpenHelper helper = getHelper();
		if (helper == null) {
			return conversations;
		}
		Cursor cursor = null;
		try {
			// Pinned rows (larger top) come first; within each group the newest date comes first.
			// top_time is not part of the order.
			cursor = helper.getReadableDatabase().query("conversation", null, null, null, null, null, "top desc, date desc");
			while (cursor.moveToNext()) {
				conversations.add(readConversation(cursor));
			}
		} catch (Exception e) {
			// On an error, the rows read before it are kept and returned.
			JXLog.e(JXLog.Module.conversation, TAG, "getConversations", e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return conversations;
	}

	/**
	 * Maps one row by column name. Text columns that are NULL come back as null.
	 */
	private static JXConversation readConversation(Cursor cursor) {
		JXConversation conversation = new JXConversation();
		conversation.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		conversation.setUsername(text(cursor, "username"));
		conversation.setChatType(JXMessage.ChatType.valueOf(cursor.getInt(cursor.getColumnIndex("chat_type"))));
		conversation.setSubject(text(cursor, "subject"));
		conversation.setUnreadCount(cursor.getInt(cursor.getColumnIndex("unread_count")));
		conversation.setDate(cursor.getLong(cursor.getColumnIndex("date")));
		conversation.setNickname(text(cursor, "nickname"));
		conversation.setSessionId(text(cursor, "session_id"));
		// getInt on a NULL column returns 0, which would look like a real status, so NULL is
		// checked first.
		int index = cursor.getColumnIndex("session_status");
		if (!cursor.isNull(index)) {
			conversation.setSessionStatus(JXConversation.SessionStatus.valueOf(cursor.getInt(index)));
		}
		conversation.setIp(text(cursor, "ip"));
		conversation.setIpLocator(text(cursor, "ip_locator"));
		conversation.setSequence(text(cursor, "sequence"));
		conversation.setCustomerId(text(cursor, "customer_id"));
		conversation.setChannelString(text(cursor, "channel"));
		conversation.setSkillsId(text(cursor, "cs_skills_id"));
		conversation.setSuborgId(text(cursor, "suborg_id"));
		conversation.setPid(text(cursor, "pid"));
		conversation.setStoreId(text(cursor, "store_id"));
		conversation.setLogoUrl(text(cursor, "logo_url"));
		JXMessage.Type type = JXMessage.Type.valueOf(cursor.getInt(cursor.getColumnIndex("msg_type")));
		int barCycle = cursor.getInt(cursor.getColumnIndex("burn"));
		String content = text(cursor, "content");
		conversation.setMessageType(type);
		conversation.setBarCycle(barCycle);
		// Example: burn -1 with type TEXT and non-empty content gives the text MessageJsonUtil
		// extracts from the JSON. burn 5, an image type or empty content gives "" instead.
		if (-1 == barCycle && (JXMessage.Type.TEXT == type || JXMessage.Type.NOTIFICATION == type) && !TextUtils.isEmpty(content)) {
			conversation.setBody(MessageJsonUtil.getText(content));
		} else {
			conversation.setBody("");
		}
		return conversation;
	}

	private static String text(Cursor cursor, String column) {
		return cursor.getString(cursor.getColumnIndex(column));
	}
}
