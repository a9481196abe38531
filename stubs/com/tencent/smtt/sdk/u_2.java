// Stand-in for Tencent X5's com.tencent.smtt.sdk.WebSettings (obfuscated name u_2), handing on to android.webkit.WebSettings.
package com.tencent.smtt.sdk;

import android.webkit.WebSettings;

public class u_2 {
    /** WebSettings.LayoutAlgorithm */
    public enum a_2 {
        NARROW_COLUMNS
    }

    /** WebSettings.PluginState */
    public enum b_2 {
        ON_DEMAND
    }

    private final WebSettings settings;

    u_2(WebSettings settings) {
        this.settings = settings;
    }

    /** setAllowFileAccess */
    public void a(boolean b) {
        settings.setAllowFileAccess(b);
    }

    /** setAppCacheEnabled: gone from android.webkit since API 33 */
    public void b(boolean b) {
    }

    /** setAppCacheMaxSize: gone from android.webkit since API 33 */
    public void c(long size) {
    }

    /** setBuiltInZoomControls */
    public void d(boolean b) {
        settings.setBuiltInZoomControls(b);
    }

    /** setCacheMode */
    public void e(int mode) {
        settings.setCacheMode(mode);
    }

    /** setDomStorageEnabled */
    public void f(boolean b) {
        settings.setDomStorageEnabled(b);
    }

    /** setGeolocationEnabled */
    public void g(boolean b) {
        settings.setGeolocationEnabled(b);
    }

    /** setJavaScriptCanOpenWindowsAutomatically */
    public void h(boolean b) {
        settings.setJavaScriptCanOpenWindowsAutomatically(b);
    }

    /** setJavaScriptEnabled */
    public void i(boolean b) {
        settings.setJavaScriptEnabled(b);
    }

    /** setLayoutAlgorithm */
    public void j(a_2 algorithm) {
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.valueOf(algorithm.name()));
    }

    /** setLoadWithOverviewMode */
    public void k(boolean b) {
        settings.setLoadWithOverviewMode(b);
    }

    /** setLoadsImagesAutomatically */
    public void l(boolean b) {
        settings.setLoadsImagesAutomatically(b);
    }

    /** setMixedContentMode */
    public void m(int mode) {
        settings.setMixedContentMode(mode);
    }

    /** setPluginState: plugins are gone from android.webkit */
    public void n(b_2 state) {
    }

    /** setSupportMultipleWindows */
    public void o(boolean b) {
        settings.setSupportMultipleWindows(b);
    }

    /** setSupportZoom */
    public void p(boolean b) {
        settings.setSupportZoom(b);
    }

    /** setUseWideViewPort */
    public void q(boolean b) {
        settings.setUseWideViewPort(b);
    }
}
