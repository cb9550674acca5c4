/*
 * Activity that shows the same update layout the login screen inflates into its upgrade dialog.
 */
package com.example.appui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class update extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
    }
}
