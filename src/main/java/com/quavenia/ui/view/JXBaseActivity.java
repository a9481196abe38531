package com.quavenia.ui.view;

import android.app.Activity;

/**
 * SDK页面的基类
 */
public class JXBaseActivity extends Activity {
}
