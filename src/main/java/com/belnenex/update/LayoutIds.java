/*
 * Holds named int constants for other code to refer to by name. Most get their number at the
 * declaration and are compile-time constants. activity_update is a blank final that only the
 * static block assigns, so its number is read from this class at run time. The values ascend in
 * declaration order, with gaps.
 */
package com.belnenex.update;

public final class LayoutIds {
    /**
     * A declaration with an initializer is a constant expression, so javac copies the number into
     * every class that reads it. After editing one, recompile the readers, or they keep the old
     * number.
     */
    public static final int abc_action_bar_title_item = 2131296256;

    public static final int abc_action_bar_up_container = 2131296257;

    public static final int abc_action_menu_item_layout = 2131296258;

    public static final int abc_action_menu_layout = 2131296259;
    public static final int abc_action_mode_bar = 2131296260;
    public static final int abc_action_mode_close_item_material = 2131296261;
    public static final int abc_activity_chooser_view = 2131296262;
    public static final int abc_activity_chooser_view_list_item = 2131296263;
    public static final int abc_alert_dialog_button_bar_material = 2131296264;

    public static final int abc_alert_dialog_material = 2131296265;

    public static final int abc_alert_dialog_title_material = 2131296266;

    public static final int abc_dialog_title_material = 2131296268;

    public static final int abc_expanded_menu_layout = 2131296269;
    public static final int abc_list_menu_item_checkbox = 2131296270;
    public static final int abc_list_menu_item_icon = 2131296271;
    public static final int abc_list_menu_item_layout = 2131296272;
    public static final int abc_list_menu_item_radio = 2131296273;
    public static final int abc_popup_menu_header_item_layout = 2131296274;
    public static final int abc_popup_menu_item_layout = 2131296275;
    public static final int abc_screen_content_include = 2131296276;
    public static final int abc_screen_simple = 2131296277;
    public static final int abc_screen_simple_overlay_action_mode = 2131296278;

    public static final int abc_screen_toolbar = 2131296279;

    public static final int abc_search_dropdown_item_icons_2line = 2131296280;

    public static final int abc_search_view = 2131296281;

    public static final int abc_select_dialog_material = 2131296282;

    /**
     * Blank final: the static block must assign it exactly once, or the class does not compile.
     * Because it is not a constant expression, it cannot serve as a switch case label or an
     * annotation value.
     */
    public static final int activity_update;

    public static final int notification_action = 2131296347;

    public static final int notification_action_tombstone = 2131296348;
    public static final int notification_template_custom_big = 2131296349;

    public static final int notification_template_icon_group = 2131296350;

    public static final int notification_template_part_chronometer = 2131296351;

    public static final int notification_template_part_time = 2131296352;

    public static final int select_dialog_item_material = 2131296366;

    public static final int select_dialog_multichoice_material = 2131296367;

    public static final int select_dialog_singlechoice_material = 2131296368;
    public static final int support_simple_spinner_dropdown_item = 2131296373;

    // Assigned at class initialization, so callers read the value instead of inlining it.
    static {
        // Runs when the class is first initialized, for example on the first read of
        // activity_update. The value 2131296300 falls between abc_select_dialog_material
        // (2131296282) and notification_action (2131296347), so the ascending order holds.
        activity_update = 2131296300;
    }
}
