package it.syreren.android.smychat;

public final class R {
    public static final class anim {
        public static int enter_from_left = 2130771996;
        public static int enter_from_right = 2130771997;
        public static int exit_to_left = 2130771998;
        public static int exit_to_right = 2130771999;
        public static int fade_in = 2130772000;
        public static int fade_out = 2130772001;

        private anim() {
        }
    }

    public static final class attr {
        public static int aiw_corner_radius = 2130903081;
        public static int civ_border_color = 2130903260;
        public static int civ_border_overlay = 2130903261;
        public static int civ_border_width = 2130903262;
        public static int civ_fill_color = 2130903263;
        public static int rll_corner_radius = 2130903977;

        private attr() {
        }
    }

    public static final class color {
        public static int black = 2131034145;
        public static int blue = 2131034146;
        public static int colorAccent = 2131034161;
        public static int colorPrimary = 2131034162;
        public static int colorPrimaryDark = 2131034163;
        public static int cyan = 2131034175;
        public static int darkBlue = 2131034176;
        public static int darkBlue2 = 2131034177;
        public static int extraDarkBlue = 2131034222;
        public static int extraLightGray = 2131034223;
        public static int gray = 2131034226;
        public static int green = 2131034227;
        public static int ic_launcher_background = 2131034230;
        public static int lightGray = 2131034231;
        public static int mercury = 2131034831;
        public static int pureBlack = 2131034898;
        public static int pureWhite = 2131034899;
        public static int red = 2131034900;
        public static int waterGreen = 2131034931;
        public static int white = 2131034932;
        public static int yellow = 2131034933;

        private color() {
        }
    }

    public static final class drawable {
        public static int avatar_placeholder = 2131165303;
        public static int badge_rounded_corner_cyan = 2131165306;
        public static int btn_call = 2131165307;
        public static int btn_call_end = 2131165308;
        public static int btn_message = 2131165313;
        public static int btn_send = 2131165318;
        public static int btn_send_background = 2131165319;
        public static int bubble_left = 2131165320;
        public static int bubble_right = 2131165321;
        public static int button_rounded_24dp = 2131165322;
        public static int button_rounded_32dp = 2131165323;
        public static int button_rounded_cyan = 2131165324;
        public static int button_rounded_red = 2131165325;
        public static int button_rounded_white = 2131165326;
        public static int crop_view_circle = 2131165346;
        public static int field_white = 2131165352;
        public static int ic_add_alert_24dp = 2131165355;
        public static int ic_bullhorn = 2131165357;
        public static int ic_cancel_24dp = 2131165364;
        public static int ic_cogs = 2131165367;
        public static int ic_comments = 2131165368;
        public static int ic_dot_selected_24dp = 2131165369;
        public static int ic_dot_unselected_24dp = 2131165370;
        public static int ic_down_arrow_24dp = 2131165371;
        public static int ic_file = 2131165372;
        public static int ic_file_misc = 2131165373;
        public static int ic_filter = 2131165374;
        public static int ic_headphones = 2131165375;
        public static int ic_history_24dp = 2131165376;
        public static int ic_microphone = 2131165381;
        public static int ic_microphone_slash = 2131165382;
        public static int ic_paper_plane = 2131165387;
        public static int ic_pause_circle = 2131165388;
        public static int ic_phone = 2131165389;
        public static int ic_plus = 2131165390;
        public static int ic_save = 2131165391;
        public static int ic_settings_24dp = 2131165393;
        public static int ic_sort = 2131165394;
        public static int ic_sync_alt = 2131165395;
        public static int ic_textfield_nok_24dp = 2131165396;
        public static int ic_tick_24dp = 2131165397;
        public static int ic_tick_white_24dp = 2131165398;
        public static int ic_ticket = 2131165399;
        public static int ic_user_cog = 2131165400;
        public static int ic_user_friends = 2131165401;
        public static int ic_users = 2131165402;
        public static int ic_users_cog = 2131165403;
        public static int ic_video = 2131165404;
        public static int kglabs = 2131165406;
        public static int logo = 2131165407;
        public static int logo_alert = 2131165408;
        public static int logo_smychat = 2131165409;
        public static int picture_placeholder = 2131165482;
        public static int radio_button_checked = 2131165483;
        public static int radio_button_unchecked = 2131165484;
        public static int role_admin = 2131165485;
        public static int role_standard = 2131165486;
        public static int rounded_and_circle_corner = 2131165487;
        public static int rounded_corner_extra_light_gray = 2131165488;
        public static int rounded_corner_green = 2131165489;
        public static int rounded_corner_light_gray = 2131165490;
        public static int rounded_corner_red = 2131165491;
        public static int rounded_corner_white = 2131165492;
        public static int syreren_logo_color = 2131165493;
        public static int syreren_logo_gray = 2131165494;
        public static int status_nok = 2131165495;
        public static int status_ok = 2131165496;
        public static int status_warning = 2131165497;

        private drawable() {
        }
    }

    public static final class font {
        public static int font_awesome_brands = 2131230720;
        public static int font_awesome_regular = 2131230721;
        public static int font_awesome_solid = 2131230722;

        private font() {
        }
    }

    public static final class id {
        public static int action_filter_members = 2131296318;
        public static int action_filter_topics = 2131296319;
        public static int action_forward_confirm = 2131296320;
        public static int action_goto_members = 2131296321;
        public static int action_goto_settings = 2131296322;
        public static int action_group_details = 2131296323;
        public static int action_new_direct = 2131296330;
        public static int action_no_topic = 2131296331;
        public static int action_open_media = 2131296332;
        public static int action_save_media = 2131296333;
        public static int action_sort_chat_groups = 2131296334;
        public static int action_video_call = 2131296336;
        public static int activityIndicator = 2131296338;
        public static int activity_intro = 2131296340;
        public static int audioView = 2131296356;
        public static int auxButtonsView = 2131296361;
        public static int btnAnswer = 2131296373;
        public static int btnAttachment = 2131296374;
        public static int btnCameraImage = 2131296375;
        public static int btnCameraVideo = 2131296376;
        public static int btnCancel = 2131296377;
        public static int btnCancelDownload = 2131296378;
        public static int btnCancelRecord = 2131296379;
        public static int btnCancelUpload = 2131296380;
        public static int btnCopy = 2131296381;
        public static int btnDelete = 2131296382;
        public static int btnDrop = 2131296383;
        public static int btnExternalStorage = 2131296384;
        public static int btnFile = 2131296385;
        public static int btnForceDownload = 2131296386;
        public static int btnForgotPassword = 2131296387;
        public static int btnForward = 2131296388;
        public static int btnLoadImage = 2131296389;
        public static int btnLogin = 2131296390;
        public static int btnLogout = 2131296391;
        public static int btnOpen = 2131296392;
        public static int btnPermissions = 2131296393;
        public static int btnPlay = 2131296394;
        public static int btnPrivacy = 2131296395;
        public static int btnPushNotifications = 2131296396;
        public static int btnQuoteCancel = 2131296397;
        public static int btnRecord = 2131296398;
        public static int btnRecover = 2131296399;
        public static int btnRegister = 2131296400;
        public static int btnRemove = 2131296401;
        public static int btnReply = 2131296402;
        public static int btnRestart = 2131296403;
        public static int btnSave = 2131296404;
        public static int btnScrollToBottom = 2131296405;
        public static int btnSendMessage = 2131296406;
        public static int btnSendMessageBackgroundView = 2131296407;
        public static int btnShow = 2131296408;
        public static int btnShowOriginal = 2131296409;
        public static int btnSwapCamera = 2131296410;
        public static int btnToggleCamera = 2131296411;
        public static int btnToggleHeadphone = 2131296412;
        public static int btnToggleMic = 2131296413;
        public static int btnTopic = 2131296414;
        public static int btnTranslate = 2131296415;
        public static int bubbleView = 2131296416;
        public static int currentTopicView = 2131296456;
        public static int dotView = 2131296481;
        public static int imgAvatar = 2131296553;
        public static int imgCheck = 2131296554;
        public static int imgDots = 2131296555;
        public static int imgExternalStorage = 2131296556;
        public static int imgIcon = 2131296557;
        public static int imgLogo = 2131296558;
        public static int imgMedia = 2131296559;
        public static int imgPushNotifications = 2131296560;
        public static int imgQuoteMedia = 2131296561;
        public static int inputView = 2131296566;
        public static int layoutBackground = 2131296575;
        public static int lblAudioCurrentTime = 2131296579;
        public static int lblAudioDuration = 2131296580;
        public static int lblCompany = 2131296581;
        public static int lblCreationDate = 2131296582;
        public static int lblCurrentTopic = 2131296583;
        public static int lblCurrentTopicType = 2131296584;
        public static int lblDate = 2131296585;
        public static int lblDivision = 2131296586;
        public static int lblElapsedTime = 2131296587;
        public static int lblEmail = 2131296588;
        public static int lblFileName = 2131296589;
        public static int lblFileSize = 2131296590;
        public static int lblFilterType = 2131296591;
        public static int lblForwarded = 2131296592;
        public static int lblFullName = 2131296593;
        public static int lblGroupDescription = 2131296594;
        public static int lblGroupName = 2131296595;
        public static int lblHint = 2131296596;
        public static int lblItem = 2131296597;
        public static int lblJoinDate = 2131296598;
        public static int lblLastAccess = 2131296599;
        public static int lblLastMessage = 2131296600;
        public static int lblLastMessageTimestamp = 2131296601;
        public static int lblMediaStatus = 2131296602;
        public static int lblMembersCount = 2131296603;
        public static int lblMessage = 2131296604;
        public static int lblMiscMediaDescription = 2131296605;
        public static int lblMobile = 2131296606;
        public static int lblMute = 2131296607;
        public static int lblName = 2131296608;
        public static int lblNewMessageCounter = 2131296609;
        public static int lblPending = 2131296610;
        public static int lblPhone = 2131296611;
        public static int lblPreviewNotAvailable = 2131296612;
        public static int lblProgress = 2131296613;
        public static int lblQuoteMessage = 2131296614;
        public static int lblQuoteUsername = 2131296615;
        public static int lblRecordingTime = 2131296616;
        public static int lblRole = 2131296617;
        public static int lblTimestamp = 2131296618;
        public static int lblTitle = 2131296619;
        public static int lblTopDate = 2131296620;
        public static int lblTopic = 2131296621;
        public static int lblTopicType = 2131296622;
        public static int lblTopicsCount = 2131296623;
        public static int lblTranslated = 2131296624;
        public static int lblTypersCount = 2131296625;
        public static int lblUsername = 2131296626;
        public static int lblVersion = 2131296627;
        public static int lblVideoDuration = 2131296628;
        public static int listView = 2131296637;
        public static int listViewContainer = 2131296638;
        public static int localVideoView = 2131296640;
        public static int mainFragmentContainer = 2131296642;
        public static int mediaView = 2131296668;
        public static int miscMediaView = 2131296675;
        public static int newMessageView = 2131296717;
        public static int offlineBanner = 2131296727;
        public static int onlineView = 2131296730;
        public static int progressRecorderMeter = 2131296763;
        public static int progressView = 2131296764;
        public static int quoteView = 2131296767;
        public static int remoteVideoView = 2131296771;
        public static int rootView = 2131296778;
        public static int rowView = 2131296781;
        public static int searchView = 2131296794;
        public static int sldAudio = 2131296817;
        public static int splashView = 2131296826;
        public static int swipeRefreshLayout = 2131296852;
        public static int swtEnableNotifications = 2131296853;
        public static int tabs = 2131296855;
        public static int txtEmail = 2131296909;
        public static int txtMessage = 2131296910;
        public static int txtPassword = 2131296911;
        public static int txtUsername = 2131296912;
        public static int typersView = 2131296913;
        public static int videoView = 2131296923;
        public static int viewPager = 2131296924;
        public static int viewpager = 2131296932;
        public static int webView = 2131296935;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_login = 2131492892;
        public static int activity_main = 2131492893;
        public static int activity_media_slider = 2131492894;
        public static int activity_password_recovery = 2131492895;
        public static int activity_permissions = 2131492896;
        public static int banner_push = 2131492897;
        public static int custom_main_tab_bar_item = 2131492899;
        public static int dialog_attachment = 2131492915;
        public static int dialog_fullscreen_picture = 2131492916;
        public static int dialog_media_actions = 2131492917;
        public static int dialog_message_actions = 2131492918;
        public static int dialog_profile_avatar = 2131492919;
        public static int dialog_progress = 2131492920;
        public static int fragment_chat = 2131492921;
        public static int fragment_contacts = 2131492922;
        public static int fragment_direct_details = 2131492923;
        public static int fragment_directs = 2131492924;
        public static int fragment_forward = 2131492925;
        public static int fragment_group_details = 2131492926;
        public static int fragment_group_member_profile = 2131492927;
        public static int fragment_group_members = 2131492928;
        public static int fragment_groups = 2131492929;
        public static int fragment_main_tab = 2131492930;
        public static int fragment_media_slider_page = 2131492931;
        public static int fragment_message_composer = 2131492932;
        public static int fragment_profile = 2131492933;
        public static int fragment_settings = 2131492934;
        public static int fragment_splash = 2131492935;
        public static int fragment_topics = 2131492936;
        public static int fragment_video_call = 2131492937;
        public static int quote_view = 2131493006;
        public static int row_autocomplete_textview = 2131493007;
        public static int row_autocomplete_textview_header = 2131493008;
        public static int row_chat_date = 2131493009;
        public static int row_chat_divider = 2131493010;
        public static int row_chat_group = 2131493011;
        public static int row_chat_message_left = 2131493012;
        public static int row_chat_message_right = 2131493013;
        public static int row_chat_topic = 2131493014;
        public static int row_contact = 2131493015;
        public static int row_deleted_chat_message_left = 2131493016;
        public static int row_deleted_chat_message_right = 2131493017;
        public static int row_forward = 2131493018;
        public static int row_forward_header = 2131493019;
        public static int row_group_member = 2131493020;
        public static int row_no_chat_group = 2131493021;
        public static int row_no_contact = 2131493022;
        public static int row_no_group_member = 2131493023;
        public static int row_no_topic = 2131493024;
        public static int row_spinner = 2131493025;
        public static int row_topic = 2131493026;

        private layout() {
        }
    }

    public static final class menu {
        public static int chat_fragment_direct_right_menu = 2131623936;
        public static int chat_fragment_right_menu = 2131623937;
        public static int chat_groups_fragment_right_menu = 2131623938;
        public static int directs_fragment_right_menu = 2131623939;
        public static int forward_fragment_right_menu = 2131623940;
        public static int group_details_fragment_right_menu = 2131623941;
        public static int group_members_fragment_right_menu = 2131623942;
        public static int media_slider_page_fragment_right_menu = 2131623943;
        public static int message_composer_fragment_right_menu = 2131623944;
        public static int profile_fragment_right_menu = 2131623945;
        public static int topics_fragment_right_menu = 2131623946;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;
        public static int ic_notification = 2131689475;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int media = 2131820545;
        public static int message_in = 2131820546;
        public static int message_out = 2131820547;
        public static int notification = 2131820548;
        public static int start_recording = 2131820549;
        public static int stop_recording = 2131820550;
        public static int videocall = 2131820551;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131886108;
        public static int attention = 2131886110;
        public static int back_again_to_exit = 2131886111;
        public static int cancel = 2131886125;
        public static int chat_group_no_result = 2131886129;
        public static int confirm = 2131886149;
        public static int confirm_clear_data_and_logout = 2131886150;
        public static int contacting_server = 2131886151;
        public static int contacts = 2131886152;
        public static int creation_date = 2131886153;
        public static int default_web_client_id = 2131886154;
        public static int deleted_chat_message = 2131886155;
        public static int dialog_camera_image = 2131886156;
        public static int dialog_camera_video = 2131886157;
        public static int dialog_cancel = 2131886158;
        public static int dialog_cancel_download = 2131886159;
        public static int dialog_cancel_upload = 2131886160;
        public static int dialog_copy_message = 2131886161;
        public static int dialog_delete_message = 2131886162;
        public static int dialog_file = 2131886163;
        public static int dialog_force_download = 2131886164;
        public static int dialog_forward_message = 2131886165;
        public static int dialog_load_image = 2131886166;
        public static int dialog_open_media = 2131886167;
        public static int dialog_remove = 2131886168;
        public static int dialog_reply_message = 2131886169;
        public static int dialog_save_media = 2131886170;
        public static int dialog_show = 2131886171;
        public static int dialog_show_original_message = 2131886172;
        public static int dialog_translate_message = 2131886173;
        public static int direct_details = 2131886174;
        public static int directs = 2131886175;
        public static int directs_fragment_title = 2131886176;
        public static int disabled_chat_group_warning = 2131886177;
        public static int do_you_want_cancel = 2131886178;
        public static int do_you_want_create_ticket = 2131886179;
        public static int download = 2131886180;
        public static int enable_notifications = 2131886181;
        public static int error_accessing_chat = 2131886183;
        public static int error_auth_token_expired = 2131886184;
        public static int error_connecting_smychat_server = 2131886185;
        public static int error_creating_ticket = 2131886186;
        public static int error_downloading_file = 2131886187;
        public static int error_logging_in = 2131886189;
        public static int error_logging_out = 2131886190;
        public static int error_new_video_call_generic = 2131886191;
        public static int error_new_video_call_user_busy = 2131886192;
        public static int error_new_video_call_user_not_online = 2131886193;
        public static int error_no_internet = 2131886194;
        public static int error_opening_file = 2131886195;
        public static int error_opening_registration_url = 2131886196;
        public static int error_recovering_password = 2131886197;
        public static int error_registering = 2131886198;
        public static int error_retrieving_access_token = 2131886199;
        public static int error_retrieving_data = 2131886200;
        public static int error_retrieving_user_info = 2131886201;
        public static int error_saving_data = 2131886202;
        public static int error_translating_message = 2131886203;
        public static int fa_check_solid = 2131886205;
        public static int fa_clock_solid = 2131886206;
        public static int fa_cloud_download_alt_solid = 2131886207;
        public static int fa_cloud_solid = 2131886208;
        public static int fa_cloud_upload_alt_solid = 2131886209;
        public static int fa_cog_solid = 2131886210;
        public static int fa_comments = 2131886211;
        public static int fa_comments_solid = 2131886212;
        public static int fa_glasses_solid = 2131886213;
        public static int fa_id_badge = 2131886214;
        public static int fa_language_solid = 2131886215;
        public static int fa_microphone_solid = 2131886216;
        public static int fa_paper_plane_solid = 2131886217;
        public static int fa_paperclip_solid = 2131886218;
        public static int fa_pause_circle_solid = 2131886219;
        public static int fa_pause_solid = 2131886220;
        public static int fa_pen_solid = 2131886221;
        public static int fa_play_solid = 2131886222;
        public static int fa_reply_solid = 2131886223;
        public static int fa_skull_solid = 2131886224;
        public static int fa_stop_solid = 2131886225;
        public static int fa_tag_solid = 2131886226;
        public static int fa_tags_solid = 2131886227;
        public static int fa_ticket_alt_solid = 2131886228;
        public static int fa_trash_alt_solid = 2131886229;
        public static int fa_user = 2131886230;
        public static int fa_user_shield_solid = 2131886231;
        public static int fa_user_tie_solid = 2131886232;
        public static int fa_users_solid = 2131886233;
        public static int fa_volume_mute_solid = 2131886234;
        public static int file_picker_title = 2131886238;
        public static int file_provider_auth = 2131886239;
        public static int file_retrieving_in_progress = 2131886240;
        public static int firebase_database_url = 2131886241;
        public static int font1 = 2131886242;
        public static int font2 = 2131886243;
        public static int font3 = 2131886244;
        public static int font4 = 2131886245;
        public static int font5 = 2131886246;
        public static int font6 = 2131886247;
        public static int forgot_password = 2131886248;
        public static int forward = 2131886249;
        public static int gcm_defaultSenderId = 2131886250;
        public static int google_api_key = 2131886251;
        public static int google_app_id = 2131886252;
        public static int google_crash_reporting_api_key = 2131886253;
        public static int google_storage_bucket = 2131886254;
        public static int group_access_never = 2131886255;
        public static int group_description = 2131886256;
        public static int group_details = 2131886257;
        public static int group_member_no_result = 2131886258;
        public static int group_members = 2131886259;
        public static int group_name = 2131886260;
        public static int groups = 2131886261;
        public static int groups_fragment_title = 2131886262;
        public static int hint_search = 2131886264;
        public static int invalid_file = 2131886266;
        public static int invalid_form = 2131886267;
        public static int later = 2131886269;
        public static int login = 2131886270;
        public static int logout = 2131886271;
        public static int member_profile = 2131886310;
        public static int member_since = 2131886311;
        public static int message_forwarded = 2131886312;
        public static int my_profile = 2131886375;
        public static int new_ticket = 2131886376;
        public static int no = 2131886377;
        public static int no_account = 2131886378;
        public static int no_camera_permission = 2131886379;
        public static int no_chat_group = 2131886380;
        public static int no_contact = 2131886381;
        public static int no_current_topic = 2131886382;
        public static int no_external_permission = 2131886383;
        public static int no_group_member = 2131886384;
        public static int no_message = 2131886385;
        public static int no_push_permission = 2131886386;
        public static int no_topic = 2131886387;
        public static int ok = 2131886388;
        public static int online = 2131886389;
        public static int password = 2131886390;
        public static int password_recovery_completed = 2131886391;
        public static int permission_external_storage = 2131886397;
        public static int permission_push = 2131886398;
        public static int permissions = 2131886399;
        public static int permissions_hint = 2131886400;
        public static int preview_not_available = 2131886401;
        public static int privacy_policy = 2131886402;
        public static int profile_company = 2131886403;
        public static int profile_division = 2131886404;
        public static int profile_email = 2131886405;
        public static int profile_fragment_title = 2131886406;
        public static int profile_mobile = 2131886407;
        public static int profile_name = 2131886408;
        public static int profile_phone = 2131886409;
        public static int profile_username = 2131886410;
        public static int project_id = 2131886411;
        public static int quit = 2131886412;
        public static int recents = 2131886413;
        public static int recover_password = 2131886414;
        public static int register_now = 2131886415;
        public static int restart_app = 2131886416;
        public static int retrieving_access_token = 2131886417;
        public static int retrieving_aux_data = 2131886418;
        public static int retrieving_user_info = 2131886419;
        public static int role = 2131886420;
        public static int role_admin = 2131886421;
        public static int role_moderator = 2131886422;
        public static int role_read_only = 2131886423;
        public static int role_standard = 2131886424;
        public static int search_topic_hint = 2131886426;
        public static int settings = 2131886430;
        public static int smy_info = 2131886433;
        public static int smy_info_short = 2131886434;
        public static int ticket_num_x = 2131886436;
        public static int topics = 2131886437;
        public static int unsaved_data_warning = 2131886446;
        public static int username = 2131886447;
        public static int video_call_configuration = 2131886448;
        public static int video_call_connected = 2131886449;
        public static int video_call_fragment_title = 2131886450;
        public static int video_call_x_calling_you = 2131886451;
        public static int video_call_you_calling_x = 2131886452;
        public static int video_compression_in_progress = 2131886453;
        public static int yes = 2131886454;

        private string() {
        }
    }

    public static final class style {
        public static int AlertDialog = 2131951616;
        public static int AppTheme = 2131951628;

        private style() {
        }
    }

    public static final class styleable {
        public static int AltoImageView_aiw_corner_radius;
        public static int CircleImageView_civ_border_color;
        public static int CircleImageView_civ_border_overlay = 1;
        public static int CircleImageView_civ_border_width = 2;
        public static int CircleImageView_civ_fill_color = 3;
        public static int RoundedLinearLayout_rll_corner_radius;
        public static int[] AltoImageView = {2130903081};
        public static int[] CircleImageView = {2130903260, 2130903261, 2130903262, 2130903263};
        public static int[] RoundedLinearLayout = {2130903977};

        private styleable() {
        }
    }

    public static final class xml {
        public static int files_path = 2132082688;

        private xml() {
        }
    }

    private R() {
    }
}
