// Stand-in for the app's backend: notes and what hangs on them (publishing with photos, voice or
// video, seen marks, likes, favorites, comments, meeting and survey replies, visitors; the timeline
// pages are served by SystemFiles from timelineNotes), forums with their topics and topic comments
// (their unread counts go out through ProtocolCore), medals, the activity list, and icon/cover
// photos. What the app only reads is seeded from data/protocolcontent: articles, family games, the
// medal catalog, the forums with their first topics, places and the assistant's notes. Uploaded
// files (also ProtocolCore's) and the seeded pictures and audio are served under /files/pc/; the
// app gets them as server-relative "files/pc/..." urls.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.ToLongFunction;

import server.Accounts.Account;
import server.StandInServer.ApiError;
import server.StandInServer.Req;

import static server.StandInServer.route;
import static server.StandInServer.intParam;
import static server.StandInServer.longParam;
import static server.StandInServer.parseLong;
import static server.StandInServer.data;

public final class ProtocolContent {

    /** Url prefix of every file this class serves; the app resolves it against its server address. */
    static final String FILES_PREFIX = "files/pc/";
    private static final String SEED_DIR = "protocolcontent/";
    /** The editors' account: owner and first author of the seeded forums. */
    static final String EDITOR_ID = "900001";
    /** Seeded picture shown for a video that came without one. */
    private static final String VIDEO_PICTURE = "video.png";

    /** Comments sent along with a note; older ones are paged with GET /s/note/:id/comments. */
    private static final int NOTE_COMMENTS_EMBEDDED = 10;
    /** Comments sent along with a topic, as many as the topic screen asks for at a time. */
    private static final int TOPIC_COMMENTS_EMBEDDED = 3;
    private static final int DEFAULT_PAGE = 20;
    private static final int MAX_PAGE = 100;

    // Note types and entries the server treats specially (entity/Note.java).
    private static final int TYPE_TEXT = 1;
    private static final int TYPE_PHOTO = 2;
    private static final int TYPE_VIDEO = 10;
    private static final int TYPE_VOICE = 17;
    private static final int ENTRY_MEETING = 13;
    private static final int ENTRY_SURVEY = 14;

    // Activity types (ActivityActivity): what the entry opens on the phone.
    private static final int ACT_COMMENT = 1;
    private static final int ACT_LIKE = 2;
    private static final int ACT_MEDAL = 9;
    private static final int ACT_MEETING = 13;
    private static final int ACT_SURVEY = 14;
    private static final int ACT_TOPIC_COMMENT = 23;

    // User.WHO_MASTER and WHO_ADMIN manage the whole school: every forum, note and comment.
    private static final int WHO_MASTER = 11;
    private static final int WHO_ADMIN = 12;

    // ---------------------------------------------------------------- state

    static final class CommentRec {
        String userId;
        String replyUserId = "";
        String text = "";
        String loc = "";
        int len;
        int type;
        long createAt;
    }

    static final class NoteRec {
        String id;
        String sender;
        int type;
        int entry;
        long createAt;
        long userTime;
        String text = "";
        int len;
        boolean secret;
        boolean cmtDisabled;
        JsonArray images;
        JsonArray with = new JsonArray();
        List<String> about = new ArrayList<>();
        String atName;
        double longitude;
        double latitude;
        int v = 1;
        final LinkedHashMap<String, Integer> emotions = new LinkedHashMap<>();
        final LinkedHashSet<String> visits = new LinkedHashSet<>();
        final List<CommentRec> comments = new ArrayList<>();
        final Map<String, Long> favoritedAt = new HashMap<>();
        long eventTime;
        boolean eventCancelled;
        final List<String> accepters = new ArrayList<>();
        final List<String> rejecters = new ArrayList<>();
        final List<String> unreplied = new ArrayList<>();
        JsonArray options;
        JsonArray questions;
        String surveyClassId = "";
        final LinkedHashMap<String, Integer> answers = new LinkedHashMap<>();
    }

    static final class ForumRec {
        String id;
        String name;
        String desc;
        String icon;
        String owner;
        long createAt;
        int v = 1;
        final LinkedHashSet<String> members = new LinkedHashSet<>();
        final Set<String> removed = new HashSet<>();
    }

    static final class TopicRec {
        String id;
        String forumId;
        String user;
        String title;
        String text;
        long createAt;
        int type;
        int v = 1;
        final List<TopicCommentRec> comments = new ArrayList<>();
    }

    static final class TopicCommentRec {
        String user;
        String replyUserId = "";
        String text;
        long createAt;
        int type;
    }

    static final class MedalingRec {
        String id;
        String medalId;
        int star;
        String userId;
        String classId;
        String desc;
        String senderId;
        String senderName;
        long createAt;
    }

    static final class ActivityRec {
        String id;
        String userId;
        int type;
        String category;
        String sender;
        String targetId = "";
        String topicId = "";
        String text = "";
        long createAt;
        boolean read;
        JsonArray medals;
        JsonObject healthCheck;
    }

    static final class PhotoRec {
        String id;
        String owner;
        String albumId;
        String url;
        long createAt;
        long lastModified;
    }

    static final class StoredFile {
        byte[] data;
        String type;
        /** For a video: the picture shown for it, served as <url>/i. */
        StoredFile thumb;

        StoredFile(byte[] data, String type) {
            this.data = data;
            this.type = type;
        }
    }

    static final Map<String, NoteRec> NOTES = new LinkedHashMap<>();
    static final Map<String, ForumRec> FORUMS = new LinkedHashMap<>();
    static final Map<String, TopicRec> TOPICS = new LinkedHashMap<>();
    static final List<MedalingRec> MEDALINGS = new ArrayList<>();
    static final List<ActivityRec> ACTIVITIES = new ArrayList<>();
    static final Map<String, PhotoRec> PHOTOS = new LinkedHashMap<>();
    static final Map<String, StoredFile> FILES = new HashMap<>();
    /** When each user last opened each forum's topic list: "forumId/userId" -> ms. */
    static final Map<String, Long> FORUM_SEEN = new HashMap<>();
    /** Listening reports per article, added to the seeded visit count. */
    static final Map<String, Integer> ARTICLE_VISITS = new HashMap<>();

    private static JsonObject articleSeed;
    private static JsonObject gameSeed;
    private static JsonArray medalSeed;
    private static JsonArray poiSeed;
    private static boolean forumsSeeded;
    private static int sequence;
    private static long lastTime;

    static void register() {
        ensureEditorAccount();
        seedAssistantNotes();
        // GET /s/notes/timeline (SystemFiles) pages what timelineNotes holds; GET /s/home/unread
        // (ProtocolCore) reports forumUnread.
        SystemFiles.timelines = ProtocolContent::timelineNotes;
        ProtocolCore.forumUnread = ProtocolContent::forumUnread;

        route("POST", "/s/note", ProtocolContent::createNote);
        route("DELETE", "/s/note/:id", ProtocolContent::deleteNote);
        route("GET", "/s/notes/batch", ProtocolContent::notesBatch);
        route("POST", "/s/notes/see", ProtocolContent::seeNotes);
        route("POST", "/s/note/:id/comment", ProtocolContent::addComment);
        route("DELETE", "/s/note/:id/comment/:createAt", ProtocolContent::deleteComment);
        route("GET", "/s/note/:id/comments", ProtocolContent::listComments);
        route("PUT", "/s/note/:id/emotion", req -> setEmotion(req, true));
        route("DELETE", "/s/note/:id/emotion", req -> setEmotion(req, false));
        route("PUT", "/s/note/:id/favorite", req -> setFavorite(req, true));
        route("DELETE", "/s/note/:id/favorite", req -> setFavorite(req, false));
        route("POST", "/s/note/:id/event/accept", req -> replyMeeting(req, true));
        route("POST", "/s/note/:id/event/reject", req -> replyMeeting(req, false));
        route("POST", "/s/note/:id/survey", ProtocolContent::answerSurvey);
        route("GET", "/s/note/:id/visits/ex", ProtocolContent::listVisits);
        route("GET", "/s/note/:id/emotions", ProtocolContent::listEmotions);

        route("GET", "/s/forums", ProtocolContent::listForums);
        route("PUT", "/s/forum/:id", ProtocolContent::updateForum);
        route("GET", "/s/forum/:id/members", ProtocolContent::listMembers);
        route("DELETE", "/s/forum/:id/member/:userId", ProtocolContent::removeMember);
        route("GET", "/s/forum/:id/topics", ProtocolContent::listTopics);
        route("GET", "/s/topics/batch", ProtocolContent::topicsBatch);
        route("GET", "/s/topic/:id/comments", ProtocolContent::listTopicComments);
        route("POST", "/s/topic/:id/comment", ProtocolContent::addTopicComment);
        route("DELETE", "/s/topic/:id/comment", ProtocolContent::deleteTopicComment);
        route("DELETE", "/s/topic/:id", ProtocolContent::deleteTopic);

        route("GET", "/s/class/:classId/medals", ProtocolContent::classMedals);
        route("GET", "/s/user/:userId/medals", ProtocolContent::userMedals);
        route("POST", "/s/user/:userId/medalings", ProtocolContent::issueMedals);
        route("GET", "/s/user/:userId/medal/:medalId/medalings", ProtocolContent::userMedalings);
        route("GET", "/s/class/:classId/medal/:medalId/medalings", ProtocolContent::classMedalings);

        route("GET", "/s/me/activities", ProtocolContent::listActivities);

        route("GET", "/s/me/photos/:action", ProtocolContent::listActionPhotos);
        route("PUT", "/s/me/photos/:action/:photoId", ProtocolContent::usePhoto);
        route("DELETE", "/s/me/photos/:action/:photoId", ProtocolContent::deletePhoto);
        route("GET", "/s/album/:albumId/photos", ProtocolContent::albumPhotos);

        route("GET", "/s/article/categories", req -> data(articleSeed().getAsJsonArray("categories")));
        route("GET", "/s/articles", ProtocolContent::listArticles);
        route("POST", "/s/article/:id/visit", ProtocolContent::visitArticle);
        route("GET", "/s/game/categories", req -> data(gameSeed().getAsJsonArray("categories")));
        route("GET", "/s/games", ProtocolContent::listGames);
        route("GET", "/s/poi", ProtocolContent::searchPois);

        route("GET", "/files/pc/:name", req -> serveFile(req, null));
        route("GET", "/files/pc/:name/:size", req -> serveFile(req, req.pathParam("size")));
        route("GET", "/files/pc/:name/:size/:size2", req -> serveFile(req, req.pathParam("size")));
    }

    // ---------------------------------------------------------------- notes

    /**
     * POST /s/note  form or multipart {type, entry, text, len (s), secret, userTime (ms), about
     * (JSON ids), with (JSON ids), atName, longitude, latitude, images (JSON [{width,height}]),
     * cmtDisabled; meetings and surveys also eventTime, participants (JSON kid ids), options,
     * questions} with files image0.. (photo note), video + thumb (video note), voice (voice note)
     * -> 200 {data: note}. The note keeps the userTime it was sent with, which the app matches
     * against its draft.
     */
    static Object createNote(Req req) throws ApiError {
        Account me = Accounts.me(req);
        int type = intParam(req, "type", TYPE_TEXT);
        NoteRec n = new NoteRec();
        n.id = nextId("n");
        n.sender = me.id;
        n.type = type;
        n.entry = intParam(req, "entry", 4);
        n.createAt = now();
        n.userTime = longParam(req, "userTime", n.createAt);
        n.text = nz(req.params.get("text"));
        n.len = intParam(req, "len", 0);
        n.secret = boolParam(req, "secret");
        n.cmtDisabled = boolParam(req, "cmtDisabled");
        n.about = listParam(req, "about");
        for (String w : listParam(req, "with")) {
            JsonObject o = new JsonObject();
            // A picked user is sent by id; anything else is a name typed by hand.
            o.addProperty(Accounts.byId(w) != null ? "userId" : "name", w);
            n.with.add(o);
        }
        String atName = req.param("atName");
        if (atName != null) {
            n.atName = atName;
            n.longitude = doubleParam(req, "longitude");
            n.latitude = doubleParam(req, "latitude");
        }
        JsonArray sizes = jsonArrayParam(req, "images");
        switch (type) {
            case TYPE_TEXT:
                if (n.text.trim().isEmpty()) throw new ApiError(400, "EmptyText");
                break;
            case TYPE_PHOTO: {
                JsonArray images = new JsonArray();
                for (int i = 0; req.files.containsKey("image" + i); i++) {
                    byte[] bytes = req.files.get("image" + i);
                    images.add(image(storeFile(bytes, imageExtension(bytes), null), sizes, i));
                }
                if (images.size() == 0) throw new ApiError(400, "MissingImage");
                n.images = images;
                break;
            }
            case TYPE_VIDEO: {
                byte[] video = req.files.get("video");
                if (video == null) throw new ApiError(400, "MissingVideo");
                String url = storeFile(video, ".mp4", req.files.get("thumb"));
                JsonArray images = new JsonArray();
                images.add(image(url, sizes, 0));
                n.images = images;
                break;
            }
            case TYPE_VOICE: {
                byte[] voice = req.files.get("voice");
                if (voice == null) throw new ApiError(400, "MissingVoice");
                if (n.len <= 0) throw new ApiError(400, "InvalidLength");
                // A voice note's text is the recording's url, as the app plays it.
                n.text = storeFile(voice, ".amr", null);
                break;
            }
            default:
                break;
        }
        if (n.entry == ENTRY_MEETING || n.entry == ENTRY_SURVEY) {
            n.eventTime = longParam(req, "eventTime", 0);
            n.unreplied.addAll(listParam(req, "participants"));
            if (n.entry == ENTRY_SURVEY) {
                n.options = jsonArrayParam(req, "options");
                n.questions = jsonArrayParam(req, "questions");
                n.surveyClassId = profileString(me.id, "clsUserId");
            }
        }
        NOTES.put(n.id, n);
        // The sender's friends, and the users the note is with, hear of it by a note push.
        String by = Accounts.str(me.profile, "firstName");
        for (String f : ProtocolCore.friendsOf(me.id)) if (!n.secret && !isWith(n, f)) Push.notify(f, "note", by + "发布了新记录", "t", 1, "noteId", n.id);
        for (JsonElement w : n.with) if (!n.secret) Push.notify(Accounts.str(w.getAsJsonObject(), "userId"), "noteWithMe", by + "发布了与你相关的记录", "t", 1, "noteId", n.id);
        return data(noteJson(n, me.id));
    }

    private static JsonObject image(String url, JsonArray sizes, int index) {
        JsonObject o = new JsonObject();
        o.addProperty("url", url);
        int width = 0;
        int height = 0;
        if (sizes != null && index < sizes.size() && sizes.get(index).isJsonObject()) {
            JsonObject s = sizes.get(index).getAsJsonObject();
            width = intOf(s, "width");
            height = intOf(s, "height");
        }
        o.addProperty("width", width);
        o.addProperty("height", height);
        return o;
    }

    /** DELETE /s/note/:id -> 200 {}; 404 NoteNotFound; 403 NotAllowed unless the sender or a school manager. */
    static Object deleteNote(Req req) throws ApiError {
        Account me = Accounts.me(req);
        NoteRec n = visibleNote(req.pathParam("id"), me.id);
        if (!n.sender.equals(me.id) && !isManager(me.id)) throw new ApiError(403, "NotAllowed");
        NOTES.remove(n.id);
        return new JsonObject();
    }

    /** GET /s/notes/batch?ids=a,b -> 200 {data: [note]} with the notes that exist and may be seen. */
    static Object notesBatch(Req req) throws ApiError {
        Account me = Accounts.me(req);
        JsonArray out = new JsonArray();
        for (String id : listParam(req, "ids")) {
            NoteRec n = NOTES.get(id);
            if (n != null && canSee(n, me.id)) out.add(noteJson(n, me.id));
        }
        return data(out);
    }

    /** POST /s/notes/see {ids: JSON array} -> 200 {}; the caller joins each note's visitors. */
    static Object seeNotes(Req req) throws ApiError {
        Account me = Accounts.me(req);
        for (String id : listParam(req, "ids")) {
            NoteRec n = NOTES.get(id);
            if (n != null && canSee(n, me.id) && n.visits.add(me.id)) n.v++;
        }
        return new JsonObject();
    }

    /**
     * The notes of one timeline for the viewer, newest first; from is the app's Note.NotesFrom*:
     * 0 home (the viewer's notes and those of the viewer's friends and classmates, that the viewer
     * may see), 1 the
     * viewer's notes, 2 the viewer's secret notes, 3 and 10 userId's notes and those sent with
     * userId (a parent's note with the kid, for the kid's growth record), 5-9 and 13 userId's
     * notes of one entry, 12 the viewer's favorites in the order they were marked (latest first).
     */
    static List<JsonObject> timelineNotes(String viewer, int from, String userId) {
        int entry = entryOfTimeline(from);
        Set<String> home = new HashSet<>();
        if (from == 0) {
            home.add(viewer);
            home.addAll(ProtocolCore.friendsOf(viewer));
            String cls = profileString(viewer, "clsUserId");
            if (!cls.isEmpty()) {
                for (Account a : Accounts.BY_ID.values()) {
                    if (cls.equals(Accounts.str(a.profile, "clsUserId"))) home.add(a.id);
                }
            }
        }
        List<NoteRec> list = new ArrayList<>();
        for (NoteRec n : NOTES.values()) {
            if (!canSee(n, viewer)) continue;
            boolean in;
            switch (from) {
                case 0: in = home.contains(n.sender); break;
                case 1: in = n.sender.equals(viewer); break;
                case 2: in = n.sender.equals(viewer) && n.secret; break;
                case 3: case 10: in = n.sender.equals(userId) || isWith(n, userId); break;
                case 12: in = n.favoritedAt.containsKey(viewer); break;
                default: in = entry >= 0 && n.sender.equals(userId) && n.entry == entry; break;
            }
            if (in) list.add(n);
        }
        if (from == 12) {
            list.sort(Comparator.comparingLong((NoteRec n) -> n.favoritedAt.get(viewer)).reversed());
        } else {
            list.sort(Comparator.comparingLong((NoteRec n) -> n.createAt).reversed());
        }
        List<JsonObject> out = new ArrayList<>();
        for (NoteRec n : list) out.add(noteJson(n, viewer));
        return out;
    }

    private static boolean isWith(NoteRec n, String userId) {
        for (JsonElement w : n.with) if (userId.equals(Accounts.str(w.getAsJsonObject(), "userId"))) return true;
        return false;
    }

    /** The note entry of a child news timeline (Note.NotesFromPost .. NotesFromChildRearing), else -1. */
    private static int entryOfTimeline(int from) {
        switch (from) {
            case 5: return 6;    // post
            case 6: return 7;    // homework
            case 7: return 10;   // food
            case 8: return 11;   // course
            case 9: return 12;   // trends
            case 13: return 15;  // child rearing
            default: return -1;
        }
    }

    /**
     * POST /s/note/:id/comment {type 0 text | 1 voice, text, len (s), loc, replyUserId} (+ file
     * "voice") -> 200 {data: comment}. 404 NoteNotFound, 403 CommentDisabled, 400 EmptyText.
     */
    static Object addComment(Req req) throws ApiError {
        Account me = Accounts.me(req);
        NoteRec n = visibleNote(req.pathParam("id"), me.id);
        if (n.cmtDisabled) throw new ApiError(403, "CommentDisabled");
        CommentRec c = new CommentRec();
        c.userId = me.id;
        c.type = intParam(req, "type", 0);
        if (c.type == 1) {
            byte[] voice = req.files.get("voice");
            if (voice == null) throw new ApiError(400, "MissingVoice");
            c.text = storeFile(voice, ".amr", null);
            c.len = intParam(req, "len", 0);
        } else {
            c.text = nz(req.params.get("text"));
            if (c.text.trim().isEmpty()) throw new ApiError(400, "EmptyText");
        }
        c.loc = nz(req.param("loc"));
        c.replyUserId = nz(req.param("replyUserId"));
        c.createAt = now();
        n.comments.add(c);
        n.v++;
        String summary = c.type == 1 ? "[语音]" : c.text;
        if (!n.sender.equals(me.id)) {
            addActivity(n.sender, ACT_COMMENT, "comment", me.id, n.id, "", "评论了你的日志：" + summary, null);
        }
        if (!c.replyUserId.isEmpty() && !c.replyUserId.equals(me.id) && !c.replyUserId.equals(n.sender)) {
            addActivity(c.replyUserId, ACT_COMMENT, "comment", me.id, n.id, "", "回复了你：" + summary, null);
        }
        return data(commentJson(c));
    }

    /**
     * DELETE /s/note/:id/comment/:createAt -> 200 {}; 404 CommentNotFound; 403 NotAllowed unless the
     * comment's author, the note's sender or a school manager.
     */
    static Object deleteComment(Req req) throws ApiError {
        Account me = Accounts.me(req);
        NoteRec n = visibleNote(req.pathParam("id"), me.id);
        long createAt = parseLong(req.pathParam("createAt"));
        CommentRec found = null;
        for (CommentRec c : n.comments) if (c.createAt == createAt) found = c;
        if (found == null) throw new ApiError(404, "CommentNotFound");
        if (!found.userId.equals(me.id) && !n.sender.equals(me.id) && !isManager(me.id)) {
            throw new ApiError(403, "NotAllowed");
        }
        n.comments.remove(found);
        n.v++;
        return new JsonObject();
    }

    /**
     * GET /s/note/:id/comments?until= (ms, exclusive) &count= -> 200 {data: [comment] oldest first,
     * the newest count before until; hasMore when older ones remain}.
     */
    static Object listComments(Req req) throws ApiError {
        Account me = Accounts.me(req);
        NoteRec n = visibleNote(req.pathParam("id"), me.id);
        long until = longParam(req, "until", 0);
        int count = countParam(req, DEFAULT_PAGE);
        List<CommentRec> older = new ArrayList<>();
        for (CommentRec c : n.comments) if (until <= 0 || c.createAt < until) older.add(c);
        int from = Math.max(0, older.size() - count);
        JsonArray out = new JsonArray();
        for (CommentRec c : older.subList(from, older.size())) out.add(commentJson(c));
        return dataPage(out, from > 0);
    }

    /** PUT /s/note/:id/emotion {emotion} (like; also counts as a visit), DELETE (unlike) -> 200 {}. */
    static Object setEmotion(Req req, boolean on) throws ApiError {
        Account me = Accounts.me(req);
        NoteRec n = visibleNote(req.pathParam("id"), me.id);
        if (on) {
            boolean first = !n.emotions.containsKey(me.id);
            n.emotions.put(me.id, intParam(req, "emotion", 4));
            n.visits.add(me.id);
            if (first && !n.sender.equals(me.id)) {
                addActivity(n.sender, ACT_LIKE, "comment", me.id, n.id, "", "赞了你的日志", null);
            }
        } else {
            n.emotions.remove(me.id);
        }
        n.v++;
        return new JsonObject();
    }

    /** PUT (add) / DELETE (remove) /s/note/:id/favorite -> 200 {}; 404 NoteNotFound. */
    static Object setFavorite(Req req, boolean on) throws ApiError {
        Account me = Accounts.me(req);
        NoteRec n = visibleNote(req.pathParam("id"), me.id);
        if (on) n.favoritedAt.put(me.id, now());
        else n.favoritedAt.remove(me.id);
        return new JsonObject();
    }

    /**
     * POST /s/note/:id/event/accept, /reject -> 200 {data: note}. The family answers for its kid
     * (the profile's kidUserId, else the user). 400 NotAMeeting, 403 EventClosed when cancelled or
     * past its deadline, 404 NoteNotFound.
     */
    static Object replyMeeting(Req req, boolean accept) throws ApiError {
        Account me = Accounts.me(req);
        NoteRec n = visibleNote(req.pathParam("id"), me.id);
        if (n.entry != ENTRY_MEETING) throw new ApiError(400, "NotAMeeting");
        checkEventOpen(n);
        String replier = replierOf(me.id);
        n.accepters.remove(replier);
        n.rejecters.remove(replier);
        n.unreplied.remove(replier);
        (accept ? n.accepters : n.rejecters).add(replier);
        n.v++;
        if (!n.sender.equals(me.id)) {
            addActivity(n.sender, ACT_MEETING, "event", me.id, n.id, "", accept ? "回复了活动：参加" : "回复了活动：不参加", null);
        }
        return data(noteJson(n, me.id));
    }

    /**
     * POST /s/note/:id/survey {answer: option index} -> 200 {data: note}. 400 NotASurvey /
     * InvalidAnswer, 403 AlreadyAnswered or EventClosed, 404 NoteNotFound.
     */
    static Object answerSurvey(Req req) throws ApiError {
        Account me = Accounts.me(req);
        NoteRec n = visibleNote(req.pathParam("id"), me.id);
        if (n.entry != ENTRY_SURVEY) throw new ApiError(400, "NotASurvey");
        checkEventOpen(n);
        String replier = replierOf(me.id);
        if (n.answers.containsKey(replier)) throw new ApiError(403, "AlreadyAnswered");
        int answer = intParam(req, "answer", -1);
        if (answer < 0 || (n.options != null && n.options.size() > 0 && answer >= n.options.size())) {
            throw new ApiError(400, "InvalidAnswer");
        }
        n.answers.put(replier, answer);
        n.unreplied.remove(replier);
        n.v++;
        if (!n.sender.equals(me.id)) addActivity(n.sender, ACT_SURVEY, "event", me.id, n.id, "", "提交了调查问卷", null);
        return data(noteJson(n, me.id));
    }

    private static void checkEventOpen(NoteRec n) throws ApiError {
        if (n.eventCancelled || (n.eventTime > 0 && System.currentTimeMillis() > n.eventTime)) {
            throw new ApiError(403, "EventClosed");
        }
    }

    /** GET /s/note/:id/visits/ex?page= (from 1) -> 200 {data: {visits: [userId], hasMore: 0|1}} */
    static Object listVisits(Req req) throws ApiError {
        Account me = Accounts.me(req);
        NoteRec n = visibleNote(req.pathParam("id"), me.id);
        List<String> all = new ArrayList<>(n.visits);
        int[] range = onePage(req, all.size());
        JsonArray visits = new JsonArray();
        for (String id : all.subList(range[0], range[1])) visits.add(id);
        JsonObject o = new JsonObject();
        o.add("visits", visits);
        o.addProperty("hasMore", range[1] < all.size() ? 1 : 0);
        return data(o);
    }

    /** GET /s/note/:id/emotions?page= (from 1) -> 200 {data: {emotions: [{userId, emotion}], hasMore: 0|1}} */
    static Object listEmotions(Req req) throws ApiError {
        Account me = Accounts.me(req);
        NoteRec n = visibleNote(req.pathParam("id"), me.id);
        List<Map.Entry<String, Integer>> all = new ArrayList<>(n.emotions.entrySet());
        int[] range = onePage(req, all.size());
        JsonArray emotions = new JsonArray();
        for (Map.Entry<String, Integer> e : all.subList(range[0], range[1])) {
            JsonObject o = new JsonObject();
            o.addProperty("userId", e.getKey());
            o.addProperty("emotion", e.getValue());
            emotions.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("emotions", emotions);
        o.addProperty("hasMore", range[1] < all.size() ? 1 : 0);
        return data(o);
    }

    private static int[] onePage(Req req, int size) throws ApiError {
        int page = Math.max(1, intParam(req, "page", 1));
        int from = Math.min(size, (page - 1) * DEFAULT_PAGE);
        return new int[] { from, Math.min(size, from + DEFAULT_PAGE) };
    }

    /** The note as JSONProtocol.parseNote reads it, for the given viewer (favorited is the viewer's). */
    static JsonObject noteJson(NoteRec n, String viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", n.id);
        o.addProperty("sender", n.sender);
        o.addProperty("type", n.type);
        o.addProperty("entry", n.entry);
        o.addProperty("ext", "");
        o.addProperty("v", n.v);
        o.addProperty("secret", n.secret);
        o.addProperty("createAt", n.createAt);
        o.addProperty("realCreateAt", 0);
        o.addProperty("userTime", n.userTime);
        o.addProperty("hlsSupported", 0);
        o.addProperty("operator", "");
        o.addProperty("cmtDisabled", n.cmtDisabled ? 1 : 0);
        o.addProperty("text", n.text);
        o.addProperty("len", n.len);
        o.addProperty("detail", "");
        o.addProperty("url", "");
        if (n.images != null) o.add("images", n.images.deepCopy());
        JsonArray emotions = new JsonArray();
        for (Map.Entry<String, Integer> e : n.emotions.entrySet()) {
            JsonObject em = new JsonObject();
            em.addProperty("userId", e.getKey());
            em.addProperty("emotion", e.getValue());
            emotions.add(em);
        }
        o.add("emotions", emotions);
        o.add("with", n.with.deepCopy());
        o.add("visits", strings(n.visits));
        o.addProperty("visitCount", n.visits.size());
        o.addProperty("commentCount", n.comments.size());
        o.addProperty("emotionCount", n.emotions.size());
        if (n.atName != null) {
            JsonObject at = new JsonObject();
            at.addProperty("name", n.atName);
            JsonArray loc = new JsonArray();
            loc.add(n.longitude);
            loc.add(n.latitude);
            at.add("location", loc);
            o.add("at", at);
        }
        if (n.entry == ENTRY_MEETING || n.entry == ENTRY_SURVEY) {
            o.addProperty("eventTime", n.eventTime);
            o.addProperty("eventCancelled", n.eventCancelled ? 1 : 0);
        }
        if (n.entry == ENTRY_MEETING) {
            JsonObject p = new JsonObject();
            p.add("accepter", strings(n.accepters));
            p.add("rejecter", strings(n.rejecters));
            p.add("unRepliedKids", strings(n.unreplied));
            o.add("participant", p);
        }
        if (n.entry == ENTRY_SURVEY) {
            o.add("options", n.options != null ? n.options.deepCopy() : new JsonArray());
            o.add("questions", n.questions != null ? n.questions.deepCopy() : new JsonArray());
            JsonObject cls = new JsonObject();
            cls.addProperty("classId", n.surveyClassId);
            JsonArray answers = new JsonArray();
            for (Map.Entry<String, Integer> e : n.answers.entrySet()) {
                JsonObject a = new JsonObject();
                a.addProperty("answer", e.getValue());
                a.addProperty("userId", e.getKey());
                answers.add(a);
            }
            cls.add("answers", answers);
            cls.add("noAnswers", strings(n.unreplied));
            JsonArray all = new JsonArray();
            all.add(cls);
            o.add("answers", all);
        }
        JsonArray comments = new JsonArray();
        int from = Math.max(0, n.comments.size() - NOTE_COMMENTS_EMBEDDED);
        for (CommentRec c : n.comments.subList(from, n.comments.size())) comments.add(commentJson(c));
        o.add("comments", comments);
        o.addProperty("favorited", n.favoritedAt.containsKey(viewer) ? 1 : 0);
        return o;
    }

    static JsonObject commentJson(CommentRec c) {
        JsonObject o = new JsonObject();
        o.addProperty("createAt", c.createAt);
        o.addProperty("loc", c.loc);
        o.addProperty("text", c.text);
        o.addProperty("userId", c.userId);
        o.addProperty("replyUserId", c.replyUserId);
        o.addProperty("len", c.len);
        o.addProperty("type", c.type);
        return o;
    }

    /** Secret notes are the sender's own; every other note may be seen by any signed-in user. */
    static boolean canSee(NoteRec n, String viewer) {
        return n.sender.equals(viewer) || !n.secret;
    }

    private static NoteRec visibleNote(String id, String viewer) throws ApiError {
        NoteRec n = NOTES.get(id);
        if (n == null || !canSee(n, viewer)) throw new ApiError(404, "NoteNotFound");
        return n;
    }

    /**
     * How many notes of userId the viewer may see (with secret only the private ones, which only
     * their sender sees); an entry below 0 counts every entry. For the note counts of user pages.
     */
    public static int countNotes(String viewer, String userId, boolean secret, int entry) {
        int count = 0;
        for (NoteRec n : NOTES.values()) {
            if (!n.sender.equals(userId) || !canSee(n, viewer) || (secret && !n.secret)) continue;
            if (entry >= 0 && n.entry != entry) continue;
            count++;
        }
        return count;
    }

    // ---------------------------------------------------------------- forums

    /** GET /s/forums -> 200 {data: [forum]}: the forums the user belongs to. */
    static Object listForums(Req req) throws ApiError {
        Account me = Accounts.me(req);
        seedForums();
        JsonArray out = new JsonArray();
        for (ForumRec f : FORUMS.values()) if (isMember(f, me.id)) out.add(forumJson(f));
        return data(out);
    }

    /**
     * PUT /s/forum/:id  form or multipart {name (max 30), desc (max 140)} + file "icon" -> 200
     * {data: forum}. 403 NotForumManager, 400 InvalidName / InvalidDesc.
     */
    static Object updateForum(Req req) throws ApiError {
        Account me = Accounts.me(req);
        ForumRec f = memberForum(req, req.pathParam("id"));
        if (!canManage(f, me.id)) throw new ApiError(403, "NotForumManager");
        String name = req.param("name");
        if (name != null) {
            if (name.length() > 30) throw new ApiError(400, "InvalidName");
            f.name = name;
        }
        String desc = req.params.get("desc");
        if (desc != null) {
            if (desc.length() > 140) throw new ApiError(400, "InvalidDesc");
            f.desc = desc;
        }
        byte[] icon = req.files.get("icon");
        if (icon != null) f.icon = storeFile(icon, imageExtension(icon), null);
        f.v++;
        return data(forumJson(f));
    }

    /** GET /s/forum/:id/members?page= (from 0) &count= -> 200 {data: {members: [userId], count, hasMore}} */
    static Object listMembers(Req req) throws ApiError {
        ForumRec f = memberForum(req, req.pathParam("id"));
        List<String> all = new ArrayList<>(f.members);
        int count = countParam(req, 25);
        int from = Math.min(all.size(), Math.max(0, intParam(req, "page", 0)) * count);
        int to = Math.min(all.size(), from + count);
        JsonObject o = new JsonObject();
        o.add("members", strings(all.subList(from, to)));
        o.addProperty("count", all.size());
        o.addProperty("hasMore", to < all.size());
        return data(o);
    }

    /**
     * DELETE /s/forum/:id/member/:userId -> 200 {}; the user is kept out of the forum from then on.
     * 403 NotForumManager, 404 MemberNotFound, 400 CannotRemoveOwner.
     */
    static Object removeMember(Req req) throws ApiError {
        Account me = Accounts.me(req);
        ForumRec f = memberForum(req, req.pathParam("id"));
        if (!canManage(f, me.id)) throw new ApiError(403, "NotForumManager");
        String userId = req.pathParam("userId");
        if (userId.equals(f.owner)) throw new ApiError(400, "CannotRemoveOwner");
        if (!f.members.remove(userId)) throw new ApiError(404, "MemberNotFound");
        f.removed.add(userId);
        f.v++;
        return new JsonObject();
    }

    /**
     * GET /s/forum/:id/topics?since=&until=&count=&page= -> 200 {data: [topic] newest first, hasMore}.
     * Asking for the newest page counts as reading the forum (see forumUnread).
     */
    static Object listTopics(Req req) throws ApiError {
        ForumRec f = memberForum(req, req.pathParam("id"));
        if (req.param("until") == null && intParam(req, "page", 0) == 0) FORUM_SEEN.put(f.id + "/" + req.userId(), now());
        List<TopicRec> list = new ArrayList<>();
        for (TopicRec t : TOPICS.values()) if (t.forumId.equals(f.id)) list.add(t);
        list.sort(Comparator.comparingLong((TopicRec t) -> t.createAt).reversed());
        JsonArray out = new JsonArray();
        boolean more = page(req, list, t -> t.createAt, out, ProtocolContent::topicJson);
        return dataPage(out, more);
    }

    /**
     * GET /s/topics/batch?ids=a,b -> 200 {data: [topic with its newest comments]}. 404 TopicNotFound
     * when none of them exists, 403 NotForumMember when the user was removed from a topic's forum.
     */
    static Object topicsBatch(Req req) throws ApiError {
        Account me = Accounts.me(req);
        seedForums();
        JsonArray out = new JsonArray();
        for (String id : listParam(req, "ids")) {
            TopicRec t = TOPICS.get(id);
            if (t == null) continue;
            if (!isMember(FORUMS.get(t.forumId), me.id)) throw new ApiError(403, "NotForumMember");
            out.add(topicJson(t));
        }
        if (out.size() == 0) throw new ApiError(404, "TopicNotFound");
        return data(out);
    }

    /**
     * GET /s/topic/:id/comments?until= (ms, exclusive) &count= -> 200 {data: [comment] oldest first,
     * the newest count before until; hasMore; commentCount}.
     */
    static Object listTopicComments(Req req) throws ApiError {
        TopicRec t = memberTopic(req);
        long until = longParam(req, "until", 0);
        int count = countParam(req, DEFAULT_PAGE);
        List<TopicCommentRec> older = new ArrayList<>();
        for (TopicCommentRec c : t.comments) if (until <= 0 || c.createAt < until) older.add(c);
        int from = Math.max(0, older.size() - count);
        JsonArray out = new JsonArray();
        for (TopicCommentRec c : older.subList(from, older.size())) out.add(topicCommentJson(t, c));
        JsonObject o = dataPage(out, from > 0);
        o.addProperty("commentCount", t.comments.size());
        return o;
    }

    /** POST /s/topic/:id/comment {text, replyUserId} -> 200 {data: comment, commentCount}; 400 EmptyText. */
    static Object addTopicComment(Req req) throws ApiError {
        Account me = Accounts.me(req);
        TopicRec t = memberTopic(req);
        String text = nz(req.params.get("text"));
        if (text.trim().isEmpty()) throw new ApiError(400, "EmptyText");
        TopicCommentRec c = new TopicCommentRec();
        c.user = me.id;
        c.text = text;
        c.replyUserId = nz(req.param("replyUserId"));
        c.createAt = now();
        t.comments.add(c);
        t.v++;
        if (!t.user.equals(me.id)) {
            addActivity(t.user, ACT_TOPIC_COMMENT, "comment", me.id, "", t.id, "回复了你的话题「" + t.title + "」：" + text, null);
        }
        if (!c.replyUserId.isEmpty() && !c.replyUserId.equals(me.id) && !c.replyUserId.equals(t.user)) {
            addActivity(c.replyUserId, ACT_TOPIC_COMMENT, "comment", me.id, "", t.id, "在话题「" + t.title + "」中回复了你：" + text, null);
        }
        JsonObject o = data(topicCommentJson(t, c));
        o.addProperty("commentCount", t.comments.size());
        return o;
    }

    /**
     * DELETE /s/topic/:id/comment?userId=&createAt= -> 200 {commentCount}. 404 CommentNotFound, 403
     * NotAllowed unless the comment's author, the topic's author or a forum manager.
     */
    static Object deleteTopicComment(Req req) throws ApiError {
        Account me = Accounts.me(req);
        TopicRec t = memberTopic(req);
        String userId = nz(req.param("userId"));
        long createAt = longParam(req, "createAt", -1);
        TopicCommentRec found = null;
        for (TopicCommentRec c : t.comments) if (c.createAt == createAt && c.user.equals(userId)) found = c;
        if (found == null) throw new ApiError(404, "CommentNotFound");
        if (!found.user.equals(me.id) && !t.user.equals(me.id) && !canManage(FORUMS.get(t.forumId), me.id)) {
            throw new ApiError(403, "NotAllowed");
        }
        t.comments.remove(found);
        t.v++;
        JsonObject o = new JsonObject();
        o.addProperty("commentCount", t.comments.size());
        return o;
    }

    /** DELETE /s/topic/:id -> 200 {}; 403 NotAllowed unless the topic's author or a forum manager. */
    static Object deleteTopic(Req req) throws ApiError {
        Account me = Accounts.me(req);
        TopicRec t = memberTopic(req);
        if (!t.user.equals(me.id) && !canManage(FORUMS.get(t.forumId), me.id)) throw new ApiError(403, "NotAllowed");
        TOPICS.remove(t.id);
        return new JsonObject();
    }

    /**
     * The user's forums with what others posted there since the user last opened the forum:
     * [{forum, v, c}], c counting new topics and topic comments.
     */
    static JsonArray forumUnread(String userId) {
        JsonArray out = new JsonArray();
        try {
            seedForums();
        } catch (ApiError e) {
            return out;
        }
        for (ForumRec f : FORUMS.values()) {
            if (!isMember(f, userId)) continue;
            long seen = FORUM_SEEN.getOrDefault(f.id + "/" + userId, 0L);
            int count = 0;
            for (TopicRec t : TOPICS.values()) {
                if (!t.forumId.equals(f.id)) continue;
                if (t.createAt > seen && !t.user.equals(userId)) count++;
                for (TopicCommentRec c : t.comments) if (c.createAt > seen && !c.user.equals(userId)) count++;
            }
            JsonObject o = new JsonObject();
            o.addProperty("forum", f.id);
            o.addProperty("v", f.v);
            o.addProperty("c", count);
            out.add(o);
        }
        return out;
    }

    private static ForumRec memberForum(Req req, String id) throws ApiError {
        Account me = Accounts.me(req);
        seedForums();
        ForumRec f = FORUMS.get(id);
        if (f == null) throw new ApiError(404, "ForumNotFound");
        if (!isMember(f, me.id)) throw new ApiError(403, "NotForumMember");
        return f;
    }

    private static TopicRec memberTopic(Req req) throws ApiError {
        Account me = Accounts.me(req);
        seedForums();
        TopicRec t = TOPICS.get(req.pathParam("id"));
        if (t == null) throw new ApiError(404, "TopicNotFound");
        if (!isMember(FORUMS.get(t.forumId), me.id)) throw new ApiError(403, "NotForumMember");
        return t;
    }

    /** Forums are open: a user joins on first visit, unless a manager removed them. */
    private static boolean isMember(ForumRec f, String userId) {
        if (f == null || f.removed.contains(userId)) return false;
        if (f.members.add(userId)) f.v++;
        return true;
    }

    private static boolean canManage(ForumRec f, String userId) {
        return f != null && (userId.equals(f.owner) || isManager(userId));
    }

    static JsonObject forumJson(ForumRec f) {
        JsonObject o = new JsonObject();
        o.addProperty("id", f.id);
        o.addProperty("v", f.v);
        o.addProperty("createAt", f.createAt);
        o.addProperty("name", f.name);
        o.addProperty("owner", f.owner);
        o.addProperty("icon", f.icon);
        o.addProperty("desc", f.desc);
        o.addProperty("memberCount", f.members.size());
        return o;
    }

    static JsonObject topicJson(TopicRec t) {
        JsonObject o = new JsonObject();
        o.addProperty("id", t.id);
        o.addProperty("v", t.v);
        o.addProperty("forumId", t.forumId);
        o.addProperty("type", t.type);
        o.addProperty("createAt", t.createAt);
        o.addProperty("title", t.title);
        o.addProperty("text", t.text);
        o.addProperty("user", t.user);
        o.addProperty("commentCount", t.comments.size());
        JsonArray comments = new JsonArray();
        int from = Math.max(0, t.comments.size() - TOPIC_COMMENTS_EMBEDDED);
        for (TopicCommentRec c : t.comments.subList(from, t.comments.size())) comments.add(topicCommentJson(t, c));
        o.add("comments", comments);
        return o;
    }

    static JsonObject topicCommentJson(TopicRec t, TopicCommentRec c) {
        JsonObject o = new JsonObject();
        o.addProperty("topicId", t.id);
        o.addProperty("user", c.user);
        o.addProperty("replyUserId", c.replyUserId);
        o.addProperty("text", c.text);
        o.addProperty("createAt", c.createAt);
        o.addProperty("type", c.type);
        return o;
    }

    /**
     * forums.json: [{id, name, desc, icon, createAt, topics: [{id, title, text, createAt,
     * comments: [{text, createAt}]}]}], all written by the editors' account.
     */
    private static void seedForums() throws ApiError {
        if (forumsSeeded) return;
        JsonArray seed = StandInServer.readJsonData(SEED_DIR + "forums.json").getAsJsonArray();
        for (JsonElement e : seed) {
            JsonObject fo = e.getAsJsonObject();
            ForumRec f = new ForumRec();
            f.id = Accounts.str(fo, "id");
            f.name = Accounts.str(fo, "name");
            f.desc = Accounts.str(fo, "desc");
            f.icon = Accounts.str(fo, "icon");
            f.owner = EDITOR_ID;
            f.createAt = fo.get("createAt").getAsLong();
            f.members.add(EDITOR_ID);
            FORUMS.put(f.id, f);
            for (JsonElement te : fo.getAsJsonArray("topics")) {
                JsonObject to = te.getAsJsonObject();
                TopicRec t = new TopicRec();
                t.id = Accounts.str(to, "id");
                t.forumId = f.id;
                t.user = EDITOR_ID;
                t.title = Accounts.str(to, "title");
                t.text = Accounts.str(to, "text");
                t.createAt = to.get("createAt").getAsLong();
                for (JsonElement ce : to.getAsJsonArray("comments")) {
                    JsonObject co = ce.getAsJsonObject();
                    TopicCommentRec c = new TopicCommentRec();
                    c.user = EDITOR_ID;
                    c.text = Accounts.str(co, "text");
                    c.createAt = co.get("createAt").getAsLong();
                    t.comments.add(c);
                }
                TOPICS.put(t.id, t);
            }
        }
        forumsSeeded = true;
    }

    // ---------------------------------------------------------------- medals

    /**
     * GET /s/class/:classId/medals -> 200 {data: [medal]}: the whole catalog, each with how often it
     * was issued in the class (count), its average stars and the last time.
     */
    static Object classMedals(Req req) throws ApiError {
        Accounts.me(req);
        String classId = req.pathParam("classId");
        JsonArray out = new JsonArray();
        for (JsonElement e : medalSeed()) {
            JsonObject m = e.getAsJsonObject();
            List<MedalingRec> of = new ArrayList<>();
            for (MedalingRec r : MEDALINGS) {
                if (r.medalId.equals(Accounts.str(m, "id")) && classId.equals(r.classId)) of.add(r);
            }
            out.add(medalJson(m, of));
        }
        return data(out);
    }

    /** GET /s/user/:userId/medals -> 200 {data: [medal]}: the medals the user received, with counts. */
    static Object userMedals(Req req) throws ApiError {
        Accounts.me(req);
        String userId = req.pathParam("userId");
        JsonArray out = new JsonArray();
        for (JsonElement e : medalSeed()) {
            JsonObject m = e.getAsJsonObject();
            List<MedalingRec> of = new ArrayList<>();
            for (MedalingRec r : MEDALINGS) {
                if (r.medalId.equals(Accounts.str(m, "id")) && userId.equals(r.userId)) of.add(r);
            }
            if (!of.isEmpty()) out.add(medalJson(m, of));
        }
        return data(out);
    }

    /**
     * POST /s/user/:userId/medalings {medalIds: JSON array, star (1-5, default 5), desc} -> 200 {data:
     * [medaling]}. The receiver and the receiver's parents get a medal activity. 400 NoMedal /
     * UnknownMedal / InvalidStar.
     */
    static Object issueMedals(Req req) throws ApiError {
        Account me = Accounts.me(req);
        String userId = req.pathParam("userId");
        List<String> ids = listParam(req, "medalIds");
        if (ids.isEmpty()) throw new ApiError(400, "NoMedal");
        for (String id : ids) if (findMedal(id) == null) throw new ApiError(400, "UnknownMedal");
        int star = intParam(req, "star", 5);
        if (star < 1 || star > 5) throw new ApiError(400, "InvalidStar");
        String desc = nz(req.param("desc"));
        String senderName = profileString(me.id, "firstName");
        JsonArray out = new JsonArray();
        JsonArray infos = new JsonArray();
        StringBuilder names = new StringBuilder();
        for (String id : ids) {
            names.append(names.length() > 0 ? "、" : "").append(Accounts.str(findMedal(id), "name"));
            MedalingRec r = new MedalingRec();
            r.id = nextId("md");
            r.medalId = id;
            r.star = star;
            r.userId = userId;
            r.classId = profileString(userId, "clsUserId");
            r.desc = desc;
            r.senderId = me.id;
            r.senderName = senderName;
            r.createAt = now();
            MEDALINGS.add(r);
            out.add(medalingJson(r));
            JsonObject info = new JsonObject();
            info.addProperty("id", id);
            info.addProperty("star", star);
            infos.add(info);
        }
        Set<String> told = new LinkedHashSet<>();
        told.add(userId);
        told.add(profileString(userId, "dadUserId"));
        told.add(profileString(userId, "momUserId"));
        for (String to : told) {
            if (!to.isEmpty() && !to.equals(me.id)) {
                addActivity(to, ACT_MEDAL, "medal", me.id, userId, "", "颁发了勋章：" + names, infos);
            }
        }
        return data(out);
    }

    /**
     * GET /s/user/:userId/medal/:medalId/medalings?since=&until= (ms, exclusive) &count= (default 50)
     * -> 200 {data: [medaling] newest first, hasMore}
     */
    static Object userMedalings(Req req) throws ApiError {
        Accounts.me(req);
        String userId = req.pathParam("userId");
        String medalId = req.pathParam("medalId");
        List<MedalingRec> list = new ArrayList<>();
        for (MedalingRec r : MEDALINGS) if (r.userId.equals(userId) && r.medalId.equals(medalId)) list.add(r);
        list.sort(Comparator.comparingLong((MedalingRec r) -> r.createAt).reversed());
        JsonArray out = new JsonArray();
        boolean more = page(req, list, r -> r.createAt, out, ProtocolContent::medalingJson, 50);
        return dataPage(out, more);
    }

    /** GET /s/class/:classId/medal/:medalId/medalings?page= (from 0) &count= -> 200 {data: [medaling] newest first, hasMore} */
    static Object classMedalings(Req req) throws ApiError {
        Accounts.me(req);
        String classId = req.pathParam("classId");
        String medalId = req.pathParam("medalId");
        List<MedalingRec> list = new ArrayList<>();
        for (MedalingRec r : MEDALINGS) if (classId.equals(r.classId) && r.medalId.equals(medalId)) list.add(r);
        list.sort(Comparator.comparingLong((MedalingRec r) -> r.createAt).reversed());
        JsonArray out = new JsonArray();
        boolean more = page(req, list, r -> r.createAt, out, ProtocolContent::medalingJson, 50);
        return dataPage(out, more);
    }

    private static JsonObject findMedal(String id) throws ApiError {
        for (JsonElement e : medalSeed()) {
            if (Accounts.str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    static JsonObject medalJson(JsonObject m, List<MedalingRec> of) {
        JsonObject o = new JsonObject();
        o.addProperty("id", Accounts.str(m, "id"));
        o.addProperty("name", Accounts.str(m, "name"));
        o.addProperty("desc", Accounts.str(m, "desc"));
        o.addProperty("icon", Accounts.str(m, "icon"));
        o.addProperty("createAt", m.get("createAt").getAsLong());
        o.addProperty("count", of.size());
        double stars = 0;
        long last = 0;
        for (MedalingRec r : of) {
            stars += r.star;
            last = Math.max(last, r.createAt);
        }
        o.addProperty("averageStar", of.isEmpty() ? 0 : stars / of.size());
        o.addProperty("lastMedalingTime", last);
        return o;
    }

    static JsonObject medalingJson(MedalingRec r) {
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        o.addProperty("medalId", r.medalId);
        o.addProperty("star", r.star);
        o.addProperty("userId", r.userId);
        o.addProperty("desc", r.desc);
        o.addProperty("sender", r.senderName);
        o.addProperty("createAt", r.createAt);
        return o;
    }

    // ---------------------------------------------------------------- activities

    /**
     * GET /s/me/activities?since=&until= (ms, exclusive) &count= &category= &read=1 -> 200 {data:
     * [activity] newest first, hasMore}. read=1 marks every activity of the user as read.
     */
    static Object listActivities(Req req) throws ApiError {
        Account me = Accounts.me(req);
        String category = req.param("category");
        List<ActivityRec> list = new ArrayList<>();
        for (ActivityRec a : ACTIVITIES) {
            if (a.userId.equals(me.id) && (category == null || category.equals(a.category))) list.add(a);
        }
        list.sort(Comparator.comparingLong((ActivityRec a) -> a.createAt).reversed());
        JsonArray out = new JsonArray();
        boolean more = page(req, list, a -> a.createAt, out, ProtocolContent::activityJson);
        if (boolParam(req, "read")) {
            for (ActivityRec a : ACTIVITIES) if (a.userId.equals(me.id)) a.read = true;
        }
        return dataPage(out, more);
    }

    static ActivityRec addActivity(String userId, int type, String category, String sender, String targetId,
            String topicId, String text, JsonArray medals) {
        ActivityRec a = new ActivityRec();
        a.id = nextId("a");
        a.userId = userId;
        a.type = type;
        a.category = category;
        a.sender = sender;
        a.targetId = nz(targetId);
        a.topicId = nz(topicId);
        a.text = nz(text);
        a.medals = medals;
        a.createAt = now();
        ACTIVITIES.add(a);
        // The user hears of it by a push too (PushNotification's types); a health check's push goes
        // with the check itself (Screens).
        String alert = profileString(sender, "firstName") + a.text;
        if (type == ACT_TOPIC_COMMENT) Push.notify(userId, "comment", alert, "t", 11, "topicId", a.topicId);
        else if (type == ACT_MEDAL) Push.notify(userId, "fromYuanToJia", alert, "t", 6, "medal", "student", "tg", a.targetId);
        else if (!"check".equals(category)) Push.notify(userId, type == ACT_LIKE ? "emotion" : "comment", alert, "t", 1, "noteId", a.targetId);
        return a;
    }

    static JsonObject activityJson(ActivityRec a) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("type", a.type);
        o.addProperty("category", a.category);
        o.addProperty("sender", a.sender);
        o.addProperty("targetId", a.targetId);
        o.addProperty("topicId", a.topicId);
        o.addProperty("text", a.text);
        o.addProperty("createAt", a.createAt);
        if (a.medals != null) o.add("medals", a.medals.deepCopy());
        if (a.healthCheck != null) o.add("healthCheck", a.healthCheck.deepCopy());
        return o;
    }

    // ---------------------------------------------------------------- icon and cover photos

    /**
     * GET /s/me/photos/:action (icon | cover) ?since=&until= (lastModified ms, exclusive) &count=
     * &xrep= (whose photos; default the user) -> 200 {data: [photo] latest change first, hasMore}.
     * Every icon or cover a profile has had becomes a photo, so the list also shows pictures set
     * through the profile.
     */
    static Object listActionPhotos(Req req) throws ApiError {
        Account me = Accounts.me(req);
        String action = photoAction(req);
        String owner = req.param("xrep") != null ? req.param("xrep") : me.id;
        collectProfilePhotos(owner);
        List<PhotoRec> list = new ArrayList<>();
        for (PhotoRec p : PHOTOS.values()) if (p.owner.equals(owner) && p.albumId.equals(action)) list.add(p);
        list.sort(Comparator.comparingLong((PhotoRec p) -> p.lastModified).reversed());
        JsonArray out = new JsonArray();
        boolean more = page(req, list, p -> p.lastModified, out, ProtocolContent::photoJson, 32);
        return dataPage(out, more);
    }

    /**
     * PUT /s/me/photos/:action/:photoId?xrep= -> 200 {data: photo, user: profile}: the photo becomes
     * the profile's icon or cover again. 403 NotAllowed for someone else's photos (a parent may act
     * for the kid), 404 PhotoNotFound.
     */
    static Object usePhoto(Req req) throws ApiError {
        String action = photoAction(req);
        String owner = ownPhotosOwner(req);
        PhotoRec p = ownedPhoto(req, owner, action);
        Account a = Accounts.byId(owner);
        if (a != null) {
            a.profile.addProperty(action, p.url);
            bumpProfileVersion(a);
        }
        p.lastModified = now();
        JsonObject out = data(photoJson(p));
        if (a != null) out.add("user", a.profile);
        return out;
    }

    /** DELETE /s/me/photos/:action/:photoId?xrep= -> 200 {}; 400 PhotoInUse for the current icon or cover. */
    static Object deletePhoto(Req req) throws ApiError {
        String action = photoAction(req);
        String owner = ownPhotosOwner(req);
        PhotoRec p = ownedPhoto(req, owner, action);
        if (p.url.equals(profileString(owner, action))) throw new ApiError(400, "PhotoInUse");
        PHOTOS.remove(p.id);
        return new JsonObject();
    }

    /** GET /s/album/:albumId/photos?since=&until=&count= -> 200 {data: [photo], hasMore} */
    static Object albumPhotos(Req req) throws ApiError {
        Accounts.me(req);
        String albumId = req.pathParam("albumId");
        List<PhotoRec> list = new ArrayList<>();
        for (PhotoRec p : PHOTOS.values()) if (p.albumId.equals(albumId)) list.add(p);
        list.sort(Comparator.comparingLong((PhotoRec p) -> p.lastModified).reversed());
        JsonArray out = new JsonArray();
        boolean more = page(req, list, p -> p.lastModified, out, ProtocolContent::photoJson, 32);
        return dataPage(out, more);
    }

    private static String photoAction(Req req) throws ApiError {
        String action = req.pathParam("action");
        if (!action.equals("icon") && !action.equals("cover")) throw new ApiError(400, "InvalidAction");
        return action;
    }

    /** The user, or with xrep the user's kid; anyone else's photos cannot be changed. */
    private static String ownPhotosOwner(Req req) throws ApiError {
        Account me = Accounts.me(req);
        String xrep = req.param("xrep");
        if (xrep == null || xrep.equals(me.id)) return me.id;
        if (xrep.equals(profileString(me.id, "kidUserId")) || me.id.equals(profileString(xrep, "dadUserId"))
                || me.id.equals(profileString(xrep, "momUserId"))) {
            return xrep;
        }
        throw new ApiError(403, "NotAllowed");
    }

    private static PhotoRec ownedPhoto(Req req, String owner, String action) throws ApiError {
        collectProfilePhotos(owner);
        PhotoRec p = PHOTOS.get(req.pathParam("photoId"));
        if (p == null || !p.owner.equals(owner) || !p.albumId.equals(action)) throw new ApiError(404, "PhotoNotFound");
        return p;
    }

    /** Adds the profile's current icon and cover to its photos when they are not there yet. */
    static void collectProfilePhotos(String owner) {
        for (String action : new String[] { "icon", "cover" }) {
            String url = profileString(owner, action);
            if (url.isEmpty()) continue;
            boolean known = false;
            for (PhotoRec p : PHOTOS.values()) {
                if (p.owner.equals(owner) && p.albumId.equals(action) && p.url.equals(url)) known = true;
            }
            if (known) continue;
            PhotoRec p = new PhotoRec();
            p.id = nextId("p");
            p.owner = owner;
            p.albumId = action;
            p.url = url;
            p.createAt = now();
            p.lastModified = p.createAt;
            PHOTOS.put(p.id, p);
        }
    }

    static JsonObject photoJson(PhotoRec p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("url", p.url);
        o.addProperty("owner", p.owner);
        o.addProperty("albumId", p.albumId);
        o.addProperty("createAt", p.createAt);
        o.addProperty("lastModified", p.lastModified);
        return o;
    }

    private static void bumpProfileVersion(Account a) {
        JsonElement v = a.profile.get("v");
        a.profile.addProperty("v", v == null ? 1 : v.getAsInt() + 1);
    }

    // ---------------------------------------------------------------- articles, games, places

    /**
     * GET /s/articles?page= (from 0) &count= &sort=time|hot &filters= (JSON {category name: value})
     * -> 200 {data: [article]}
     */
    static Object listArticles(Req req) throws ApiError {
        Accounts.me(req);
        List<JsonObject> list = filtered(articleSeed().getAsJsonArray("articles"), req);
        for (JsonObject a : list) a.addProperty("visit", visitsOf(a));
        sortByTimeOrHot(list, req);
        JsonArray out = new JsonArray();
        for (JsonObject a : pageOf(list, req)) {
            JsonObject o = new JsonObject();
            for (String k : new String[] { "id", "category", "title", "text", "url" }) o.addProperty(k, Accounts.str(a, k));
            o.addProperty("createAt", a.get("createAt").getAsLong());
            o.addProperty("visit", a.get("visit").getAsInt());
            out.add(o);
        }
        return data(out);
    }

    /** POST /s/article/:id/visit {interval (ms)} -> 200 {}; each report counts as one listen. 404 ArticleNotFound. */
    static Object visitArticle(Req req) throws ApiError {
        Accounts.me(req);
        String id = req.pathParam("id");
        boolean known = false;
        for (JsonElement e : articleSeed().getAsJsonArray("articles")) {
            if (Accounts.str(e.getAsJsonObject(), "id").equals(id)) known = true;
        }
        if (!known) throw new ApiError(404, "ArticleNotFound");
        if (longParam(req, "interval", 0) < 0) throw new ApiError(400, "InvalidParameter");
        ARTICLE_VISITS.merge(id, 1, Integer::sum);
        return new JsonObject();
    }

    private static int visitsOf(JsonObject article) {
        JsonElement seeded = article.get("visit");
        return (seeded == null ? 0 : seeded.getAsInt()) + ARTICLE_VISITS.getOrDefault(Accounts.str(article, "id"), 0);
    }

    /** GET /s/games?page= (from 0) &count= &sort=time|hot &filters= (JSON {category name: value}) -> 200 {data: [game]} */
    static Object listGames(Req req) throws ApiError {
        Accounts.me(req);
        List<JsonObject> list = filtered(gameSeed().getAsJsonArray("games"), req);
        sortByTimeOrHot(list, req);
        JsonArray out = new JsonArray();
        for (JsonObject g : pageOf(list, req)) {
            JsonObject o = new JsonObject();
            for (String k : new String[] { "id", "name", "category" }) o.addProperty(k, Accounts.str(g, k));
            o.addProperty("type", g.get("type").getAsInt());
            o.addProperty("createAt", g.get("createAt").getAsLong());
            o.addProperty("visit", g.get("visit").getAsInt());
            out.add(o);
        }
        return data(out);
    }

    /** Copies of the seeded items whose "tags" match every chosen filter value. */
    private static List<JsonObject> filtered(JsonArray items, Req req) throws ApiError {
        JsonObject filters = new JsonObject();
        String f = req.param("filters");
        if (f != null) {
            try {
                filters = JsonParser.parseString(f).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new ApiError(400, "InvalidFilters");
            }
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject().deepCopy();
            JsonObject tags = item.getAsJsonObject("tags");
            boolean match = true;
            for (Map.Entry<String, JsonElement> c : filters.entrySet()) {
                String want = c.getValue().getAsString();
                if (tags == null || !want.equals(Accounts.str(tags, c.getKey()))) match = false;
            }
            if (match) list.add(item);
        }
        return list;
    }

    private static void sortByTimeOrHot(List<JsonObject> list, Req req) {
        Comparator<JsonObject> byTime = Comparator.comparingLong((JsonObject o) -> o.get("createAt").getAsLong()).reversed();
        if ("hot".equals(req.param("sort"))) {
            list.sort(Comparator.comparingInt((JsonObject o) -> o.get("visit").getAsInt()).reversed().thenComparing(byTime));
        } else {
            list.sort(byTime);
        }
    }

    private static List<JsonObject> pageOf(List<JsonObject> list, Req req) throws ApiError {
        int count = countParam(req, 25);
        int from = Math.min(list.size(), Math.max(0, intParam(req, "page", 0)) * count);
        return list.subList(from, Math.min(list.size(), from + count));
    }

    /**
     * GET /s/poi?lat=&lng=&q=&type= -> 200 {data: [{name, address, latitude, longitude}]}: places whose
     * name or address contains q, nearest first when a position is given, at most 20.
     */
    static Object searchPois(Req req) throws ApiError {
        Accounts.me(req);
        String q = req.param("q");
        String latParam = req.param("lat");
        String lngParam = req.param("lng");
        boolean located = latParam != null && lngParam != null;
        double lat = located ? doubleParam(req, "lat") : 0;
        double lng = located ? doubleParam(req, "lng") : 0;
        if (located && (Math.abs(lat) > 90 || Math.abs(lng) > 180)) located = false;
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : poiSeed()) {
            JsonObject p = e.getAsJsonObject();
            if (q != null && !Accounts.str(p, "name").contains(q) && !Accounts.str(p, "address").contains(q)) continue;
            list.add(p);
        }
        if (located) {
            final double la = lat;
            final double ln = lng;
            list.sort(Comparator.comparingDouble((JsonObject p) -> distance(la, ln,
                    p.get("latitude").getAsDouble(), p.get("longitude").getAsDouble())));
        }
        JsonArray out = new JsonArray();
        for (JsonObject p : list.subList(0, Math.min(20, list.size()))) out.add(p.deepCopy());
        return data(out);
    }

    /** Metres between two points (haversine). */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    /** articles.json: {categories: [{name, values}], articles: [{id, category, title, text, url, createAt, visit, tags}]} */
    private static JsonObject articleSeed() throws ApiError {
        if (articleSeed == null) articleSeed = StandInServer.readJsonData(SEED_DIR + "articles.json").getAsJsonObject();
        return articleSeed;
    }

    /** games.json: {categories: [{name, values}], games: [{id, name, type, category, createAt, visit, tags}]} */
    private static JsonObject gameSeed() throws ApiError {
        if (gameSeed == null) gameSeed = StandInServer.readJsonData(SEED_DIR + "games.json").getAsJsonObject();
        return gameSeed;
    }

    /** medals.json: [{id, name, desc, icon, createAt}] */
    private static JsonArray medalSeed() throws ApiError {
        if (medalSeed == null) medalSeed = StandInServer.readJsonData(SEED_DIR + "medals.json").getAsJsonArray();
        return medalSeed;
    }

    /** pois.json: [{name, address, latitude, longitude}] */
    private static JsonArray poiSeed() throws ApiError {
        if (poiSeed == null) poiSeed = StandInServer.readJsonData(SEED_DIR + "pois.json").getAsJsonArray();
        return poiSeed;
    }

    // ---------------------------------------------------------------- files

    /**
     * Keeps an uploaded file and returns its url, "files/pc/<name>". A video's thumb (may be null)
     * is served as <url>/i.
     */
    static String storeFile(byte[] data, String extension, byte[] thumb) {
        String name = nextId("f") + extension;
        StoredFile f = new StoredFile(data, contentType(extension));
        if (thumb != null) f.thumb = new StoredFile(thumb, contentType(imageExtension(thumb)));
        FILES.put(name, f);
        return FILES_PREFIX + name;
    }

    /**
     * GET /files/pc/:name[/:size[/:size2]] (no sign-in) -> the file's bytes. The app asks for sizes
     * by appending /t or /m, which get the file as it is; a video's picture is /i (also /i/m).
     * Seeded files come from data/protocolcontent/files.
     */
    static Object serveFile(Req req, String size) throws Exception {
        StoredFile f = findFile(req.pathParam("name"));
        if (f == null) throw new ApiError(404, "NotFound");
        if ("i".equals(size)) {
            // A video sent without a picture (the phone could not take a frame) shows the seeded one.
            f = f.thumb != null ? f.thumb : findFile(VIDEO_PICTURE);
            if (f == null) throw new ApiError(404, "NotFound");
        }
        // The route table answers in JSON only, so the bytes are written here directly.
        HttpExchange ex = req.exchange;
        ex.getResponseHeaders().set("Content-Type", f.type);
        ex.sendResponseHeaders(200, f.data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(f.data);
        }
        return null;
    }

    /** An uploaded file, or a seeded one from data/protocolcontent/files; null when neither exists. */
    private static StoredFile findFile(String name) throws IOException {
        StoredFile f = FILES.get(name);
        if (f == null && !name.startsWith(".") && !name.contains("..")) {
            Path p = StandInServer.dataFile(SEED_DIR + "files/" + name);
            if (Files.isRegularFile(p)) {
                f = new StoredFile(Files.readAllBytes(p), contentType(name.substring(Math.max(0, name.lastIndexOf('.')))));
                FILES.put(name, f);
            }
        }
        return f;
    }

    private static String imageExtension(byte[] data) {
        if (data.length > 4 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') return ".png";
        if (data.length > 3 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') return ".gif";
        return ".jpg";
    }

    private static String contentType(String extension) {
        switch (extension.toLowerCase(Locale.ROOT)) {
            case ".png": return "image/png";
            case ".gif": return "image/gif";
            case ".jpg": case ".jpeg": return "image/jpeg";
            case ".mp4": return "video/mp4";
            case ".amr": return "audio/amr";
            case ".wav": return "audio/wav";
            case ".mp3": return "audio/mpeg";
            default: return "application/octet-stream";
        }
    }

    // ---------------------------------------------------------------- accounts

    /** assistant.json: the notes of the school-home assistant (ProtocolCore.SECRETARY_ID): [{id, text, createAt}] */
    private static void seedAssistantNotes() {
        try {
            for (JsonElement e : StandInServer.readJsonData(SEED_DIR + "assistant.json").getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                NoteRec n = new NoteRec();
                n.id = Accounts.str(o, "id");
                n.sender = ProtocolCore.SECRETARY_ID;
                n.type = TYPE_TEXT;
                n.entry = 100;      // Note.ENTRY_SYSTEM
                n.createAt = n.userTime = o.get("createAt").getAsLong();
                n.text = Accounts.str(o, "text");
                NOTES.put(n.id, n);
            }
        } catch (ApiError e) {
            // Reported by readJsonData; the assistant then has no notes.
        }
    }

    /**
     * The editors' account owns the seeded forums and wrote their first topics; the app fetches it
     * like any other user. It has no password, so nobody signs in with it.
     */
    private static void ensureEditorAccount() {
        if (Accounts.BY_ID.containsKey(EDITOR_ID)) return;
        Account a = new Account(EDITOR_ID);
        JsonObject p = a.profile;
        p.addProperty("id", EDITOR_ID);
        p.addProperty("firstName", "小豆豆编辑部");
        p.addProperty("doudouNo", "9" + EDITOR_ID);
        p.addProperty("gender", 0);
        p.addProperty("desc", "家园共育话题的主持人");
        p.addProperty("url", "");
        p.addProperty("area", "北京");
        p.addProperty("v", 1);
        p.addProperty("createAt", 1420070400000L);
        p.addProperty("icon", FILES_PREFIX + "editor.png");
        p.addProperty("cover", "");
        p.addProperty("type", 2);          // User.TYPE_ORG
        p.addProperty("orgType", 0);
        p.addProperty("school", "");
        p.addProperty("who", WHO_ADMIN);
        p.addProperty("kidUserId", "");
        p.addProperty("dadUserId", "");
        p.addProperty("momUserId", "");
        p.addProperty("clsUserId", "");
        p.add("chargeOf", new JsonArray());
        p.add("tag", new JsonArray());
        p.addProperty("mobile", "");
        p.addProperty("extMobile", "");
        p.addProperty("deleted", false);
        Accounts.BY_ID.put(EDITOR_ID, a);
    }

    private static String profileString(String userId, String key) {
        Account a = Accounts.byId(userId);
        return a == null ? "" : Accounts.str(a.profile, key);
    }

    private static boolean isManager(String userId) {
        Account a = Accounts.byId(userId);
        JsonElement who = a == null ? null : a.profile.get("who");
        int w = who == null || who.isJsonNull() ? -1 : who.getAsInt();
        return w == WHO_MASTER || w == WHO_ADMIN;
    }

    /** A parent answers meetings and surveys for the kid (the profile's kidUserId). */
    private static String replierOf(String userId) {
        String kid = profileString(userId, "kidUserId");
        return kid.isEmpty() ? userId : kid;
    }

    // ---------------------------------------------------------------- helpers

    /** Ids carry a prefix by kind and a running number; the number restarts with the server. */
    private static String nextId(String prefix) {
        return prefix + (++sequence);
    }

    /** The current time in ms, never the same twice: comments are known by their time. */
    private static long now() {
        long t = System.currentTimeMillis();
        if (t <= lastTime) t = lastTime + 1;
        lastTime = t;
        return t;
    }


    private static JsonObject dataPage(JsonArray items, boolean hasMore) {
        JsonObject o = data(items);
        o.addProperty("hasMore", hasMore);
        return o;
    }

    interface ToJson<T> {
        JsonObject apply(T t) throws ApiError;
    }

    private static <T> boolean page(Req req, List<T> newestFirst, ToLongFunction<T> time, JsonArray out, ToJson<T> toJson)
            throws ApiError {
        return page(req, newestFirst, time, out, toJson, DEFAULT_PAGE);
    }

    /**
     * Keeps the items after since and before until (both exclusive, when given), skips page * count
     * of them (page from 0, when given) and adds count to out. Returns whether more remained.
     */
    private static <T> boolean page(Req req, List<T> newestFirst, ToLongFunction<T> time, JsonArray out,
            ToJson<T> toJson, int defaultCount) throws ApiError {
        long since = longParam(req, "since", -1);
        long until = longParam(req, "until", -1);
        int count = countParam(req, defaultCount);
        List<T> kept = new ArrayList<>();
        for (T item : newestFirst) {
            long t = time.applyAsLong(item);
            if (since >= 0 && t <= since) continue;
            if (until >= 0 && t >= until) continue;
            kept.add(item);
        }
        int from = Math.min(kept.size(), Math.max(0, intParam(req, "page", 0)) * count);
        int to = Math.min(kept.size(), from + count);
        for (T item : kept.subList(from, to)) out.add(toJson.apply(item));
        return to < kept.size();
    }

    private static int countParam(Req req, int def) throws ApiError {
        int count = intParam(req, "count", def);
        return count <= 0 ? def : Math.min(count, MAX_PAGE);
    }



    private static double doubleParam(Req req, String key) throws ApiError {
        String v = req.param(key);
        if (v == null) return 0;
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            throw new ApiError(400, "InvalidParameter").with("field", key);
        }
    }

    private static boolean boolParam(Req req, String key) {
        String v = req.param(key);
        return v != null && (v.equals("1") || v.equalsIgnoreCase("true"));
    }

    /** A JSON array of strings, or a comma separated list; empty when absent. */
    private static List<String> listParam(Req req, String key) throws ApiError {
        List<String> out = new ArrayList<>();
        String v = req.param(key);
        if (v == null) return out;
        if (v.startsWith("[")) {
            JsonArray a = jsonArrayParam(req, key);
            for (JsonElement e : a) {
                if (!e.isJsonNull() && !e.getAsString().isEmpty()) out.add(e.getAsString());
            }
        } else {
            for (String s : v.split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
        }
        return out;
    }

    private static JsonArray jsonArrayParam(Req req, String key) throws ApiError {
        String v = req.param(key);
        if (v == null) return null;
        try {
            return JsonParser.parseString(v).getAsJsonArray();
        } catch (RuntimeException e) {
            throw new ApiError(400, "InvalidParameter").with("field", key);
        }
    }

    private static JsonArray strings(Iterable<String> values) {
        JsonArray a = new JsonArray();
        for (String s : values) a.add(s);
        return a;
    }

    private static int intOf(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private ProtocolContent() {
    }
}
