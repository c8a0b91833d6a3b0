/*
 * Holds named int constants for views that other code looks up by name. Most are compile-time
 * constants set at their declaration. The last nine, from btn_update_background to
 * vg_update_progress, are blank finals that only the static block assigns, so their numbers live
 * in this class and are not copied into callers.
 */
package com.belnenex.update;

public final class ViewIds {
    /**
     * A declaration with an initializer is a constant expression, so javac copies the number into
     * every class that reads it. After changing one, recompile all readers, or they keep the old
     * number. Such constants can also be switch case labels, which the blank finals at the end
     * cannot.
     */
    public static final int action_bar = 2131165205;
    public static final int action_bar_activity_content = 2131165206;
    public static final int action_bar_container = 2131165207;

    public static final int action_bar_root = 2131165208;

    public static final int action_bar_spinner = 2131165209;

    public static final int action_bar_subtitle = 2131165210;

    public static final int action_bar_title = 2131165211;

    public static final int action_container = 2131165212;

    public static final int action_context_bar = 2131165213;

    public static final int action_divider = 2131165214;

    public static final int action_image = 2131165215;

    public static final int action_menu_divider = 2131165216;

    public static final int action_menu_presenter = 2131165217;

    public static final int action_mode_bar = 2131165218;

    public static final int action_mode_bar_stub = 2131165219;

    public static final int action_mode_close_button = 2131165220;

    public static final int action_text = 2131165221;

    public static final int actions = 2131165222;

    public static final int activity_chooser_view_content = 2131165223;

    public static final int add = 2131165224;

    public static final int alertTitle = 2131165225;
    /**
     * The numbers ascend in declaration order but skip ranges, for example 2131165225 for
     * alertTitle and 2131165237 for async. Nothing here depends on the size of a gap.
     */
    public static final int async = 2131165237;
    public static final int blocking = 2131165260;
    public static final int buttonPanel = 2131165299;
    public static final int checkbox = 2131165324;
    public static final int chronometer = 2131165327;
    public static final int contentPanel = 2131165337;
    public static final int custom = 2131165339;
    public static final int customPanel = 2131165340;
    public static final int decor_content_parent = 2131165346;

    public static final int default_activity_button = 2131165347;

    public static final int edit_query = 2131165368;
    public static final int expand_activities_button = 2131165374;

    public static final int expanded_menu = 2131165375;
    public static final int forever = 2131165386;

    public static final int home = 2131165404;

    public static final int icon = 2131165413;

    public static final int icon_group = 2131165414;

    public static final int image = 2131165420;

    public static final int info = 2131165426;

    public static final int italic = 2131165428;

    public static final int line1 = 2131165517;

    public static final int line3 = 2131165518;

    public static final int listMode = 2131165520;

    public static final int list_item = 2131165521;

    public static final int message = 2131165564;

    public static final int multiply = 2131165568;

    public static final int none = 2131165579;

    public static final int normal = 2131165580;

    public static final int notification_background = 2131165581;

    public static final int notification_main_column = 2131165582;

    public static final int notification_main_column_container = 2131165583;

    public static final int parentPanel = 2131165590;

    public static final int progress_circular = 2131165614;

    public static final int progress_horizontal = 2131165615;

    public static final int radio = 2131165617;

    public static final int right_icon = 2131165628;

    public static final int right_side = 2131165631;

    public static final int screen = 2131165658;
    public static final int scrollIndicatorDown = 2131165659;

    public static final int scrollIndicatorUp = 2131165660;

    public static final int scrollView = 2131165661;

    public static final int search_badge = 2131165662;

    public static final int search_bar = 2131165663;

    public static final int search_button = 2131165666;

    public static final int search_close_btn = 2131165667;

    public static final int search_edit_frame = 2131165668;

    public static final int search_go_btn = 2131165669;

    public static final int search_mag_icon = 2131165670;

    public static final int search_plate = 2131165671;

    public static final int search_src_text = 2131165672;

    public static final int search_voice_btn = 2131165673;

    public static final int select_dialog_listview = 2131165675;

    public static final int shortcut = 2131165684;

    public static final int spacer = 2131165696;

    public static final int split_action_bar = 2131165699;

    public static final int src_atop = 2131165703;

    public static final int src_in = 2131165704;

    public static final int src_over = 2131165705;

    public static final int submenuarrow = 2131165714;

    public static final int submit_area = 2131165715;

    public static final int tabMode = 2131165718;

    public static final int text = 2131165725;

    public static final int text2 = 2131165728;

    public static final int textSpacerNoButtons = 2131165730;

    public static final int textSpacerNoTitle = 2131165731;

    public static final int time = 2131165739;

    public static final int title = 2131165742;

    public static final int titleDividerNoCustom = 2131165743;

    public static final int title_template = 2131165744;
    public static final int topPanel = 2131165758;

    public static final int uniform = 2131165853;
    public static final int up = 2131165854;

    public static final int wrap_content = 2131165878;
    /**
     * These nine have no initializer. Java requires each one to be assigned exactly once before
     * class initialization finishes, and the static block does this.
     */
    public static final int btn_update_background;
    public static final int btn_update_cancel;
    public static final int btn_update_ok;
    public static final int pb_update_progress;
    public static final int tv_update_info;
    public static final int tv_update_progress;
    public static final int tv_update_version_info;
    public static final int vg_update_info;
    public static final int vg_update_progress;

    // Assigned at class initialization, so callers read these values instead of inlining them.
    static {
        // Each static-block value fits into the ascending order of the initialized constants
        // without matching any of them. For example, 2131165296 to 2131165298 lie between blocking
        // at 2131165260 and buttonPanel at 2131165299.
        btn_update_background = 2131165296;
        btn_update_cancel = 2131165297;
        btn_update_ok = 2131165298;
        // 2131165598 sits between parentPanel (2131165590) and progress_circular (2131165614). The
        // three values from 2131165846 lie between topPanel and uniform, and the two from
        // 2131165863 lie between up and wrap_content.
        pb_update_progress = 2131165598;
        tv_update_info = 2131165846;
        tv_update_progress = 2131165847;
        tv_update_version_info = 2131165848;
        vg_update_info = 2131165863;
        vg_update_progress = 2131165864;
    }
}
