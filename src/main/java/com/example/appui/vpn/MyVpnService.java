/*
 * VPN service driven by "connect" and "disconnect" start actions: connect starts a VpnThread and
 * loops a sound through the shared Global.mediaPlayer, while disconnect, a revoked VPN permission
 * or airplane mode turning on all go through stopVpn. Global.RUNNING and Global.IS_CONNECTED are
 * the state it shares with the worker thread; startVpn sets RUNNING before starting the thread,
 * and resetGlobalVar clears both. The notification path depends on Global.ANDROID_VERSION compared
 * with Global.ANDROID_BORDERLINE, and a version left at its default of 0 selects the older path.
 */
package com.example.appui.vpn;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.VpnService;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.example.appui.MainActivity;
import com.example.appui.R;

import java.util.concurrent.TimeUnit;

public class MyVpnService extends VpnService  {

    private String TAG ="MyVpnService";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private PendingIntent pendingIntent;

    @Override
    public void onCreate() {
        // FLAG_IMMUTABLE is required for PendingIntents on recent releases; tapping either kind of
        // notification opens MainActivity.
        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),  PendingIntent.FLAG_IMMUTABLE);
        notificationManager = getSystemService(NotificationManager.class);
        // filter and the receiver are field initializers, which run before onCreate, so both exist
        // here; the receiver is removed in onDestroy.
        registerReceiver(airplaneModeOnReceiver, filter);
    }
    private final IntentFilter filter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
    private final BroadcastReceiver airplaneModeOnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) return;
            // The broadcast also arrives when airplane mode turns off; only the on state, read
            // from the global setting, stops the VPN.
            if (Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0)
                stopVpn();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system restarting the service after a START_STICKY return;
        // this returns without reconnecting.
        if (intent == null) return START_NOT_STICKY;
        String action = intent.getAction();
        switch (action) {
            case "connect":
                // NotificationChannel exists only from API 26. Global.ANDROID_VERSION is the major
                // release number set by login, and 8 maps to API 26.
                if(Global.ANDROID_VERSION >=Global.ANDROID_BORDERLINE ) {
                    createNotification();
                }
                startVpn();
                // START_STICKY asks the system to recreate the service if it is killed while
                // connected.
                return START_STICKY;
            case "disconnect":
                stopVpn();
                return START_NOT_STICKY;
        }
        // Any other action does nothing.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        super.unregisterReceiver(airplaneModeOnReceiver);
    }

    private void createNotification() {
        // Creating a channel with an id that already exists has no effect, so repeated connects
        // reuse it; the builder is kept for VpnThread, and below release 8 it stays null when
        // passed on.
        NotificationChannel channel = new NotificationChannel("natpierce", "natpierce", NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(channel);
        notificationBuilder = new NotificationCompat.Builder(this, channel.getId())
                .setSmallIcon(R.mipmap.f3)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round))
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .setShowWhen(false)
                .setOnlyAlertOnce(true);
    }



    public   void startVpn() {
        try {
            // A running VPN is stopped first, without stopping this service, with a 3-second pause
            // so the old thread can see RUNNING become false. This blocks the calling thread,
            // which is the main thread in onStartCommand.
            if(Global.RUNNING){
                resetGlobalVar();
                stopMusic();
                TimeUnit.SECONDS.sleep(3);
            }
            // Set before the thread starts, so the new thread sees RUNNING as true from the moment
            // it runs.
            Global.RUNNING=true;
            VpnThread vpnThread = new VpnThread(MyVpnService.this,notificationManager,notificationBuilder);
            vpnThread.start();
            Log.i("natpierce", "VPN started");
        } catch (Exception e) {
            Log.e("natpierce", "error on startVPN:" + e.toString());
        }
        // Outside the try, so it runs whether or not the thread started.
        playMusic();

        if(Global.ANDROID_VERSION < Global.ANDROID_BORDERLINE ) {
            NotificationCompat.Builder notification =
                    new NotificationCompat.Builder(this, "natpierce")
                            .setContentIntent(pendingIntent)
                            .setContentTitle("皎月连一键内网穿透")
                            .setContentText("已连接到主机10.6.22.1")
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round))
                            .setSmallIcon(R.mipmap.f3);
            // The fixed id 1000 lets stopVpn cancel exactly this notification.
            notificationManager.notify(1000, notification.build());
        }
    }
    public void stopVpn() {
        // Clearing RUNNING first lets the worker thread wind down; stopSelf then ends the service,
        // whose onDestroy unregisters the airplane-mode receiver.
        resetGlobalVar();
        stopSelf();
        stopMusic();

        if(Global.ANDROID_VERSION < Global.ANDROID_BORDERLINE )
            notificationManager.cancel(1000);
        Log.i("natpierce", "VPN stopped");
    }

    private void resetGlobalVar(){
        Global.IS_CONNECTED=false;
        Global.RUNNING=false;
    }

    private void playMusic(){
        Log.i(TAG,"play");
        try {
            // create returns null on failure, so the following calls would throw and end in the
            // catch, leaving the VPN running without sound.
            Global.mediaPlayer = MediaPlayer.create(this, R.raw.v);
            Global.mediaPlayer.setLooping(true);// true 为循环播放
            Global.mediaPlayer.start();
        }catch (Exception e){
            e.printStackTrace();
            Log.e("playMusic err",e.getMessage());
        }
    }
    private  void stopMusic(){
        // The player is set to null after release, so repeated stops, such as onRevoke followed by
        // disconnect, do nothing.
        if (Global.mediaPlayer == null) return;
        Global.mediaPlayer.release(); // 释放资源
        Global.mediaPlayer = null;
    }

    @Override
    public void onRevoke() {
        stopVpn();
    }
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns VpnService's binder, which the framework uses for its own binding action.
        return super.onBind(intent);
    }




}
