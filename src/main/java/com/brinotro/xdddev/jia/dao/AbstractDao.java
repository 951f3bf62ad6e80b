package com.brinotro.xdddev.jia.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.db.PersistenceHelper;
import com.brinotro.xdddev.jia.entity.AbstractEntity;
import com.brinotro.xdddev.jia.entity.Account;
import com.brinotro.xdddev.jia.entity.cache.ObjectCache;
import com.brinotro.xdddev.jia.util.LogUtils;

import java.util.List;

/**
 * Generic storage of entities in XddApp.database (see PersistenceHelper for the mapping). The
 * DAOs extend it and build their queries on these methods. Selections are SQL with ? arguments;
 * a null selection matches every row. Lists are never null: no match gives an empty list.
 */
public abstract class AbstractDao {

    private static final String TAG = "AbstractDao";

    private static final String BY_IDENTITY = PersistenceHelper.IDENTITY + "=?";

    /**
     * The first matching row, or null.
     */
    public static <T extends AbstractEntity> T getObject(Class<T> c, String selection, String[] args) {
        List<T> list = getAll(c, false, selection, args, null, null, null, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public static <T extends AbstractEntity> T getObject(Class<T> c, long identity) {
        return getObject(c, BY_IDENTITY, new String[] { String.valueOf(identity) });
    }

    /**
     * The first row of the query in its order, or null. The query's own limit is ignored.
     */
    public static <T extends AbstractEntity> T getObject(Class<T> c, QueryBuilder q) {
        List<T> list = getAll(c, q.isDistinct(), q.getSelection(), q.getSelectionArgs(), q.getGroupBy(), q.getHaving(),
                q.getOrderBy(), "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public static <T extends AbstractEntity> List<T> getAll(Class<T> c) {
        return getAll(c, false, null, null, null, null, null, null);
    }

    /**
     * The arguments are those of SQLiteDatabase.query; a null limit returns every match.
     */
    public static <T extends AbstractEntity> List<T> getAll(Class<T> c, boolean distinct, String selection,
            String[] args, String groupBy, String having, String orderBy, String limit) {
        String table = PersistenceHelper.getTableName(c);
        Cursor cursor = XddApp.database.query(distinct, table, null, selection, args, groupBy, having, orderBy, limit);
        try {
            return PersistenceHelper.fromCursorAll(c, cursor);
        } finally {
            cursor.close();
        }
    }

    public static <T extends AbstractEntity> List<T> getAll(Class<T> c, QueryBuilder q) {
        return getAll(c, q.isDistinct(), q.getSelection(), q.getSelectionArgs(), q.getGroupBy(), q.getHaving(),
                q.getOrderBy(), q.getLimit());
    }

    /**
     * Stores the entity as a new row and sets its identity. Returns the identity, or -1 when the
     * row could not be written.
     */
    public static long insert(AbstractEntity e) {
        String table = PersistenceHelper.getTableName(e.getClass());
        ContentValues values = PersistenceHelper.toContentValues(e);
        long id = XddApp.database.insert(table, PersistenceHelper.IDENTITY, values);
        if (id == -1) {
            LogUtils.e(TAG, "insert into " + table + " failed");
        } else {
            e.identity = id;
            entityChanged(e);
        }
        return id;
    }

    /**
     * Rewrites the row of the entity's identity. Returns the number of rows changed (0 when the
     * entity was never stored).
     */
    public static int update(AbstractEntity e) {
        String table = PersistenceHelper.getTableName(e.getClass());
        ContentValues values = PersistenceHelper.toContentValues(e);
        int rows = XddApp.database.update(table, values, BY_IDENTITY, new String[] { String.valueOf(e.identity) });
        entityChanged(e);
        return rows;
    }

    public static int delete(AbstractEntity e) {
        String table = PersistenceHelper.getTableName(e.getClass());
        int rows = XddApp.database.delete(table, BY_IDENTITY, new String[] { String.valueOf(e.identity) });
        Object key = e.key();
        if (key != null) {
            ObjectCache.getInstance().remove(e.getClass(), key);
        }
        if (e instanceof Account) {
            AccountDao.invalidateCache();
        }
        return rows;
    }

    /**
     * Deletes the matching rows (every row for a null selection) and returns how many.
     */
    public static int deleteAll(Class<?> c, String selection, String[] args) {
        String table = PersistenceHelper.getTableName(c);
        int rows = XddApp.database.delete(table, selection, args);
        // The cache cannot tell which of its entries matched.
        ObjectCache.getInstance().clear(c);
        if (Account.class.isAssignableFrom(c)) {
            AccountDao.invalidateCache();
        }
        return rows;
    }

    public static int deleteAllByQuery(Class<?> c, QueryBuilder q) {
        return deleteAll(c, q.getSelection(), q.getSelectionArgs());
    }

    /**
     * A null query counts every row.
     */
    public static int countRows(Class<?> c, QueryBuilder q) {
        String table = PersistenceHelper.getTableName(c);
        if (q == null) {
            return (int) DatabaseUtils.queryNumEntries(XddApp.database, table);
        }
        return (int) DatabaseUtils.queryNumEntries(XddApp.database, table, q.getSelection(), q.getSelectionArgs());
    }

    /**
     * A cached copy under the same key is replaced, so readers through the cache see the stored
     * state.
     */
    private static void entityChanged(AbstractEntity e) {
        Object key = e.key();
        if (key != null) {
            ObjectCache cache = ObjectCache.getInstance();
            if (cache.get(e.getClass(), key) != null) {
                cache.set(e.getClass(), key, e);
            }
        }
        if (e instanceof Account) {
            AccountDao.invalidateCache();
        }
    }
}
