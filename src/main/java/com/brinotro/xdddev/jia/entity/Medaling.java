/*
 * Each row links a medal id to an account and a user, and records a star value, the sender's name,
 * a description and a creation time.
 */
package com.brinotro.xdddev.jia.entity;

import com.brinotro.xdddev.jia.annotation.Column;
import com.brinotro.xdddev.jia.annotation.Table;

import java.util.Calendar;

/**
 * 勋章
 *<p>
 * 收到的勋章表
 */
@Table("medalings")
public class Medaling extends AbstractEntity {
    
    @Column
    public String id;
    
    @Column
    public String medalId;
    
    @Column
    public String desc;
    
    @Column
    public Calendar createAt;
    
    @Column
    public int star;
    
    @Column
    public String senderName;
    
    @Column
    public String userId;
    
    @Column
    public String accountId;

}
