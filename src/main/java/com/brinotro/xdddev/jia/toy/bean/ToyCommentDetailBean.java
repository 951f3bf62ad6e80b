/*
 * Serializable holder for a single item's detail reply. Here info is one Info object rather than a
 * list, with the fields of ToyBean.Info plus controlFlag.
 */
package com.brinotro.xdddev.jia.toy.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class ToyCommentDetailBean implements Serializable{

    public Info info;

    /**
     * A non-static inner class, so each Info keeps a reference to an enclosing
     * ToyCommentDetailBean, which is serialized along with it.
     */
    public class Info implements Serializable{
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
        public ArrayList loc;
        public String address;
        public String name;
        public int collectCount;
        public String controlFlag;
        public double distance;
    }
}
