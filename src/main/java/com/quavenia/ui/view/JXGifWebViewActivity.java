/*
 * Opens the image address from the "gifUrl" extra in a WebView; an address not starting with
 * "http" is treated as a relative path and prefixed with a fixed host, and an empty extra loads
 * nothing.
 */
package com.quavenia.ui.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.quavenia.ui.R;
import com.quavenia.ui.utils.JXCommonUtils;

public class JXGifWebViewActivity extends JXBaseActivity {

    public WebView webView;
    public String url = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        JXCommonUtils.setStatusBarcolor(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jx_activity_web_view);
        webView = (WebView) findViewById(R.id.wv_gif);
        url = getIntent().getStringExtra("gifUrl");
        if (!TextUtils.isEmpty(url)) {
            //相对路径补全图片地址，https图片按https加载
            if (!url.startsWith("http")) {
                url = "http://robot-assets.example" + url;
            }
            webView.loadUrl(url);
        }
    }
}
