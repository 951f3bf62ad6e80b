/*
 * Holds a single total points count as an int, which reads as zero when never set.
 */
package com.brinotro.xdddev.jia.newadd.bean;

public class PointsBean {


    /**
     * totalPoints : 500
     */

    public int totalPoints;
}
