/*
 * Activity that registers itself with SysApplication and shows the ad window layout, the same
 * layout MyService inflates for its ad dialog.
 */
package com.example.appui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class AdWindow extends AppCompatActivity {
    static Button adbtn;
    static ImageView imageView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("ad-----------","onCreate");
        SysApplication.getInstance().addActivity(this);//添加到Activity管理类
        setContentView(R.layout.activity_ad_window);
    }

    /**
     * Attaches a click listener that only logs to the static button adbtn, which must already hold
     * a view before this runs.
     */
    private void initEvent(){
        //注册监听器
        adbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("ad-----------","单击按钮");
            }
        });
    }

}
