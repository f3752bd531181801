package ru.selnenor.call.ui;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        // STATUS TEXT

        public static int call_status_ringing = 2131886284;

        public static int call_status_incoming_audio = 2131886281;

        public static int call_status_incoming_video = 2131886282;

        public static int call_status_connecting = 2131886280;

        public static int call_status_reconnecting = 2131886283;

        public static int call_incoming_status = 2131886262;

        // ACTIONS

        public static int call_decline = 2131886230;

        public static int call_accept = 2131886221;

        public static int call_end_hangup = 2131886234;

        public static int call_join = 2131886263;

        public static int call_group_switch_confirm = 2131886258;

        public static int call_ok = 2131886275;

        public static int call_cancel = 2131886222;

        public static int call_hang_up = 2131886259;

        // TYPES

        public static int call_type_audio = 2131886285;

        public static int call_type_video = 2131886289;

        public static int call_type_group = 2131886286;

        public static int call_type_group_audio = 2131886287;

        public static int call_type_group_video = 2131886288;

        public static int call_you = 2131886290;

        public static int call_fallback_caller = 2131886242;

        public static int call_fallback_group = 2131886243;

        // =====================================================
        // END REASONS
        // =====================================================

        public static int call_end_rejected = 2131886239;

        public static int call_end_missed = 2131886235;

        public static int call_end_busy = 2131886231;

        public static int call_end_connection_lost = 2131886232;

        public static int call_end_no_connection = 2131886236;

        public static int call_end_not_allowed = 2131886237;

        public static int call_end_privacy_blocked = 2131886238;

        public static int call_end_generic = 2131886233;

        // =====================================================
        // BARS
        // =====================================================

        public static int call_return_bar = 2131886278;

        public static int call_return_bar_named = 2131886279;

        // =====================================================
        // ERRORS
        // =====================================================

        public static int call_failed_title = 2131886241;

        public static int call_failed_body = 2131886240;

        public static int call_not_allowed_body = 2131886264;

        public static int call_privacy_blocked_title = 2131886277;

        public static int call_privacy_blocked_body = 2131886276;

        public static int call_incoming_pending_first_contact = 2131886261;

        // =====================================================
        // GROUP STRINGS
        // =====================================================

        public static int call_group_in_other_title = 2131886251;

        public static int call_group_in_other_where = 2131886252;

        public static int call_group_in_other_body = 2131886250;

        public static int call_group_link_lost = 2131886254;

        public static int call_group_mic_off = 2131886255;

        public static int call_group_join_failed = 2131886253;

        public static int call_group_full_title = 2131886249;

        public static int call_group_full_body = 2131886248;

        public static int call_group_busy_title = 2131886245;

        public static int call_group_busy_body = 2131886244;

        public static int call_group_ended_body = 2131886246;

        public static int call_group_ended_other_device = 2131886247;

        public static int call_group_speaking = 2131886257;

        public static int call_group_participants = 2131886256;

        // =====================================================
        // NOTIFICATIONS
        // =====================================================

        public static int call_notification_fallback_title = 2131886269;

        public static int call_notification_incoming = 2131886271;

        public static int call_incoming_group_by = 2131886260;

        // =====================================================
        // CONTROLS
        // =====================================================

        public static int call_control_mute = 2131886224;

        public static int call_control_unmute = 2131886227;

        public static int call_control_speaker = 2131886225;

        public static int call_control_video_hide = 2131886228;

        public static int call_control_video_show = 2131886229;

        public static int call_control_switch_camera = 2131886226;

        // =====================================================
        // OTHER
        // =====================================================

        public static int call_notification_channel_desc = 2131886267;
        public static int call_control_end = 2131887814;
        public static int call_group_ended_before_join_body = 2131887815;
        public static int call_group_ended_before_join_title = 2131887816;
        public static int call_group_in_other_confirm = 2131887817;
        public static int call_group_in_other_decline = 2131887818;
        public static int call_hangup = 2131887819;
        public static int dialog_dismiss = 2131887820;
    }

    public static final class raw {
        private raw() {}

        public static int call_ringback = 2131820547;

        public static int call_connected = 2131820546;
    }
}
