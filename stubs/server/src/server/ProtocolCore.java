// Stand-in for the app's backend: the endpoints of the app's core protocols (com.brinotro.xdddev.jia.protocol):
// sign-out and password resets, security questions, e-mail binding, profiles a parent edits for a kid, user
// records, class teachers and counts, friend connections, unread counts, cover/icon and file uploads (kept and
// served by ProtocolContent's file store), and kids' credits. State is kept in memory; codes are "sent" by printing them.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import server.Accounts.Account;
import server.StandInServer.ApiError;
import server.StandInServer.Req;

import static server.StandInServer.parseLong;
import static server.StandInServer.route;
import static server.StandInServer.data;

public final class ProtocolCore {

    // ---------------------------------------------------------------- hooks for other endpoint files

    /** Unread entries of the user: chats as {id, v, count}, forums as {forum, v, c}. */
    public interface UnreadSource {
        JsonArray unread(String userId);
    }

    public static volatile UnreadSource chatUnread;
    public static volatile UnreadSource forumUnread;

    // ---------------------------------------------------------------- state

    static final int FRIEND_LIMIT = 500;
    static final int CREDITS_PAGE_SIZE = 10;
    static final String SECRETARY_ID = "100000";

    private static final List<String> SYSTEM_QUESTIONS = Arrays.asList(
            "您母亲的姓名是？", "您父亲的姓名是？", "您配偶的姓名是？", "您的出生地是？",
            "您小学班主任的名字是？", "您初中班主任的名字是？", "您高中班主任的名字是？", "您小学的校名是？",
            "您最喜欢的颜色是？", "您最喜欢的电影是？", "您孩子的小名是？", "您的学号（或工号）是？");

    /** Security questions per account id, each {question, answer}. */
    private static final Map<String, List<String[]>> QUESTIONS = new HashMap<>();

    private static final class Conn {
        boolean active;   // this side asked first
        boolean pending;  // not yet accepted
        final long createAt = System.currentTimeMillis();

        Conn(boolean active, boolean pending) {
            this.active = active;
            this.pending = pending;
        }
    }

    /** Connections seen from each user: owner id -> friend id -> state. Both sides are always kept. */
    private static final Map<String, Map<String, Conn>> CONNECTIONS = new HashMap<>();

    private static final class CreditEvent {
        final String userId;
        final String name;
        final int points;
        final long time;

        CreditEvent(String userId, String name, int points, long time) {
            this.userId = userId;
            this.name = name;
            this.points = points;
            this.time = time;
        }
    }

    private static final List<CreditEvent> CREDITS = new ArrayList<>();
    /** The part of each account's points (from check-ins) already entered in CREDITS. */
    private static final Map<String, Integer> RECORDED_POINTS = new HashMap<>();

    static void register() {
        route("POST", "/s/signout", ProtocolCore::signOut);
        route("POST", "/password/reset", ProtocolCore::resetPasswordByEmail);
        route("GET", "/security/questions", req -> data(toArray(SYSTEM_QUESTIONS)));
        route("GET", "/s/me/security/questions", ProtocolCore::myQuestions);
        route("PUT", "/s/me/security/questions", ProtocolCore::setMyQuestions);
        route("GET", "/security/questions/user", ProtocolCore::userQuestions);
        route("POST", "/security/questions/verify", ProtocolCore::verifyQuestions);
        route("POST", "/security/password/reset", ProtocolCore::resetPasswordByQuestions);
        route("PUT", "/s/me/password", ProtocolCore::changePassword);
        route("POST", "/vcode/resetpwd", ProtocolCore::sendResetCode);
        route("POST", "/vcode/resetpwd/verify", ProtocolCore::verifyResetCode);
        route("POST", "/password/reset/mobile", ProtocolCore::resetPasswordByMobile);
        route("PUT", "/s/me/email", ProtocolCore::bindEmail);
        route("GET", "/s/user/:userId/profile", req -> actableAccount(req).profile);
        route("PUT", "/s/user/:userId/profile", ProtocolCore::updateActableProfile);
        route("GET", "/s/users", ProtocolCore::users);
        route("GET", "/s/user/:userId/teachers", req -> data(toJsonArray(teachersOf(req.pathParam("userId")))));
        route("GET", "/s/user/:userId/statistic", ProtocolCore::statistic);
        route("GET", "/s/user/:userId/notes/count", ProtocolCore::notesCount);
        route("GET", "/s/connections", ProtocolCore::myConnections);
        route("GET", "/s/user/:userId/connections", ProtocolCore::commonConnections);
        route("GET", "/s/connection/:userId", ProtocolCore::connection);
        route("POST", "/s/connection/:userId", ProtocolCore::requestConnection);
        route("DELETE", "/s/connection/:userId", ProtocolCore::deleteConnection);
        route("POST", "/s/connection/:userId/accept", ProtocolCore::acceptConnection);
        route("POST", "/s/connection/:userId/reject", ProtocolCore::rejectConnection);
        route("GET", "/s/home/unread", ProtocolCore::unread);
        route("POST", "/s/user/:userId/cover", req -> coverIcon(req, "cover"));
        route("POST", "/s/user/:userId/icon", req -> coverIcon(req, "icon"));
        route("POST", "/s/file", ProtocolCore::uploadFile);
        route("GET", "/s/user/:userId/credits", ProtocolCore::classCredits);
        route("GET", "/s/user/:userId/credits/details", ProtocolCore::creditsDetails);
    }

    // ---------------------------------------------------------------- sign-out and passwords

    /** POST /s/signout -> 200 {}. Tokens stay valid (saved accounts on other devices keep working); the app drops its own. */
    static Object signOut(Req req) throws ApiError {
        Account me = Accounts.me(req);
        System.out.println("[account] user " + me.id + " signed out");
        return new JsonObject();
    }

    /** POST /password/reset  form {email} -> 200 {} after mailing a new password; 404 NoSuchAccount. */
    static Object resetPasswordByEmail(Req req) throws ApiError {
        String email = req.param("email");
        if (email == null) throw new ApiError(400, "MissingEmail");
        Account a = null;
        for (Account x : Accounts.BY_ID.values()) {
            if (email.equalsIgnoreCase(Accounts.str(x.profile, "email"))) a = x;
        }
        if (a == null) throw new ApiError(404, "NoSuchAccount");
        StringBuilder pwd = new StringBuilder();
        String chars = "abcdefghjkmnpqrstuvwxyz23456789";
        for (int i = 0; i < 8; i++) pwd.append(chars.charAt(StandInServer.RANDOM.nextInt(chars.length())));
        a.password = pwd.toString();
        System.out.println("[mail] " + email + " 您的新密码是 " + pwd);
        return new JsonObject();
    }

    /** GET /s/me/security/questions?passwd= -> 200 {data:["question\nanswer", ...]}; 403 WrongPassword. */
    static Object myQuestions(Req req) throws ApiError {
        Account me = Accounts.me(req);
        checkPassword(me, req.param("passwd"));
        JsonArray arr = new JsonArray();
        for (String[] qa : QUESTIONS.getOrDefault(me.id, new ArrayList<>())) arr.add(qa[0] + "\n" + qa[1]);
        return data(arr);
    }

    /** PUT /s/me/security/questions  form {passwd, questions: JSON array of "question\nanswer"} -> 200 {}. */
    static Object setMyQuestions(Req req) throws ApiError {
        Account me = Accounts.me(req);
        checkPassword(me, req.param("passwd"));
        List<String[]> given = parseQuestions(req.param("questions"));
        if (given.isEmpty()) throw new ApiError(400, "MissingQuestions");
        Set<String> seen = new LinkedHashSet<>();
        for (String[] qa : given) {
            if (qa[1].isEmpty()) throw new ApiError(400, "MissingAnswer");
            if (!seen.add(qa[0])) throw new ApiError(400, "DuplicateQuestion");
        }
        QUESTIONS.put(me.id, given);
        me.profile.addProperty("questionsEnabled", 1);
        Accounts.bumpVersion(me);
        return new JsonObject();
    }

    /** GET /security/questions/user?loginName= -> 200 {data:[question, ...]} (no answers); 400 empty name, 403 NoSuchAccount. */
    static Object userQuestions(Req req) throws ApiError {
        Account a = accountByLoginName(req.param("loginName"));
        JsonArray arr = new JsonArray();
        for (String[] qa : QUESTIONS.getOrDefault(a.id, new ArrayList<>())) arr.add(qa[0]);
        return data(arr);
    }

    /** POST /security/questions/verify  form {loginName, questions} -> 200 {}; 403 WrongAnswer. */
    static Object verifyQuestions(Req req) throws ApiError {
        Account a = accountByLoginName(req.param("loginName"));
        checkAnswers(a, req.param("questions"));
        return new JsonObject();
    }

    /** POST /security/password/reset  form {loginName, newPasswd, questions} -> 200 as sign-in; 403 WrongAnswer, 400 InvalidPassword. */
    static Object resetPasswordByQuestions(Req req) throws ApiError {
        Account a = accountByLoginName(req.param("loginName"));
        checkAnswers(a, req.param("questions"));
        a.password = Accounts.validPassword(req.param("newPasswd"));
        System.out.println("[account] password of " + a.id + " reset by security questions");
        return Accounts.signedIn(a);
    }

    /** PUT /s/me/password  form {oldPasswd, passwd} -> 200 {}; 403 WrongPassword, 400 InvalidPassword. */
    static Object changePassword(Req req) throws ApiError {
        Account me = Accounts.me(req);
        checkPassword(me, req.param("oldPasswd"));
        me.password = Accounts.validPassword(req.param("passwd"));
        return new JsonObject();
    }

    /** POST /vcode/resetpwd  form {mobile} -> 200 {} (code printed); 400 MissingMobile/InvalidMobile, 404 NoSuchAccount. */
    static Object sendResetCode(Req req) throws ApiError {
        String mobile = Accounts.validMobile(req);
        accountByMobile(mobile);
        Accounts.sendCode("reset:" + mobile, mobile);
        return new JsonObject();
    }

    /** POST /vcode/resetpwd/verify  form {mobile, vcode} -> 200 {} without using the code up. */
    static Object verifyResetCode(Req req) throws ApiError {
        String mobile = Accounts.validMobile(req);
        accountByMobile(mobile);
        Accounts.checkCode("reset:" + mobile, req.param("vcode"), false);
        return new JsonObject();
    }

    /** POST /password/reset/mobile  form {mobile, vcode, newPasswd} -> 200 as sign-in; uses the code up. */
    static Object resetPasswordByMobile(Req req) throws ApiError {
        String mobile = Accounts.validMobile(req);
        Account a = accountByMobile(mobile);
        String password = Accounts.validPassword(req.param("newPasswd"));
        Accounts.checkCode("reset:" + mobile, req.param("vcode"), true);
        a.password = password;
        System.out.println("[account] password of " + a.id + " reset by mobile");
        return Accounts.signedIn(a);
    }

    private static void checkPassword(Account a, String given) throws ApiError {
        if (given == null || !given.equals(a.password)) throw new ApiError(403, "WrongPassword");
    }

    private static Account accountByMobile(String mobile) throws ApiError {
        Account a = Accounts.byMobile(mobile);
        if (a == null) throw new ApiError(404, "NoSuchAccount");
        return a;
    }

    /** The login names sign-in accepts: mobile, doudou number, e-mail or nickname. */
    private static Account accountByLoginName(String name) throws ApiError {
        if (name == null) throw new ApiError(400, "MissingLoginName");
        for (Account a : Accounts.BY_ID.values()) {
            if (name.equals(a.mobile()) || name.equals(Accounts.str(a.profile, "doudouNo"))
                    || name.equalsIgnoreCase(Accounts.str(a.profile, "email")) || name.equals(Accounts.str(a.profile, "firstName"))) {
                return a;
            }
        }
        throw new ApiError(403, "NoSuchAccount");
    }

    /** "questions" is a JSON array of "question\nanswer" strings. */
    private static List<String[]> parseQuestions(String text) throws ApiError {
        List<String[]> out = new ArrayList<>();
        if (text == null) return out;
        JsonArray arr;
        try {
            arr = JsonParser.parseString(text).getAsJsonArray();
        } catch (RuntimeException e) {
            throw new ApiError(400, "InvalidParameter");
        }
        for (JsonElement el : arr) {
            if (!el.isJsonPrimitive()) throw new ApiError(400, "InvalidParameter");
            String s = el.getAsString();
            int nl = s.indexOf('\n');
            String q = (nl < 0 ? s : s.substring(0, nl)).trim();
            String ans = nl < 0 ? "" : s.substring(nl + 1).trim();
            if (q.isEmpty()) throw new ApiError(400, "InvalidParameter");
            out.add(new String[]{q, ans});
        }
        return out;
    }

    /** Every question of the account must come with its answer. */
    private static void checkAnswers(Account a, String questions) throws ApiError {
        List<String[]> stored = QUESTIONS.get(a.id);
        List<String[]> given = parseQuestions(questions);
        if (stored == null || stored.isEmpty() || given.size() != stored.size()) throw new ApiError(403, "WrongAnswer");
        for (String[] s : stored) {
            boolean ok = false;
            for (String[] g : given) if (g[0].equals(s[0]) && g[1].equalsIgnoreCase(s[1])) ok = true;
            if (!ok) throw new ApiError(403, "WrongAnswer");
        }
    }

    // ---------------------------------------------------------------- e-mail and profiles acted for

    /** PUT /s/me/email  form {email} -> 200 profile; 400 InvalidEmail, 403 EmailBinded (another account has it). */
    static Object bindEmail(Req req) throws ApiError {
        Account me = Accounts.me(req);
        String email = req.param("email");
        if (email == null || !email.matches("^[A-Za-z0-9_.+-]+@[A-Za-z0-9_-]+(\\.[A-Za-z0-9_-]+)+$")) {
            throw new ApiError(400, "InvalidEmail");
        }
        for (Account a : Accounts.BY_ID.values()) {
            if (a != me && email.equalsIgnoreCase(Accounts.str(a.profile, "email"))) throw new ApiError(403, "EmailBinded");
        }
        me.profile.addProperty("email", email);
        Accounts.bumpVersion(me);
        return me.profile;
    }

    /**
     * The account named by :userId, when the signed-in user may act for it: itself, its kid
     * (profile kidUserId) or a kid whose dadUserId/momUserId is the signed-in user.
     */
    private static Account actableAccount(Req req) throws ApiError {
        Account me = Accounts.me(req);
        String id = req.pathParam("userId");
        if (id.equals(me.id)) return me;
        Account target = Accounts.byId(id);
        if (target == null) throw new ApiError(404, "NoSuchUser");
        if (id.equals(Accounts.str(me.profile, "kidUserId")) || me.id.equals(Accounts.str(target.profile, "dadUserId"))
                || me.id.equals(Accounts.str(target.profile, "momUserId"))) {
            return target;
        }
        throw new ApiError(403, "NoAccessRight");
    }

    /** PUT /s/user/:userId/profile  form {firstName, gender, desc, url, area, birthDay, lunar} -> 200 the profile. */
    static Object updateActableProfile(Req req) throws ApiError {
        Account a = actableAccount(req);
        Accounts.updateBasics(a.profile, req);
        Accounts.bumpVersion(a);
        return a.profile;
    }

    // ---------------------------------------------------------------- users

    private static final String[] USER_KEYS = {"id", "firstName", "mobile", "extMobile", "momUserId", "dadUserId",
            "doudouNo", "gender", "v", "desc", "url", "area", "createAt", "icon", "cover", "type", "orgType", "school",
            "topOrgUserId", "who", "kidUserId", "clsUserId", "chargeOf", "deleted"};

    /** The public record of an account: the profile without bindings, e-mail and settings. */
    static JsonObject userJson(Account a) {
        JsonObject u = new JsonObject();
        for (String k : USER_KEYS) {
            JsonElement v = a.profile.get(k);
            if (v != null) u.add(k, v.deepCopy());
        }
        return u;
    }

    private static JsonObject secretary() {
        JsonObject u = new JsonObject();
        u.addProperty("id", SECRETARY_ID);
        u.addProperty("firstName", "家校通小助手");
        u.addProperty("doudouNo", "9" + SECRETARY_ID);
        u.addProperty("gender", 0);
        u.addProperty("v", 1);
        u.addProperty("desc", "有问题随时问我");
        u.addProperty("createAt", 1472691600000L);     // 2016-09-01, its first note (protocolcontent/assistant.json)
        u.addProperty("icon", "");
        u.addProperty("cover", "");
        u.addProperty("type", 1);
        u.addProperty("orgType", 0);
        u.addProperty("who", -1);
        u.add("chargeOf", new JsonArray());
        u.addProperty("deleted", false);
        return u;
    }

    /** Every user the server knows: the secretary and the accounts. */
    static List<JsonObject> allUsers() {
        List<JsonObject> out = new ArrayList<>();
        out.add(secretary());
        for (Account a : Accounts.BY_ID.values()) out.add(userJson(a));
        return out;
    }

    public static JsonObject findUser(String id) {
        if (id == null) return null;
        if (id.equals(SECRETARY_ID)) return secretary();
        Account a = Accounts.byId(id);
        if (a != null) return userJson(a);
        for (JsonObject u : allUsers()) if (id.equals(Accounts.str(u, "id"))) return u;
        return null;
    }

    /** GET /s/users?id=A&id=B (or ids=A,B) -> 200 {data:[user, ...]}; unknown ids are left out. */
    static Object users(Req req) {
        Set<String> ids = new LinkedHashSet<>();
        String raw = req.exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 0) continue;
                String k = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
                String v = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                if (k.equals("id")) ids.add(v);
                if (k.equals("ids")) ids.addAll(Arrays.asList(v.split(",")));
            }
        }
        JsonArray out = new JsonArray();
        for (String id : ids) {
            JsonObject u = findUser(id.trim());
            if (u != null) out.add(u);
        }
        return data(out);
    }

    private static boolean isTeacherRole(int who) {
        return who >= 10 && who <= 14;
    }

    /** Staff in charge of the organisation (chargeOf lists it), or staff whose class it is. */
    static List<JsonObject> teachersOf(String orgId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject u : allUsers()) {
            if (!isTeacherRole(intOf(u, "who", -1))) continue;
            boolean inCharge = orgId.equals(Accounts.str(u, "clsUserId"));
            JsonElement charge = u.get("chargeOf");
            if (charge != null && charge.isJsonArray()) {
                for (JsonElement e : charge.getAsJsonArray()) if (orgId.equals(e.getAsString())) inCharge = true;
            }
            if (inCharge) out.add(u);
        }
        return out;
    }

    static List<JsonObject> kidsOfClass(String clsUserId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject u : allUsers()) {
            if (intOf(u, "who", -1) == 0 && clsUserId.equals(Accounts.str(u, "clsUserId"))) out.add(u);
        }
        return out;
    }

    /** GET /s/user/:userId/statistic -> 200 {data:{notesCount, friendCount, teacherCount, studentCount, photosCount}}. */
    static Object statistic(Req req) throws ApiError {
        // Counted from what the server holds, also for users (classes) another part of it keeps.
        String id = req.pathParam("userId");
        JsonObject o = new JsonObject();
        o.addProperty("notesCount", ProtocolContent.countNotes(req.userId(), id, false, -1));
        o.addProperty("friendCount", friendsOf(id).size());
        o.addProperty("teacherCount", teachersOf(id).size());
        o.addProperty("studentCount", kidsOfClass(id).size());
        int photos = 0;
        for (ProtocolContent.PhotoRec p : ProtocolContent.PHOTOS.values()) if (p.owner.equals(id)) photos++;
        o.addProperty("photosCount", photos);
        return data(o);
    }

    /** GET /s/user/:userId/notes/count?entry=&secret= -> 200 {data:{count}}: the notes of the user the caller may see. */
    static Object notesCount(Req req) throws ApiError {
        String id = req.pathParam("userId");
        int entry = req.param("entry") == null ? -1 : (int) parseLong(req.param("entry"));
        boolean secret = "1".equals(req.param("secret")) || "true".equals(req.param("secret"));
        JsonObject o = new JsonObject();
        o.addProperty("count", ProtocolContent.countNotes(req.userId(), id, secret, entry));
        return data(o);
    }

    // ---------------------------------------------------------------- connections

    private static Map<String, Conn> connsOf(String userId) {
        return CONNECTIONS.computeIfAbsent(userId, k -> new LinkedHashMap<>());
    }

    /** Accepted friends of the user. */
    static List<String> friendsOf(String userId) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Conn> e : connsOf(userId).entrySet()) if (!e.getValue().pending) out.add(e.getKey());
        return out;
    }

    private static JsonObject connJson(String friendId, Conn c) {
        JsonObject o = new JsonObject();
        o.addProperty("userId", friendId);
        o.addProperty("active", c.active);
        o.addProperty("pending", c.pending);
        o.addProperty("createAt", c.createAt);
        return o;
    }

    /** GET /s/connections -> 200 {data:[{userId, active, pending}]}: friends and requests both ways (active = asked by me). */
    static Object myConnections(Req req) {
        JsonArray arr = new JsonArray();
        for (Map.Entry<String, Conn> e : connsOf(req.userId()).entrySet()) arr.add(connJson(e.getKey(), e.getValue()));
        return data(arr);
    }

    /** GET /s/user/:userId/connections -> 200 {data:[...]}: the friends that user and I have in common. */
    static Object commonConnections(Req req) throws ApiError {
        String other = req.pathParam("userId");
        if (findUser(other) == null) throw new ApiError(404, "NoSuchUser");
        List<String> mine = friendsOf(req.userId());
        JsonArray arr = new JsonArray();
        for (String f : friendsOf(other)) {
            if (mine.contains(f) && !f.equals(req.userId())) arr.add(connJson(f, connsOf(other).get(f)));
        }
        return data(arr);
    }

    /** GET /s/connection/:userId -> 200 {data:{userId, active, pending}}; 404 NoSuchConnection. */
    static Object connection(Req req) throws ApiError {
        String other = req.pathParam("userId");
        Conn c = connsOf(req.userId()).get(other);
        if (c == null) throw new ApiError(404, "NoSuchConnection");
        return data(connJson(other, c));
    }

    /** POST /s/connection/:userId -> 200 {data: connection}: asks to be friends (accepts when they asked first); 403 FriendLimit. */
    static Object requestConnection(Req req) throws ApiError {
        String me = req.userId();
        String other = req.pathParam("userId");
        if (other.equals(me)) throw new ApiError(400, "InvalidUser");
        if (findUser(other) == null) throw new ApiError(404, "NoSuchUser");
        Conn mine = connsOf(me).get(other);
        if (mine != null && mine.pending && !mine.active) return acceptConnection(req);
        if (mine != null) return data(connJson(other, mine));
        if (friendsOf(me).size() >= FRIEND_LIMIT) throw new ApiError(403, "FriendLimit");
        mine = new Conn(true, true);
        connsOf(me).put(other, mine);
        connsOf(other).put(me, new Conn(false, true));
        Push.notify(other, "friendRequest", Accounts.str(Accounts.byId(me).profile, "firstName") + "请求加你为好友", "t", 2, "userId", me);
        return data(connJson(other, mine));
    }

    /** POST /s/connection/:userId/accept -> 200 {data: connection}; 404 NoSuchRequest, 403 FriendLimit. */
    static Object acceptConnection(Req req) throws ApiError {
        String me = req.userId();
        String other = req.pathParam("userId");
        Conn mine = connsOf(me).get(other);
        Conn theirs = connsOf(other).get(me);
        if (mine == null || theirs == null || !mine.pending || mine.active) throw new ApiError(404, "NoSuchRequest");
        if (friendsOf(me).size() >= FRIEND_LIMIT || friendsOf(other).size() >= FRIEND_LIMIT) {
            throw new ApiError(403, "FriendLimit");
        }
        mine.pending = false;
        mine.active = true;
        theirs.pending = false;
        theirs.active = true;
        return data(connJson(other, mine));
    }

    /** POST /s/connection/:userId/reject -> 200 {}; 404 NoSuchRequest. */
    static Object rejectConnection(Req req) throws ApiError {
        String me = req.userId();
        String other = req.pathParam("userId");
        Conn mine = connsOf(me).get(other);
        if (mine == null || !mine.pending || mine.active) throw new ApiError(404, "NoSuchRequest");
        connsOf(me).remove(other);
        connsOf(other).remove(me);
        return new JsonObject();
    }

    /** DELETE /s/connection/:userId -> 200 {}: ends a friendship or withdraws a request; 404 NoSuchConnection. */
    static Object deleteConnection(Req req) throws ApiError {
        String me = req.userId();
        String other = req.pathParam("userId");
        if (connsOf(me).remove(other) == null) throw new ApiError(404, "NoSuchConnection");
        connsOf(other).remove(me);
        return new JsonObject();
    }

    // ---------------------------------------------------------------- unread counts

    /**
     * GET /s/home/unread -> 200 {data:{chats:[{id, v, count}], forums:[{forum, v, c}]}}. A list is left out when no
     * source is registered for it; the app then refreshes the chat list itself.
     */
    static Object unread(Req req) {
        JsonObject o = new JsonObject();
        UnreadSource chats = chatUnread;
        UnreadSource forums = forumUnread;
        if (chats != null) o.add("chats", orEmpty(chats.unread(req.userId())));
        if (forums != null) o.add("forums", orEmpty(forums.unread(req.userId())));
        return data(o);
    }

    // ---------------------------------------------------------------- uploads and files

    /**
     * POST /s/user/:userId/cover or /icon  multipart {file} -> 200 {url, user: profile}: the picture becomes the
     * cover or icon of the user (itself or a kid it acts for); ProtocolContent lists it with the user's photos.
     */
    static Object coverIcon(Req req, String kind) throws ApiError {
        Account a = actableAccount(req);
        byte[] bytes = req.files.get("file");
        if (bytes == null || bytes.length == 0) throw new ApiError(400, "MissingFile");
        String ext = extensionOf(bytes);
        if (!ext.equals(".jpg") && !ext.equals(".png") && !ext.equals(".gif")) throw new ApiError(400, "InvalidImage");
        String url = storeFile(req, bytes, ext);
        a.profile.addProperty(kind, url);
        // Every picture used stays in the user's icon or cover photos.
        ProtocolContent.collectProfilePhotos(a.id);
        Accounts.bumpVersion(a);
        JsonObject out = new JsonObject();
        out.addProperty("url", url);
        out.add("user", a.profile);
        return out;
    }

    /** POST /s/file  multipart {file, type, width, height} -> 200 {url, type, width, height, size}. */
    static Object uploadFile(Req req) throws ApiError {
        byte[] bytes = req.files.get("file");
        if (bytes == null || bytes.length == 0) throw new ApiError(400, "MissingFile");
        String url = storeFile(req, bytes, extensionOf(bytes));
        JsonObject o = new JsonObject();
        o.addProperty("url", url);
        o.addProperty("type", req.param("type") == null ? 0 : (int) parseLong(req.param("type")));
        o.addProperty("width", req.param("width") == null ? 0 : (int) parseLong(req.param("width")));
        o.addProperty("height", req.param("height") == null ? 0 : (int) parseLong(req.param("height")));
        o.addProperty("size", bytes.length);
        return o;
    }

    /**
     * Keeps the bytes in ProtocolContent's file store and returns their full address, on the host the client used:
     * profile pictures are also loaded by image libraries that do not resolve server-relative paths.
     */
    static String storeFile(Req req, byte[] data, String extension) {
        return StandInServer.hostUrl(req, ProtocolContent.storeFile(data, extension, null));
    }

    /** The file extension ProtocolContent serves the bytes' kind under. */
    static String extensionOf(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8) return ".jpg";
        if (b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return ".png";
        if (b.length > 6 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return ".gif";
        if (b.length > 6 && b[0] == '#' && b[1] == '!' && b[2] == 'A' && b[3] == 'M' && b[4] == 'R') return ".amr";
        if (b.length > 12 && b[4] == 'f' && b[5] == 't' && b[6] == 'y' && b[7] == 'p') return ".mp4";
        if (b.length > 3 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') return ".mp3";
        if (b.length > 12 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F' && b[8] == 'W' && b[9] == 'A') return ".wav";
        return ".bin";
    }

    // ---------------------------------------------------------------- credits

    /** Check-in points are kept by Accounts as a total; the part not yet in the ledger is entered as one check-in. */
    private static void syncCheckIns() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        for (Account a : Accounts.BY_ID.values()) {
            int recorded = RECORDED_POINTS.getOrDefault(a.id, 0);
            if (a.points > recorded) {
                long time = System.currentTimeMillis();
                try {
                    if (!a.lastCheckInTime.isEmpty()) time = f.parse(a.lastCheckInTime).getTime();
                } catch (java.text.ParseException ignore) {
                    // keep now
                }
                synchronized (CREDITS) {
                    CREDITS.add(new CreditEvent(a.id, "签到", a.points - recorded, time));
                }
                RECORDED_POINTS.put(a.id, a.points);
            }
        }
    }

    /** Start of the period: 1 all time, 2 today, 3 this week (Monday), 4 this month, 5 this school year (1 September). */
    static long periodStart(int type) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        switch (type) {
            case 2:
                return c.getTimeInMillis();
            case 3:
                int back = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                c.add(Calendar.DAY_OF_MONTH, -back);
                return c.getTimeInMillis();
            case 4:
                c.set(Calendar.DAY_OF_MONTH, 1);
                return c.getTimeInMillis();
            case 5:
                if (c.get(Calendar.MONTH) < Calendar.SEPTEMBER) c.add(Calendar.YEAR, -1);
                c.set(Calendar.MONTH, Calendar.SEPTEMBER);
                c.set(Calendar.DAY_OF_MONTH, 1);
                return c.getTimeInMillis();
            default:
                return 0L;
        }
    }

    /** The kid's dad and mom ids: from the kid's record, else the parent accounts that name the kid. */
    private static String[] parentsOf(JsonObject kid) {
        String kidId = Accounts.str(kid, "id");
        String dad = Accounts.str(kid, "dadUserId");
        String mom = Accounts.str(kid, "momUserId");
        for (Account a : Accounts.BY_ID.values()) {
            if (!kidId.equals(Accounts.str(a.profile, "kidUserId"))) continue;
            int who = intOf(a.profile, "who", -1);
            if (who == 1 && dad.isEmpty()) dad = a.id;
            if (who == 2 && mom.isEmpty()) mom = a.id;
        }
        return new String[]{dad, mom};
    }

    private static int pointsSince(String userId, long since) {
        int sum = 0;
        synchronized (CREDITS) {
            for (CreditEvent e : CREDITS) if (e.userId.equals(userId) && e.time >= since) sum += e.points;
        }
        return sum;
    }

    /** GET /s/user/:clsUserId/credits?type=N -> 200 {data:[{userId, points, rank}]}: the class's kids by their parents' credits. */
    static Object classCredits(Req req) throws ApiError {
        String cls = req.pathParam("userId");
        long since = periodStart(req.param("type") == null ? 1 : (int) parseLong(req.param("type")));
        syncCheckIns();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject kid : kidsOfClass(cls)) {
            String[] parents = parentsOf(kid);
            int points = 0;
            for (String p : parents) if (!p.isEmpty()) points += pointsSince(p, since);
            JsonObject o = new JsonObject();
            o.addProperty("userId", Accounts.str(kid, "id"));
            o.addProperty("points", points);
            rows.add(o);
        }
        rows.sort(Comparator.comparingInt((JsonObject o) -> -o.get("points").getAsInt()));
        JsonArray arr = new JsonArray();
        int rank = 0;
        int lastPoints = Integer.MIN_VALUE;
        for (int i = 0; i < rows.size(); i++) {
            JsonObject o = rows.get(i);
            int p = o.get("points").getAsInt();
            if (p != lastPoints) rank = i + 1;
            lastPoints = p;
            o.addProperty("rank", rank);
            arr.add(o);
        }
        return data(arr);
    }

    /**
     * GET /s/user/:kidUserId/credits/details?type=N&page=P&count=C -> 200 {data:[{year, monthAndDay, name, dadPoint,
     * momPoint, points}], total}: the parents' credits per day and kind, newest day first, one page (from 0).
     */
    static Object creditsDetails(Req req) throws ApiError {
        JsonObject kid = findUser(req.pathParam("userId"));
        if (kid == null) throw new ApiError(404, "NoSuchUser");
        long since = periodStart(req.param("type") == null ? 1 : (int) parseLong(req.param("type")));
        int page = req.param("page") == null ? 0 : Math.max(0, (int) parseLong(req.param("page")));
        int count = req.param("count") == null ? CREDITS_PAGE_SIZE : Math.max(1, (int) parseLong(req.param("count")));
        syncCheckIns();
        String[] parents = parentsOf(kid);
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        // day (newest first) -> kind -> {dad, mom}
        TreeMap<String, TreeMap<String, int[]>> days = new TreeMap<>(Comparator.reverseOrder());
        synchronized (CREDITS) {
            for (CreditEvent e : CREDITS) {
                if (e.time < since) continue;
                int side = e.userId.equals(parents[0]) && !parents[0].isEmpty() ? 0
                        : e.userId.equals(parents[1]) && !parents[1].isEmpty() ? 1 : -1;
                if (side < 0) continue;
                String day = dayFormat.format(new Date(e.time));
                days.computeIfAbsent(day, k -> new TreeMap<>()).computeIfAbsent(e.name, k -> new int[2])[side] += e.points;
            }
        }
        List<JsonObject> rows = new ArrayList<>();
        for (Map.Entry<String, TreeMap<String, int[]>> d : days.entrySet()) {
            for (Map.Entry<String, int[]> k : d.getValue().entrySet()) {
                JsonObject o = new JsonObject();
                o.addProperty("year", d.getKey().substring(0, 4));
                o.addProperty("monthAndDay", d.getKey().substring(5));
                o.addProperty("name", k.getKey());
                o.addProperty("dadPoint", k.getValue()[0]);
                o.addProperty("momPoint", k.getValue()[1]);
                o.addProperty("points", k.getValue()[0] + k.getValue()[1]);
                rows.add(o);
            }
        }
        JsonArray arr = new JsonArray();
        for (int i = page * count; i < rows.size() && i < (page + 1) * count; i++) arr.add(rows.get(i));
        JsonObject out = data(arr);
        out.addProperty("total", rows.size());
        return out;
    }

    // ---------------------------------------------------------------- helpers


    private static JsonArray toArray(List<String> list) {
        JsonArray arr = new JsonArray();
        for (String s : list) arr.add(s);
        return arr;
    }

    private static JsonArray toJsonArray(List<JsonObject> list) {
        JsonArray arr = new JsonArray();
        for (JsonObject o : list) arr.add(o);
        return arr;
    }

    private static JsonArray orEmpty(JsonArray a) {
        return a == null ? new JsonArray() : a;
    }

    private static int intOf(JsonObject o, String key, int def) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return def;
        try {
            return e.getAsInt();
        } catch (RuntimeException ex) {
            return def;
        }
    }

    private ProtocolCore() {
    }
}
