/*
 * Serializable holder for a list of summary rows, each carrying only identifiers, title, prices,
 * publish time, main page and user ID.
 */
package com.brinotro.xdddev.jia.toy.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class ToyCommentListBean implements Serializable{

    public ArrayList<Info> info;

    public class Info implements Serializable{
        public String _id;
        public String ID;
        public String twjTitle;
        public String salePrice;
        public String publishTime;
        public String origPrice;
        public String mainPage;
        public String userID;
    }
}
