package com.brinotro.xdddev.jia.entity;

import com.brinotro.xdddev.jia.annotation.Column;
import com.brinotro.xdddev.jia.annotation.Table;

import java.util.Calendar;

/**
 * A user's photo album as the server lists it. PhotoGridActivity receives it as a Serializable
 * extra.
 */
@Table(Album.TABLE_NAME)
public class Album extends AbstractEntity {

    public static final String TABLE_NAME = "album";

    @Column
    public String id;

    /** Same values as PhotoGridActivity's type: 0 icons, 1 covers, others ordinary albums. */
    @Column
    public int type;

    @Column
    public String name;

    @Column
    public String desc;

    @Column
    public int count;

    @Column
    public Calendar createAt;

    /** Url of the album's cover image. */
    @Column
    public String url;

    /** Id of the user the album belongs to. */
    @Column
    public String owner;

    @Column
    public Calendar lastModified;
}
