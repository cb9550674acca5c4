/*
 * Login screen: it restores saved credentials into the form, validates input when login is
 * pressed, runs the native login call on a worker thread and reports the numeric result back
 * through a main-looper Handler. On a nonnegative result, ulogin stores the returned per-user id,
 * optionally saves the credentials and opens MainActivity. Negative codes become a toast through
 * resMessage, except -7, which shows the update dialog. Saved values live in the private "config"
 * preferences and are read and written only through getIni and setIni. onCreate also puts the
 * major Android release into Global.ANDROID_VERSION, which the VPN service later reads to choose
 * its notification style.
 */
package com.example.appui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.App;

import com.example.appui.vpn.Global;

public class login extends AppCompatActivity {
    String TAG="login";
    TextView  homepage,version;
    EditText mEtUserName,mEtPassWord;
    Button btnLogin;
    Switch sw;
    TextView tips;
    private GLSurfaceView mGLView;
    /**
     * Device description sent to App.login, built in onCreate; for example, brand X on release 12
     * gives "X Android12".
     */
    String pcname;
    Handler handler;
    /**
     * Static, so the last name survives recreation of the activity; it is loaded from preferences
     * in onCreate and overwritten on each login press.
     */
    static String uname  ;
    /**
     * Set to true after a successful login; nothing in this class resets it.
     */
    static boolean logined;
    /**
     * Filled from the second '|'-separated field of App.getMyPCID() after a successful login and
     * passed to showVersion when the code is -7.
     */
    static String newVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG,"onCreate----------------");
        SysApplication.getInstance().addActivity(this);

        setContentView(R.layout.activity_login);

        String ver = Build.VERSION.RELEASE; //取得android版本
        String brand = Build.BRAND;
        pcname= brand + " " + "Android" + ver;

        initView();
        version.setText("v"+ App.getVersion());
        initEvent();
        //接收处理线程消息
        handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                if( msg.what<0){
                    if(msg.what==-7)
                        showVersion(newVersion);
                    else {
                        String str = resMessage(msg.what);
                        Toast.makeText(login.this, str, Toast.LENGTH_SHORT).show();
                    }
                }
                //关闭对话框
                progressDialog.dismiss();
            }
        };

        // getIni returns "" for a missing key, so on a first run the fields are empty and the
        // switch is off; a non-empty saved name means credentials were remembered, so the switch
        // is turned on.
        uname=getIni("uname");
        mEtUserName.setText(uname);
        mEtPassWord.setText(getIni("pwd"));
        if(uname.equals(""))
            sw.setChecked(false);
        else sw.setChecked(true);

        // Takes the digits before the first dot as the major release: "8.1.0" stops at index 1 and
        // yields 8, while "12" has no dot, so i reaches the length and the whole string gives 12.
        int i=0;
        for(;i< ver.length();i++)
            if(ver.charAt(i)=='.')
                break;
        // A leading dot would leave i at 0, so the whole string is used instead of an empty
        // substring.
        if(i<1) i= ver.length();
        Global.ANDROID_VERSION= Integer.parseInt(ver.substring(0,i));
        // Above release 11, a notice asks the user to allow background running in the system
        // settings.
        if(Global.ANDROID_VERSION>11) {
            tips.setText("当前系统版本为安卓"+ ver+ "\n请手动在设置中允许皎月连后台运行\n否则会引发断线问题");
            tips.setVisibility(View.VISIBLE);
        }
        Log.i(TAG,"onCreate----------------1");
    }

    private void initView() {
        mEtUserName = findViewById(R.id.et_name);
        mEtPassWord = findViewById(R.id.et_password);
        btnLogin=findViewById(R.id.btnLogin) ;
        sw= findViewById(R.id.s_v);
        tips=findViewById(R.id.Tips) ;
        version=findViewById(R.id.text_version);
        homepage=findViewById(R.id.homepage);
    }
    /**
     * Created on the main thread just before the worker starts and dismissed by the handler for
     * every result, so it must be assigned before any message can arrive.
     */
    ProgressDialog progressDialog = null;
    private void initEvent() {
        homepage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent= new Intent(Intent.ACTION_VIEW,  Uri.parse("https://www.vendor.example")   );
                startActivity(intent);
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uname=mEtUserName.getText().toString();
                String pwd = mEtPassWord.getText().toString();
                if(uname.equals("")){
                    Toast.makeText(login.this, "请输入手机号或邮箱", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(pwd.equals("")){
                    Toast.makeText(login.this, "请输入密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(!(uname.matches("^\\d{11}$")|| (uname.contains("@") && uname.contains("."))  )){
                    Toast.makeText(login.this,"手机号码或邮箱地址格式错误", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Not cancelable, so the user can't close it and press login again while the
                // worker runs.
                progressDialog = ProgressDialog.show(login.this, "正在登录", "请稍后...", true, false);
                // App.login blocks, so it runs off the main thread, and its result code is posted
                // to handler as the message's what value.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // An interruption only prints the stack trace, and the login still
                            // goes ahead.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        int x=ulogin();
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        handler.sendEmptyMessage(x);
                    }
                }).start();
             }
        });


        // Unchecking wipes the remembered name and password at once; checking stores nothing until
        // the next successful login.
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b == false) {
                    setIni("uname", "");
                    setIni("pwd", "");
                }
            }
        });
    }

    /**
     * Reads the fields again and passes the id stored under the key user + "pcid", which is "" for
     * a user who has never logged in on this device; a cast result of 0 or above counts as
     * success.
     */
    int   ulogin(){
        String u=mEtUserName.getText().toString();
        String p= mEtPassWord.getText().toString();
        int result = (int)App.login(u,p,getIni(u+"pcid"),pcname);
        if(result>=0) {
            String ids = App.getMyPCID();
            // The id string has the form id|version; limit -1 keeps trailing empty fields, so
            // "abc|" gives ["abc", ""].
            String idss[]= ids.split("\\|",-1);
            ids=idss[0];
            newVersion=idss[1];
            // Keyed by user name, so different accounts on one device keep separate ids.
            setIni(u+"pcid",ids);
            if (sw.isChecked()) {
                setIni("uname", u);
                setIni("pwd", p);
            }
            logined=true;
            // MainActivity is started here on the worker thread, which is why the handler does
            // nothing more for nonnegative codes.
            startActivity(new Intent(login.this, MainActivity.class));
        }
       return  result;
    }

    /**
     * Maps negative login codes to user-facing text; a code not listed, such as -8, shows as the
     * unknown-error text followed by the number.
     */
    public String resMessage(int n){
        String str;
        switch (n){
            case -1:
                str="账号码或密码错误";
                break;
            case -2:
                str="服务器主动断开连接";
                break;
            case -3:
                str="与服务器连接失败";
                break;
            case -4:
                str="重复登录";
                break;
            case -5:
                str="登录超时 -5";
                break;
            case -6:
                str="服务已到期，请充值";
                break;
            case -7:
                str="应用版本过低，请至官网下载最新版本";
                break;
            case -10:
                str="登录超时";
                break;
            case -11:
                str="登录超时，本地网络不佳";
                break;
            default:
                str="未知错误:"+n;
        }
        return str;
    }

    public void setIni(String k, String v) {
        // apply writes to disk asynchronously, but the in-memory value is visible to getIni right
        // away.
        SharedPreferences.Editor editor = this.getSharedPreferences("config", MODE_PRIVATE).edit();
        editor.putString(k, v);
        editor.apply();
    }

    public String getIni(String k) {
        SharedPreferences sp = this.getSharedPreferences("config", MODE_PRIVATE);
        return sp.getString(k, "");
    }

    /**
     * Back finishes this screen and then asks SysApplication to exit, instead of returning to an
     * earlier activity.
     */
    @Override
    public void onBackPressed() {
        Log.i(TAG, "exit");
        finish();
        SysApplication.getInstance().exit();
    }
    /**
     * Inflates the update layout as the dialog body with a fixed message; the positive button
     * opens the download page through ACTION_VIEW, and the neutral button only closes the dialog.
     */
    private void showVersion(String version) {
        LayoutInflater inflater=LayoutInflater.from(this);
        View v=inflater.inflate(R.layout.activity_update,null);
        TextView    text=v.findViewById(R.id.update);
        text.setText("当前软件版本过低，请更新！");

        new AlertDialog.Builder(this)
                .setView(v)
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent= new Intent(Intent.ACTION_VIEW,  Uri.parse("https://www.vendor.example/pc/downloads/android_down.html")   );
                                startActivity(intent);
                            }
                        }
                ).setNeutralButton("取消",null).show();


    }
}
