package com.brinotro.xdddev.jia.entity;

import com.brinotro.xdddev.jia.annotation.Column;
import com.brinotro.xdddev.jia.annotation.Table;
import com.brinotro.xdddev.jia.dao.AccountDao;

/**
 * An account signed in on this device. Every account that signed in stays in the list (the
 * sign-in screen offers them); at most one has status STATUS_ACTIVE and is the current one. An
 * account without a token needs a password before it can be used again.
 */
@Table("account")
public class Account extends AbstractEntity {

    private static final long serialVersionUID = 1L;

    public static final int STATUS_INACTIVE = 0;
    public static final int STATUS_ACTIVE = 1;

    @Column
    public String userid;

    @Column
    public String token;

    /** What the user typed to sign in (mobile, e-mail or number), offered on the sign-in screen. */
    @Column
    public String accountString;

    @Column
    public int status;

    @Column
    public boolean demo;

    public Account() {
    }

    /**
     * A freshly signed-in account, active once stored with AccountDao.updateAccount.
     */
    public Account(String userid, String token, String accountString) {
        this.userid = userid;
        this.token = token;
        this.accountString = accountString;
        this.status = STATUS_ACTIVE;
    }

    public boolean isDemo() {
        return demo;
    }

    /**
     * Makes this account the current one and stores it.
     */
    public void activate() {
        status = STATUS_ACTIVE;
        AccountDao.updateAccount(this);
    }

    /**
     * Leaves no account current. The accounts and their tokens stay stored.
     */
    public static void deactivate() {
        AccountDao.resetAccount();
    }
}
