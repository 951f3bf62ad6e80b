package com.brinotro.xdddev.jia.entity;

import com.brinotro.xdddev.jia.annotation.Column;
import com.brinotro.xdddev.jia.annotation.Table;

/**
 * 地区
 * <p>
 * A province (type 0, no pcode) or a city (type 1, pcode is its province's code). User and
 * profile rows keep the city code in their area field.
 */
@Table(Area.TABLE_NAME)
public class Area extends AbstractEntity {

    public static final String TABLE_NAME = "area";

    @Column
    public String code;

    /** Code of the parent province; empty for a province. */
    @Column
    public String pcode;

    @Column
    public String name;

    @Column
    public int type;
}
