/*
 * Shortens file URLs by dropping the query and everything up to and including the app key path.
 * That path is built from the sixth and seventh slash-separated pieces of the URL, or taken from
 * JXConfigManager when the URL has fewer pieces. parseMessageUrl adds a case for sent messages
 * that carry a name parameter.
 */
package com.quavenia.im.chat.common.url;

import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.manager.JXConfigManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public final class UrlPathHelper {

    private final String appKeyPrefix;

    private static UrlPathHelper instance;

    private UrlPathHelper() {
        appKeyPrefix = "fsmng";
    }

    public static String trimPath(String urlIfno) {
        String urlPath = urlIfno;
        if (urlPath != null) {
            int index = urlPath.indexOf("?");
            if (index >= 0) {
                urlPath = urlPath.substring(0, index);
            }
            String appKeyPath = getAppKeyPath(urlPath);
            index = urlPath.indexOf(appKeyPath);
            if (index >= 0) {
                urlPath = urlPath.substring(Math.min(index + appKeyPath.length() + 1, urlPath.length()));
            }
        }
        return urlPath;
    }

    public static String parseMessageUrl(String urlInfo, JXMessage jxMessage) {
        String urlPath = urlInfo;
        if (urlPath != null){
            // For a sent message, the URL-decoded value between the first name= and the next & is
            // returned, e.g. "name=a%20b&id=3" gives "a b". Without a following &, the undecoded
            // remainder is returned.
            if (jxMessage.isSend() && urlPath.contains("name=")){
                urlPath = urlPath.substring(urlPath.indexOf("name=") + "name=".length(), urlPath.length());
                int index = urlPath.indexOf("&");
                if ( index >= 0) {
                    String name = urlPath.substring(0, index);
                    try {
                        name = URLDecoder.decode(name, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        return urlPath;
                    }
                    return  name;
                }
            }else {
                int index = urlPath.indexOf("?");
                if (index >= 0) {
                    urlPath = urlPath.substring(0, index);
                }
                String appKeyPath = getAppKeyPath(urlPath);
                index = urlPath.indexOf(appKeyPath);
                if (index >= 0) {
                    urlPath = urlPath.substring(Math.min(index + appKeyPath.length() + 1, urlPath.length()));
                }
            }
        }
        return urlPath;
    }

    public static void init() {
        instance = new UrlPathHelper();
    }

    private static String getAppKeyPath(String url) {
        String appKeyPath = null;
        if (url != null) {
            String[] urlArry = url.split("/");
            if (urlArry != null && urlArry.length > 6) {
                appKeyPath = urlArry[5] + "/" + urlArry[6];
            }
        }
        if (appKeyPath == null) {
            appKeyPath =  JXConfigManager.getInstance().getUrlOfAppKey();
        }
        return appKeyPath;
    }
}
