/*
 * Holds integer resource ids in two nested groups, layouts and views. NotSupportedActivity reads
 * one of each, to set its content and to find its store button.
 */
package com.norlavia.android.versiontracker;

public final class ResourceIds {


    /**
     * Layout ids, as passed to setContentView.
     */
    public static final class LayoutIds {
        public static final int abc_action_bar_title_item = 2130903040;
        public static final int abc_action_bar_up_container = 2130903041;
        public static final int abc_action_bar_view_list_nav_layout = 2130903042;
        public static final int abc_action_menu_item_layout = 2130903043;
        public static final int abc_action_menu_layout = 2130903044;
        public static final int abc_action_mode_bar = 2130903045;
        public static final int abc_action_mode_close_item_material = 2130903046;
        public static final int abc_activity_chooser_view = 2130903047;
        public static final int abc_activity_chooser_view_list_item = 2130903048;
        public static final int abc_alert_dialog_button_bar_material = 2130903049;
        public static final int abc_alert_dialog_material = 2130903050;
        public static final int abc_dialog_title_material = 2130903052;
        public static final int abc_expanded_menu_layout = 2130903053;
        public static final int abc_list_menu_item_checkbox = 2130903054;
        public static final int abc_list_menu_item_icon = 2130903055;
        public static final int abc_list_menu_item_layout = 2130903056;
        public static final int abc_list_menu_item_radio = 2130903057;
        public static final int abc_popup_menu_header_item_layout = 2130903058;
        public static final int abc_popup_menu_item_layout = 2130903059;
        public static final int abc_screen_content_include = 2130903060;
        public static final int abc_screen_simple = 2130903061;
        public static final int abc_screen_simple_overlay_action_mode = 2130903062;
        public static final int abc_screen_toolbar = 2130903063;
        public static final int abc_search_dropdown_item_icons_2line = 2130903064;
        public static final int abc_search_view = 2130903065;
        public static final int abc_select_dialog_material = 2130903066;
        public static final int cmns_dialog_progress = 2130903078;
        public static final int cmns_item_bottom_fail = 2130903079;
        public static final int cmns_item_bottom_loading = 2130903080;
        public static final int cmns_view_gallery = 2130903081;
        public static final int cmns_view_loading = 2130903082;
        public static final int notification_media_action = 2130903156;
        public static final int notification_media_cancel_action = 2130903157;
        public static final int notification_template_big_media = 2130903158;
        public static final int notification_template_big_media_narrow = 2130903160;
        public static final int notification_template_media = 2130903165;
        public static final int notification_template_part_chronometer = 2130903167;
        public static final int notification_template_part_time = 2130903168;
        public static final int select_dialog_item_material = 2130903169;
        public static final int select_dialog_multichoice_material = 2130903170;
        public static final int select_dialog_singlechoice_material = 2130903171;
        public static final int support_simple_spinner_dropdown_item = 2130903172;
        /**
         * Left blank and set in the static block below, so it is not a compile-time constant.
         * Other classes read its value when LayoutIds is initialized instead of having the number
         * copied into them at compile time.
         */
        public static final int version_tracker_activity_not_supported;

        static {
            version_tracker_activity_not_supported = 2130903176;
        }
    }


    /**
     * View ids, as passed to findView.
     */
    public static final class ViewIds {
        public static final int action0 = 2131624230;
        public static final int action_bar = 2131624045;
        public static final int action_bar_activity_content = 2131623936;
        public static final int action_bar_container = 2131624044;
        public static final int action_bar_root = 2131624040;
        public static final int action_bar_spinner = 2131623937;
        public static final int action_bar_subtitle = 2131624011;
        public static final int action_bar_title = 2131624010;
        public static final int action_context_bar = 2131624046;
        public static final int action_divider = 2131624234;
        public static final int action_menu_divider = 2131623938;
        public static final int action_menu_presenter = 2131623939;
        public static final int action_mode_bar = 2131624042;
        public static final int action_mode_bar_stub = 2131624041;
        public static final int action_mode_close_button = 2131624012;
        public static final int activity_chooser_view_content = 2131624013;
        public static final int add = 2131623969;
        public static final int adjust_height = 2131623994;
        public static final int adjust_width = 2131623995;
        public static final int alertTitle = 2131624033;
        public static final int always = 2131623998;
        public static final int auto = 2131623976;
        public static final int beginning = 2131623992;
        public static final int bottom = 2131623977;
        public static final int buttonPanel = 2131624020;
        public static final int cancel_action = 2131624231;
        public static final int checkbox = 2131624036;
        public static final int chronometer = 2131624239;
        public static final int collapseActionView = 2131623999;
        public static final int contentPanel = 2131624023;
        public static final int custom = 2131624030;
        public static final int customPanel = 2131624029;
        public static final int dark = 2131624006;
        public static final int decor_content_parent = 2131624043;
        public static final int default_activity_button = 2131624016;
        public static final int disableHome = 2131623957;
        public static final int edit_query = 2131624047;
        public static final int end = 2131623952;
        public static final int end_padder = 2131624248;
        public static final int error_layout = 2131624103;
        public static final int expand_activities_button = 2131624014;
        public static final int expanded_menu = 2131624035;
        public static final int home = 2131623940;
        public static final int homeAsUp = 2131623958;
        public static final int icon = 2131624018;
        public static final int icon_only = 2131624003;
        public static final int ifRoom = 2131624000;
        public static final int image = 2131624015;
        public static final int info = 2131624078;
        public static final int item_touch_helper_previous_elevation = 2131623941;
        public static final int light = 2131624007;
        public static final int line1 = 2131624244;
        public static final int line3 = 2131624246;
        public static final int listMode = 2131623954;
        public static final int list_item = 2131624017;
        public static final int loading_error_image = 2131624109;
        public static final int loading_error_text = 2131624110;
        public static final int loading_layout = 2131624107;
        public static final int loading_retry_button = 2131624104;
        public static final int loading_text = 2131624108;
        public static final int media_actions = 2131624233;
        public static final int message = 2131624102;
        public static final int middle = 2131623993;
        public static final int multiply = 2131623970;
        public static final int never = 2131624001;
        public static final int none = 2131623959;
        public static final int normal = 2131623955;
        public static final int parentPanel = 2131624022;
        public static final int photo_view = 2131624106;
        public static final int progress_circular = 2131623942;
        public static final int progress_horizontal = 2131623943;
        public static final int radio = 2131624038;
        public static final int screen = 2131623971;
        public static final int scrollIndicatorDown = 2131624028;
        public static final int scrollIndicatorUp = 2131624024;
        public static final int scrollView = 2131624025;
        public static final int search_badge = 2131624049;
        public static final int search_bar = 2131624048;
        public static final int search_button = 2131624050;
        public static final int search_close_btn = 2131624055;
        public static final int search_edit_frame = 2131624051;
        public static final int search_go_btn = 2131624057;
        public static final int search_mag_icon = 2131624052;
        public static final int search_plate = 2131624053;
        public static final int search_src_text = 2131624054;
        public static final int search_voice_btn = 2131624058;
        public static final int select_dialog_listview = 2131624059;
        public static final int shortcut = 2131624037;
        public static final int showCustom = 2131623960;
        public static final int showHome = 2131623961;
        public static final int showTitle = 2131623962;
        public static final int spacer = 2131624021;
        public static final int split_action_bar = 2131623944;
        public static final int src_atop = 2131623972;
        public static final int src_in = 2131623973;
        public static final int src_over = 2131623974;
        public static final int standard = 2131624004;
        public static final int status_bar_latest_event_content = 2131624232;
        public static final int stub_clock = 2131624105;
        public static final int submenuarrow = 2131624039;
        public static final int submit_area = 2131624056;
        public static final int tabMode = 2131623956;
        public static final int text = 2131624247;
        public static final int text2 = 2131624245;
        public static final int textSpacerNoButtons = 2131624027;
        public static final int time = 2131624238;
        public static final int title = 2131624019;
        public static final int title_template = 2131624032;
        /**
         * Set in the static block below, like version_tracker_activity_not_supported, so it is
         * read at class initialization rather than inlined. NotSupportedActivity finds its Google
         * Play button with it.
         */
        public static final int to_google_play_btn;
        public static final int top = 2131623983;
        public static final int topPanel = 2131624031;
        public static final int up = 2131623949;
        public static final int useLogo = 2131623963;
        public static final int wide = 2131624005;
        public static final int withText = 2131624002;
        public static final int wrap_content = 2131623975;

        static {
            to_google_play_btn = 2131624252;
        }
    }

}
