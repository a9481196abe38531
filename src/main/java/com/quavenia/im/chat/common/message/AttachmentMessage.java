/*
 * Abstract base for the attachment kinds, holding their shared file fields; subclasses fix the
 * Type in their constructors and pass the message id up. MessageJsonUtil writes url, filename and
 * filesize for every attachment, and adds localPath only when the JSON is not being built for
 * sending.
 */
package com.quavenia.im.chat.common.message;

/** 带附件的消息：远程 url、本地路径、文件名和大小 */
public abstract class AttachmentMessage extends JXMessage {

    private String url;
    private String localPath;
    private String filename;
    /**
     * Stays 0 until set; the JSON decoder also gives 0 when filesize is absent.
     */
    private long filesize;

    protected AttachmentMessage(Type type, String messageId) {
        super(type, messageId);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public long getFilesize() {
        return filesize;
    }

    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }
}
