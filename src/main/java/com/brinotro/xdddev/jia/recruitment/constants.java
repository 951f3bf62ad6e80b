/*
 * Holds shared values for the recruitment and toy-and-book screens: message codes that tag handler
 * messages, endpoint URLs built on the app's system host, string keys, and an error text. HttpUrl
 * fields are non-final static strings. They are concatenated once, when the class is initialised.
 */
package com.brinotro.xdddev.jia.recruitment;

import com.brinotro.xdddev.jia.XddApp;

public class constants {

    /**
     * Handlers compare these values against Message.what, so each code must stay distinct. Note
     * the numbering jumps from 9 to 16.
     */
    public static class MsgCode{
        // 处理的 msg code
        public static final int CODE_CONNECT_FAILED = 0;
        public static final int CODE_CONNECT_SEND_CODE = 1;
        public static final int CODE_CONNECT_LOGIN = 2;
        public static final int CODE_CONNECT_EMPLOY_JOB_LIST = 3;
        public static final int CODE_CONNECT_TOY_AND_BOOK_LIST = 4;
        public static final int CODE_CONNECT_TOY_AND_BOOK_SEND = 5;
        public static final int CODE_CONNECT_DETAIL_INFO = 6;
        public static final int CODE_CONNECT_CSNCEL_COLLECTION = 7;
        public static final int CODE_CONNECT_COLLECTION = 8;
        public static final int CODE_CONNECT_EMPLOY_JOB_DETAIL = 9;

        public static final int CODE_CONNECT_EMPLOY_JOB_COLLECT = 16;  // 招聘信息收藏
        public static final int CODE_CONNECT_EMPLOY_JOB_COLLECT_CANCLE = 17;   // 取消收藏
        public static final int CODE_CONNECT_EMPLOY_JOB_COLLECT_APPLY = 18;   // 投递申请
        public static final int CODE_CONNECT_EMPLOY_JOB_COMMENT_LIST = 19;      // 评论列表

        public static final int CODE_CONNECT_EMPLOY_JOB_SEND_POSITION = 20;      // 应聘者点击召聘按钮
        public static final int CODE_CONNECT_EMPLOY_JOB_SEND_POSITION_POST = 21; // 成功进入提交页面
        /**
         * EditMyResumeActivity sends its upload with this code and matches it in progressResult to
         * parse the reply.
         */
        public static final int CODE_CONNECT_EMPLOY_JOB_SEND_RESUME = 22;   // 上传简历


    }

    // url
    public static class HttpUrl{
        /**
         * Computed once from XddApp.SYSTEM_HOST at class initialisation. Reassigning BASE_URL
         * later does not change the URLs below, which already hold the old text. No slash is added
         * after smallApp, so each path starts with one; for example, login is the host followed by
         * smallApp/s0/user/login.
         */
        public static String BASE_URL = XddApp.SYSTEM_HOST + "smallApp";

        public static String sendVcode = BASE_URL + "/s0/user/getValidCode";   // 验证码
        public static String login = BASE_URL + "/s0/user/login";   // 登录
        public static String getTemlate = BASE_URL + "/s0/getTemplate";   // 简历或招聘信息模板

        /**
         * The :start and :count segments are stored literally in this string, and nothing in this
         * class substitutes them.
         */
        public static String getInterviewList = BASE_URL + "/s0/ypz/getInterviewList/:start/:count";   // 应聘者收集列表
        public static String getInterviewCollection = BASE_URL + "/s0/ypz/myCollection/:start/:count";   // 应聘者收藏列表
        public static String getApplyList = BASE_URL + "/s0/ypz/myApply/:start/:count";

         /**
          * This path and cancelinterviewCollection serve both job seekers and recruiters,
          * according to their comments. The zpz pair further down is a separate recruiter pair.
          */
         public static String interviewCollection = BASE_URL + "/s0/ypz/control";   // 应聘者和招聘者收藏
         public static String cancelinterviewCollection = BASE_URL + "/s0/ypz/cancel";   // 应聘者和招聘者取消收藏

        public static String getInterviewReceiveInviteList = BASE_URL + "/s0/ypz/interviewReceiveInviteList/:start/:count";   // 应聘者收到的招聘者邀请的信息列表

        public static String getInterviewInfo = BASE_URL + "/s0/ypz/:ID";

        /**
         * Ends with a bare colon rather than a named segment like getInterviewInfo's :ID, and
         * getEmployInfo does the same.
         */
        public static String getInterview = BASE_URL + "/s0/ypz/myResume/:";   // 应聘者简历详情
        public static String sendUploadResume = BASE_URL + "/s0/ypz/uploadResume";
        public static String uploadResume = BASE_URL + "/s0/ypz";   // 应聘者简历上传
        public static String getEmployList = BASE_URL + "/s0/zpz/getEmployList/:start/:count";   // 招聘者列表

        public static String sendPositions = BASE_URL + "/s0/zpz/publishJob";   // 发布职位
        public static String getPublishJobRecord = BASE_URL + "/s0/zpz/publishJobRecord/:start/:count";   // 招聘者发布的记录
        public static String getEmployCollection = BASE_URL + "/s0/zpz/myCollection/:start/:count";   // 招聘者收藏列表
        public static String getEmployInviteRecord = BASE_URL + "/s0/zpz/inviteRecord/:start/:count";   // 招聘者发出的邀请记录列表

        public static String employCollection = BASE_URL + "/s0/zpz/control";   // 招聘者收藏
        public static String cancelemployCollection = BASE_URL + "/s0/zpz/cancel";   // 招聘者取消收藏


        public static String getEmployReceiveResumeList = BASE_URL + "/s0/zpz/receiveResumeList/:start/:count";   // 招聘者收到的简历
        public static String getEmployInfo = BASE_URL + "/s0/zpz/:";




        /**
         * The toy and book endpoints sit under /twj, apart from the /s0 recruitment paths, and
         * have their own code and login.
         */
        public static String sendToyVcode = BASE_URL + "/twj/user/getValidCode";   // 玩具和书籍的验证码
        public static String toyLogin = BASE_URL + "/twj/user/login";   // 玩具和书籍的登录
        public static String getProductList = BASE_URL + "/twj/getProductList";   // 列表
        public static String getProductInfo = BASE_URL + "/twj/getProductInfo";   // 详情
        public static String publishTwjInfo = BASE_URL + "/twj/publishTwjInfo";   // 发布
        public static String myCallList = BASE_URL + "/twj/myCallList";   // 我的回收
        public static String myCollectList = BASE_URL + "/twj/twjCollectList";   // 我的收藏
        public static String myNoSaleList = BASE_URL + "/twj/myNoSaleList";   // 我的下架
        public static String myPublishList = BASE_URL + "/twj/myPublishList";   // 我的发布
        public static String customerHandle = BASE_URL + "/twj/customerHandle";   // 客户操作（预约取货/上架/下架/回收/收藏）
        public static String cancelCollect = BASE_URL + "/twj/cancelCollect";   // 取消收藏
        public static String twjUserHandle = BASE_URL + "/twj/twjUserHandle";   // 操作（已取货/上架/下架/已回收/收藏）
        public static String updateTwjInfo = BASE_URL + "/twj/updateTwjInfo";   // 修改
        /**
         * Unlike the other paths, this one starts with /2, so it resolves to the host followed by
         * smallApp/2/smallAppUpload/i.
         */
        public static String uploadImage = BASE_URL + "/2/smallAppUpload/i";   // 上传图片


    }

    // key
    public static class Key{
        /**
         * Each module has its own token, user id, login flag and coordinate keys. The Recruitment
         * and Toy prefixes keep the two sets apart.
         */
        public static final String RECRUITMENT_TOKEN = "RecruitmentToken";
        public static final String RECRUITMENT_USERID = "RecruitmentUserId";
        public static final String RECRUITMENT_ISLOGIN = "RecruitmentIsLogin";
        public static final String RECRUITMENT_LISTTYPE = "RecruitmentListType";
        public static final String RECRUITMENT_LAT = "RecruitmentLat";
        public static final String RECRUITMENT_LNG= "RecruitmentLng";
        public static final String RECRUITMENT_USERTYPE= "RecruitmentUserType";

        public static final String TOY_TOKEN = "ToyToken";
        public static final String TOY_USERID = "ToyUserId";
        public static final String TOY_ISLOGIN = "ToyIsLogin";
        public static final String TOY_LOCATION_TITLE = "ToyLocationTitle";
        public static final String TOY_LAT = "ToyLat";
        public static final String TOY_LNG = "ToyLng";
    }

    // errorMsg
    public static class ErrorMsg{
        /**
         * Readable failure text for a connection that could not reach the service.
         */
        public static final String CONNECT_FAILED = "连接服务失败";
    }



}
