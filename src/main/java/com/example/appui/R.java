package com.example.appui;

public final class R {
    private R() {}
    public static final class color {
        private color() {}

        public static int black = 0x7f050021;
        public static int blue_1 = 0x7f050022;
        public static int blue_2 = 0x7f050023;
        public static int ic_launcher_background = 0x7f050060;
        public static int purple_200 = 0x7f050273;
        public static int purple_500 = 0x7f050274;
        public static int purple_700 = 0x7f050275;
        public static int select_1 = 0x7f05027c;
        public static int select_2 = 0x7f05027d;
        public static int teal_200 = 0x7f050284;
        public static int teal_700 = 0x7f050285;
        public static int white = 0x7f050288;
        public static int yellow_1 = 0x7f050289;
        public static int yellow_2 = 0x7f05028a;
    }

    public static final class drawable {
        private drawable() {}

        public static int exit = 0x7f070086;
        public static int gray_thumb = 0x7f070087;
        public static int gray_track = 0x7f070088;
        public static int green_thumb = 0x7f070089;
        public static int green_track = 0x7f07008a;
        public static int ic_launcher_background = 0x7f07008f;
        public static int icon_link = 0x7f070098;
        public static int icon_pc = 0x7f070099;
        public static int icon_refresh = 0x7f07009a;
        public static int logo = 0x7f07009b;
        public static int press_effect = 0x7f0700e3;
        public static int press_effect2 = 0x7f0700e4;
        public static int round_corner = 0x7f0700e5;
        public static int round_corner2 = 0x7f0700e6;
        public static int shape_corner = 0x7f0700e7;
        public static int style_edittext = 0x7f0700e8;
        public static int thumb = 0x7f0700ea;
        public static int track = 0x7f0700ed;
        public static int wait = 0x7f0700ee;
    }

    public static final class id {
        private id() {}

        public static int Tips = 0x7f08000e;
        public static int activity_code = 0x7f080047;
        public static int activity_list = 0x7f080048;
        public static int adimg = 0x7f08004a;
        public static int btnLogin = 0x7f080066;
        public static int btnRefresh = 0x7f080067;
        public static int btn_code = 0x7f080068;
        public static int btn_connection = 0x7f080069;
        public static int btn_list = 0x7f08006a;
        public static int btn_ok_zc = 0x7f08006b;
        public static int btnlog = 0x7f08006c;
        public static int cmdInfo = 0x7f080083;
        public static int code_con_state = 0x7f080084;
        public static int con_code = 0x7f080087;
        public static int con_pwd = 0x7f080088;
        public static int et_name = 0x7f0800c0;
        public static int et_password = 0x7f0800c1;
        public static int homepage = 0x7f0800e3;
        public static int image = 0x7f0800eb;
        public static int list_view = 0x7f080100;
        public static int local_port = 0x7f080101;
        public static int mapping_ip = 0x7f080103;
        public static int mapping_listView = 0x7f080104;
        public static int mapping_name = 0x7f080105;
        public static int noice = 0x7f08014d;
        public static int pc_name = 0x7f080163;
        public static int pclist_con_state = 0x7f080164;
        public static int remote_port = 0x7f080170;
        public static int s_v = 0x7f080178;
        public static int text_IP = 0x7f0801d9;
        public static int text_pcname = 0x7f0801dd;
        public static int text_state = 0x7f0801de;
        public static int text_version = 0x7f0801df;
        public static int type = 0x7f0801f6;
        public static int update = 0x7f0801fb;
        public static int updateBtn = 0x7f0801fc;
        public static int updateTip = 0x7f0801fd;
    }

    public static final class layout {
        private layout() {}

        public static int activity_ad_window = 0x7f0b001c;
        public static int activity_dialog = 0x7f0b001d;
        public static int activity_getlog = 0x7f0b001e;
        public static int activity_login = 0x7f0b001f;
        public static int activity_main = 0x7f0b0020;
        public static int activity_mapping_list = 0x7f0b0021;
        public static int activity_notice = 0x7f0b0022;
        public static int activity_update = 0x7f0b0023;
        public static int pcitems = 0x7f0b006d;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int blue = 0x7f0d0000;
        public static int f1 = 0x7f0d0001;
        public static int f3 = 0x7f0d0002;
        public static int ic_launcher = 0x7f0d0003;
        public static int ic_launcher1 = 0x7f0d0004;
        public static int ic_launcher_foreground = 0x7f0d0005;
        public static int ic_launcher_round = 0x7f0d0006;
        public static int ic_launcher_round1 = 0x7f0d0007;
    }

    public static final class raw {
        private raw() {}

        public static int v = 0x7f0f0000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f10001c;
    }

    public static final class style {
        private style() {}

        public static int Theme_AppUI = 0x7f110212;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
    }
}
