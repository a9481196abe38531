/*
 * Reacts to connectivity broadcasts: it tells ConversationStore whether the active network is
 * connected and wraps the network in a NetworkState snapshot. On Android O and later the snapshot
 * goes to NetworkService2; on older releases it goes to the NetworkService held by JXCoreService.
 */
package com.quavenia.im.chat.common.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.quavenia.im.chat.JXCoreService;
import com.quavenia.im.chat.manager.ConversationStore;

final class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
            // A null active network counts as disconnected here, and only the reported CONNECTED
            // state counts as connected.
            if (activeInfo != null && NetworkInfo.State.CONNECTED == activeInfo.getState()) {
                ConversationStore.getInstance().onNetworkConnected();
            } else {
                ConversationStore.getInstance().onNetworkDisconnected();
            }
            NetworkState networkState = new NetworkState(context, activeInfo);
            // Each snapshot reaches only one service; the early return keeps the older service
            // from also being updated and its handlers notified.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NetworkService2.getInstance().setLatestInfo(networkState);
                NetworkService2.handleNetworkChange();
                return;
            }
            JXCoreService.getNetworkService().setLatestInfo(networkState);
            JXCoreService.getNetworkService().notifyHandlers();
        }
    }
}
