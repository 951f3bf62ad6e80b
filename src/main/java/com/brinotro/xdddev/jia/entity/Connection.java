/*
 * Persisted relationship linking userId to friendId, with active and pending flags.
 */
package com.brinotro.xdddev.jia.entity;

import com.brinotro.xdddev.jia.annotation.Column;
import com.brinotro.xdddev.jia.annotation.Table;

/**
 * @description 用户关系
 *
 */

@Table(Connection.TABLE_NAME)
public class Connection extends AbstractEntity {


    public static final String TABLE_NAME = "connection";

    @Column
    public String userId;

    @Column
    public String friendId;

    @Column
    public boolean active;

    @Column
    public boolean pending;
    
    public Connection(){
        super();
    }
    
    /**
     * The Boolean arguments are unboxed into primitive fields, so passing null for active or
     * pending throws NullPointerException.
     */
    public Connection(String userId, String friendId, Boolean active, Boolean pending){
        super();
        this.userId = userId;
        this.friendId = friendId;
        this.active = active;
        this.pending = pending;
    }

    /**
     * Returns the primitive pending flag boxed as a Boolean, so it is never null.
     */
    public Boolean getPending(){
        return pending;
    }

}
