package com.cydero.diceunity;

public final class R {
    private R() {}

    public static final class color {
        public static int background = 2131099698;
        public static int black = 2131099704;
        public static int blue = 2131099705;
        public static int colorAccent = 2131099732;
        public static int colorPrimary = 2131099733;
        public static int colorPrimaryDark = 2131099734;
        public static int gray = 2131099818;
        public static int lightGray = 2131099851;

        private color() {}
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131165265;
        public static int activity_vertical_margin = 2131165266;
        public static int show_chat_limit_threshold = 2131166115;

        private dimen() {}
    }

    public static final class drawable {
        public static int back = 2131230907;
        public static int block = 2131230908;
        public static int clear = 2131230928;
        public static int default_profile_image = 2131230971;
        public static int important = 2131231166;
        public static int loading = 2131231170;
        public static int loading_anim = 2131231171;
        public static int send = 2131231264;
        public static int their_message_bg = 2131231267;
        public static int your_message_bg = 2131231287;

        private drawable() {}
    }

    public static final class id {
        public static int InnerRelativeLayout = 2131361803;
        public static int back_button = 2131361920;
        public static int block_button = 2131361930;
        public static int block_item = 2131361931;
        public static int chat_limit = 2131361963;
        public static int chat_view = 2131361964;
        public static int clear_button = 2131361970;
        public static int clear_item = 2131361971;
        public static int footer = 2131362145;
        public static int image_view = 2131362281;
        public static int input = 2131362287;
        public static int list_view = 2131362313;
        public static int send_button = 2131362535;
        public static int swipe_refresh = 2131362590;
        public static int text_view = 2131362618;
        public static int timestamp = 2131362627;
        public static int top_bar_text = 2131362634;

        private id() {}
    }

    public static final class integer {
        public static int maximum_chat_length = 2131427386;

        private integer() {}
    }

    public static final class layout {
        public static int activity_main = 2131558428;
        public static int chat_item_system = 2131558447;
        public static int chat_item_theirs = 2131558448;
        public static int chat_item_yours = 2131558449;
        public static int chat_view = 2131558450;

        private layout() {}
    }

    public static final class menu {
        public static int menu = 2131689474;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755012;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131951652;
        public static int block_item = 2131951667;
        public static int block_user_message = 2131951668;
        public static int block_user_title = 2131951669;
        public static int cancel_button = 2131951684;
        public static int clear_item = 2131951688;
        public static int clear_message_message = 2131951689;
        public static int clear_message_title = 2131951690;
        public static int copy_message = 2131951740;
        public static int delete_button = 2131951748;
        public static int no_button = 2131951995;
        public static int resend_message = 2131952035;
        public static int resend_title = 2131952036;
        public static int send_button = 2131952052;
        public static int yes_button = 2131952089;

        private string() {}
    }

    public static final class style {
        public static int AlertDialogCustom = 2132017154;
        public static int AppTheme = 2132017165;
        public static int EditTextTheme = 2132017453;

        private style() {}
    }
}
