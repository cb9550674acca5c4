package com.example.appui.vpn;

import android.app.NotificationManager;

import androidx.core.app.NotificationCompat;

/**
 * Keeps the VPN service's notification up while the VPN runs, with the traffic that Stats counts,
 * and takes it away when the VPN stops.
 */
public class NotifyThread extends BaseThread {
    private static final int NOTIFICATION_ID = 1000;

    public NotifyThread(NotificationManager ntfManager, NotificationCompat.Builder builder, MyVpnService service) {
        this.notificationManager = ntfManager;
        this.notificationBuilder = builder;
        this.vpnService = service;
    }

    @Override
    public void run() {
        notificationBuilder.setContentTitle("虚拟局域网已连接");
        // Uses the same id that the loop notifies with, so each update replaces this one
        // notification instead of adding another.
        vpnService.startForeground(NOTIFICATION_ID, notificationBuilder.build());
        // Refreshes about once a second until Global.RUNNING turns false. An interrupt during the
        // sleep also ends the loop.
        while (Global.RUNNING) {
            notificationBuilder.setContentText("本地ip：" + Global.LOCAL_vpnIP
                    + "  上行 " + Stats.UPLOAD_BYTES.get() + "B  下行 " + Stats.DOWNLOAD_BYTES.get() + "B");
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
            try {
                sleep(1000);
            } catch (InterruptedException e) {
                break;
            }
        }
        // Passing true also removes the notification, so notification 1000 is gone once the VPN
        // stops.
        vpnService.stopForeground(true);
    }
}
