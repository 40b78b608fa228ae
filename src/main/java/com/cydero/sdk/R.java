package com.cydero.sdk;

public final class R {
    private R() {}

    public static final class layout {
        public static int banner_ad_layout = 2131558433;

        private layout() {}
    }

    public static final class raw {
        public static int cydero_notification = 2131886091;

        private raw() {}
    }

    public static final class string {
        public static int notification_you_have_unread_messages = 2131951999;

        private string() {}
    }
}
