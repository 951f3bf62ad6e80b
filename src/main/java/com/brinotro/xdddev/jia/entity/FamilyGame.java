/*
 * Persisted family game record with a type, name, category name, creation time, visit count and
 * accountId. TEXT_TYPE is type 1.
 */
package com.brinotro.xdddev.jia.entity;

import com.brinotro.xdddev.jia.annotation.Column;
import com.brinotro.xdddev.jia.annotation.Table;

import java.util.Calendar;

@Table(FamilyGame.TABLE_NAME)
public class FamilyGame extends AbstractEntity {

    public static final String TABLE_NAME = "familygame";

    @Column
    public String id;

    @Column
    public int type;

    @Column
    public String name;

    @Column
    public String categoryName;
    
    @Column
    public Calendar createAt;

    @Column
    public int visit;

    @Column
    public String accountId;
    
    public static final int TEXT_TYPE = 1;
    
}
