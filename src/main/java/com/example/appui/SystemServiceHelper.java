/*
 * Static pass-through fetching a system service by class from a MyVpnService.
 */
package com.example.appui;

import com.example.appui.vpn.MyVpnService;

public final class SystemServiceHelper {
    public static Object getSystemService(MyVpnService s, Class cls) {
        return s.getSystemService(cls);
    }
}
