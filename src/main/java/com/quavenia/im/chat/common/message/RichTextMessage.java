/*
 * Holds a rich-text message's title, summary, link, image link, size and download flag as mutable
 * properties on a JXMessage. Its constructor fixes the type to RICHTEXT.
 */
package com.quavenia.im.chat.common.message;

/** 图文消息：标题、摘要、链接和图片；图片已下载时 localFile 为 true */
public class RichTextMessage extends JXMessage {

    private String title;
    private String content;
    private String url;
    private String imageUrl;
    /**
     * Holds the image size as the caller sets it. Nothing here checks or converts the value.
     */
    private long filesize;
    private boolean localFile;

    public RichTextMessage(String messageId) {
        super(Type.RICHTEXT, messageId);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public long getFilesize() {
        return filesize;
    }

    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }

    /**
     * Records whether the image is stored locally. It stays false until a caller sets it.
     */
    public void setLocalFile(boolean localFile) {
        this.localFile = localFile;
    }
}
