// Stand-in for Tencent X5's com.tencent.smtt.sdk.WebView (obfuscated name w_2): a FrameLayout holding an android.webkit.WebView.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import u3.m_2;

public class w_2 extends FrameLayout {
    private final WebView webView;
    private final u_2 settings;

    public w_2(Context context) {
        this(context, null);
    }

    public w_2(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public w_2(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        webView = new WebView(context);
        settings = new u_2(webView.getSettings());
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public u_2 getSettings() {
        return settings;
    }

    public View getView() {
        return webView;
    }

    public void setWebViewClient(final y_2 client) {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return client.shouldOverrideUrlLoading(w_2.this, url);
            }
        });
    }

    public void setWebChromeClient(final t_2 client) {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                client.onPermissionRequest(new m_2(request));
            }
        });
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    public void destroy() {
        webView.destroy();
    }
}
