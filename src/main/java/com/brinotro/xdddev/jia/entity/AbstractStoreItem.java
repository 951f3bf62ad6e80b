package com.brinotro.xdddev.jia.entity;

import com.brinotro.xdddev.jia.annotation.Column;

/**
 * One entry of a timeline store (see StoreMgr): it points at a note or a topic by id and orders
 * the timeline by combinId, the creation time and id combined so that newer items sort higher.
 */
public abstract class AbstractStoreItem extends AbstractEntity {

    private static final long serialVersionUID = 1L;

    /** Identity of the Store row this item belongs to. */
    @Column
    public long storeId;

    @Column
    public String combinId;

    /** Id of the note or topic the item shows. */
    @Column
    public String extId;

    /** The note's item type (normal, draft, normal from draft) or the topic's type. */
    @Column
    public int itemType;

    /**
     * Marks an item after which the store may miss items the server has, so the timeline fetches
     * the gap before paging on.
     */
    @Column
    public boolean isFractureItem;
}
