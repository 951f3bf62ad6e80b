// Stand-in for the app's backend: what the screens (ui.activity) ask for without a protocol class:
// a kid's daily check-in/health checks and the teachers' evaluations (the kindergarten staff record
// them, the family app reads them), one family game's page, and the system covers, one of which a
// user (or a parent for the kid) picks as cover. The cover pictures are drawn here and served
// under /covers/.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import server.Accounts.Account;
import server.StandInServer.ApiError;
import server.StandInServer.Req;

import static server.StandInServer.route;
import static server.StandInServer.longParam;
import static server.StandInServer.data;

final class Screens {

    static final int DEFAULT_COUNT = 20;
    static final int MAX_COUNT = 100;
    static final long DAY_MS = 24L * 3600 * 1000;

    /** Daily checks by kid id, one per day (keyed by the day's start). */
    private static final Map<String, Map<Long, JsonObject>> DAILY_CHECKS = new HashMap<>();
    /** Evaluations by kid id, in the order they were written. */
    private static final Map<String, List<JsonObject>> EVALUATIONS = new HashMap<>();
    /** Visits of the game pages, on top of the seeded count. */
    private static final Map<String, Integer> GAME_VISITS = new HashMap<>();
    private static final Map<String, byte[]> COVER_IMAGES = new HashMap<>();
    private static int nextId = 1;

    /** The system covers: file name and the two colours of its gradient. */
    private static final String[][] COVERS = {
            { "cover_1.png", "#FFB74D", "#F57C00" }, { "cover_2.png", "#81C784", "#388E3C" },
            { "cover_3.png", "#64B5F6", "#1976D2" }, { "cover_4.png", "#F06292", "#C2185B" },
            { "cover_5.png", "#BA68C8", "#7B1FA2" }, { "cover_6.png", "#4DD0E1", "#0097A7" },
            { "cover_7.png", "#FFF176", "#FBC02D" }, { "cover_8.png", "#A1887F", "#5D4037" } };
    static final String COVER_PREFIX = "covers/";

    static void register() {
        route("GET", "/s/kids/:kidId/dailychecks", Screens::listDailyChecks);
        route("POST", "/s/kids/:kidId/dailychecks", Screens::recordDailyCheck);
        route("GET", "/s/kids/:kidId/evaluations", Screens::listEvaluations);
        route("POST", "/s/kids/:kidId/evaluations", Screens::addEvaluation);
        route("GET", "/s/games/:id", Screens::gameDetail);
        route("GET", "/s/covers", Screens::listCovers);
        route("POST", "/s/covers/choose", Screens::chooseCover);
        route("GET", "/covers/:name", Screens::coverImage);
        route("GET", "/covers/:name/:size", Screens::coverImage);
    }

    // ---------------------------------------------------------------- kids' daily checks and evaluations

    /** The kid itself or one of its parents may read; 404 NoSuchUser, 403 NoAccessRight otherwise. */
    private static Account readableKid(Req req) throws ApiError {
        Account me = Accounts.me(req);
        String kidId = req.pathParam("kidId");
        Account kid = Accounts.byId(kidId);
        if (kid == null) throw new ApiError(404, "NoSuchUser");
        if (kidId.equals(me.id) || kidId.equals(Accounts.str(me.profile, "kidUserId"))
                || me.id.equals(Accounts.str(kid.profile, "dadUserId")) || me.id.equals(Accounts.str(kid.profile, "momUserId"))) {
            return kid;
        }
        throw new ApiError(403, "NoAccessRight");
    }

    /** Only kindergarten staff (User.who 10 and up) record checks and evaluations. 403 NotStaff. */
    private static Account staff(Req req) throws ApiError {
        Account me = Accounts.me(req);
        JsonElement who = me.profile.get("who");
        if (who == null || who.getAsInt() < 10) throw new ApiError(403, "NotStaff");
        if (Accounts.byId(req.pathParam("kidId")) == null) throw new ApiError(404, "NoSuchUser");
        return me;
    }

    /**
     * GET /s/kids/:kidId/dailychecks?count= &before= (day ms, exclusive) -> 200 {data: [check] newest day
     * first}; check: {id, date, classId, checkInUserId, checkOutUserId, checkInDate, checkOutDate,
     * checkHealthDate, healthStatus, healthDesc} (times in ms, 0 when not done, texts "" when none).
     */
    static Object listDailyChecks(Req req) throws ApiError {
        Account kid = readableKid(req);
        List<JsonObject> list = new ArrayList<>(DAILY_CHECKS.getOrDefault(kid.id, new HashMap<>()).values());
        list.sort(Comparator.comparingLong((JsonObject o) -> o.get("date").getAsLong()).reversed());
        return page(list, "date", req);
    }

    /**
     * POST /s/kids/:kidId/dailychecks {date (ms, any time that day; default today), checkIn, checkOut,
     * checkHealth (true/1 to record that step now, or a time in ms), healthStatus, healthDesc}
     * -> 200 {data: check}. Steps of the same day are merged into one check.
     */
    static Object recordDailyCheck(Req req) throws ApiError {
        Account me = staff(req);
        String kidId = req.pathParam("kidId");
        Account kid = Accounts.byId(kidId);
        long day = startOfDay(longParam(req, "date", System.currentTimeMillis()));
        Map<Long, JsonObject> days = DAILY_CHECKS.computeIfAbsent(kidId, k -> new HashMap<>());
        JsonObject check = days.get(day);
        if (check == null) {
            check = new JsonObject();
            check.addProperty("id", "dc" + (nextId++));
            check.addProperty("date", day);
            check.addProperty("classId", Accounts.str(kid.profile, "clsUserId"));
            check.addProperty("checkInUserId", "");
            check.addProperty("checkOutUserId", "");
            check.addProperty("checkInDate", 0L);
            check.addProperty("checkOutDate", 0L);
            check.addProperty("checkHealthDate", 0L);
            check.addProperty("healthStatus", "");
            check.addProperty("healthDesc", "");
            check.addProperty("recordedBy", me.id);
            days.put(day, check);
        }
        long stamp = stepTime(req, "checkIn");
        if (stamp > 0) {
            check.addProperty("checkInUserId", kidId);
            check.addProperty("checkInDate", stamp);
            tellParents(kid, "已入园", 0);
        }
        stamp = stepTime(req, "checkOut");
        if (stamp > 0) {
            check.addProperty("checkOutUserId", kidId);
            check.addProperty("checkOutDate", stamp);
            tellParents(kid, "已离园", 1);
        }
        stamp = stepTime(req, "checkHealth");
        if (stamp > 0 || req.param("healthStatus") != null) {
            check.addProperty("checkHealthDate", stamp > 0 ? stamp : System.currentTimeMillis());
            if (req.param("healthStatus") != null) check.addProperty("healthStatus", req.param("healthStatus"));
            if (req.param("healthDesc") != null) check.addProperty("healthDesc", req.param("healthDesc"));
            if (req.param("healthStatus") != null) {
                healthCheckActivity(me, kid, check);
                tellParents(kid, "晨检：" + req.param("healthStatus"), 2);
            }
        }
        return data(check);
    }

    /** Each parent of the kid hears of a step by a push (PushNotification TYPE_ACTIVITY; check 0 in, 1 out, 2 health). */
    private static void tellParents(Account kid, String what, int checkType) {
        for (String parent : new String[] { Accounts.str(kid.profile, "momUserId"), Accounts.str(kid.profile, "dadUserId") }) {
            if (!parent.isEmpty()) Push.notify(parent, "fromYuanToJia", Accounts.str(kid.profile, "firstName") + what, "t", 0, "check", checkType);
        }
    }

    /** Each parent of the kid gets a health-check activity (type 22, category check) from the staff member. */
    private static void healthCheckActivity(Account staff, Account kid, JsonObject check) {
        JsonObject hc = new JsonObject();
        hc.addProperty("userId", kid.id);
        hc.addProperty("state", check.get("healthStatus").getAsString());
        hc.addProperty("detail", check.get("healthDesc").getAsString());
        for (String parent : new String[] { Accounts.str(kid.profile, "momUserId"), Accounts.str(kid.profile, "dadUserId") }) {
            if (parent.isEmpty()) continue;
            ProtocolContent.addActivity(parent, 22, "check", staff.id, kid.id, "", "晨检：" + hc.get("state").getAsString(), null)
                    .healthCheck = hc;
        }
    }

    /** 0 when the step is not given; now for true/1; else the given time. */
    private static long stepTime(Req req, String key) throws ApiError {
        String v = req.param(key);
        if (v == null || v.equals("false") || v.equals("0")) return 0;
        if (v.equals("true") || v.equals("1")) return System.currentTimeMillis();
        return longParam(req, key, 0);
    }

    /**
     * GET /s/kids/:kidId/evaluations?count= &before= (createAt ms, exclusive) -> 200 {data: [evaluation]
     * newest first}; evaluation: {id, teacherId, teacherName, createAt, stars (0-5), category, content}.
     */
    static Object listEvaluations(Req req) throws ApiError {
        Account kid = readableKid(req);
        List<JsonObject> list = new ArrayList<>(EVALUATIONS.getOrDefault(kid.id, new ArrayList<>()));
        list.sort(Comparator.comparingLong((JsonObject o) -> o.get("createAt").getAsLong()).reversed());
        return page(list, "createAt", req);
    }

    /** POST /s/kids/:kidId/evaluations {content, stars (0-5), category} -> 200 {data: evaluation}. 400 EmptyContent. */
    static Object addEvaluation(Req req) throws ApiError {
        Account me = staff(req);
        String content = req.param("content");
        if (content == null) throw new ApiError(400, "EmptyContent");
        long stars = longParam(req, "stars", 0);
        if (stars < 0 || stars > 5) throw new ApiError(400, "InvalidParameter");
        JsonObject e = new JsonObject();
        e.addProperty("id", "ev" + (nextId++));
        e.addProperty("teacherId", me.id);
        e.addProperty("teacherName", Accounts.str(me.profile, "firstName"));
        // Kept apart by at least a millisecond, so "before" paging never skips one.
        long now = System.currentTimeMillis();
        for (List<JsonObject> l : EVALUATIONS.values()) {
            for (JsonObject o : l) now = Math.max(now, o.get("createAt").getAsLong() + 1);
        }
        e.addProperty("createAt", now);
        e.addProperty("stars", stars);
        e.addProperty("category", Accounts.nz(req.param("category")));
        e.addProperty("content", content);
        EVALUATIONS.computeIfAbsent(req.pathParam("kidId"), k -> new ArrayList<>()).add(e);
        return data(e);
    }

    /** One page of a newest-first list: items whose key is below ?before=, at most ?count= of them. */
    private static Object page(List<JsonObject> list, String key, Req req) throws ApiError {
        long before = longParam(req, "before", Long.MAX_VALUE);
        long count = Math.min(MAX_COUNT, Math.max(1, longParam(req, "count", DEFAULT_COUNT)));
        JsonArray out = new JsonArray();
        for (JsonObject o : list) {
            if (o.get(key).getAsLong() >= before) continue;
            if (out.size() >= count) break;
            out.add(o.deepCopy());
        }
        return data(out);
    }

    private static long startOfDay(long ms) {
        TimeZone tz = TimeZone.getDefault();
        long local = ms + tz.getOffset(ms);
        return local - Math.floorMod(local, DAY_MS) - tz.getOffset(ms);
    }

    // ---------------------------------------------------------------- family games

    /**
     * GET /s/games/:id -> 200 {data: {id, name, type, category, createAt, visit, image, content}} from the
     * seeded games; each call counts a visit. content is the game's own text, or its filter tags
     * ("年龄：3-4岁") when the seed has none. 404 GameNotFound.
     */
    static Object gameDetail(Req req) throws ApiError {
        Accounts.me(req);
        String id = req.pathParam("id");
        JsonObject seed = StandInServer.readJsonData("protocolcontent/games.json").getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("games")) {
            JsonObject g = e.getAsJsonObject();
            if (!Accounts.str(g, "id").equals(id)) continue;
            int visits = GAME_VISITS.merge(id, 1, Integer::sum);
            JsonObject o = new JsonObject();
            for (String k : new String[] { "id", "name", "category", "image" }) o.addProperty(k, Accounts.str(g, k));
            o.addProperty("type", g.get("type") == null ? 1 : g.get("type").getAsInt());
            o.addProperty("createAt", g.get("createAt") == null ? 0L : g.get("createAt").getAsLong());
            o.addProperty("visit", (g.get("visit") == null ? 0 : g.get("visit").getAsInt()) + visits);
            String content = Accounts.str(g, "content");
            if (content.isEmpty() && g.get("tags") != null && g.get("tags").isJsonObject()) {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, JsonElement> t : g.getAsJsonObject("tags").entrySet()) {
                    if (sb.length() > 0) sb.append('\n');
                    sb.append(t.getKey()).append("：").append(t.getValue().getAsString());
                }
                content = sb.toString();
            }
            o.addProperty("content", content);
            return data(o);
        }
        throw new ApiError(404, "GameNotFound");
    }

    // ---------------------------------------------------------------- system covers

    /** GET /s/covers -> 200 {data: [{id, url}]}; url is server-relative ("covers/cover_1.png"). */
    static Object listCovers(Req req) throws ApiError {
        Accounts.me(req);
        JsonArray out = new JsonArray();
        for (int i = 0; i < COVERS.length; i++) {
            JsonObject o = new JsonObject();
            o.addProperty("id", String.valueOf(i + 1));
            o.addProperty("url", COVER_PREFIX + COVERS[i][0]);
            out.add(o);
        }
        return data(out);
    }

    /**
     * POST /s/covers/choose {cover (a url from /s/covers), userId (default the user; a parent may
     * choose for the kid)} -> 200 {data: {id, cover}}: it becomes that profile's cover.
     * 400 InvalidCover, 403 NoAccessRight, 404 NoSuchUser.
     */
    static Object chooseCover(Req req) throws ApiError {
        Account me = Accounts.me(req);
        String cover = req.param("cover");
        boolean known = false;
        for (String[] c : COVERS) if ((COVER_PREFIX + c[0]).equals(cover)) known = true;
        if (!known) throw new ApiError(400, "InvalidCover");
        String userId = req.param("userId") != null ? req.param("userId") : me.id;
        Account target = Accounts.byId(userId);
        if (target == null) throw new ApiError(404, "NoSuchUser");
        if (!userId.equals(me.id) && !userId.equals(Accounts.str(me.profile, "kidUserId"))
                && !me.id.equals(Accounts.str(target.profile, "dadUserId")) && !me.id.equals(Accounts.str(target.profile, "momUserId"))) {
            throw new ApiError(403, "NoAccessRight");
        }
        target.profile.addProperty("cover", cover);
        JsonElement v = target.profile.get("v");
        target.profile.addProperty("v", v == null ? 1 : v.getAsInt() + 1);
        JsonObject o = new JsonObject();
        o.addProperty("id", target.id);
        o.addProperty("cover", cover);
        return data(o);
    }

    /**
     * GET /covers/:name[/:size] (no sign-in) -> the cover as PNG (a sized request, e.g. /m, gets the
     * same picture). 404 NotFound.
     */
    static Object coverImage(Req req) throws Exception {
        String name = req.pathParam("name");
        String[] spec = null;
        for (String[] c : COVERS) if (c[0].equals(name)) spec = c;
        if (spec == null) throw new ApiError(404, "NotFound");
        byte[] png = COVER_IMAGES.get(name);
        if (png == null) {
            png = drawCover(Color.decode(spec[1]), Color.decode(spec[2]));
            COVER_IMAGES.put(name, png);
        }
        // Replies from the route table are JSON; the bytes are written here.
        HttpExchange ex = req.exchange;
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(png);
        }
        return null;
    }

    private static byte[] drawCover(Color from, Color to) throws IOException {
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(640, 640, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new GradientPaint(0, 0, from, 640, 640, to));
        g.fillRect(0, 0, 640, 640);
        g.dispose();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ImageIO.write(image, "png", buf);
        return buf.toByteArray();
    }

    // ---------------------------------------------------------------- helpers



    private Screens() {
    }
}
