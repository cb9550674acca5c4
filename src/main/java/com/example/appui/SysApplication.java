/*
 * Keeps one lazily created, lock-guarded instance holding the activities that add themselves, so
 * that exit can finish each of them.
 */
package com.example.appui;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the screens that register themselves, so that exit closes them all.
 */
public class SysApplication {
    private static SysApplication instance;
    private final List<Activity> activities = new ArrayList<>();

    public static synchronized SysApplication getInstance() {
        if (instance == null)
            instance = new SysApplication();
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void exit() {
        for (Activity activity : activities)
            activity.finish();
        // Emptying the list afterwards means a second exit finishes none of them again.
        activities.clear();
    }
}
