package com.quavenia.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.u_2;
import com.tencent.smtt.sdk.w_2;
import com.tencent.smtt.sdk.y_2;

public class JxX5webview extends w_2 {
    public JxX5webview(Context context) {
        super(context);
        this.setBackgroundColor(85621);
    }

    public JxX5webview(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setWebViewClient(client);
        initWebViewSettings();
        this.getView().setClickable(true);
        setBackgroundColor(androidx.core.content.a_2.b(context, android.R.color.transparent));
        setBackgroundResource(android.R.color.transparent);
    }

    public JxX5webview(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    private void initWebViewSettings() {
        u_2 webSetting = this.getSettings();
        webSetting.i(true);
        webSetting.h(true);
        webSetting.a(true);
        webSetting.j(u_2.a_2.NARROW_COLUMNS);
        webSetting.p(false);
        webSetting.d(false);
        webSetting.q(true);
        webSetting.o(true);
        webSetting.b(false);
        webSetting.f(true);
        webSetting.f(true);
        webSetting.g(true);
        webSetting.q(false);
        webSetting.k(true);
        webSetting.c(Long.MAX_VALUE);
        webSetting.n(u_2.b_2.ON_DEMAND);
        webSetting.e(2);
        webSetting.l(true);
        webSetting.k(false);
        webSetting.m(0);
    }

    private y_2 client = new y_2() {
        @Override
        public boolean shouldOverrideUrlLoading(w_2 view, String url) {
            view.loadUrl(url);
            return true;
        }
    };
}
