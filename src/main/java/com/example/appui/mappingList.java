/*
 * Activity that registers itself with SysApplication, so a later exit call can close it, and then
 * shows the mapping-list layout.
 */
package com.example.appui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class mappingList extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SysApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_mapping_list);
    }
}
