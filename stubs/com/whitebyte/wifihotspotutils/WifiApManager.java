// Stand-in for the wifihotspotutils WifiApManager helper (never a published artifact), written from
// this app's calls: asks the platform WifiManager, through reflection on its hidden API, whether the
// device's Wi-Fi hotspot (access point) is on.
package com.whitebyte.wifihotspotutils;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

public class WifiApManager {
    private final WifiManager wifiManager;

    public WifiApManager(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** True while the hotspot is on; false when it is off or the platform does not tell. */
    public boolean isWifiApEnabled() {
        if (wifiManager == null) {
            return false;
        }
        try {
            Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
            Object enabled = method.invoke(wifiManager);
            return Boolean.TRUE.equals(enabled);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }
}
