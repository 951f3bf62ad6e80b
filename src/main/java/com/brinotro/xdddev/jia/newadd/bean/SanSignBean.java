package com.brinotro.xdddev.jia.newadd.bean;

public class SanSignBean {


    /**
     * token : <token>
     * isBinding : true
     * userId : 100996
     */

    public String token;
    /**
     * Boxed Boolean, so it is null when absent, and unboxing it then throws.
     */
    public Boolean isBinding;
    public String userId;
}
