/*
 * Constant string keys for analytics events, grouped in nested interfaces. They can be passed as
 * the event id or as a parameter-map key to the Analytics.onEvent overloads. As interface fields,
 * every constant is implicitly public, static and final, so callers refer to them without an
 * instance.
 */
package com.jalrovik.analytics;

/**
 * 记录所有统计事件及参数Key
 */
public interface AnalyticsEvents {

    /**
     * Parameter keys for image-related events; it holds the single key IMAGE_INDEX.
     */
    interface ImageEventKeys {

        /**
         * The literal is what is sent as the key, so changing it splits the data recorded before
         * and after the change into two keys.
         */
        String IMAGE_INDEX = "image_index";
    }

    /**
     * One event id per tracked UI action, named page first and action second, for example
     * LOGIN_PAGE_LOGIN for password login and the REGISTER_VERIFY_CODE_* group for the
     * verification-code step of registration. Each value is the lowercase form of its constant's
     * name. Two constants with the same value would be counted as one event, so a new action needs
     * a value not used by any other constant.
     */
    interface PageEventKeys {

        // 发起页分享钉钉
        String INITIATE_PAGE_SHARE_DD = "initiate_page_share_dd";

        // 发起页分享企业微信
        String INITIATE_PAGE_SHARE_QYWX = "initiate_page_share_qywx";

        // 发起页点击分享复制
        String INITIATE_PAGE_SHARE_COPY = "initiate_page_share_copy";

        // 邮件分享
        String INITIATE_PAGE_SHARE_EMAIL = "initiate_page_share_email";

        // 通讯录页创建企业
        String CONTACT_PAGE_CREATE_ENTERPRISE = "contact_page_create_enterprise";

        // 创建企业完成页点击分享
        String CREATE_ENTERPRISE_FINISH_SHARE = "create_enterprise_finish_share";

        // 邀请页点击分享至其他
        String ENTERPRISE_INVITATION_OTHER = "enterprise_invitation_other";

        // 设置页退出登录
        String USER_PROFILE_LOGOUT = "user_profile_logout";

        // 引导页立即体验按钮点击量
        String WELCOME_PAGE_USE_BUTTON = "welcome_page_use_button";

        // 加入/登录页 加入会议
        String JOIN_OR_LOGIN_JOIN = "join_or_login_join";

        // 加入/登录页 登录
        String JOIN_OR_LOGIN_LOGIN = "join_or_login_login";

        // 加入/登录页 注册
        String JOIN_OR_LOGIN_REGISTER = "join_or_login_register";

        // 匿名入会/点击进入会议
        String ANONYMOUS_MEETING_JOIN = "anonymous_meeting_join";

        // 密码登录
        String LOGIN_PAGE_LOGIN = "login_page_login";

        // 立即注册
        String LOGIN_PAGE_REGISTER = "login_page_register";

        // 忘记密码
        String LOGIN_PAGE_FORGOT_PWD = "login_page_forgot_pwd";

        // 设置代理
        String LOGIN_PAGE_SET_AGENT = "login_page_set_agent";

        // 修改服务器地址
        String LOGIN_PAGE_SET_SERVER = "login_page_set_server";

        // 输入手机号下一步
        String REGISTER_PAGE_NUMBER_NEXT = "register_page_number_next";

        // 服务协议
        String REGISTER_PAGE_SERVICE_PROTOCOL = "register_page_service_protocol";

        // 重新发送 注册-> 获取验证码 -> 重新发送
        String REGISTER_VERIFY_CODE_RESEND = "register_verify_code_resend";

        // 下一步 注册-> 获取验证码 -> 下一步
        String REGISTER_VERIFY_CODE_NEXT = "register_verify_code_next";

        // 语音播报 注册-> 获取验证码 -> 语音播报 点击量
        String REGISTER_VERIFY_CODE_VOICE = "register_verify_code_voice";

        // 填写资料 下一步 注册-> 填写资料 -> 下一步
        String REGISTER_SET_INFO_NEXT = "register_set_info_next";

        // 快速入会 引导页点击加入会议
        String CMR_FIRST_INTRODUCTION_JOIN_MEETING = "cmr_first_introduction_join_meeting";

        // 快速入会 引导页点击跳过
        String CMR_FIRST_INTRODUCTION_SKIP = "cmr_first_introduction_skip";

        // 首页 加入会议
        String MAIN_PAGE_JOIN_MEETING = "main_page_join_meeting";

        // 首页 发起会议
        String MAIN_PAGE_INITIATE_MEETING = "main_page_initiate_meeting";

        // 首页 主持会议
        String MAIN_PAGE_HOST_MEETING = "main_page_host_meeting";

        // 首页 预定会议
        String MAIN_PAGE_SCHEDULE_MEETING = "main_page_schedule_meeting";

        // 首页 创建直播
        String MAIN_PAGE_NEW_LIVE = "main_page_new_live";

        // 首页 我的预定
        String MAIN_PAGE_MY_SCHEDULE = "main_page_my_schedule";

        // 发起页分享微信
        String INITIATE_PAGE_SHARE_WX = "initiate_page_share_wx";

        // 发起页分享短信
        String INITIATE_PAGE_SHARE_SMS = "initiate_page_share_sms";
    }
}
