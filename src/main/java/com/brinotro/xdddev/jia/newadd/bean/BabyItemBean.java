/*
 * Holds one child record as plain public fields, with a list of schools, each holding its own list
 * of classes. Every level implements Serializable, so the whole tree can be written out through
 * Java serialization.
 */
package com.brinotro.xdddev.jia.newadd.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class BabyItemBean implements Serializable {

    /**
     * id :
     * name :
     * gender :
     * icon :
     * school : [{"name":"","cls":[{"name":""}],"binded":false}]
     * birthday :
     * lunar : false
     * relation :
     */

    public String id;
    public String name;
    /**
     * Gender is an int here, while the other descriptive fields are strings.
     */
    public int gender;
    public String icon;
    public String birthday;
    public boolean lunar;
    public String relation;
    /**
     * Every nested type must stay Serializable, or writing a BabyItemBean through Java
     * serialization throws NotSerializableException.
     */
    public ArrayList<School> school;

    public static class School implements Serializable{
        /**
         * name :
         * cls : [{"name":""}]
         * binded : false
         */

        public String name;
        public boolean binded;
        public ArrayList<MeClass> cls;

        public static class MeClass implements Serializable{
            /**
             * name :
             */

            public String name;
        }
    }
}
