package ca.galdanex.cs.lbs.nearbyfriend;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int go_button=0x7f050008;
        public static final int hostname_edit=0x7f050006;
        public static final int port_edit=0x7f050007;
        public static final int protocol_view=0x7f050009;
        public static final int title_left_text=0x7f050000;
        public static final int title_right_text=0x7f050001;
        public static final int useGPS=0x7f050002;
        public static final int xCoord_edit=0x7f050003;
        public static final int yCoord_edit=0x7f050004;
        public static final int xCoord_text=0x7f050005;
    }
    public static final class layout {
        public static final int custom_title=0x7f030000;
        public static final int main=0x7f030001;
        public static final int message=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int go_button=0x7f040002;
        public static final int proxy_text=0x7f040003;
        public static final int useGPS=0x7f040001;
    }
}
