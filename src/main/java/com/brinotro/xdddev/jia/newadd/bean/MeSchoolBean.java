/*
 * Models a list of join requests. Each request links a user, a class and a kid, and carries a
 * state, a reason and a creation time, all kept as strings. The nested types sit side by side as
 * static members and all implement Serializable, so a request list can be written out as one
 * object graph.
 */
package com.brinotro.xdddev.jia.newadd.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class MeSchoolBean implements Serializable {


    /**
     * id :
     * user : {"id":"","name":""}
     * cls : {"name":"","id":""}
     * kid : {"gender":0,"id":"","name":""}
     * state : 0
     * reason :
     * createAt :
     */

    public ArrayList<Requests> requests;

    public static class Requests implements Serializable {
        public String id;
        public User user;
        public Cls cls;
        public Kid kid;

        /**
         * State and the kid's gender are held as text even where the sample above shows numbers,
         * so compare them as strings.
         */
        public String state;
        public String reason;
        public String createAt;
    }

    public static class User implements Serializable {
        /**
         * id :
         * name :
         */

        public String id;
        public String name;
    }

    public static class Cls implements Serializable {
        /**
         * name :
         * id :
         */

        public String name;
        public String id;
    }

    public static class Kid implements Serializable {
        /**
         * gender : 0
         * id :
         * name :
         */

        public String gender;
        public String id;
        public String name;
    }
}
