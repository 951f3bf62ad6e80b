/*
 * Table-mapped row linking userId to orgUserId with an int roleType; the ROLE_ constants name the
 * values 0 to 3.
 */
package com.brinotro.xdddev.jia.entity;

import com.brinotro.xdddev.jia.annotation.Column;
import com.brinotro.xdddev.jia.annotation.Table;

@Table("user_manager")
public class UserManager extends AbstractEntity {
	
	@Column
	public int roleType;
	
	@Column
	public String userId;
	
	@Column
	public String orgUserId;
	
	public static final int ROLE_UNDEFINE = 0;
	public static final int ROLE_STUDENT = 1;
	public static final int ROLE_TEACHER = 2;
	public static final int ROLE_STAFF = 3;
}
