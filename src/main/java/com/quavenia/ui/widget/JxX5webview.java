/*
 * A WebView from the com.tencent.smtt SDK. The two-argument constructor, used when inflating from
 * layout XML, is the only one that installs the URL-loading client, applies the settings and makes
 * the view transparent and clickable. The one-argument constructor only sets a background color,
 * and the three-argument one adds nothing. The client keeps every navigation inside this view.
 */
package com.quavenia.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class JxX5webview extends WebView {
    public JxX5webview(Context context) {
        super(context);
        this.setBackgroundColor(85621);
    }

    public JxX5webview(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Field initializers run after super() returns, so client is already non-null here even
        // though it is declared below.
        setWebViewClient(client);
        initWebViewSettings();
        this.getView().setClickable(true);
        setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
        // The color and the background resource are both set to transparent.
        setBackgroundResource(android.R.color.transparent);
    }

    public JxX5webview(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    /**
     * Turns on JavaScript, DOM storage, file access and geolocation, bypasses the cache with
     * LOAD_NO_CACHE and allows mixed content. Where a setting is applied twice, the later value
     * remains, so wide viewport and overview mode both end up false.
     */
    private void initWebViewSettings() {
        WebSettings webSetting = this.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setAllowFileAccess(true);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSetting.setSupportZoom(false);
        webSetting.setBuiltInZoomControls(false);
        webSetting.setUseWideViewPort(true);
        webSetting.setSupportMultipleWindows(true);
        webSetting.setAppCacheEnabled(false);
        webSetting.setDomStorageEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setGeolocationEnabled(true);
        webSetting.setUseWideViewPort(false);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setAppCacheMaxSize(Long.MAX_VALUE);
        webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSetting.setLoadsImagesAutomatically(true);
        webSetting.setLoadWithOverviewMode(false);
        // The mode constant comes from the framework's android.webkit.WebSettings and is passed to
        // the SDK's setter.
        webSetting.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    }

    private WebViewClient client = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true after loadUrl tells the SDK not to load the URL itself, so every
            // link, whatever its scheme, is loaded here in this view.
            view.loadUrl(url);
            return true;
        }
    };
}
