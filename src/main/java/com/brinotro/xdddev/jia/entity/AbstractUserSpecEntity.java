package com.brinotro.xdddev.jia.entity;

import com.brinotro.xdddev.jia.annotation.Column;
import com.brinotro.xdddev.jia.dao.AccountDao;

/**
 * An entity that belongs to the signed-in account: its rows carry the owner in the account_id
 * column, so several accounts on one device keep apart. A new instance is owned by the current
 * account; a row read from the table keeps its stored owner.
 */
public abstract class AbstractUserSpecEntity extends AbstractEntity {

    private static final long serialVersionUID = 1L;

    @Column
    public String accountId;

    public AbstractUserSpecEntity() {
        accountId = buildAccountIdentity();
    }

    /**
     * The value of the account_id column for the signed-in account.
     */
    public static String buildAccountIdentity() {
        return AccountDao.getCurrentUserId();
    }

    /**
     * The entity's own key (not the row identity), stored in the column getIdColumnName names.
     */
    public abstract Object getId();

    public abstract String getIdColumnName();
}
