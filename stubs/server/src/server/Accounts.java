// Stand-in for the app's backend: accounts (register, sign-in, QQ/WeChat sign-in and binding, mobile binding,
// profile, check-in, points), kept in memory. Verification codes are "sent" by printing them to stdout.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import server.StandInServer.ApiError;
import server.StandInServer.Req;

import static server.StandInServer.parseLong;
import static server.StandInServer.route;

public final class Accounts {

    /** One account. profile is the exact object GET /s/me/profile returns (JSONProtocol.parseProfile keys). */
    public static final class Account {
        public final String id;
        public String password;
        public final JsonObject profile = new JsonObject();
        public int points;
        public int consecutiveCheckInDays;
        public String lastCheckInTime = "";   // yyyy-MM-dd HH:mm:ss
        public String lastCheckInDate = "";   // yyyy-MM-dd

        Account(String id) {
            this.id = id;
        }

        public String mobile() {
            return str(profile, "mobile");
        }

        /** openID of the bound "QQ" or "weixin" block, or "" when not bound. */
        public String openId(String provider) {
            JsonObject o = profile.getAsJsonObject(provider);
            return o == null ? "" : str(o, "openID");
        }
    }

    public static final Map<String, Account> BY_ID = new LinkedHashMap<>();
    private static int nextId = 100001;

    static final long CODE_TTL_MS = 10 * 60 * 1000L;
    static final int CHECKIN_POINTS = 10;
    static final String QQ = "QQ";
    static final String WEIXIN = "weixin";

    /** A verification code and when it stops being good. */
    static final class Code {
        final String code;
        final long expiresAt;

        Code(String code, long expiresAt) {
            this.code = code;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * Pending codes by purpose: "register:<mobile>", "bind:<userId>:<mobile>", "unbind:<userId>",
     * "reset:<mobile>", "kid:<userId>", and the sections' logins. Newest request wins.
     */
    private static final Map<String, Code> CODES = new HashMap<>();

    /** The account of the signed-in user (only for /s/ paths). */
    public static Account me(Req req) throws ApiError {
        Account a = BY_ID.get(req.userId());
        if (a == null) throw new ApiError(401, "AuthFailed");
        return a;
    }

    public static Account byId(String id) {
        return BY_ID.get(id);
    }

    static void register() {
        route("POST", "/register/user/vcode", Accounts::sendRegisterCode);
        route("POST", "/register/user", Accounts::registerUser);
        route("POST", "/signin", Accounts::signIn);
        route("POST", "/signin/qq", req -> signIn3rd(req, QQ));
        route("POST", "/signin/weixin", req -> signIn3rd(req, WEIXIN));
        route("PUT", "/s/me/qq", req -> bind3rd(req, QQ));
        route("PUT", "/s/me/weixin", req -> bind3rd(req, WEIXIN));
        route("DELETE", "/s/me/qq", req -> unbind3rd(req, QQ));
        route("DELETE", "/s/me/weixin", req -> unbind3rd(req, WEIXIN));
        route("POST", "/s/vcode/bindmobile", Accounts::sendBindMobileCode);
        route("POST", "/s/vcode/unbindmobile", Accounts::sendUnbindMobileCode);
        route("PUT", "/s/me/mobile", Accounts::bindMobile);
        route("DELETE", "/s/me/mobile", Accounts::unbindMobile);
        route("GET", "/s/me/profile", req -> me(req).profile);
        route("PUT", "/s/me/profile", Accounts::updateProfile);
        route("GET", "/s/me/checkin", req -> checkinState(me(req)));
        route("POST", "/s/me/checkin", Accounts::checkIn);
        route("GET", "/s/me/points", Accounts::points);
    }

    // ---------------------------------------------------------------- verification codes

    static void sendCode(String key, String mobile) {
        String code = String.format("%06d", StandInServer.RANDOM.nextInt(1_000_000));
        CODES.put(key, new Code(code, System.currentTimeMillis() + CODE_TTL_MS));
        StandInServer.sms(mobile, code);
    }

    /**
     * Why the given code is not good for the purpose (MissingVerifyCode, InvalidVerifyCode, or
     * VerifyCodeExpired, the expired code being dropped), or null when it is: it is then used up
     * if consume.
     */
    static String codeError(String key, String given, boolean consume) {
        if (given == null) return "MissingVerifyCode";
        Code c = CODES.get(key);
        if (c == null || !c.code.equals(given)) return "InvalidVerifyCode";
        if (System.currentTimeMillis() > c.expiresAt) {
            CODES.remove(key);
            return "VerifyCodeExpired";
        }
        if (consume) CODES.remove(key);
        return null;
    }

    /** Refuses (400) a code that is not good for the purpose; see codeError. */
    static void checkCode(String key, String given, boolean consume) throws ApiError {
        String error = codeError(key, given, consume);
        if (error != null) throw new ApiError(400, error);
    }

    static String validMobile(Req req) throws ApiError {
        String mobile = req.param("mobile");
        if (mobile == null) throw new ApiError(400, "MissingMobile");
        if (!mobile.matches("^1\\d{10}$")) throw new ApiError(400, "InvalidMobile");
        return mobile;
    }

    static String validPassword(String p) throws ApiError {
        if (p == null) throw new ApiError(400, "MissingPassword");
        if (p.length() < 6 || p.length() > 32) throw new ApiError(400, "InvalidPassword");
        return p;
    }

    static Account byMobile(String mobile) {
        for (Account a : BY_ID.values()) if (mobile.equals(a.mobile())) return a;
        return null;
    }

    /** POST /register/user/vcode  form {mobile} -> 200 {} */
    static Object sendRegisterCode(Req req) throws ApiError {
        String mobile = validMobile(req);
        if (byMobile(mobile) != null) throw new ApiError(400, "MobileBinded");
        sendCode("register:" + mobile, mobile);
        return new JsonObject();
    }

    // ---------------------------------------------------------------- register / sign-in

    /** POST /register/user  (see NoPhoneAndLoginLoginActivity) -> 200 RegistBean {code, flag, token, userID} */
    static Object registerUser(Req req) throws ApiError {
        String mobile = validMobile(req);
        String nickname = req.param("nickname");
        if (nickname == null || nickname.length() > 20) throw new ApiError(400, "InvalidNickname");
        String password = validPassword(req.param("password"));
        String userType = req.param("userType");
        if (userType == null) throw new ApiError(400, "MissingUserType");
        int who;
        if (userType.equals("dad")) who = 1;
        else if (userType.equals("mom")) who = 2;
        else throw new ApiError(400, "InvalidUserType");

        String qqOpenID = req.param("qqOpenID");
        String wxOpenID = req.param("weixinOpenID");
        String wxUnionID = req.param("weixinUnionID");
        if (qqOpenID != null && find3rd(QQ, qqOpenID, null) != null) throw new ApiError(400, "QQBinded");
        if (wxOpenID != null && find3rd(WEIXIN, wxOpenID, wxUnionID) != null) throw new ApiError(400, "WeixinBinded");

        checkCode("register:" + mobile, req.param("vcode"), true);
        if (byMobile(mobile) != null) throw new ApiError(400, "MobileBinded");

        Account a = new Account(String.valueOf(nextId++));
        a.password = password;
        fillNewProfile(a, nickname, mobile, who, genderOf(req.param("gender")), req.param("avatarUrl"));
        if (qqOpenID != null) {
            setBinding(a, QQ, qqOpenID, req.param("qqAccessToken"), nz(req.param("qqNickname")), null);
        }
        if (wxOpenID != null) {
            setBinding(a, WEIXIN, wxOpenID, req.param("weixinAccessToken"), nz(req.param("weixinNickname")), wxUnionID);
        }
        BY_ID.put(a.id, a);
        System.out.println("[account] registered user " + a.id + " mobile " + mobile + " nickname " + nickname);

        JsonObject out = new JsonObject();
        out.addProperty("code", 0);
        out.addProperty("flag", "2");
        out.addProperty("token", StandInServer.issueToken(a.id));
        out.addProperty("userID", a.id);
        return out;
    }

    /**
     * POST /signin  form {loginName, email, passwd, device} -> 200 LoginBean {code:0, msg:"", data:{userId, token}}.
     * loginName may be the mobile, doudou number, email or nickname. Refusals are 401 with
     * {"error", "code", "msg"}: code is the sign-in result code SignInActivity switches on.
     */
    static Object signIn(Req req) throws ApiError {
        checkClient(req);
        String loginName = req.param("loginName");
        if (loginName == null) loginName = req.param("email");
        String password = req.param("passwd");
        if (password == null) password = req.param("password");
        if (loginName == null) {
            throw new ApiError(401, "AuthenticationFailed").with("code", 20025).with("msg", "账号不存在");
        }
        if (password == null) throw new ApiError(400, "MissingPassword");

        boolean anyMatch = false;
        Account found = null;
        for (Account a : BY_ID.values()) {
            if (loginName.equals(a.mobile()) || loginName.equals(str(a.profile, "doudouNo"))
                    || loginName.equalsIgnoreCase(str(a.profile, "email")) || loginName.equals(str(a.profile, "firstName"))) {
                anyMatch = true;
                if (password.equals(a.password)) {
                    found = a;
                    break;
                }
            }
        }
        if (found == null) {
            if (anyMatch) {
                throw new ApiError(401, "AuthenticationFailed").with("code", 20024).with("msg", "密码错误");
            }
            if (loginName.matches("^1\\d{10}$")) {
                throw new ApiError(401, "NoMobileBinded").with("code", 20022).with("msg", "此手机号没有绑定账号");
            }
            int code = loginName.contains("@") ? 20023 : 20025;
            throw new ApiError(401, "AuthenticationFailed").with("code", code).with("msg", "账号不存在");
        }
        return signedIn(found);
    }

    /** A sign-in's answer for the account, with a new token; password resets answer so too. */
    static JsonObject signedIn(Account found) {
        JsonObject data = new JsonObject();
        data.addProperty("userId", found.id);
        data.addProperty("token", StandInServer.issueToken(found.id));
        JsonObject out = new JsonObject();
        out.addProperty("code", 0);
        out.addProperty("msg", "");
        out.add("data", data);
        return out;
    }

    /** The app sends X-Kmx-Appname: jia; another app name is the "wrong client" refusal (result code 20026). */
    private static void checkClient(Req req) throws ApiError {
        String app = req.header("X-Kmx-Appname");
        if (app != null && !app.equals("jia")) {
            throw new ApiError(403, "WrongClientType").with("code", 20026).with("msg", "使用错误的客户端");
        }
    }

    /**
     * POST /signin/qq, /signin/weixin  form {openID, accessToken[, unionID]} -> 200 SanSignBean:
     * bound {token, isBinding:true, userId}; not yet bound {isBinding:false} (the app then offers register/bind).
     */
    static Object signIn3rd(Req req, String provider) throws ApiError {
        checkClient(req);
        String openID = req.param("openID");
        if (openID == null) throw new ApiError(400, "MissingOpenID");
        Account a = find3rd(provider, openID, provider.equals(WEIXIN) ? req.param("unionID") : null);
        JsonObject out = new JsonObject();
        if (a == null) {
            out.addProperty("isBinding", false);
            return out;
        }
        String accessToken = req.param("accessToken");
        if (accessToken != null) a.profile.getAsJsonObject(provider).addProperty("accessToken", accessToken);
        out.addProperty("token", StandInServer.issueToken(a.id));
        out.addProperty("isBinding", true);
        out.addProperty("userId", a.id);
        return out;
    }

    // ---------------------------------------------------------------- third-party binding

    private static Account find3rd(String provider, String openID, String unionID) {
        for (Account a : BY_ID.values()) {
            JsonObject o = a.profile.getAsJsonObject(provider);
            if (o == null) continue;
            if (openID.equals(str(o, "openID"))) return a;
            if (unionID != null && unionID.equals(str(o, "unionID"))) return a;
        }
        return null;
    }

    /** PUT /s/me/qq, /s/me/weixin  form {openID, accessToken, nickname[, unionID]} -> 200 profile */
    static Object bind3rd(Req req, String provider) throws ApiError {
        Account me = me(req);
        String openID = req.param("openID");
        if (openID == null) throw new ApiError(400, "MissingOpenID");
        String unionID = provider.equals(WEIXIN) ? req.param("unionID") : null;
        Account owner = find3rd(provider, openID, unionID);
        if (owner != null && owner != me) throw new ApiError(400, provider.equals(QQ) ? "QQBinded" : "WeixinBinded");
        setBinding(me, provider, openID, req.param("accessToken"), nz(req.param("nickname")), unionID);
        return me.profile;
    }

    /** DELETE /s/me/qq, /s/me/weixin -> 200 profile; 400 NoQQBinded / NoWeixinBinded when nothing is bound. */
    static Object unbind3rd(Req req, String provider) throws ApiError {
        Account me = me(req);
        if (me.openId(provider).isEmpty()) throw new ApiError(400, provider.equals(QQ) ? "NoQQBinded" : "NoWeixinBinded");
        me.profile.remove(provider);
        refresh3rd(me);
        return me.profile;
    }

    private static void setBinding(Account a, String provider, String openID, String accessToken, String nickname, String unionID) {
        JsonObject o = new JsonObject();
        o.addProperty("openID", openID);
        o.addProperty("accessToken", nz(accessToken));
        o.addProperty("nickname", nickname);
        if (provider.equals(WEIXIN)) o.addProperty("unionID", nz(unionID));
        a.profile.add(provider, o);
        refresh3rd(a);
    }

    /** "3rd" lists the bound providers by name, e.g. ["QQ","weixin"]; v goes up on every profile change. */
    private static void refresh3rd(Account a) {
        JsonArray arr = new JsonArray();
        if (!a.openId(QQ).isEmpty()) arr.add(QQ);
        if (!a.openId(WEIXIN).isEmpty()) arr.add(WEIXIN);
        a.profile.add("3rd", arr);
        bumpVersion(a);
    }

    // ---------------------------------------------------------------- mobile binding

    /** POST /s/vcode/bindmobile  form {mobile} -> 200 {} (code printed for that mobile) */
    static Object sendBindMobileCode(Req req) throws ApiError {
        Account me = me(req);
        String mobile = validMobile(req);
        Account owner = byMobile(mobile);
        if (owner != null) throw new ApiError(400, "MobileBinded");
        sendCode("bind:" + me.id + ":" + mobile, mobile);
        return new JsonObject();
    }

    /** POST /s/vcode/unbindmobile  (no fields) -> 200 {} (code printed for the bound mobile); 400 NoMobileBinded. */
    static Object sendUnbindMobileCode(Req req) throws ApiError {
        Account me = me(req);
        if (me.mobile().isEmpty()) throw new ApiError(400, "NoMobileBinded");
        sendCode("unbind:" + me.id, me.mobile());
        return new JsonObject();
    }

    /** PUT /s/me/mobile  form {vcode, mobile} -> 200 profile */
    static Object bindMobile(Req req) throws ApiError {
        Account me = me(req);
        String mobile = validMobile(req);
        checkCode("bind:" + me.id + ":" + mobile, req.param("vcode"), true);
        Account owner = byMobile(mobile);
        if (owner != null && owner != me) throw new ApiError(400, "MobileBinded");
        me.profile.addProperty("mobile", mobile);
        bumpVersion(me);
        return me.profile;
    }

    /**
     * DELETE /s/me/mobile  {vcode} -> 200 profile. The app sends this DELETE with content("{}"), which
     * (in okhttputils) replaces the form fields, so vcode may not arrive: a wrong vcode is refused,
     * a missing one is accepted only while an unexpired unbind code is pending (and consumes it).
     */
    static Object unbindMobile(Req req) throws ApiError {
        Account me = me(req);
        if (me.mobile().isEmpty()) throw new ApiError(400, "NoMobileBinded");
        String given = req.param("vcode");
        Code pending = CODES.get("unbind:" + me.id);
        checkCode("unbind:" + me.id, given == null && pending != null ? pending.code : given, true);
        me.profile.addProperty("mobile", "");
        bumpVersion(me);
        return me.profile;
    }

    // ---------------------------------------------------------------- profile

    static void fillNewProfile(Account a, String nickname, String mobile, int who, int gender, String avatarUrl) {
        JsonObject p = a.profile;
        p.addProperty("id", a.id);
        p.addProperty("firstName", nickname);
        p.addProperty("doudouNo", "9" + a.id);
        p.addProperty("gender", gender);
        p.addProperty("desc", "");
        p.addProperty("url", "");
        p.addProperty("area", "");
        p.addProperty("v", 1);
        p.addProperty("questionsEnabled", 0);
        p.addProperty("lunar", 0);
        p.addProperty("createAt", System.currentTimeMillis());
        p.addProperty("icon", nz(avatarUrl));
        p.addProperty("cover", "");
        p.addProperty("type", 1);          // User.TYPE_COMMON
        p.addProperty("orgType", 0);
        p.addProperty("school", "");
        p.addProperty("who", who);         // User.WHO_DAD 1 / WHO_MOM 2
        p.addProperty("kidUserId", "");
        p.addProperty("dadUserId", "");
        p.addProperty("momUserId", "");
        p.addProperty("clsUserId", "");
        p.add("chargeOf", new JsonArray());
        p.add("tag", new JsonArray());
        p.addProperty("mobile", mobile);
        p.addProperty("extMobile", "");
        p.addProperty("birthDay", 0L);
        p.add("3rd", new JsonArray());
        p.addProperty("lbs", false);
        p.addProperty("email", "");
        JsonObject noti = new JsonObject();
        for (String k : new String[]{"friendRequest", "note", "noteWithMe", "comment", "emotion", "chat", "fromYuanToJia"}) {
            noti.addProperty(k, 2);        // Profile.NOTIFI_PUSH_ONLY
        }
        p.add("notification", noti);
        JsonObject doodle = new JsonObject();
        doodle.addProperty("m", 1);
        doodle.addProperty("t", 1);
        doodle.addProperty("coEduEnabled", 1);
        p.add("doodleSetting", doodle);
        p.addProperty("accountState", 0);
        p.addProperty("deleted", false);
        p.addProperty("isSchoolNameOnTitle", false);
        p.addProperty("schoolName", "");
        p.addProperty("hasBindedSchool", false);
        p.addProperty("shareToClassDisabled", 0);
    }

    /** Register sends "male"/"female"/"secret"; the profile keeps User.GENDER_* (2 male, 1 female, 0 unknown). */
    private static int genderOf(String g) {
        if (g == null) return 0;
        switch (g) {
            case "male": case "2": return 2;
            case "female": case "1": return 1;
            default: return 0;
        }
    }

    private static final String[] TEXT_FIELDS = {"icon", "cover"};
    private static final String[] INT_FIELDS = {"questionsEnabled", "shareToClassDisabled"};
    private static final String[] BOOL_FIELDS = {"lbs", "isSchoolNameOnTitle"};
    private static final String[] OBJECT_FIELDS = {"notification", "doodleSetting"};

    /** What a user's own profile and a kid's that the user manages both take: firstName, desc, url, area, gender, birthDay, lunar. */
    static void updateBasics(JsonObject p, Req req) throws ApiError {
        for (String k : new String[] {"firstName", "desc", "url", "area"}) {
            String v = req.params.get(k);
            if (v == null) continue;
            if (k.equals("firstName") && (v.trim().isEmpty() || v.trim().length() > 20)) throw new ApiError(400, "InvalidNickname");
            p.addProperty(k, v.trim());
        }
        if (req.params.get("gender") != null) p.addProperty("gender", genderOf(req.params.get("gender").trim()));
        if (req.param("birthDay") != null) p.addProperty("birthDay", parseLong(req.param("birthDay")));
        if (req.param("lunar") != null) p.addProperty("lunar", (int) parseLong(req.param("lunar")));
    }

    /**
     * PUT /s/me/profile  form or JSON with parseProfile's keys (firstName, gender, desc, url,
     * area, icon, cover, birthDay ms, lunar, questionsEnabled, lbs, notification{...}, doodleSetting{...})
     * -> 200 the updated profile. Unknown keys are ignored; id, mobile, email and bindings are not changed here.
     */
    static Object updateProfile(Req req) throws ApiError {
        Account me = me(req);
        JsonObject p = me.profile;
        updateBasics(p, req);
        for (String k : TEXT_FIELDS) {
            String v = req.params.get(k);
            if (v != null) p.addProperty(k, v.trim());
        }
        for (String k : INT_FIELDS) if (req.param(k) != null) p.addProperty(k, (int) parseLong(req.param(k)));
        for (String k : BOOL_FIELDS) {
            String v = req.param(k);
            if (v != null) p.addProperty(k, v.equals("true") || v.equals("1"));
        }
        for (String k : OBJECT_FIELDS) {
            JsonObject given = null;
            if (req.json != null && req.json.get(k) != null && req.json.get(k).isJsonObject()) {
                given = req.json.getAsJsonObject(k);
            } else if (req.param(k) != null) {
                try {
                    JsonElement el = JsonParser.parseString(req.param(k));
                    if (el.isJsonObject()) given = el.getAsJsonObject();
                } catch (RuntimeException e) {
                    throw new ApiError(400, "InvalidParameter");
                }
            }
            if (given == null) continue;
            JsonObject cur = p.getAsJsonObject(k);
            for (Map.Entry<String, JsonElement> e : given.entrySet()) cur.add(e.getKey(), e.getValue());
        }
        bumpVersion(me);
        return p;
    }

    static void bumpVersion(Account a) {
        JsonElement v = a.profile.get("v");
        a.profile.addProperty("v", v == null ? 1 : v.getAsInt() + 1);
    }

    // ---------------------------------------------------------------- check-in and points

    private static String day(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(d);
    }

    /** CheckinBean {consecutiveCheckInDays, lastCheckInTime "yyyy-MM-dd HH:mm:ss", currentPoints, lastCheckInDate "yyyy-MM-dd", canCheckIn} */
    static JsonObject checkinState(Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("consecutiveCheckInDays", a.consecutiveCheckInDays);
        o.addProperty("lastCheckInTime", a.lastCheckInTime);
        o.addProperty("currentPoints", a.points);
        o.addProperty("lastCheckInDate", a.lastCheckInDate);
        o.addProperty("canCheckIn", !day(new Date()).equals(a.lastCheckInDate));
        return o;
    }

    /** POST /s/me/checkin -> 200 CheckinBean after adding CHECKIN_POINTS; 409 {"error":"AlreadyCheckedIn"} the second time a day. */
    static Object checkIn(Req req) throws ApiError {
        Account a = me(req);
        Date now = new Date();
        String today = day(now);
        if (today.equals(a.lastCheckInDate)) throw new ApiError(409, "AlreadyCheckedIn");
        String yesterday = day(new Date(now.getTime() - 24L * 3600 * 1000));
        a.consecutiveCheckInDays = yesterday.equals(a.lastCheckInDate) ? a.consecutiveCheckInDays + 1 : 1;
        a.lastCheckInDate = today;
        a.lastCheckInTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(now);
        a.points += CHECKIN_POINTS;
        return checkinState(a);
    }

    /** GET /s/me/points -> 200 PointsBean {totalPoints} */
    static Object points(Req req) throws ApiError {
        JsonObject o = new JsonObject();
        o.addProperty("totalPoints", me(req).points);
        return o;
    }

    // ---------------------------------------------------------------- helpers

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    private Accounts() {
    }
}
