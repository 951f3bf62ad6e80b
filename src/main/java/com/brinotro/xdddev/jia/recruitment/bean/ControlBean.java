/*
 * Holds a code string and a flag string, with no behaviour.
 */
package com.brinotro.xdddev.jia.recruitment.bean;

public class ControlBean {

    public String code;
    public String flag;

}
