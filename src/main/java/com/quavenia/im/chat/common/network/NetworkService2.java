/*
 * Singleton counterpart of NetworkService that the receiver uses on Android O and later. start()
 * records the active network as the baseline and registers the connectivity receiver once; it
 * tolerates a failure while reading the network. For each broadcast, the receiver stores the new
 * snapshot with setLatestInfo and then calls handleNetworkChange. That method compares the
 * previous and latest snapshots and maps the difference to a NetworkChangeType. It then asks the
 * session to react for every type except a disconnect; no Handler messages are sent from here.
 */
package com.quavenia.im.chat.common.network;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.util.log.JXLog;

import java.util.HashMap;

public class NetworkService2 {

    private HashMap<Handler, Integer> handlers;

    private NetworkState latestInfo;

    private NetworkState lastInfo;

    /**
     * Shared instance that getInstance creates on first use; the receiver and handleNetworkChange
     * both go through it, so they see the same snapshots.
     */
    private static NetworkService2 instance;

    private final String tag = "netservice2";

    private boolean started = false;

    public static NetworkService2 getInstance() {
        // The outer check skips the lock once the instance exists; the inner check keeps two
        // racing first callers from each creating one.
        if (instance == null) {
            synchronized (NetworkService2.class) {
                if (instance == null)
                    instance = new NetworkService2();
            }
        }
        return instance;
    }

    public NetworkService2() {
        this.handlers = new HashMap<>();
    }

    private NetworkChangeReceiver receiver;
    // 处理网络变化事件
    public static void handleNetworkChange() {
        // Reads the singleton's snapshots, so start() and setLatestInfo must have run on it first;
        // the baseline advances before any return, so each call compares consecutive broadcasts.
        NetworkService2 networkService = getInstance();
        NetworkState last = networkService.lastInfo;
        NetworkState cur = networkService.latestInfo;
        networkService.lastInfo = cur;
        // Equal state, type and mobileType mean no change; ssid plays no part.
        if (last.isSameAs(cur)) {
            JXLog.d(JXLog.Module.network, networkService.tag, "changed", "network not changed!");
            return;
        }
        NetworkState.ConnectionState curConn = cur.getState();
        int curType = cur.getType();
        if (1 != curType) {
            JXLog.d(JXLog.Module.network, networkService.tag, "changed", "network changed to not wifi");
        }
        NetworkState.NetworkChangeType event = null;
        // For example, last CONNECTED wifi (type 1) and current CONNECTED mobile (type 0) give
        // WIFI_TO_MOBILE. Mobile to mobile with a different mobileType only logs an error, and
        // other combinations produce no event.
        switch (last.getState()) {
            case DISCONNECTED:
                if (NetworkState.ConnectionState.CONNECTED == curConn) {
                    event = NetworkState.NetworkChangeType.DISCONNECTED_TO_CONNECTED;
                } else {
                    return;
                }
                break;
            case CONNECTED:
                if (NetworkState.ConnectionState.DISCONNECTED == curConn) {
                    event = NetworkState.NetworkChangeType.CONNECTED_TO_DISCONNECTED;
                    break;
                }
                if (NetworkState.ConnectionState.CONNECTED != curConn) {
                    break;
                }
                switch (last.getType()) {
                    case 0:
                        if (1 == curType) {
                            event = NetworkState.NetworkChangeType.MOBILE_TO_WIFI;
                        } else if (0 == curType) {
                            JXLog.e(JXLog.Module.network, networkService.tag, "changed", String.format("network changed MOBILE_TO_MOBILE: \nfrom %s\nto %s", last, cur));
                        }
                        break;
                    case 1:
                        if (0 == curType) {
                            event = NetworkState.NetworkChangeType.WIFI_TO_MOBILE;
                        }
                        break;
                    default:
                        break;
                }
        }
        if (null != event) {
            JXLog.d(JXLog.Module.network, networkService.tag, "switchevt", "network changed event " + event.name());
            switch (event) {
                case CONNECTED_TO_DISCONNECTED:
                    JXLog.d(JXLog.Module.network, networkService.tag, "switchevt", "network connection disconnected");
                    break;
                case MOBILE_TO_WIFI:
                    JXLog.d(JXLog.Module.network, networkService.tag, "switchevt", "network from mobile to wifi");
                    JXEntityFactory.getInstance().getSession().onNetworkChanged();
                    break;
                case WIFI_TO_MOBILE:
                    JXLog.d(JXLog.Module.network, networkService.tag, "switchevt", "network from wifi to mobile");
                    JXEntityFactory.getInstance().getSession().onNetworkChanged();
                    break;
                case WIFI_SSID_CHANGED:
                    JXLog.d(JXLog.Module.network, networkService.tag, "switchevt", "wifi ssid changed");
                    JXEntityFactory.getInstance().getSession().onNetworkChanged();
                    break;
                case DISCONNECTED_TO_CONNECTED:
                    JXLog.d(JXLog.Module.network, networkService.tag, "switchevt", "network connectoin connected");
                    JXEntityFactory.getInstance().getSession().onNetworkChanged();
                    break;
            }
        }
    }

    public final void setLatestInfo(NetworkState networkState) {
        this.latestInfo = networkState;
    }

    public final boolean start(Context context) {
        JXLog.d(JXLog.Module.network, tag, "start", "start network service2");
        if (null == context) {
            context = JXApplication.getInstance().getContext();
        }
        // A failure while reading the active network is logged and swallowed; lastInfo then keeps
        // whatever it held before this call, and registration still goes ahead.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (null == activeNetwork) {
                this.lastInfo = new NetworkState(NetworkState.ConnectionState.DISCONNECTED);
            } else {
                this.lastInfo = new NetworkState(context, activeNetwork);
            }
        } catch (Exception e){
            JXLog.e("NetworkService2 initNetwork error = " + e.toString());
        }

        // Registration happens once per instance; later start() calls only refresh the baseline.
        if (receiver == null) {
            receiver = new NetworkChangeReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            if (null == context) {
                context = JXApplication.getInstance().getContext();
            }
            if (null != context) {
                context.registerReceiver(receiver, filter);
            }
        }
        started = true;
        return true;
    }

}
