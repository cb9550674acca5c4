package com.example.appui.vpn;

import android.media.MediaPlayer;

/**
 * Process-wide state shared between the UI, the service and worker threads. Every field is
 * volatile for cross-thread visibility.
 */
public class Global {

    public static volatile MediaPlayer mediaPlayer=null;

    public static volatile boolean RUNNING=false;
    public static volatile boolean IS_CONNECTED=false;
    public static volatile String SERVER_IP;
    public static volatile int SERVER_PORT=0;
    public static volatile int LOCAL_IPV4_PORT=0;

    public static volatile  String ROUTE;
    public static volatile  String LOCAL_vpnIP;
    public static volatile byte[] XorKey=null;

    public static volatile int ANDROID_VERSION =0;

    /**
     * Versions at or above 8 create a notification channel before starting. Lower versions post a
     * plain notification with id 1000 instead.
     */
    public static volatile int ANDROID_BORDERLINE =8;
}
