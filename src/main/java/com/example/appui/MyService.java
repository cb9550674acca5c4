/*
 * Started service that makes one connection attempt per start command and reports the outcome.
 * onStartCommand reads the target from MainActivity's static state, either the selected entry of
 * the online PC list or the typed code and password, passes it to App.penetrate and branches on
 * the returned code. On success it shows the ad dialog, records the key, and when App reports no
 * VPN client IP it posts a notification and loops a sound; otherwise it only sets
 * MainActivity.VPN. Failures re-enable the list view and show a message chosen by code, and
 * onDestroy undoes the notification and sound.
 */
package com.example.appui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import app.App;

import com.bumptech.glide.Glide;
import com.example.appui.vpn.Global;

public class MyService extends Service {
    private static final String TAG = "MyService";
    /**
     * One id for both the foreground and the plain notification, so cancel in onDestroy targets
     * whichever was posted.
     */
    private static final int NOTIFICATION_ID = 1000;
    /**
     * Public and static, so it can be read without a service reference; true once a start passes
     * the activity_list check, false after onDestroy.
     */
    public static boolean serviceIsLive = false;
    /**
     * Set by playMusic, released and nulled by stopMusic; null whenever no sound has been started.
     */
    MediaPlayer mediaPlayer;
    private NotificationManager notificationManager;
    PendingIntent pendingIntent;

    public MyService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Intent resultIntent = new Intent(this, MainActivity.class);
        // Android 12 and later reject a PendingIntent without a mutability flag; tapping either
        // notification opens MainActivity through this intent.
        pendingIntent=PendingIntent.getActivity(this,0,resultIntent,PendingIntent.FLAG_IMMUTABLE);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {//启动服务
        // Every later step reads MainActivity's static views, so a null activity_list abandons the
        // attempt; START_STICKY still lets the system recreate the service, which exits here again
        // if the views are missing.
        if (MainActivity.activity_list == null) {
            Log.e(TAG, "MainActivity.activity_list == null");
            return START_STICKY;
        }
        serviceIsLive = true;
        String key;
        String pcname;
        boolean keytype = false;
        int result;
        String pwd = "";
        // In list mode the entry at selectedPCIndex supplies key and name, no password is sent,
        // and a key shorter than 8 characters sets keytype, e.g. a 6-character key gives true, an
        // 8-character key false.
        if (MainActivity.IsPcListMode) {
            key = MainActivity.onlinePClist.get(MainActivity.selectedPCIndex).pcID;
            pcname = MainActivity.onlinePClist.get(MainActivity.selectedPCIndex).pcName;
            if (key.length() < 8) {
                keytype = true;
            }
            pwd = "";
        } else {
            // In code mode the typed code doubles as the display name in notifications and toasts.
            key = MainActivity.con_code.getText().toString();
            pwd = MainActivity.con_pwd.getText().toString();
            pcname = MainActivity.con_code.getText().toString();
        }

        // The return value is narrowed to int; only 1 counts as success, every other value takes
        // the failure branch.
        result = (int) App.penetrate(key, pwd, keytype);
        Log.i(TAG, "run: 正在调用AAR");
        try {
            // onStartCommand runs on the service's main thread, so this pause blocks it for 300
            // ms.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();// 恢复中断标志
        }
        if (result == 1) {
            ad_Dialog();
            MainActivity.mappingrun = key;
            String vpnip = App.getVpnClientIP();
            // An empty VPN client IP selects port-mapping mode with notification and sound; a
            // non-empty IP only sets VPN true, and onDestroy reads that flag to decide whether
            // there is anything to undo.
            if (vpnip.equals("")) {
                MainActivity.VPN = false;
                // From ANDROID_BORDERLINE up, a channel is created and the service goes
                // foreground; below it, a plain notification is posted with
                // notificationManager, which onDestroy uses to cancel it.
                if (Global.ANDROID_VERSION >= Global.ANDROID_BORDERLINE) {
                    // Recreating the same channel id on later starts does not add a second
                    // channel.
                    NotificationChannel channel = new NotificationChannel("natpierce", "natpierce", NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(channel);
                    Notification notification = new NotificationCompat.Builder(this, "natpierce")
                            .setOngoing(true) //设置为常驻
                            .setContentIntent(pendingIntent)
                            .setContentTitle("皎月连一键内网穿透")
                            .setContentText("已连接到主机[" + pcname + "]")
                            .setSmallIcon(R.mipmap.f3)
                            .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher_round))
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory(Notification.CATEGORY_SERVICE).build();
                    // Uses the same id as the older branch; stopForeground(true) in onDestroy
                    // removes this notification.
                    startForeground(NOTIFICATION_ID, notification);
                } else {
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "natpierce")
                            .setContentIntent(pendingIntent)
                            .setContentTitle("皎月连一键内网穿透")
                            .setContentText("已连接到主机[" + pcname + "]")
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher_round))
                            .setSmallIcon(R.mipmap.f3);
                    notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
                }
                Toast.makeText(MyService.this, "连接成功", Toast.LENGTH_SHORT).show();
                // The sound loops until onDestroy calls stopMusic.
                playMusic();
            } else {
                MainActivity.VPN = true;
                Toast.makeText(MyService.this, "连接成功", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Every failure path re-enables the PC list view; the success path leaves it as it is.
            MainActivity.listView.setEnabled(true);
            if (result == -1) {
                // For -1 the reaction depends on the list panel: when visible, a local broadcast
                // carrying the key as pcID goes out through MainActivity's LocalBroadcastManager
                // before the toast; otherwise only a generic toast is shown.
                if (MainActivity.activity_list.getVisibility() == View.VISIBLE) {
                    Intent intentoffline = new Intent("com.example.broadcasttest.LOCAL_PC_OFF_LINE");
                    intentoffline.putExtra("pcID", key);
                    MainActivity.localBroadcastManager.sendBroadcast(intentoffline);
                    Toast.makeText(MyService.this, "主机[" + pcname + "]已离线", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(MyService.this, "识别码不在线或未启动服务", Toast.LENGTH_LONG).show();
                }
            }  else if (result == -21) {
                Toast.makeText(MyService.this, "连接失败：该主机正在作为客户端连接中", Toast.LENGTH_LONG).show();
            }else {
                // Each remaining code maps to one long toast, except -13, which opens the sign-in
                // dialog instead.
                switch (result) {
                    case -5:
                        Toast.makeText(MyService.this, "连接失败：该主机正忙", Toast.LENGTH_LONG).show();
                        break;
                    case -3:
                        Toast.makeText(MyService.this, "连接失败：未能成功建立P2P隧道，请重试", Toast.LENGTH_LONG).show();
                        break;
                    case -4:
                        Toast.makeText(MyService.this, "连接失败：目标主机网络环境不佳", Toast.LENGTH_LONG).show();
                        break;
                    case -7:
                        Toast.makeText(MyService.this, "连接失败：与握手服务器断开连接，请重新登录", Toast.LENGTH_LONG).show();
                        break;
                    case -8:
                        Toast.makeText(MyService.this, "连接被阻断，请关闭两端防火墙后重试", Toast.LENGTH_LONG).show();
                        break;
                    case -9:
                        Toast.makeText(MyService.this, "连接失败：本地网络环境不佳", Toast.LENGTH_LONG).show();
                        break;
                    case -10:
                        Toast.makeText(MyService.this, "连接失败：不支持的网络环境，请尝试更换网络", Toast.LENGTH_LONG).show();
                        break;
                    case -11:
                        Toast.makeText(MyService.this, "连接失败：连接密码错误", Toast.LENGTH_LONG).show();
                        break;
                    case -12:
                        Toast.makeText(MyService.this, "连接失败：服务端连接数量已达上限", Toast.LENGTH_LONG).show();
                        break;
                    case -13:
                        signIn_Dialog();
                        break;
                    case -2:
                        // Same length test as keytype: a 6-character key gets the first message,
                        // an 8-character key the second.
                        if (key.length() < 8) {
                            Toast.makeText(MyService.this, "连接失败：目标主机未开启服务", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(MyService.this, "连接失败：识别码不在线或未开启服务", Toast.LENGTH_LONG).show();
                        }

                        break;
                    default:
                        // Unlisted codes show the prefix followed by the raw number, e.g. -6 ends
                        // the message with -6.
                        Toast.makeText(MyService.this, "连接失败：" + result, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through start commands.
        return null;
    }

    @Override
    public void onDestroy() {//结束服务
        super.onDestroy();
        serviceIsLive = false;
        if (MainActivity.activity_list != null) {
            MainActivity.listView.setEnabled(true);
            if (!MainActivity.VPN) {
                //关闭穿透
                Toast.makeText(MyService.this, "端口映射已断开", Toast.LENGTH_LONG).show();
                stopMusic();
                // Only the older-version branch posts with notificationManager; the newer one's
                // notification goes with stopForeground below.
                if (Global.ANDROID_VERSION < Global.ANDROID_BORDERLINE) {
                    notificationManager.cancel(NOTIFICATION_ID);
                }
            }
        }
        // Runs in every case, removing the foreground notification when the newer branch posted
        // one.
        stopForeground(true);
    }

    @SuppressLint("ResourceAsColor")
    public void playMusic() {
        try {
            Log.i(TAG, "play");
            // Any exception from creating or starting the player is caught and logged, so a
            // playback problem does not abort the start command.
            mediaPlayer = MediaPlayer.create(this, R.raw.v);
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("err", e.getMessage());
        }
    }

    /**
     * Does nothing without a player; otherwise releases it and clears the field, so a second call
     * returns at once.
     */
    private void stopMusic() {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.release();
        mediaPlayer = null;
    }

    private void signIn_Dialog() {
        // Both the inflater and the dialog use the context of MainActivity's con_pwd view, because
        // an AlertDialog needs an activity window rather than the service.
        @SuppressLint("InflateParams") View dialogView = LayoutInflater.from(MainActivity.con_pwd.getContext()).inflate(R.layout.activity_dialog, null);
        new AlertDialog.Builder(MainActivity.con_pwd.getContext())
                .setView(dialogView)
                .setPositiveButton("充值", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.service.example/pc/recharge/index.html"));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // startActivity is called on the service context, which has no task, so
                        // the intent must carry FLAG_ACTIVITY_NEW_TASK.
                        startActivity(i);
                    }
                })
                .setNegativeButton("签到", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.service.example/pc/sign/index.html"));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                })
                .setNeutralButton("关闭", null)
                .show();
    }

    private void ad_Dialog() {
        final String adurl=App.getAdUrl();
        Log.i(TAG,adurl);
        // An empty ad string means no ad, so no dialog is shown.
        if(adurl.equals(""))
            return;
        // Fields are separated by ';': the first is the image loaded by Glide, the second the link
        // opened on tap; limit -1 keeps trailing empties, so "a;" splits into "a" and "".
        final String str[]=adurl.split(";", -1);
        // Reuses AdWindow's layout as the dialog body; only the view with id adimg is wired here.
        @SuppressLint("InflateParams") View dialogView = LayoutInflater.from(this).inflate(R.layout.activity_ad_window, null);
        ImageView imageView=dialogView.findViewById(R.id.adimg);
        // Glide loads the first field asynchronously, so the dialog may show before the image
        // appears.
        Glide.with(MyService.this).load(str[0]).into(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "单击图片");
                // The second field is read only when the image is tapped.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(str[1]));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
            });
        new AlertDialog.Builder(MainActivity.con_pwd.getContext())
                .setView(dialogView)
                .setPositiveButton("关闭", null)
                .show();
    }

}
