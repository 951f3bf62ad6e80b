package com.brinotro.xdddev.jia.dao;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.db.PersistenceHelper;
import com.brinotro.xdddev.jia.entity.AbstractStoreItem;
import com.brinotro.xdddev.jia.entity.Note;
import com.brinotro.xdddev.jia.entity.NoteStoreItem;
import com.brinotro.xdddev.jia.entity.Store;
import com.brinotro.xdddev.jia.entity.TopicStoreItem;

import java.util.List;
import java.util.Map;

/**
 * A timeline store: the ordered list of items (notes or topics, by combinId) one timeline shows,
 * kept in the item class's table under a Store row. Each signed-in account has its own stores.
 * A sorted store pages newest first by combinId; the favorites store is unsorted and keeps the
 * order its items came in.
 */
public class StoreMgr {

    private static final String BY_STORE = "store_id=?";
    private static final String BY_STORE_AND_COMBIN_ID = "store_id=? AND combin_id=?";

    private final long storeId;
    private final String storeName;
    private final Class<? extends AbstractStoreItem> itemClass;
    private final boolean sorted;

    private StoreMgr(long storeId, String storeName, Class<? extends AbstractStoreItem> itemClass, boolean sorted) {
        this.storeId = storeId;
        this.storeName = storeName;
        this.itemClass = itemClass;
        this.sorted = sorted;
    }

    public static StoreMgr openHomeStore() {
        return openStore("home", NoteStoreItem.class, true);
    }

    public static StoreMgr openMyNotesStore() {
        return openStore("my_notes", NoteStoreItem.class, true);
    }

    public static StoreMgr openPrivateNotesStore() {
        return openStore("private_notes", NoteStoreItem.class, true);
    }

    public static StoreMgr openUserNotesStore(String userId) {
        return openStore("user_notes/" + userId, NoteStoreItem.class, true);
    }

    /**
     * Unsorted: favorites keep the order they came in.
     */
    public static StoreMgr openFavoriteStore() {
        return openStore("favorite", NoteStoreItem.class, false);
    }

    public static StoreMgr openUserPostStore(String userId) {
        return openStore("user_post/" + userId, NoteStoreItem.class, true);
    }

    public static StoreMgr openUserHomeworkStore(String userId) {
        return openStore("user_homework/" + userId, NoteStoreItem.class, true);
    }

    public static StoreMgr openUserFoodStore(String userId) {
        return openStore("user_food/" + userId, NoteStoreItem.class, true);
    }

    public static StoreMgr openUserCourseStore(String userId) {
        return openStore("user_course/" + userId, NoteStoreItem.class, true);
    }

    public static StoreMgr openUserTrendsStore(String userId) {
        return openStore("user_trends/" + userId, NoteStoreItem.class, true);
    }

    public static StoreMgr openUserChildRearingStore(String userId) {
        return openStore("user_child_rearing/" + userId, NoteStoreItem.class, true);
    }

    public static StoreMgr openForumTopicStore(String forumId) {
        return openStore("forum_topics/" + forumId, TopicStoreItem.class, true);
    }

    /**
     * The notes store of a timeline by its Note.NotesFrom* value; userId names the user for the
     * per-user timelines. Null for a timeline without a store (demo, search, kid).
     */
    public static StoreMgr openNotesStore(int from, String userId) {
        switch (from) {
        case Note.NotesFromHome:
            return openHomeStore();
        case Note.NotesFromMyTimeline:
            return openMyNotesStore();
        case Note.NotesFromMyPrivateTimeline:
            return openPrivateNotesStore();
        case Note.NotesFromUser:
            return openUserNotesStore(userId);
        case Note.NotesFromPost:
            return openUserPostStore(userId);
        case Note.NotesFromHomework:
            return openUserHomeworkStore(userId);
        case Note.NotesFromFood:
            return openUserFoodStore(userId);
        case Note.NotesFromCourse:
            return openUserCourseStore(userId);
        case Note.NotesFromTrends:
            return openUserTrendsStore(userId);
        case Note.NotesFromFavorite:
            return openFavoriteStore();
        case Note.NotesFromChildRearing:
            return openUserChildRearingStore(userId);
        default:
            return null;
        }
    }

    /**
     * Opens the store of that name for the current account, creating it on first use.
     */
    public static StoreMgr openStore(String name, Class<? extends AbstractStoreItem> itemClass, boolean sorted) {
        String fullName = AccountDao.getCurrentUserId() + "/" + name;
        Store store = findStore(fullName);
        if (store == null) {
            // Find again inside the transaction: another thread may have created it meanwhile.
            XddApp.database.beginTransaction();
            try {
                store = findStore(fullName);
                if (store == null) {
                    store = new Store();
                    store.storeName = fullName;
                    store.type = Store.StoreType.ENUM_ST_NOTE;
                    AbstractDao.insert(store);
                }
                XddApp.database.setTransactionSuccessful();
            } finally {
                XddApp.database.endTransaction();
            }
        }
        return new StoreMgr(store.identity, fullName, itemClass, sorted);
    }

    private static Store findStore(String fullName) {
        return AbstractDao.getObject(Store.class, new QueryBuilder().addEquals("store_name", fullName)
                .addAscendOrderBy(PersistenceHelper.IDENTITY));
    }

    public boolean isSorted() {
        return sorted;
    }

    public int getTotal() {
        return AbstractDao.countRows(itemClass, new QueryBuilder().addEquals("store_id", storeId));
    }

    /**
     * The first limit items: newest first in a sorted store, in store order in an unsorted one.
     */
    public List<? extends AbstractStoreItem> listWithLimit(int limit) {
        return AbstractDao.getAll(itemClass, false, BY_STORE, new String[] { String.valueOf(storeId) }, null, null,
                orderBy(false), limit > 0 ? String.valueOf(limit) : null);
    }

    /**
     * Up to limit items matching the where clause (on the item columns, e.g.
     * "combin_id<'...'"), oldest first when ascending and newest first otherwise. An unsorted
     * store lists in store order either way. A limit of 0 or less returns every match.
     */
    public List<? extends AbstractStoreItem> listWithWhereClause(String where, boolean ascending, int limit) {
        String selection = where != null && where.length() > 0 ? BY_STORE + " AND (" + where + ")" : BY_STORE;
        return AbstractDao.getAll(itemClass, false, selection, new String[] { String.valueOf(storeId) }, null, null,
                orderBy(ascending), limit > 0 ? String.valueOf(limit) : null);
    }

    public boolean containsCombinId(String combinId) {
        if (combinId == null) {
            return false;
        }
        return AbstractDao.countRows(itemClass, new QueryBuilder().addEquals("store_id", storeId)
                .addEquals("combin_id", combinId)) > 0;
    }

    /**
     * Adds the item info.get("id") under info.get("combinId"), or, when the store already has
     * that combinId, rewrites its id and type. Returns true when the item was added. Info without
     * a combinId is ignored.
     */
    public boolean insertItem(Map<String, String> info, int itemType) {
        String combinId = info.get("combinId");
        if (combinId == null) {
            return false;
        }
        AbstractStoreItem existing = AbstractDao.getObject(itemClass, BY_STORE_AND_COMBIN_ID,
                new String[] { String.valueOf(storeId), combinId });
        if (existing != null) {
            existing.extId = info.get("id");
            existing.itemType = itemType;
            AbstractDao.update(existing);
            return false;
        }
        AbstractStoreItem item = newItem();
        item.storeId = storeId;
        item.combinId = combinId;
        item.extId = info.get("id");
        item.itemType = itemType;
        return AbstractDao.insert(item) != -1;
    }

    /**
     * Adds a draft note ("id" and "combinId" in info).
     */
    public boolean insertDraft(Map<String, String> info) {
        return insertItem(info, Note.ItemTypeDraft);
    }

    /**
     * Marks or unmarks the item as a fracture: the store may lack items the server has just
     * below it.
     */
    public void setFracture(String combinId, boolean fracture) {
        if (combinId == null) {
            return;
        }
        AbstractStoreItem item = AbstractDao.getObject(itemClass, BY_STORE_AND_COMBIN_ID,
                new String[] { String.valueOf(storeId), combinId });
        if (item != null && item.isFractureItem != fracture) {
            item.isFractureItem = fracture;
            AbstractDao.update(item);
        }
    }

    public void removeByCombinId(String combinId) {
        if (combinId == null) {
            return;
        }
        AbstractDao.deleteAll(itemClass, BY_STORE_AND_COMBIN_ID, new String[] { String.valueOf(storeId), combinId });
    }

    /**
     * Removes every item of this store.
     */
    public void cleanAll() {
        AbstractDao.deleteAll(itemClass, BY_STORE, new String[] { String.valueOf(storeId) });
    }

    private String orderBy(boolean ascending) {
        if (!sorted) {
            return PersistenceHelper.IDENTITY + " ASC";
        }
        return ascending ? "combin_id ASC" : "combin_id DESC";
    }

    private AbstractStoreItem newItem() {
        try {
            return itemClass.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create " + itemClass.getName(), e);
        }
    }
}
