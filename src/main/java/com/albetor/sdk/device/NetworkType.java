/*
 * Labels the device's active network connection. `detect` asks the `ConnectivityManager` from
 * `DnsResolver` for the active network. For mobile data it maps the `TelephonyManager` subtype to
 * a label such as "EDGE", "3G" or "LTE", and wraps the result in a `NetworkType`. `getTypeCode`
 * and `getDisplayName` derive a numeric code and a display name from that label, grouping GPRS,
 * EDGE and CDMA as 2G. `isSameType` compares the raw labels instead.
 */
package com.albetor.sdk.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.albetor.sdk.utils.DnsResolver;

public final class NetworkType {
    /**
     * Codes 0 to 4 returned by `getTypeCode`; the numbering matches the cases in `typeToName`.
     */
    private static int UNKNOWN = 0;
    private static int WIFI = 1;
    private static int NET_2G = 2;
    private static int NET_3G = 3;
    private static int NET_LTE = 4;

    /**
     * The constructor replaces this default with any string it is given. A null label makes
     * `getTypeCode`, `getDisplayName` and `isSameType` throw `NullPointerException`, because they
     * call `equals` on it.
     */
    private String networkType = "Unknown";

    public NetworkType(String networkType) {
        this.networkType = networkType;
    }

    public static NetworkType detect(Context context) {
        NetworkType type;

        ConnectivityManager connectivityManager = DnsResolver.getConnectivityManager(context);
        // With no active network this is null, and an inactive one fails `isConnected`; both fall
        // to the "Unknown" branch.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            switch (info.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
                String _type = "Unknown";
                TelephonyManager telephonyManager = DnsResolver.getTelephonyManager(context);
                // Any subtype not listed below leaves `_type` as "Unknown".
                switch (telephonyManager.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    _type = "CDMA";
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    _type = "EDGE";
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    _type = "GPRS";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    _type = "LTE";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    _type = "3G";
                    break;
                }

                type = new NetworkType(_type);
                break;
            case ConnectivityManager.TYPE_WIFI:
                type = new NetworkType("WIFI");
                break;
            // Connection types other than mobile and Wi-Fi, such as ethernet, are labelled
            // "Unknown".
            default:
                type = new NetworkType("Unknown");
                break;
            }
        } else {
            type = new NetworkType("Unknown");
        }

        return type;
    }

    /**
     * Example: 3 gives "3G". Code 0 and any out-of-range code give "UNKNOWN" in capitals, unlike
     * the "Unknown" label that `detect` stores.
     */
    private static String typeToName(int type) {
        switch (type) {
            case 0: return "UNKNOWN";
            case 1: return "WIFI";
            case 2: return "2G";
            case 3: return "3G";
            case 4: return "LTE";
            default: return "UNKNOWN";
        }
    }

    /**
     * Matching is exact and case-sensitive: "EDGE" gives 2, while "wifi", "Unknown" or any other
     * unlisted label gives 0.
     */
    public final int getTypeCode() {
        if (networkType.equals("WIFI")) {
            return WIFI;
        } else if (networkType.equals("GPRS") || networkType.equals("EDGE") || networkType.equals("CDMA")) {
            return NET_2G;
        } else if (networkType.equals("3G")) {
            return NET_3G;
        } else if (networkType.equals("LTE")) {
            return NET_LTE;
        } else {
            return UNKNOWN;
        }
    }

    /**
     * Only the 2G family is renamed, so "CDMA" shows as "2G", while "LTE" or "Unknown" come back
     * unchanged.
     */
    public final String getDisplayName() {
        String _display = networkType;
        if (networkType.equals("GPRS") || networkType.equals("EDGE") || networkType.equals("CDMA")) {
            _display = "2G";
        }
        return _display;
    }

    /**
     * Compares raw labels, so "GPRS" and "EDGE" are not the same type even though both have code
     * 2; a null argument throws.
     */
    public final boolean isSameType(NetworkType type) {
        return this.getNetworkType2().equals(type.getNetworkType2());
    }

    public final String getNetworkType2() {
        return networkType;
    }
}
