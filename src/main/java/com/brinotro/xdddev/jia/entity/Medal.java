/*
 * Row of the "medal" table holding a medal's name, average, description, icon, creation time and
 * last medaling time for an account. count is not a column.
 */
package com.brinotro.xdddev.jia.entity;

import com.brinotro.xdddev.jia.annotation.Column;
import com.brinotro.xdddev.jia.annotation.Table;

import java.util.Calendar;

@Table("medal")
public class Medal extends AbstractEntity {

    @Column
    public String id;
    
    @Column
    public String name;
    
    @Column
    public float average;
    
    @Column
    public String desc;
    
    @Column
    public Calendar createAt;
    
    @Column
    public Calendar lastMedalingTime;
    
    @Column
    public String icon;
    
    public int count;
    
    @Column
    public String accountId;

}
