// Stand-in for the app's backend: push bindings (POST /s/push/signin, DELETE /push/signout, sent by the
// app's PushSigninProtocol) and the push cloud's part: messages queued per channel, which the Baidu push
// stand-in in the app long-polls (GET /push/messages). POST /push/send queues a message for a user's
// bound channel, as the server does when it notifies someone; send() does the same from server code.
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
        // POST /push/send {u, msg} -> 200 {channelId}, or 404 {"error":"NotBound"}
        route("POST", "/push/send", Push::sendRequest);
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

    private static Object sendRequest(Req req) throws ApiError {
        String user = req.param("u");
        String msg = req.param("msg");
        if (user == null || msg == null) throw new ApiError(400, "ParamsError");
        String channelId = send(user, msg);
        if (channelId == null) throw new ApiError(404, "NotBound");
        JsonObject o = new JsonObject();
        o.addProperty("channelId", channelId);
        return o;
    }

    /** Queues the message for the user's channel; returns the channel, or null when the user has none. Call under LOCK. */
    static String send(String userId, String msg) {
        Binding b = BINDINGS.get(userId);
        if (b == null) return null;
        QUEUES.computeIfAbsent(b.channelId, k -> new ArrayList<>()).add(msg);
        System.out.println("[push] to user " + userId + " channel " + b.channelId + ": " + msg);
        StandInServer.LOCK.notifyAll();
        return b.channelId;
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
