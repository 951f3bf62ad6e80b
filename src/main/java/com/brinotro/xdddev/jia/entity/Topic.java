/*
 * Table-mapped forum topic with text, title, author, forum, type and creation time; comments is a
 * JSONArray without @Column, and TYPE_TEXT_TOPIC is the one type constant.
 */
package com.brinotro.xdddev.jia.entity;

import com.brinotro.xdddev.jia.annotation.Column;
import com.brinotro.xdddev.jia.annotation.Table;

import java.util.Calendar;

import org.json.JSONArray;

@Table("topic")
public class Topic extends AbstractEntity {

	@Column
	public String topicId;
	@Column
	public String text;
	@Column
	public String title;
	@Column
	public String userId;
	@Column
	public int commentCount;
	public JSONArray comments;
	@Column
	public Calendar createAt;
	@Column
	public String forumId;
	@Column
	public int type;
	@Column
	public int v;

	public static final int TYPE_TEXT_TOPIC = 0;

}
