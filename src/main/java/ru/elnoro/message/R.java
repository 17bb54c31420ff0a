package ru.elnoro.message;

public final class R {
    private R() { }

    public static final class string {
        private string() { }

        public static int mb_go_to_settings = 2131886321;
        public static int mb_no = 2131886322;
        public static int mb_yes = 2131886323;
        public static int msg_camera_not_found = 2131886325;
        public static int msg_continue_question = 2131886326;
        public static int msg_failed_to_open_remote_file = 2131886327;
        public static int msg_file_already_attached = 2131886328;
        public static int msg_grant_following_permissions = 2131886329;
        public static int msg_grant_following_permissions_later = 2131886330;
        public static int msg_http_error_code = 2131886331;
        public static int msg_location_disabled = 2131886332;
        public static int msg_location_not_found = 2131886333;
        public static int msg_location_not_started = 2131886334;
        public static int msg_log_out_when_work_done = 2131886335;
        public static int msg_new_version_available = 2131886336;
        public static int msg_pt_audio_recording = 2131886337;
        public static int msg_pt_camera = 2131886338;
        public static int msg_pt_location_data = 2131886339;
        public static int msg_pt_media_storage = 2131886340;
        public static int msg_really_want_to_accept_todo = 2131886341;
        public static int msg_really_want_to_complete_todo = 2131886342;
        public static int msg_really_want_to_log_out = 2131886343;
        public static int msg_really_want_to_remove_attached_item = 2131886344;
        public static int msg_really_want_to_start_work = 2131886345;
        public static int msg_really_want_to_stop_work = 2131886346;
        public static int msg_server_error = 2131886347;
        public static int msg_server_error_10 = 2131886348;
        public static int msg_server_error_11 = 2131886349;
        public static int msg_server_error_20 = 2131886350;
        public static int msg_server_error_21 = 2131886351;
        public static int msg_server_error_22 = 2131886352;
        public static int msg_server_error_30 = 2131886353;
        public static int msg_server_error_40 = 2131886354;
        public static int msg_server_error_60 = 2131886355;
        public static int msg_server_error_70 = 2131886356;
        public static int msg_server_error_71 = 2131886357;
        public static int msg_server_error_72 = 2131886358;
        public static int msg_server_error_73 = 2131886359;
        public static int msg_server_error_74 = 2131886360;
        public static int msg_server_error_75 = 2131886361;
        public static int msg_server_error_76 = 2131886362;
        public static int msg_server_error_80 = 2131886363;
        public static int msg_unable_to_connect = 2131886364;
        public static int msg_unable_to_get_file_path = 2131886365;
        public static int msg_uploads_max_size_exceeded = 2131886366;
        public static int mt_attention = 2131886367;
        public static int mt_bad_request_result = 2131886368;
        public static int mt_bad_server_response = 2131886369;
        public static int mt_connection_error = 2131886370;
        public static int mt_critical_notice = 2131886371;
        public static int mt_notice = 2131886372;
        public static int mt_permissions_denied = 2131886373;
        public static int mt_permissions_needed = 2131886374;
        public static int mt_question = 2131886375;
    }
}
