/*
 * Downloads an attachment message's file from its URL to its local path on whatever thread runs
 * the task. It copies the file in 8 KB chunks and reports cumulative progress through the
 * callback. The message ends DELIVERED when the download completes or an existing file is kept,
 * and FAILED on any exception. Saving the status and raising the new-message event both run after
 * that outcome, on the success path and the failure path alike.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.callback.JXMessageCallback;
import com.quavenia.im.chat.common.dao.MessageStore;
import com.quavenia.im.chat.common.message.AttachmentMessage;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.util.log.JXLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * 在后台把附件消息的文件下载到它的本地路径（见 ConversationStore.prepareAttachment），之后状态为
 * DELIVERED，失败为 FAILED。
 */
public class MessageDownloadTask implements Runnable {

    private final ConversationStore store;
    private final JXMessage message;
    private final JXMessageCallback callback;
    private final boolean notifyNew;
    private final boolean overwrite;
    private final boolean saveStatus;

    /**
     * @param callback   可为 null：传输进度和结果
     * @param notifyNew  下载完成后发出新消息事件
     * @param overwrite  本地文件已存在时也重新下载
     * @param saveStatus 把结果状态写入数据库
     */
    public MessageDownloadTask(ConversationStore store, JXMessage message, JXMessageCallback callback,
            boolean notifyNew, boolean overwrite, boolean saveStatus) {
        this.store = store;
        this.message = message;
        this.callback = callback;
        this.notifyNew = notifyNew;
        this.overwrite = overwrite;
        this.saveStatus = saveStatus;
    }

    @Override
    public void run() {
        // The message must be an AttachmentMessage. This cast sits outside the try, so a mismatch
        // throws ClassCastException out of run instead of marking the message FAILED.
        AttachmentMessage attachment = (AttachmentMessage) message;
        if (attachment.getLocalPath() == null) {
            // Asks the store to assign a local path first, because the File below is built from
            // that path.
            store.prepareAttachment(message);
        }
        File file = new File(attachment.getLocalPath());
        try {
            // With overwrite false and the file already present, nothing is fetched, yet the
            // message is still marked DELIVERED and onSuccess is called.
            if (overwrite || !file.exists()) {
                file.getParentFile().mkdirs();
                InputStream in = new URL(attachment.getUrl()).openStream();
                OutputStream out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                long done = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (callback != null) {
                        // done is a running total, not the chunk size. For example, after three
                        // full reads it is 3 × 8192 = 24576, compared against the declared
                        // filesize.
                        callback.onTransfered(message, done, attachment.getFilesize());
                    }
                }
                out.close();
                in.close();
            }
            message.setStatus(JXMessage.Status.DELIVERED);
            if (callback != null) {
                callback.onSuccess(message);
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, "MessageDownloadTask", "run", "download failed, message=" + message, e);
            message.setStatus(JXMessage.Status.FAILED);
            if (callback != null) {
                callback.onError(message, 9999, e.getMessage());
            }
        }
        if (saveStatus) {
            MessageStore.updateMessageStatus(message);
        }
        if (notifyNew) {
            JXEventNotifierManager.getInstance().sendNewMessageEvent(message);
        }
    }
}
