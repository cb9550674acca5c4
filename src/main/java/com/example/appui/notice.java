/*
 * Activity that only shows the notice layout and logs its creation; unlike the other screens, it
 * does not register with SysApplication.
 */
package com.example.appui;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class notice extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        Log.i("notice","-----------");
    }
}
