// Stand-in for the app's backend: the toy and book exchange under /smallApp/twj (recruitment/constants.java
// HttpUrl): its own phone-and-code login, listings of toys ("twj") and picture books ("thb") near a place with
// distances computed here, publishing and editing, taking down and putting back on sale, collecting, the
// "call" a buyer makes, and the owner's lists. Pictures go through the small-app upload that Kindergartens serves.
// A few listings by other owners are seeded from data/toys.json; their pictures are the server's covers.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import server.StandInServer.ApiError;
import server.StandInServer.Req;

import static server.StandInServer.route;

final class Toys {

    static final String BASE = "/smallApp/twj";
    /** Listings farther than this from the asked place are not "near" it. */
    static final double RADIUS_M = 50_000;
    static final int DEFAULT_COUNT = 20;
    static final int MAX_COUNT = 100;

    /** One listing, in the shape ToyBean.Info / ToyCommentDetailBean.Info read (collectCount and distance are filled per answer). */
    static final class Listing {
        String _id;
        String ID;
        String proType;
        String userID;
        String telephone;
        String publishTime;
        String twjTitle;
        String photo;
        List<String> twjImage = new ArrayList<>();
        String twjDesc;
        String origPrice;
        String salePrice;
        String newOldFlag;
        String activeFlag = "Y";
        /** longitude, latitude */
        double[] loc;
        String address;
        String name;
        transient long order;
    }

    /** telephone -> toy user id; the section's users are apart from the app's accounts. */
    private static final Map<String, String> USERS = new HashMap<>();
    private static final Map<String, Listing> LISTINGS = new LinkedHashMap<>();
    /** user id -> listing ids, most recent last: what the user collected / called the owner about. */
    private static final Map<String, LinkedHashSet<String>> COLLECTED = new HashMap<>();
    private static final Map<String, LinkedHashSet<String>> CALLED = new HashMap<>();
    private static int nextUser = 1001;
    private static long nextListing = 1;

    static void register() {
        route("POST", BASE + "/user/getValidCode", Toys::sendCode);
        route("POST", BASE + "/user/login", Toys::login);
        route("GET", BASE + "/getProductList", Toys::productList);
        route("GET", BASE + "/getProductInfo", Toys::productInfo);
        route("POST", BASE + "/publishTwjInfo", req -> save(req, false));
        route("POST", BASE + "/updateTwjInfo", req -> save(req, true));
        route("POST", BASE + "/twjUserHandle", Toys::ownerHandle);
        route("POST", BASE + "/customerHandle", Toys::customerHandle);
        route("POST", BASE + "/cancelCollect", Toys::cancelCollect);
        route("GET", BASE + "/myPublishList", req -> myListings(req, false));
        route("GET", BASE + "/myNoSaleList", req -> myListings(req, true));
        route("GET", BASE + "/myCallList", req -> rows(req, page(req, listingsOf(CALLED, user(req)))));
        route("GET", BASE + "/twjCollectList", Toys::collectList);
        seed();
    }

    // ---------------------------------------------------------------- login

    /** POST form {telephone, userType} -> {flag, message}; the code goes to the SMS stand-in. */
    static Object sendCode(Req req) {
        String telephone = req.param("telephone");
        if (telephone == null || !telephone.matches("^1\\d{10}$")) return result(false, "手机号码不正确");
        Accounts.sendCode("toys:" + telephone, telephone);
        return result(true, "验证码已发送");
    }

    /** POST form {telephone, validCode, userType} -> RegistBean {code, flag, token, userID}; a first login makes the user. */
    static Object login(Req req) {
        String telephone = req.param("telephone");
        if (telephone == null || Accounts.codeError("toys:" + telephone, req.param("validCode"), true) != null) {
            JsonObject o = result(false, "验证码错误");
            o.addProperty("code", 1);
            return o;
        }
        String userId = USERS.get(telephone);
        if (userId == null) {
            userId = "twj" + nextUser++;
            USERS.put(telephone, userId);
        }
        JsonObject o = result(true, "登录成功");
        o.addProperty("code", 0);
        o.addProperty("token", StandInServer.issueToken(userId));
        o.addProperty("userID", userId);
        return o;
    }

    /** The user of the headers userID and token (tokens come from the server's one registry), or 401. */
    static String user(Req req) throws ApiError {
        String id = req.header("userID");
        String token = req.header("token");
        if (id == null || token == null) throw new ApiError(401, "AuthFailed");
        String pair = Base64.getEncoder().encodeToString((id + ":" + token).getBytes(StandardCharsets.UTF_8));
        return StandInServer.authenticate("Basic " + pair);
    }

    // ---------------------------------------------------------------- listings

    /** GET ?start&count&proType&longitude&latitude -> {info: [ToyBean.Info]}: listings on sale within RADIUS_M, nearest first. */
    static Object productList(Req req) throws ApiError {
        user(req);
        String type = req.param("proType");
        if (!"twj".equals(type) && !"thb".equals(type)) throw new ApiError(400, "InvalidProType");
        double lng = number(req.param("longitude"), 180);
        double lat = number(req.param("latitude"), 90);
        List<Listing> near = new ArrayList<>();
        Map<Listing, Double> distance = new HashMap<>();
        for (Listing l : LISTINGS.values()) {
            if (!type.equals(l.proType) || !"Y".equals(l.activeFlag)) continue;
            double d = ProtocolContent.distance(lat, lng, l.loc[1], l.loc[0]);
            if (d > RADIUS_M) continue;
            near.add(l);
            distance.put(l, d);
        }
        near.sort(Comparator.comparingDouble((Listing l) -> distance.get(l)).thenComparing(l -> -l.order));
        JsonArray info = new JsonArray();
        for (Listing l : page(req, near)) {
            JsonObject o = full(req, l);
            o.addProperty("distance", Math.round(distance.get(l)));
            info.add(o);
        }
        return info(info);
    }

    /** GET ?ID -> {info: ToyCommentDetailBean.Info}, controlFlag "true" when the user collected it. */
    static Object productInfo(Req req) throws ApiError {
        String me = user(req);
        Listing l = LISTINGS.get(req.param("ID"));
        if (l == null) throw new ApiError(404, "NotFound");
        JsonObject o = full(req, l);
        o.addProperty("controlFlag", String.valueOf(setOf(COLLECTED, me).contains(l._id)));
        o.addProperty("distance", 0);
        JsonObject answer = new JsonObject();
        answer.add("info", o);
        return answer;
    }

    /**
     * POST JSON ToySendBean {ID (edit only), twjInfo, location{longitude, latitude, address}} -> {flag, message, ID}.
     * A new listing is on sale at once; an edited one keeps its state (the app puts it on sale next).
     */
    static Object save(Req req, boolean edit) throws ApiError {
        String me = user(req);
        JsonObject body = req.json;
        JsonObject info = body == null ? null : body.getAsJsonObject("twjInfo");
        JsonObject location = body == null ? null : body.getAsJsonObject("location");
        if (info == null || location == null) throw new ApiError(400, "InvalidBody");
        Listing l;
        if (edit) {
            l = LISTINGS.get(str(body, "ID"));
            if (l == null || !l.userID.equals(me)) return result(false, "此宝贝信息不存在");
        } else {
            l = new Listing();
        }
        String title = str(info, "twjTitle");
        String type = str(info, "proType");
        JsonArray images = info.has("twjImage") && info.get("twjImage").isJsonArray() ? info.getAsJsonArray("twjImage") : new JsonArray();
        if (title.isEmpty()) return result(false, "宝贝标题不能为空");
        if (!type.equals("twj") && !type.equals("thb")) return result(false, "请选择宝贝的分类");
        if (images.size() == 0) return result(false, "请上传图片");
        double lng, lat;
        try {
            lng = number(str(location, "longitude"), 180);
            lat = number(str(location, "latitude"), 90);
        } catch (ApiError e) {
            return result(false, "位置不正确");
        }
        l.proType = type;
        l.twjTitle = title;
        l.twjDesc = str(info, "twjDesc");
        l.twjImage = new ArrayList<>();
        for (JsonElement e : images) l.twjImage.add(e.getAsString());
        l.salePrice = str(info, "salePrice");
        l.origPrice = str(info, "origPrice");
        l.newOldFlag = str(info, "newOldFlag");
        l.telephone = str(info, "telephone");
        l.name = str(info, "name");
        l.photo = str(info, "photo");
        l.address = str(location, "address");
        l.loc = new double[] { lng, lat };
        if (!edit) {
            l.userID = me;
            add(l, new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        }
        JsonObject o = result(true, edit ? "修改成功" : "发布成功");
        o.addProperty("ID", l._id);
        return o;
    }

    /** POST form {ID, controlType "On"|"Off"} -> {flag, message}: the owner puts a listing on sale or takes it down. */
    static Object ownerHandle(Req req) throws ApiError {
        String me = user(req);
        Listing l = LISTINGS.get(req.param("ID"));
        if (l == null || !l.userID.equals(me)) return result(false, "此宝贝信息不存在");
        String type = String.valueOf(req.param("controlType"));
        if (type.equals("On")) l.activeFlag = "Y";
        else if (type.equals("Off")) l.activeFlag = "N";
        else return result(false, "不支持的操作");
        return result(true, type.equals("On") ? "已上架" : "已下架");
    }

    /** POST form {ID, controlType "collect"|"call"} -> {flag, message}: a user collects a listing or calls its owner. */
    static Object customerHandle(Req req) throws ApiError {
        String me = user(req);
        Listing l = LISTINGS.get(req.param("ID"));
        if (l == null) return result(false, "此宝贝信息不存在");
        if (!"Y".equals(l.activeFlag)) return result(false, "该宝贝已下架");
        String type = String.valueOf(req.param("controlType"));
        Map<String, LinkedHashSet<String>> into;
        if (type.equals("collect")) into = COLLECTED;
        else if (type.equals("call")) into = CALLED;
        else return result(false, "不支持的操作");
        Set<String> ids = setOf(into, me);
        ids.remove(l._id);
        ids.add(l._id);
        return result(true, "success");
    }

    /** POST form {ID} -> {flag, message}. */
    static Object cancelCollect(Req req) throws ApiError {
        String me = user(req);
        boolean removed = setOf(COLLECTED, me).remove(req.param("ID"));
        return result(removed, removed ? "已取消收藏" : "没有收藏此宝贝");
    }

    /** GET ?start&count&controlType -> {info: [ToyCommentListBean.Info]}: the user's listings (or only those taken down), newest first. */
    static Object myListings(Req req, boolean offOnly) throws ApiError {
        String me = user(req);
        List<Listing> mine = new ArrayList<>();
        for (Listing l : LISTINGS.values()) {
            if (l.userID.equals(me) && (!offOnly || !"Y".equals(l.activeFlag))) mine.add(l);
        }
        mine.sort(Comparator.comparingLong((Listing l) -> -l.order));
        return rows(req, page(req, mine));
    }

    /** GET ?start&count&controlType -> {info: [ToyBean.Info]}: what the user collected, last collected first. */
    static Object collectList(Req req) throws ApiError {
        JsonArray info = new JsonArray();
        for (Listing l : page(req, listingsOf(COLLECTED, user(req)))) info.add(full(req, l));
        return info(info);
    }

    // ---------------------------------------------------------------- shapes and helpers

    private static JsonObject full(Req req, Listing l) {
        JsonObject o = StandInServer.GSON.toJsonTree(l).getAsJsonObject();
        JsonArray images = new JsonArray();
        for (String u : l.twjImage) images.add(absolute(req, u));
        o.add("twjImage", images);
        o.addProperty("photo", absolute(req, l.photo));
        o.addProperty("mainPage", images.size() == 0 ? "" : images.get(0).getAsString());
        o.addProperty("collectCount", collectCount(l));
        return o;
    }

    private static JsonObject rows(Req req, List<Listing> listings) {
        JsonArray info = new JsonArray();
        for (Listing l : listings) {
            JsonObject o = new JsonObject();
            o.addProperty("_id", l._id);
            o.addProperty("ID", l.ID);
            o.addProperty("twjTitle", l.twjTitle);
            o.addProperty("salePrice", l.salePrice);
            o.addProperty("origPrice", l.origPrice);
            o.addProperty("publishTime", l.publishTime);
            o.addProperty("mainPage", l.twjImage.isEmpty() ? "" : absolute(req, l.twjImage.get(0)));
            o.addProperty("userID", l.userID);
            info.add(o);
        }
        return info(info);
    }

    private static JsonObject info(JsonArray info) {
        JsonObject o = new JsonObject();
        o.add("info", info);
        return o;
    }

    private static JsonObject result(boolean ok, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("flag", ok ? "success" : "fail");
        o.addProperty("message", message);
        return o;
    }

    private static int collectCount(Listing l) {
        int n = 0;
        for (Set<String> ids : COLLECTED.values()) if (ids.contains(l._id)) n++;
        return n;
    }

    private static LinkedHashSet<String> setOf(Map<String, LinkedHashSet<String>> map, String user) {
        return map.computeIfAbsent(user, k -> new LinkedHashSet<>());
    }

    /** The listings of the user's set, last added first. */
    private static List<Listing> listingsOf(Map<String, LinkedHashSet<String>> map, String user) {
        List<Listing> out = new ArrayList<>();
        for (String id : setOf(map, user)) out.add(0, LISTINGS.get(id));
        return out;
    }

    private static <T> List<T> page(Req req, List<T> all) throws ApiError {
        int start = Math.max(0, StandInServer.intParam(req, "start", 0));
        int count = Math.max(1, Math.min(MAX_COUNT, StandInServer.intParam(req, "count", DEFAULT_COUNT)));
        return all.subList(Math.min(start, all.size()), Math.min(start + count, all.size()));
    }

    /** Seeded pictures are server-relative; answers carry them on the host the client used. */
    private static String absolute(Req req, String url) {
        return url == null ? "" : StandInServer.hostUrl(req, url);
    }

    private static double number(String text, double bound) throws ApiError {
        try {
            double v = Double.parseDouble(text);
            if (!Double.isNaN(v) && Math.abs(v) <= bound) return v;
        } catch (RuntimeException ignored) {
            // refused below
        }
        throw new ApiError(400, "InvalidLocation");
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
    }

    private static void add(Listing l, String publishTime) {
        l.order = nextListing++;
        l._id = l.ID = String.format("%024x", l.order);
        l.publishTime = publishTime;
        LISTINGS.put(l._id, l);
    }

    private static void seed() {
        try {
            for (JsonElement e : StandInServer.readJsonData("toys.json").getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                Listing l = StandInServer.GSON.fromJson(o, Listing.class);
                add(l, str(o, "publishTime"));
            }
        } catch (ApiError | RuntimeException e) {
            System.out.println("[toys] no seeded listings: " + e);
        }
    }

    private Toys() {
    }
}
