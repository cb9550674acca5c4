/*
 * Main screen shown after login. It lists online hosts, lets the user pick a host or type an
 * 8-character code and password, shows the chosen host's mapping details, and starts MyService to
 * connect. A background thread runs once a second and calls updatePCList, which keeps the connect
 * button in step with App.csMapping and applies host add and remove events from App.dyncpcList.
 * The row click, the refresh button, LocalReceiver and that poll all edit the static onlinePClist
 * and selectedPCIndex. In VPN mode, a newly detected connection leads to runVpn, which fills
 * Global, flips Global.IS_CONNECTED and asks for VpnService consent before startVPNService sends
 * "connect" or "disconnect" to MyVpnService.
 */
package com.example.appui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.VpnService;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.App;

import com.example.appui.vpn.Global;
import com.example.appui.vpn.MyVpnService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;


/**
 * Nearly all work runs on the main thread. The only exceptions are the poll thread, the connect
 * worker and the refresh and VPN timer threads, and those hand UI work back through post, the
 * Handler or runOnUiThread.
 */
public class MainActivity extends AppCompatActivity {

    //VPN模式
    public static boolean VPN=true;

    //定义组件
    static ListView  listView;
    ListView  mapping_listview;
            TextView text_pcname;
            TextView text_IP;
            TextView text_state;
            static  Button    btn_connection;
            static  Button    btn_log;
            ImageButton btn_Refresh;
    static  LinearLayout  activity_list;
    static  TextView   btn_list;
    static  TextView   btn_code;
            LinearLayout  activity_code;
            TextView code_con_state;
            TextView pclist_con_state;
    static  ImageView ADimageView;
    static  TextView   updateBtn;

    /**
     * Hosts whose ID is 8 characters are kept ahead of the others, so list position is not arrival
     * order. The list is static, so onCreate clears it before refilling.
     */
    static ArrayList<pcList> onlinePClist = new ArrayList<>();
    /**
     * An empty value is read as "no active connection" by onBackPressed and HomePressReceiver,
     * which then log out and finish at once instead of asking first. Each disconnect path sets it
     * back to "".
     */
    public static String mappingrun="";
    /**
     * Decides which tab the connect button and the disconnect paths act on. It is true for the
     * host list and false for the code tab.
     */
    static boolean IsPcListMode = true;
    /**
     * Index into onlinePClist, with -1 meaning no host is chosen. Every insert or removal ahead of
     * it must shift it, as updatePCList does, so that it still points at the same host.
     */
    static int   selectedPCIndex;
    /**
     * Set by fillMappingList. A value of 0 means the selected host runs no usable service, and the
     * connect button then refuses with a toast.
     */
    int   selectedState;
    static EditText con_code;
    static EditText con_pwd;

    /**
     * Public and static so that code outside this class can send the LOCAL_PC_OFF_LINE broadcast
     * handled by LocalReceiver.
     */
    public static LocalBroadcastManager localBroadcastManager;  // 本地广播管理器
    private IntentFilter intentFilter;     // 本地广播过滤器
    private LocalReceiver localReceiver;
    private String TAG="MainActivity: ";

    private IntentFilter homeKeyFilter;
    private HomePressReceiver homePressReceiver;

    class ListItem {
        private Drawable image;
        private String title;
        public Drawable getImage() {
            return image;
        }

        public void setImage(Drawable image) {
            this.image = image;
        }

        public String getTitle() {
            return title;
        }
        public void setTitle(String title) {
            this.title = title;
        }
    }
    /**
     * One list reused by every fillMappingList call. It is cleared and refilled, and the new
     * adapter is handed the same list object.
     */
    List<HashMap<String,Object>> maplist=new ArrayList<>();

    //VPN组件
    ActivityResultLauncher<Intent> vpnLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        // Receives the result of the VpnService consent screen that runVpn launched. runVpn has
        // already set IS_CONNECTED to true, so on OK startVPNService sends "connect". On refusal,
        // stopVPNService puts the flag back to false.
        if (result.getResultCode() == RESULT_OK) {
            startVPNService();
        } else {
            stopVPNService();
        }
    });
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG,"onCreate----------------");
        // Without a login the activity finishes before any receiver is registered. onDestroy tests
        // the same flag so that it does not unregister receivers that were never registered.
        if(!login.logined){
            Log.i(TAG,"onCreate----------------!!!");
            this.finish();
            return;
        }
        SysApplication.getInstance().addActivity(this);

        //创建一个IntentFilter对象
        homeKeyFilter = new IntentFilter();
        // 监听HOME键
        homeKeyFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // 注册广播接收者，监听HOME键
        homePressReceiver = new HomePressReceiver();
        // The system sends ACTION_CLOSE_SYSTEM_DIALOGS with a "reason" extra. HomePressReceiver
        // acts only on the home-key reason.
        this.registerReceiver(homePressReceiver, homeKeyFilter);


        setContentView(R.layout.activity_main);
        // Lifts all StrictMode checks on the main thread, where this activity calls App methods
        // directly (pClist, pcInfo, csMapping, dyncpcList, getNotice).
        StrictMode.ThreadPolicy policy=new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // 获取实例
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        intentFilter = new IntentFilter();
        // LocalReceiver handles only this action and reads the host ID from its "pcID" extra.
        intentFilter.addAction("com.example.broadcasttest.LOCAL_PC_OFF_LINE");
        localReceiver = new LocalReceiver();
        localBroadcastManager.registerReceiver(localReceiver, intentFilter);

        // These fields are reset on every creation because selectedPCIndex is static and would
        // otherwise keep a value from an earlier instance.
        selectedPCIndex=-1;
        selectedState=1;

        initView();
        initEvent();

        // The list is cleared first so that hosts from an earlier instance are not listed twice.
        onlinePClist.clear();
        Log.i(TAG,"开始获取pclist");
        //获取PC列表
        String list = App.pClist();
        Log.i(TAG,"pclist获取完成,"+list);
        // The reply alternates ID and name. For "A1B2C3D4|Office|77|Laptop|" the split gives 5
        // parts and the loop runs for i=0 and i=2 only, because it stops at length-1. That leaves
        // any trailing empty or unpaired part unused.
        String[] pclist =  list.split("\\|",-1);
        for(int i=0; i< pclist.length-1;i+=2)
        {
            pcList pc = new pcList(pclist[i],pclist[i+1],"");
            // In the example above, Office (8-character ID) is inserted at index 0 and Laptop is
            // appended. Several 8-character IDs end up in reverse arrival order, because each one
            // is inserted at the front.
            if(pclist[i].length()==8) //是主控
            {
                onlinePClist.add(0,pc);
            }
            else {
                onlinePClist.add(pc);
            }
        }

        // selectedPCIndex is -1 here, so fillPcList also clears the host detail panel.
        fillPcList();

        // This polling thread runs until the activity is destroyed. Each pass only posts work to
        // listView, so all UI and list changes happen on the main thread.
        Thread timer = new Thread() //创建新线程
        {
            @Override
            public void run() {
                super.run();
                // isDestroyed is checked once per pass. After destruction at most one more
                // updatePCList is posted. An interrupt is only logged, and the loop goes on.
                while (!isDestroyed()) { //定时刷新主机列表
                    try {
                        sleep(1000); //线程休眠1秒
                        // updatePCList only posts a Runnable and returns, so each pass is a
                        // one-second sleep followed by one queued UI update.
                        updatePCList();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        timer.start(); //启动线程

        // getIp returns "" when Wi-Fi is disabled, and then no LAN address is passed to
        // App.setLanIP.
        String ip = getIp();
        if(ip!="")
        {
            App.setLanIP(ip);
        }

        try {
            // Versions are compared as decimal numbers, so "1.5" against a newer "1.6" shows the
            // update tip. A value that does not parse throws NumberFormatException, which is
            // caught, and the tip stays hidden.
            if(Double.parseDouble(App.getVersion())< Double.parseDouble(login.newVersion))
            {
                findViewById(R.id.updateTip).setVisibility(View.VISIBLE);
            }

        } catch (NumberFormatException e) {
            System.out.println("字符串转换double失败: " + e.getMessage());
        }

        // A notice dialog appears only for a non-empty text. It runs after initView because
        // showNotice builds its dialog from con_pwd.
        String noticeText = App.getNotice(); //获取通知
        if(!noticeText.equals(""))
        {
            showNotice(noticeText);
        }

    }

    /**
     * The static view fields are overwritten on each creation, so they always refer to the newest
     * instance's layout.
     */
    private void initView() {
            listView = findViewById(R.id.list_view);
            mapping_listview= findViewById(R.id.mapping_listView);
            text_pcname=findViewById(R.id.text_pcname);  //主机名称
            text_IP=findViewById(R.id.text_IP); //主机IP相关信息
            text_state=findViewById(R.id.text_state); //主机状态
            btn_connection =findViewById(R.id.btn_connection); //连接按钮
            btn_log =findViewById(R.id.btnlog); //看日志按钮
            btn_Refresh=findViewById(R.id.btnRefresh);//刷新按钮
            activity_list=findViewById(R.id.activity_list); //列表
            activity_code=findViewById(R.id.activity_code); //识别码
            con_code   =findViewById(R.id.con_code);//识别码输入框
            con_pwd   =findViewById(R.id.con_pwd);//密码输入框
            btn_list=findViewById(R.id.btn_list);//列表切换按钮
            btn_code=findViewById(R.id.btn_code);//识别码切换按钮
            code_con_state=findViewById(R.id.code_con_state);
            pclist_con_state=findViewById(R.id.pclist_con_state);
            ADimageView= findViewById(R.id.adimg);
            updateBtn = findViewById(R.id.updateBtn);
    }

    /**
     * Must run after initView, because every listener is attached through the view fields that
     * initView sets.
     */
    private void initEvent() {
        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.download-site.example/pc/downloads/android_down.html"));
                startActivity(intent);
            }
        });
        // The active tab's own button is disabled, so clicking it again does nothing. IsPcListMode
        // set here is read later by the connect and disconnect paths.
        btn_list.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v) {
                IsPcListMode = true;
                activity_list.setVisibility(View.VISIBLE);
                activity_code.setVisibility(View.GONE);
                btn_list.setTextColor(Color.parseColor("#1379d2"));
                btn_code.setTextColor(Color.parseColor("#646464"));
                btn_list.setEnabled(false);
                btn_code.setEnabled(true);

                btn_code.setShadowLayer(0, 0, 0, Color.parseColor("#646464")); //设置按钮文字阴影
                btn_list.setShadowLayer(5, 0, 0, Color.parseColor("#1379d2")); //设置按钮文字阴影
            }
        });

        btn_code.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v) {
                IsPcListMode = false;
                activity_list.setVisibility(View.GONE);
                activity_code.setVisibility(View.VISIBLE);
                btn_code.setTextColor(Color.parseColor("#1379d2"));
                btn_list.setTextColor(Color.parseColor("#646464"));
                btn_code.setEnabled(false);
                btn_list.setEnabled(true);
                //读取上次保存的配置信息
                String code=getIni(login.uname+"code");
                // The saved value is read from the key login.uname+"code", so each user name has
                // its own remembered code.
                if(!code.equals(""))
                {
                    // The saved value is the 8-character code followed by the password, as written
                    // in updatePCList. A stored value shorter than 8 characters throws here.
                    con_code.setText(code.substring(0, 8));
                    con_pwd.setText(code.substring(8));
                }
                btn_code.setShadowLayer(5, 0, 0, Color.parseColor("#1379d2")); //设置按钮文字阴影
                btn_list.setShadowLayer(0, 0, 0, Color.parseColor("#646464")); //设置按钮文字阴影
            }
        });

        // updatePCList sets the button text, so "断开" means a connection is active and a click asks
        // whether to disconnect. Any other text starts a new connection after the checks for the
        // current tab.
        btn_connection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //把工作交给线程去完成，不阻塞UI线程
                if(btn_connection.getText().equals("断开")){
                    //是否断开当前连接
                    AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                    dialog.setIcon(android.R.drawable.ic_dialog_alert) // 设置对话框icon
                            .setTitle("确定要断开当前连接吗？") // 设置提示框标题
                            .setMessage("")
                            .setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            //断开当前连接
                                            App.closeHole();
                                            // Clearing mappingrun lets back and home log out
                                            // without asking from now on.
                                            mappingrun = "";
                                            // In VPN mode only the VPN is told to disconnect, and
                                            // the method returns without resetting the labels.
                                            // updatePCList resets them once App.csMapping(true)
                                            // returns false while the button still reads 断开.
                                            if (VPN) {
                                                //关闭本地虚拟网卡
                                                Log.i(TAG,"停止VPN---0");
                                                Global.IS_CONNECTED= false;
                                                startVPNService();
                                                return;
                                            } else {
                                                //关闭本地代理
                                                stopService(new Intent(getBaseContext(), MyService.class));
                                            }
                                            // In proxy mode the UI is reset at once. The other
                                            // tab's button, disabled when the connection came up,
                                            // is enabled again.
                                            if (IsPcListMode) {
                                                pclist_con_state.setTextColor(Color.parseColor("#646464"));
                                                pclist_con_state.setText("未连接");
                                                btn_code.setEnabled(true);
                                            } else { //识别码方式
                                                Log.i(TAG,"识别码----------");
                                                code_con_state.setTextColor(Color.parseColor("#646464"));
                                                code_con_state.setText("未连接");
                                                btn_list.setEnabled(true);
                                            }
                                            btn_connection.setText("连接");
                                            btn_connection.setBackground(getResources().getDrawable(R.drawable.press_effect));
                                        }
                                    }
                            ).setNegativeButton("取消",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    }
                            ).create().show();
                    // Stops the click from going on into the connect path below while the confirm
                    // dialog is open.
                    return;
                }
                else if(IsPcListMode){
                    // In list mode a host must be selected, and fillMappingList must not have
                    // marked it with selectedState 0.
                    if(selectedPCIndex<0){
                        Toast.makeText(MainActivity.this, "未指定主机", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    else if(selectedState==0){
                        Toast.makeText(MainActivity.this, "该主机未开启服务", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The host list is locked while connecting so the selection cannot change.
                    // updatePCList enables it again when the connection is found to be gone.
                    listView.setEnabled(false);
                }
                else //识别码模式
                {
                    // Only the code's length is checked. The password field may be empty.
                    if(con_code.length()!=8){
                        Toast.makeText(MainActivity.this, "识别码输入错误", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // The dialog cannot be cancelled by the user. It is assigned before the worker
                // starts, so the Handler always finds it when message 0 arrives.
                progressDialog = ProgressDialog.show(MainActivity.this, "正在发起连接", "请稍后...", true,false);
                new Thread(new Runnable() {
                    @Override
                    public void run(){
                        try{
                            Thread.sleep(100);
                        }
                        catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The worker only starts MyService and does not wait for a result. Whether
                        // the connection came up is found later by updatePCList through
                        // App.csMapping.
                        startService(new Intent(getBaseContext(),MyService.class));//允许服务在后台执行
                        try{
                            Thread.sleep(100);
                        }
                        catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The Handler dismisses the dialog on the main thread. Any message does
                        // this, and message 0 is the only one sent.
                        handler.sendEmptyMessage(0);
                    }
                }).start();
            }
        });

        // The ListView's tag holds the last highlighted row view so its background can be cleared
        // when another row is clicked.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //获得ListView弹出的视图
                ListView listview =(ListView)parent;
        // 将之前选择的项设置为之前的背景
                if(listview.getTag()!=null){
                    ( (View)listview.getTag() ).setBackground(null);//选择之后又点回去  原先的清空
                }

                // 记录前一个选择的ListView
                listview.setTag( view  );
                //设置当前选择项的背景
                view.setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.round_corner));
                // 只有选择新的才会触发
                String pcname = onlinePClist.get(position).pcName;
                // The highlight has already been applied above, so clicking the selected row again
                // only re-highlights it.
                if(selectedPCIndex==position)
                {
                    return; //重复点击
                }

                selectedPCIndex =  position;
                text_pcname.setText(pcname);
                pclist_con_state.setTextColor(Color.parseColor("#646464"));
                pclist_con_state.setText("未连接");
                // An empty pcMapping means the details were never fetched. Later clicks reuse the
                // cached string, and the refresh button overwrites it.
                if(onlinePClist.get(position).pcMapping.equals("")) //
                {
                    String ret = App.pcInfo(onlinePClist.get(position).pcID);
                    // A reply starting with "csout" means the host is offline. It is removed, and
                    // selectedPCIndex is set to -1 before fillPcList so that the detail panel is
                    // cleared as well.
                    if(ret.substring(0,5).equals("csout"))
                    {
                        onlinePClist.remove(position);
                        selectedPCIndex =-1;
                        fillPcList(); //刷新列表框
                        text_pcname.setText("[未指定]");
                        text_IP.setText("");
                        text_state.setText("");
                        mapping_listview.setAdapter(null); // 清空原有指定列表
                        Toast.makeText(MainActivity.this, "主机[" + pcname + "]已离线", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The reply is cached on the list entry and is not fetched again on later
                    // clicks.
                    onlinePClist.get(position).pcMapping = ret;
                }
                // fillMappingList also sets selectedState, which the connect button checks.
                fillMappingList(onlinePClist.get(position).pcMapping);
            }
        });

        // Both callbacks are empty. Choosing a host is handled entirely by the item-click listener
        // above.
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Opens the getlog activity. This screen stays underneath it.
        btn_log.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this,getlog.class);
                startActivity(intent);
            }
        });

        btn_Refresh.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // With no host selected there is nothing to refresh, and the button stays enabled.
                if(selectedPCIndex <0){
                    return;
                }
                btn_Refresh.setEnabled(false);
                // This uses the same offline check as the row click. The button stays disabled for
                // 3 s after a successful refresh; on the offline path it is enabled again at once.
                String ret = App.pcInfo(onlinePClist.get(selectedPCIndex).pcID);
                // The name is read before a possible removal so the offline toast can still show
                // it.
                final String pcname = onlinePClist.get(selectedPCIndex).pcName;
                if(ret.substring(0,5).equals("csout"))
                {
                    onlinePClist.remove(selectedPCIndex);
                    selectedPCIndex =-1;
                    fillPcList(); //刷新列表框
                    text_pcname.setText("[未指定]");
                    text_IP.setText("");
                    text_state.setText("");
                    pclist_con_state.setText("");
                    mapping_listview.setAdapter(null); // 清空原有指定列表
                    Toast.makeText(MainActivity.this, "主机[" + pcname + "]已离线", Toast.LENGTH_SHORT).show();
                    btn_Refresh.setEnabled(true);
                    return;
                }
                // The fresh reply replaces the cached string, so later row clicks show the
                // refreshed mapping.
                onlinePClist.get(selectedPCIndex).pcMapping = ret;
                fillMappingList(ret);

                //刷新后3秒恢复开启按钮
                Thread timer = new Thread() //创建新线程
                {
                    // Runs on its own thread so the 3-second wait does not block the UI.
                    // enableRefreshButton posts the change back to the main thread.
                    @Override
                    public void run() {
                        super.run();
                        try {
                            sleep(3000); //线程休眠3秒
                            enableRefreshButton();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                };
                timer.start(); //启动线程

            }
        });

    }

    /**
     * Shared between the connect listener, which creates it, and the Handler, which dismisses it.
     */
    ProgressDialog progressDialog =null;
    /**
     * Bound to the main Looper, so handleMessage and the dismiss run on the UI thread even though
     * the message comes from a worker thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
        }
    };

    /**
     * Builds a new adapter from the current onlinePClist names on each call. Callers that remove
     * the selected host set selectedPCIndex to -1 first, so that the branch below clears the
     * detail panel.
     */
    public void fillPcList(){
        //生成数据
        List<HashMap<String,Object>> data = new ArrayList<>();
        for(int i=0;i<onlinePClist.size();i++){
            HashMap<String,Object> item =new HashMap<>();
            item.put("pcname",onlinePClist.get(i).pcName);
            data.add(item);
        }
        //声明适配器
        SimpleAdapter adapter = new SimpleAdapter(this,
                data,
                R.layout.pcitems,
                new String[] {"pcname"},
                new int[]{R.id.pc_name});
        listView.setAdapter(adapter);

        // Only the no-selection case touches the detail panel. With a host selected, its details
        // stay as they were.
        if(selectedPCIndex ==-1)
        {
            text_pcname.setText("[未指定]");
            text_IP.setText("");
            text_state.setText("");
            pclist_con_state.setText("");
            mapping_listview.setAdapter(null); // 清空原有指定列表
        }
    }

    public void fillMappingList(String s) { //1地址 2主机名称 3映射配置
        Log.i(TAG,s);
        String[] parts = s.split("\\|", -1);
        text_IP.setText(parts[1]);
        maplist.clear();

        //主机名称
        text_pcname.setText(parts[2]);

        //判断是否开启服务
        // A mapping field shorter than 5 characters cannot hold even the four ";" separators of
        // one entry, so the service is treated as not started.
        if (parts[3].length() < 5){//一个都没有
            selectedState=0;
            text_state.setTextColor(Color.parseColor("#646464"));
            text_state.setText("服务未开启");
            mapping_listview.setAdapter(null); // 清空原有指定列表
            return;
        }

        //获取服务信息
        String[] mapping = parts[3].split(";", -1);
        // Empty first and fourth fields mean the host is up but has no mapping yet. The state
        // shows the red connecting text, and selectedState 0 blocks connecting.
        if (mapping[0].equals("") && mapping[3].equals("")){ //没有映射
            selectedState=0;
            text_state.setTextColor(Color.RED);
            text_state.setText("客户模式端连接中...");
            mapping_listview.setAdapter(null); // 清空原有指定列表
            return;
        }
        // From here on, selectedState 1 lets the connect button go ahead.
        selectedState=1;
        // "all" in both the third and fourth fields marks the virtual-network service (purple).
        // Anything else is shown as a port mapping service (orange). updatePCList uses the same
        // two colours for VPN and mapping connections.
        if(mapping[2].equals("all")&&mapping[3].equals("all")) //虚拟网络
        {
            text_state.setTextColor(Color.parseColor("#7E04B3"));
            text_state.setText("组网服务已启动");
        }
        else //常规映射
        {
            text_state.setTextColor(Color.parseColor("#F78E05"));
            text_state.setText("映射服务已启动");
        }
        //映射列表
        for (int j = 0; j < mapping.length - 1; j += 5) {
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("name", mapping[j + 0]);
            item.put("ip", mapping[j + 1]);
            item.put("localport", mapping[j + 2]);
            item.put("type", mapping[j + 3]);
            item.put("remoteport", mapping[j + 4]);

            maplist.add(item);
        }
        //生成适配器的Item和动态数组对应的元素
        SimpleAdapter listItemAdapter =new SimpleAdapter(this,
                maplist,	//数据源
                R.layout.activity_mapping_list,	//ListItem的XML实现
                //动态数组中的键
                new String[] {"name","ip","localport","type","remoteport"},
                //列表项XML中对应的五个TextView ID
                new int[]{R.id.mapping_name,R.id.mapping_ip,R.id.local_port,R.id.type,R.id.remote_port}
        );
        //添加并且显示
        mapping_listview.setAdapter(listItemAdapter);

    }


    /**
     * With no connection recorded in mappingrun, back logs out and finishes at once. Otherwise a
     * dialog offers to disconnect and log out, or to return to the app.
     */
    @Override
    public void onBackPressed() {
        if(mappingrun.equals("")){
            App.logOut();
            this.finish();
        }
        else{
            // 自定义返回桌面逻辑
            AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
            dialog.setIcon(android.R.drawable.ic_dialog_alert) // 设置对话框icon
                    .setTitle("确定要退出登录吗？") // 设置提示框标题
                    .setMessage("当前正处于连接状态，若退出将断开连接。\r\n如需后台运行，可点击屏幕下方HOME按键。")
                    .setPositiveButton("确定退出",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //断开当前连接
                                    if(VPN&&Global.IS_CONNECTED){
                                        //关闭本地虚拟网卡
                                        Global.IS_CONNECTED= false;
                                        // startVPNService with IS_CONNECTED false sends
                                        // "disconnect". MyService is not stopped on this branch,
                                        // but onDestroy stops it when the activity finishes.
                                        startVPNService();
                                    }
                                    else {
                                        // This branch also covers VPN mode when the VPN is not
                                        // connected, so a proxy-only connection is still ended.
                                        stopService(new Intent(getBaseContext(), MyService.class));
                                    }
                                    // Logout happens whichever branch above was taken, before the
                                    // activity finishes.
                                    App.logOut();
                                    MainActivity.this.finish();
                                }
                            }
                    ).setNegativeButton("返回应用",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }
            ).create().show();
        }

    }


    /**
     * Cleanup runs only for an instance that passed the login check in onCreate, because only that
     * instance registered the receivers.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(!login.logined){
            return;
        }
        // 在activity销毁时解除广播的注册
        localBroadcastManager.unregisterReceiver(localReceiver);

        // Unregistering is wrapped in try so that a failure is logged instead of crashing the
        // teardown.
        if (homePressReceiver != null) {
            //解绑广播
            try {
                this.unregisterReceiver(homePressReceiver);
            }
            catch (Exception e){
                Log.e(TAG, "unregisterReceiver homePressReceiver failure :" + e.getCause());
            }
        }
        // MyService is stopped on every teardown of a logged-in instance, whether or not a
        // connection was active.
        stopService(new Intent(getBaseContext(), MyService.class)); //保证代理服务退出
        Log.i(TAG,"窗体销毁");
    }

    /**
     * Logs out and finishes when the home key is pressed with no connection recorded in
     * mappingrun. With a connection, the app is left running in the background.
     */
    class HomePressReceiver extends BroadcastReceiver {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {//系统对话框关闭事件
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if(reason!=null){
                    // Only the home-key reason counts. Other dialog-closing reasons, and intents
                    // with no reason extra, are ignored.
                    if(reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)){ //是否是HOME激活的
                        if(mappingrun.equals("")){ //无操作退出
                            App.logOut();
                            MainActivity.this.finish();
                        }
                    }
                }
            }
        }
    }


    // 创建广播接收器
    class LocalReceiver extends BroadcastReceiver {
        /**
         * Acts only when the broadcast's "pcID" matches the selected host. That host is dropped
         * and the panel is cleared; other hosts named in the broadcast stay in the list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            //若当前选择的主机ID与正在连接的服务ID一致

            if(selectedPCIndex > -1 && onlinePClist.get(selectedPCIndex).pcID.equals(intent.getStringExtra("pcID"))){
                // The removal happens before selectedPCIndex is reset, because the index is needed
                // to find the entry.
                onlinePClist.remove(selectedPCIndex);
                selectedPCIndex = -1;
                fillPcList ();
                text_pcname.setText("[未指定]");
                text_IP.setText("");
                text_state.setText("");
                pclist_con_state.setText("");
                mapping_listview.setAdapter(null); // 清空原有指定列表
            }
        }
    }

    /**
     * Runs on the UI thread through listView.post. It reconciles three cases: the link dropped
     * while the button reads 断开, the link came up while it reads 连接, and the link is up while the
     * list label still reads 未连接. Afterwards it applies at most one host event from App.dyncpcList
     * on each call.
     */
    private void updatePCList() {
        listView.post(new Runnable() {
            public void run() {
                String btnStr = btn_connection.getText().toString();
                // The button text is read first, so each branch below compares App.csMapping(true)
                // with what the UI last showed.
                boolean chuansuoStatus = App.csMapping(true);
                // The connection has ended. The VPN or MyService is shut down, the button returns
                // to 连接, the other tab and the host list are enabled again, and mappingrun is
                // cleared.
                if (!chuansuoStatus && btnStr.equals("断开")) { //连接已断开
                    Log.i(TAG, "改变连接按钮状态->连接");
                    mappingrun = "";
                    // The VPN is told to disconnect only if it was brought up. Otherwise MyService
                    // is stopped.
                    if (VPN && Global.IS_CONNECTED) {
                        //关闭本地虚拟网卡
                        Global.IS_CONNECTED = false;
                        startVPNService();
                    } else {
                        stopService(new Intent(getBaseContext(), MyService.class));
                    }
                    btn_connection.setText("连接");
                    btn_connection.setBackground(getResources().getDrawable(R.drawable.press_effect));

                    if (IsPcListMode) {
                        Log.i(TAG, "主机列表----------");
                        pclist_con_state.setTextColor(Color.parseColor("#646464"));
                        pclist_con_state.setText("未连接");
                        btn_code.setEnabled(true);
                    } else { //识别码方式
                        Log.i(TAG, "识别码----------");
                        code_con_state.setTextColor(Color.parseColor("#646464"));
                        code_con_state.setText("未连接");
                        btn_list.setEnabled(true);
                    }
                    listView.setEnabled(true);
                } else if (chuansuoStatus && btnStr.equals("连接")) {
                    // A new connection was detected. The button flips to 断开 and the active tab's
                    // label shows the mode, with the VPN client IP in VPN mode.
                    Log.i(TAG, "改变连接按钮状态->断开");
                    btn_connection.setText("断开");
                    btn_connection.setBackground(getResources().getDrawable(R.drawable.press_effect2));

                    // Tab visibility is used here instead of IsPcListMode; the two are always set
                    // together in the tab listeners.
                    if (activity_code.getVisibility() == View.VISIBLE) { //识别码模式
                        String identifyCode = con_code.getText().toString();
                        String secretKey = con_pwd.getText().toString();
                        // Stored only when a connection in code mode comes up, so only codes that
                        // actually connected are remembered for the code tab.
                        setIni(login.uname + "code", identifyCode + secretKey);

                        // The active tab's label shows purple with the VPN client IP in VPN mode,
                        // or orange in mapping mode. The other tab's button is then disabled.
                        if (VPN) {
                            code_con_state.setTextColor(Color.parseColor("#7E04B3"));
                            code_con_state.setText("当前连接为组网模式\r\n本地ip："+App.getVpnClientIP());
                        } else {
                            code_con_state.setTextColor(Color.parseColor("#F78E05"));
                            code_con_state.setText("当前连接为映射模式");
                        }
                        btn_list.setEnabled(false);
                    } else { //主机模式
                        if (VPN) {
                            pclist_con_state.setTextColor(Color.parseColor("#7E04B3"));
                            pclist_con_state.setText("已连接\r\n本地ip："+App.getVpnClientIP());
                        }
                        else {
                            pclist_con_state.setTextColor(Color.parseColor("#F78E05"));
                            pclist_con_state.setText("已连接");
                        }
                        btn_code.setEnabled(false);
                    }
                    // IS_CONNECTED is still false here, so runVpn flips it to true before asking
                    // for consent.
                    if (VPN&&!Global.IS_CONNECTED) {
                        //启动vpn
                        Thread timer = new Thread() //创建新线程
                        {
                            @Override
                            public void run() {
                                super.run();
                                try {
                                    // Runs on a separate thread. runVpn parses the hole address
                                    // and reads the local port and VPN IPs from App.
                                    runVpn(App.getHoleAddr(), (int)App.getLoclPort(), App.getVpnServerIP(), App.getVpnClientIP());//启动VPN
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        timer.start(); //启动线程
                    }
                } else if(chuansuoStatus&&pclist_con_state.getText().toString().equals("未连接")){ //主机模式
                    // Covers the case where the button already reads 断开 but the list label reads
                    // 未连接, for example after a row click wrote that text. The label is set to
                    // connected again.
                    if (VPN) {
                        pclist_con_state.setTextColor(Color.parseColor("#7E04B3"));
                        pclist_con_state.setText("已连接\r\n本地ip："+App.getVpnClientIP());
                    }
                    else {
                        pclist_con_state.setTextColor(Color.parseColor("#F78E05"));
                        pclist_con_state.setText("已连接");
                    }
                }

                // An empty string means no host came or went since the last poll.
                String strEvent = App.dyncpcList(); //检测主机在线状态
                if(strEvent.equals("")) return;

                Log.i("-------------", strEvent);
                // Events are "-|id" for a host going offline and "+|id|name" for a host coming
                // online.
                String[] sEvent = strEvent.split("\\|", -1);
                if (sEvent[0].equals("-")) {    //主机离线
                    // If the offline host is the one the connection runs to, the connection record
                    // is cleared and MyService is stopped.
                    if(sEvent[1].equals(mappingrun)) //如果离线主机ID与正在连接的服务相同
                    {
                        mappingrun = "";
                        stopService(new Intent(getBaseContext(), MyService.class));
                    }
                    // If the selected host left, the panel is cleared and the toast names it
                    // before the entry is removed and the selection is reset.
                    if (selectedPCIndex > -1 && sEvent[1].equals(onlinePClist.get(selectedPCIndex).pcID)) { //若离线主机与当前选择的主机ID一致
                        text_pcname.setText("[未指定]");
                        text_IP.setText("");
                        text_state.setText("");
                        pclist_con_state.setText("");
                        Toast.makeText(MainActivity.this, "主机[" + onlinePClist.get(selectedPCIndex).pcName + "]已离线", Toast.LENGTH_LONG).show();
                        mapping_listview.setAdapter(null);
                        onlinePClist.remove(selectedPCIndex);
                        selectedPCIndex = -1;
                    } else {
                        // Otherwise the first other entry with that ID is removed.
                        for (int i = 0; i < onlinePClist.size(); i++) {
                            if (i != selectedPCIndex && sEvent[1].equals(onlinePClist.get(i).pcID)) {
                                onlinePClist.remove(i);
                                // Removing an entry ahead of the selection shifts the index down.
                                // With host 3 selected and index 1 removed, the selection becomes
                                // 2 and still points at the same host.
                                if (i < selectedPCIndex) selectedPCIndex--;
                                break;
                            }
                        }
                    }
                    // The list is rebuilt after either kind of removal. If the selection was
                    // reset, the panel is cleared again here.
                    fillPcList();
                } else if (sEvent[0].equals("+")) {
                    pcList item = new pcList(sEvent[1], sEvent[2], "");
                    // IDs of 8 or more characters go to the front and shift any selection up by
                    // one. With host 0 selected and a new 8-character host inserted at 0, the
                    // selection becomes 1. Shorter IDs are appended and leave the index alone.
                    if (sEvent[1].length() < 8) {
                        onlinePClist.add(item);
                    } else {
                        onlinePClist.add(0,item);
                        if (selectedPCIndex > -1) selectedPCIndex++;
                    }
                    fillPcList();
                }
            }
        });
    }

    /**
     * Called from the refresh timer thread. The post runs setEnabled on the UI thread.
     */
    private void enableRefreshButton() {
        btn_Refresh.post(new Runnable() {
            public void run() {
                btn_Refresh.setEnabled(true);
            }
        });
    }


    /**
     * Writes go to the private "config" preferences. apply() updates memory at once and saves to
     * disk in the background.
     */
    public void setIni(String key, String value)
    {
        //创建并获取SharedPreferences对象
        SharedPreferences mySharePreferences
                = getSharedPreferences("config", Context.MODE_PRIVATE);
        //创建Editor对象
        SharedPreferences.Editor editor = mySharePreferences.edit();
        //存储键值对
        editor.putString(key,value);
        editor.apply();
    }

    /**
     * Returns "" for a missing key, which is why callers test for "".
     */
    public String getIni(String key)
    {
        SharedPreferences sharedPreferences
                = getSharedPreferences("config", Context.MODE_PRIVATE);
        //getString()第二个参数为缺省值，如果preference中不存在改key，将返回缺省值
        return sharedPreferences.getString(key,"");
    }

    /**
     * Returns "" when Wi-Fi is disabled. Otherwise it returns the dotted form of the connection's
     * IPv4 address.
     */
    private String getIp() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            return "";
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return intToIp(wifiInfo.getIpAddress());
    }

    /**
     * The lowest byte is printed first. For 0x0501A8C0 the bytes read C0, A8, 01, 05, which gives
     * 192.168.1.5.
     */
    private String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);

    }
    private void showVersion(String newVersion) {
        //获取LayoutInflater来填充我们的自定义View
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.activity_update,null);
        TextView text = layout.findViewById(R.id.update); //获取自定义的layout中的控件
        text.setText("软件有新版本发布\n当前最新版本 v"+newVersion); //设置tv要显示的文本内容
        //创建一个弹出窗体AlertDialog，并设置内容及按钮处理事件
        new AlertDialog.Builder(MainActivity.this)
                .setView(layout) //将自定义的内容添加到此弹出窗体中
                .setPositiveButton("去下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.download-site.example/pc/downloads/android_down.html"));
                        startActivity(intent);
                    }
                }).setNeutralButton("忽略",null)
                .show(); //显示对话框
    }

    /**
     * Builds the dialog from con_pwd's context, which is this activity, so it must run after
     * initView has bound con_pwd.
     */
    private void showNotice(String noticeText) {
        //获取LayoutInflater来填充我们的自定义View
        LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
        View layout = inflater.inflate(R.layout.activity_notice,null);
        TextView text = layout.findViewById(R.id.noice); //获取自定义的layout中的控件
        text.setText(noticeText); //设置tv要显示的文本内容
        //创建一个弹出窗体AlertDialog，并设置内容及按钮
        new AlertDialog.Builder(con_pwd.getContext())
                .setView(layout) //将自定义的内容添加到此弹出窗体中
                .setPositiveButton("关闭", null)
                .show(); //显示对话框
    }

    //VPN相关
    public void runVpn(String proxyAddress, int proxyPort, String vpnIP, String clientIP) {
        // Parses proxyAddress into Global.SERVER_IP and SERVER_PORT. It also derives a /16-style
        // route from vpnIP, flips IS_CONNECTED and then asks for consent, or starts the service
        // directly if consent was already given.
        Log.i(TAG,"启动VPN");

        Global.LOCAL_IPV4_PORT = proxyPort;
        Global.LOCAL_vpnIP = clientIP;

        // More than two ":" parts means a bracketed IPv6 address. "[fd00::1]:5000" splits on "]"
        // into "[fd00::1" and ":5000", which gives SERVER_IP fd00::1 and port 5000.
        if(proxyAddress.split(":",-1).length>2){ //IPv6地址形如[addr]:port
            Global.SERVER_IP = proxyAddress.split("]", -1)[0];
            Global.SERVER_IP=Global.SERVER_IP.substring(1);
            String portPart = proxyAddress.split("]",-1)[1];
            Global.SERVER_PORT = Integer.parseInt(portPart.substring(1));
        }
        else {
            Global.SERVER_IP = proxyAddress.split(":", -1)[0];
            Global.SERVER_PORT = Integer.parseInt(proxyAddress.split(":")[1]);
        }

        Global.ROUTE = vpnIP.split("\\.",-1)[0]+"."+vpnIP.split("\\.",-1)[1]+".0.0";
        // The flag is toggled, not set. The call from updatePCList happens only while it is false,
        // so there it turns it to true.
        if (Global.IS_CONNECTED) {
            Global.IS_CONNECTED = false;
        } else {
            Global.IS_CONNECTED = true;
        }
        // prepare returns null when consent was already given, so the service starts at once.
        // Otherwise the consent screen is launched, and vpnLauncher finishes the work.
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            Log.w("tunnelapp", "VPN requires the authorization from the user, requesting...");
            vpnLauncher.launch(intent);
        } else {
            Log.d("tunnelapp", "VPN was already authorized");
            startVPNService();
        }
    }
    /**
     * Sends "connect" or "disconnect" to MyVpnService, chosen only by the current
     * Global.IS_CONNECTED. Disconnect paths set the flag to false before calling.
     */
    private void startVPNService() {
        if(Global.IS_CONNECTED){
            Log.i(TAG,"vpn启动");
        }
        else{
            Log.i(TAG,"vpn停止");
        }
        Intent intent = new Intent(this, MyVpnService.class);
        intent.setAction(Global.IS_CONNECTED ? "connect" : "disconnect");
        startService(intent);
        showResultView();
    }
    /**
     * Used when consent is refused. It only clears the flag that runVpn set; nothing is sent to
     * MyVpnService.
     */
    private void stopVPNService() {
        Global.IS_CONNECTED = false;
        showResultView();
    }
    /**
     * runOnUiThread is needed because startVPNService can be reached from runVpn's worker thread.
     */
    private void showResultView() {
        runOnUiThread(() -> Toast.makeText(this, Global.IS_CONNECTED?"虚拟局域网已连接":"虚拟局域网已断开", Toast.LENGTH_LONG).show());
    }

}
