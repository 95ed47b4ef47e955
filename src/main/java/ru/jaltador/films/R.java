package ru.jaltador.films;

public final class R {
    private R() {}

    public static final class color {
        public static int beaver_icon_background = 2130903042;
        private color() {}
    }

    public static final class drawable {
        public static int beaver_banner = 2131034112;
        public static int beaver_films_tv_banner = 2131034113;
        public static int beaver_icon = 2131034114;
        public static int beaver_icon_foreground = 2131034115;
        public static int beaver_lux = 2131034116;
        public static int beaver_lux_banner = 2131034117;
        public static int beaver_startup_still = 2131034118;
        public static int glyph_account = 2131034200;
        public static int glyph_animation = 2131034201;
        public static int glyph_animations = 2131034202;
        public static int glyph_animationtv = 2131034203;
        public static int glyph_back = 2131034204;
        public static int glyph_check = 2131034205;
        public static int glyph_chevron_down = 2131034206;
        public static int glyph_chevron_left = 2131034207;
        public static int glyph_chevron_right = 2131034208;
        public static int glyph_close = 2131034209;
        public static int glyph_download = 2131034210;
        public static int glyph_edit = 2131034211;
        public static int glyph_favorite = 2131034212;
        public static int glyph_filled = 2131034213;
        public static int glyph_film = 2131034214;
        public static int glyph_film_4k = 2131034215;
        public static int glyph_filters = 2131034216;
        public static int glyph_flag = 2131034217;
        public static int glyph_folder = 2131034218;
        public static int glyph_forward = 2131034219;
        public static int glyph_fullscreen = 2131034220;
        public static int glyph_history = 2131034221;
        public static int glyph_home = 2131034222;
        public static int glyph_info = 2131034223;
        public static int glyph_list = 2131034224;
        public static int glyph_map = 2131034225;
        public static int glyph_menu = 2131034226;
        public static int glyph_movies = 2131034227;
        public static int glyph_network = 2131034228;
        public static int glyph_new = 2131034229;
        public static int glyph_next = 2131034230;
        public static int glyph_pause = 2131034231;
        public static int glyph_play = 2131034232;
        public static int glyph_popular = 2131034233;
        public static int glyph_power = 2131034234;
        public static int glyph_previous = 2131034235;
        public static int glyph_refresh = 2131034236;
        public static int glyph_retry = 2131034237;
        public static int glyph_rewind = 2131034238;
        public static int glyph_search = 2131034239;
        public static int glyph_seed = 2131034240;
        public static int glyph_series = 2131034241;
        public static int glyph_settings = 2131034242;
        public static int glyph_star = 2131034243;
        public static int glyph_subtitles = 2131034244;
        public static int glyph_trash = 2131034245;
        public static int glyph_volume = 2131034246;
        public static int ic_favorite = 2131034247;
        public static int ic_settings = 2131034248;
        public static int lux_control_background = 2131034249;
        public static int lux_filmstrip = 2131034250;
        public static int lux_player_scrim = 2131034251;
        public static int poster_stolen = 2131034264;
        private drawable() {}
    }

    public static final class id {
        public static int lux_next = 2131165293;
        public static int lux_previous = 2131165294;
        public static int lux_video = 2131165295;
        public static int lux_title = 2131165296;
        public static int lux_stats = 2131165297;
        public static int lux_buffer = 2131165298;
        public static int lux_play = 2131165299;
        public static int lux_retry = 2131165300;
        private id() {}
    }

    public static final class layout {
        public static int lux_player = 2131296267;
        public static int lux_player_controls = 2131296268;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_beaver_films = 2131361792;
        private mipmap() {}
    }

    public static final class raw {
        public static int beaver_startup = 2131492864;
        private raw() {}
    }

    public static final class style {
        public static int AppTheme = 2131623936;
        public static int ShareReelTheme = 2131623969;
        private style() {}
    }

    public static final class xml {
        public static int update_paths = 2131755008;
        private xml() {}
    }
}
