/*
 * Thread base that carries notification objects and the owning VPN service for subclasses; it adds
 * no behaviour itself.
 */
package com.example.appui.vpn;

import android.app.NotificationManager;

import androidx.core.app.NotificationCompat;

public class BaseThread extends Thread {
    protected NotificationCompat.Builder notificationBuilder;
    protected NotificationManager notificationManager;
    protected MyVpnService vpnService;
}
