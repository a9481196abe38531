/*
 * An attachment message fixed to the VOICE type. Its only addition is a duration, which stays zero
 * until set.
 */
package com.quavenia.im.chat.common.message;

/** 语音消息，duration 为秒数 */
public class VoiceMessage extends AttachmentMessage {

    private int duration;

    public VoiceMessage(String messageId) {
        super(Type.VOICE, messageId);
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
