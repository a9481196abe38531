package com.quavenia.im.chat.common.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.quavenia.im.chat.common.message.FileMessage;
import com.quavenia.im.chat.common.message.ImageMessage;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.common.message.LocationMessage;
import com.quavenia.im.chat.common.message.MessageJsonUtil;
import com.quavenia.im.chat.common.message.RichTextMessage;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.chat.common.message.VcardMessage;
import com.quavenia.im.chat.common.message.VideoMessage;
import com.quavenia.im.chat.common.message.VoiceMessage;
import com.quavenia.im.chat.manager.JXConfigManager;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.im.util.log.JXLog.Module;

import java.util.ArrayList;
import java.util.List;

final public class MessageStore extends DatabaseHelpers{

	private static final String LOGTAG = "message";

	private static final class InstanceHolder{
		private static final MessageStore instance = new MessageStore();
	}

	private MessageStore(){}

	public static MessageStore getInstance(){
		return InstanceHolder.instance;
	}

	private final String tableName = "message";

	/**
	 * Counts every message in the conversation, with no channel_no filter; returns 0 on a missing
	 * helper or any failure.
	 */
	public static int getMessageCount(long cid) {
		int count = 0;
		SQLiteOpenHelper helper = getHelper();
		if (null == helper)
			return count;
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = null;
		try {
			String sql = new StringBuffer().append("select count(*) from message where conversation_id").append("=?").toString();
			cursor = db.rawQuery(sql, new String[] { String.valueOf(cid) });
			if (cursor != null && cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
		} catch (Exception e) {
			JXLog.e(Module.message, LOGTAG, "getcount", "cid=" + cid);
			JXLog.e(Module.message, LOGTAG, "getcount", e.getMessage(), e);
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return count;
	}
	/**
	 * 更新本地消息状态
	 *
	 * @param msgId 需要更新消息id
	 * @param status msg status
	 */
	private static int updateStatus(long msgId, JXMessage.Status status) {
		int number = 0;
		try {
			SQLiteOpenHelper helper = getHelper();
			if (null == helper)
				return number;
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("status", status.value());
			number = db.update("message", cv, "_id=?", new String[] { String.valueOf(msgId) });
		} catch (Exception e) {
			JXLog.e(Module.message, LOGTAG, "updatestatus", "id=" + msgId + ",status=" + status);
			JXLog.e(Module.message, LOGTAG, "updatestatus", e.getMessage(), e);
		}
		return number;
	}


	public static int deleteConversationMessages(JXConversation voConversation) {
		return deleteConversationMessagesFlagged(voConversation, true);
	}

	/**
	 * 重置会话信息
	 */
	private static int resetConversation(JXConversation voConversation, SQLiteDatabase db) {
		int ret = 0;
		try {
			JXMessage.Type msgType = JXMessage.Type.TEXT;
			voConversation.setMessageType(msgType);
			voConversation.setBarCycle(-1);
			voConversation.setBody("");
			ContentValues cv = new ContentValues();
			cv.put("msg_type", msgType.value());
			cv.put("burn", -1);
			cv.put("content", "");
			ret = db.update("conversation", cv, "_id=?", new String[] { String.valueOf(voConversation.getId()) });
		} catch (Exception e) {
			JXLog.e(Module.message, LOGTAG, "updatecv", "conversation=" + voConversation);
			JXLog.e(Module.message, LOGTAG, "updatecv", e.getMessage(), e);
		}
		return ret;
	}

	/**
	 * 更新会话信息
	 *
	 * @param voConversation 会话对象
	 * @param voMessage 与会话相关的消息对象
	 */
	private static int updateConversationWithDb(JXConversation voConversation, SQLiteDatabase db, JXMessage voMessage) {
		int ret = 0;
		try {
			String body = MessageJsonUtil.getJson(voMessage, false);
			voConversation.setMessageType(voMessage.getType());
			voConversation.setBarCycle(voMessage.getBarCycle());
			voConversation.setDate(voMessage.getDate());
			// The stored content is always the full JSON, but the in-memory preview body is kept
			// only for a TEXT message with bar cycle -1; anything else gets an empty body.
			if (-1 == voMessage.getBarCycle() && JXMessage.Type.TEXT == voConversation.getMessageType() && !TextUtils.isEmpty(body)) {
				voConversation.setBody(MessageJsonUtil.getText(body));
			} else {
				voConversation.setBody("");
			}
			ContentValues cv = new ContentValues();
			cv.put("msg_type", voMessage.getType().value());
			cv.put("burn", voMessage.getBarCycle());
			cv.put("date", voMessage.getDate());
			cv.put("content", body);
			ret = db.update("conversation", cv, "_id=?", new String[] { String.valueOf(voMessage.getConversationId()) });
		} catch (Exception e) {
			JXLog.e(Module.message, LOGTAG, "updatecv", "conversation=" + voConversation + ", msg=" + voMessage);
			JXLog.e(Module.message, LOGTAG, "updatecv", e.getMessage(), e);
		}
		return ret;
	}

	/**
	 * 更新会话信息
	 *
	 * @param voConversation 会话对象
	 * @param voMessage 与会话相关的消息对象
	 */
	public static int updateConversation(JXConversation voConversation, JXMessage voMessage) {
		int ret = 0;
		try {
			SQLiteOpenHelper helper = getHelper();
			if (null == helper)
				return ret;
			SQLiteDatabase db = helper.getWritableDatabase();
			String body = MessageJsonUtil.getJson(voMessage, false);
			voConversation.setMessageType(voMessage.getType());
			voConversation.setBarCycle(voMessage.getBarCycle());
			voConversation.setDate(voMessage.getDate());
			// Unlike updateConversationWithDb, a NOTIFICATION message with bar cycle -1 also keeps
			// its text as the preview.
			if (-1 == voMessage.getBarCycle() && (JXMessage.Type.TEXT == voConversation.getMessageType() || JXMessage.Type.NOTIFICATION == voMessage.getType()) && !TextUtils.isEmpty(body)) {
				voConversation.setBody(MessageJsonUtil.getText(body));
			} else {
				voConversation.setBody("");
			}
			ContentValues cv = new ContentValues();
			cv.put("msg_type", voMessage.getType().value());
			cv.put("burn", voMessage.getBarCycle());
			cv.put("date", voMessage.getDate());
			cv.put("content", body);
			// The row updated is the message's conversation id, not voConversation.getId(), so the
			// two must refer to the same conversation.
			ret = db.update("conversation", cv, "_id=?", new String[] { String.valueOf(voMessage.getConversationId()) });
		} catch (Exception e) {
			JXLog.e(Module.message, LOGTAG, "updatecv", "conversation=" + voConversation + ", msg=" + voMessage);
			JXLog.e(Module.message, LOGTAG, "updatecv", e.getMessage(), e);
		}
		return ret;
	}

	/**
	 * 删除存储的消息对象
	 * 
	 * @param msgId 需要删除的消息对象id，调用{@link JXMessage#getMessageId()}
	 *            方法获取
	 */
	public static int deleteMessage(JXConversation voConversation, String msgId) {
		int ret = 0;
		try {
			SQLiteOpenHelper helper = getHelper();
			if (null == helper)
				return ret;
			long conversationId = voConversation.getId();
			SQLiteDatabase rdb = helper.getReadableDatabase();
			SQLiteDatabase wdb = helper.getWritableDatabase();
			// This must run before the delete, because once the row is gone the newest remaining
			// message can no longer be compared with msgId. On failure it returns false and the
			// conversation row is left as it was.
			boolean isLast = isLastMessage(rdb, conversationId, msgId);
			// Matches on message_id only, not on conversation; returns the number of rows removed.
			ret = wdb.delete("message", "message_id=?", new String[] { msgId });
			if (isLast) {
				JXMessage msg = getLastMessage(rdb, conversationId);
				if (null != msg)
					updateConversationWithDb(voConversation, wdb, msg);
				else
					resetConversation(voConversation, wdb);
			}
		} catch (Exception e) {
			JXLog.e(Module.message, LOGTAG, "delete", "msgId=" + msgId);
			JXLog.e(Module.message, LOGTAG, "delete", e.getMessage(), e);
		}
		return ret;
	}

	/**
	 * 删除指定的多条消息对象
	 * 
	 * @param messageIdList 需要删除的消息对象list，调用{@link JXMessage#getMessageId()}方法获取
	 */
	public static int deleteMessages(JXConversation voConversation , List<String> messageIdList) {
		int ret = 0;
		try {
			SQLiteOpenHelper helper = getHelper();
			if (null == helper)
				return ret;
			long conversationId = voConversation.getId();
			SQLiteDatabase rdb = helper.getReadableDatabase();
			SQLiteDatabase wdb = helper.getWritableDatabase();
			try {
				wdb.beginTransaction();
				for(String msg : messageIdList){
					if (TextUtils.isEmpty(msg))
						continue;
					ret += wdb.delete("message", "message_id=?", new String[] { msg });
				}
				wdb.setTransactionSuccessful();
			} catch (Exception e) {
				ret = 0;
				JXLog.e(Module.message, LOGTAG, "deletemmsg", "delete multi message failed");
				JXLog.e(Module.message, LOGTAG, "deletemmsg", e.getMessage(), e);
			}finally{
				wdb.endTransaction();
			}
			// Runs after the transaction ends so it sees the committed state; with no messages
			// left the conversation summary is reset.
			JXMessage msg = getLastMessage(rdb, conversationId);
			if (null != msg)
				updateConversationWithDb(voConversation, wdb, msg);
			else
				resetConversation(voConversation, wdb);
		} catch (Exception e) {
			JXLog.e(Module.message, LOGTAG, "deletemmsg", "messageIdList=" + messageIdList);
			JXLog.e(Module.message, LOGTAG, "deletemmsg", e.getMessage(), e);
		}
		return ret;
	}


	/**
	 * With flag true only the message rows go and the conversation row keeps its last-message
	 * summary; with flag false the summary is also cleared, date included. Returns the number of
	 * messages deleted.
	 */
	private static int deleteConversationMessagesFlagged(JXConversation voConversation, boolean flag) {
		int ret = 0;
		try {
			long cid = voConversation.getId();
			SQLiteOpenHelper helper = getHelper();
			if (null == helper)
				return ret;
			SQLiteDatabase db = helper.getWritableDatabase();
			ret = db.delete("message", "conversation_id=?", new String[] { String.valueOf(cid) });
			if (!flag) {
				clearConversationWithDb(voConversation, db);
			}
		} catch (Exception e) {
			JXLog.e(Module.message, LOGTAG, "deletebycv", e.getMessage(), e);
		}
		return ret;
	}

	/**
	 * 通过会话类型删除消息
	 * @param ct chat type
	 */
	public static int deleteByChatType(JXMessage.ChatType ct) {
		int ret = 0;
		try {
			SQLiteOpenHelper helper = getHelper();
			if (null == helper)
				return ret;
			SQLiteDatabase db = helper.getWritableDatabase();
			ret = db.delete("message", "chat_type=?", new String[] { String.valueOf(ct.value()) });
		} catch (Exception e) {
			JXLog.e(Module.message, LOGTAG, "deletebychat", e.getMessage(), e);
		}
		return ret;
	}

	/**
	 * Returns the new row id, -1 if the insert fails, or 0 when the helper is missing or an
	 * exception is thrown.
	 */
	public static long saveMessage(JXMessage voMessage) {
		long id = 0;
		try {
			// Stores the peer: the recipient for a sent message, the sender for a received one.
			String username = voMessage.isSend() ? voMessage.getTo() : voMessage.getFrom();
			String body = MessageJsonUtil.getJson(voMessage, false);
			SQLiteOpenHelper helper = getHelper();
			if (null == helper)
				return id;
			int index = 0;
			if (voMessage.isRecord())
				index = 1;
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("conversation_id", voMessage.getConversationId());
			cv.put("username", username);
			cv.put("content", body);
			cv.put("record", index);
			cv.put("date", voMessage.getDate());
			cv.put("direction", voMessage.getDirect().value());
			cv.put("chat_type", voMessage.getChatType().value());
			cv.put("msg_type", voMessage.getType().value());
			cv.put("delivery_required", voMessage.getDeliveryRequired());
			cv.put("display_required", voMessage.getDisplayRequired());
			cv.put("status", voMessage.getStatus().value());
			cv.put("displayed", voMessage.getDisplayed());
			cv.put("burned", voMessage.getBurned());
			cv.put("burn", voMessage.getBarCycle());
			cv.put("message_id", voMessage.getMessageId());
			// An empty session id is not written, so the column keeps its default.
			if (!TextUtils.isEmpty(voMessage.getSessionId())){
				cv.put("session_id", voMessage.getSessionId());
			}
			if ( JXConfigManager.getInstance().isChannelIsolated() ) {
				cv.put("channel_no", JXConfigManager.getInstance().getChannelNo());
			}
			id = db.insert("message", null, cv);
		} catch (Exception e) {
			JXLog.e(Module.message, LOGTAG, "save", e.getMessage(), e);
		}
		return id;
	}

	/**
	 * 从cursor中读取消息对象
	 */
	private static JXMessage readMessage(Cursor cursor) {
		JXMessage msg = null;
		String body = cursor.getString(cursor.getColumnIndex("content"));
		JXMessage.Type type = JXMessage.Type.valueOf(cursor.getInt(cursor.getColumnIndex("msg_type")));
		switch (type) {
			// Evaluation and call records are stored and decoded as plain text messages.
			case TEXT:
			case EVALUATION:
			case VIDEO_CALL:
			case VOICE_CALL:{
				TextMessage voTextMessage = (TextMessage) JXMessageUtil.createMessage(cursor);
				MessageJsonUtil.decodeText(voTextMessage, body);
				msg = voTextMessage;
			}
			break;
			case IMAGE:{
				ImageMessage voImageMessage = (ImageMessage) JXMessageUtil.createMessage(cursor);
				MessageJsonUtil.decodeImage(voImageMessage, body);
				msg = voImageMessage;
			}
			break;
			case VOICE:{
				VoiceMessage voVoiceMessage = (VoiceMessage) JXMessageUtil.createMessage(cursor);
				MessageJsonUtil.decodeVoice(voVoiceMessage, body);
				msg = voVoiceMessage;
			}
			break;
			case VIDEO:{
				VideoMessage voVideoMessage = (VideoMessage) JXMessageUtil.createMessage(cursor);
				MessageJsonUtil.decodeVideo(voVideoMessage, body);
				msg = voVideoMessage;
			}
			break;
			case LOCATION:{
				LocationMessage voLocationMessage = (LocationMessage) JXMessageUtil.createMessage(cursor);
				MessageJsonUtil.decodeLocation(voLocationMessage, body);
				msg = voLocationMessage;
			}
			break;
			case VCARD:{
				VcardMessage voVcardMessage = (VcardMessage) JXMessageUtil.createMessage(cursor);
				MessageJsonUtil.decodeVCard(voVcardMessage, body);
				msg = voVcardMessage;
			}
			break;
			case FILE:{
				FileMessage voFileMessage = (FileMessage) JXMessageUtil.createMessage(cursor);
				MessageJsonUtil.decodeFile(voFileMessage, body);
				msg = voFileMessage;
			}
			break;
			case RICHTEXT:{
				RichTextMessage voRichTextMessage = (RichTextMessage) JXMessageUtil.createMessage(cursor);
				MessageJsonUtil.decodeRichText(voRichTextMessage, body);
				// A non-zero file size marks the rich text as having a local file.
				voRichTextMessage.setLocalFile(voRichTextMessage.getFilesize() != 0);
				msg = voRichTextMessage;
			}
			break;
			// Notifications are decoded into a TextMessage with the group chat notification
			// decoder.
			case NOTIFICATION : {
				TextMessage voTextMessage = (TextMessage) JXMessageUtil.createMessage(cursor);
				MessageJsonUtil.decodeGroupChatNotification(voTextMessage, body);
				msg = voTextMessage;
			}
			break;
			default:
				break;
		}
		return msg;
	}

	/**
	 * 获取会话的最后一条消息
	 * @param cid 会话id
	 */
	private static JXMessage getLastMessage(SQLiteDatabase db, long cid) {
		JXMessage msg = null;
		Cursor cursor = null;
		try {
			// Limit "0,1" means offset 0 and one row, i.e. the row with the highest _id.
			cursor = db.query("message", null, "conversation_id=?", new String[] { String.valueOf(cid) }, null, null, "_id desc", "0,1");
			if (cursor != null && cursor.moveToFirst()) {
				msg = readMessage(cursor);
			}
		} catch (Exception e) {
			JXLog.e(Module.message, LOGTAG, "getlast", "id=" + cid);
			JXLog.e(Module.message, LOGTAG, "getlast", e.getMessage(), e);
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return msg;
	}

	/**
	 * Pages back through a conversation: with mid null it returns the latest page, otherwise the
	 * page just before the message whose message_id is mid. An unknown mid, a missing helper or
	 * any failure gives an empty list, and rows readMessage cannot map are dropped.
	 */
	public static List<JXMessage> getMessageList(long cid, String mid, int count) {
		List<JXMessage> msgList = new ArrayList<JXMessage>();
		SQLiteOpenHelper helper = getHelper();
		if (null == helper)
			return msgList;
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = null;
		String limit = String.valueOf(count);
		try {

			if (mid != null) {
				// The anchor is looked up by message_id alone and only its _id is used, so paging
				// relies on _id growing with insertion order.
				JXMessage message = findMessage(mid);
				if (message == null) {
					JXLog.e(Module.message, LOGTAG, "msglist", "message not found id=" + cid + ", messageid=" + mid);
					return msgList;
				}
				long id = message.getId();
				String[] params;
				String selection = "conversation_id=? and _id<?";
				// The channel_no placeholder is appended last, so its argument must stay last in
				// params. saveMessage writes channel_no under the same isChannelIsolated() condition.
				if (JXConfigManager.getInstance().isChannelIsolated()) {
					params = new String[]{String.valueOf(cid), String.valueOf(id),JXConfigManager.getInstance().getChannelNo()};
					selection += " and channel_no= ?";
				}else {
					params = new String[]{String.valueOf(cid), String.valueOf(id)};
				}
				cursor = db.query("message", null, selection, params, null, null, "_id desc", limit);

			} else {
				String[] params;
				// last page
				String selection = "conversation_id=?";
				if(JXConfigManager.getInstance().isChannelIsolated()) {
					 params = new String[]{String.valueOf(cid),JXConfigManager.getInstance().getChannelNo()};
					 selection += " and channel_no= ?";
				}else {
					 params = new String[]{String.valueOf(cid)};

				}
				cursor = db.query("message", null, selection, params, null, null, "_id desc", limit);
			}
			// The query returns the newest `count` rows in descending _id order, so walking from
			// the last row back to the first gives the page oldest first. With _ids 1 to 10 and
			// count 3, mid null reads 10, 9, 8 and returns 8, 9, 10; with mid at _id 8 it reads 7,
			// 6, 5 and returns 5, 6, 7.
			if (cursor != null && cursor.moveToLast()) {
				do {
					JXMessage msg = readMessage(cursor);
					if (msg != null)
						msgList.add(msg);
				} while (cursor.moveToPrevious());
			}
		} catch (Exception e) {
			JXLog.e(Module.message, LOGTAG, "msglist", "get message list exception id=" + cid + ", messageid=" + mid);
			JXLog.e(Module.message, LOGTAG, "msglist", e.getMessage(), e);
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return msgList;
	}

	private static boolean isLastMessage(SQLiteDatabase db, long cid, String mid) {
		Cursor cursor = null;
		try {
			// Only the message_id column of the newest row is read; an empty conversation yields
			// false.
			cursor = db.query("message", new String[] { "message_id" }, "conversation_id=?", new String[] { String.valueOf(cid) }, null, null, "_id desc", "0,1");
			if (cursor != null && cursor.moveToFirst()) {
				String msgId = cursor.getString(cursor.getColumnIndex("message_id"));
				return mid.equals(msgId);
			}
		} catch (Exception e) {
			JXLog.e(Module.message, LOGTAG, "islast", "id=" + cid + ",msgId=" + mid);
			JXLog.e(Module.message, LOGTAG, "islast", e.getMessage(), e);
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return false;
	}

	public static boolean messageExists(String message_id) {
		boolean ret = false;
		SQLiteOpenHelper helper = getHelper();
		if (null == helper)
			return ret;
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = null;
		try {
			// Matches message_id in any conversation; true if at least one row exists.
			cursor = db.query("message", null, "message_id=?", new String[] { message_id }, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				ret = true;
			}
		} catch (Exception e) {
			JXLog.e(Module.message, LOGTAG, "msgexist", "message exist id=" + message_id);
			JXLog.e(Module.message, LOGTAG, "msgexist", e.getMessage(), e);
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return ret;
	}

	public static int markDisplayed(long id) {
		int ret = 0;
		try {
			SQLiteOpenHelper helper = getHelper();
			if (null == helper)
				return ret;
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("displayed", 1);
			ret = db.update("message", cv, "_id=?", new String[] { String.valueOf(id) });
		} catch (Exception e) {
			JXLog.e(Module.message, LOGTAG, "setread", "id=" + id);
			JXLog.e(Module.message, LOGTAG, "setread", e.getMessage(), e);
		}
		return ret;
	}

	public static int clearConversation(JXConversation voConversation) {
		return deleteConversationMessagesFlagged(voConversation, false);
	}


	/**
	 * Besides type, bar cycle and content, the date goes to 0 both in memory and in the row; the
	 * in-memory body is not touched.
	 */
	private static int clearConversationWithDb(JXConversation voConversation, SQLiteDatabase db) {
		int ret = 0;
		try {
			JXMessage.Type msgType = JXMessage.Type.TEXT;
			voConversation.setMessageType(msgType);
			voConversation.setBarCycle(-1);
			voConversation.setDate(0L);
			ContentValues cv = new ContentValues();
			cv.put("msg_type", msgType.value());
			cv.put("burn", -1);
			cv.put("date", 0);
			cv.put("content", "");
			ret = db.update("conversation", cv, "_id=?", new String[] { String.valueOf(voConversation.getId()) });
		} catch (Exception e) {
			JXLog.e(Module.message, LOGTAG, "clearcv", e.getMessage(), e);
		}
		return ret;
	}

	public static int updateMessageStatus(JXMessage msg) {
		return updateStatus(msg.getId(), msg.getStatus());
	}


	private static JXMessage findMessage(String messageId) {
		JXMessage msg = null;
		SQLiteOpenHelper helper = getHelper();
		if (null == helper)
			return msg;
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query("message", null, "message_id=?", new String[] { messageId }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				msg = readMessage(cursor);
			}
		} catch (Exception e) {
			JXLog.e(Module.message, LOGTAG, "getmsg", "id=" + messageId);
			JXLog.e(Module.message, LOGTAG, "getmsg", e.getMessage(), e);
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return msg;
	}

	public static int markUnsentFailed() {
		int result = 0;
		try {
			SQLiteOpenHelper helper = getHelper();
			if (null == helper)
				return result;
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("status", JXMessage.Status.FAILED.value());
			StringBuffer sb = new StringBuffer().append("(status=? or status=?) and msg_type not in (?,?,?)");
			// Placeholder order matters: the first two arguments fill the status pair, the last
			// three the excluded types. Rows left SENDING or DOWNLOADING become FAILED, except
			// notifications and voice or video call records.
			String whereArgs[] = new String[] { String.valueOf(JXMessage.Status.SENDING.value()), String.valueOf(JXMessage.Status.DOWNLOADING.value()), String.valueOf(JXMessage.Type.NOTIFICATION.value()),String.valueOf(JXMessage.Type.VOICE_CALL.value()),String.valueOf(JXMessage.Type.VIDEO_CALL.value()) };
			result = db.update("message", cv, sb.toString(), whereArgs);
		} catch (Exception e) {
			JXLog.e(Module.message, LOGTAG, "setfailed", e.getMessage(), e);
		}
		return result;
	}

	public static int markBurned(JXMessage msg) {
		int ret = 0;
		try {
			long id = msg.getId();
			String body = MessageJsonUtil.getJson(msg, false);
			SQLiteOpenHelper helper = getHelper();
			if (null == helper)
				return ret;
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("burned", 1);
			// The content is rewritten from the message's current JSON, so changes made to msg
			// before this call are persisted with the burned flag.
			cv.put("content", body);
			ret = db.update("message", cv, "_id=?", new String[] { String.valueOf(id) });
		} catch (Exception e) {
			JXLog.e(Module.message, LOGTAG, "setburn", e.getMessage(), e);
		}
		return ret;
	}

	/**
	 * delete evaluation messages whose burned flag is 0
	 */

	public static int deleteUnevaluated() {
		int ret = 0;
		try {
			SQLiteOpenHelper helper = getHelper();
			if (null == helper)
				return ret;
			SQLiteDatabase db = helper.getWritableDatabase();
			String sql = "msg_type=? and burned=?";
			// Burned is compared as the text "0", which SQLite matches against an integer column
			// by type affinity.
			String[] args = { String.valueOf(JXMessage.Type.EVALUATION.value()), "0" };
			ret = db.delete("message", sql, args);
		} catch (Exception en) {
			JXLog.e(Module.message, LOGTAG, "delete unevaluate message", en.getMessage(), en);
		}
		return ret;
	}
}
