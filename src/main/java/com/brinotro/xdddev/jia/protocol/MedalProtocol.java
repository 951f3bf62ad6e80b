/*
 * Five request types share this class; each static factory fills only the fields its type reads,
 * and the type decides the method (POST only for issuing), the URL and the parameters. handleJson
 * turns the "data" array into medals or medalings and upserts each by its server id. For medalings
 * it also fetches the receivers through UserProtocol. fetchAllMedalingsInClassByMedalId builds one
 * instance per page and runs it directly, collecting each page's medalings until the server
 * reports no more.
 */
package com.brinotro.xdddev.jia.protocol;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AbstractDao;
import com.brinotro.xdddev.jia.dao.MedalDao;
import com.brinotro.xdddev.jia.dao.MedalingDao;
import com.brinotro.xdddev.jia.entity.Medal;
import com.brinotro.xdddev.jia.entity.Medaling;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Medals: the medals of a class (with how often each was issued there), the medals a user
 * received, a user's medalings of one medal, all medalings of a medal in a class, and issuing
 * several medals to a student. Medals are stored in MedalDao and medalings in MedalingDao.
 */
public class MedalProtocol extends JSONProtocol {

    private static final String URL_CLASS_MEDALS = "s/class/%s/medals";
    private static final String URL_USER_MEDALS = "s/user/%s/medals";
    private static final String URL_USER_MEDALINGS = "s/user/%s/medal/%s/medalings";
    private static final String URL_CLASS_MEDALINGS = "s/class/%s/medal/%s/medalings";
    private static final String URL_ISSUE = "s/user/%s/medalings";

    /**
     * Page size when walking through all medalings of a class.
     */
    private static final int CLASS_MEDALINGS_PAGE_SIZE = 50;

    private static final int TYPE_CLASS_MEDALS = 1;
    private static final int TYPE_USER_MEDALS = 2;
    private static final int TYPE_USER_MEDALINGS = 3;
    private static final int TYPE_CLASS_MEDALINGS = 4;
    private static final int TYPE_ISSUE = 5;

    private final int mType;
    private String mUserId;
    private String mClassUserId;
    private String mMedalId;
    private List<String> mMedalIds;
    /**
     * The value -1 means "not sent" for mSince, mUntil and mCount; 0 counts as a real time and is
     * sent.
     */
    private long mSince = -1;
    private long mUntil = -1;
    private int mCount = -1;
    /**
     * Only the class-medalings type sends a page, counting from 0.
     */
    private int mPage;

    /**
     * Both result lists start out empty and handleJson only ever replaces them with new lists, so
     * they are never null.
     */
    private List<Medal> mMedalResult = new ArrayList<Medal>();
    private List<Medaling> mMedalingResult = new ArrayList<Medaling>();
    /**
     * Read from the top-level answer for every type, not from inside "data".
     */
    private boolean mHasMore;

    private MedalProtocol(int type) {
        mType = type;
        this.method = type == TYPE_ISSUE ? Method.POST : Method.GET;
    }

    public static MedalProtocol getFetchMedalsProtocol(String classUserId) {
        MedalProtocol p = new MedalProtocol(TYPE_CLASS_MEDALS);
        p.mClassUserId = classUserId;
        return p;
    }

    public static MedalProtocol getUserMedals(String userId) {
        MedalProtocol p = new MedalProtocol(TYPE_USER_MEDALS);
        p.mUserId = userId;
        return p;
    }

    /**
     * afterTime and beforeTime are milliseconds, -1 for none; a count of -1 lets the server pick.
     */
    public static MedalProtocol getUserMedalMedaling(String userId, String medalId, String classUserId,
            long afterTime, long beforeTime, int count) {
        MedalProtocol p = new MedalProtocol(TYPE_USER_MEDALINGS);
        p.mUserId = userId;
        p.mMedalId = medalId;
        p.mClassUserId = classUserId;
        p.mSince = afterTime;
        p.mUntil = beforeTime;
        p.mCount = count;
        return p;
    }

    /**
     * Uses the issue type, the only one sent as a POST.
     */
    public static MedalProtocol IssueMultipleMedals(String userId, List<String> medalIds) {
        MedalProtocol p = new MedalProtocol(TYPE_ISSUE);
        p.mUserId = userId;
        p.mMedalIds = medalIds;
        return p;
    }

    /**
     * Runs on the calling thread: pages through every medaling of the medal in the class and
     * returns them newest first. Their receivers are fetched into UserDao.
     */
    public static List<Medaling> fetchAllMedalingsInClassByMedalId(String classUserId, String medalId)
            throws Exception {
        List<Medaling> all = new ArrayList<Medaling>();
        int page = 0;
        // Each page is a new instance run on this thread. The loop also stops on an empty page, so
        // a server that keeps sending hasMore with no entries cannot make it spin forever.
        // Example: 120 medalings come as pages 0, 1 and 2 of 50, 50 and 20. An exception from
        // execute leaves the loop, and the pages gathered so far are not returned.
        while (true) {
            MedalProtocol p = new MedalProtocol(TYPE_CLASS_MEDALINGS);
            p.mClassUserId = classUserId;
            p.mMedalId = medalId;
            p.mPage = page;
            p.mCount = CLASS_MEDALINGS_PAGE_SIZE;
            p.execute();
            // Pages are appended in request order, so the result keeps the server's order across
            // pages.
            all.addAll(p.mMedalingResult);
            if (!p.mHasMore || p.mMedalingResult.isEmpty()) {
                break;
            }
            page++;
        }
        return all;
    }

    @Override
    protected String getURL() {
        String path;
        switch (mType) {
        case TYPE_CLASS_MEDALS:
            path = String.format(URL_CLASS_MEDALS, mClassUserId);
            break;
        case TYPE_USER_MEDALS:
            path = String.format(URL_USER_MEDALS, mUserId);
            break;
        case TYPE_USER_MEDALINGS:
            path = String.format(URL_USER_MEDALINGS, mUserId, mMedalId);
            break;
        case TYPE_CLASS_MEDALINGS:
            path = String.format(URL_CLASS_MEDALINGS, mClassUserId, mMedalId);
            break;
        // The default branch serves TYPE_ISSUE and also any type not listed above.
        default:
            path = String.format(URL_ISSUE, mUserId);
            break;
        }
        return XddApp.SYSTEM_HOST + path;
    }

    @Override
    protected void getParams(Map<String, Object> params) {
        if (mType == TYPE_USER_MEDALINGS) {
            // A count of 0 or less is left out, and classUserId is sent only when it is non-empty.
            if (mSince != -1) {
                params.put("since", mSince);
            }
            if (mUntil != -1) {
                params.put("until", mUntil);
            }
            if (mCount > 0) {
                params.put("count", mCount);
            }
            if (mClassUserId != null && mClassUserId.length() > 0) {
                params.put("classUserId", mClassUserId);
            }
        } else if (mType == TYPE_CLASS_MEDALINGS) {
            // Both values are always sent for this type; fetchAllMedalingsInClassByMedalId sets
            // count to CLASS_MEDALINGS_PAGE_SIZE.
            params.put("page", mPage);
            params.put("count", mCount);
        } else if (mType == TYPE_ISSUE) {
            params.put("medalIds", mMedalIds);
        }
    }

    @Override
    protected void handleJson(JSONObject object) throws Exception {
        // hasMore is set before the data check, so it is updated even when the answer has no
        // "data" array and the result lists keep their earlier contents.
        mHasMore = object.optBoolean("hasMore", false);
        JSONArray data = object.optJSONArray("data");
        if (data == null) {
            return;
        }
        if (mType == TYPE_CLASS_MEDALS || mType == TYPE_USER_MEDALS) {
            List<Medal> medals = new ArrayList<Medal>();
            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.optJSONObject(i);
                if (obj != null) {
                    Medal medal = parseMedal(obj);
                    saveMedal(medal);
                    medals.add(medal);
                }
            }
            mMedalResult = medals;
        } else {
            List<Medaling> medalings = new ArrayList<Medaling>();
            Set<String> userIds = new HashSet<String>();
            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.optJSONObject(i);
                if (obj != null) {
                    Medaling medaling = parseMedaling(obj);
                    saveMedaling(medaling);
                    medalings.add(medaling);
                    userIds.add(medaling.userId);
                }
            }
            mMedalingResult = medalings;
            // The set holds each receiver once, and an empty id is removed before fetching.
            userIds.remove("");
            if (!userIds.isEmpty()) {
                UserProtocol.fetchUsers(userIds, false);
            }
        }
    }

    /**
     * This is an upsert keyed on the server id. Copying the local identity makes update overwrite
     * the stored row instead of adding a second one.
     */
    private static void saveMedal(Medal medal) {
        Medal local = MedalDao.getMedalById(medal.id);
        if (local == null) {
            AbstractDao.insert(medal);
        } else {
            medal.identity = local.identity;
            AbstractDao.update(medal);
        }
    }

    /**
     * The same upsert as saveMedal, keyed on the medaling's server id in MedalingDao.
     */
    private static void saveMedaling(Medaling medaling) {
        Medaling local = MedalingDao.getMedalingById(medaling.id);
        if (local == null) {
            AbstractDao.insert(medaling);
        } else {
            medaling.identity = local.identity;
            AbstractDao.update(medaling);
        }
    }

    /**
     * The medals of the last class or user request, in the server's order.
     */
    public List<Medal> getMedalResult() {
        return mMedalResult;
    }
}
