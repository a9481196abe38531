/*
 * An attachment message fixed to the VIDEO type. Its only addition is a duration, which stays zero
 * until set.
 */
package com.quavenia.im.chat.common.message;

/** 视频消息，duration 为秒数 */
public class VideoMessage extends AttachmentMessage {

    private int duration;

    public VideoMessage(String messageId) {
        super(Type.VIDEO, messageId);
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
