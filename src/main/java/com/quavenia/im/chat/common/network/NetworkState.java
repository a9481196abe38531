/*
 * Snapshot of one network condition that the network services compare to detect changes. It holds
 * a connection state, a type code (0 mobile, 1 wifi, -1 anything else), a mobile generation code
 * filled in only for mobile networks, and an ssid. The Context constructor derives these values
 * from a NetworkInfo and from NetworkTypeResolver. isSameAs decides whether two snapshots differ,
 * and toString turns the codes into readable names for logs. The two enums list the connection
 * states and the kinds of change the services report.
 */
package com.quavenia.im.chat.common.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.quavenia.im.util.log.JXLog;

public final class NetworkState {
    private ConnectionState state;
    private int type;
    private int mobileType;
    private String ssid;

    /**
     * Only the given state is taken; type stays -1 and mobileType 0, so two snapshots built this
     * way with the same state compare equal.
     */
    public NetworkState(ConnectionState state) {
        this.state = ConnectionState.DISCONNECTED;
        this.type = -1;
        this.mobileType = 0;
        this.ssid = "";
        this.state = state;
    }

    public NetworkState(Context context, NetworkInfo info) {
        this.state = ConnectionState.DISCONNECTED;
        this.type = -1;
        this.mobileType = 0;
        this.ssid = "";
        // A non-null info counts as CONNECTED whatever its own NetworkInfo state is, but any type
        // other than mobile or wifi resets it to DISCONNECTED with type -1; a null info stays
        // DISCONNECTED.
        if (info != null) {
            int type = info.getType();
            this.state = ConnectionState.CONNECTED;
            switch (type) {
                case ConnectivityManager.TYPE_MOBILE: {
                    this.type = 0;
                    // Only mobile networks query the telephony generation; wifi keeps mobileType
                    // 0.
                    this.mobileType = NetworkTypeResolver.getMobileType(context);
                    break;
                }
                case ConnectivityManager.TYPE_WIFI: {
                    this.type = 1;
                    break;
                }
                default: {
                    this.type = -1;
                    this.state = ConnectionState.DISCONNECTED;
                    break;
                }
            }
        }
    }

    public final ConnectionState getState() {
        return this.state;
    }

    /**
     * Compares state, type and mobileType only; ssid is ignored, and a null argument counts as
     * different.
     */
    public final boolean isSameAs(NetworkState networkState) {
        if (networkState == null) {
            return false;
        }
        if (this.state != networkState.state) {
            return false;
        }
        if (this.type != networkState.type) {
            return false;
        }
        if (this.mobileType != networkState.mobileType) {
            return false;
        }
        return true;
    }

    public final int getType() {
        return this.type;
    }

    public final String toString() {
        StringBuffer sb = new StringBuffer("Network{");
        sb.append("state=").append(this.state.name());
        sb.append(",type=");
        switch (this.type) {
            case 0: {
                sb.append("Mobile");
                break;
            }
            case 1: {
                sb.append("Wifi");
                break;
            }
            default: {
                sb.append("Unknow");
                break;
            }
        }

        sb.append(",mobileType=");
        // Codes come from NetworkTypeResolver: 1, 6 and 13 get names, while 0 from its failure
        // path prints Unknow.
        switch (this.mobileType) {
            case 1: {
                sb.append("GPRS");
                break;
            }
            case 6: {
                sb.append("HSPA");
                break;
            }
            case 13: {
                sb.append("LTE");
                break;
            }
            default: {
                sb.append("Unknow");
            }
        }
        sb.append(",ssid=").append(this.ssid).append('}');
        return sb.toString();
    }

    public enum ConnectionState {
        CONNECTED,
        DISCONNECTED;

        public static ConnectionState[] cloneValues() {
            return values().clone();
        }
    }

    public enum NetworkChangeType {
        DISCONNECTED_TO_CONNECTED,
        CONNECTED_TO_DISCONNECTED,
        MOBILE_TO_WIFI,
        WIFI_TO_MOBILE,
        WIFI_SSID_CHANGED;

        public static NetworkChangeType[] cloneValues() {
            return values().clone();
        }
    }

    public static final class NetworkTypeResolver {
        public static int getMobileType(Context context) {
            TelephonyManager telephonyManager;
            try {
                telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                // Groups telephony network types into three codes: GPRS, EDGE and CDMA give 1, the
                // listed 3G types give 6, and every other value falls through to 13.
                switch (telephonyManager.getNetworkType()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA: {
                        return 1;
                    }
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA: {
                        return 6;
                    }
                    default: {
                        return 13;
                    }
                }
            } catch (Exception e) {
                JXLog.e("network is catch " + e.toString() + " retrun type = UNKNOWN");
                return 0;
            }
        }
    }
}
