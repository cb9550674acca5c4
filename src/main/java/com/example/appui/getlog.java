/*
 * Activity that registers with SysApplication, fills an edit box with the text from App.getInfo()
 * when created, and closes when startService is invoked.
 */
package com.example.appui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.App;

public class getlog extends AppCompatActivity {
    EditText logText;
    Button btnlog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SysApplication.getInstance().addActivity(this);//添加到Activity管理类
        setContentView(R.layout.activity_getlog);
        initView();
        // The text is read once at creation and is not refreshed while the screen stays open.
        logText.setText(App.getInfo());
    }
    private void initView(){
        logText=findViewById(R.id.cmdInfo);
        btnlog=findViewById(R.id.btn_ok_zc);
    }
    /**
     * Only finishes the activity; the View parameter fits an android:onClick binding.
     */
    public void startService(View view) {
        finish();
    }
}
