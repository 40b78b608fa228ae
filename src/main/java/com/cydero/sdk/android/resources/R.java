package com.cydero.sdk.android.resources;

public final class R {
    private R() {}

    public static final class dimen {
        public static int item_touch_helper_max_drag_scroll_per_frame = 2131165467;

        private dimen() {}
    }

    public static final class drawable {
        public static int app_banner = 2131230852;
        public static int app_icon = 2131230853;
        public static int app_icon_background = 2131230854;
        public static int app_icon_foreground = 2131230855;
        public static int fragment_medrect_background = 2131231075;
        public static int fragment_medrect_bg = 2131231076;
        public static int leanplum_default_push_icon = 2131231169;
        public static int notifications_icon = 2131231258;

        private drawable() {}
    }

    public static final class id {
        public static int continue_button = 2131362004;
        public static int item_touch_helper_previous_elevation = 2131362297;
        public static int medrect_container = 2131362346;
        public static int remove_ads_button = 2131362495;

        private id() {}
    }

    public static final class layout {
        public static int fragment_medrect = 2131558490;

        private layout() {}
    }

    public static final class mipmap {
        public static int app_icon = 2131755008;
        public static int app_icon_background = 2131755009;
        public static int app_icon_foreground = 2131755010;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131951652;
        public static int gcmSenderId = 2131951832;
        public static int google_app_id = 2131951839;
        public static int google_play_games_app_id = 2131951841;
        public static int hello_blank_fragment = 2131951842;
        public static int lib_name = 2131951881;
        public static int unityads_buffering_text = 2131952067;
        public static int unityads_default_video_length_text = 2131952068;
        public static int unityads_lib_name = 2131952069;
        public static int unityads_mute_character = 2131952070;
        public static int unityads_skip_video_prefix = 2131952071;
        public static int unityads_skip_video_suffix = 2131952072;
        public static int unityads_skip_video_text = 2131952073;
        public static int unityads_tap_to_continue = 2131952074;
        public static int unityads_video_end_prefix = 2131952075;
        public static int unityads_video_end_suffix = 2131952076;

        private string() {}
    }

    public static final class style {
        public static int Theme_Fragment_Medrect = 2132017994;
        public static int UnityThemeSelector = 2132017996;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 2132148231;
        public static int opencoding_console_file_paths = 2132148232;

        private xml() {}
    }
}
