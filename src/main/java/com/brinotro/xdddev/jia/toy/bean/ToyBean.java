/*
 * Serializable holder for a list reply, with info holding one Info per item. BookFragment fills it
 * with GsonUtil and treats a null or empty info as the end of the list.
 */
package com.brinotro.xdddev.jia.toy.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class ToyBean implements Serializable {

    public ArrayList<Info> info;

    public static class Info implements Serializable{
        public String _id;
        public String ID;
        public String proType;
        public String userID;
        public String telephone;
        public String publishTime;
        public String twjTitle;
        public String photo;
        public ArrayList<String> twjImage;
        public String twjDesc;
        public String origPrice;
        public String salePrice;
        public String newOldFlag;
        public String activeFlag;
        /**
         * A raw ArrayList, so its element types are whatever the JSON parser produces.
         */
        public ArrayList loc;
        public String address;
        public String name;
        public int collectCount;
        /**
         * Numeric, unlike the prices, which are kept as strings.
         */
        public double distance;
        //多返回一个url地址
        public String mainPage;
    }
}
