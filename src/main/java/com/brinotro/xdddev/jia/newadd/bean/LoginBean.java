/*
 * Models a login reply made of a numeric code, a message, and a data part holding the token and
 * user id.
 */
package com.brinotro.xdddev.jia.newadd.bean;

import java.io.Serializable;

public class LoginBean implements Serializable {

    /**
     * code : 0
     * msg :
     * data : {"userId":"1234567","token":"<token>"}
     */

    public int code;
    public String msg;
    public Data data;

    /**
     * Data is a non-static inner class, so creating one directly needs an enclosing LoginBean
     * instance.
     */
    public class Data {
        /**
         * userId : 1234567
         * token : <token>
         */

        public String token;
        public String userId;
    }
}
