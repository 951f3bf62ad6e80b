package com.brinotro.xdddev.jia.entity.cache;

import android.database.sqlite.SQLiteDatabase;

import com.brinotro.xdddev.jia.XddApp;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-memory cache of entities read from the database, by class and natural key (for example
 * NoteDao keeps notes by note id). Each class keeps its most recently used MAX_PER_CLASS
 * entries. The cache belongs to one database: when XddApp.database is replaced, it starts empty.
 */
public class ObjectCache {

    private static final int MAX_PER_CLASS = 500;

    private static ObjectCache instance;

    private final Map<Class<?>, Map<Object, Object>> caches = new HashMap<Class<?>, Map<Object, Object>>();

    private SQLiteDatabase database;

    private ObjectCache() {
    }

    public static synchronized ObjectCache getInstance() {
        if (instance == null) {
            instance = new ObjectCache();
        }
        return instance;
    }

    /**
     * Returns null when nothing is cached under the key, or the key is null.
     */
    public synchronized Object get(Class<?> c, Object key) {
        if (key == null) {
            return null;
        }
        Map<Object, Object> map = cacheOf(c, false);
        return map != null ? map.get(key) : null;
    }

    /**
     * A null key or value is ignored.
     */
    public synchronized void set(Class<?> c, Object key, Object value) {
        if (key == null || value == null) {
            return;
        }
        cacheOf(c, true).put(key, value);
    }

    public synchronized void remove(Class<?> c, Object key) {
        if (key == null) {
            return;
        }
        Map<Object, Object> map = cacheOf(c, false);
        if (map != null) {
            map.remove(key);
        }
    }

    public synchronized boolean contains(Class<?> c, Object key) {
        return get(c, key) != null;
    }

    /**
     * Drops every entry of the class.
     */
    public synchronized void clear(Class<?> c) {
        caches.remove(c);
    }

    /**
     * Drops every entry.
     */
    public synchronized void cleanup() {
        caches.clear();
    }

    private Map<Object, Object> cacheOf(Class<?> c, boolean create) {
        if (database != XddApp.database) {
            caches.clear();
            database = XddApp.database;
        }
        Map<Object, Object> map = caches.get(c);
        if (map == null && create) {
            map = new LinkedHashMap<Object, Object>(16, 0.75f, true) {
                private static final long serialVersionUID = 1L;

                @Override
                protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
                    return size() > MAX_PER_CLASS;
                }
            };
            caches.put(c, map);
        }
        return map;
    }
}
