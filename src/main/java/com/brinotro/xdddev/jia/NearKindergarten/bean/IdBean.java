/*
 * Data holder with a single public string id field.
 */
package com.brinotro.xdddev.jia.NearKindergarten.bean;

public class IdBean {

    public String id;

}
