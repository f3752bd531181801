package ru.selnenor;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_arrow_back = 0x7f08021b;

        public static int ic_launcher_background = 0x7f080179;

        public static int ic_launcher_bg_dark = 0x7f08017a;

        public static int ic_launcher_foreground = 0x7f08017b;

        public static int splash_icon = 0x7f08021a;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0f0000;

        public static int ic_launcher_dark = 0x7f0f0001;

        public static int ic_launcher_foreground = 0x7f0f0002;

        public static int ic_launcher_round = 0x7f0f0003;
    }

    public static final class xml {
        private xml() {}

        public static int chat_file_paths = 0x7f150000;

        public static int locales_config = 0x7f150001;

        public static int network_security_config = 0x7f150002;
    }

    public static final class color {
        private color() {}

        public static int splash_background = 0x7f06036a;
    }

    public static final class string {
        private string() {}

        public static int action_add = 0x7f12001b;

        public static int action_apply = 0x7f12001c;

        public static int action_back = 0x7f12001d;

        public static int action_cancel = 0x7f12001e;

        public static int action_check = 0x7f12001f;

        public static int action_clear = 0x7f120020;

        public static int action_close = 0x7f120021;

        public static int action_continue = 0x7f120022;

        public static int action_create = 0x7f120023;

        public static int action_delete = 0x7f120024;

        public static int action_done = 0x7f120025;

        public static int action_enable = 0x7f120026;

        public static int action_more = 0x7f120027;

        public static int action_next = 0x7f120028;

        public static int action_not_now = 0x7f120029;

        public static int action_ok = 0x7f12002a;

        public static int action_open = 0x7f12002b;

        public static int action_refresh = 0x7f12002c;

        public static int action_remove = 0x7f12002d;

        public static int action_retry = 0x7f12002e;

        public static int action_save = 0x7f12002f;

        public static int action_selected = 0x7f120030;

        public static int action_set_status = 0x7f120679;

        public static int app_name = 0x7f120032;

        public static int appicon_launcher_note = 0x7f120034;

        public static int appicon_name_dark = 0x7f120035;

        public static int appicon_name_default = 0x7f120036;

        public static int appicon_premium_note = 0x7f120037;

        public static int appicon_premium_upsell_text = 0x7f120038;

        public static int appicon_subtitle = 0x7f120039;

        public static int auth_change_email = 0x7f12003a;

        public static int auth_code_label = 0x7f12003b;

        public static int auth_email_label = 0x7f12003c;

        public static int auth_err_code_expired = 0x7f12003d;

        public static int auth_err_code_length = 0x7f12003e;

        public static int auth_err_empty_email = 0x7f12003f;

        public static int auth_err_generic = 0x7f120040;

        public static int auth_err_no_network = 0x7f120041;

        public static int auth_err_rate_limited = 0x7f120042;

        public static int auth_err_rate_limited_in = 0x7f120043;

        public static int auth_err_seed_failed = 0x7f120044;

        public static int auth_err_too_many_attempts = 0x7f120045;

        public static int auth_err_wrong_code = 0x7f120046;

        public static int auth_get_code = 0x7f120047;

        public static int auth_magic_link_error = 0x7f120048;

        public static int auth_magic_link_progress = 0x7f120049;

        public static int auth_resend = 0x7f12004a;

        public static int auth_resend_in = 0x7f12004b;

        public static int auth_sign_in = 0x7f12004c;

        public static int auth_subtitle_code = 0x7f12004d;

        public static int auth_subtitle_email = 0x7f12004e;

        public static int auth_title_code = 0x7f12004f;

        public static int auth_title_email = 0x7f120050;

        public static int avatar_remove = 0x7f12067a;

        public static int avatar_upload = 0x7f12067b;

        public static int blocked_users_action_failed = 0x7f120051;

        public static int blocked_users_add = 0x7f120052;

        public static int blocked_users_empty = 0x7f120053;

        public static int blocked_users_load_failed = 0x7f120054;

        public static int blocked_users_pick_title = 0x7f12067c;

        public static int blocked_users_picker_empty = 0x7f120055;

        public static int blocked_users_picker_title = 0x7f120056;

        public static int blocked_users_row_subtitle = 0x7f120057;

        public static int blocked_users_title = 0x7f120058;

        public static int blocked_users_unblock = 0x7f120059;

        public static int blocked_users_user_fallback = 0x7f12005a;

        public static int bots_add_to_chat_cd = 0x7f12005b;

        public static int bots_add_to_group = 0x7f12005c;

        public static int bots_add_to_room = 0x7f12067d;

        public static int bots_add_to_room_title = 0x7f12067e;

        public static int bots_added_all_groups = 0x7f12005d;

        public static int bots_added_to_group = 0x7f12005e;

        public static int bots_already_in_groups = 0x7f12005f;

        public static int bots_api_token = 0x7f120060;

        public static int bots_cancel = 0x7f12067f;

        public static int bots_close = 0x7f120680;

        public static int bots_copy_token_cd = 0x7f120061;

        public static int bots_copy_token_close = 0x7f120062;

        public static int bots_create = 0x7f120681;

        public static int bots_create_btn = 0x7f120682;

        public static int bots_create_cd = 0x7f120063;

        public static int bots_create_group = 0x7f120683;

        public static int bots_create_title = 0x7f120684;

        public static int bots_created_title = 0x7f120064;

        public static int bots_delete = 0x7f120685;

        public static int bots_delete_message = 0x7f120065;

        public static int bots_delete_text = 0x7f120686;

        public static int bots_delete_title = 0x7f120066;

        public static int bots_empty_subtitle = 0x7f120067;

        public static int bots_empty_title = 0x7f120068;

        public static int bots_err_name_empty = 0x7f120069;

        public static int bots_err_name_max = 0x7f12006a;

        public static int bots_err_name_min = 0x7f12006b;

        public static int bots_err_username_charset = 0x7f12006c;

        public static int bots_err_username_max = 0x7f12006d;

        public static int bots_err_username_min = 0x7f12006e;

        public static int bots_err_username_start_letter = 0x7f12006f;

        public static int bots_err_username_taken = 0x7f120070;

        public static int bots_form_subtitle = 0x7f120071;

        public static int bots_limit_text = 0x7f120072;

        public static int bots_limit_title = 0x7f120073;

        public static int bots_manage_subtitle = 0x7f120074;

        public static int bots_manage_title = 0x7f120075;

        public static int bots_name_hint = 0x7f120076;

        public static int bots_name_label = 0x7f120077;

        public static int bots_name_placeholder = 0x7f120078;

        public static int bots_new_title = 0x7f120079;

        public static int bots_no_groups_subtitle = 0x7f12007a;

        public static int bots_no_groups_title = 0x7f12007b;

        public static int bots_no_rooms = 0x7f120687;

        public static int bots_open_chat = 0x7f12007c;

        public static int bots_remove_from_chat_cd = 0x7f12007d;

        public static int bots_removed_from_group = 0x7f12007e;

        public static int bots_room_type_group = 0x7f12007f;

        public static int bots_room_type_private = 0x7f120080;

        public static int bots_save_token_warning = 0x7f120081;

        public static int bots_status_active = 0x7f120082;

        public static int bots_status_inactive = 0x7f120083;

        public static int bots_title = 0x7f120084;

        public static int bots_token_copied = 0x7f120085;

        public static int bots_username_hint = 0x7f120086;

        public static int bots_username_label = 0x7f120688;

        public static int call_channel_name = 0x7f12008f;

        public static int calls_empty = 0x7f1200d3;

        public static int calls_incoming = 0x7f1200d4;

        public static int calls_missed = 0x7f1200d5;

        public static int calls_offline = 0x7f1200d6;

        public static int calls_outgoing = 0x7f1200d7;

        public static int calls_title = 0x7f1200d8;

        public static int cancel = 0x7f120689;

        public static int chat_request_state_approved = 0x7f1201ef;

        public static int chat_request_state_cancelled = 0x7f1201f0;

        public static int chat_request_state_declined = 0x7f1201f1;

        public static int chat_request_state_expired = 0x7f1201f2;

        public static int chat_request_state_pending_guardian = 0x7f1201f3;

        public static int chat_request_state_pending_peer = 0x7f1201f4;

        public static int chatdetail_camera_open_failed = 0x7f120258;

        public static int chatdetail_camera_permission_needed = 0x7f120259;

        public static int chatdetail_err_auto_delete = 0x7f12025a;

        public static int chatdetail_err_translate_all = 0x7f12025b;

        public static int chatdetail_media_unavailable = 0x7f12025c;

        public static int chatdetail_message_out_of_history = 0x7f12025d;

        public static int chatdetail_open_file_chooser_title = 0x7f12025e;

        public static int chatdetail_open_file_failed = 0x7f12025f;

        public static int chatdetail_reaction_limit_free_text = 0x7f120260;

        public static int chatdetail_reaction_limit_premium_text = 0x7f120261;

        public static int chatdetail_reaction_limit_title = 0x7f120262;

        public static int chatdetail_shortcut_unsupported = 0x7f120263;

        public static int chats_clear_history = 0x7f120264;

        public static int chats_compose_find_user = 0x7f120265;

        public static int chats_create_folder = 0x7f120266;

        public static int chats_create_group_empty_local_hint = 0x7f120267;

        public static int chats_dialog_abort = 0x7f12068a;

        public static int chats_dialog_delete_confirm = 0x7f12068b;

        public static int chats_dialog_delete_text = 0x7f12068c;

        public static int chats_dialog_delete_title = 0x7f12068d;

        public static int chats_empty_children_present = 0x7f120268;

        public static int chats_empty_generic = 0x7f120269;

        public static int chats_empty_no_children = 0x7f12026a;

        public static int chats_empty_title = 0x7f12026b;

        public static int chats_fab_new_message = 0x7f12026c;

        public static int chats_folder_limit_text = 0x7f12026d;

        public static int chats_folder_limit_title = 0x7f12026e;

        public static int chats_mark_read = 0x7f12026f;

        public static int chats_menu_create_group = 0x7f120270;

        public static int chats_menu_night_mode = 0x7f120271;

        public static int chats_menu_saved = 0x7f120272;

        public static int chats_menu_warm_mode = 0x7f120273;

        public static int chats_mute = 0x7f120274;

        public static int chats_new_message_contacts = 0x7f12068e;

        public static int chats_new_message_find_people = 0x7f12068f;

        public static int chats_new_message_title = 0x7f120690;

        public static int chats_pin = 0x7f120275;

        public static int chats_pin_limit_text = 0x7f120276;

        public static int chats_pin_limit_title = 0x7f120277;

        public static int chats_request_approve = 0x7f120278;

        public static int chats_request_cancel = 0x7f120279;

        public static int chats_request_created = 0x7f12027a;

        public static int chats_request_decline = 0x7f12027b;

        public static int chats_request_incoming_full = 0x7f12027c;

        public static int chats_request_incoming_short = 0x7f12027d;

        public static int chats_request_notice_approved = 0x7f12027e;

        public static int chats_request_notice_cancelled = 0x7f12027f;

        public static int chats_request_notice_declined = 0x7f120280;

        public static int chats_request_outgoing_full = 0x7f120281;

        public static int chats_request_outgoing_short = 0x7f120282;

        public static int chats_requests_section = 0x7f120283;

        public static int chats_search_bar_hint = 0x7f120284;

        public static int chats_search_global_header = 0x7f120285;

        public static int chats_search_hint = 0x7f120286;

        public static int chats_search_nothing = 0x7f120287;

        public static int chats_start_chat = 0x7f120691;

        public static int chats_unmute = 0x7f120288;

        public static int chats_unpin = 0x7f120289;

        public static int chats_wipe_body = 0x7f12028a;

        public static int chats_wipe_confirm = 0x7f12028b;

        public static int chats_wipe_title = 0x7f12028c;

        public static int coloros_hint_autostart_app_info = 0x7f120290;

        public static int coloros_hint_autostart_list = 0x7f120291;

        public static int contact_error_already_contact = 0x7f1202a4;

        public static int contact_error_already_pending = 0x7f1202a5;

        public static int contact_error_forbidden = 0x7f1202a6;

        public static int contact_error_invalid_request = 0x7f1202a7;

        public static int contact_error_invalid_state = 0x7f1202a8;

        public static int contact_error_not_found = 0x7f1202a9;

        public static int contact_error_server = 0x7f1202aa;

        public static int contact_error_unauthorized = 0x7f1202ab;

        public static int contacts_invite_message = 0x7f1202ac;

        public static int dashboard_empty_hint = 0x7f1202ad;

        public static int dashboard_link_device = 0x7f1202ae;

        public static int dashboard_offline_banner = 0x7f1202af;

        public static int dashboard_role_admin = 0x7f1202b0;

        public static int dashboard_role_member = 0x7f1202b1;

        public static int dashboard_title = 0x7f1202b2;

        public static int emoji_status_duration_day = 0x7f120692;

        public static int emoji_status_duration_eight_hours = 0x7f1202cb;

        public static int emoji_status_duration_forever = 0x7f1202cc;

        public static int emoji_status_duration_hour3 = 0x7f120693;

        public static int emoji_status_duration_indefinite = 0x7f120694;

        public static int emoji_status_duration_label = 0x7f1202cd;

        public static int emoji_status_duration_one_hour = 0x7f1202ce;

        public static int emoji_status_duration_two_days = 0x7f1202cf;

        public static int emoji_status_duration_week = 0x7f120695;

        public static int emoji_status_not_set = 0x7f1202d0;

        public static int emoji_status_set = 0x7f1202d1;

        public static int emoji_status_upsell_text = 0x7f1202d2;

        public static int error_no_network = 0x7f1202d7;

        public static int error_unknown = 0x7f1202d8;

        public static int essential_setup_autostart_desc = 0x7f1202d9;

        public static int essential_setup_fullscreen_title = 0x7f1202da;

        public static int folder_delete_body = 0x7f120313;

        public static int folder_delete_cancel = 0x7f120696;

        public static int folder_delete_confirm = 0x7f120697;

        public static int folder_delete_message = 0x7f120698;

        public static int folder_delete_title = 0x7f120314;

        public static int folder_edit_chats_title = 0x7f120699;

        public static int folder_edit_delete = 0x7f12069a;

        public static int folder_edit_delete_button = 0x7f12069b;

        public static int folder_edit_emoji = 0x7f12069c;

        public static int folder_edit_emoji_label = 0x7f120315;

        public static int folder_edit_emoji_placeholder = 0x7f12069d;

        public static int folder_edit_filter_by_type = 0x7f120316;

        public static int folder_edit_name = 0x7f12069e;

        public static int folder_edit_name_label = 0x7f12069f;

        public static int folder_edit_new_title = 0x7f120317;

        public static int folder_edit_save = 0x7f1206a0;

        public static int folder_edit_saving = 0x7f120318;

        public static int folder_edit_self_dm_hint = 0x7f1206a1;

        public static int folder_edit_specific_chats = 0x7f120319;

        public static int folder_edit_title = 0x7f12031a;

        public static int folder_edit_types_title = 0x7f1206a2;

        public static int folder_type_bot = 0x7f12031b;

        public static int folder_type_group = 0x7f12031c;

        public static int folder_type_muted = 0x7f12031d;

        public static int folder_type_private = 0x7f12031e;

        public static int folder_type_unread = 0x7f12031f;

        public static int group_edit_cancel = 0x7f1206a3;

        public static int group_edit_change_photo = 0x7f120320;

        public static int group_edit_description_label = 0x7f120321;

        public static int group_edit_name_label = 0x7f120322;

        public static int group_edit_reactions_all = 0x7f120323;

        public static int group_edit_reactions_hint = 0x7f120324;

        public static int group_edit_reactions_off = 0x7f120325;

        public static int group_edit_reactions_some = 0x7f120326;

        public static int group_edit_reactions_title = 0x7f120327;

        public static int group_edit_remove_photo = 0x7f120328;

        public static int group_edit_save = 0x7f1206a4;

        public static int group_edit_title = 0x7f120329;

        public static int groups_create_btn = 0x7f1206a5;

        public static int guardian_approvals_subtitle = 0x7f12032a;

        public static int guardian_approvals_title = 0x7f12032b;

        public static int guardian_child_label = 0x7f12032c;

        public static int guardian_default_child = 0x7f12032d;

        public static int guardian_empty_subtitle = 0x7f12032e;

        public static int guardian_empty_title = 0x7f12032f;

        public static int guardian_error_action = 0x7f120330;

        public static int guardian_error_load = 0x7f120331;

        public static int guardian_notice_approved = 0x7f120332;

        public static int guardian_notice_declined = 0x7f120333;

        public static int guardian_request_created = 0x7f120334;

        public static int guardian_state_pending = 0x7f120335;

        public static int language_footer = 0x7f12033b;

        public static int language_label_en = 0x7f12033c;

        public static int language_label_ru = 0x7f12033d;

        public static int language_native_en = 0x7f12033e;

        public static int language_native_ru = 0x7f12033f;

        public static int language_screen_title = 0x7f120340;

        public static int language_section_interface = 0x7f120341;

        public static int linkcode_expired = 0x7f120342;

        public static int linkcode_generate_failed = 0x7f120343;

        public static int linkcode_generate_new = 0x7f120344;

        public static int linkcode_help_steps = 0x7f120345;

        public static int linkcode_help_title = 0x7f120346;

        public static int linkcode_pin_confirm_title = 0x7f120347;

        public static int linkcode_pin_create_btn = 0x7f120348;

        public static int linkcode_pin_create_desc = 0x7f120349;

        public static int linkcode_pin_create_title = 0x7f12034a;

        public static int linkcode_pin_hint_enter4 = 0x7f12034b;

        public static int linkcode_pin_hint_repeat = 0x7f12034c;

        public static int linkcode_pin_restart = 0x7f12034d;

        public static int linkcode_pin_setup_desc = 0x7f12034e;

        public static int linkcode_pin_setup_title = 0x7f12034f;

        public static int linkcode_pin_skip_btn = 0x7f120350;

        public static int linkcode_show_desc = 0x7f120351;

        public static int linkcode_show_title = 0x7f120352;

        public static int linkcode_success_title = 0x7f120353;

        public static int linkcode_title_link_device = 0x7f120354;

        public static int linkcode_title_pin = 0x7f120355;

        public static int linkcode_try_again = 0x7f120356;

        public static int location_my_location = 0x7f120357;

        public static int location_permission_needed = 0x7f120358;

        public static int location_send = 0x7f120359;

        public static int location_snapshot_failed = 0x7f12035a;

        public static int miui_hint_autostart = 0x7f1203ba;

        public static int miui_hint_lockscreen = 0x7f1203bb;

        public static int miui_hint_popup = 0x7f1203bc;

        public static int nav_chats = 0x7f1203fb;

        public static int nav_children = 0x7f1203fc;

        public static int nav_contacts = 0x7f1203fd;

        public static int next = 0x7f1206a6;

        public static int notif_hidden_preview_text = 0x7f120400;

        public static int notif_settings_channel_note = 0x7f120401;

        public static int notif_settings_delivery_section = 0x7f120402;

        public static int notif_settings_dm_title = 0x7f120403;

        public static int notif_settings_groups_title = 0x7f120404;

        public static int notif_settings_messages_section = 0x7f120405;

        public static int notif_settings_preview_subtitle = 0x7f120406;

        public static int notif_settings_preview_title = 0x7f120407;

        public static int notif_settings_sound_section = 0x7f120408;

        public static int notif_settings_sound_title = 0x7f120409;

        public static int notif_settings_state_off = 0x7f12040a;

        public static int notif_settings_state_on = 0x7f12040b;

        public static int notif_settings_transport_auto = 0x7f12040c;

        public static int notif_settings_transport_title = 0x7f12040d;

        public static int notif_settings_vibration_title = 0x7f12040e;

        public static int ok = 0x7f1206a7;

        public static int onboarding_err_check_fields = 0x7f12040f;

        public static int onboarding_err_name_or_username_taken = 0x7f120410;

        public static int onboarding_err_required = 0x7f120411;

        public static int onboarding_err_save_failed = 0x7f120412;

        public static int onboarding_err_username_charset = 0x7f120413;

        public static int onboarding_err_username_check = 0x7f120414;

        public static int onboarding_err_username_checking = 0x7f120415;

        public static int onboarding_err_username_taken = 0x7f120416;

        public static int onboarding_err_username_unavailable = 0x7f120417;

        public static int onboarding_next = 0x7f1206a8;

        public static int onboarding_perm_contacts_desc = 0x7f120418;

        public static int onboarding_perm_contacts_title = 0x7f120419;

        public static int onboarding_perm_media_desc = 0x7f12041a;

        public static int onboarding_perm_media_title = 0x7f12041b;

        public static int onboarding_perm_notifications_desc = 0x7f12041c;

        public static int onboarding_perm_notifications_title = 0x7f12041d;

        public static int onboarding_profile_name_hint = 0x7f12041e;

        public static int onboarding_profile_name_label = 0x7f12041f;

        public static int onboarding_profile_name_placeholder = 0x7f120420;

        public static int onboarding_profile_subtitle = 0x7f120421;

        public static int onboarding_profile_title = 0x7f120422;

        public static int onboarding_username_free = 0x7f120423;

        public static int onboarding_username_hint = 0x7f120424;

        public static int perm_bluetooth_desc = 0x7f12042b;

        public static int perm_bluetooth_title = 0x7f12042c;

        public static int perm_consequence_autostart = 0x7f12042d;

        public static int perm_consequence_bluetooth = 0x7f12042e;

        public static int perm_consequence_camera = 0x7f12042f;

        public static int perm_consequence_contacts = 0x7f120430;

        public static int perm_consequence_fullscreen = 0x7f120431;

        public static int perm_consequence_location = 0x7f120432;

        public static int perm_consequence_lockscreen = 0x7f120433;

        public static int perm_consequence_media = 0x7f120434;

        public static int perm_consequence_mic = 0x7f120435;

        public static int perm_consequence_notifications = 0x7f120436;

        public static int perm_consequence_popup = 0x7f120437;

        public static int perm_location_desc = 0x7f120438;

        public static int perm_location_title = 0x7f120439;

        public static int perm_wizard_allow = 0x7f12043a;

        public static int perm_wizard_camera_desc = 0x7f12043b;

        public static int perm_wizard_camera_title = 0x7f12043c;

        public static int perm_wizard_denied_forever = 0x7f12043d;

        public static int perm_wizard_done_cta = 0x7f1206a9;

        public static int perm_wizard_done_title = 0x7f12043e;

        public static int perm_wizard_mic_desc = 0x7f12043f;

        public static int perm_wizard_mic_title = 0x7f120440;

        public static int perm_wizard_miui_pair_desc = 0x7f120441;

        public static int perm_wizard_miui_pair_hint = 0x7f120442;

        public static int perm_wizard_miui_pair_title = 0x7f120443;

        public static int perm_wizard_open_settings = 0x7f120444;

        public static int perm_wizard_retry = 0x7f120445;

        public static int perm_wizard_step_counter = 0x7f120446;

        public static int perm_wizard_title = 0x7f120447;

        public static int perm_wizard_toggle_lockscreen = 0x7f120448;

        public static int perm_wizard_toggle_popup = 0x7f120449;

        public static int perm_wizard_warn_back = 0x7f12044a;

        public static int perm_wizard_warn_exit = 0x7f12044b;

        public static int perm_wizard_warn_intro = 0x7f12044c;

        public static int perm_wizard_warn_skip = 0x7f1206aa;

        public static int perm_wizard_warn_title = 0x7f12044d;

        public static int picker_empty_photo = 0x7f12044e;

        public static int picker_empty_video = 0x7f12044f;

        public static int picker_select_photo = 0x7f120450;

        public static int picker_select_video = 0x7f120451;

        public static int premium_activate_test = 0x7f120452;

        public static int premium_available_note = 0x7f120453;

        public static int premium_buy = 0x7f120454;

        public static int premium_download_throttle_toast = 0x7f120455;

        public static int premium_extend_test = 0x7f120456;

        public static int premium_feature_appearance_desc = 0x7f120457;

        public static int premium_feature_appearance_title = 0x7f120458;

        public static int premium_feature_bots_desc = 0x7f120459;

        public static int premium_feature_bots_title = 0x7f12045a;

        public static int premium_feature_files_desc = 0x7f12045b;

        public static int premium_feature_files_title = 0x7f12045c;

        public static int premium_feature_folders_desc = 0x7f12045d;

        public static int premium_feature_folders_title = 0x7f12045e;

        public static int premium_feature_pins_desc = 0x7f12045f;

        public static int premium_feature_pins_title = 0x7f120460;

        public static int premium_feature_privacy_desc = 0x7f120461;

        public static int premium_feature_privacy_title = 0x7f120462;

        public static int premium_feature_reactions_desc = 0x7f120463;

        public static int premium_feature_reactions_title = 0x7f120464;

        public static int premium_feature_speed_desc = 0x7f120465;

        public static int premium_feature_speed_title = 0x7f120466;

        public static int premium_feature_status_desc = 0x7f120467;

        public static int premium_feature_status_title = 0x7f120468;

        public static int premium_feature_transcribe_desc = 0x7f120469;

        public static int premium_feature_transcribe_title = 0x7f12046a;

        public static int premium_feature_translate_desc = 0x7f12046b;

        public static int premium_feature_translate_title = 0x7f12046c;

        public static int premium_feature_username_desc = 0x7f12046d;

        public static int premium_feature_username_title = 0x7f12046e;

        public static int premium_hero_active = 0x7f12046f;

        public static int premium_hero_active_title = 0x7f120470;

        public static int premium_hero_subtitle = 0x7f120471;

        public static int premium_hero_title = 0x7f120472;

        public static int premium_hero_until = 0x7f120473;

        public static int premium_msg_activate_failed = 0x7f120474;

        public static int premium_msg_activated = 0x7f120475;

        public static int premium_msg_no_user = 0x7f120476;

        public static int premium_msg_purchase_failed = 0x7f120477;

        public static int premium_msg_purchase_submitted = 0x7f120478;

        public static int premium_test_note = 0x7f120479;

        public static int premium_title = 0x7f1206ab;

        public static int premium_upsell_default_title = 0x7f12047a;

        public static int premium_upsell_go = 0x7f12047b;

        public static int premium_upsell_transcribe_text = 0x7f12047c;

        public static int premium_upsell_translate_text = 0x7f12047d;

        public static int premium_whats_included = 0x7f12047e;

        public static int privacy_add_exceptions = 0x7f12047f;

        public static int privacy_calls_everybody_desc = 0x7f120480;

        public static int privacy_calls_nobody_desc = 0x7f120481;

        public static int privacy_calls_subtitle = 0x7f120482;

        public static int privacy_calls_title = 0x7f120483;

        public static int privacy_error_load = 0x7f120484;

        public static int privacy_error_network_load = 0x7f120485;

        public static int privacy_error_network_save = 0x7f120486;

        public static int privacy_error_not_loaded = 0x7f120487;

        public static int privacy_error_save = 0x7f120488;

        public static int privacy_exc_always_allow = 0x7f120489;

        public static int privacy_exc_always_hint = 0x7f12048a;

        public static int privacy_exc_error_add = 0x7f12048b;

        public static int privacy_exc_error_load = 0x7f12048c;

        public static int privacy_exc_error_network = 0x7f12048d;

        public static int privacy_exc_error_remove = 0x7f12048e;

        public static int privacy_exc_never_allow = 0x7f12048f;

        public static int privacy_exc_never_hint = 0x7f120490;

        public static int privacy_exc_picker_empty = 0x7f120491;

        public static int privacy_exc_picker_title = 0x7f120492;

        public static int privacy_exc_subtitle_calls = 0x7f120493;

        public static int privacy_exc_subtitle_last_seen = 0x7f120494;

        public static int privacy_exc_subtitle_read_receipts = 0x7f120495;

        public static int privacy_exc_subtitle_voice = 0x7f120496;

        public static int privacy_exc_title_calls = 0x7f120497;

        public static int privacy_exc_title_last_seen = 0x7f120498;

        public static int privacy_exc_title_read_receipts = 0x7f120499;

        public static int privacy_exc_title_voice = 0x7f12049a;

        public static int privacy_exc_upsell_text = 0x7f12049b;

        public static int privacy_exc_user_fallback = 0x7f12049c;

        public static int privacy_findable_everybody_desc = 0x7f12049d;

        public static int privacy_findable_nobody_desc = 0x7f12049e;

        public static int privacy_findable_subtitle = 0x7f12049f;

        public static int privacy_findable_title = 0x7f1204a0;

        public static int privacy_last_seen_everybody_desc = 0x7f1204a1;

        public static int privacy_last_seen_nobody_desc = 0x7f1204a2;

        public static int privacy_last_seen_subtitle = 0x7f1204a3;

        public static int privacy_last_seen_title = 0x7f1204a4;

        public static int privacy_option_contacts = 0x7f1204a5;

        public static int privacy_option_contacts_desc = 0x7f1204a6;

        public static int privacy_option_everybody = 0x7f1204a7;

        public static int privacy_option_nobody = 0x7f1204a8;

        public static int privacy_phone_everybody_desc = 0x7f1204a9;

        public static int privacy_phone_nobody_desc = 0x7f1204aa;

        public static int privacy_phone_subtitle = 0x7f1204ab;

        public static int privacy_phone_title = 0x7f1204ac;

        public static int privacy_read_receipts_off = 0x7f1204ad;

        public static int privacy_read_receipts_on = 0x7f1204ae;

        public static int privacy_read_receipts_title = 0x7f1204af;

        public static int privacy_upsell_read_receipts = 0x7f1204b0;

        public static int privacy_upsell_voice = 0x7f1204b1;

        public static int privacy_voice_everybody_desc = 0x7f1204b2;

        public static int privacy_voice_nobody_desc = 0x7f1204b3;

        public static int privacy_voice_subtitle = 0x7f1204b4;

        public static int privacy_voice_title = 0x7f1204b5;

        public static int profile_about = 0x7f1204b6;

        public static int profile_about_placeholder = 0x7f1204b7;

        public static int profile_action_avatar = 0x7f1204b8;

        public static int profile_action_edit = 0x7f1204b9;

        public static int profile_add_phone = 0x7f1204ba;

        public static int profile_add_username = 0x7f1204bb;

        public static int profile_avatar_delete_photo = 0x7f1204bc;

        public static int profile_avatar_none_short = 0x7f1204bd;

        public static int profile_avatar_pick_photo = 0x7f1204be;

        public static int profile_avatar_title = 0x7f1204bf;

        public static int profile_birthday_hidden_note = 0x7f1204c0;

        public static int profile_birthday_label = 0x7f1204c1;

        public static int profile_birthday_visible_note = 0x7f1204c2;

        public static int profile_change_chevron = 0x7f1204c3;

        public static int profile_date_format_hint = 0x7f1204c4;

        public static int profile_emoji_cta_subtitle = 0x7f1204c5;

        public static int profile_err_about_max = 0x7f1204c6;

        public static int profile_err_avatar_invalid = 0x7f1204c7;

        public static int profile_err_avatar_upload_failed = 0x7f1204c8;

        public static int profile_err_birthdate_format = 0x7f1204c9;

        public static int profile_err_birthdate_invalid = 0x7f1204ca;

        public static int profile_err_check_username = 0x7f1204cb;

        public static int profile_err_displayname_max = 0x7f1204cc;

        public static int profile_err_displayname_min = 0x7f1204cd;

        public static int profile_err_displayname_range = 0x7f1204ce;

        public static int profile_err_displayname_taken = 0x7f1204cf;

        public static int profile_err_fix_fields = 0x7f1204d0;

        public static int profile_err_lastname_too_long = 0x7f1204d1;

        public static int profile_err_load_failed = 0x7f1204d2;

        public static int profile_err_name_too_long = 0x7f1204d3;

        public static int profile_err_phone_format = 0x7f1204d4;

        public static int profile_err_phone_invalid = 0x7f1204d5;

        public static int profile_err_save_failed = 0x7f1204d6;

        public static int profile_err_username_charset = 0x7f1204d7;

        public static int profile_err_username_check_failed = 0x7f1204d8;

        public static int profile_err_username_required = 0x7f1204d9;

        public static int profile_err_username_reserved = 0x7f1204da;

        public static int profile_err_username_save_failed = 0x7f1204db;

        public static int profile_err_username_start_letter = 0x7f1204dc;

        public static int profile_err_username_taken = 0x7f1204dd;

        public static int profile_err_username_too_long = 0x7f1204de;

        public static int profile_first_name = 0x7f1204df;

        public static int profile_last_name = 0x7f1204e0;

        public static int profile_logout_button = 0x7f1204e1;

        public static int profile_logout_confirm = 0x7f1204e2;

        public static int profile_logout_message = 0x7f1204e3;

        public static int profile_logout_title = 0x7f1204e4;

        public static int profile_phone_dialog_title = 0x7f1204e5;

        public static int profile_phone_row_subtitle = 0x7f1204e6;

        public static int profile_premium_cta_subtitle = 0x7f1204e7;

        public static int profile_privacy_cta_subtitle = 0x7f1204e8;

        public static int profile_save_check = 0x7f1204e9;

        public static int profile_saved = 0x7f1204ea;

        public static int profile_section_account = 0x7f1204eb;

        public static int profile_set_birthday = 0x7f1204ec;

        public static int profile_show_birthday = 0x7f1204ed;

        public static int profile_show_phone = 0x7f1204ee;

        public static int profile_username_available = 0x7f1204ef;

        public static int profile_username_hint = 0x7f1204f0;

        public static int profile_username_label = 0x7f1204f1;

        public static int profile_username_premium_note = 0x7f1204f2;

        public static int profile_username_upsell_text = 0x7f1204f3;

        public static int profile_your_name = 0x7f1204f4;

        public static int push_avail_not_authorized = 0x7f1204f5;

        public static int push_avail_not_installed = 0x7f1204f6;

        public static int push_setup_badge_google = 0x7f1204fc;

        public static int push_setup_badge_rustore = 0x7f1204fd;

        public static int push_setup_badge_websocket = 0x7f1204fe;

        public static int push_setup_check_action = 0x7f1204ff;

        public static int push_setup_check_action_again = 0x7f120500;

        public static int push_setup_check_action_running = 0x7f120501;

        public static int push_setup_check_button = 0x7f1206ac;

        public static int push_setup_check_failed_body = 0x7f120502;

        public static int push_setup_check_failed_title = 0x7f120503;

        public static int push_setup_check_idle_body = 0x7f120504;

        public static int push_setup_check_idle_title = 0x7f120505;

        public static int push_setup_check_in_progress = 0x7f1206ad;

        public static int push_setup_check_ok_body = 0x7f120506;

        public static int push_setup_check_ok_title = 0x7f120507;

        public static int push_setup_check_running_body = 0x7f120508;

        public static int push_setup_check_running_title = 0x7f120509;

        public static int push_setup_continue = 0x7f1206ae;

        public static int push_setup_delivery_hint_miui = 0x7f12050a;

        public static int push_setup_download_rustore = 0x7f12050b;

        public static int push_setup_fix_autostart = 0x7f12050c;

        public static int push_setup_fix_notifications = 0x7f12050d;

        public static int push_setup_fix_rustore = 0x7f12050e;

        public static int push_setup_google_desc = 0x7f12050f;

        public static int push_setup_hint_check = 0x7f120510;

        public static int push_setup_hint_pick = 0x7f120511;

        public static int push_setup_hint_ready = 0x7f120512;

        public static int push_setup_rustore_desc = 0x7f120513;

        public static int push_setup_save = 0x7f120514;

        public static int push_setup_step_delivery = 0x7f120515;

        public static int push_setup_step_host = 0x7f120516;

        public static int push_setup_step_notifications = 0x7f120517;

        public static int push_setup_step_token = 0x7f120518;

        public static int push_setup_subtitle = 0x7f120519;

        public static int push_setup_title = 0x7f12051a;

        public static int push_setup_value_checking = 0x7f12051b;

        public static int push_setup_value_delivered = 0x7f12051c;

        public static int push_setup_value_denied = 0x7f12051d;

        public static int push_setup_value_granted = 0x7f12051e;

        public static int push_setup_value_host_failed = 0x7f12051f;

        public static int push_setup_value_installed = 0x7f120520;

        public static int push_setup_value_not_delivered = 0x7f120521;

        public static int push_setup_value_pending = 0x7f120522;

        public static int push_setup_value_received = 0x7f120523;

        public static int push_setup_value_token_failed = 0x7f120524;

        public static int push_setup_websocket_fallback = 0x7f120525;

        public static int push_transport_google_title = 0x7f120526;

        public static int push_transport_rustore_title = 0x7f120527;

        public static int push_transport_websocket_subtitle = 0x7f120528;

        public static int push_transport_websocket_title = 0x7f120529;

        public static int remove = 0x7f1206af;

        public static int schedule_action_cancel_msg = 0x7f12053a;

        public static int schedule_action_edit_text = 0x7f12053b;

        public static int schedule_action_reschedule = 0x7f12053c;

        public static int schedule_action_send_now = 0x7f12053d;

        public static int schedule_confirm = 0x7f12053e;

        public static int schedule_content_empty = 0x7f12053f;

        public static int schedule_custom = 0x7f1206b0;

        public static int schedule_custom_hint = 0x7f1206b1;

        public static int schedule_edit_content_dialog_title = 0x7f120540;

        public static int schedule_edit_title = 0x7f1206b2;

        public static int schedule_in_5_minutes = 0x7f1206b3;

        public static int schedule_list_empty = 0x7f120541;

        public static int schedule_list_title = 0x7f120542;

        public static int schedule_media_file = 0x7f120543;

        public static int schedule_media_photo = 0x7f120544;

        public static int schedule_media_video = 0x7f120545;

        public static int schedule_menu_cancel = 0x7f1206b4;

        public static int schedule_menu_edit = 0x7f1206b5;

        public static int schedule_menu_options = 0x7f1206b6;

        public static int schedule_menu_reschedule = 0x7f1206b7;

        public static int schedule_menu_send_now = 0x7f1206b8;

        public static int schedule_next_week = 0x7f1206b9;

        public static int schedule_option_schedule_subtitle = 0x7f120546;

        public static int schedule_option_silent = 0x7f120547;

        public static int schedule_option_silent_subtitle = 0x7f120548;

        public static int schedule_panel_empty = 0x7f1206ba;

        public static int schedule_panel_title = 0x7f1206bb;

        public static int schedule_pick_time = 0x7f1206bc;

        public static int schedule_relative_today = 0x7f120549;

        public static int schedule_relative_tomorrow = 0x7f12054a;

        public static int schedule_reschedule_dialog_title = 0x7f12054b;

        public static int schedule_row_actions_cd = 0x7f12054c;

        public static int schedule_send_title = 0x7f1206bd;

        public static int schedule_shortcut_custom = 0x7f12054d;

        public static int schedule_shortcut_custom_subtitle = 0x7f12054e;

        public static int schedule_shortcut_evening = 0x7f12054f;

        public static int schedule_shortcut_in5min = 0x7f120550;

        public static int schedule_shortcut_in_week = 0x7f120551;

        public static int schedule_shortcut_morning = 0x7f120552;

        public static int schedule_size_b = 0x7f120553;

        public static int schedule_size_gb = 0x7f120554;

        public static int schedule_size_kb = 0x7f120555;

        public static int schedule_size_mb = 0x7f120556;

        public static int schedule_switch_to_clock = 0x7f120557;

        public static int schedule_switch_to_keyboard = 0x7f120558;

        public static int schedule_time_dialog_title = 0x7f120559;

        public static int schedule_title = 0x7f12055a;

        public static int schedule_today_evening = 0x7f1206be;

        public static int schedule_tomorrow_morning = 0x7f1206bf;

        public static int scheduled_cancel = 0x7f1206c0;

        public static int scheduled_edit = 0x7f1206c1;

        public static int scheduled_reschedule = 0x7f1206c2;

        public static int scheduled_send_now = 0x7f1206c3;

        public static int screen_bots_title = 0x7f12055b;

        public static int screen_call_title = 0x7f12055c;

        public static int screen_chat_title = 0x7f12055d;

        public static int screen_create_group_title = 0x7f12055e;

        public static int screen_emoji_status_title = 0x7f12055f;

        public static int screen_forward_title = 0x7f120560;

        public static int screen_guardian_approvals_title = 0x7f120561;

        public static int screen_link_code_title = 0x7f120562;

        public static int screen_premium_title = 0x7f120563;

        public static int screen_privacy_exceptions_title = 0x7f120564;

        public static int screen_user_profile_title = 0x7f120565;

        public static int screen_wallpaper_chat_title = 0x7f120566;

        public static int send = 0x7f1206c4;

        public static int settings_account_section = 0x7f1205ce;

        public static int settings_chats_appearance_section = 0x7f1205cf;

        public static int settings_chats_appicon_subtitle = 0x7f1205d0;

        public static int settings_chats_appicon_title = 0x7f1205d1;

        public static int settings_chats_media_buttons_off = 0x7f1205d2;

        public static int settings_chats_media_buttons_on = 0x7f1205d3;

        public static int settings_chats_media_buttons_title = 0x7f1205d4;

        public static int settings_chats_media_section = 0x7f1205d5;

        public static int settings_chats_text_size_sample = 0x7f1205d6;

        public static int settings_chats_text_size_section = 0x7f1205d7;

        public static int settings_chats_text_size_title = 0x7f1205d8;

        public static int settings_chats_theme_dark = 0x7f1205d9;

        public static int settings_chats_theme_dark_hint = 0x7f1205da;

        public static int settings_chats_theme_light = 0x7f1205db;

        public static int settings_chats_theme_light_hint = 0x7f1205dc;

        public static int settings_chats_theme_title = 0x7f1205dd;

        public static int settings_chats_theme_warm = 0x7f1205de;

        public static int settings_chats_theme_warm_hint = 0x7f1205df;

        public static int settings_chats_wallpaper_subtitle = 0x7f1205e0;

        public static int settings_chats_wallpaper_title = 0x7f1205e1;

        public static int settings_data_autodownload_section = 0x7f1205e2;

        public static int settings_data_autodownload_video_off = 0x7f1205e3;

        public static int settings_data_autodownload_video_on = 0x7f1205e4;

        public static int settings_data_autodownload_video_title = 0x7f1205e5;

        public static int settings_data_size_gb = 0x7f1205e6;

        public static int settings_data_size_kb = 0x7f1205e7;

        public static int settings_data_size_mb = 0x7f1205e8;

        public static int settings_data_storage_chat_media = 0x7f1205e9;

        public static int settings_data_storage_clear = 0x7f1205ea;

        public static int settings_data_storage_hint = 0x7f1205eb;

        public static int settings_data_storage_images = 0x7f1205ec;

        public static int settings_data_storage_section = 0x7f1205ed;

        public static int settings_data_storage_video = 0x7f1205ee;

        public static int settings_data_storage_video_auto = 0x7f1205ef;

        public static int settings_delete_account_confirm_message = 0x7f1205f0;

        public static int settings_delete_account_confirm_title = 0x7f1205f1;

        public static int settings_delete_account_continue = 0x7f1205f2;

        public static int settings_delete_account_failed = 0x7f1205f3;

        public static int settings_delete_account_forever = 0x7f1205f4;

        public static int settings_delete_account_message = 0x7f1205f5;

        public static int settings_delete_account_title = 0x7f1205f6;

        public static int settings_device_name_prefix = 0x7f1205f7;

        public static int settings_devices_active_sessions = 0x7f1205f8;

        public static int settings_devices_error_load = 0x7f1205f9;

        public static int settings_devices_error_network = 0x7f1205fa;

        public static int settings_devices_error_revoke = 0x7f1205fb;

        public static int settings_devices_error_revoke_all = 0x7f1205fc;

        public static int settings_devices_generic_device = 0x7f1205fd;

        public static int settings_devices_online = 0x7f1205fe;

        public static int settings_devices_only_this = 0x7f1205ff;

        public static int settings_devices_revoke_all_body = 0x7f120600;

        public static int settings_devices_revoke_all_confirm = 0x7f120601;

        public static int settings_devices_revoke_all_title = 0x7f120602;

        public static int settings_devices_revoke_body = 0x7f120603;

        public static int settings_devices_revoke_confirm = 0x7f120604;

        public static int settings_devices_revoke_title = 0x7f120605;

        public static int settings_devices_seen_days = 0x7f120606;

        public static int settings_devices_seen_hours = 0x7f120607;

        public static int settings_devices_seen_minutes = 0x7f120608;

        public static int settings_devices_seen_now = 0x7f120609;

        public static int settings_devices_tap_hint = 0x7f12060a;

        public static int settings_devices_terminate_all = 0x7f12060b;

        public static int settings_devices_this_device = 0x7f12060c;

        public static int settings_hub_chats_subtitle = 0x7f12060d;

        public static int settings_hub_chats_title = 0x7f12060e;

        public static int settings_hub_data_subtitle = 0x7f12060f;

        public static int settings_hub_data_title = 0x7f120610;

        public static int settings_hub_devices_subtitle = 0x7f120611;

        public static int settings_hub_devices_title = 0x7f120612;

        public static int settings_hub_folders_subtitle = 0x7f120613;

        public static int settings_hub_folders_title = 0x7f120614;

        public static int settings_hub_language_title = 0x7f120615;

        public static int settings_hub_notifications_subtitle = 0x7f120616;

        public static int settings_hub_notifications_title = 0x7f120617;

        public static int settings_hub_power_subtitle = 0x7f120618;

        public static int settings_hub_power_title = 0x7f120619;

        public static int settings_hub_privacy_subtitle = 0x7f12061a;

        public static int settings_hub_privacy_title = 0x7f12061b;

        public static int settings_hub_profile_title = 0x7f12061c;

        public static int settings_parental_change_pin_title = 0x7f12061d;

        public static int settings_parental_children_menu_off = 0x7f12061e;

        public static int settings_parental_children_menu_on = 0x7f12061f;

        public static int settings_parental_children_menu_title = 0x7f120620;

        public static int settings_parental_no_admin = 0x7f120621;

        public static int settings_parental_no_devices = 0x7f120622;

        public static int settings_parental_section = 0x7f120623;

        public static int settings_pin_changed_message = 0x7f120624;

        public static int settings_pin_changed_title = 0x7f120625;

        public static int settings_pin_error = 0x7f120626;

        public static int settings_pin_mismatch = 0x7f120627;

        public static int settings_pin_new_label = 0x7f120628;

        public static int settings_pin_picker_title = 0x7f120629;

        public static int settings_pin_repeat_label = 0x7f12062a;

        public static int settings_pin_saving = 0x7f12062b;

        public static int settings_pin_submit = 0x7f12062c;

        public static int settings_power_active_now = 0x7f12062d;

        public static int settings_power_battery_level = 0x7f12062e;

        public static int settings_power_battery_percent = 0x7f12062f;

        public static int settings_power_charging_suffix = 0x7f120630;

        public static int settings_power_disable_animations_subtitle = 0x7f120631;

        public static int settings_power_disable_animations_title = 0x7f120632;

        public static int settings_power_disable_autodownload_subtitle = 0x7f120633;

        public static int settings_power_disable_autodownload_title = 0x7f120634;

        public static int settings_power_explanation = 0x7f120635;

        public static int settings_power_footer = 0x7f120636;

        public static int settings_power_mode_title = 0x7f120637;

        public static int settings_power_params_section = 0x7f120638;

        public static int settings_power_slider_max = 0x7f120639;

        public static int settings_power_slider_min = 0x7f12063a;

        public static int settings_power_state_off = 0x7f12063b;

        public static int settings_power_state_on = 0x7f12063c;

        public static int settings_power_state_percent = 0x7f12063d;

        public static int settings_power_threshold_always = 0x7f12063e;

        public static int settings_power_threshold_below = 0x7f12063f;

        public static int settings_power_threshold_off = 0x7f120640;

        public static int settings_push_diag_off = 0x7f120641;

        public static int settings_push_diag_on = 0x7f120642;

        public static int settings_push_diag_title = 0x7f120643;

        public static int settings_reliability_all_ok = 0x7f120644;

        public static int settings_reliability_autostart_desc = 0x7f120645;

        public static int settings_reliability_autostart_title = 0x7f120646;

        public static int settings_reliability_badge_off = 0x7f120647;

        public static int settings_reliability_badge_on = 0x7f120648;

        public static int settings_reliability_badge_unknown = 0x7f120649;

        public static int settings_reliability_fullscreen_desc = 0x7f12064a;

        public static int settings_reliability_fullscreen_title = 0x7f12064b;

        public static int settings_reliability_lockscreen_desc = 0x7f12064c;

        public static int settings_reliability_lockscreen_title = 0x7f12064d;

        public static int settings_reliability_open_app_info = 0x7f12064e;

        public static int settings_reliability_perm_notif_desc = 0x7f12064f;

        public static int settings_reliability_popup_desc = 0x7f120650;

        public static int settings_reliability_popup_title = 0x7f120651;

        public static int settings_reliability_title = 0x7f120652;

        public static int settings_reliability_warning = 0x7f120653;

        public static int settings_search_empty_hint = 0x7f120654;

        public static int settings_search_no_results = 0x7f120655;

        public static int settings_search_notif_permissions = 0x7f120656;

        public static int settings_search_placeholder = 0x7f120657;

        public static int settings_title = 0x7f120658;

        public static int wallpaper_apply_error = 0x7f12066c;

        public static int wallpaper_custom_color = 0x7f12066d;

        public static int wallpaper_global_hint = 0x7f12066e;

        public static int wallpaper_own_photo = 0x7f12066f;

        public static int wallpaper_per_chat_hint = 0x7f120670;

        public static int wallpaper_photo_pick = 0x7f120671;

        public static int wallpaper_photo_set_replace = 0x7f120672;

        public static int wallpaper_premium_upsell_text = 0x7f120673;

        public static int wallpaper_reset_global = 0x7f120674;

        public static int welcome_badge_testing = 0x7f120675;

        public static int welcome_body = 0x7f120676;

        public static int welcome_continue = 0x7f1206c5;

        public static int welcome_cta = 0x7f120677;

        public static int welcome_tagline = 0x7f120678;
    }

    public static final class plurals {
        private plurals() {}

        public static int bots_members_count = 0x7f100000;

        public static int schedule_pending_count = 0x7f10000b;

        public static int settings_parental_devices_count = 0x7f10000f;
    }

    public static final class style {
        private style() {}

        public static int Theme_Selnenor_Main = 0x7f1302bd;

        public static int Theme_Selnenor_SplashScreen = 0x7f1302be;
    }
}
