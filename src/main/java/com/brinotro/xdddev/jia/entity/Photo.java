/*
 * Row of the "photo" table tying an image URL to its owner and album id, with creation and
 * last-modified times.
 */
package com.brinotro.xdddev.jia.entity;

import com.brinotro.xdddev.jia.annotation.Column;
import com.brinotro.xdddev.jia.annotation.Table;

import java.util.Calendar;

@Table("photo")
public class Photo extends AbstractEntity {

    @Column
    public String id;
    
    @Column
    public String url;

    @Column
    public String owner;

    @Column
    public String albumId;

    @Column
    public Calendar lastModified;
    
    @Column
    public Calendar createAt;
}
