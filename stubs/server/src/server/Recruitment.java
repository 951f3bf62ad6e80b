// Stand-in for the app's backend: the recruitment board under /smallApp/s0 (recruitment/constants.java HttpUrl):
// its own phone-and-code login with a role ("interview": a job seeker, "employ": a kindergarten hiring), positions
// published at a place and listed near a place with distances computed here, resumes, collections and applications.
// The position and resume templates are seeded from data/recruitment.json; a seeker's place is the last one they
// searched from, and a resume's photo is one of the server's covers. The app's paths keep their placeholders
// (":start/:count", ":ID", ":") literally; the values come as query or form fields.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import server.StandInServer.ApiError;
import server.StandInServer.Reply;
import server.StandInServer.Req;

import static server.StandInServer.route;

final class Recruitment {

    static final String BASE = "/smallApp/s0";
    static final String INTERVIEW = "interview";
    static final String EMPLOY = "employ";
    /** Positions and seekers farther than this from the asked place are not "near" it. */
    static final double RADIUS_M = 50_000;
    static final int DEFAULT_COUNT = 20;
    static final int MAX_COUNT = 100;

    /** A board user: one per phone and role. */
    static final class User {
        final String id;
        final String type;
        final String token;
        /** The last place the user listed from (lng, lat), or null. */
        double[] place;
        /** The resume (template items with their texts), for seekers who wrote one. */
        JsonArray resume;
        /** Collected position ids (seekers) or seeker ids (employers), newest last. */
        final Set<String> collected = new LinkedHashSet<>();

        User(String id, String type, String token) {
            this.id = id;
            this.type = type;
            this.token = token;
        }
    }

    /** A published position. */
    static final class Position {
        final String id;
        final String employerId;
        final JsonArray items;
        final double lng;
        final double lat;
        final String publish;
        final long order;

        Position(String id, String employerId, JsonArray items, double lng, double lat, String publish, long order) {
            this.id = id;
            this.employerId = employerId;
            this.items = items;
            this.lng = lng;
            this.lat = lat;
            this.publish = publish;
            this.order = order;
        }
    }

    /** One application of a seeker to a position. */
    static final class Application {
        final String seekerId;
        final String positionId;

        Application(String seekerId, String positionId) {
            this.seekerId = seekerId;
            this.positionId = positionId;
        }
    }

    private static final Map<String, User> USERS = new HashMap<>();
    private static final Map<String, User> BY_PHONE = new HashMap<>();
    private static final Map<String, Position> POSITIONS = new LinkedHashMap<>();
    private static final List<Application> APPLICATIONS = new ArrayList<>();
    /** The templates (data/recruitment.json), read once by blank(); every row comes from items that went through it. */
    private static JsonObject SEED;
    private static int nextUser = 1;
    private static int nextPosition = 1;

    static void register() {
        route("POST", BASE + "/user/getValidCode", Recruitment::sendCode);
        route("POST", BASE + "/user/login", Recruitment::login);
        route("GET", BASE + "/getTemplate", Recruitment::template);
        route("GET", BASE + "/zpz/getEmployList/:start/:count", Recruitment::positionsNear);
        route("GET", BASE + "/ypz/getInterviewList/:start/:count", Recruitment::seekersNear);
        route("GET", BASE + "/zpz/:id", Recruitment::positionDetail);
        route("GET", BASE + "/ypz/:id", Recruitment::resumeDetail);
        route("GET", BASE + "/ypz/myResume/:id", Recruitment::myResume);
        route("POST", BASE + "/ypz/uploadResume", req -> saveResume(req, true));
        route("PUT", BASE + "/ypz", req -> saveResume(req, false));
        route("POST", BASE + "/zpz/publishJob", Recruitment::publish);
        route("POST", BASE + "/ypz/control", Recruitment::seekerControl);
        route("POST", BASE + "/ypz/cancel", req -> cancel(req, INTERVIEW));
        route("POST", BASE + "/zpz/control", Recruitment::employerControl);
        route("POST", BASE + "/zpz/cancel", req -> cancel(req, EMPLOY));
        route("GET", BASE + "/ypz/myCollection/:start/:count", Recruitment::seekerCollection);
        route("GET", BASE + "/ypz/myApply/:start/:count", Recruitment::seekerApplications);
        route("GET", BASE + "/zpz/publishJobRecord/:start/:count", Recruitment::employerPositions);
        route("GET", BASE + "/zpz/myCollection/:start/:count", Recruitment::employerCollection);
        route("GET", BASE + "/zpz/receiveResumeList/:start/:count", Recruitment::receivedResumes);
    }

    // ---------------------------------------------------------------- login

    /** POST telephone, userType ("interview" or "employ") -> {code: 0, flag: "success"}; the code goes to the SMS stand-in. */
    static Object sendCode(Req req) {
        String phone = req.param("telephone");
        String type = req.param("userType");
        if (phone == null || !phone.matches("1[3-9]\\d{9}") || !isRole(type)) {
            return fail(400, "手机号码或身份不正确");
        }
        Accounts.sendCode("recruitment:" + phone + "|" + type, phone);
        JsonObject o = ok();
        o.addProperty("code", 0);
        return o;
    }

    /**
     * POST telephone, validCode, userType -> RegistBean {code: 0, flag: "success", token, userID}; the code must be
     * the one last sent to this phone for this role; flag "fail" otherwise.
     */
    static Object login(Req req) {
        String phone = req.param("telephone");
        String type = req.param("userType");
        if (phone == null || !isRole(type)
                || Accounts.codeError("recruitment:" + phone + "|" + type, req.param("validCode"), true) != null) {
            return fail(200, "验证码错误");
        }
        User u = BY_PHONE.get(phone + "|" + type);
        if (u == null) {
            u = new User("r" + (nextUser++), type, token());
            USERS.put(u.id, u);
            BY_PHONE.put(phone + "|" + type, u);
            System.out.println("[recruitment] " + type + " user " + u.id + " phone " + phone);
        }
        JsonObject o = ok();
        o.addProperty("code", 0);
        o.addProperty("token", u.token);
        o.addProperty("userID", u.id);
        return o;
    }

    /** The user of the headers userID and token, of the given role (null: either). */
    private static User user(Req req, String role) throws ApiError {
        User u = USERS.get(req.header("userID"));
        if (u == null || !u.token.equals(req.header("token"))) throw new ApiError(401, "AuthFailed");
        if (role != null && !role.equals(u.type)) throw new ApiError(403, "WrongUserType");
        return u;
    }

    // ---------------------------------------------------------------- templates, positions and resumes

    /** GET ?userType -> TemplateBean {flag, message, info: [item]}: the blank position ("employ") or resume ("interview") form. */
    static Object template(Req req) throws ApiError {
        user(req, null);
        String type = req.param("userType");
        if (!isRole(type)) return fail(400, "没有这种模板");
        JsonObject o = ok();
        o.add("info", blank(type));
        return o;
    }

    /**
     * POST, headers longitude and latitude, body TemplateBean {info: [item]} with every text filled -> ControlBean
     * {flag: "success", ID}. A position needs its place and the items of the template.
     */
    static Object publish(Req req) throws ApiError {
        User me = user(req, EMPLOY);
        double lng = number(req.header("longitude"));
        double lat = number(req.header("latitude"));
        if ((lng == 0 && lat == 0) || Math.abs(lat) > 90 || Math.abs(lng) > 180) return fail(200, "请选择工作地点");
        JsonArray items = filled(req.json, EMPLOY);
        if (items == null) return fail(200, "请将信息填写完整");
        Position p = new Position("p" + (nextPosition++), me.id, items, lng, lat,
                new SimpleDateFormat("yyyy-MM-dd").format(new Date()), System.nanoTime());
        POSITIONS.put(p.id, p);
        JsonObject o = ok();
        o.addProperty("ID", p.id);
        return o;
    }

    /** POST (first resume) or PUT (changes), body JobDetailBean.Info {info: [item]} with every text filled -> ControlBean. */
    static Object saveResume(Req req, boolean create) throws ApiError {
        User me = user(req, INTERVIEW);
        if (create != (me.resume == null)) return fail(200, create ? "简历已存在" : "还没有简历");
        JsonArray items = filled(req.json, INTERVIEW);
        if (items == null) return fail(200, "请将信息填写完整");
        me.resume = items;
        return ok();
    }

    /** The items of body.info when they are the template's items, in its order, each with a text; else null. */
    private static JsonArray filled(JsonObject body, String type) throws ApiError {
        JsonArray blank = blank(type);
        JsonElement got = body == null ? null : body.get("info");
        if (got == null || !got.isJsonArray() || got.getAsJsonArray().size() != blank.size()) return null;
        JsonArray out = new JsonArray();
        for (int i = 0; i < blank.size(); i++) {
            JsonObject item = blank.get(i).getAsJsonObject();
            JsonElement e = got.getAsJsonArray().get(i);
            String text = e.isJsonObject() ? Accounts.str(e.getAsJsonObject(), "text").trim() : "";
            if (text.isEmpty() || !Accounts.str(item, "title").equals(Accounts.str(e.getAsJsonObject(), "title"))) return null;
            item.addProperty("text", text);
            out.add(item);
        }
        return out;
    }

    /** GET ?ID -> JobDetailBean {flag, info: {collect, apply, info: [item]}}: a position, with the seeker's marks. */
    static Object positionDetail(Req req) throws ApiError {
        User me = user(req, null);
        Position p = POSITIONS.get(req.param("ID"));
        if (p == null) return fail(404, "职位不存在");
        return detail(p.items, me.collected.contains(p.id), applied(me.id, p.id));
    }

    /** GET ?ID (a seeker's id) -> JobDetailBean: the seeker's resume, with the employer's collect mark. */
    static Object resumeDetail(Req req) throws ApiError {
        User me = user(req, EMPLOY);
        User seeker = USERS.get(req.param("ID"));
        if (seeker == null || seeker.resume == null) return fail(404, "简历不存在");
        return detail(seeker.resume, me.collected.contains(seeker.id), false);
    }

    /** GET -> JobDetailBean: the seeker's own resume, or the blank resume form when there is none yet. */
    static Object myResume(Req req) throws ApiError {
        User me = user(req, INTERVIEW);
        return detail(me.resume != null ? me.resume : blank(INTERVIEW), false, false);
    }

    private static JsonObject detail(JsonArray items, boolean collect, boolean apply) {
        JsonObject info = new JsonObject();
        info.addProperty("collect", Boolean.toString(collect));
        info.addProperty("apply", Boolean.toString(apply));
        info.add("info", items.deepCopy());
        JsonObject o = ok();
        o.add("info", info);
        return o;
    }

    // ---------------------------------------------------------------- collecting and applying

    /** POST ID, controlType "collectJob" or "apply" (a position id) -> ControlBean. Applying needs a resume, once a position. */
    static Object seekerControl(Req req) throws ApiError {
        User me = user(req, INTERVIEW);
        String id = req.param("ID");
        if (!POSITIONS.containsKey(id)) return fail(404, "职位不存在");
        String type = req.param("controlType");
        if ("collectJob".equals(type)) {
            me.collected.add(id);
        } else if ("apply".equals(type)) {
            if (me.resume == null) return fail(200, "请先填写简历");
            if (applied(me.id, id)) return fail(200, "不能重复投递");
            APPLICATIONS.add(new Application(me.id, id));
        } else {
            return fail(400, "未知操作");
        }
        return ok();
    }

    /** POST ID, controlType "collectResume" (a seeker's id) -> ControlBean. */
    static Object employerControl(Req req) throws ApiError {
        User me = user(req, EMPLOY);
        User seeker = USERS.get(req.param("ID"));
        if (seeker == null || seeker.resume == null) return fail(404, "简历不存在");
        if (!"collectResume".equals(req.param("controlType"))) return fail(400, "未知操作");
        me.collected.add(seeker.id);
        return ok();
    }

    /** POST ID -> ControlBean: takes the position (seeker) or resume (employer) out of the user's collection. */
    static Object cancel(Req req, String role) throws ApiError {
        User me = user(req, role);
        if (!me.collected.remove(req.param("ID"))) return fail(200, "没有收藏");
        return ok();
    }

    private static boolean applied(String seekerId, String positionId) {
        for (Application a : APPLICATIONS) {
            if (a.seekerId.equals(seekerId) && a.positionId.equals(positionId)) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- lists: HomePageBean {flag, info: {info: [row]}}

    /** GET ?start&count&longitude&latitude: positions within RADIUS_M of the place, nearest first, newest first at a tie. */
    static Object positionsNear(Req req) throws ApiError {
        User me = user(req, INTERVIEW);
        double[] at = place(req, me);
        List<Position> near = new ArrayList<>();
        Map<Position, Double> distance = new HashMap<>();
        for (Position p : POSITIONS.values()) {
            double d = distanceM(at[1], at[0], p.lat, p.lng);
            if (d > RADIUS_M) continue;
            near.add(p);
            distance.put(p, d);
        }
        near.sort(Comparator.comparingDouble((Position p) -> distance.get(p)).thenComparing(p -> -p.order));
        List<JsonObject> rows = new ArrayList<>();
        for (Position p : near) {
            JsonObject row = positionRow(p);
            row.addProperty("distance", Math.round(distance.get(p)));
            rows.add(row);
        }
        return page(rows, req);
    }

    /** GET ?start&count&longitude&latitude: seekers with a resume whose last place is within RADIUS_M, nearest first. */
    static Object seekersNear(Req req) throws ApiError {
        User me = user(req, EMPLOY);
        double[] at = place(req, me);
        List<User> near = new ArrayList<>();
        Map<User, Double> distance = new HashMap<>();
        for (User u : USERS.values()) {
            if (u.resume == null || u.place == null) continue;
            double d = distanceM(at[1], at[0], u.place[1], u.place[0]);
            if (d > RADIUS_M) continue;
            near.add(u);
            distance.put(u, d);
        }
        near.sort(Comparator.comparingDouble((User u) -> distance.get(u)));
        List<JsonObject> rows = new ArrayList<>();
        for (User u : near) {
            JsonObject row = resumeRow(u);
            row.addProperty("distance", Math.round(distance.get(u)));
            rows.add(row);
        }
        return page(rows, req);
    }

    /** GET ?start&count: the positions the seeker collected, newest first. */
    static Object seekerCollection(Req req) throws ApiError {
        User me = user(req, INTERVIEW);
        List<JsonObject> rows = new ArrayList<>();
        for (String id : me.collected) rows.add(0, positionRow(POSITIONS.get(id)));
        return page(rows, req);
    }

    /** GET ?start&count: the positions the seeker applied to, newest first. */
    static Object seekerApplications(Req req) throws ApiError {
        User me = user(req, INTERVIEW);
        List<JsonObject> rows = new ArrayList<>();
        for (Application a : APPLICATIONS) {
            if (a.seekerId.equals(me.id)) rows.add(0, positionRow(POSITIONS.get(a.positionId)));
        }
        return page(rows, req);
    }

    /** GET ?start&count: the employer's own positions, newest first. */
    static Object employerPositions(Req req) throws ApiError {
        User me = user(req, EMPLOY);
        List<JsonObject> rows = new ArrayList<>();
        for (Position p : POSITIONS.values()) {
            if (p.employerId.equals(me.id)) rows.add(0, positionRow(p));
        }
        return page(rows, req);
    }

    /** GET ?start&count: the resumes the employer collected, newest first. */
    static Object employerCollection(Req req) throws ApiError {
        User me = user(req, EMPLOY);
        List<JsonObject> rows = new ArrayList<>();
        for (String id : me.collected) rows.add(0, resumeRow(USERS.get(id)));
        return page(rows, req);
    }

    /** GET ?start&count: the resumes sent to the employer's positions, newest first, each seeker once. */
    static Object receivedResumes(Req req) throws ApiError {
        User me = user(req, EMPLOY);
        Set<String> seen = new LinkedHashSet<>();
        for (int i = APPLICATIONS.size() - 1; i >= 0; i--) {
            Application a = APPLICATIONS.get(i);
            if (POSITIONS.get(a.positionId).employerId.equals(me.id)) seen.add(a.seekerId);
        }
        List<JsonObject> rows = new ArrayList<>();
        for (String id : seen) rows.add(resumeRow(USERS.get(id)));
        return page(rows, req);
    }

    /** HomePageBean.Infos.Info of a position. */
    private static JsonObject positionRow(Position p) {
        JsonObject row = fields(p.items, EMPLOY);
        row.addProperty("employJobID", p.id);
        row.addProperty("publish", p.publish);
        return row;
    }

    /** HomePageBean.Infos.Info of a seeker's resume; the photo is one of the server's covers. */
    private static JsonObject resumeRow(User u) {
        JsonObject row = fields(u.resume, INTERVIEW);
        row.addProperty("userID", u.id);
        row.addProperty("image", "/" + Screens.COVER_PREFIX + "cover_" + (1 + Math.abs(u.id.hashCode()) % 8) + ".png");
        return row;
    }

    /** The row fields named in the template's "fields" (row field -> item title), from the items' texts. */
    private static JsonObject fields(JsonArray items, String type) {
        JsonObject row = new JsonObject();
        for (Map.Entry<String, JsonElement> f : SEED.getAsJsonObject(type).getAsJsonObject("fields").entrySet()) {
            for (JsonElement item : items) {
                if (Accounts.str(item.getAsJsonObject(), "title").equals(f.getValue().getAsString())) {
                    row.addProperty(f.getKey(), Accounts.str(item.getAsJsonObject(), "text"));
                }
            }
        }
        return row;
    }

    private static Object page(List<JsonObject> rows, Req req) {
        int start = (int) Math.max(0, number(req.param("start")));
        int count = (int) Math.min(MAX_COUNT, Math.max(1, req.param("count") == null ? DEFAULT_COUNT : number(req.param("count"))));
        JsonArray out = new JsonArray();
        for (int i = start; i < rows.size() && out.size() < count; i++) out.add(rows.get(i));
        JsonObject list = new JsonObject();
        list.add("info", out);
        JsonObject o = ok();
        o.add("info", list);
        return o;
    }

    // ---------------------------------------------------------------- helpers

    /** The place of a list request (longitude, latitude), which becomes the user's last place. 400 without one. */
    private static double[] place(Req req, User me) throws ApiError {
        double lng = number(req.param("longitude"));
        double lat = number(req.param("latitude"));
        if (lng == 0 && lat == 0) throw new ApiError(400, "NoPlace");
        me.place = new double[] { lng, lat };
        return me.place;
    }

    /** A fresh copy of the blank template items of the role. */
    private static JsonArray blank(String type) throws ApiError {
        if (SEED == null) {
            SEED = StandInServer.readJsonData("recruitment.json").getAsJsonObject();
        }
        return SEED.getAsJsonObject(type).getAsJsonArray("info").deepCopy();
    }

    private static boolean isRole(String type) {
        return INTERVIEW.equals(type) || EMPLOY.equals(type);
    }

    private static double number(String s) {
        try {
            return s == null ? 0 : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String token() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) sb.append(String.format("%02x", StandInServer.RANDOM.nextInt(256)));
        return sb.toString();
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("flag", "success");
        o.addProperty("message", "");
        return o;
    }

    /** A refusal in the board's own shape: {code: 1, flag: "fail", message}. */
    private static Reply fail(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 1);
        o.addProperty("flag", "fail");
        o.addProperty("message", message);
        return new Reply(status, o);
    }

    /** Great-circle distance in metres. */
    static double distanceM(double lat1, double lng1, double lat2, double lng2) {
        double r = 6_371_000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.sqrt(Math.min(1, a)));
    }

    private Recruitment() {
    }
}
