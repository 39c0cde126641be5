package com.draneren.iptv;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int accent = 2131099673, bg = 2131099682, card = 2131099691, sub = 2131099750,
                text = 2131099757;
    }
    public static final class drawable {
        private drawable() {}
        public static int banner = 2131230799;
        public static int banner_tv = 2131230800;
        public static int btn_outline = 2131230805;
        public static int btn_primary = 2131230806;
        public static int dialog_bg = 2131230830;
        public static int field_bg = 2131230910;
        public static int ic_admin = 2131230913;
        public static int ic_bolt = 2131230914;
        public static int ic_broadcast = 2131230915;
        public static int ic_calendar = 2131230916;
        public static int ic_card = 2131230917;
        public static int ic_chat = 2131230918;
        public static int ic_clock = 2131230919;
        public static int ic_film = 2131230920;
        public static int ic_globe = 2131230921;
        public static int ic_grid = 2131230922;
        public static int ic_home = 2131230923;
        public static int ic_lang = 2131230924;
        public static int ic_launcher = 2131230925;
        public static int ic_list = 2131230926;
        public static int ic_logout = 2131230927;
        public static int ic_pause = 2131230928;
        public static int ic_person_add = 2131230929;
        public static int ic_play = 2131230930;
        public static int ic_plus = 2131230931;
        public static int ic_radio = 2131230932;
        public static int ic_star = 2131230933;
        public static int ic_stop = 2131230934;
        public static int ic_user = 2131230935;
        public static int item_bg = 2131230936;
        public static int lienzo_logo = 2131230937;
        public static int list_sel = 2131230938;
        public static int logo = 2131230939;
        public static int pay_cards = 2131230952;
        public static int pay_paypal = 2131230953;
        public static int pay_yape = 2131230954;
        public static int pay_yapeplin = 2131230955;
        public static int player_btn = 2131230956;
        public static int screen_bg = 2131230957;
    }
    public static final class layout {
        private layout() {}
        public static int activity_catalog = 2131558428;
        public static int activity_channels = 2131558429;
        public static int activity_main = 2131558430;
        public static int activity_player = 2131558431;
        public static int item_row = 2131558443;
    }
    public static final class id {
        private id() {}
        public static int add = 2131361851;
        public static int fav = 2131361933;
        public static int groups = 2131361941;
        public static int icon = 2131361944;
        public static int langs = 2131361953;
        public static int list = 2131361957;
        public static int logo = 2131361960;
        public static int name = 2131361966;
        public static int nav = 2131361967;
        public static int next = 2131361969;
        public static int osd = 2131361978;
        public static int player = 2131361980;
        public static int prev = 2131361982;
        public static int progress = 2131361983;
        public static int quality = 2131361986;
        public static int search = 2131361994;
        public static int star = 2131362018;
        public static int status = 2131362019;
        public static int sub = 2131362021;
        public static int subs = 2131362024;
        public static int title = 2131362046;
        public static int tsub = 2131362051;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths = 2132017152;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_bg = 2131623937;
        public static int ic_launcher_fg = 2131623938;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 2131886085;
        public static int ModernDialog = 2131886274;
        public static int ModernDialogButton = 2131886275;
        public static int ModernDialogTitle = 2131886276;
        public static int PlayerTheme = 2131886287;
    }
}
