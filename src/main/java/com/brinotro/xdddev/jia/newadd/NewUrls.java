/*
 * Holds the server endpoint URLs as static strings, each built at class initialization by
 * appending a path to one of two bases derived from XddApp.SYSTEM_HOST. Activities read these
 * fields and append ids or path segments, as ApplayBindSchoolActivity does with
 * NEW_POST_CLASSAPPLAY. Several fields share one path: the kid list, delete and update entries are
 * the same string, so the HTTP method the caller uses decides the operation. Entries containing
 * ":schoolID" carry that placeholder as literal text.
 */
package com.brinotro.xdddev.jia.newadd;

import com.brinotro.xdddev.jia.XddApp;

/**
 * The fields are non-final but are concatenated once when the class loads, so reassigning HOME or
 * SYSTEM_HOST afterwards does not change the URLs already derived from them.
 */
public class NewUrls {

    /**
     * HOME paths are appended with no leading slash, so HOME + "s/class/" + classID + "/join"
     * yields the URL used when applying to join a class.
     */
    public static String HOME = XddApp.SYSTEM_HOST;
    /**
     * HOME_dev paths start with "/", so HOME_dev + "/2/lbs/userLogin" gives SYSTEM_HOST followed
     * by "smallApp/2/lbs/userLogin".
     */
    public static String HOME_dev = XddApp.SYSTEM_HOST + "smallApp";

    /**
     * 新增登陆界面
     */
    //登陆
    public static String NEW_GET_SIGNIN = HOME + "signin";

    //获取验证码 {"mobile":"手机号码"}
    public static String NEW_GET_PHONE_CODE = HOME + "register/user/vcode";

    //注册用户
    public static String NEW_GET_REGIST_USER = HOME + "register/user";

    //使用微信注册用户
    public static String NEW_GET_WEIXIN = HOME + "signin/weixin";

    //使用QQ注册用户
    public static String NEW_GET_QQ = HOME + "signin/qq";

    //绑定QQ
    public static String NEW_GET_BIND_QQ = HOME + "s/me/qq";

    //绑定微信
    public static String NEW_GET_BIND_WEIXIN = HOME + "s/me/weixin";

    //绑定手机号码
    public static String NEW_GET_BIND_MOBILE_CODE = HOME + "s/vcode/bindmobile";

    //解绑手机号码
    public static String NEW_GET_UNBIND_MOBILE_CODE = HOME + "s/vcode/unbindmobile";

    //解绑手机号码
    public static String NEW_GET_UNBIND_MOBILE = HOME + "s/me/mobile";

    /**
     * 个人简单信息 接口
     */
    public static String PROFILE_URL = HOME + "s/me/profile";

    /**
     * 签到 接口
     */
    public static String NEW_GET_CHECKIN = HOME + "s/me/checkin";

    /**
     * 获取简要文章列表 接口
     */
    public static String NEW_GET_WENZHANGS = HOME + "s/wenzhangs";

    /**
     * 获取文章详细内容
     */
    public static String NEW_GET_WENZHANG = HOME + "wenzhang";

    /**
     * 查询签到积分，步步高，百科，券剩余数量 接口
     */
    public static String NEW_GET_POINTS = HOME + "s/me/points";

    /**
     * 获取家长的孩子列表 接口
     */
    public static String NEW_GET_KIDS = HOME + "s/me/kids";

    /**
     * 增加孩子信息 接口
     */
    public static String NEW_POST_KIDS = HOME + "s/me/kids/append";

    /**
     * 删除孩子信息 接口
     */
    public static String NEW_DELETE_KIDS = HOME + "s/me/kids";

    /**
     * 修改孩子信息 接口
     */
    public static String NEW_PUT_KIDS = HOME + "s/me/kids";

    /**
     * 发送删除孩子验证码 接口
     */
    public static String NEW_DELETE_KIDS_CODE = HOME + "s/vcode/deleteKid";

    /**
     * 按类型获取班级列表 接口
     */
    public static String NEW_GET_CLASSLIST = HOME + "s/user/";

    /**
     * 查询当前的加入申请 接口
     */
    public static String NEW_GET_JOINREQUESTS = HOME + "s/me/joinrequests";

    /**
     * 删除当前某一个加入申请 接口
     */
    public static String NEW_DELETE_JOINREQUEST = HOME + "s/me/joinrequest";

    /**
     * 申请加入班级 接口
     * /s/class/:classID
     */
    public static String NEW_POST_CLASSAPPLAY = HOME + "s/class/";

    /**
     * 会员登陆
     */
    //发送登陆验证码
    public static String NEW_POST_SEND_CODE = HOME_dev + "/2/lbs/userGetValidCode";
    //手机验证登陆
    public static String NEW_POST_PHONE_LOGIN = HOME_dev + "/2/lbs/userLogin";

    /**
     * 获得已收藏园列表**GET** 创建园**POST**
     */
    public static String NEW_POST_OR_GET_SCHOOL_FAVORITE = HOME_dev + "/2/s/lbs/schools/favourite";

    /**
     * 获取最近联系的学校列表**GET** 添加最近联系的学校**POST**
     */
    public static String NEW_GET_OR_POST_RECENT = HOME_dev + "/2/s/lbs/schools/recent";

    /**
     * 通过园长电话创建幼儿园**POST**
     */
    public static String NEW_POST_ADD_SCHOOL = HOME_dev + "/2/s/lbs/school";

    /**
     * 管理员通过验证码修改绑定**POST**
     */
    public static String NEW_POST_CHANGE_SCHOOL = HOME_dev + "/2/s/lbs/school/:schoolID";

    /**
     * 图片上传**POST**
     */
    public static String NEW_POST_UPLOAD_IMAGE = HOME_dev + "/2/smallAppUpload/i";

    /**
     * 获取已绑定幼儿园列表**GET**
     */
    public static String NEW_GET_SCHOOL_RECODER = HOME_dev + "/2/s/lbs/myschools";

    /**
     * 获取位置附近幼儿园**GET**
     */
    public static String NEW_GET_LOCATION_SCHOOL = HOME_dev + "/2/lbs/schools";

    /**
     * 返回学校的具体信息**GET**
     */
    public static String NEW_GET_LOCATION_SCHOOL_DETILE = HOME_dev + "/2/s/lbs/school/:schoolID";

}
