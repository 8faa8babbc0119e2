package com.pubmatic.sdk.appopenad;

public final class R {
    private R() {
    }

    public static final class animator {
        public static int pob_progress_animator = 2130837538;

        private animator() {
        }
    }

    public static final class color {

        public static int pob_app_name_text_color = 2131100650;
        public static int pob_app_open_header_bg = 2131100651;
        public static int pob_background_white = 2131100652;
        public static int pob_button_background = 2131100653;
        public static int pob_button_pressed = 2131100654;
        public static int pob_content_background = 2131100655;
        public static int pob_custom_page_background_color = 2131100659;
        public static int pob_forward_arrow_blue = 2131100660;
        public static int pob_forward_arrow_color = 2131100661;
        public static int pob_forward_text_color = 2131100662;
        public static int pob_forward_text_gray = 2131100663;
        public static int pob_semi_transparent_color = 2131100670;
        public static int pob_spinner_background = 2131100672;

        private color() {
        }
    }

    public static final class dimen {

        public static int pob_app_icon_margin_end = 2131166435;
        public static int pob_app_icon_size = 2131166436;
        public static int pob_app_name_max_width = 2131166437;
        public static int pob_app_name_text_size = 2131166438;
        public static int pob_content_padding = 2131166443;
        public static int pob_continue_text_margin_end = 2131166444;
        public static int pob_continue_text_size = 2131166445;

        public static int pob_forward_arrow_margin_end = 2131166515;
        public static int pob_forward_arrow_size = 2131166516;
        public static int pob_forward_btn_margin_start = 2131166517;
        public static int pob_forward_btn_padding_end = 2131166518;
        public static int pob_forward_btn_padding_start = 2131166519;
        public static int pob_forward_btn_size = 2131166520;
        public static int pob_header_bottom_margin = 2131166521;
        public static int pob_header_height = 2131166522;
        public static int pob_header_item_spacing = 2131166523;
        public static int pob_header_left_corner_radius = 2131166524;
        public static int pob_header_padding = 2131166525;
        public static int pob_header_padding_start = 2131166526;
        public static int pob_header_right_corner_radius = 2131166527;
        public static int pob_header_width = 2131166528;
        public static int pob_loading_indicator_margin_end = 2131166542;
        public static int pob_vector_icon_height = 2131166560;
        public static int pob_vector_icon_width = 2131166561;
        public static int pob_webview_corner_radius = 2131166562;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int pob_circular_progress_drawable = 2131231690;
        public static int pob_header_rounded_background = 2131231695;
        public static int pob_ic_forward_arrow_blue = 2131231703;
        public static int pob_webview_rounded_background = 2131231717;

        private drawable() {
        }
    }

    public static final class id {
        public static int pob_app_icon = 2131363059;
        public static int pob_app_name = 2131363060;
        public static int pob_app_open_forward_btn = 2131363061;
        public static int pob_app_open_forward_icon = 2131363062;
        public static int pob_content_container = 2131363064;
        public static int pob_continue_to_app = 2131363065;
        public static int pob_header_action_container = 2131363077;
        public static int pob_header_container = 2131363078;
        public static int pob_loading_indicator = 2131363085;

        private id() {
        }
    }

    public static final class layout {
        public static int pob_app_open_ad_container = 2131558868;

        private layout() {
        }
    }

    public static final class string {

        public static int app_name = 2131951653;

        public static int pob_app_icon_description = 2131952224;

        public static int pob_continue_to_app = 2131952225;

        public static int pob_forward_button_description = 2131952226;

        public static int pob_loading_progress_description = 2131952227;

        private string() {
        }
    }
}
