/*
 * Tracks network snapshots for the pre-O path and tells the chat session when the connection
 * really changes. start() records the active network as the baseline and registers the
 * connectivity receiver once. After that, the receiver stores each new snapshot through
 * setLatestInfo and calls notifyHandlers. handleNetworkChange compares the previous and latest
 * snapshots and turns the difference into a NetworkChangeType. For every type except a disconnect
 * it calls the session's onNetworkChanged. stop() unregisters the receiver and clears the started
 * flag.
 */
package com.quavenia.im.chat.common.network;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.chat.JXCoreService;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.util.log.JXLog;

import java.util.HashMap;
import java.util.Iterator;

public final class NetworkService {
    private final String tag = "netservice";
    /**
     * Maps each listening Handler to the what code of its Message; addListener always stores 1,
     * and adding the same handler twice keeps a single entry.
     */
    private HashMap<Handler, Integer> handlers;
    private NetworkChangeReceiver receiver;
    private NetworkState latestInfo;
    /**
     * Baseline for handleNetworkChange; start() sets it from the active network, and every
     * handleNetworkChange call replaces it with latestInfo.
     */
    private NetworkState lastInfo;
    private boolean started = false;

    public NetworkService() {
        this.handlers = new HashMap<>();
    }

    public static void handleNetworkChange() {
        // Works on the instance held by JXCoreService, so that instance needs start() and
        // setLatestInfo to have run first.
        NetworkService networkService = JXCoreService.getNetworkService();
        NetworkState lastInfo = networkService.lastInfo;
        NetworkState latestInfo = networkService.latestInfo;
        // The baseline advances before any early return, so the next call compares against this
        // snapshot even when nothing changed.
        networkService.lastInfo = latestInfo;
        // mobileType counts in the comparison, e.g. mobile moving from code 6 to 13 differs and
        // reaches the MOBILE_TO_MOBILE log below; two disconnected snapshots both hold type -1 and
        // mobileType 0, so they match and return here.
        if (lastInfo.isSameAs(latestInfo)) {
            JXLog.d(JXLog.Module.network, "netservice", "changed", "network not changed!");
            return;
        }
        NetworkState.ConnectionState connectionState = latestInfo.getState();
        int latestType = latestInfo.getType();
        if (1 != latestType) {
            JXLog.d(JXLog.Module.network, "netservice", "changed", "network changed to not wifi");
        }
        NetworkState.NetworkChangeType networkChangeType = null;
        // Classifies by previous state, then by the previous and current type codes (0 mobile, 1
        // wifi); any other combination leaves networkChangeType null and nothing is reported.
        switch (lastInfo.getState()) {
            case DISCONNECTED:
                if (NetworkState.ConnectionState.CONNECTED == connectionState) {
                    networkChangeType = NetworkState.NetworkChangeType.DISCONNECTED_TO_CONNECTED;
                    break;
                } else {
                    return;
                }
            case CONNECTED:
                if (NetworkState.ConnectionState.DISCONNECTED == connectionState) {
                    networkChangeType = NetworkState.NetworkChangeType.CONNECTED_TO_DISCONNECTED;
                    break;
                }
                if (NetworkState.ConnectionState.CONNECTED != connectionState) {
                    break;
                }
                switch (lastInfo.getType()) {
                    case 0:
                        if (1 == latestType) {
                            networkChangeType = NetworkState.NetworkChangeType.MOBILE_TO_WIFI;
                        } else if (0 == latestType) {
                            JXLog.e(JXLog.Module.network, "netservice", "changed", String.format("network changed MOBILE_TO_MOBILE: \nfrom %s\nto %s", lastInfo, latestInfo));
                        }
                        break;
                    case 1:
                        if (0 == latestType) {
                            networkChangeType = NetworkState.NetworkChangeType.WIFI_TO_MOBILE;
                        }
                        break;
                }
        }
        if (null != networkChangeType) {
            JXLog.d(JXLog.Module.network, "netservice", "switchevt", "network changed event " + networkChangeType.name());
            // A disconnect is only logged; every other event makes the session react through
            // onNetworkChanged.
            switch (networkChangeType) {
                case CONNECTED_TO_DISCONNECTED:
                    JXLog.d(JXLog.Module.network, "netservice", "switchevt", "network connection disconnected");
                    break;
                case MOBILE_TO_WIFI:
                    JXLog.d(JXLog.Module.network, "netservice", "switchevt", "network from mobile to wifi");
                    JXEntityFactory.getInstance().getSession().onNetworkChanged();
                    break;
                case WIFI_TO_MOBILE:
                    JXLog.d(JXLog.Module.network, "netservice", "switchevt", "network from wifi to mobile");
                    JXEntityFactory.getInstance().getSession().onNetworkChanged();
                    break;
                case WIFI_SSID_CHANGED:
                    JXLog.d(JXLog.Module.network, "netservice", "switchevt", "wifi ssid changed");
                    JXEntityFactory.getInstance().getSession().onNetworkChanged();
                    break;
                case DISCONNECTED_TO_CONNECTED:
                    JXLog.d(JXLog.Module.network, "netservice", "switchevt", "network connectoin connected");
                    JXEntityFactory.getInstance().getSession().onNetworkChanged();
                    break;
                default:
            }
        }
    }

    public final void notifyHandlers() {
        Message message;
        Iterator<Handler> iterator = this.handlers.keySet().iterator();
        while (iterator.hasNext()) {
            Handler handler = iterator.next();
            // Message.obtain targets the message at its handler with what taken from the map, and
            // sendMessage queues it on that handler; the message carries no NetworkState.
            message = Message.obtain(handler, this.handlers.get(handler));
            handler.sendMessage(message);
        }
    }

    public final void addListener(Handler handler) {
        this.handlers.put(handler, 1);
    }

    public final void setLatestInfo(NetworkState latestInfo) {
        this.latestInfo = latestInfo;
    }

    /**
     * 初始化网络监听
     */
    public final boolean start(Context context) {
        ConnectivityManager connectivityManager;
        IntentFilter intentFilter;
        if (context == null) {
            context = JXApplication.getInstance().getContext();
        }
        connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network becomes a DISCONNECTED baseline; otherwise NetworkState derives
        // state and type from the NetworkInfo. Calling start again refreshes this baseline.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            this.lastInfo = new NetworkState(NetworkState.ConnectionState.DISCONNECTED);
        } else {
            this.lastInfo = new NetworkState(context, networkInfo);
        }
        // The receiver is created and registered only once; a repeated start() keeps the existing
        // registration.
        if (this.receiver == null) {
            this.receiver = new NetworkChangeReceiver();
            intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            if (context == null) {
                context = JXApplication.getInstance().getContext();
            }
            if (context != null) {
                context.registerReceiver(this.receiver, intentFilter);
            }
        }
        this.started = true;
        return true;
    }

    public final void removeListener(Handler handler) {
        this.handlers.remove(handler);
    }

    /**
     * Without a context, the application's context unregisters the receiver, as in start().
     * Returns false if start() never ran.
     */
    public final boolean stop(Context context) {
        if (!this.started) {
            JXLog.w(JXLog.Module.network, "netservice", "stop", "network did not started successfully.");
            return false;
        }
        if (this.receiver != null) {
            if (context == null) {
                context = JXApplication.getInstance().getContext();
            }
            if (context != null) {
                // The receiver is unregistered and the field cleared, so a later start() registers
                // a fresh one; resetting started makes a second stop() return false.
                context.unregisterReceiver(this.receiver);
            }
            this.receiver = null;
        }
        this.started = false;
        return true;
    }
}
