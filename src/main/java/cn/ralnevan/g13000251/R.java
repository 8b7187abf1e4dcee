package cn.ralnevan.g13000251;

public final class R {
	public static final class anim {
		public static final int anticipate = 0x7f040000;
		public static final int dialog_enter = 0x7f040001;
		public static final int dialog_exit = 0x7f040002;
		public static final int dialog_transition = 0x7f040003;
		public static final int fade_in_out = 0x7f040004;
		public static final int mn_fade_in = 0x7f040005;
		public static final int mn_fade_in_and_out = 0x7f040006;
		public static final int mn_fade_out = 0x7f040007;
		public static final int mn_fade_out_quickly = 0x7f040008;
		public static final int mn_notif_bar_appear = 0x7f040009;
		public static final int mn_notif_bar_disappear = 0x7f04000a;
		public static final int overshoot = 0x7f04000b;
		public static final int slide_in_bottom = 0x7f04000c;
		public static final int slide_in_right = 0x7f04000d;
		public static final int slide_in_top = 0x7f04000e;
		public static final int slide_left_in = 0x7f04000f;
		public static final int slide_left_out = 0x7f040010;
		public static final int slide_out_bottom = 0x7f040011;
		public static final int slide_out_left = 0x7f040012;
		public static final int slide_out_top = 0x7f040013;
		public static final int slip_bottom_down = 0x7f040014;
		public static final int slip_bottom_up = 0x7f040015;
		public static final int slip_right_in = 0x7f040016;
		public static final int slip_right_out = 0x7f040017;
	}
	
	public static final class array {
		public static final int customButtonURLs = 0x7f0b0000;
		public static final int connectServerUrls = 0x7f0b0001;
		public static final int menuButtonURLs = 0x7f0b0002;
	}
	
	public static final class attr {
	}
	
	public static final class bool {
		public static final int footerVisible = 0x7f0a0000;
	}
	
	public static final class color {
		public static final int simiple_button_color = 0x7f070000;
		public static final int text_color = 0x7f070001;
		public static final int label_text_color = 0x7f070002;
		public static final int edit_text_color = 0x7f070003;
		public static final int edit_text_color2 = 0x7f070005;
		public static final int go_register_color = 0x7f070004;
		public static final int edit_hint_text_color = 0x7f070006;
		public static final int edit_hint_text_color2 = 0x7f070007;
		public static final int gohelp_button_color = 0x7f070008;
		public static final int transparent = 0x7f070009;
	}
	
	public static final class drawable {
		public static final int icon = 0x7f020008;
		public static final int close = 0x7f020007;
		public static final int mbga_filled_box = 0x7f02000b;
		public static final int title_bg = 0x7f02006d;
		public static final int title_logo = 0x7f020070;
		public static final int title_close = 0x7f02006e;
		public static final int title_close_pressed = 0x7f02006f;
		public static final int ui_twitter_button_off = 0x7f02007b;
		public static final int ui_twitter_button_on = 0x7f02007c;
		public static final int ui_twitter_bg_on = 0x7f02007a;
		public static final int ui_twitter_bg_off = 0x7f020079;
		public static final int ralnevan_bar_bg = 0x7f020017;
		public static final int welcome_bg = 0x7f02007f;
		public static final int logintittle = 0x7f02000a;
		public static final int btn_bg = 0x7f020003;
		public static final int mbga_icon = 0x7f02000c;
		public static final int icon_reina = 0x7f020009;
		public static final int notification = 0x7f020067;
		public static final int ralnevan_gradation_background = 0x7f02004c;
		public static final int ralnevan_splash = 0x7f020064;
		public static final int ralnevan_splash_land = 0x7f020065;
		public static final int ralnevan_mypage_disabled = 0x7f02005b;
		public static final int ralnevan_mypage_pressed = 0x7f02005d;
		public static final int rsume_ads = 0x7f020069;
		public static final int resume_ad_close = 0x7f020068;
		public static final int ralnevan_back_pressed = 0x7f020012;
		public static final int ralnevan_close_android = 0x7f020040;
		public static final int ralnevan_coin_blue = 0x7f020044;
		public static final int ralnevan_coin_white = 0x7f020045;
		public static final int menu_button_selector = 0x7f02000e;
		public static final int btn_normal3 = 0x7f020004;
		public static final int btn_pressed3 = 0x7f020005;
		public static final int tab_header_blue = 0x7f02006c;
		public static final int new_notice = 0x7f020066;
		public static final int sns_button_selector = 0x7f02006b;
		public static final int bar_btn_bg = 0x7f020001;
		public static final int bar_btn_back = 0x7f020000;
		public static final int bar_btn_icon = 0x7f020002;
		public static final int ralnevan_forward_pressed = 0x7f020046;
		public static final int ralnevan_bar_game = 0x7f02001c;
		public static final int ralnevan_bar_bg_line = 0x7f020018;
		public static final int ralnevan_bar_chat = 0x7f02001a;
		public static final int ralnevan_bar_foreground = 0x7f02001b;
		public static final int ralnevan_bar_achievement = 0x7f020014;
		public static final int ralnevan_bar_reward = 0x7f020031;
		public static final int ralnevan_bar_ranking = 0x7f02002e;
		public static final int ralnevan_bar_icon_normal = 0x7f02001f;
		public static final int ralnevan_bar_icon_pressed = 0x7f020020;
		public static final int ralnevan_bar_profile = 0x7f02002d;
		public static final int ralnevan_bar_group = 0x7f02001e;
		public static final int ralnevan_bar_message = 0x7f020022;
		public static final int ralnevan_bar_message_01 = 0x7f020023;
		public static final int ralnevan_bar_message_02 = 0x7f020024;
		public static final int ralnevan_bar_message_03 = 0x7f020025;
		public static final int ralnevan_bar_message_04 = 0x7f020026;
		public static final int ralnevan_bar_message_05 = 0x7f020027;
		public static final int ralnevan_bar_message_06 = 0x7f020028;
		public static final int ralnevan_bar_message_07 = 0x7f020029;
		public static final int ralnevan_bar_message_08 = 0x7f02002a;
		public static final int ralnevan_bar_message_09 = 0x7f02002b;
		public static final int ralnevan_bar_message_99 = 0x7f02002c;
		public static final int ralnevan_bar_recharge = 0x7f02002f;
		public static final int ralnevan_bar_score = 0x7f02003c;
		public static final int ralnevan_bar_bg_pressed = 0x7f020019;
		public static final int ralnevan_bar_score_color = 0x7f02003d;
		public static final int ralnevan_bar_record = 0x7f020030;
		public static final int ralnevan_bar_reward_01 = 0x7f020032;
		public static final int ralnevan_bar_reward_02 = 0x7f020033;
		public static final int ralnevan_bar_reward_03 = 0x7f020034;
		public static final int ralnevan_bar_reward_04 = 0x7f020035;
		public static final int ralnevan_bar_reward_05 = 0x7f020036;
		public static final int ralnevan_bar_reward_06 = 0x7f020037;
		public static final int ralnevan_bar_reward_07 = 0x7f020038;
		public static final int ralnevan_bar_reward_08 = 0x7f020039;
		public static final int ralnevan_bar_reward_09 = 0x7f02003a;
		public static final int ralnevan_bar_reward_99 = 0x7f02003b;
		public static final int sns_bg_selector = 0x7f02006a;
		public static final int ralnevan_reload_pressed = 0x7f020062;
		public static final int menu_longbutton_selector = 0x7f02000f;
		public static final int ralnevan_game_disabled = 0x7f020048;
		public static final int ralnevan_game_out = 0x7f020049;
		public static final int ralnevan_game_pressed = 0x7f02004a;
		public static final int btn_state3 = 0x7f020006;
		public static final int ralnevan_home_pressed = 0x7f02004f;
		public static final int ui_null = 0x7f020078;
		public static final int ui_menu_plate_on = 0x7f020075;
		public static final int ui_menu_plate = 0x7f020074;
		public static final int ralnevan_close_pressed = 0x7f020042;
		public static final int ralnevan_loading = 0x7f020051;
		public static final int ui_menu_base = 0x7f020073;
		public static final int ui_menu_platelong = 0x7f020076;
		public static final int ui_menu_platelong_on = 0x7f020077;
		public static final int ui_twitter_close_on = 0x7f02007e;
		public static final int ui_twitter_close_off = 0x7f02007d;
		public static final int mbga_ralnevan_loading = 0x7f02000d;
		public static final int ralnevan_home_out = 0x7f02004e;
		public static final int ralnevan_reload = 0x7f02005f;
		public static final int ralnevan_reload_out = 0x7f020061;
		public static final int ralnevan_back = 0x7f020010;
		public static final int ralnevan_reload_focused = 0x7f020060;
		public static final int ralnevan_mypage_out = 0x7f02005c;
		public static final int ralnevan_close = 0x7f02003f;
		public static final int ralnevan_mypage = 0x7f02005a;
		public static final int ralnevan_game = 0x7f020047;
		public static final int ralnevan_back_out = 0x7f020011;
		public static final int ralnevan_game_state = 0x7f02004b;
		public static final int ralnevan_back_state = 0x7f020013;
		public static final int ralnevan_reload_state = 0x7f020063;
		public static final int ralnevan_close_focused = 0x7f020041;
		public static final int ralnevan_logo_portrait_pressed = 0x7f020058;
		public static final int ralnevan_close_state = 0x7f020043;
		public static final int ralnevan_logo_portrait_focused = 0x7f020057;
		public static final int ralnevan_logo_portrait_state = 0x7f020059;
		public static final int ralnevan_mypage_state = 0x7f02005e;
		public static final int ralnevan_logo_landscape_pressed = 0x7f020054;
		public static final int ralnevan_logo_landscape_focused = 0x7f020053;
		public static final int ralnevan_home_state = 0x7f020050;
		public static final int ralnevan_bar_logo = 0x7f020021;
		public static final int ralnevan_logo_landscape = 0x7f020052;
		public static final int ralnevan_bar_game_color = 0x7f02001d;
		public static final int ralnevan_bar_back_pressed = 0x7f020016;
		public static final int ralnevan_bar_back_normal = 0x7f020015;
		public static final int ralnevan_bar_share = 0x7f02003e;
		public static final int ralnevan_logo_portrait = 0x7f020056;
		public static final int ralnevan_logo_landscape_state = 0x7f020055;
		public static final int ralnevan_home = 0x7f02004d;
		public static final int topbar_backgame_normal = 0x7f020071;
		public static final int topbar_backgame_pressed = 0x7f020072;
	}
	
	public static final class id {
		public static final int back_button = 0x7f0c0032;
		public static final int web_view = 0x7f0c002f;
		public static final int linearlayout01 = 0x7f0c0001;
		public static final int webview1 = 0x7f0c0002;
		public static final int frameLayout1 = 0x7f0c0044;
		public static final int includemenu = 0x7f0c0041;
		public static final int mobagemenu = 0x7f0c0040;
		public static final int button1 = 0x7f0c0005;
		public static final int navi_bar_footer = 0x7f0c0030;
		public static final int home_button = 0x7f0c0031;
		public static final int reload_button = 0x7f0c0033;
		public static final int mypage_button = 0x7f0c0034;
		public static final int game_button = 0x7f0c0035;
		public static final int btn_mobageicon = 0x7f0c0037;
		public static final int img_new = 0x7f0c0038;
		public static final int linearLayoutrr = 0x7f0c0039;
		public static final int btn_menu_bazaar = 0x7f0c0014;
		public static final int btn_menu_cs = 0x7f0c0015;
		public static final int linearLayout2 = 0x7f0c0017;
		public static final int linear01 = 0x7f0c002b;
		public static final int webView1 = 0x7f0c0045;
		public static final int web_view_center = 0x7f0c0018;
		public static final int rootLayout = 0x7f0c0020;
		public static final int mbga_ad_close = 0x7f0c0026;
		public static final int mbga_cp_title_close = 0x7f0c0024;
		public static final int mbga_cp_title_logo = 0x7f0c0022;
		public static final int mbga_cp_title_bg = 0x7f0c0023;
		public static final int mbga_cp_title = 0x7f0c0021;
		public static final int toast_layout_root = 0x7f0c0027;
		public static final int toast_username = 0x7f0c0028;
		public static final int toast_welcome = 0x7f0c0029;
		public static final int toast_modify_prompt = 0x7f0c002a;
		public static final int header = 0x7f0c0006;
		public static final int gamesplashbg = 0x7f0c001a;
		public static final int startup_text = 0x7f0c001c;
		public static final int startup_spinner = 0x7f0c001d;
		public static final int dialog_title = 0x7f0c001f;
		public static final int executeButton = 0x7f0c001e;
		public static final int TableLayout01 = 0x7f0c0007;
		public static final int btn_menu_01 = 0x7f0c0008;
		public static final int btn_menu_02 = 0x7f0c0009;
		public static final int btn_menu_03 = 0x7f0c000a;
		public static final int btn_menu_04 = 0x7f0c000b;
		public static final int btn_menu_05 = 0x7f0c000c;
		public static final int btn_menu_06 = 0x7f0c000d;
		public static final int btn_menu_07 = 0x7f0c000e;
		public static final int btn_menu_08 = 0x7f0c000f;
		public static final int btn_menu_09 = 0x7f0c0010;
		public static final int btn_menu_10 = 0x7f0c0011;
		public static final int btn_menu_11 = 0x7f0c0012;
		public static final int btn_menu_12 = 0x7f0c0013;
		public static final int btn_menu_close = 0x7f0c0016;
		public static final int noticetittle = 0x7f0c0042;
		public static final int btn_login_close = 0x7f0c0043;
		public static final int itemWebView = 0x7f0c0047;
		public static final int menu_inner_fl = 0x7f0c003c;
		public static final int menu_inner_rl = 0x7f0c003a;
		public static final int btn_bar_back = 0x7f0c003b;
		public static final int menu_item_btn = 0x7f0c003d;
		public static final int layout = 0x7f0c0048;
		public static final int notification_image = 0x7f0c0049;
		public static final int notification_title = 0x7f0c004a;
		public static final int notification_time = 0x7f0c004b;
		public static final int notification_text = 0x7f0c004c;
		public static final int top_layout = 0x7f0c004d;
		public static final int BootProgress = 0x7f0c0019;
		public static final int BootProgressArea = 0x7f0c001b;
		public static final int close_button = 0x7f0c002e;
		public static final int frame_black = 0x7f0c0036;
		public static final int frame_splash = 0x7f0c003e;
		public static final int item = 0x7f0c0046;
		public static final int lay_btn = 0x7f0c0004;
		public static final int linearLayout1 = 0x7f0c0000;
		public static final int logo_button = 0x7f0c002d;
		public static final int mbga_resume_ad = 0x7f0c0025;
		public static final int navi_bar_header = 0x7f0c002c;
		public static final int progressBar1 = 0x7f0c0003;
		public static final int splash_textview = 0x7f0c003f;
	}
	
	public static final class layout {
		public static final int main = 0x7f030006;
		public static final int activity_weakaccount = 0x7f030000;
		public static final int ralnevan = 0x7f03000b;
		public static final int mm_layout = 0x7f03000a;
		public static final int ralnevan_menu_item = 0x7f03000f;
		public static final int ivitem = 0x7f030004;
		public static final int ralnevan_splash = 0x7f030011;
		public static final int mbga_resume_ad_layout = 0x7f030008;
		public static final int mbga_toast = 0x7f030009;
		public static final int notification_normal = 0x7f030016;
		public static final int logindialog = 0x7f030005;
		public static final int ralnevan_icon = 0x7f03000d;
		public static final int notification = 0x7f030013;
		public static final int dialog_menu = 0x7f030001;
		public static final int dialog_webview = 0x7f030002;
		public static final int game_splash = 0x7f030003;
		public static final int mobagemenu = 0x7f030012;
		public static final int notification_item = 0x7f030014;
		public static final int ralnevan_menu = 0x7f03000e;
		public static final int ralnevan_black = 0x7f03000c;
		public static final int mbga_cp_dialog_title = 0x7f030007;
		public static final int ralnevan_noimage_splash = 0x7f030010;
		public static final int notification_largeicon = 0x7f030015;
	}
	
	public static final class raw {
		public static final int androidpn = 0x7f060000;
		public static final int test_data = 0x7f060001;
	}
	
	public static final class string {
		public static final int app_name = 0x7f08001c;
		public static final int dialog_tittle = 0x7f080000;
		public static final int notification_dialog_tittle = 0x7f080001;
		public static final int download_complete_msg = 0x7f080002;
		public static final int download_failed_msg = 0x7f080003;
		public static final int login_label_username = 0x7f080004;
		public static final int login_label_password = 0x7f080005;
		public static final int login_prompt_username = 0x7f080006;
		public static final int login_btn_signin = 0x7f080007;
		public static final int login_alert_user_empty = 0x7f080008;
		public static final int login_btn_join = 0x7f080009;
		public static final int login_no_account = 0x7f08000a;
		public static final int nickname_btn_close = 0x7f08000b;
		public static final int register_prompt_nickname = 0x7f08000c;
		public static final int register_label_nickname = 0x7f08000d;
		public static final int register_btn_register = 0x7f08000e;
		public static final int register_btn_login = 0x7f08000f;
		public static final int change_account_sso = 0x7f080010;
		public static final int setup_account_finish = 0x7f080011;
		public static final int setup_account_username_hint = 0x7f080012;
		public static final int forget_password_send = 0x7f080013;
		public static final int forget_password_gohelp = 0x7f080014;
		public static final int forget_password_phone_hint = 0x7f080015;
		public static final int server_error = 0x7f080016;
		public static final int reset_password_sent = 0x7f080017;
		public static final int server_connection_error = 0x7f080018;
		public static final int cancel = 0x7f080019;
		public static final int retry = 0x7f08001a;
		public static final int serverType = 0x7f08001b;
		public static final int appId = 0x7f08001d;
		public static final int region = 0x7f08001e;
		public static final int consumerKey = 0x7f08001f;
		public static final int consumerSecret = 0x7f080020;
		public static final int connectServerType = 0x7f080021;
		public static final int gameServer = 0x7f080022;
		public static final int sessionAPIPath = 0x7f080024;
		public static final int authorizeAPIPath = 0x7f080023;
		public static final int topPagePath = 0x7f080025;
		public static final int createTransactionAPIAPath = 0x7f080026;
		public static final int closeTransactionAPIPath = 0x7f080027;
		public static final int gachaUrl = 0x7f080028;
		public static final int htmlErrorPath = 0x7f080029;
		public static final int htmlErrorTutrialPath = 0x7f08002a;
	}
	
	public static final class style {
		public static final int normalText = 0x7f090000;
		public static final int normalText_Big = 0x7f090001;
		public static final int lableFont = 0x7f090002;
		public static final int editText = 0x7f090003;
		public static final int editText2 = 0x7f090004;
		public static final int normalButton = 0x7f090005;
		public static final int mbga_cp_dialog = 0x7f090006;
		public static final int Animation_CustomDialog = 0x7f090007;
		public static final int Dialog_NoBorder_NoDim = 0x7f090008;
		public static final int Theme_Transparent = 0x7f090009;
		public static final int pauseDialog = 0x7f09000a;
		public static final int mainDialogAnimation = 0x7f09000b;
		public static final int afterShowDialogAnimation = 0x7f09000c;
		public static final int bottomDrawerDialogAnimation = 0x7f09000d;
		public static final int topDrawerDialogAnimation = 0x7f09000e;
		public static final int switchBackDialogAnimation = 0x7f09000f;
		public static final int loginButton = 0x7f090010;
		public static final int Theme_CustomDialog = 0x7f090011;
	}
	
	public static final class xml {
		public static final int alliance = 0x7f050000;
		public static final int init = 0x7f050001;
		public static final int market = 0x7f050002;
	}
}
