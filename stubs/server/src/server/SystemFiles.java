// Stand-in for the app's backend: the timeline pages the app's NotesUpdater asks for
// (GET /s/notes/timeline). Which notes a timeline holds is answered by the notes part of the
// server through SystemFiles.timelines; this file pages them and shapes the answer.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import server.StandInServer.ApiError;
import server.StandInServer.Req;

import static server.StandInServer.route;
import static server.StandInServer.intParam;
import static server.StandInServer.longParam;

public final class SystemFiles {

    /** Note.NotesFromFavorite: favorites keep their own order and are paged by offset. */
    static final int FROM_FAVORITE = 12;
    static final int DEFAULT_COUNT = 20;
    static final int MAX_COUNT = 100;

    /**
     * The notes one timeline holds for a viewer, each in the shape JSONProtocol.parseNote reads
     * (id, sender, type, createAt, ...). from is the app's Note.NotesFrom* value (0 home, 1 my
     * timeline, 2 my private notes, 3 a user's notes, 5-9 and 13 a user's notes of one entry,
     * 12 favorites); userId is the user of the per-user timelines.
     */
    public interface TimelineSource {
        List<JsonObject> notes(String viewerId, int from, String userId) throws ApiError;
    }

    /** Set by the part of the server that keeps the notes; until then every timeline is empty. */
    public static TimelineSource timelines = new TimelineSource() {
        @Override
        public List<JsonObject> notes(String viewerId, int from, String userId) {
            return Collections.emptyList();
        }
    };

    public static void register() {
        route("GET", "/s/notes/timeline", SystemFiles::timeline);
    }

    /**
     * Params: from, userId, count (default 20), and until (ms: only notes created before it) or,
     * for favorites, offset. Answer: {"data": {"notes": [...], "hasMore": 0|1}}, newest first.
     */
    static Object timeline(Req req) throws ApiError {
        int from = intParam(req, "from", -1);
        if (from < 0) throw new ApiError(400, "MissingFrom");
        String userId = req.param("userId");
        int count = Math.max(1, Math.min(MAX_COUNT, intParam(req, "count", DEFAULT_COUNT)));
        long until = longParam(req, "until", 0);
        int offset = Math.max(0, intParam(req, "offset", 0));

        List<JsonObject> all = new ArrayList<>(timelines.notes(req.userId(), from, userId));
        List<JsonObject> candidates = new ArrayList<>();
        if (from == FROM_FAVORITE) {
            candidates.addAll(all.subList(Math.min(offset, all.size()), all.size()));
        } else {
            for (JsonObject n : all) {
                if (until <= 0 || createAt(n) < until) candidates.add(n);
            }
            candidates.sort(Comparator.comparingLong(SystemFiles::createAt).reversed());
        }

        JsonArray notes = new JsonArray();
        for (int i = 0; i < candidates.size() && i < count; i++) notes.add(candidates.get(i));
        JsonObject data = new JsonObject();
        data.add("notes", notes);
        data.addProperty("hasMore", candidates.size() > count ? 1 : 0);
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        return answer;
    }

    static long createAt(JsonObject note) {
        JsonElement e = note.get("createAt");
        try {
            return e == null || e.isJsonNull() ? 0L : e.getAsLong();
        } catch (RuntimeException ex) {
            return 0L;
        }
    }


}
