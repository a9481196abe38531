// Stand-in for Tencent X5's com.tencent.smtt.sdk.WebViewClient (obfuscated name y_2), as android.webkit.WebViewClient.
package com.tencent.smtt.sdk;

public class y_2 {
    public boolean shouldOverrideUrlLoading(w_2 view, String url) {
        return false;
    }
}
