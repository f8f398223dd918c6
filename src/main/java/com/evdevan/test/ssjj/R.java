package com.evdevan.test.ssjj;

/** Automatically generated file. DO NOT MODIFY **/
public final class R {
	public final static class string {
		public final static int evdevan_demo_app_name = 0x7f040000;
	};
	public final static class layout {
		public final static int evdevan_demo_activity_main = 0x7f030000;
		public final static int evdevan_demo_test_share = 0x7f030001;
	};
	public final static class drawable {
		public final static int evdevan_demo_app_icon = 0x7f020000;
	};
	public final static class id {
		public final static int fn_btn_login = 0x7f050000;
		public final static int fn_btn_pay = 0x7f050001;
		public final static int fn_edt_pay = 0x7f050002;
		public final static int fn_edt_product_id = 0x7f050003;
		public final static int fn_btn_user_center = 0x7f050004;
		public final static int fn_btn_game_center = 0x7f050005;
		public final static int fn_btn_bbs = 0x7f050006;
		public final static int fn_btn_show_float = 0x7f050007;
		public final static int fn_btn_hide_float = 0x7f050008;
		public final static int fn_btn_logout = 0x7f050009;
		public final static int fn_btn_switch = 0x7f05000a;
		public final static int fn_btn_log_test = 0x7f05000b;
		public final static int fn_btn_exit = 0x7f05000c;
		public final static int fn_btn_share = 0x7f05000e;
		public final static int fn_btn_update = 0x7f05000d;
		public final static int fn_tv_msg_bottom = 0x7f05000f;
		public final static int fn_btn_360_realname = 0x7f050010;
		public final static int fn_btn_360_antiaddiction = 0x7f050011;
		public final static int fn_btn_360_share = 0x7f050012;
		public final static int fn_btn_uc_show_vip = 0x7f050013;
		public final static int fn_btn_tengxun_wxlogin = 0x7f050014;
		public final static int fn_btn_yyb_share = 0x7f050015;
		public final static int fn_btn_yyb_share_with_photo = 0x7f050016;
		public final static int btn_yyb_show_notice = 0x7f050017;
		public final static int btn_yyb_login_with_qq = 0x7f050018;
		public final static int btn_yyb_login_with_weixin = 0x7f050019;
		public final static int btn_yyb_query_myInfo = 0x7f05001a;
		public final static int fn_btn_gfan_modifyUser = 0x7f05001b;
		public final static int fn_btn_gfan_loginGuest = 0x7f05001c;
		public final static int fn_btn_momo_friend_list = 0x7f05001d;
		public final static int fn_btn_momo_userInfo_personal = 0x7f05001e;
		public final static int fn_btn_momo_userInfo_other = 0x7f05001f;
		public final static int fn_btn_momo_share = 0x7f050020;
		public final static int fn_btn_momo_feedshare = 0x7f050021;
		public final static int fn_btn_momo_friendshare = 0x7f050022;
		public final static int fn_btn_momo_show_user_center_logo = 0x7f050023;
		public final static int fn_btn_momo_hide_user_center_logo = 0x7f050024;
		public final static int fn_btn_momo_show_user_center = 0x7f050025;
		public final static int fn_btn_momo_feed = 0x7f050026;
		public final static int fn_btn_changwan_nearbyUser = 0x7f050027;
		public final static int fn_btn_4399_customer_service = 0x7f050028;
		public final static int fn_btn_4399_account_setting = 0x7f050029;
		public final static int fn_btn_4399_bbs = 0x7f05002a;
		public final static int fn_btn_4399_home_site = 0x7f05002b;
		public final static int fn_btn_4399_gift = 0x7f05002c;
		public final static int fn_btn_4399_society = 0x7f05002d;
		public final static int fn_share_edt_title = 0x7f05002e;
		public final static int fn_share_edt_desc = 0x7f05002f;
		public final static int fn_share_edt_link = 0x7f050030;
		public final static int fn_share_edt_image_url = 0x7f050031;
		public final static int fn_share_edt_image_path = 0x7f050032;
		public final static int fn_share_edt_thumb_path = 0x7f050033;
		public final static int fn_btn_share_text = 0x7f050034;
		public final static int fn_btn_share_link = 0x7f050035;
		public final static int fn_btn_share_image_url = 0x7f050036;
		public final static int fn_btn_share_image_path = 0x7f050037;
	};
	public final static class attr {
	};
};
