/*
 * Table-mapped record linking a note id to a third-party target name with a ready flag; string
 * constants name renren, sina and qq.
 */
package com.brinotro.xdddev.jia.entity;

import com.brinotro.xdddev.jia.annotation.Column;
import com.brinotro.xdddev.jia.annotation.Table;

@Table("share_3rd_item")
public class Share3rdItem extends AbstractEntity{
	
	public static final String RENREN = "renren";
	public static final String SINA_WEIBO = "sina";
	public static final String QQ = "qq";
	
	@Column
	public String noteId;
	@Column
	public String nameOf3rd;
	@Column
	public boolean ready;

}
