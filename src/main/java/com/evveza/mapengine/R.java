package com.evveza.mapengine;

public final class R {

    public static final class color {
        public static final int MapEngine_MenuBackground = 2131558400;
        public static final int MapEngine_transparent = 2131558401;
        public static final int MapEngine_transparentBlack = 2131558402;
    }

    public static final class dimen {
        public static final int city_textsize = 2131296340;
        public static final int mapmenu_minwidth = 2131296346;
        public static final int mapplay_height = 2131296347;
    }

    public static final class drawable {
        public static final int back_selector = 2130837579;
        public static final int backhome = 2130837580;
        public static final int blackline = 2130837581;
        public static final int blackshape = 2130837582;
        public static final int btn_background = 2130837583;
        public static final int empty_selector = 2130837610;
        public static final int ic_action_search = 2130837611;
        public static final int last_frame = 2130837618;
        public static final int mapengine_background = 2130837621;
        public static final int mapengine_info = 2130837622;
        public static final int mapengine_tb_link = 2130837623;
        public static final int mapgroup_background = 2130837624;
        public static final int mapmenu_background = 2130837625;
        public static final int mapmenu_blue = 2130837626;
        public static final int mapmenu_grey = 2130837627;
        public static final int mapmenu_transparent = 2130837628;
        public static final int next_selector = 2130837629;
        public static final int pause = 2130837630;
        public static final int play = 2130837631;
        public static final int progress_bg_holo_light = 2130837634;
        public static final int progress_primary_holo_dark = 2130837635;
        public static final int progress_primary_holo_mapengine = 2130837636;
        public static final int progress_secondary_holo_light = 2130837637;
        public static final int start_selector = 2130837640;
        public static final int stop_selector = 2130837641;
        public static final int straptoright = 2130837642;
        public static final int tb_weather = 2130837910;
        public static final int timeseekbar = 2130837911;
    }

    public static final class id {
        public static final int image_back = 2131624215;
        public static final int image_forward = 2131624217;
        public static final int image_play = 2131624216;
        public static final int image_playControls = 2131624214;
        public static final int image_seekbar = 2131624218;
        public static final int map_control = 2131624206;
        public static final int map_legend = 2131624208;
        public static final int map_legend_image = 2131624213;
        public static final int map_legend_info = 2131624212;
        public static final int map_menu = 2131624205;
        public static final int map_view = 2131624207;
        public static final int menu_divider = 2131624211;
        public static final int menu_icon = 2131624209;
        public static final int menu_text = 2131624210;
    }

    public static final class layout {
        public static final int map_layout = 2130968619;
        public static final int menu_entry = 2130968620;
        public static final int menu_group = 2130968621;
        public static final int menu_legend = 2130968622;
        public static final int menu_play = 2130968623;
    }

    public static final class raw {
        public static final int cities = 2131099648;
    }

    public static final class string {
        public static final int weather_current = 2131165356;
        public static final int weather_general = 2131165357;
        public static final int weather_link = 2131165358;
    }
}
