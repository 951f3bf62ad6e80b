// Stand-in for the app's backend: push bindings (POST /s/push/signin, DELETE /push/signout, sent by the
// app's PushSigninProtocol) and the push cloud's part: messages queued per channel, which the Baidu push
// stand-in in the app long-polls (GET /push/messages). notify() queues a notice for a user's bound
// channel when the server records something that concerns them (a comment, a like, a check-in, ...).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.StandInServer.ApiError;
import server.StandInServer.Req;

import static server.StandInServer.route;

final class Push {

    /** How long GET /push/messages waits for a message before answering an empty list. */
    private static final long POLL_WAIT_MS = 20000;

    private static final class Binding {
        String channelId;
        String bdUserId;
        String tags = "[]";
    }

    /** App user id -> the channel bound to that user. */
    private static final Map<String, Binding> BINDINGS = new HashMap<>();
    /** Channel id -> messages not yet fetched. */
    private static final Map<String, List<String>> QUEUES = new HashMap<>();

    static void register() {
        // POST /s/push/signin {type:"baidu", channelId, userId, tag?: JSON array text} -> 200 {}
        route("POST", "/s/push/signin", Push::signIn);
        // DELETE /push/signout?type=baidu&channelId&userId&u (no auth) -> 200 {}
        route("DELETE", "/push/signout", Push::signOut);
        // GET /push/messages?channelId -> 200 {messages: [text, ...]}, after a message came or POLL_WAIT_MS
        route("GET", "/push/messages", Push::messages);
    }

    private static Object signIn(Req req) throws ApiError {
        String channelId = req.param("channelId");
        String bdUserId = req.param("userId");
        if (channelId == null || bdUserId == null) throw new ApiError(400, "ParamsError");
        Binding b = BINDINGS.get(req.userId());
        if (b == null || !b.channelId.equals(channelId)) {
            b = new Binding();
            BINDINGS.put(req.userId(), b);
        }
        b.channelId = channelId;
        b.bdUserId = bdUserId;
        if (req.param("tag") != null) b.tags = req.param("tag");
        System.out.println("[push] user " + req.userId() + " bound to channel " + channelId + " tags " + b.tags);
        return new JsonObject();
    }

    private static Object signOut(Req req) {
        String user = req.param("u");
        Binding b = user == null ? null : BINDINGS.get(user);
        if (b != null && b.channelId.equals(req.param("channelId"))) {
            BINDINGS.remove(user);
            System.out.println("[push] user " + user + " unbound from channel " + b.channelId);
        }
        return new JsonObject();
    }

    /**
     * Queues a notice for the user in the shape the app's PushNotification.fromJSON reads:
     * {"aps": {"notify": true, "alert", "payload": {"u": the user, then the given name, value pairs:
     * "t" (its TYPE_*), "noteId", "userId", "chatId", "topicId", "medal" and "tg", "check", ...}}}.
     * A user without a bound channel is not told, nor one whose profile's notification setting for
     * the kind (friendRequest, note, noteWithMe, comment, emotion, chat, fromYuanToJia) has push off
     * (0 or 1; 2 and 3 have it on). Call under LOCK.
     */
    static void notify(String userId, String kind, String alert, Object... payload) {
        if (!BINDINGS.containsKey(userId) || Accounts.byId(userId).profile.getAsJsonObject("notification").get(kind).getAsInt() < 2) return;
        JsonObject p = new JsonObject();
        p.addProperty("u", userId);
        for (int i = 0; i + 1 < payload.length; i += 2) p.add((String) payload[i], StandInServer.GSON.toJsonTree(payload[i + 1]));
        JsonObject aps = new JsonObject();
        aps.addProperty("notify", true);
        aps.addProperty("alert", alert);
        aps.add("payload", p);
        JsonObject msg = new JsonObject();
        msg.add("aps", aps);
        send(userId, msg.toString());
    }

    /** Queues the message for the user's channel, when the user has one. Call under LOCK. */
    private static void send(String userId, String msg) {
        Binding b = BINDINGS.get(userId);
        if (b == null) return;
        QUEUES.computeIfAbsent(b.channelId, k -> new ArrayList<>()).add(msg);
        System.out.println("[push] to user " + userId + " channel " + b.channelId + ": " + msg);
        StandInServer.LOCK.notifyAll();
    }

    /** Runs under LOCK; waiting releases it, so sends go on meanwhile. */
    private static Object messages(Req req) throws Exception {
        String channelId = req.param("channelId");
        if (channelId == null) throw new ApiError(400, "ParamsError");
        long end = System.currentTimeMillis() + POLL_WAIT_MS;
        List<String> queue;
        while ((queue = QUEUES.get(channelId)) == null || queue.isEmpty()) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) break;
            StandInServer.LOCK.wait(left);
        }
        JsonArray out = new JsonArray();
        if (queue != null) {
            for (String m : queue) out.add(m);
            queue.clear();
        }
        JsonObject o = new JsonObject();
        o.add("messages", out);
        return o;
    }

    private Push() {
    }
}
