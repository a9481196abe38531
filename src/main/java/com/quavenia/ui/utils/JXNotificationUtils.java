/*
 * Posts three kinds of notifications, each under its own fixed id: incoming messages, pushed
 * messages and recall alerts. All go through notify, which creates the shared channel and builds
 * an auto-cancelling notification that opens the app's launch activity. notify also keeps the
 * NotificationManager so cancelNotify can later remove a notification by id without a context.
 * Message notifications show a one-line summary chosen by message type.
 */
package com.quavenia.ui.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.ui.R;

/**
 * 消息、推送和回呼的通知，以及振动
 */
public class JXNotificationUtils {

    /**
     * One channel for every kind; creating it again on each notify is harmless, since re-creating
     * an existing channel keeps the user's settings.
     */
    private static final String CHANNEL_ID = "jx_message";
    /**
     * Fixed ids: posting again with the same id replaces the shown notification of that kind
     * instead of stacking a new one.
     */
    private static final int MESSAGE_NOTIFY_ID = 10800;
    private static final int PUSH_NOTIFY_ID = 10802;
    private static final int RECALL_NOTIFY_ID = 10803;

    /** 最近一次通知用的 manager，cancelNotify 没有 context 时用它 */
    private static NotificationManager notificationManager;

    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Devices without a vibrator are skipped; others get a single 200 ms pulse.
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(200);
        }
    }

    public static void showIncomingMessageNotify(Context context, JXMessage message) {
        notify(context, MESSAGE_NOTIFY_ID, context.getString(R.string.jx_notify_new_message), summary(context, message));
    }

    public static void showMessagePushNotify(Context context, JXMessage message) {
        notify(context, PUSH_NOTIFY_ID, context.getString(R.string.jx_notify_push_message), summary(context, message));
    }

    /**
     * 客服回呼（状态5）时提醒用户回到客服页面
     */
    public static void notifyRecallIncoming(Context context, String skillsId) {
        JXLog.d("[JXNotificationUtils.notifyRecallIncoming] skillsId = " + skillsId);
        // skillsId is only logged; the title and text are the same for every skill group.
        notify(context, RECALL_NOTIFY_ID, context.getString(R.string.jx_notify_recall), context.getString(R.string.jx_notify_recall_content));
    }

    public static void cancelNotify(int id) {
        // Null until the first notify in this process, so cancelling before anything was posted
        // does nothing.
        if (notificationManager != null) {
            notificationManager.cancel(id);
        }
    }

    private static void notify(Context context, int id, String title, String content) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        manager.createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL_ID,
                NotificationManagerCompat.IMPORTANCE_DEFAULT).setName(context.getString(R.string.jx_notify_channel)).build());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.jx_ic_notify)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true);
        // 点击回到应用
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // For an app with no launch activity, tapping the notification opens nothing.
        if (launch != null) {
            // The notification id doubles as request code, so each kind keeps its own
            // PendingIntent instead of overwriting another's.
            builder.setContentIntent(PendingIntent.getActivity(context, id, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, builder.build());
    }

    private static String summary(Context context, JXMessage message) {
        // Revoked messages show the revoke text, whether marked by type or by status, before any
        // content is read.
        if (message.getType() == JXMessage.Type.REVOKE || message.getStatus() == JXMessage.Status.REVOKE) {
            return context.getString(R.string.jx_revoke_message);
        }
        // Text messages show their content unchanged.
        if (message instanceof TextMessage) {
            return ((TextMessage) message).getContent();
        }
        switch (message.getType()) {
            case IMAGE:
                return context.getString(R.string.jx_image_message);
            case VOICE:
                return context.getString(R.string.jx_voice_message);
            case VIDEO:
                return context.getString(R.string.jx_video_message);
            case FILE:
                return context.getString(R.string.jx_file_message);
            case LOCATION:
                return context.getString(R.string.jx_location_message);
            case RICHTEXT:
                return context.getString(R.string.jx_rich_message);
            default:
                // Any other type gives an empty content line.
                return "";
        }
    }
}
