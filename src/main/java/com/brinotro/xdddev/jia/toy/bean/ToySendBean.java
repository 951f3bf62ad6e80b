/*
 * Serializable body for sending an item, shaped like the JSON sketched in the class comment: ID at
 * the top, item details in twjInfo and place data in location. The constructor and field
 * initializers create twjInfo, location and the image list up front, so callers can set nested
 * fields without null checks.
 */
package com.brinotro.xdddev.jia.toy.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class ToySendBean implements Serializable{

    /**
     * ID :
     * twjInfo : {"name":"","photo":"","twjImage":[],"twjTitle":"","twjDesc":"","publishTime":"","proType":"","collectCount":0,"origPrice":"","salePrice":"","newOldFlag":"","telephone":"","activeFlag":""}
     * location : {"longitude":"","latitude":"","address":""}
     */

    public String ID;
    /**
     * Created in the constructor rather than at its declaration as location is; both are non-null
     * on every new instance.
     */
    public TwjInfo twjInfo;
    public Location location=new Location();

    public ToySendBean(){
        this.twjInfo=new TwjInfo();
    }

    public static class TwjInfo implements Serializable{
        /**
         * name :
         * photo :
         * twjImage : []
         * twjTitle :
         * twjDesc :
         * publishTime :
         * proType :
         * collectCount : 0
         * origPrice :
         * salePrice :
         * newOldFlag :
         * telephone :
         * activeFlag :
         */

        public String name;
        public String photo;
        public String twjTitle;
        public String twjDesc;
        public String publishTime;
        public String proType;
        /**
         * Held as a String here, while ToyBean.Info reads collectCount as an int.
         */
        public String collectCount;
        public String origPrice;
        public String salePrice;
        public String newOldFlag;
        public String telephone;
        public String activeFlag;
        public ArrayList<String> twjImage=new ArrayList<>();

    }

    public static class Location implements Serializable{
        /**
         * longitude :
         * latitude :
         * address :
         */

        public String longitude;
        public String latitude;
        public String address;

    }
}
