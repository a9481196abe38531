/*
 * An Android service that watches connectivity while it lives and cannot be bound. onCreate picks
 * the watcher by API level: from 26 it starts the NetworkService2 singleton; below 26 it registers
 * its main-thread handler with the static NetworkService and starts it. onDestroy undoes only the
 * below-26 path, removing the handler before stopping. The NetworkService is static, so it
 * outlives any one service instance; adding and removing the same handler keeps one registration
 * per instance.
 */
package com.quavenia.im.chat;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.quavenia.im.chat.common.network.NetworkService;
import com.quavenia.im.chat.common.network.NetworkService2;
import com.quavenia.im.util.log.JXLog;

/**
 * SDK 的核心服务，由 JXImManager.init 启动。它启动网络监听：API 26 以下用 NetworkService
 * （其 handler 收到消息后调用 handleNetworkChange），API 26 起用 NetworkService2。
 */
public class JXCoreService extends Service {

    private static final NetworkService networkService = new NetworkService();

    /**
     * Bound to the main looper, so handleNetworkChange runs on the UI thread whatever thread sends
     * the message; messages whose what is not 1 are ignored.
     */
    private final Handler networkHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                NetworkService.handleNetworkChange();
            }
        }
    };

    /** 网络监听服务，从不为 null */
    public static NetworkService getNetworkService() {
        return networkService;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        JXLog.d(JXLog.Module.network, "JXCoreService", "onCreate", "start network watch, sdk=" + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= 26) {
            NetworkService2.getInstance().start(getApplicationContext());
        } else {
            networkService.addListener(networkHandler);
            networkService.start(getApplicationContext());
        }
    }

    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT < 26) {
            networkService.removeListener(networkHandler);
            networkService.stop(getApplicationContext());
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can be started but not bound.
        return null;
    }
}
