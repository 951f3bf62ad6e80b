package com.brinotro.xdddev.jia.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.db.PersistenceHelper;
import com.brinotro.xdddev.jia.entity.Account;
import com.brinotro.xdddev.jia.net.Base64;
import com.brinotro.xdddev.jia.protocol.ProfileProtocol;
import com.brinotro.xdddev.jia.task.util.TaskUtil;

import java.util.List;

/**
 * The accounts signed in on this device and the current one (status Account.STATUS_ACTIVE). The
 * current account is kept in memory once read; every write through this class or AbstractDao
 * drops that copy.
 */
public class AccountDao extends AbstractDao {

    /**
     * User id of the app's secretary (customer service) account, which has its own chat and
     * timeline handling.
     */
    public static final String secretaryId = "100000";

    private static Account current;
    private static boolean currentLoaded;
    private static SQLiteDatabase currentDb;
    /** Counts invalidations, so a read that raced with a write is not kept. */
    private static int generation;

    /**
     * The current account, or null when nobody is signed in.
     */
    public static Account getCurrent() {
        SQLiteDatabase db = XddApp.database;
        int readGeneration;
        synchronized (AccountDao.class) {
            if (currentLoaded && currentDb == db) {
                return current;
            }
            readGeneration = generation;
        }
        // Read without the lock: a thread inside a transaction holds the connection and may be
        // waiting for this lock.
        Account account = getObject(Account.class, "status=?", new String[] { String.valueOf(Account.STATUS_ACTIVE) });
        synchronized (AccountDao.class) {
            if (readGeneration == generation) {
                current = account;
                currentLoaded = true;
                currentDb = db;
            }
        }
        return account;
    }

    /**
     * The current account's user id, or "" when nobody is signed in, so it can always go into a
     * query argument or a comparison.
     */
    public static String getCurrentUserId() {
        Account account = getCurrent();
        return account != null && account.userid != null ? account.userid : "";
    }

    /**
     * The Authorization header of the current account, "Basic " + base64(userId:token), or null
     * when nobody is signed in with a token.
     */
    public static String getAuthHeader() {
        Account account = getCurrent();
        if (account == null || account.userid == null || account.token == null || account.token.length() == 0) {
            return null;
        }
        byte[] idAndToken = (account.userid + ":" + account.token).getBytes();
        return "Basic " + Base64.encode(idAndToken, 0, idAndToken.length);
    }

    /**
     * Every stored account, in the order they first signed in.
     */
    public static List<Account> getAccounts() {
        return getAll(Account.class, false, null, null, null, null, PersistenceHelper.IDENTITY + " asc", null);
    }

    public static Account getAccountByUserId(String userId) {
        if (userId == null) {
            return null;
        }
        return getObject(Account.class, "userid=?", new String[] { userId });
    }

    /**
     * Stores the account by user id: a known one keeps its row (and its account string when the
     * new one is empty), an unknown one is added. An active account becomes the only active one,
     * and its profile is fetched when none is stored (registration and third-party sign-in).
     */
    public static void updateAccount(Account account) {
        SQLiteDatabase db = XddApp.database;
        db.beginTransaction();
        try {
            if (account.status == Account.STATUS_ACTIVE) {
                ContentValues values = new ContentValues();
                values.put("status", Account.STATUS_INACTIVE);
                db.update(PersistenceHelper.getTableName(Account.class), values, "userid<>?",
                        new String[] { String.valueOf(account.userid) });
            }
            Account existing = getAccountByUserId(account.userid);
            if (existing != null) {
                account.identity = existing.identity;
                if (account.accountString == null || account.accountString.length() == 0) {
                    account.accountString = existing.accountString;
                }
                update(account);
            } else {
                insert(account);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            invalidateCache();
        }
        if (account.status == Account.STATUS_ACTIVE && ProfileDao.getProfile(account.userid) == null) {
            TaskUtil.executeProtocol(ProfileProtocol.getFetchProtocol(), null);
        }
    }

    /**
     * Leaves no account current; the accounts and their tokens stay.
     */
    public static void resetAccount() {
        ContentValues values = new ContentValues();
        values.put("status", Account.STATUS_INACTIVE);
        XddApp.database.update(PersistenceHelper.getTableName(Account.class), values, "status=?",
                new String[] { String.valueOf(Account.STATUS_ACTIVE) });
        invalidateCache();
    }

    /**
     * Drops the current sign-in: the current account loses its token and stops being current,
     * but stays in the list with its account string.
     */
    public static void clean() {
        ContentValues values = new ContentValues();
        values.put("status", Account.STATUS_INACTIVE);
        values.put("token", "");
        XddApp.database.update(PersistenceHelper.getTableName(Account.class), values, "status=?",
                new String[] { String.valueOf(Account.STATUS_ACTIVE) });
        invalidateCache();
    }

    public static void deleteAccountByUserId(String userId) {
        if (userId == null) {
            return;
        }
        XddApp.database.delete(PersistenceHelper.getTableName(Account.class), "userid=?", new String[] { userId });
        invalidateCache();
    }

    /**
     * Deletes the current account, if any.
     */
    public static void deleteCurrentAccountByUserId() {
        Account account = getCurrent();
        if (account != null) {
            deleteAccountByUserId(account.userid);
        }
    }

    static synchronized void invalidateCache() {
        current = null;
        currentLoaded = false;
        generation++;
    }
}
