// Stand-in for the app's backend: the nearby kindergarten section (NearKindergarten, NewUrls under
// HOME_dev = "smallApp"). It has its own sign-in by phone and SMS code with an identity (mom or
// master), its own tokens (sent as the headers "userID" and "token"), schools near a point with
// the distance worked out here from the coordinates, a school's page, favourites, recently
// viewed schools, the schools a master uploaded, and the upload of the section's pictures.
// The seeded schools come from data/kindergartens.json; their pictures are drawn here.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import server.StandInServer.ApiError;
import server.StandInServer.Req;

import static server.StandInServer.route;
import static server.StandInServer.hostUrl;

final class Kindergartens {

    static final String BASE = "/smallApp/2";
    /** Schools farther than this from the asked point are not "nearby". */
    static final double NEAR_RADIUS_M = 50_000;
    static final double EARTH_RADIUS_M = 6371000.0;
    static final int DEFAULT_COUNT = 20;
    static final int MAX_COUNT = 100;

    static final class School {
        String id;
        String owner;
        String name;
        String des;
        String cover;
        String telephone;
        String address;
        String province;
        String enrollmentInfo;
        double latitude;
        double longitude;
        int look;
        List<String> banners = new ArrayList<>();
        List<String> works = new ArrayList<>();
    }

    static final class User {
        final String id;
        final String telephone;
        /** School ids, newest first. */
        final List<String> favourites = new ArrayList<>();
        final List<String> recent = new ArrayList<>();

        User(String id, String telephone) {
            this.id = id;
            this.telephone = telephone;
        }
    }

    static final class Session {
        final User user;
        final String userType;

        Session(User user, String userType) {
            this.user = user;
            this.userType = userType;
        }
    }

    private static final Map<String, School> SCHOOLS = new LinkedHashMap<>();
    private static final Map<String, User> USERS_BY_PHONE = new HashMap<>();
    /** token -> session. */
    private static final Map<String, Session> SESSIONS = new HashMap<>();
    private static boolean seeded;
    private static int nextSchool = 1;
    private static int nextUser = 1;

    static void register() {
        route("POST", BASE + "/lbs/userGetValidCode", Kindergartens::sendCode);
        route("POST", BASE + "/lbs/userLogin", Kindergartens::login);
        route("GET", BASE + "/lbs/schools", Kindergartens::nearby);
        route("GET", BASE + "/s/lbs/school/:schoolID", Kindergartens::detail);
        route("POST", BASE + "/s/lbs/school", req -> save(req, false));
        route("POST", BASE + "/s/lbs/school/:schoolID", req -> save(req, true));
        route("DELETE", BASE + "/s/lbs/school/:schoolID", Kindergartens::delete);
        route("GET", BASE + "/s/lbs/schools/favourite", req -> listOf(req, session(req).user.favourites));
        route("POST", BASE + "/s/lbs/schools/favourite", req -> remember(req, session(req).user.favourites));
        route("GET", BASE + "/s/lbs/schools/recent", req -> listOf(req, session(req).user.recent));
        route("POST", BASE + "/s/lbs/schools/recent", req -> remember(req, session(req).user.recent));
        route("GET", BASE + "/s/lbs/myschools", Kindergartens::mySchools);
        route("POST", BASE + "/smallAppUpload/i", Kindergartens::uploadImage);
    }

    // ---------------------------------------------------------------- sign-in

    /** POST /smallApp/2/lbs/userGetValidCode  form {telephone, userType: mom|master} -> 200 {code:0, flag:"success"} */
    static Object sendCode(Req req) throws ApiError {
        String telephone = telephone(req);
        String userType = userType(req);
        Accounts.sendCode("lbs:" + telephone + "|" + userType, telephone);
        JsonObject out = new JsonObject();
        out.addProperty("code", 0);
        out.addProperty("flag", "success");
        return out;
    }

    /**
     * POST /smallApp/2/lbs/userLogin  form {telephone, validCode, userType} -> 200 RegistBean
     * {code:0, flag:"success", token, userID}; a wrong or expired code is 200 {code:1, flag:"fail",
     * error}, the shape the login screen tells apart by its flag. The first login of a number
     * makes its user.
     */
    static Object login(Req req) throws ApiError {
        String telephone = telephone(req);
        String userType = userType(req);
        String error = Accounts.codeError("lbs:" + telephone + "|" + userType, req.param("validCode"), true);
        JsonObject out = new JsonObject();
        if (error != null) {
            out.addProperty("code", 1);
            out.addProperty("flag", "fail");
            out.addProperty("error", error);
            return out;
        }
        User user = USERS_BY_PHONE.get(telephone);
        if (user == null) {
            user = new User("lbs" + nextUser++, telephone);
            USERS_BY_PHONE.put(telephone, user);
        }
        byte[] b = new byte[16];
        StandInServer.RANDOM.nextBytes(b);
        StringBuilder token = new StringBuilder();
        for (byte x : b) token.append(String.format("%02x", x & 0xff));
        SESSIONS.put(token.toString(), new Session(user, userType));
        out.addProperty("code", 0);
        out.addProperty("flag", "success");
        out.addProperty("token", token.toString());
        out.addProperty("userID", user.id);
        return out;
    }

    private static String telephone(Req req) throws ApiError {
        String telephone = req.param("telephone");
        if (telephone == null) throw new ApiError(400, "MissingMobile");
        if (!telephone.matches("^1[3-9]\\d{9}$")) throw new ApiError(400, "InvalidMobile");
        return telephone;
    }

    private static String userType(Req req) throws ApiError {
        String userType = req.param("userType");
        if (userType == null) throw new ApiError(400, "MissingUserType");
        if (!userType.equals("mom") && !userType.equals("master")) throw new ApiError(400, "InvalidUserType");
        return userType;
    }

    /** The headers "userID" and "token" of a login, or 401 {"error":"AuthenticationFailed"}. */
    static Session session(Req req) throws ApiError {
        Session s = SESSIONS.get(String.valueOf(req.header("token")));
        if (s == null || !s.user.id.equals(req.header("userID"))) throw new ApiError(401, "AuthenticationFailed");
        return s;
    }

    // ---------------------------------------------------------------- lists

    /**
     * GET /smallApp/2/lbs/schools  {longitude, latitude, start, count} -> LocationBean {start,
     * count, total, subjects: [{id, title, cover, look, distance (m), telephone, province}]}: the
     * schools within 50 km of the point, nearest first.
     */
    static Object nearby(Req req) throws ApiError {
        seed(req);
        double lat = doubleParam(req, "latitude");
        double lng = doubleParam(req, "longitude");
        List<School> near = new ArrayList<>();
        for (School s : SCHOOLS.values()) {
            if (distance(lat, lng, s) <= NEAR_RADIUS_M) near.add(s);
        }
        near.sort(Comparator.comparingDouble(s -> distance(lat, lng, s)));
        return page(req, near, lat, lng);
    }

    /** GET favourites or recently viewed: the user's schools, newest first, with their distance from the given point. */
    static Object listOf(Req req, List<String> ids) throws ApiError {
        seed(req);
        List<School> schools = new ArrayList<>();
        for (String id : ids) {
            School s = SCHOOLS.get(id);
            if (s != null) schools.add(s);
        }
        return page(req, schools, doubleParam(req, "latitude"), doubleParam(req, "longitude"));
    }

    /** POST favourite or recently viewed  form {schoolID, controlType} -> 200 {}: the school goes to the top. */
    static Object remember(Req req, List<String> ids) throws ApiError {
        seed(req);
        School s = school(req);
        ids.remove(s.id);
        ids.add(0, s.id);
        return new JsonObject();
    }

    /** GET /smallApp/2/s/lbs/myschools -> LocationBean of the schools this user uploaded, newest first. */
    static Object mySchools(Req req) throws ApiError {
        Session me = session(req);
        seed(req);
        List<School> mine = new ArrayList<>();
        for (School s : SCHOOLS.values()) {
            if (me.user.id.equals(s.owner)) mine.add(0, s);
        }
        return page(req, mine, doubleParam(req, "latitude"), doubleParam(req, "longitude"));
    }

    private static JsonObject page(Req req, List<School> schools, double lat, double lng) {
        int start = Math.max(0, (int) doubleParam(req, "start"));
        String c = req.param("count");
        int count = c == null ? DEFAULT_COUNT : Math.max(1, Math.min(MAX_COUNT, (int) doubleParam(req, "count")));
        JsonArray subjects = new JsonArray();
        for (int i = start; i < schools.size() && i < start + count; i++) {
            School s = schools.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("id", s.id);
            o.addProperty("title", s.name);
            o.addProperty("cover", hostUrl(req, s.cover));
            o.addProperty("look", String.valueOf(s.look));
            o.addProperty("distance", (int) Math.round(distance(lat, lng, s)));
            o.addProperty("telephone", s.telephone);
            o.addProperty("province", s.province);
            subjects.add(o);
        }
        JsonObject out = new JsonObject();
        out.addProperty("start", start);
        out.addProperty("count", subjects.size());
        out.addProperty("total", schools.size());
        out.add("subjects", subjects);
        return out;
    }

    // ---------------------------------------------------------------- one school

    /**
     * The school named by the param schoolID, or by the path when the app filled it in (the app
     * sends the path with its ":schoolID" placeholder as it stands); 404 NoSuchSchool.
     */
    private static School school(Req req) throws ApiError {
        String id = req.param("schoolID");
        if (id == null) id = req.pathParam("schoolID");
        School s = id == null ? null : SCHOOLS.get(id);
        if (s == null) throw new ApiError(404, "NoSuchSchool");
        return s;
    }

    /**
     * GET /smallApp/2/s/lbs/school/:schoolID  {schoolID} -> schoolDetileBean {name, des, cover,
     * telephone, address, enrollmentInfo, isFavourite, location {longitude, latitude}, works,
     * banners}. Each view counts once in the school's "look".
     */
    static Object detail(Req req) throws ApiError {
        Session me = session(req);
        seed(req);
        School s = school(req);
        s.look++;
        JsonObject o = new JsonObject();
        o.addProperty("name", s.name);
        o.addProperty("des", s.des);
        o.addProperty("cover", hostUrl(req, s.cover));
        o.addProperty("telephone", s.telephone);
        o.addProperty("address", s.address);
        o.addProperty("enrollmentInfo", s.enrollmentInfo);
        o.addProperty("isFavourite", me.user.favourites.contains(s.id));
        JsonObject location = new JsonObject();
        location.addProperty("longitude", s.longitude);
        location.addProperty("latitude", s.latitude);
        o.add("location", location);
        o.add("works", urls(req, s.works));
        o.add("banners", urls(req, s.banners));
        return o;
    }

    /**
     * POST /smallApp/2/s/lbs/school (a master adds) or /s/lbs/school/:schoolID (its uploader
     * changes), JSON schoolDetailBean {schoolID, school {name, des, cover, telephone,
     * enrollmentInfo, works, banners}, location {longitude, latitude, name}} -> 200 {id}.
     */
    static Object save(Req req, boolean change) throws ApiError {
        Session me = session(req);
        seed(req);
        if (!"master".equals(me.userType)) throw new ApiError(403, "NoAccessRight");
        if (req.json == null || !req.json.has("school") || !req.json.get("school").isJsonObject()) {
            throw new ApiError(400, "MissingSchool");
        }
        JsonObject school = req.json.getAsJsonObject("school");
        JsonObject location = req.json.has("location") && req.json.get("location").isJsonObject()
                ? req.json.getAsJsonObject("location") : new JsonObject();
        String name = str(school, "name");
        if (name == null) throw new ApiError(400, "MissingName");
        School s;
        if (change) {
            s = school(req);
            if (!me.user.id.equals(s.owner)) throw new ApiError(403, "NoAccessRight");
        } else {
            if (str(location, "name") == null) throw new ApiError(400, "MissingLocation");
            s = new School();
            s.id = "k" + nextSchool++;
            s.owner = me.user.id;
        }
        s.name = name;
        s.des = str(school, "des");
        s.cover = str(school, "cover");
        s.telephone = str(school, "telephone");
        s.enrollmentInfo = str(school, "enrollmentInfo");
        s.banners = strings(school, "banners");
        s.works = strings(school, "works");
        if (str(location, "name") != null) s.address = str(location, "name");
        s.latitude = location.has("latitude") ? location.get("latitude").getAsDouble() : 0;
        s.longitude = location.has("longitude") ? location.get("longitude").getAsDouble() : 0;
        SCHOOLS.put(s.id, s);
        System.out.println("[kindergarten] " + (change ? "changed " : "added ") + s.id + " " + s.name + " by " + me.user.id);
        JsonObject out = new JsonObject();
        out.addProperty("id", s.id);
        return out;
    }

    /** DELETE /smallApp/2/s/lbs/school/:schoolID  {schoolID} -> 200 {}; only its uploader may. */
    static Object delete(Req req) throws ApiError {
        Session me = session(req);
        seed(req);
        School s = school(req);
        if (!me.user.id.equals(s.owner)) throw new ApiError(403, "NoAccessRight");
        SCHOOLS.remove(s.id);
        for (User u : USERS_BY_PHONE.values()) {
            u.favourites.remove(s.id);
            u.recent.remove(s.id);
        }
        return new JsonObject();
    }

    // ---------------------------------------------------------------- pictures

    /**
     * POST /smallApp/2/smallAppUpload/i  multipart {imageFile} -> 200 {url}. The small-app
     * sections (kindergartens, toys, recruitment) share it, each with its own sign-in, so it
     * asks for none.
     */
    static Object uploadImage(Req req) throws ApiError {
        byte[] bytes = req.files.get("imageFile");
        if (bytes == null || bytes.length == 0) throw new ApiError(400, "MissingFile");
        JsonObject out = new JsonObject();
        out.addProperty("url", ProtocolCore.storeFile(req, bytes, ProtocolCore.extensionOf(bytes)));
        return out;
    }


    private static JsonArray urls(Req req, List<String> paths) {
        JsonArray a = new JsonArray();
        for (String p : paths) a.add(hostUrl(req, p));
        return a;
    }

    // ---------------------------------------------------------------- seed

    /** data/kindergartens.json: [{name, address, province, latitude, longitude, telephone, des, enrollmentInfo, look, color, banners (n), works (n)}]. */
    private static void seed(Req req) throws ApiError {
        if (seeded) return;
        seeded = true;
        for (JsonElement e : StandInServer.readJsonData("kindergartens.json").getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            School s = new School();
            s.id = "k" + nextSchool++;
            s.name = str(o, "name");
            s.address = str(o, "address");
            s.province = str(o, "province");
            s.latitude = o.get("latitude").getAsDouble();
            s.longitude = o.get("longitude").getAsDouble();
            s.telephone = str(o, "telephone");
            s.des = str(o, "des");
            s.enrollmentInfo = str(o, "enrollmentInfo");
            s.look = o.has("look") ? o.get("look").getAsInt() : 0;
            Color color = Color.decode(str(o, "color"));
            s.cover = picture(color, 0);
            for (int i = 1; i <= o.get("banners").getAsInt(); i++) s.banners.add(picture(color, i));
            for (int i = 1; i <= o.get("works").getAsInt(); i++) s.works.add(picture(color.darker(), i));
            SCHOOLS.put(s.id, s);
        }
    }

    /** A small picture in the school's colour with n stripes, kept in the server's file store. */
    private static String picture(Color color, int stripes) throws ApiError {
        BufferedImage img = new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 96, 64);
        g.setColor(Color.WHITE);
        for (int i = 0; i < stripes; i++) g.fillRect(8 + i * 14, 8, 8, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new ApiError(500, "InternalError");
        }
        return ProtocolContent.storeFile(out.toByteArray(), ".png", null);
    }

    // ---------------------------------------------------------------- helpers

    static double distance(double lat, double lng, School s) {
        double dLat = Math.toRadians(s.latitude - lat);
        double dLng = Math.toRadians(s.longitude - lng);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(s.latitude)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    private static double doubleParam(Req req, String name) {
        String v = req.param(name);
        if (v == null) return 0;
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return null;
        String s = e.getAsString().trim();
        return s.isEmpty() ? null : s;
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        if (o.has(key) && o.get(key).isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray(key)) if (!e.isJsonNull()) out.add(e.getAsString());
        }
        return out;
    }

    private Kindergartens() {
    }
}
