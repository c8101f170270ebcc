/*
 * Reads and writes three default-SharedPreferences values: the enabled flag, the proxy address and
 * the port. The proxy is off, the address null and the port 0 until they are set.
 */
package ru.cn.domain;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The UDP-to-HTTP proxy (udpxy) that multicast streams are played through, kept in the default
 * SharedPreferences.
 */
public class UDPProxySettings {
    private final SharedPreferences prefs;

    public UDPProxySettings(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isEnabled() {
        return prefs.getBoolean("udp_proxy_enabled", false);
    }

    public String getAddress() {
        return prefs.getString("udp_proxy_address", null);
    }

    public int getPort() {
        return prefs.getInt("udp_proxy_port", 0);
    }

    /**
     * Each setter saves through apply, which writes to disk in the background; a getter called
     * right after already sees the new value.
     */
    public void setEnabled(boolean enabled) {
        prefs.edit().putBoolean("udp_proxy_enabled", enabled).apply();
    }

    public void setAddress(String address) {
        prefs.edit().putString("udp_proxy_address", address).apply();
    }

    public void setPort(int port) {
        prefs.edit().putInt("udp_proxy_port", port).apply();
    }
}
