/*
 * Process-wide byte counters for traffic; AtomicLong lets several threads add to them without
 * locking.
 */
package com.example.appui.vpn;

import java.util.concurrent.atomic.AtomicLong;

public class Stats {
     //下行 上行 统计
    public static volatile AtomicLong DOWNLOAD_BYTES = new AtomicLong(0);
    public static volatile AtomicLong UPLOAD_BYTES = new AtomicLong(0);
    public static volatile AtomicLong TOTAL_BYTES = new AtomicLong(0);
}
