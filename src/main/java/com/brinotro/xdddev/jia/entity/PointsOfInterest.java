/*
 * Row of the "poi_temp" table storing a place's name and address, with latitude and longitude as
 * floats.
 */
package com.brinotro.xdddev.jia.entity;

import com.brinotro.xdddev.jia.annotation.Column;
import com.brinotro.xdddev.jia.annotation.Table;

@Table("poi_temp")
public class PointsOfInterest extends AbstractEntity {

    @Column
    public float latitude;

    @Column
    public float longitude;

    @Column
    public String name;

    @Column
    public String address;
}
