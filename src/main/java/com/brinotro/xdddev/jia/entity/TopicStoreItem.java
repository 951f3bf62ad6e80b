/*
 * Maps AbstractStoreItem to the topic_store_item table without adding fields.
 */
package com.brinotro.xdddev.jia.entity;

import com.brinotro.xdddev.jia.annotation.Table;

@Table("topic_store_item")
public class TopicStoreItem extends AbstractStoreItem { }
