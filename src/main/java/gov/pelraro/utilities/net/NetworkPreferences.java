/*
 * Stores a coarse connectivity state in the default shared preferences and checks it against the
 * user's auto-update and network-type settings. updateConnectivityPref reads the live network
 * through ConnectivityManager and saves 0, 1 or 2; canAutoUpdate and onPreferredNetwork read only
 * that saved value, so they reflect the last update call and assume ONLINE before any call.
 */
package gov.pelraro.utilities.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import gov.pelraro.utilities.R;

public class NetworkPreferences {

    /**
     * Key holding one of the NETWORK_STATE_ values below; they are saved as ints, so their numbers
     * must stay stable for states already stored.
     */
    public static final String PREF_KEY_NETWORK_STATE = "gov.pelraro.utilities.net.state";

    public static final int NETWORK_STATE_OFFLINE = 0;

    public static final int NETWORK_STATE_ONLINE = 1;

    public static final int NETWORK_STATE_WIFI = 2;

    /**
     * Needs both the auto-update setting and a network match. The default is parsed with
     * Boolean.parseBoolean, which yields true only for "true" in any letter case.
     */
    public static boolean canAutoUpdate(Context context) {
        Resources res = context.getResources();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String auKey = res.getString(R.string.pref_key_auto_up);
        boolean auDef = Boolean.parseBoolean(res.getString(R.bool.pref_default_auto_up));
        boolean autoUpdate = prefs.getBoolean(auKey, auDef);
        if (!autoUpdate) {
            return false;
        } else {
            return onPreferredNetwork(res, prefs);
        }
    }

    /** @return true if connected to the user selected network type (wifi || all) */
    public static boolean onPreferredNetwork(Context context) {
        Resources res = context.getResources();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return onPreferredNetwork(res, prefs);
    }

    /**
     * Offline gives false. The setting "all" accepts any other state, "wifi" accepts only
     * NETWORK_STATE_WIFI, and any other value gives false; for example "wifi" with saved state 1
     * (ONLINE) gives false.
     */
    private static boolean onPreferredNetwork(Resources res, SharedPreferences prefs) {
        int currentConnectivityState = prefs.getInt(PREF_KEY_NETWORK_STATE,
                NETWORK_STATE_ONLINE);
        if (NETWORK_STATE_OFFLINE == currentConnectivityState) {
            // no connectivity
            return false;
        }
        String ntKey = res.getString(R.string.pref_key_network_type);
        String ntDef = res.getString(R.string.pref_default_network_type);
        String preferredNetworkState = prefs.getString(ntKey, ntDef);
        boolean onPreferredNetwork = false;
        if ("all".equals(preferredNetworkState)) {
            onPreferredNetwork = true;
        } else if ("wifi".equals(preferredNetworkState)) {
            onPreferredNetwork = (NETWORK_STATE_WIFI == currentConnectivityState);
        }
        return onPreferredNetwork;
    }

    public static String getPreferredNetworkKey(Resources res) {
        return res.getString(R.string.pref_key_network_type);
    }

    public static String getAutoUpdateKey(Resources res) {
        return res.getString(R.string.pref_key_auto_up);
    }

    /**
     * Reads the current network state and stores it in the user preferences. Note that this call
     * does not check for the user's preference for background network activity; it simply allows
     * differentiation between online/offline.
     */
    public static void updateConnectivityPref(Context context) {
        // Determine current connectivity state.
        int newConnectivityState = getCurrentConnectivityState(context);

        // Set the setting for future tests.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes the value before returning, so a check made right after this call sees the
        // new state.
        prefs.edit().putInt(PREF_KEY_NETWORK_STATE, newConnectivityState).commit();
    }

    /**
     * @return one of: NETWORK_STATE_OFFLINE NETWORK_STATE_WIFI
     *         NETWORK_STATE_ONLINE
     */
    @SuppressLint("InlinedApi")
    private static int getCurrentConnectivityState(Context context) {

        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Check for unknown or disconnected, on one reading of the active network
        NetworkInfo activeInfo = cm.getActiveNetworkInfo();
        // No active network, or one reported unavailable, counts as offline, and the per-type
        // checks below then can't change the result.
        boolean availOrUnknown = null != activeInfo
                && activeInfo.isAvailable();
        boolean offline = !availOrUnknown;

        // On what networks are we connected?
        int validNetworkTypes[] = new int[] {
                ConnectivityManager.TYPE_WIFI,
                ConnectivityManager.TYPE_WIMAX,
                ConnectivityManager.TYPE_ETHERNET
        };
        boolean isWifiConn = false;
        // WiMAX and Ethernet count as wifi, so a "wifi" setting also allows them. getNetworkInfo
        // can return null for a type the device lacks, hence the null check; the loop stops at the
        // first connected type.
        for (int network : validNetworkTypes) {
            NetworkInfo networkInfo = cm.getNetworkInfo(network);
            if (null != networkInfo && networkInfo.isConnected()) {
                isWifiConn = true;
                break;
            }
        }

        return offline ? NETWORK_STATE_OFFLINE
                : isWifiConn ? NETWORK_STATE_WIFI : NETWORK_STATE_ONLINE;
    }
}
