/*
 * Row of the "favorite" table that links a note id to an account id.
 */
package com.brinotro.xdddev.jia.entity;

import com.brinotro.xdddev.jia.annotation.Column;
import com.brinotro.xdddev.jia.annotation.Table;

@Table("favorite")
public class Favorite extends AbstractEntity{
	
	@Column
	public String noteId;
	
	@Column
	public String accountId;

}
