/*
 * Ties the device's push registration (channel id and push user id) to the signed-in app user and
 * its tag set, and keeps the last confirmed state in a private preferences file. start() registers
 * with the push SDK. setCurrentUser compares the stored user with the new one, signs the old user
 * out on the server and then signs the new one in. setTags removes stale tags through the SDK, and
 * onTagsDeleted then re-applies the profile's tags, while onTagsSet starts a sign-in that carries
 * the tag array. Sign-in runs on one background thread, guarded by LOCK, that retries every two
 * minutes, and the stored values are only written after the server accepts. The static flags
 * isStarting and isClearingTag coordinate these calls.
 */
package com.brinotro.xdddev.jia.util.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushSettings;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.entity.Account;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.exception.XddNetworkException;
import com.brinotro.xdddev.jia.exception.XddProtocolAbortedException;
import com.brinotro.xdddev.jia.protocol.JSONProtocol;
import com.brinotro.xdddev.jia.system.XThread;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.util.LogUtils;
import com.brinotro.xdddev.jia.util.SystemUtil;
import com.brinotro.xdddev.jia.util.UmengAnalyticsUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public abstract class AbstractPushManager {
    /**
     * Keys for the last signed-in channel id, push user id, app user id and tag JSON string;
     * onSignIn writes all four together in one edit.
     */
    private static final String PREF_KEY_CHANNEL_ID = "com.brinotro.xdddev.baiduPush.channelId";
    private static final String PREF_KEY_BD_USER_ID = "com.brinotro.xdddev.baiduPush.bd_userId";
    private static final String PREF_KEY_KMX_USER_ID = "com.brinotro.xdddev.baiduPush.kmx_user_id";
    private static final String PREF_KEY_BD_TAG_STRING = "com.brinotro.xdddev.baiduPush.bd_tag_string";
    
    private static final String API_KEY = "YOUR_BAIDU_PUSH_API_KEY"; 
    private static final String API_KEY_DEV = "YOUR_BAIDU_PUSH_API_KEY"; 
    /**
     * 2 * 60 * 1000 = 120000 ms, the wait between two sign-in attempts in ensureTokenSignedIn.
     */
    private static final long NETWORK_ERROR_DELAY = 2 * 60 * 1000; // milliseconds

    /**
     * Non-null while a sign-in thread exists; ensureSignIn starts no other thread while it is set,
     * and run() clears it after a successful sign-in.
     */
    private static EnsureSignInThread signInThread;
    private static boolean isStarted = false;
    /**
     * Blocks repeated startWork calls from start() until setStarted resets it.
     */
    private static boolean isStarting = false;

    private static final Object LOCK = new Object();
    /**
     * Set by clearTags just before it deletes tags, so that the next onTagsDeleted only resets it
     * instead of re-applying the profile's tags.
     */
    private static boolean isClearingTag = false;

    private static final SharedPreferences mPref = XddApp.context
            .getSharedPreferences("baidu_push_pref",
                    Context.MODE_PRIVATE);

    private static String mCurAPIKey = null;

    /**
     * The key is chosen once, by server mode, and cached in mCurAPIKey, so a later change of
     * server mode is not picked up.
     */
    private static String getApiKey(){
        if (mCurAPIKey == null) {
            if (XddApp.isDevServer()) {
            	mCurAPIKey = API_KEY_DEV;
            } else {
                mCurAPIKey = API_KEY;
            }
        }
        return mCurAPIKey;
    }
    
    /**
     * isStarting is cleared whatever the result, so a later start() can call startWork again.
     */
    public static void setStarted(boolean started) {
        LogUtils.i("Set push status - " + started);
        isStarted = started;
        isStarting = false;
    }
    
    public static boolean isStarted() {
        return isStarted;
    }

    public static void init() {
        // Baidu push debug mode is on for beta builds only
        LogUtils.i("Push init called.");
        PushSettings.enableDebugMode(XddApp.context, SystemUtil.isBeta());
    }

    /**
     * Synchronized so that two callers cannot both see isStarting as false and both call
     * startWork.
     */
    public static synchronized void start() {
        LogUtils.i("Push start called.");
        
        if (!isStarting) {
            LogUtils.i("Push starting...");
            isStarting = true;
            PushManager.startWork(XddApp.context,
                    0, getApiKey());
        }
    }
    
    public static void stop() {
        LogUtils.i("Push stop called.");
        // Switching to the empty user signs out any stored user before the SDK is stopped.
        setCurrentUser("");
        PushManager.stopWork(XddApp.context);
    }

    public static void setCurrentUser(String newUserId) {
        String userId = "", channelId = "", bdUserId = "";
        if (mPref != null) {
            userId = mPref.getString(PREF_KEY_KMX_USER_ID, "");
            channelId = mPref.getString(PREF_KEY_CHANNEL_ID, "");
            bdUserId = mPref.getString(PREF_KEY_BD_USER_ID, "");
        }
        LogUtils.i("old user is " + userId + ", setCurrentUser - " + newUserId);
        // Without a stored channel id and push user id there is nothing to sign in with, so
        // registration is started instead and this user change is not applied.
        if (channelId.length() <= 0 || bdUserId.length() <= 0) {
            start();
        } else {
            // Example: stored "u1" and new "u2" signs out u1 on the server and then signs in u2,
            // but only if the sign-out completes with code 0; the same id does nothing.
            if (!userId.equals(newUserId)) {
                final String fChannelId = channelId;
                final String fBdUserId = bdUserId;

                if (userId.length() > 0) {
                    PushSigninProtocol p = PushSigninProtocol.getBDSignOut(channelId,
                            bdUserId, userId);
                    TaskUtil.executeProtocol(p, new TaskUtil.ProtocolCompletion() {
                        @Override
                        public void onComplete(int code, XddException exception) {
                            LogUtils.i("setCurrentUser sign out onComplete "
                                            + code);
                            // Any nonzero code leaves the preferences unchanged, so the old user
                            // stays recorded and a later call tries again.
                            if (code == 0) {
                                setCurrentUser(fChannelId, fBdUserId, newUserId);
                            }
                        }
                    });
                } else {
                    LogUtils.i("setCurrentUser old is empty, no need to sign out");
                    setCurrentUser(fChannelId, fBdUserId, newUserId);
                }
            } else {
                LogUtils.i("setCurrentUser User not changed.");
            }
        }
    }
    
    public static void onTagsSet(List<String> tags) {
        String userId = "", channelId = "", bdUserId = "";
        if (mPref != null) {
            userId = mPref.getString(PREF_KEY_KMX_USER_ID, "");
            channelId = mPref.getString(PREF_KEY_CHANNEL_ID, "");
            bdUserId = mPref.getString(PREF_KEY_BD_USER_ID, "");
        }
        // The tag list is sent and stored as a JSON array string, for example ["a","b"].
        JSONArray array = new JSONArray(tags);
        ensureSignIn(channelId, bdUserId, userId, array.toString());
    }
    
    public static void onTagsDeleted(List<String> deletedTags) {
        if (!isClearingTag) {
            Profile profile = ProfileDao.getCurrent();
            if (profile != null) {
                List<String> tagsToSet = profile.pushTags;
                // Non-empty profile tags go back to the SDK, while an empty or null list skips the
                // SDK and signs in straight away with "[]".
                if (tagsToSet != null && tagsToSet.size() > 0) {
                    PushManager.setTags(XddApp.context, tagsToSet);
                } else {
                    onTagsSet(new ArrayList<String>());
                }
            }
        } else {
            isClearingTag = false;
        }
    }

    /**
     * An empty or null user clears the SDK tags and records the empty user with "[]" locally,
     * without a server request. A non-empty user is only signed in if it matches the current
     * account; otherwise nothing happens.
     */
    private static void setCurrentUser(String channelId, String bdUserId,
            String userId) {
        if (userId == null || userId.length() <= 0) {
            clearTags();
            onSignIn(channelId, bdUserId, userId, "[]");
        } else {
            LogUtils.i("start to set user " + userId + " " + channelId + " "
                    + bdUserId);

            Account acct = AccountDao.getCurrent();
            if (acct != null && acct.userid.equals(userId)) {
                // Null tags means the request carries no tag parameter and null is stored as the
                // tag string.
                ensureSignIn(channelId, bdUserId, userId, null);
            }
        }
    }
    
    /**
     * Both the class monitor and LOCK are held; run() takes LOCK to clear the field. A call made
     * while a thread is running is dropped, together with its arguments.
     */
    public static synchronized void ensureSignIn(String channelId, String bdUserId,
            String userId, String tags) {
        synchronized (LOCK) {
            if (signInThread == null) {
                signInThread = new EnsureSignInThread(channelId, bdUserId,
                        userId, tags);
                signInThread.start();
            }
        }
    }

    private static void onSignIn(String channelId, String bdUserId,
            String userId, String tags) {
        LogUtils.i("signIn finished " + userId + " " + channelId + " "
                + bdUserId + "\ntags: " + tags);
        // commit() writes synchronously, so the values are on disk before run() releases
        // signInThread.
        mPref.edit().putString(PREF_KEY_CHANNEL_ID, channelId)
                .putString(PREF_KEY_BD_USER_ID, bdUserId)
                .putString(PREF_KEY_KMX_USER_ID, userId)
                .putString(PREF_KEY_BD_TAG_STRING, tags).commit();
    }
    
    /**
     * Diffs the new tags against the stored tag JSON. Example: stored ["a","b"] and new ["b","c"]
     * give deletedTags ["a"], which is sent to delTags. Stored ["a"] and new ["a","c"] leave
     * nothing to delete, so onTagsDeleted runs at once and re-applies the profile's tags, not this
     * list. An empty new list deletes all stored tags, and if both lists are empty nothing
     * happens.
     */
    public static void setTags(List<String> tags) {
        if (tags == null) {
            tags = new ArrayList<String>();
        }
        String tagList = mPref.getString(PREF_KEY_BD_TAG_STRING, "[]");
        List<String> oldTags = JSONProtocol.parseStringArray(tagList);
        if (oldTags.size() > 0 || tags.size() > 0) {
            if (tags.size() > 0) {
                List<String> deletedTags = new ArrayList<String>(oldTags);
                deletedTags.removeAll(tags);
                if (deletedTags.size() > 0) {
                    PushManager.delTags(XddApp.context, deletedTags);
                } else {
                    onTagsDeleted(deletedTags);
                }
            } else {
                PushManager.delTags(XddApp.context, oldTags);
            }
        }
    }

    private static void clearTags() {
        String tagList = mPref.getString(PREF_KEY_BD_TAG_STRING, "[]");
        List<String> oldTags = JSONProtocol.parseStringArray(tagList);
        LogUtils.i("Clearing tags: " + tagList);
        // isClearingTag is only set when a delTags call is actually made, so a flag is never left
        // set with no deletion pending.
        if (oldTags != null && oldTags.size() > 0) {
            isClearingTag = true;
            PushManager.delTags(XddApp.context, oldTags);
        }
    }

    /**
     * Carries the arguments fixed when ensureSignIn created it and signs in with exactly those
     * values.
     */
    private static class EnsureSignInThread extends XThread {
        private String mChannelId;
        private String mBdUserId;
        private String mUserId;
        private String mTagString;

        public EnsureSignInThread(String channelId, String bdUserId,
                String userId, String tagString) {
            super();
            mChannelId = channelId;
            mBdUserId = bdUserId;
            mUserId = userId;
            mTagString = tagString;
        }

        @Override
        public void run() {
            if (ensureTokenSignedIn()) {
                onSignIn(mChannelId, mBdUserId, mUserId, mTagString);
                synchronized (LOCK) {
                    signInThread = null;
                }
            }
        }

        /**
         * Returns true only when the request succeeded. With no current account it returns false,
         * so the caller keeps retrying every two minutes until an account exists. Interrupts,
         * aborts and unexpected exceptions also return false and are retried. XddException errors,
         * including network ones, are routed to handleException with isSigningIn set to true.
         */
        private boolean signinTokenSync() {
            Account acct = AccountDao.getCurrent();
            if (acct != null) {
                PushSigninProtocol p = PushSigninProtocol.getBDPush(mChannelId,
                        mBdUserId, mTagString);
                try {
                    p.execute();
                    return true;
                } catch (InterruptedException e) {
                    LogUtils.i("PushSigninProtocol cancelled" + e);
                } catch (XddProtocolAbortedException e) {
                    LogUtils.i("PushSigninProtocol cancelled" + e);
                } catch (XddNetworkException xne) {
                    LogUtils.e("Encountered XddNetworkException: " + xne);
                    return handleException(xne, true);
                } catch (XddException e) {
                    LogUtils.e("Execute PushSigninProtocol error" + e);
                    return handleException(e, true);
                } catch (Exception e) {
                	e.printStackTrace();
                    LogUtils.e("Execute PushSigninProtocol error" + e);
                }
            }

            return false;
        }

        private boolean ensureTokenSignedIn() {
            // Loops until signinTokenSync succeeds and sleeps NETWORK_ERROR_DELAY after each
            // failure; the loop only stops with false when the sleep is interrupted.
            for (int i = 0; !signinTokenSync(); ++i) {
                LogUtils.i("ensureTokenSignedIn + " + i);
                LogUtils.e("Sign in failed, no one tells to quit, sleep then retry");
                try {
                    Thread.sleep(NETWORK_ERROR_DELAY);
                } catch (InterruptedException e) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Returns whether to treat the failure as success. With isSigningIn true, as the only
         * caller passes, every code returns false and so leads to a retry. With false, 401 and 403
         * re-enter ensureTokenSignedIn, while 0, 10004 and 70000 count as success. Codes not
         * listed are sent to the analytics error report.
         */
        private boolean handleException(XddException e, boolean isSigningIn) {
            int code = e.getCode();
            switch (code) {
                case 502:
                case 503: // HTTP_SERVICE_UNAVAILABLE
                case 500: // HTTP_INTERNAL_ERROR
                case 10002:
                case 10006:
                case 10007:
                case 10009:
                    return false; // retry later
                case 403:
                    if (!isSigningIn) {
                        LogUtils.e("403 Forbidden, retry to sign in");
                        return ensureTokenSignedIn();
                    } else {
                        LogUtils.e("Push 403 Forbidden, signing in, will not retry, stop the thread and return");
                        return false;
                    }
                case 401:
                    if (!isSigningIn) {
                        LogUtils.e("Push 401 Unauthorized, not signing in, retry to sign in");
                        return ensureTokenSignedIn();
                    } else {
                        LogUtils.e("Push 401 Unauthorized, signing in, will not retry, stop the thread and return");
                        return false;
                    }
                case 10004:
                case 70000:
                    return !isSigningIn;
                case 404:
                    LogUtils.e("Push 404 Not Found, will not retry, stop the thread and return");
                    return false;
                case 0:
                    return !isSigningIn;
                default:
                    break;
            }
            UmengAnalyticsUtil.errorReport("[UM_ERROR]: ", "KPush", e);
            return false;
        }
    }
}
