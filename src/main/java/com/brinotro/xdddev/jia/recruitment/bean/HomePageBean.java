/*
 * Model for the home list response, parsed by HomePageFragment through GsonUtil. The items sit two
 * levels deep: info, then info again, a list of Info entries that the fragment adds to its
 * adapter. Every class here is Serializable.
 */
package com.brinotro.xdddev.jia.recruitment.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class HomePageBean implements Serializable {

    public Infos info;

    public static class Infos implements Serializable {

        public ArrayList<Info> info;



        /**
         * One list entry; every field is a string.
         */
        public static class Info implements Serializable {
            public String workPlace;
            public String publish;
            public String workYear;
            public String pay;
            public String degree;
            public String bornPlace;
            public String image;
            public String employJobID;
            public String job;
            public String schoolName;
            public String personName;
            public String born;
            public String userID;
        }


    }
}
