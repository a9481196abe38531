// Stand-in for Tencent X5's com.tencent.smtt.sdk.WebChromeClient (obfuscated name t_2), as android.webkit.WebChromeClient.
package com.tencent.smtt.sdk;

import u3.m_2;

public class t_2 {
    public void onPermissionRequest(m_2 request) {
    }
}
