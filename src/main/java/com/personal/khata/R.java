package com.personal.khata;

//@formatter:off
public final class R {
    private R() {}

    public static final class drawable {
        public static int bg_card = 0x7f080079;
        public static int bg_group = 0x7f08007a;
        public static int bg_player_top = 0x7f08007b;
        public static int bg_round_button = 0x7f08007c;
        public static int bg_search = 0x7f08007d;
        public static int ic_aspect = 0x7f0800dd;
        public static int ic_back = 0x7f0800de;
        public static int ic_chat = 0x7f0800e5;
        public static int ic_fullscreen = 0x7f0800e8;
        public static int ic_globe = 0x7f0800e9;
        public static int ic_history = 0x7f0800ea;
        public static int ic_list = 0x7f0800ee;
        public static int ic_logo_placeholder = 0x7f0800ef;
        public static int ic_news = 0x7f0800f7;
        public static int ic_next = 0x7f0800f8;
        public static int ic_pause = 0x7f0800f9;
        public static int ic_play = 0x7f0800fa;
        public static int ic_playlist_add = 0x7f0800fb;
        public static int ic_previous = 0x7f0800fc;
        public static int ic_refresh = 0x7f0800fd;
        public static int ic_search = 0x7f0800fe;
        public static int ic_sports = 0x7f080100;
        public static int ic_star = 0x7f080101;
        public static int ic_star_border = 0x7f080102;
        public static int ic_tv = 0x7f080103;
        // Adaptive launcher icon layers.
        public static int ic_launcher_background = 0x7f0800ec;
        public static int ic_launcher_foreground = 0x7f0800ed;
        private drawable() {}
    }

    public static final class color {
        public static int background = 0x7f06001e;
        public static int surface = 0x7f0602eb;
        public static int surface_high = 0x7f0602ec;
        public static int group_text = 0x7f060067;
        public static int outline = 0x7f0602dc;
        public static int accent = 0x7f060019;
        public static int text = 0x7f0602f3;
        public static int text_dim = 0x7f0602f4;
        public static int black = 0x7f060023;
        public static int white = 0x7f0602f7;
        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_round = 0x7f0f0001;
        private mipmap() {}
    }

    public static final class style {
        public static int Base_Theme_Personalkhata = 0x7f120078;
        public static int Theme_Personalkhata = 0x7f120292;
        public static int Theme_Personalkhata_Player = 0x7f120293;
        private style() {}
    }

    public static final class layout {
        public static int item_channel = 0x7f0d003b;
        public static int item_group = 0x7f0d003d;
        public static int activity_main = 0x7f0d001d;
        public static int activity_player = 0x7f0d001e;
        public static int activity_browse = 0x7f0d001c;
        public static int item_tile = 0x7f0d003e;
        public static int item_drawer = 0x7f0d003c;
        private layout() {}
    }

    public static final class id {
        public static int main = 0x7f0a0137;
        public static int search = 0x7f0a01cd;
        public static int tiles = 0x7f0a0228;
        public static int tileIcon = 0x7f0a0225;
        public static int tileTitle = 0x7f0a0227;
        public static int tileSubtitle = 0x7f0a0226;
        public static int groups = 0x7f0a0113;
        public static int groupName = 0x7f0a0110;
        public static int groupCount = 0x7f0a010f;
        public static int channels = 0x7f0a0074;
        public static int channelLogo = 0x7f0a0071;
        public static int channelName = 0x7f0a0072;
        public static int channelStar = 0x7f0a0073;
        public static int playerView = 0x7f0a01ad;
        public static int status = 0x7f0a01fd;
        public static int playerTitle = 0x7f0a01ac;
        public static int playerSubtitle = 0x7f0a01ab;
        public static int back = 0x7f0a0058;
        public static int retry = 0x7f0a01ba;
        public static int progress = 0x7f0a01b3;
        public static int touch = 0x7f0a0230;
        public static int overlay = 0x7f0a019b;
        public static int playerBack = 0x7f0a01aa;
        public static int playPause = 0x7f0a01a9;
        public static int previous = 0x7f0a01b2;
        public static int next = 0x7f0a017d;
        public static int favorite = 0x7f0a00f6;
        public static int aspect = 0x7f0a0052;
        public static int errorPanel = 0x7f0a00bd;
        public static int errorText = 0x7f0a00bf;
        public static int errorRetry = 0x7f0a00be;
        public static int errorNext = 0x7f0a00bc;
        public static int drawer = 0x7f0a00ac;
        public static int root = 0x7f0a01c0;
        public static int openDrawer = 0x7f0a018a;
        public static int drawerName = 0x7f0a00ad;
        public static int title = 0x7f0a022a;
        private id() {}
    }

    public static final class string {
        public static int app_name = 0x7f11001c;
        public static int home_note = 0x7f110070;
        public static int home_tagline = 0x7f110071;
        public static int cd_previous = 0x7f110031;
        public static int cd_next = 0x7f11002f;
        public static int cd_play_pause = 0x7f110030;
        public static int cd_back = 0x7f11002c;
        public static int cd_favorite = 0x7f11002e;
        public static int cd_aspect = 0x7f11002b;
        public static int cd_channel_list = 0x7f11002d;
        public static int retry = 0x7f1100de;
        public static int search_hint = 0x7f1100df;
        public static int next_channel = 0x7f1100d8;
        private string() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;
        private xml() {}
    }
}
