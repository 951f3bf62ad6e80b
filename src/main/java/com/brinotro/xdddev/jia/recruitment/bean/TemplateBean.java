/*
 * Template response: flag, message and a list of MyInfo entries, each a title and text with
 * optional list settings. Serializable, like its entries.
 */
package com.brinotro.xdddev.jia.recruitment.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class TemplateBean implements Serializable{

        public String flag;
        public String message;
        public ArrayList<MyInfo> info;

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
