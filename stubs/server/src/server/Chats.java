// Stand-in for the app's backend: chats (protocol/ChatProtocol): one-to-one and group chats, their members and
// names, entries of text, voice, image and video with the membership events the server writes itself, and the
// chats' unread counts, which /s/home/unread reports through ProtocolCore.chatUnread. State is kept in memory.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import server.Accounts.Account;
import server.StandInServer.ApiError;
import server.StandInServer.Req;

import static server.StandInServer.route;
import static server.StandInServer.longParam;
import static server.StandInServer.data;

final class Chats {

    static final int SINGLE = 0;
    static final int GROUP = 1;

    static final int TEXT = 1;
    static final int VOICE = 2;
    static final int IMAGE = 3;
    static final int VIDEO = 4;
    static final int INVITE = 100;
    static final int KICKED = 101;
    static final int QUIT = 102;
    static final int RENAME = 103;

    static final int MAX_MEMBERS = 100;
    static final int MAX_TEXT = 500;
    static final int MAX_NAME = 30;
    static final int DEFAULT_COUNT = 30;

    static final class EntryRec {
        String id;
        String user;
        int type;
        String content = "";
        String loc = "";
        int len;
        long createAt;
        List<String> extUser;
    }

    static final class ChatRec {
        String id;
        int type;
        String name = "";
        String owner;
        long createAt;
        int v = 1;
        final LinkedHashSet<String> members = new LinkedHashSet<>();
        final List<EntryRec> entries = new ArrayList<>();
        /** Per member: entries up to this time are read. */
        final Map<String, Long> readAt = new HashMap<>();
        /** Per member: entries up to this time were cleared from that member's record. */
        final Map<String, Long> clearedAt = new HashMap<>();
        /** Per member: the chat was taken off that member's list at this time; a newer entry brings it back. */
        final Map<String, Long> hiddenAt = new HashMap<>();
    }

    private static final Map<String, ChatRec> CHATS = new LinkedHashMap<>();
    private static int sequence;
    private static long lastTime;

    static void register() {
        route("GET", "/s/home/chat", Chats::list);
        route("POST", "/s/chat", Chats::create);
        route("GET", "/s/chat/:id", req -> data(chatJson(member(req), req.userId())));
        route("DELETE", "/s/chat/:id", Chats::leave);
        route("GET", "/s/user/:userId/chat", Chats::singleWith);
        route("POST", "/s/chat/:id/user", Chats::addMembers);
        route("DELETE", "/s/chat/:id/user/:userId", Chats::removeMember);
        route("GET", "/s/chat/:id/members", req -> data(strings(member(req).members)));
        route("POST", "/s/chat/:id/name", Chats::rename);
        route("GET", "/s/chat/:id/entry", Chats::entries);
        route("POST", "/s/chat/:id/entry", req -> data(entryJson(send(req, member(req)))));
        route("POST", "/s/user/:userId/entry", Chats::sendToUser);
        route("DELETE", "/s/chat/:id/entry/:entryId", Chats::deleteEntry);
        ProtocolCore.chatUnread = Chats::unread;
    }

    // ---------------------------------------------------------------- chats

    /** GET /s/home/chat?id=A&id=B -> 200 {data:[chat with last_ce]}: the user's chats, or those of them named. */
    static Object list(Req req) {
        List<String> ids = queryValues(req, "id");
        JsonArray out = new JsonArray();
        for (ChatRec c : CHATS.values()) {
            if (!listed(c, req.userId()) || (!ids.isEmpty() && !ids.contains(c.id))) continue;
            out.add(chatJson(c, req.userId()));
        }
        return data(out);
    }

    /**
     * POST /s/chat  form {id: JSON array of user ids} -> 200 {data:[chat]}: a group of the caller and them.
     * 400 TooFewMembers / TooManyMembers, 404 NoSuchUser.
     */
    static Object create(Req req) throws ApiError {
        Account me = Accounts.me(req);
        List<String> ids = idArray(req.param("id"));
        ChatRec c = new ChatRec();
        c.members.add(me.id);
        for (String id : ids) {
            if (ProtocolCore.findUser(id) == null) throw new ApiError(404, "NoSuchUser");
            c.members.add(id);
        }
        if (c.members.size() < 3) throw new ApiError(400, "TooFewMembers");
        if (c.members.size() > MAX_MEMBERS) throw new ApiError(400, "TooManyMembers");
        c.id = "c" + (++sequence);
        c.type = GROUP;
        c.owner = me.id;
        c.createAt = now();
        for (String m : c.members) c.readAt.put(m, c.createAt);
        CHATS.put(c.id, c);
        List<String> invited = new ArrayList<>(c.members);
        invited.remove(me.id);
        event(c, me.id, INVITE, "", invited);
        JsonArray arr = new JsonArray();
        arr.add(chatJson(c, me.id));
        return data(arr);
    }

    /** GET /s/user/:userId/chat -> 200 {data: chat}: the caller's one-to-one chat with the user; 404 NoSuchChat. */
    static Object singleWith(Req req) throws ApiError {
        ChatRec c = single(req.userId(), req.pathParam("userId"));
        if (c == null) throw new ApiError(404, "NoSuchChat");
        return data(chatJson(c, req.userId()));
    }

    /**
     * DELETE /s/chat/:id -> 200 {}: a group is quit (its owner hands it to the next member); a one-to-one chat
     * is cleared from the caller's record and list until the next entry. 403 NotChatMember.
     */
    static Object leave(Req req) throws ApiError {
        ChatRec c = member(req);
        String me = req.userId();
        if (c.type == SINGLE) {
            long t = now();
            c.clearedAt.put(me, t);
            c.hiddenAt.put(me, t);
            return new JsonObject();
        }
        event(c, me, QUIT, "", null);
        c.members.remove(me);
        if (c.members.isEmpty()) {
            CHATS.remove(c.id);
        } else if (me.equals(c.owner)) {
            c.owner = c.members.iterator().next();
        }
        return new JsonObject();
    }

    /** POST /s/chat/:id/user  form {userId: JSON array} -> 200 {data: chat}; 400 TooManyMembers, 404 NoSuchUser. */
    static Object addMembers(Req req) throws ApiError {
        ChatRec c = member(req);
        if (c.type != GROUP) throw new ApiError(400, "NotGroupChat");
        List<String> added = new ArrayList<>();
        for (String id : idArray(req.param("userId"))) {
            if (ProtocolCore.findUser(id) == null) throw new ApiError(404, "NoSuchUser");
            if (!c.members.contains(id) && !added.contains(id)) added.add(id);
        }
        if (c.members.size() + added.size() > MAX_MEMBERS) throw new ApiError(400, "TooManyMembers");
        if (!added.isEmpty()) {
            long t = now();
            for (String id : added) {
                c.members.add(id);
                c.readAt.put(id, t);
                c.clearedAt.put(id, t);
            }
            event(c, req.userId(), INVITE, "", added);
        }
        return data(chatJson(c, req.userId()));
    }

    /**
     * DELETE /s/chat/:id/user/:userId -> 200 {data: chat}: the owner removes a member (removing oneself is
     * quitting). 403 NotChatOwner, 404 NotChatMember.
     */
    static Object removeMember(Req req) throws ApiError {
        ChatRec c = member(req);
        String me = req.userId();
        String other = req.pathParam("userId");
        if (other.equals(me)) {
            leave(req);
            return data(chatJson(c, me));
        }
        if (!me.equals(c.owner)) throw new ApiError(403, "NotChatOwner");
        if (!c.members.contains(other)) throw new ApiError(404, "NotChatMember");
        List<String> kicked = new ArrayList<>();
        kicked.add(other);
        event(c, me, KICKED, "", kicked);
        c.members.remove(other);
        return data(chatJson(c, me));
    }

    /** POST /s/chat/:id/name  form {name} -> 200 {data: chat}; "" goes back to the members' names. 400 InvalidName. */
    static Object rename(Req req) throws ApiError {
        ChatRec c = member(req);
        if (c.type != GROUP) throw new ApiError(400, "NotGroupChat");
        String name = req.params.get("name");
        name = name == null ? "" : name.trim();
        if (name.length() > MAX_NAME) throw new ApiError(400, "InvalidName");
        c.name = name;
        event(c, req.userId(), RENAME, name, null);
        return data(chatJson(c, req.userId()));
    }

    // ---------------------------------------------------------------- entries

    /**
     * GET /s/chat/:id/entry?since=&until=&count= -> 200 {data:[entry] oldest first}: with since the entries from
     * since on (since included), with until the newest count before it, else the newest count. Asking for the
     * newest ones counts as reading the chat.
     */
    static Object entries(Req req) throws ApiError {
        ChatRec c = member(req);
        String me = req.userId();
        long since = longParam(req, "since", -1);
        long until = longParam(req, "until", -1);
        int count = (int) Math.max(1, Math.min(100, longParam(req, "count", DEFAULT_COUNT)));
        List<EntryRec> visible = new ArrayList<>();
        long cleared = c.clearedAt.getOrDefault(me, 0L);
        for (EntryRec e : c.entries) if (e.createAt > cleared) visible.add(e);
        List<EntryRec> page;
        if (until >= 0) {
            List<EntryRec> older = new ArrayList<>();
            for (EntryRec e : visible) if (e.createAt < until) older.add(e);
            page = older.subList(Math.max(0, older.size() - count), older.size());
        } else if (since >= 0) {
            List<EntryRec> newer = new ArrayList<>();
            for (EntryRec e : visible) if (e.createAt >= since && newer.size() < count) newer.add(e);
            page = newer;
        } else {
            page = visible.subList(Math.max(0, visible.size() - count), visible.size());
        }
        if (until < 0) c.readAt.put(me, now());
        JsonArray out = new JsonArray();
        for (EntryRec e : page) out.add(entryJson(e));
        return data(out);
    }

    /**
     * POST /s/user/:userId/entry  form {type, content, attachment, loc, chatId} -> 200 {data: entry with chat}:
     * writes into the one-to-one chat with the user, which is made on the first entry. 404 NoSuchUser.
     */
    static Object sendToUser(Req req) throws ApiError {
        Account me = Accounts.me(req);
        String other = req.pathParam("userId");
        if (other.equals(me.id)) throw new ApiError(400, "InvalidUser");
        if (ProtocolCore.findUser(other) == null) throw new ApiError(404, "NoSuchUser");
        ChatRec c = single(me.id, other);
        if (c == null) {
            c = new ChatRec();
            c.id = "c" + (++sequence);
            c.type = SINGLE;
            c.owner = me.id;
            c.createAt = now();
            c.members.add(me.id);
            c.members.add(other);
            CHATS.put(c.id, c);
        }
        EntryRec e = send(req, c);
        JsonObject o = entryJson(e);
        o.add("chat", chatJson(c, me.id));
        return data(o);
    }

    /** The entry of the form: text (1, content up to 500), or voice/image/video (2-4) with the uploaded attachment. */
    private static EntryRec send(Req req, ChatRec c) throws ApiError {
        int type = (int) longParam(req, "type", TEXT);
        EntryRec e = new EntryRec();
        e.type = type;
        e.loc = nz(req.param("loc"));
        if (type == TEXT) {
            String text = req.params.get("content");
            if (text == null || text.trim().isEmpty()) throw new ApiError(400, "EmptyContent");
            if (text.length() > MAX_TEXT) throw new ApiError(400, "ContentTooLong");
            e.content = text;
        } else if (type == VOICE || type == IMAGE || type == VIDEO) {
            JsonObject att;
            try {
                JsonElement el = JsonParser.parseString(nz(req.param("attachment")));
                att = el.isJsonObject() ? el.getAsJsonObject() : null;
            } catch (RuntimeException ex) {
                att = null;
            }
            if (att == null || Accounts.str(att, "url").isEmpty()) throw new ApiError(400, "MissingAttachment");
            e.content = Accounts.str(att, "url");
            // A voice's upload carries its length in seconds as the width.
            if (type == VOICE && att.get("width") != null) e.len = Math.max(0, att.get("width").getAsInt());
        } else {
            throw new ApiError(400, "InvalidType");
        }
        add(c, req.userId(), e);
        // The other members hear of it by a push (PushNotification TYPE_CHATS).
        String alert = Accounts.str(Accounts.byId(req.userId()).profile, "firstName") + "："
                + (type == TEXT ? e.content : type == VOICE ? "[语音]" : type == IMAGE ? "[图片]" : "[视频]");
        for (String m : c.members) if (!m.equals(req.userId())) Push.notify(m, "chat", alert, "t", 10, "chatId", c.id);
        return e;
    }

    /** DELETE /s/chat/:id/entry/:entryId -> 200 {}; 403 NotOwnEntry, 404 NoSuchEntry. */
    static Object deleteEntry(Req req) throws ApiError {
        ChatRec c = member(req);
        EntryRec found = null;
        for (EntryRec e : c.entries) if (e.id.equals(req.pathParam("entryId"))) found = e;
        if (found == null) throw new ApiError(404, "NoSuchEntry");
        if (!found.user.equals(req.userId())) throw new ApiError(403, "NotOwnEntry");
        c.entries.remove(found);
        c.v++;
        return new JsonObject();
    }

    /** The caller's chats: [{id, v, count}], count being the entries of others not yet read. */
    static JsonArray unread(String userId) {
        JsonArray out = new JsonArray();
        for (ChatRec c : CHATS.values()) {
            if (!listed(c, userId)) continue;
            long read = Math.max(c.readAt.getOrDefault(userId, 0L), c.clearedAt.getOrDefault(userId, 0L));
            int count = 0;
            for (EntryRec e : c.entries) if (e.createAt > read && !e.user.equals(userId)) count++;
            JsonObject o = new JsonObject();
            o.addProperty("id", c.id);
            o.addProperty("v", c.v);
            o.addProperty("count", count);
            out.add(o);
        }
        return out;
    }

    // ---------------------------------------------------------------- helpers

    private static void add(ChatRec c, String userId, EntryRec e) {
        e.id = "ce" + (++sequence);
        e.user = userId;
        e.createAt = now();
        c.entries.add(e);
        c.readAt.put(userId, e.createAt);
        c.v++;
    }

    private static void event(ChatRec c, String userId, int type, String content, List<String> extUser) {
        EntryRec e = new EntryRec();
        e.type = type;
        e.content = content;
        e.extUser = extUser;
        add(c, userId, e);
    }

    /** The chat of the path, of which the caller must be a member: 404 NoSuchChat, 403 NotChatMember. */
    private static ChatRec member(Req req) throws ApiError {
        ChatRec c = CHATS.get(req.pathParam("id"));
        if (c == null) throw new ApiError(404, "NoSuchChat");
        if (!c.members.contains(req.userId())) throw new ApiError(403, "NotChatMember");
        return c;
    }

    private static ChatRec single(String a, String b) {
        for (ChatRec c : CHATS.values()) {
            if (c.type == SINGLE && c.members.contains(a) && c.members.contains(b)) return c;
        }
        return null;
    }

    /** On the user's list: a member, unless the user took it off and nothing was written since. */
    private static boolean listed(ChatRec c, String userId) {
        if (!c.members.contains(userId)) return false;
        Long hidden = c.hiddenAt.get(userId);
        if (hidden == null) return true;
        return !c.entries.isEmpty() && c.entries.get(c.entries.size() - 1).createAt > hidden;
    }

    static JsonObject chatJson(ChatRec c, String userId) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("v", c.v);
        o.addProperty("createAt", c.createAt);
        o.addProperty("type", c.type);
        o.addProperty("name", c.name);
        o.addProperty("icon", "");
        o.addProperty("owner", c.owner);
        o.add("members", strings(c.members));
        long cleared = c.clearedAt.getOrDefault(userId, 0L);
        if (!c.entries.isEmpty()) {
            EntryRec last = c.entries.get(c.entries.size() - 1);
            if (last.createAt > cleared) o.add("last_ce", entryJson(last));
        }
        return o;
    }

    static JsonObject entryJson(EntryRec e) {
        JsonObject o = new JsonObject();
        o.addProperty("id", e.id);
        o.addProperty("createAt", e.createAt);
        o.addProperty("type", e.type);
        o.addProperty("content", e.content);
        o.addProperty("loc", e.loc);
        o.addProperty("len", e.len);
        o.addProperty("user", e.user);
        if (e.extUser != null) o.add("extUser", strings(e.extUser));
        return o;
    }

    /** A JSON array of ids as the app sends lists; 400 InvalidParameter otherwise. */
    private static List<String> idArray(String text) throws ApiError {
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        try {
            for (JsonElement el : JsonParser.parseString(text).getAsJsonArray()) {
                String id = el.getAsString().trim();
                if (!id.isEmpty()) out.add(id);
            }
        } catch (RuntimeException e) {
            throw new ApiError(400, "InvalidParameter");
        }
        return out;
    }

    private static List<String> queryValues(Req req, String key) {
        List<String> out = new ArrayList<>();
        String raw = req.exchange.getRequestURI().getRawQuery();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                out.add(java.net.URLDecoder.decode(pair.substring(eq + 1), java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static JsonArray strings(Iterable<String> values) {
        JsonArray arr = new JsonArray();
        for (String s : values) arr.add(s);
        return arr;
    }



    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /** The time in ms, never the same twice: the app asks for entries since a time, that one included. */
    private static long now() {
        long t = System.currentTimeMillis();
        if (t <= lastTime) t = lastTime + 1;
        lastTime = t;
        return t;
    }

    private Chats() {
    }
}
