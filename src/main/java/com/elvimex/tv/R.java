package com.elvimex.tv;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int macaw_icon_background = 2131099708;
        public static int macaw_launcher_background = 2131099709;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_catchup = 2131230894;
        public static int ic_category_eye = 2131230895;
        public static int ic_category_eye_off = 2131230896;
        public static int ic_category_fixed = 2131230897;
        public static int ic_category_lock = 2131230898;
        public static int ic_category_reorder = 2131230899;
        public static int ic_category_reset = 2131230900;
        public static int ic_category_unlock = 2131230901;
        public static int ic_channel_down = 2131230902;
        public static int ic_channel_favorite = 2131230903;
        public static int ic_channel_information = 2131230904;
        public static int ic_channel_logo = 2131230905;
        public static int ic_channel_number = 2131230906;
        public static int ic_channel_up = 2131230907;
        public static int ic_chevron_down = 2131230908;
        public static int ic_chevron_up = 2131230909;
        public static int ic_current_time = 2131230910;
        public static int ic_delete_history = 2131230911;
        public static int ic_edit_playlist = 2131230912;
        public static int ic_epg_source = 2131230913;
        public static int ic_episode_next = 2131230914;
        public static int ic_episode_previous = 2131230915;
        public static int ic_exit_confirm = 2131230916;
        public static int ic_exit_stay = 2131230917;
        public static int ic_guide_layout = 2131230918;
        public static int ic_live_epg = 2131230919;
        public static int ic_macaw_foreground = 2131230920;
        public static int ic_mic = 2131230921;
        public static int ic_movie_audio = 2131230922;
        public static int ic_movie_settings = 2131230923;
        public static int ic_movie_subtitles = 2131230924;
        public static int ic_my_channels = 2131230925;
        public static int ic_my_movies = 2131230926;
        public static int ic_my_series = 2131230927;
        public static int ic_player_forward = 2131230928;
        public static int ic_player_pause = 2131230929;
        public static int ic_player_play = 2131230930;
        public static int ic_player_rewind = 2131230931;
        public static int ic_refresh_servers = 2131230932;
        public static int ic_search = 2131230933;
        public static int ic_server_urls = 2131230934;
        public static int ic_settings = 2131230935;
        public static int ic_settings_language = 2131230936;
        public static int ic_settings_playlists = 2131230937;
        public static int ic_settings_theme = 2131230938;
        public static int ic_tip_back = 2131230939;
        public static int ic_tip_left = 2131230940;
        public static int ic_tip_move = 2131230941;
        public static int ic_tip_ok = 2131230942;
        public static int ic_tip_right = 2131230943;
        public static int ic_tv_rewind = 2131230945;
        public static int macaw_mark = 2131230944;
        public static int tv_banner = 2131230961;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_macaw = 2131623937;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755036;
    }

    public static final class style {
        private style() {}

        public static int Theme_Macaw = 2131820845;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 2131951616;
    }
}
