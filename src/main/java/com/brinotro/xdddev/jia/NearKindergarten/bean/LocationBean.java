/*
 * Serializable page of nearby schools: start, count and total describe the page, and subjects
 * holds the entries that LocationHolder displays. Each entry's id is the value sent as schoolID
 * when deleting and passed to the detail screen.
 */
package com.brinotro.xdddev.jia.NearKindergarten.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class LocationBean implements Serializable {

    public int start;
    public int count;
    public int total;
    public ArrayList<Subjects> subjects;

    public static class Subjects implements Serializable{
        public String id;
        public String title;
        public String cover;
        public String look;
        /**
         * Read as metres by LocationHolder, which switches to kilometres above 1000.
         */
        public int distance;
        public String telephone;
        public String province;
        public static class location implements Serializable{
            public String latitude;
            public String longitude;
        }
    }
}
