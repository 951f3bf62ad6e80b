package com.brinotro.xdddev.jia.newadd.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class MeBabybean implements Serializable {


    /**
     * school : {"name":"","cls":{"name":""}}
     * joinRequest : {"state":"","id":""}
     * relation :
     * icon : 图片 url
     * birthday :
     * gender : 0 boy 1 girl 2 others
     * name :
     * id :
     * lunar : 1 成立 0不成立
     */

    public ArrayList<Kids> kids;

    public static class Kids implements Serializable {
        /**
         * name :
         * cls : {"name":""}
         */

        public School school;
        /**
         * state :
         * id :
         */

        public JoinRequest joinRequest;
        public String relation;
        public String icon;
        public String birthday;
        /**
         * Holds the 0, 1 or 2 gender codes as text, so compare against strings.
         */
        public String gender;
        public String name;
        public String id;
        public boolean lunar;

        public static class School implements Serializable {
            /**
             * name :
             * cls : {"name":""}
             */

            public String name;
            /**
             * Here school and cls are single objects, not lists as in BabyItemBean.
             */
            public MeClass cls;
        }

        public static class MeClass implements Serializable {
            /**
             * name :
             */

            public String name;
        }

        /**
         * State and id of this kid's join request, both kept as Strings.
         */
        public static class JoinRequest implements Serializable {
            public String state;
            public String id;
        }
    }
}
