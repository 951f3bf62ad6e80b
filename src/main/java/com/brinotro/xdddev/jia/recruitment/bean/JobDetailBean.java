/*
 * Job-detail response: a flag, a message and an Info block. Info carries collect and apply strings
 * and a list of MyInfo entries. MyInfo has the same fields as TemplateBean.MyInfo but is a
 * separate type.
 */
package com.brinotro.xdddev.jia.recruitment.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class JobDetailBean implements Serializable {

    public Info info;
    public String flag;
    public String message;


    public static class Info implements Serializable {

        public String collect;
        public String apply;
        public ArrayList<MyInfo> info;


    }
    /**
     * Title and text plus list settings, kept as booleans and a string list.
     */
    public static class MyInfo implements Serializable{

        public String title;
        public String text;
        public boolean showlist;
        public ArrayList<String> lists;
        public boolean needlist;
        public String laceholde;
        public String pagestyle;

    }
}
