package com.cylanix.kandao;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int background = 0x7f040002;
        public static int tab_selected = 0x7f040014;
        public static int tab_unselected = 0x7f040015;
        public static int text_primary = 0x7f040018;
        public static int text_white = 0x7f040019;
        public static int primary = 0x7f040011;
        public static int background_white = 0x7f040003;
        public static int text_placeholder = 0x7f040017;
        public static int border = 0x7f040004;
        public static int error = 0x7f04000b;
        public static int gradient_start = 0x7f04000e;
        public static int gradient_mid = 0x7f04000d;
        public static int gradient_end = 0x7f04000c;
        public static int text_grey     = 0x7f040016;
        public static int primary_light = 0x7f040013;
        public static int primary_disable = 0x7f040012;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_arrow_back = 0x7f060006;
        public static int me = 0x7f06000e;
        public static int me_active = 0x7f06000f;
        public static int discover = 0x7f060002;
        public static int discover_active = 0x7f060003;
        public static int feed = 0x7f060004;
        public static int feed_active = 0x7f060005;
        public static int create = 0x7f060000;
        public static int create_active = 0x7f060001;
        public static int launch_background = 0x7f06000d;
    }

    public static final class id {
        private id() {}
        public static int toolbar_back = 0x7f07005d;
        public static int toolbar_title = 0x7f07005e;
        public static int app_logo = 0x7f070027;
        public static int app_title = 0x7f070029;
        public static int app_slogan = 0x7f070028;
        public static int app_icon = 0x7f070026;
        public static int version_name = 0x7f070061;
        public static int version_code = 0x7f070060;
        public static int build_type = 0x7f07002c;
        public static int dev_url_input = 0x7f070031;
        public static int confirm_button = 0x7f070030;
        public static int cancel_button = 0x7f07002d;
        public static int retry_button = 0x7f070047;
        public static int error_text = 0x7f070034;
        public static int clear_cache_row = 0x7f07002f;
        public static int user_agreement_row = 0x7f07005f;
        public static int version_row = 0x7f070062;
        public static int privacy_policy_row = 0x7f070046;
        public static int exit_dev_mode = 0x7f070035;
        public static int toolbar = 0x7f07005c;
    }

    public static final class layout {
        private layout() {}
        public static int activity_about = 0x7f090000;
        public static int dialog_dev_mode = 0x7f090003;
        public static int activity_launch = 0x7f090001;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;
    }

    public static final class string {
        private string() {}
        public static int about_build_type = 0x7f0b0000;
        public static int about_title = 0x7f0b0001;
        public static int about_version = 0x7f0b0002;
        public static int about_version_code = 0x7f0b0003;
        public static int and = 0x7f0b0004;
        public static int app_description = 0x7f0b0006;
        public static int app_name = 0x7f0b0007;
        public static int back = 0x7f0b0008;
        public static int code_error = 0x7f0b0010;
        public static int code_hint = 0x7f0b0011;
        public static int copyright = 0x7f0b0012;
        public static int error_network = 0x7f0b0013;
        public static int error_unknown = 0x7f0b0014;
        public static int get_code = 0x7f0b0015;
        public static int invite_code = 0x7f0b0016;
        public static int invite_code_hint = 0x7f0b0017;
        public static int loading = 0x7f0b0018;
        public static int logging_in = 0x7f0b0019;
        public static int login_failed = 0x7f0b001a;
        public static int login_register = 0x7f0b001b;
        public static int login_subtitle = 0x7f0b001c;
        public static int network_error = 0x7f0b001d;
        public static int network_error_retry = 0x7f0b001e;
        public static int notification_channel_description = 0x7f0b001f;
        public static int notification_channel_hot_topic = 0x7f0b0020;
        public static int optional = 0x7f0b0021;
        public static int phone_error = 0x7f0b0022;
        public static int phone_hint = 0x7f0b0023;
        public static int phone_number = 0x7f0b0024;
        public static int privacy_policy = 0x7f0b0025;
        public static int retry = 0x7f0b0026;
        public static int send_failed = 0x7f0b0027;
        public static int sending_code = 0x7f0b0028;
        public static int server_error = 0x7f0b0029;
        public static int tab_create = 0x7f0b002b;
        public static int tab_discover = 0x7f0b002c;
        public static int tab_feed = 0x7f0b002d;
        public static int tab_me = 0x7f0b002e;
        public static int terms_text = 0x7f0b002f;
        public static int user_agreement = 0x7f0b0030;
        public static int verification_code = 0x7f0b0031;
        public static int verifying_login = 0x7f0b0032;
        public static int welcome_login = 0x7f0b0033;
    }

    public static final class style {
        private style() {}
        public static int Theme_KitAndroid = 0x7f0c0009;
        public static int Theme_KitAndroid_Launch = 0x7f0c000a;
        public static int Theme_KitAndroid_Login = 0x7f0c000b;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f0e0000;
        public static int data_extraction_rules = 0x7f0e0001;
        public static int file_paths = 0x7f0e0002;
    }
}
