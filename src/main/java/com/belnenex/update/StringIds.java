/*
 * Holds named int constants for text entries that other code refers to by name. Most are
 * compile-time constants fixed at their declaration. Four update_ entries are blank finals that
 * only the static block assigns, so they are not constant expressions.
 */
package com.belnenex.update;

public final class StringIds {
    /**
     * Initialized entries are inlined into each reader at compile time, so changing a number here
     * takes effect in other classes only after they are rebuilt.
     */
    public static final int abc_action_bar_home_description = 2131492866;

    public static final int abc_action_bar_up_description = 2131492867;

    public static final int abc_action_menu_overflow_description = 2131492868;

    public static final int abc_action_mode_done = 2131492869;

    public static final int abc_activity_chooser_view_see_all = 2131492870;

    public static final int abc_activitychooserview_choose_application = 2131492871;
    public static final int abc_capital_off = 2131492872;
    public static final int abc_capital_on = 2131492873;
    public static final int abc_font_family_body_1_material = 2131492874;

    public static final int abc_font_family_body_2_material = 2131492875;

    public static final int abc_font_family_button_material = 2131492876;

    public static final int abc_font_family_caption_material = 2131492877;

    public static final int abc_font_family_display_1_material = 2131492878;

    public static final int abc_font_family_display_2_material = 2131492879;

    public static final int abc_font_family_display_3_material = 2131492880;

    public static final int abc_font_family_display_4_material = 2131492881;

    public static final int abc_font_family_headline_material = 2131492882;

    public static final int abc_font_family_menu_material = 2131492883;

    public static final int abc_font_family_subhead_material = 2131492884;

    public static final int abc_font_family_title_material = 2131492885;
    public static final int abc_search_hint = 2131492896;

    public static final int abc_searchview_description_clear = 2131492897;

    public static final int abc_searchview_description_query = 2131492898;

    public static final int abc_searchview_description_search = 2131492899;
    public static final int abc_searchview_description_submit = 2131492900;
    public static final int abc_searchview_description_voice = 2131492901;

    public static final int abc_shareactionprovider_share_with = 2131492902;

    public static final int abc_shareactionprovider_share_with_application = 2131492903;

    public static final int abc_toolbar_collapse_description = 2131492904;

    public static final int search_menu_title = 2131493043;

    public static final int status_bar_notification_info_overflow = 2131493058;
    /**
     * update_info and update_version_info have no initializer, like update_download_file_failed
     * and update_open_file_failed. Each must be assigned exactly once in the static block, or
     * compilation fails. None of these four can be a switch case label.
     */
    public static final int update_info;
    public static final int update_version_info;
    /**
     * Initialized and blank update_ entries interleave: their numbers run without gaps from
     * update_background 2131493116 to update_version_info 2131493125, and the four static-block
     * values 2131493118, 2131493121, 2131493123 and 2131493125 fill the holes.
     */
    public static final int update_background = 2131493116;
    public static final int update_cancel = 2131493117;
    public static final int update_download_file_failed;
    public static final int update_download_message = 2131493119;
    public static final int update_download_title = 2131493120;
    public static final int update_ok = 2131493122;
    public static final int update_open_file_failed;
    public static final int update_title = 2131493124;

    // Assigned at class initialization, so callers read these values instead of inlining them.
    static {
        // The order of assignments inside the block does not matter, since no line reads another
        // constant. All four are set before class initialization completes.
        update_download_file_failed = 2131493118;
        update_info = 2131493121;
        update_open_file_failed = 2131493123;
        update_version_info = 2131493125;
    }
}
