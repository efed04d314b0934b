package com.example;

public final class R {

    private R() {}

    public static final class color {

        private color() {}

        public static int black = 2130837506;

        public static int purple_200 = 2130837511;

        public static int purple_500 = 2130837512;

        public static int purple_700 = 2130837513;

        public static int teal_200 = 2130837514;

        public static int teal_700 = 2130837515;

        public static int white = 2130837518;

    }

    public static final class drawable {

        private drawable() {}

        public static int ic_launcher_art = 2130968582;

        public static int ic_launcher_background = 2130968583;

        public static int ic_launcher_foreground = 2130968584;

        public static int ic_notif_gageh = 2130968585;

    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 2131230720;

        public static int ic_launcher_round = 2131230721;

    }

    public static final class raw {

        private raw() {}

        public static int notif_chat = 2131296256;

        public static int notif_order = 2131296257;

        public static int ring_call = 2131296258;

    }

    public static final class string {

        private string() {}

        public static int app_name = 2131361793;

        public static int bg_service_desc_driver = 2131361794;

        public static int bg_service_desc_passenger = 2131361795;

        public static int bg_service_title = 2131361796;

        public static int check_network_button = 2131361804;

        public static int load_error_title = 2131361812;

        public static int no_internet_desc = 2131361871;

        public static int no_internet_title = 2131361872;

        public static int notif_channel_call_desc = 2131361874;

        public static int notif_channel_call_name = 2131361875;

        public static int notif_channel_chat_desc = 2131361876;

        public static int notif_channel_chat_name = 2131361877;

        public static int notif_channel_order_desc = 2131361878;

        public static int notif_channel_order_name = 2131361879;

        public static int notif_channel_sync_desc = 2131361880;

        public static int notif_channel_sync_name = 2131361881;

        public static int permission_denied_title = 2131361882;

        public static int permission_grant_button = 2131361883;

        public static int permission_popup_desc = 2131361884;

        public static int permission_popup_title = 2131361885;

        public static int permission_settings_button = 2131361886;

        public static int popup_close_button = 2131361887;

        public static int popup_later_button = 2131361888;

        public static int popup_retry_button = 2131361889;

        public static int retry_check_button = 2131361892;

    }

    public static final class style {

        private style() {}

        public static int Theme_MyApplication = 2131427338;

    }

    public static final class xml {

        private xml() {}

        public static int backup_rules = 2131558400;

        public static int data_extraction_rules = 2131558401;

    }
}
