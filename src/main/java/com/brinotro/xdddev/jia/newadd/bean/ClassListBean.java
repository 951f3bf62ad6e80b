/*
 * Wraps a list of classes, each a name and id pair held as strings; both levels implement
 * Serializable, so the list can pass through Java serialization.
 */
package com.brinotro.xdddev.jia.newadd.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class ClassListBean implements Serializable {

    public ArrayList<Classes> classes;

    public static class Classes implements Serializable {
        /**
         * name :
         * id : 1
         */

        public String name;
        public String id;
    }
}
