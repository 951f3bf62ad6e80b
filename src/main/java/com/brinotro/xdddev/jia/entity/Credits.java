/*
 * Persisted credit score and rank for a user, stored with an accountId in the credits table.
 */
package com.brinotro.xdddev.jia.entity;

import com.brinotro.xdddev.jia.annotation.Column;
import com.brinotro.xdddev.jia.annotation.Table;

@Table(Credits.TABLE_NAME)
public class Credits extends  AbstractEntity {
    
    public Credits() {
        
    }

    public static final String TABLE_NAME = "credits";

    @Column
    public String userId;

    @Column
    public int score;

    @Column
    public String accountId;

    @Column
    public int rank;

}
