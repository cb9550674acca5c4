/*
 * Runs a client tunnel: it sets up an Android TUN interface, then relays raw IP packets between it
 * and a single connected UDP socket to a fixed server, XORing every payload with a shared key in
 * both directions. The calling thread reads the TUN and sends upward, while an inner thread
 * receives datagrams, filters three-byte heartbeat and disconnect markers, and writes the rest
 * back to the TUN. Both loops run while the shared Global.RUNNING flag is true, and either may
 * clear it. On exit, a side whose socket is still connected sends the disconnect packet built by
 * byteConcat(false).
 */
package com.example.appui.vpn;

import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.App;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class VpnThread extends BaseThread {
    private static final String TAG = "VPNThread";
    private static final int NOTIFICATION_ID = 1000;
    private FileInputStream in = null;
    private FileOutputStream out = null;
    private ParcelFileDescriptor tun = null;
    /**
     * Shared by both loops and Disconnect_Vpn; it is assigned only once the tunnel exists, so
     * Disconnect_Vpn must not run before that.
     */
    private DatagramSocket udp = null;


    public VpnThread(MyVpnService service, NotificationManager ntfManager, NotificationCompat.Builder builder) {
        this.vpnService = service;
        this.notificationManager = ntfManager;
        this.notificationBuilder = builder;
    }

    @Override
    public void run() {
        // Loaded first because byteConcat and every relayed packet pass through xor, which reads
        // this key.
        Global.XorKey = App.getXorKey();
        try {
            Log.i(TAG, "start");
            tun = createTunnel();
            // VpnService.Builder.establish returns null when the app is not prepared as a VPN, so
            // the service is stopped instead.
            if (tun != null) {
                //获取输入输出流
                this.in = new FileInputStream(tun.getFileDescriptor());
                // Both streams wrap the same descriptor; closeTun closes them before closing the
                // descriptor itself.
                this.out = new FileOutputStream(tun.getFileDescriptor());
                //创建UDP通道
                this.udp = new DatagramSocket(Global.LOCAL_IPV4_PORT);
                InetSocketAddress socketAddr = new InetSocketAddress(Global.SERVER_IP, Global.SERVER_PORT);
                // Connecting fixes the peer, so packets built without an address still reach the
                // server and receive accepts only its datagrams.
                udp.connect(socketAddr);
                // Keeps this socket's traffic outside the tunnel; otherwise packets to the server
                // would be routed back into the TUN.
                vpnService.protect(udp);
                //超时时间
                udp.setSoTimeout(2000); // 设置超时

                //通知
                if (Global.ANDROID_VERSION >= Global.ANDROID_BORDERLINE) {
                    new NotifyThread(notificationManager, notificationBuilder, vpnService).start();//通知
                }

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        byte[] zeroMarker = new byte[]{0, 0, 0};//心跳包
                        byte[] oneMarker = new byte[]{1, 1, 1};//服务端断开指令
                        int connectCnt = 0;

                        // Built once and reused for the retries after timeouts.
                        DatagramPacket packet = byteConcat(true);//第一次连接指令（参数true）
                        try {
                            udp.send(packet);
                        } catch (IOException e) {
                            Log.e(TAG, "error on udp send:" + e.toString());
                        }

                        while (Global.RUNNING) {
                            try {
                                byte[] msg = new byte[1430];
                                DatagramPacket pkt = new DatagramPacket(msg, msg.length);
                                udp.receive(pkt);

                                int pktsize = pkt.getLength();
                                if (pktsize > 0) {
                                    // Copying just pktsize bytes makes the key index start at zero
                                    // and gives out.write exactly one packet.
                                    byte[] tmp = xor(Arrays.copyOfRange(pkt.getData(), 0, pktsize));
                                    //收到数据后重置超时计数
                                    if (connectCnt != 0) {
                                        connectCnt = 0;
                                    }
                                    // Only three-byte packets are checked; a heartbeat is dropped,
                                    // the disconnect marker clears RUNNING so both loops end, and
                                    // any other payload goes to the TUN.
                                    if (pktsize == 3) {//对心跳包 进行静音
                                        if (Arrays.equals(tmp, zeroMarker)) {
                                            continue;
                                        } else if (Arrays.equals(tmp, oneMarker)) {
                                            Global.RUNNING = false;
                                            App.closeHole();
                                            Log.w(TAG, "被服务端主动断开");
                                            continue;
                                        }
                                    }

                                    out.write(tmp);
                                    Stats.DOWNLOAD_BYTES.addAndGet(pktsize);
                                }
                            } catch (Exception e) {
                                if (e instanceof SocketTimeoutException) {
                                    // Trace from zero: the first three consecutive timeouts only
                                    // count up, counts 3 to 7 resend the handshake (five resends),
                                    // and the ninth timeout, about 18 s of silence, stops the
                                    // tunnel; any received packet resets the count.
                                    if (connectCnt > 2 && connectCnt <= 7) {
                                        try {
                                            udp.send(packet);
                                        } catch (IOException e1) {
                                            Log.e(TAG, "error on udp send:" + e1.toString());
                                        }
                                    } else if (connectCnt > 7) {
                                        Global.RUNNING = false;
                                        App.closeHole();
                                        Log.w(TAG, "超时退出");

                                        // Returns without sending the disconnect packet.
                                        return;
                                    }
                                    connectCnt++;
                                } else {
                                    // Other errors are only logged and the loop keeps receiving.
                                    Log.e(TAG, "udp读取错误:" + e.toString());
                                }
                            }
                        }
                        // Still sends the disconnect packet after a server-ordered stop.
                        if (udp.isConnected()) {//关闭连接
                            Disconnect_Vpn();
                        }
                    }
                }).start();

                byte readBytes[] = new byte[1430];//用于传输转发的包，建议值1430
                while (Global.RUNNING) {
                    try {
                        int n = in.read(readBytes);
                        if (n > 0) {
                            if (udp != null && !udp.isClosed()) {
                                // xor works in place, so copying first keeps readBytes reusable
                                // and trims it to the n bytes read.
                                byte[] sendBytes = xor(Arrays.copyOfRange(readBytes, 0, n));
                                DatagramPacket packet = new DatagramPacket(sendBytes, sendBytes.length);
                                udp.send(packet);
                                // Counts plaintext bytes; xor keeps the length, so this equals the
                                // bytes sent.
                                Stats.UPLOAD_BYTES.addAndGet(n);
                            } else {
                                Log.i(TAG, "client is reconnecting...");
                                TimeUnit.MILLISECONDS.sleep(200); // 延时等约一会
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "error on udp write:" + e.toString());
                    }
                }
                if (udp.isConnected()) {//关闭连接
                    Disconnect_Vpn();
                }
                udp.close();
                Log.i(TAG, "stop");
            } else {
                vpnService.stopVpn();
            }
        } catch (Exception e) {
            Log.e(TAG, "error on VpnThread:" + e.toString());
        } finally {
            // Runs even if setup throws, so the TUN descriptor is released on every path.
            closeTun();
        }
    }


    private ParcelFileDescriptor createTunnel() throws PackageManager.NameNotFoundException {
        // The MTU of 1430 matches both 1430-byte buffers; only the /16 route is sent through the
        // tunnel.
        VpnService.Builder builder = vpnService.new Builder()//创建tun
                .setMtu(1430)//"最大发送单元"
                .addAddress(Global.LOCAL_vpnIP, 24)//vpn地址
                .addRoute(Global.ROUTE, 16)//vpn网络
                .addDnsServer("8.8.8.8") //dns
                .setSession("natpierce")
                .setConfigureIntent(null)
                .allowFamily(OsConstants.AF_INET)
                .allowFamily(OsConstants.AF_INET6);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // setMetered exists only from API 29.
            builder.setMetered(false);    //不按流量计费收费
        }

        return builder.establish();
    }

    /**
     * Each stream is closed in its own try so one failure does not skip the rest.
     */
    private void closeTun() {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (tun != null) {
            try {
                tun.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called from both loops when they stop; it checks isClosed so it does not send on a closed
     * socket.
     */
    public void Disconnect_Vpn() {
        DatagramPacket packet = byteConcat(false);//断开连接指令
        try {
            if (udp.isClosed()) {
                Log.i(TAG, "udp已关闭");
            } else {
                udp.send(packet);
                Log.i(TAG, "发送断开指令");
            }
        } catch (IOException e) {
            Log.e(TAG, "error on udp send:" + e.toString());
        }
    }

    /**
     * Layout is a 12-byte tag, then the TUN address, then the server address; with IPv4 that is 12
     * + 4 + 4 = 20 bytes, matching the fixed packet length below.
     */
    public static DatagramPacket byteConcat(boolean firstConnect) {
        byte[] tunIP = new byte[0];
        byte[] serverIP = new byte[0];
        try {
            tunIP = InetAddress.getByName(Global.LOCAL_vpnIP).getAddress();
            serverIP = InetAddress.getByName(App.getVpnServerIP()).getAddress();
        } catch (UnknownHostException e) {
            // A failed address lookup is rethrown unchecked, so callers get no packet.
            throw new RuntimeException(e);
        }
        byte[] tag;
        if (firstConnect)
            tag = new byte[]{69, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 0};
        else
            tag = new byte[]{69, 0, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0};//断开连接标签
        int length = tag.length + tunIP.length + serverIP.length;

        byte[] bytes = new byte[length];
        System.arraycopy(tag, 0, bytes, 0, tag.length);
        int offset = tag.length;
        System.arraycopy(tunIP, 0, bytes, offset, tunIP.length);
        offset += tunIP.length;
        System.arraycopy(serverIP, 0, bytes, offset, serverIP.length);

        bytes = Arrays.copyOfRange(bytes, 0, length);

        bytes = xor(bytes);
        // No address is set, so sending relies on the socket being connected.
        return new DatagramPacket(bytes, 20);
    }

    /**
     * XORs in place with the key repeated; applying it twice restores the input, so one function
     * both encodes and decodes, and with a 4-byte key index 5 uses key byte 1.
     */
    public static byte[] xor(byte[] input) {
        byte[] keyBytes = Global.XorKey;
        int keyLen = keyBytes.length;

        for (int i = 0; i < input.length; i++) {
            byte key = keyBytes[i % keyLen];
            input[i] = (byte) (input[i] ^ key);
        }

        return input;
    }

}
