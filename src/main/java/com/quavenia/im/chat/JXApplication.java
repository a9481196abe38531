/*
 * Holds one Context for the whole process in an eager singleton; init keeps only the application
 * context, and getContext returns null until init has run.
 */
package com.quavenia.im.chat;

import android.content.Context;

/**
 * 保存应用的 Context（单例），由 JXImManager.init 设置。
 */
public class JXApplication {

    private static final JXApplication instance = new JXApplication();

    private Context context;

    private JXApplication() {
    }

    public static JXApplication getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /** 应用的 Context */
    public Context getContext() {
        return context;
    }
}
