package com.brinotro.xdddev.jia.entity;

import java.io.Serializable;

import org.json.JSONException;

/**
 * Base of every stored entity. Rows live in the table named by the subclass's @Table, one column
 * per @Column field (see PersistenceHelper), plus the row id column "identity". Entities are
 * Serializable because screens pass them in Intents and saved state.
 */
public abstract class AbstractEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Row id of the "identity" column. 0 until AbstractDao.insert stores the entity; update and
     * delete find the row by it.
     */
    public long identity;

    /**
     * Called after the columns are read from a row, to rebuild the fields that are kept as text
     * (JSON arrays and the like). Subclasses call super first.
     */
    public void buildSubFields() throws JSONException {
    }

    /**
     * The natural key ObjectCache keeps this entity under, or null when it has none.
     */
    public Object key() {
        return null;
    }
}
