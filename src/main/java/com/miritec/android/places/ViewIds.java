/*
 * Defines integer identifiers as public static final int fields, used by name wherever such an id
 * is needed. There is no behavior, only constants. Each is a compile-time constant set from a
 * literal, so javac inlines it into readers. Callers must be recompiled after any change, and the
 * fields can serve as case labels in a switch statement.
 */
package com.miritec.android.places;

/**
 * Fields are sorted alphabetically by name, not by value, so neighbouring fields usually hold
 * unrelated numbers and their order says nothing about the ids.
 */
public final class ViewIds {
    /**
     * action0 is one of twelve fields holding the consecutive values 2131690181 to 2131690192; the
     * others are cancel_action, status_bar_latest_event_content, media_actions, action_divider,
     * line1, time, chronometer, text2, line3, text and end_padder.
     */
    public static final int action0 = 2131690181;

    public static final int action_bar = 2131689552;

    public static final int action_bar_activity_content = 2131689472;

    public static final int action_bar_container = 2131689551;

    public static final int action_bar_root = 2131689547;

    public static final int action_bar_spinner = 2131689473;

    public static final int action_bar_subtitle = 2131689524;

    public static final int action_bar_title = 2131689523;

    public static final int action_context_bar = 2131689553;

    public static final int action_divider = 2131690185;

    public static final int action_menu_divider = 2131689474;

    public static final int action_menu_presenter = 2131689475;

    public static final int action_mode_bar = 2131689549;

    public static final int action_mode_bar_stub = 2131689548;

    public static final int action_mode_close_button = 2131689525;

    public static final int activity_chooser_view_content = 2131689526;

    public static final int adjust_height = 2131689501;

    public static final int adjust_width = 2131689502;

    /**
     * Names mix camelCase, as here, with snake_case, and Java identifiers are case-sensitive, so
     * each must be referenced exactly as spelled.
     */
    public static final int alertTitle = 2131689536;

    /**
     * Short names such as always, never, none or normal are plain int fields; in Java they carry
     * only the number assigned, not a boolean or enum meaning.
     */
    public static final int always = 2131689506;

    public static final int anchored = 2131689511;

    public static final int beginning = 2131689498;

    public static final int buttonPanel = 2131689542;

    public static final int cancel_action = 2131690182;

    public static final int checkbox = 2131689544;

    public static final int chronometer = 2131690188;

    public static final int collapseActionView = 2131689507;

    public static final int collapsed = 2131689512;

    public static final int contentPanel = 2131689537;

    public static final int custom = 2131689541;

    public static final int customPanel = 2131689540;

    public static final int decor_content_parent = 2131689550;

    public static final int default_activity_button = 2131689529;

    public static final int dialog = 2131689515;

    public static final int disableHome = 2131689486;

    public static final int dropdown = 2131689516;

    public static final int edit_query = 2131689554;

    public static final int edittext = 2131689568;

    public static final int end = 2131689499;

    public static final int end_padder = 2131690192;

    public static final int expand_activities_button = 2131689527;

    public static final int expanded = 2131689513;

    public static final int expanded_menu = 2131689543;

    public static final int hidden = 2131689514;

    public static final int home = 2131689476;

    public static final int homeAsUp = 2131689487;

    public static final int hybrid = 2131689503;

    public static final int icon = 2131689531;

    public static final int ifRoom = 2131689508;

    public static final int image = 2131689528;

    /**
     * info, at 2131689766, stands apart from both the twelve-value group starting at 2131690181
     * and the rest, which lie between 2131689472 and 2131689568.
     */
    public static final int info = 2131689766;

    public static final int line1 = 2131690186;

    public static final int line3 = 2131690190;

    public static final int listMode = 2131689483;

    public static final int list_item = 2131689530;

    public static final int media_actions = 2131690184;

    public static final int middle = 2131689500;

    public static final int multiply = 2131689518;

    public static final int never = 2131689509;

    public static final int none = 2131689488;

    public static final int normal = 2131689484;

    public static final int parentPanel = 2131689533;

    public static final int progress_circular = 2131689479;

    public static final int progress_horizontal = 2131689480;

    public static final int radio = 2131689546;

    public static final int satellite = 2131689504;

    public static final int screen = 2131689519;

    public static final int scrollView = 2131689538;

    public static final int search_badge = 2131689556;

    public static final int search_bar = 2131689555;

    public static final int search_button = 2131689557;

    public static final int search_close_btn = 2131689562;

    public static final int search_edit_frame = 2131689558;

    public static final int search_go_btn = 2131689564;

    public static final int search_mag_icon = 2131689559;

    public static final int search_plate = 2131689560;

    public static final int search_src_text = 2131689561;

    public static final int search_voice_btn = 2131689565;

    public static final int select_dialog_listview = 2131689566;

    public static final int shortcut = 2131689545;

    public static final int showCustom = 2131689489;

    public static final int showHome = 2131689490;

    public static final int showTitle = 2131689491;

    public static final int split_action_bar = 2131689481;

    public static final int src_atop = 2131689520;

    public static final int src_in = 2131689521;

    public static final int src_over = 2131689522;

    public static final int status_bar_latest_event_content = 2131690183;

    public static final int submit_area = 2131689563;

    public static final int tabMode = 2131689485;

    public static final int terrain = 2131689505;

    /**
     * text holds 2131690191 while text2 holds the lower 2131690189, so a numeric suffix in a name
     * does not follow value order.
     */
    public static final int text = 2131690191;

    public static final int text2 = 2131690189;

    public static final int textSpacerNoButtons = 2131689539;

    public static final int time = 2131690187;

    public static final int title = 2131689532;

    public static final int title_template = 2131689535;

    public static final int toolbar = 2131689567;

    public static final int topPanel = 2131689534;

    public static final int up = 2131689482;

    public static final int useLogo = 2131689492;

    public static final int withText = 2131689510;

    /**
     * This is an int field of this class, separate from any constant of the same name elsewhere;
     * qualify it as ViewIds.wrap_content when another wrap_content is in scope.
     */
    public static final int wrap_content = 2131689517;

}
