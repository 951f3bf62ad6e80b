/*
 * Generic reply holder with a text message and a string flag.
 */
package com.brinotro.xdddev.jia.toy.bean;

public class commonBean {

    /**
     * message :
     * flag : 1
     */

    public String message;
    public String flag;
}
