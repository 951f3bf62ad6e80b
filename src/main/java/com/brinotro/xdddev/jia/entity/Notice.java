/*
 * Row of the "notice" table holding an account's notice text, creation time, link, and a type that
 * marks it as plain text, an in-app link or an outside link.
 */
package com.brinotro.xdddev.jia.entity;

import com.brinotro.xdddev.jia.annotation.Column;
import com.brinotro.xdddev.jia.annotation.Table;

import java.util.Calendar;

@Table("notice")
public class Notice extends AbstractEntity {

    public static final int  TYPE_TEXT = 1;
    public static final int  TYPE_LINK_INTERNAL = 2;//应用内连接
    public static final int  TYPE_LINK_OUTSIDE = 3;//外部连接
    
    public static final int  NOTICE_LOAD_SIZE = 20;
    
    @Column
    public String id;

    @Column
    public String text;
    
    @Column
    public int type;

    @Column
    public Calendar createAt;
    
    @Column
    public String link;
    
    @Column
    public String accountId;

}
