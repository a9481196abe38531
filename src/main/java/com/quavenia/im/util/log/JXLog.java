/*
 * Static logging facade in which every public overload passes its arguments to one private log
 * method, which filters by level, builds the tag and text, and writes through android.util.Log.
 * The module-less overloads pass null for module, tag and method, so their lines go under the
 * fixed tag "JXLog" with no method prefix. The only shared state is the volatile debug switch,
 * which setDebug changes for all callers at once.
 */
package com.quavenia.im.util.log;

import android.util.Log;

/**
 * SDK日志：包装 android.util.Log，tag 为 "JX." + 模块名，方法名作前缀。
 * 所有方法都接受 null，且从不抛出异常。
 */
public final class JXLog {

    /** 日志模块 */
    public enum Module {
        chatroom, config, contact, conversation, groupchat, mcs, message, network
    }

    private static final String TAG = "JXLog";

    /** 为 false 时不输出调试和信息级别的日志 */
    private static volatile boolean debug = true;

    private JXLog() {
    }

    public static void d(Module module, String tag, String method, String msg) {
        log(Log.DEBUG, module, tag, method, msg, null);
    }

    public static void i(Module module, String tag, String method, String msg) {
        log(Log.INFO, module, tag, method, msg, null);
    }

    public static void w(Module module, String tag, String method, String msg) {
        log(Log.WARN, module, tag, method, msg, null);
    }

    public static void e(Module module, String tag, String method, String msg) {
        log(Log.ERROR, module, tag, method, msg, null);
    }

    public static void e(Module module, String tag, String method, String msg, Throwable tr) {
        log(Log.ERROR, module, tag, method, msg, tr);
    }

    public static void d(String msg) {
        log(Log.DEBUG, null, null, null, msg, null);
    }

    public static void i(String msg) {
        log(Log.INFO, null, null, null, msg, null);
    }

    public static void w(String msg) {
        log(Log.WARN, null, null, null, msg, null);
    }

    public static void e(String msg) {
        log(Log.ERROR, null, null, null, msg, null);
    }

    public static void e(String msg, Throwable tr) {
        log(Log.ERROR, null, null, null, msg, tr);
    }

    public static void setDebug(boolean debug) {
        JXLog.debug = debug;
    }

    private static void log(int priority, Module module, String tag, String method, String msg, Throwable tr) {
        // Log.WARN and Log.ERROR have higher priority constants than DEBUG and INFO, so with debug
        // off only warnings and errors get through.
        if (!debug && priority < Log.WARN) {
            return;
        }
        try {
            // With module message and tag "Chat" the tag is "JX.message.Chat"; with a null module
            // the tag argument is ignored and "JXLog" is used.
            String logTag = module == null ? TAG : "JX." + module.name() + (tag == null ? "" : "." + tag);
            // Method "send" and msg "hi" give "[send] hi"; a null msg is concatenated as the text
            // "null".
            String text = (method == null ? "" : "[" + method + "] ") + msg;
            if (tr != null) {
                text = text + "\n" + Log.getStackTraceString(tr);
            }
            // Log.println takes the priority as a parameter, so the one call serves all four
            // levels.
            Log.println(priority, logTag, text);
        } catch (Throwable ignored) {
            // 日志从不抛出异常
        }
    }
}
