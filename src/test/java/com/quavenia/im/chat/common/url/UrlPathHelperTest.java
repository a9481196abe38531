/*
 * Checks that trimPath keeps only what follows the app-key path segment and drops any query, and
 * that parseMessageUrl gives a sent message its name query parameter but a received message the
 * trimmed path.
 */
package com.quavenia.im.chat.common.url;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quavenia.im.chat.common.message.ImageMessage;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.manager.JXConfigManager;

import org.junit.Test;

public class UrlPathHelperTest {

    private static final String URL = "http://h/fsmng/v1/org/app/dir/f.jpg";

    @Test
    public void pathIsTrimmedAfterTheAppKeyPath() {
        // A null URL gives null, not an empty string.
        assertNull(UrlPathHelper.trimPath(null));
        assertEquals("dir/f.jpg", UrlPathHelper.trimPath(URL));
        // The query is removed before trimming, so it never shows up in the result.
        assertEquals("dir/f.jpg", UrlPathHelper.trimPath(URL + "?name=x"));
        // A short URL falls back to the configured app-key path.
        String key = JXConfigManager.getInstance().getUrlOfAppKey();
        assertEquals("f.jpg", UrlPathHelper.trimPath("http://h/" + key + "/f.jpg"));
    }

    @Test
    public void pathEndingAtTheAppKeyPathGivesAnEmptyString() {
        ImageMessage received = new ImageMessage("3");
        received.setDirect(JXMessage.Direction.RECEIVE);
        // A URL that ends exactly at the app-key path gives an empty string, not null.
        assertEquals("", UrlPathHelper.trimPath("http://h/fsmng/v1/org/app"));
        // A received message takes the path branch, and with the query removed the result is still
        // empty.
        assertEquals("", UrlPathHelper.parseMessageUrl("http://h/fsmng/v1/org/app?x=1", received));
    }

    @Test
    public void sentMessageUrlGivesItsDecodedName() {
        ImageMessage sent = new ImageMessage("1");
        ImageMessage received = new ImageMessage("2");
        received.setDirect(JXMessage.Direction.RECEIVE);
        String url = URL + "?name=%E4%BD%A0.jpg&x=1";
        // For the sent message, the name parameter that is followed by "&" is percent-decoded to
        // 你.jpg; the received message ignores it and keeps the trimmed path.
        assertEquals("你.jpg", UrlPathHelper.parseMessageUrl(url, sent));
        assertEquals("dir/f.jpg", UrlPathHelper.parseMessageUrl(url, received));
        // Without a following "&" the name is left undecoded.
        assertEquals("%E4%BD%A0.jpg", UrlPathHelper.parseMessageUrl(URL + "?name=%E4%BD%A0.jpg", sent));
        // A sent message whose URL has no name parameter falls back to the trimmed path.
        assertEquals("dir/f.jpg", UrlPathHelper.parseMessageUrl(URL, sent));
    }
}
