/*
 * Holds integer resource IDs, grouped into nested classes for layouts, strings and view IDs, that
 * the dialog helpers pass to LayoutInflater.inflate, findViewById, AlertDialog.Builder and the
 * application's string and toast methods. Every member is a public static final int set from a
 * literal, so javac inlines its value into each caller at compile time; after changing a value,
 * recompile every class that reads it. The three groups use separate numeric ranges, so no value
 * repeats across classes, and within LayoutRes and StringRes each value is distinct. Values are
 * not ordered by name, so callers refer to the names rather than computing one ID from another.
 */
package com.cyvania.core;

/**
 * Only a namespace: it declares no state or methods, and all access goes through the nested
 * classes' static fields.
 */
public final class AppResources {

    /**
     * Layout IDs for LayoutInflater.inflate, which throws Resources.NotFoundException if a value
     * names no layout.
     */
    public static final class LayoutRes {
        /**
         * These entries start at 2130903040 but the sequence has gaps (2130903067 to 2130903082
         * are skipped before exit_dialog), so a new entry's value cannot be worked out by counting
         * from its neighbours.
         */
        public static final int abc_action_bar_title_item=2130903040;
        public static final int abc_action_bar_up_container=2130903041;
        public static final int abc_action_bar_view_list_nav_layout=2130903042;
        public static final int abc_action_menu_item_layout=2130903043;
        public static final int abc_action_menu_layout=2130903044;
        public static final int abc_action_mode_bar=2130903045;
        public static final int abc_action_mode_close_item_material=2130903046;
        public static final int abc_activity_chooser_view=2130903047;
        public static final int abc_activity_chooser_view_list_item=2130903048;
        public static final int abc_alert_dialog_button_bar_material=2130903049;
        public static final int abc_alert_dialog_material=2130903050;
        public static final int abc_alert_dialog_title_material=2130903051;
        public static final int abc_dialog_title_material=2130903052;
        public static final int abc_expanded_menu_layout=2130903053;
        public static final int abc_list_menu_item_checkbox=2130903054;
        public static final int abc_list_menu_item_icon=2130903055;
        public static final int abc_list_menu_item_layout=2130903056;
        public static final int abc_list_menu_item_radio=2130903057;
        public static final int abc_popup_menu_header_item_layout=2130903058;
        public static final int abc_popup_menu_item_layout=2130903059;
        public static final int abc_screen_content_include=2130903060;
        public static final int abc_screen_simple=2130903061;
        public static final int abc_screen_simple_overlay_action_mode=2130903062;
        public static final int abc_screen_toolbar=2130903063;
        public static final int abc_search_dropdown_item_icons_2line=2130903064;
        public static final int abc_search_view=2130903065;
        public static final int abc_select_dialog_material=2130903066;
        /**
         * Inflated with a null parent as the exit prompt's body; it must hold a
         * NativeExpressAdView with ID IdRes.neavExit, because the exit helper casts that view and
         * attaches its ad listener to it.
         */
        public static final int exit_dialog = 2130903083;
        public static final int notification_action=2130903087;
        public static final int notification_action_tombstone=2130903088;
        public static final int notification_media_action=2130903089;
        public static final int notification_media_cancel_action=2130903090;
        public static final int notification_template_big_media=2130903091;
        public static final int notification_template_big_media_custom=2130903092;
        public static final int notification_template_big_media_narrow=2130903093;
        public static final int notification_template_big_media_narrow_custom=2130903094;
        public static final int notification_template_custom_big=2130903095;
        public static final int notification_template_icon_group=2130903096;
        public static final int notification_template_lines_media=2130903097;
        public static final int notification_template_media=2130903098;
        public static final int notification_template_media_custom=2130903099;
        public static final int notification_template_part_chronometer=2130903100;
        public static final int notification_template_part_time=2130903101;
        /**
         * Inflated with a null parent as the rating prompt's custom body; the rating helper looks
         * up no views inside it.
         */
        public static final int rate_dialog = 2130903117;
        public static final int select_dialog_item_material=2130903118;
        public static final int select_dialog_multichoice_material=2130903119;
        public static final int select_dialog_singlechoice_material=2130903120;
        public static final int support_simple_spinner_dropdown_item=2130903124;

    }

    /**
     * String IDs; the exit and remove-ads prompts resolve them through the application's
     * loadString, while the rating prompt passes them straight to AlertDialog.Builder's int
     * overloads or to showLongToast.
     */
    public static final class StringRes {
        public static final int abc_action_bar_home_description=2131165184;
        public static final int abc_action_bar_home_description_format=2131165185;
        public static final int abc_action_bar_home_subtitle_description_format=2131165186;
        public static final int abc_action_bar_up_description=2131165187;
        public static final int abc_action_menu_overflow_description=2131165188;
        public static final int abc_action_mode_done=2131165189;
        public static final int abc_activity_chooser_view_see_all=2131165190;
        public static final int abc_activitychooserview_choose_application=2131165191;
        public static final int abc_capital_off=2131165192;
        public static final int abc_capital_on=2131165193;
        /**
         * This block jumps to 2131165417–2131165428, out of line with the entries on either side,
         * so declaration order does not follow value order.
         */
        public static final int abc_font_family_body_1_material=2131165417;
        public static final int abc_font_family_body_2_material=2131165418;
        public static final int abc_font_family_button_material=2131165419;
        public static final int abc_font_family_caption_material=2131165420;
        public static final int abc_font_family_display_1_material=2131165421;
        public static final int abc_font_family_display_2_material=2131165422;
        public static final int abc_font_family_display_3_material=2131165423;
        public static final int abc_font_family_display_4_material=2131165424;
        public static final int abc_font_family_headline_material=2131165425;
        public static final int abc_font_family_menu_material=2131165426;
        public static final int abc_font_family_subhead_material=2131165427;
        public static final int abc_font_family_title_material=2131165428;
        public static final int abc_search_hint=2131165194;
        public static final int abc_searchview_description_clear=2131165195;
        public static final int abc_searchview_description_query=2131165196;
        public static final int abc_searchview_description_search=2131165197;
        public static final int abc_searchview_description_submit=2131165198;
        public static final int abc_searchview_description_voice=2131165199;
        public static final int abc_shareactionprovider_share_with=2131165200;
        public static final int abc_shareactionprovider_share_with_application=2131165201;
        public static final int abc_toolbar_collapse_description=2131165202;
        public static final int accept=2131165203;
        public static final int cancel=2131165204;
        public static final int common_google_play_services_enable_button=2131165205;
        public static final int common_google_play_services_enable_text=2131165206;
        public static final int common_google_play_services_enable_title=2131165207;
        public static final int common_google_play_services_install_button=2131165208;
        public static final int common_google_play_services_install_text=2131165209;
        public static final int common_google_play_services_install_title=2131165210;
        public static final int common_google_play_services_notification_ticker=2131165211;
        public static final int common_google_play_services_unknown_issue=2131165212;
        public static final int common_google_play_services_unsupported_text=2131165213;
        public static final int common_google_play_services_update_button=2131165214;
        public static final int common_google_play_services_update_text=2131165215;
        public static final int common_google_play_services_update_title=2131165216;
        public static final int common_google_play_services_updating_text=2131165217;
        public static final int common_google_play_services_wear_update_text=2131165218;
        public static final int common_open_on_phone=2131165219;
        public static final int common_signin_button_text=2131165220;
        public static final int common_signin_button_text_long=2131165221;
        public static final int create_calendar_message=2131165222;
        public static final int create_calendar_title=2131165223;
        public static final int days=2131165224;
        public static final int debug_menu_ad_information=2131165225;
        public static final int debug_menu_creative_preview=2131165226;
        public static final int debug_menu_title=2131165227;
        public static final int debug_menu_troubleshooting=2131165228;
        public static final int decline=2131165229;
        public static final int default_=2131165230;
        /**
         * Title of the exit prompt, resolved with loadString before it is set on the builder.
         */
        public static final int do_you_want_to_exit_q =2131165231;
        public static final int english = 2131165232;
        public static final int friday = 2131165233;
        public static final int language = 2131165234;
        public static final int later = 2131165235;
        /**
         * Label of the remove-ads prompt's negative button, which only cancels the dialog.
         */
        public static final int maybe_later =2131165236;
        public static final int monday = 2131165237;
        public static final int months = 2131165238;
        public static final int more_apps =2131165239;
        /**
         * Negative button of the exit prompt: it cancels the dialog and leaves the activity
         * running.
         */
        public static final int no = 2131165240;
        public static final int ok = 2131165241;
        public static final int pays_ads_removed =2131165242;
        /**
         * Used twice by the remove-ads prompt, as its title and as the label of the button that
         * runs the caller's callback.
         */
        public static final int pays_remove_ads = 2131165243;
        /**
         * Message body of the remove-ads prompt.
         */
        public static final int pays_remove_ads_info = 2131165244;
        public static final int pays_remove_ads_q =2131165245;
        /**
         * Label of the rating prompt's negative button, which closes the dialog without marking
         * rating as done, so only the two-day gap holds back the next prompt.
         */
        public static final int rate_dlg_later = 2131165246;

        public static final int rate_dlg_line0=2131165247;
        public static final int rate_dlg_line1=2131165248;
        public static final int rate_dlg_line2=2131165249;
        public static final int rate_dlg_line3=2131165250;

        /**
         * Neutral button of the rating prompt; tapping it marks rating as done, which blocks every
         * later rating prompt.
         */
        public static final int rate_dlg_never=2131165251;
        /**
         * Positive button of the rating prompt: marks rating as done, opens the store and
         * schedules the scroll hint toast.
         */
        public static final int rate_dlg_rate_5_stars=2131165252;
        public static final int rate_dlg_rate_now=2131165253;
        /**
         * Title of the rating prompt, passed as an ID straight to setTitle(int) rather than
         * through loadString.
         */
        public static final int rate_dlg_title=2131165254;
        public static final int saturday=2131165255;
        public static final int search=2131165256;
        public static final int search_menu_title=2131165257;
        public static final int searching=2131165258;
        public static final int status_bar_notification_info_overflow=2131165259;
        public static final int store_picture_message=2131165260;
        public static final int store_picture_title=2131165261;
        public static final int sunday=2131165262;
        public static final int thursday=2131165263;
        public static final int today=2131165264;
        public static final int tomorrow=2131165265;
        public static final int tuesday=2131165266;
        public static final int wednesday=2131165267;
        public static final int weeks=2131165268;
        public static final int x_not_found_end=2131165269;
        public static final int x_not_found_start=2131165270;
        public static final int years=2131165271;
        /**
         * Positive button of the exit prompt; it cancels the dialog and finishes the activity.
         */
        public static final int yes = 2131165272;
        public static final int yesterday=2131165273;

        /**
         * Shown twice through showLongToast one second after the rating prompt opens the store.
         */
        public static final int scroll_down_to_give_5_stars = 2131165458;

        public static final int ad_id_native_exit = 2131165431;

        public static final int app_name = 2131165432;

        /**
         * Each _en entry has its own ID apart from the same name without the suffix (cancel is
         * 2131165204, cancel_en is 2131165435), so moving a caller from one to the other changes
         * which string is read.
         */
        public static final int cancel_en = 2131165435;
        public static final int later_en = 2131165444;
        public static final int maybe_later_en = 2131165445;
        public static final int more_apps_en = 2131165446;

        public static final int no_en = 2131165447;
        public static final int ok_en = 2131165448;

        public static final int pays_ads_removed_en = 2131165454;
        public static final int pays_remove_ads_en = 2131165455;
        public static final int pays_remove_ads_info_en = 2131165456;
        public static final int pays_remove_ads_q_en = 2131165457;

        public static final int yes_en = 2131165461;
    }

    /**
     * View IDs for findViewById, which returns null when the inflated layout has no view with that
     * ID.
     */
    public static final class IdRes {
        /**
         * Entries are listed by name, not value: action0 is 2131624109 while
         * action_bar_activity_content is 2131623936.
         */
        public static final int action0=2131624109;
        public static final int action_bar=2131624043;
        public static final int action_bar_activity_content=2131623936;
        public static final int action_bar_container=2131624042;
        public static final int action_bar_root=2131624038;
        public static final int action_bar_spinner=2131623937;
        public static final int action_bar_subtitle=2131624009;
        public static final int action_bar_title=2131624008;
        public static final int action_container=2131624106;
        public static final int action_context_bar=2131624044;
        public static final int action_divider=2131624113;
        public static final int action_image=2131624107;
        public static final int action_menu_divider=2131623938;
        public static final int action_menu_presenter=2131623939;
        public static final int action_mode_bar=2131624040;
        public static final int action_mode_bar_stub=2131624039;
        public static final int action_mode_close_button=2131624010;
        public static final int action_text=2131624108;
        public static final int actions=2131624122;
        public static final int activity_chooser_view_content=2131624011;
        public static final int add=2131623966;
        public static final int adjust_height=2131623994;
        public static final int adjust_width=2131623995;
        public static final int alertTitle=2131624031;
        public static final int always=2131623996;
        public static final int auto=2131623973;
        public static final int beginning=2131623992;
        public static final int bottom=2131623974;
        public static final int buttonPanel=2131624018;
        public static final int cancel_action=2131624110;
        public static final int checkbox=2131624034;
        public static final int chronometer=2131624118;
        public static final int collapseActionView=2131623997;
        public static final int contentPanel=2131624021;
        public static final int custom=2131624028;
        public static final int customPanel=2131624027;
        public static final int dark=2131624004;
        public static final int decor_content_parent=2131624041;
        public static final int default_activity_button=2131624014;
        public static final int disableHome=2131623954;
        public static final int edit_query=2131624045;
        public static final int end=2131623978;
        public static final int end_padder=2131624128;
        public static final int expand_activities_button=2131624012;
        public static final int expanded_menu=2131624033;
        public static final int home=2131623940;
        public static final int homeAsUp=2131623955;
        public static final int icon=2131624016;
        public static final int icon_group=2131624123;
        public static final int icon_only=2131624001;
        public static final int ifRoom=2131623998;
        public static final int image=2131624013;
        public static final int info=2131624119;
        public static final int light=2131624005;
        public static final int line1=2131624124;
        public static final int line3=2131624126;
        public static final int listMode=2131623951;
        public static final int list_item=2131624015;
        public static final int media_actions=2131624112;
        public static final int middle=2131623993;
        public static final int multiply=2131623967;
        public static final int never=2131623999;
        public static final int none=2131623956;
        public static final int normal=2131623952;
        public static final int notification_background=2131624120;
        public static final int notification_main_column=2131624115;
        public static final int notification_main_column_container=2131624114;
        public static final int parentPanel=2131624020;
        public static final int progress_circular=2131623942;
        public static final int progress_horizontal=2131623943;
        public static final int radio=2131624036;
        public static final int right_icon=2131624121;
        public static final int right_side=2131624116;
        public static final int screen=2131623968;
        public static final int scrollIndicatorDown=2131624026;
        public static final int scrollIndicatorUp=2131624022;
        public static final int scrollView=2131624023;
        public static final int search_badge=2131624047;
        public static final int search_bar=2131624046;
        public static final int search_button=2131624048;
        public static final int search_close_btn=2131624053;
        public static final int search_edit_frame=2131624049;
        public static final int search_go_btn=2131624055;
        public static final int search_mag_icon=2131624050;
        public static final int search_plate=2131624051;
        public static final int search_src_text=2131624052;
        public static final int search_voice_btn=2131624056;
        public static final int select_dialog_listview=2131624057;
        public static final int shortcut=2131624035;
        public static final int showCustom=2131623957;
        public static final int showHome=2131623958;
        public static final int showTitle=2131623959;
        public static final int spacer=2131624019;
        public static final int split_action_bar=2131623944;
        public static final int src_atop=2131623969;
        public static final int src_in=2131623970;
        public static final int src_over=2131623971;
        public static final int standard=2131624002;
        public static final int status_bar_latest_event_content=2131624111;
        public static final int submenuarrow=2131624037;
        public static final int submit_area=2131624054;
        public static final int tabMode=2131623953;
        public static final int text=2131624127;
        public static final int text2=2131624125;
        public static final int textSpacerNoButtons=2131624025;
        public static final int textSpacerNoTitle=2131624024;
        public static final int time=2131624117;
        public static final int title=2131624017;
        public static final int titleDividerNoCustom=2131624032;
        public static final int title_template=2131624030;
        public static final int top=2131623983;
        public static final int topPanel=2131624029;
        public static final int up=2131623949;
        public static final int useLogo=2131623960;
        public static final int wide=2131624003;
        public static final int withText=2131624000;
        public static final int wrap_content=2131623972;

        /**
         * ID of the ad view inside the exit_dialog layout; the exit helper casts the found view to
         * NativeExpressAdView, so a view of another type throws ClassCastException, which the
         * helper catches and reports as false.
         */
        public static final int neavExit = 2131624077;
    }

}
