package com.brinotro.xdddev.jia.newadd.bean;

public class RegistBean {


    /**
     * code : 0
     * flag : 2
     * token : <token>
     * userID : <user id>
     */

    public int code;
    /**
     * flag is a String, while code is an int.
     */
    public String flag;
    public String token;
    public String userID;
}
