/*
 * Binds the inherited store item fields to the "note_store_item" table.
 */
package com.brinotro.xdddev.jia.entity;

import com.brinotro.xdddev.jia.annotation.Table;

@Table("note_store_item")
public class NoteStoreItem extends AbstractStoreItem {
}
