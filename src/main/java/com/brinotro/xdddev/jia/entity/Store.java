/*
 * Table-mapped named store whose type comes from StoreType, which has only ENUM_ST_NOTE.
 */
package com.brinotro.xdddev.jia.entity;

import com.brinotro.xdddev.jia.annotation.Column;
import com.brinotro.xdddev.jia.annotation.Table;

@Table("store")
public class Store extends AbstractEntity {
	
	public enum StoreType {
		ENUM_ST_NOTE
	}

	@Column
	public String storeName;
	
	@Column
	public StoreType type;
	
}
