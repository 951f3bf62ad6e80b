/*
 * Flat serializable school detail with name, description, cover, phone, address, enrollment info,
 * a favourite flag, coordinates and image lists. Its object fields have no initialisers, so they
 * stay null until assigned.
 */
package com.brinotro.xdddev.jia.NearKindergarten.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class schoolDetileBean implements Serializable {
    public String name;
    public String des;
    public String cover;
    public String telephone;
    public String address;
    public String enrollmentInfo;
    public boolean isFavourite;
    public Locations location;
    public ArrayList<String> works;
    public ArrayList<String> banners;

    public static class Locations implements  Serializable{
        public double longitude;
        public double latitude;
    }

}
