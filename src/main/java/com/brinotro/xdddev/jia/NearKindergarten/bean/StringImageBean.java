package com.brinotro.xdddev.jia.NearKindergarten.bean;

/**
 * Wraps one url string.
 */
public class StringImageBean  {

    public String url;
}
