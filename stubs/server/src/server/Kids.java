// Stand-in for the app's backend: a parent's kids (list, add, edit, delete after a code sent to the
// parent's mobile) and binding a kid to a kindergarten class by a join request. The schools, their
// classes and staff are seeded from schools.json; kids and requests are kept in memory.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import server.Accounts.Account;
import server.StandInServer.ApiError;
import server.StandInServer.Req;

import static server.StandInServer.route;

final class Kids {

    private static final class Kid {
        final String id;
        final String parentId;
        String name;
        String gender;       // "male", "female" or "secret", as BabyEditActivity sends it
        long birthday;       // seconds since the epoch, 0 when not set
        String relation;
        String icon;
        boolean lunar;

        Kid(String id, String parentId) {
            this.id = id;
            this.parentId = parentId;
        }
    }

    private static final class JoinRequest {
        final String id;
        final String userId;
        final Kid kid;
        final JsonObject school;
        final JsonObject cls;
        final String reason;
        final long createAt = System.currentTimeMillis();
        String state = "waiting";   // waiting, accepted, rejected, deleted

        JoinRequest(String id, String userId, Kid kid, JsonObject school, JsonObject cls, String reason) {
            this.id = id;
            this.userId = userId;
            this.kid = kid;
            this.school = school;
            this.cls = cls;
            this.reason = reason;
        }
    }

    private static final Map<String, Kid> KIDS = new LinkedHashMap<>();
    private static final List<JoinRequest> REQUESTS = new ArrayList<>();
    private static int nextId = 1;

    static void register() {
        route("GET", "/s/me/kids", Kids::list);
        route("POST", "/s/me/kids/append", Kids::add);
        route("PUT", "/s/me/kids/:kidId", Kids::edit);
        route("POST", "/s/vcode/deleteKid", Kids::sendDeleteCode);
        route("DELETE", "/s/me/kids/:kidId", Kids::delete);
        route("GET", "/s/user/:num/chargedclasses", Kids::chargedClasses);
        route("POST", "/s/class/:classId/join", Kids::join);
        route("GET", "/s/me/joinrequests", Kids::joinRequests);
        route("DELETE", "/s/me/joinrequest/:id", Kids::deleteJoinRequest);
    }

    // ---------------------------------------------------------------- kids

    /** GET /s/me/kids -> 200 MeBabybean {kids: [{id, name, gender, birthday, relation, icon, lunar, school, joinRequest}]} */
    static Object list(Req req) throws ApiError {
        Account me = Accounts.me(req);
        JsonArray kids = new JsonArray();
        for (Kid k : KIDS.values()) if (k.parentId.equals(me.id)) kids.add(toJson(k));
        JsonObject out = new JsonObject();
        out.add("kids", kids);
        return out;
    }

    /** POST /s/me/kids/append form {name, birthday (s), avatarUrl, gender, relation, lunar} -> 200 kid; 400 MissingName, MissingRelation */
    static Object add(Req req) throws ApiError {
        Account me = Accounts.me(req);
        Kid k = new Kid("k" + nextId++, me.id);
        fill(k, req);
        KIDS.put(k.id, k);
        return toJson(k);
    }

    /** PUT /s/me/kids/:kidId with the fields of add -> 200 kid; 404 NoSuchKid unless the parent's own */
    static Object edit(Req req) throws ApiError {
        Kid k = myKid(req);
        fill(k, req);
        return toJson(k);
    }

    /** POST /s/vcode/deleteKid -> 200 {} after sending a code to the parent's mobile; 400 NoMobileBinded */
    static Object sendDeleteCode(Req req) throws ApiError {
        Account me = Accounts.me(req);
        if (me.mobile().isEmpty()) throw new ApiError(400, "NoMobileBinded");
        Accounts.sendCode("kid:" + me.id, me.mobile());
        return new JsonObject();
    }

    /** DELETE /s/me/kids/:kidId?vcode= -> 200 {}; 400 MissingVerifyCode, InvalidVerifyCode, VerifyCodeExpired; 404 NoSuchKid */
    static Object delete(Req req) throws ApiError {
        Kid k = myKid(req);
        Accounts.checkCode("kid:" + k.parentId, req.param("vcode"), true);
        KIDS.remove(k.id);
        for (JoinRequest r : REQUESTS) if (r.kid.id.equals(k.id)) r.state = "deleted";
        return new JsonObject();
    }

    private static Kid myKid(Req req) throws ApiError {
        Account me = Accounts.me(req);
        Kid k = KIDS.get(req.pathParam("kidId"));
        if (k == null || !k.parentId.equals(me.id)) throw new ApiError(404, "NoSuchKid");
        return k;
    }

    /** Sets the kid's fields from the form; a refused form changes nothing. */
    private static void fill(Kid k, Req req) throws ApiError {
        String name = req.param("name");
        if (name == null) throw new ApiError(400, "MissingName");
        String relation = req.param("relation");
        if (relation == null) throw new ApiError(400, "MissingRelation");
        try {
            k.birthday = req.param("birthday") == null ? 0 : Long.parseLong(req.param("birthday"));
        } catch (NumberFormatException e) {
            throw new ApiError(400, "InvalidParameter");
        }
        k.name = name;
        k.relation = relation;
        String g = Accounts.nz(req.param("gender"));
        k.gender = g.equals("male") || g.equals("female") ? g : "secret";
        k.icon = Accounts.nz(req.param("avatarUrl"));
        k.lunar = "1".equals(req.param("lunar")) || "true".equals(req.param("lunar"));
    }

    /** The kid as the list shows it; school and joinRequest come from its latest request that is not deleted. */
    private static JsonObject toJson(Kid k) {
        JsonObject o = new JsonObject();
        o.addProperty("id", k.id);
        o.addProperty("name", k.name);
        o.addProperty("gender", k.gender);
        o.addProperty("relation", k.relation);
        o.addProperty("icon", k.icon);
        o.addProperty("lunar", k.lunar);
        o.add("birthday", k.birthday == 0 ? JsonNull.INSTANCE : new JsonPrimitive(day(k.birthday)));
        JoinRequest r = currentRequest(k);
        if (r == null) {
            o.add("school", JsonNull.INSTANCE);
            o.add("joinRequest", JsonNull.INSTANCE);
        } else {
            JsonObject cls = new JsonObject();
            cls.addProperty("name", Accounts.str(r.cls, "name"));
            JsonObject school = new JsonObject();
            school.addProperty("name", Accounts.str(r.school, "name"));
            school.add("cls", cls);
            o.add("school", school);
            JsonObject jr = new JsonObject();
            jr.addProperty("state", r.state);
            jr.addProperty("id", r.id);
            o.add("joinRequest", jr);
        }
        return o;
    }

    private static JoinRequest currentRequest(Kid k) {
        JoinRequest found = null;
        for (JoinRequest r : REQUESTS) if (r.kid.id.equals(k.id) && !r.state.equals("deleted")) found = r;
        return found;
    }

    /**
     * The birthday as yyyy-MM-dd, the form the edit screen parses back. The app sends local
     * midnight; at noon UTC of that instant the date is the same in every zone from -12 to +12.
     */
    private static String day(long seconds) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(seconds * 1000 + 12 * 3600 * 1000L));
    }

    // ---------------------------------------------------------------- schools and join requests

    /** GET /s/user/:num/chargedclasses -> 200 ClassListBean {classes: [{name, id}]} of the staff member with that doudou number or mobile; 404 NoSuchUser */
    static Object chargedClasses(Req req) throws ApiError {
        String num = req.pathParam("num");
        for (JsonElement s : schools()) {
            JsonObject school = s.getAsJsonObject();
            for (JsonElement m : school.getAsJsonArray("staff")) {
                JsonObject staff = m.getAsJsonObject();
                if (!num.equals(Accounts.str(staff, "doudouNo")) && !num.equals(Accounts.str(staff, "mobile"))) continue;
                JsonArray classes = new JsonArray();
                for (JsonElement c : school.getAsJsonArray("classes")) {
                    JsonArray charged = staff.getAsJsonArray("classes");
                    String id = Accounts.str(c.getAsJsonObject(), "id");
                    if (charged == null || charged.contains(new JsonPrimitive(id))) classes.add(c);
                }
                JsonObject out = new JsonObject();
                out.add("classes", classes);
                return out;
            }
        }
        throw new ApiError(404, "NoSuchUser");
    }

    /**
     * POST /s/class/:classId/join form {kidID, reason} -> 200 the request, waiting for the class's
     * staff; 404 NoSuchClass, NoSuchKid; 409 AlreadyApplied while the kid has a waiting or accepted one.
     */
    static Object join(Req req) throws ApiError {
        Account me = Accounts.me(req);
        String classId = req.pathParam("classId");
        JsonObject school = null;
        JsonObject cls = null;
        for (JsonElement s : schools()) {
            for (JsonElement c : s.getAsJsonObject().getAsJsonArray("classes")) {
                if (classId.equals(Accounts.str(c.getAsJsonObject(), "id"))) {
                    school = s.getAsJsonObject();
                    cls = c.getAsJsonObject();
                }
            }
        }
        if (cls == null) throw new ApiError(404, "NoSuchClass");
        Kid k = KIDS.get(Accounts.nz(req.param("kidID")));
        if (k == null || !k.parentId.equals(me.id)) throw new ApiError(404, "NoSuchKid");
        JoinRequest cur = currentRequest(k);
        if (cur != null && !cur.state.equals("rejected")) throw new ApiError(409, "AlreadyApplied");
        JoinRequest r = new JoinRequest("j" + nextId++, me.id, k, school, cls, Accounts.nz(req.param("reason")));
        REQUESTS.add(r);
        return toJson(r, me);
    }

    /** GET /s/me/joinrequests -> 200 MeSchoolBean {requests: [{id, user, cls, kid, state, reason, createAt}]}, newest first */
    static Object joinRequests(Req req) throws ApiError {
        Account me = Accounts.me(req);
        JsonArray arr = new JsonArray();
        for (int i = REQUESTS.size() - 1; i >= 0; i--) {
            if (REQUESTS.get(i).userId.equals(me.id)) arr.add(toJson(REQUESTS.get(i), me));
        }
        JsonObject out = new JsonObject();
        out.add("requests", arr);
        return out;
    }

    /** DELETE /s/me/joinrequest/:id -> 200 {}: the parent withdraws a waiting request; 404 NoSuchJoinRequest, 400 NotWaiting */
    static Object deleteJoinRequest(Req req) throws ApiError {
        Account me = Accounts.me(req);
        for (JoinRequest r : REQUESTS) {
            if (!r.id.equals(req.pathParam("id")) || !r.userId.equals(me.id)) continue;
            if (!r.state.equals("waiting")) throw new ApiError(400, "NotWaiting");
            r.state = "deleted";
            return new JsonObject();
        }
        throw new ApiError(404, "NoSuchJoinRequest");
    }

    private static JsonObject toJson(JoinRequest r, Account me) {
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        JsonObject user = new JsonObject();
        user.addProperty("id", me.id);
        user.addProperty("name", Accounts.str(me.profile, "firstName"));
        o.add("user", user);
        JsonObject cls = new JsonObject();
        cls.addProperty("name", Accounts.str(r.cls, "name"));
        cls.addProperty("id", Accounts.str(r.cls, "id"));
        o.add("cls", cls);
        JsonObject kid = new JsonObject();
        kid.addProperty("gender", r.kid.gender);
        kid.addProperty("id", r.kid.id);
        kid.addProperty("name", r.kid.name);
        o.add("kid", kid);
        o.addProperty("state", r.state);
        o.addProperty("reason", r.reason);
        o.addProperty("createAt", r.createAt);
        return o;
    }

    private static JsonArray schools() throws ApiError {
        return StandInServer.readJsonData("schools.json").getAsJsonObject().getAsJsonArray("schools");
    }

    private Kids() {
    }
}
