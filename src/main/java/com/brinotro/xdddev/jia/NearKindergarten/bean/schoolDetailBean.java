/*
 * Serializable school detail made of a school id, a School section and a Location section. A newly
 * constructed instance already has non-null school and location objects, and its works and banners
 * lists start empty rather than null.
 */
package com.brinotro.xdddev.jia.NearKindergarten.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class schoolDetailBean implements Serializable {
    public String schoolID;
    public School school = new School();
    public Location location = new Location();

    public static class School implements Serializable {
        public String name;
        public String des;
        public String cover;
        public String telephone;
        public String enrollmentInfo;
        public ArrayList<String> works = new ArrayList<>();
        public ArrayList<String> banners = new ArrayList<>();
    }

    public static class Location implements Serializable {
        /**
         * Coordinates are doubles here, whereas LocationBean's location uses strings.
         */
        public double longitude;
        public double latitude;
        public String name;
    }
}
