/*
 * Converts messages to and from their JSON bodies. getJson reads subclass fields according to the
 * runtime class. getMessageFromRest and parseFromXmpp map the "type" name back to an enum, create
 * the subclass with JXMessageUtil.createMessage, and fill it with the private decode. Every public
 * decodeX method sends its arguments to that same decode. Errors are logged under the message
 * module and become null, "" or a partly filled message instead of being thrown.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.im.util.IDGenerator;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.jivesoftware.smack.packet.Message;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Locale;

/**
 * 消息正文的 JSON 编解码。正文形如
 * {"type":"text","content":"你好","attributes":{"type":"K"}}：
 * type 是 JXMessage.Type 的小写名；文本类（文本、通知、评价、通话记录、撤回、输入状态）有 content；
 * 附件类（图片、语音、视频、名片、文件）有 url、filename、filesize、localPath，语音和视频另有 duration（秒）；
 * 位置有 latitude、longitude、address；图文有 title、content、url、imageUrl、filesize。
 */
public final class MessageJsonUtil {

    private static final String TAG = "MessageJsonUtil";

    private MessageJsonUtil() {
    }

    /**
     * 消息的 JSON 正文；forSend 为 true 时不带本地路径。出错时返回 null。
     */
    public static String getJson(JXMessage message, boolean forSend) {
        try {
            JSONObject json = new JSONObject();
            // Locale.US keeps the lowercase name the same on any device; for example, a Turkish
            // locale would turn "IMAGE" into a dotless-i form. RICHTEXT becomes "richtext".
            json.put("type", message.getType().name().toLowerCase(Locale.US));
            // The key is written only when attributes exist; decode treats a missing key as no
            // attributes, so the round trip matches.
            if (!message.getAttributes().isEmpty()) {
                json.put("attributes", new JSONObject(message.getAttributes()));
            }
            if (message instanceof TextMessage) {
                // org.json drops a key whose put value is null, so a null content is left out, and
                // decode's optString(..., null) restores null.
                json.put("content", ((TextMessage) message).getContent());
            } else if (message instanceof AttachmentMessage) {
                AttachmentMessage attachment = (AttachmentMessage) message;
                json.put("url", attachment.getUrl());
                json.put("filename", attachment.getFilename());
                // Always written, 0 when the size was never set.
                json.put("filesize", attachment.getFilesize());
                // The local path only makes sense on this device, so it is left out of JSON that
                // is sent and kept only in the JSON stored locally.
                if (!forSend) {
                    json.put("localPath", attachment.getLocalPath());
                }
                if (message instanceof VoiceMessage) {
                    json.put("duration", ((VoiceMessage) message).getDuration());
                } else if (message instanceof VideoMessage) {
                    json.put("duration", ((VideoMessage) message).getDuration());
                }
            } else if (message instanceof LocationMessage) {
                LocationMessage location = (LocationMessage) message;
                json.put("latitude", location.getLatitude());
                json.put("longitude", location.getLongitude());
                json.put("address", location.getAddress());
            } else if (message instanceof RichTextMessage) {
                RichTextMessage richText = (RichTextMessage) message;
                json.put("title", richText.getTitle());
                json.put("content", richText.getContent());
                json.put("url", richText.getUrl());
                json.put("imageUrl", richText.getImageUrl());
                json.put("filesize", richText.getFilesize());
            }
            return json.toString();
        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, TAG, "getJson", "message=" + message, e);
            return null;
        }
    }

    /** 预览文字：正文的 content，没有时为 "" */
    public static String getText(String json) {
        try {
            // optString gives "" when content is absent; for example, an image body previews as
            // "". Invalid or null input fails inside the try and also yields "".
            return new JSONObject(json).optString("content");
        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, TAG, "getText", e.getMessage(), e);
            return "";
        }
    }

    /**
     * 由 REST 历史记录的 id 和正文创建消息；正文无法解析或类型未知时返回 null。
     */
    public static JXMessage getMessageFromRest(String id, String body) {
        try {
            JSONObject json = new JSONObject(body);
            // "text" becomes TEXT through the enum's built-in valueOf(String). An unknown name
            // such as "sticker" throws IllegalArgumentException and a missing "type" throws
            // JSONException; both are caught below and give null.
            JXMessage.Type type = JXMessage.Type.valueOf(json.getString("type").toUpperCase(Locale.US));
            JXMessage message = JXMessageUtil.createMessage(type, id);
            decode(message, json);
            return message;
        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, TAG, "getMessageFromRest", "id=" + id + ", body=" + body, e);
            return null;
        }
    }

    /**
     * 由收到的 XMPP 消息创建消息，id 为消息的 stanza id（没有时新建）：撤回消息（urn:xmpp:revoke）是
     * REVOKE 类型的 TextMessage，content 为被撤回消息的id；其他消息由 JSON 正文解码，无正文或无法解析时返回 null。
     */
    public static JXMessage parseFromXmpp(Message message) {
        // A generated id stands in when the stanza has none, so the message still has a messageId
        // for equals and hashCode.
        String id = message.getStanzaId() != null ? message.getStanzaId() : IDGenerator.createMessageId();
        // The revoke check comes before the body check, so a revoke stanza is handled even when it
        // has no body.
        RevokeExtension revoke = (RevokeExtension) message.getExtension("sp", "urn:xmpp:revoke");
        if (revoke != null) {
            TextMessage revokeMessage = (TextMessage) JXMessageUtil.createMessage(JXMessage.Type.REVOKE, id);
            revokeMessage.setContent(revoke.getMessageId());
            return revokeMessage;
        }
        if (message.getBody() == null) {
            return null;
        }
        return getMessageFromRest(id, message.getBody());
    }

    /**
     * Each typed entry point sends its arguments to the same decode, where instanceof picks the
     * fields; the parameter type only limits what callers can pass. Errors are logged rather than
     * thrown.
     */
    public static void decodeText(TextMessage message, String json) {
        decode(message, json);
    }

    public static void decodeGroupChatNotification(TextMessage message, String json) {
        decode(message, json);
    }

    public static void decodeImage(ImageMessage message, String json) {
        decode(message, json);
    }

    public static void decodeVoice(VoiceMessage message, String json) {
        decode(message, json);
    }

    public static void decodeVideo(VideoMessage message, String json) {
        decode(message, json);
    }

    public static void decodeLocation(LocationMessage message, String json) {
        decode(message, json);
    }

    public static void decodeVCard(VcardMessage message, String json) {
        decode(message, json);
    }

    public static void decodeFile(FileMessage message, String json) {
        decode(message, json);
    }

    public static void decodeRichText(RichTextMessage message, String json) {
        decode(message, json);
    }

    private static void decode(JXMessage message, String json) {
        try {
            // Catching here keeps a bad body from reaching callers; fields set before the failure
            // stay on the message.
            decode(message, new JSONObject(json));
        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, TAG, "decode", "message=" + message + ", json=" + json, e);
        }
    }

    private static void decode(JXMessage message, JSONObject json) throws JSONException {
        // Parsed attributes are merged into the existing table: equal keys are overwritten and
        // other keys are kept.
        JSONObject attributes = json.optJSONObject("attributes");
        if (attributes != null) {
            Iterator<String> keys = attributes.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                message.getAttributes().put(key, attributes.get(key));
            }
        }
        // The branches follow the same instanceof order as getJson, so each kind reads back
        // exactly the keys it wrote.
        if (message instanceof TextMessage) {
            ((TextMessage) message).setContent(json.optString("content", null));
        } else if (message instanceof AttachmentMessage) {
            AttachmentMessage attachment = (AttachmentMessage) message;
            attachment.setUrl(json.optString("url", null));
            attachment.setFilename(json.optString("filename", null));
            // optLong and optInt give 0 when a key is absent, matching the unset field defaults.
            attachment.setFilesize(json.optLong("filesize"));
            attachment.setLocalPath(json.optString("localPath", null));
            if (message instanceof VoiceMessage) {
                ((VoiceMessage) message).setDuration(json.optInt("duration"));
            } else if (message instanceof VideoMessage) {
                ((VideoMessage) message).setDuration(json.optInt("duration"));
            }
        } else if (message instanceof LocationMessage) {
            LocationMessage location = (LocationMessage) message;
            // getDouble throws JSONException when a coordinate is missing or not numeric.
            // getMessageFromRest then returns null, while the decodeLocation path only logs and
            // leaves the message partly filled.
            location.setLatitude(json.getDouble("latitude"));
            location.setLongitude(json.getDouble("longitude"));
            location.setAddress(json.optString("address", null));
        } else if (message instanceof RichTextMessage) {
            RichTextMessage richText = (RichTextMessage) message;
            richText.setTitle(json.optString("title", null));
            richText.setContent(json.optString("content", null));
            richText.setUrl(json.optString("url", null));
            richText.setImageUrl(json.optString("imageUrl", null));
            richText.setFilesize(json.optLong("filesize"));
        }
    }
}
