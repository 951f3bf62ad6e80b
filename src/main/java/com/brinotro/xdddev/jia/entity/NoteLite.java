/*
 * Minimal note view holding only id, version and creation time.
 */
package com.brinotro.xdddev.jia.entity;

import java.util.Calendar;

public class NoteLite extends AbstractEntity {
    public String id;
    public int version;
    public Calendar createAt;
}
