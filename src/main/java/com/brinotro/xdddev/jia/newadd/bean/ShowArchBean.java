/*
 * Models a list of entries together with a total count. Each entry carries a creation time, an
 * author and avatar, a cover image, a title, an id and a visit count. Both levels implement
 * Serializable, so the list can be passed on whole.
 */
package com.brinotro.xdddev.jia.newadd.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class ShowArchBean implements Serializable{

    /**
     * totalCount : 9
     * items : [{"createAt":"2018-05-07 17:24:59","authorAvatar":"","id":8,"cover":"http://pic10.qiantucdn.com/00/05/71/34_pic_XhI.jpg-sc_gy_2","title":"测试总攻击1","author":"","visit":10},{"createAt":"2018-05-06 17:24:59","authorAvatar":"","id":7,"cover":"http://pic10.qiantucdn.com/00/05/71/34_pic_XhI.jpg-sc_gy_2","title":"测试总攻击2","author":"","visit":10},{"createAt":"2018-05-05 17:24:59","authorAvatar":"","id":5,"cover":"http://pic10.qiantucdn.com/00/05/71/34_pic_XhI.jpg-sc_gy_2","title":"测试总攻击3","author":"","visit":10},{"createAt":"2018-05-04 17:24:59","authorAvatar":"","id":3,"cover":"http://pic10.qiantucdn.com/00/05/71/34_pic_XhI.jpg-sc_gy_2","title":"测试总攻击4","author":"","visit":10},{"createAt":"2018-05-03 17:24:59","authorAvatar":"","id":2,"cover":"http://pic10.qiantucdn.com/00/05/71/34_pic_XhI.jpg-sc_gy_2","title":"测试总攻击5","author":"","visit":10},{"createAt":"2018-03-09 17:24:59","authorAvatar":"","id":4,"cover":"http://pic10.qiantucdn.com/00/05/71/34_pic_XhI.jpg-sc_gy_2","title":"测试总攻击6","author":"","visit":10},{"createAt":"2018-03-08 17:24:59","authorAvatar":"","id":1,"cover":"http://pic10.qiantucdn.com/00/05/71/34_pic_XhI.jpg-sc_gy_2","title":"测试总攻击7","author":"","visit":10},{"createAt":"2018-03-07 17:24:59","authorAvatar":"","id":6,"cover":"http://pic10.qiantucdn.com/00/05/71/34_pic_XhI.jpg-sc_gy_2","title":"测试总攻击8","author":"","visit":10},{"createAt":"2018-03-01 17:24:59","authorAvatar":"","id":9,"cover":"http://pic10.qiantucdn.com/00/05/71/34_pic_XhI.jpg-sc_gy_2","title":"测试总攻击9","author":"","visit":10}]
     */

    public int totalCount;
    /**
     * Loop over the list's own size rather than totalCount, since the two are separate fields and
     * nothing here keeps them equal.
     */
    public ArrayList<Items> items;

    public static class Items implements Serializable{
        /**
         * createAt : 2018-05-07 17:24:59
         * authorAvatar :
         * id : 8
         * cover : http://pic10.qiantucdn.com/00/05/71/34_pic_XhI.jpg-sc_gy_2
         * title : 测试总攻击1
         * author :
         * visit : 10
         */

        public String createAt;
        public String authorAvatar;
        /**
         * The id is a String although the sample shows numbers, so compare ids as text.
         */
        public String id;
        /**
         * Cover and authorAvatar hold image addresses as plain strings, and nothing here checks
         * that they are set.
         */
        public String cover;
        public String title;
        public String author;
        /**
         * Visit is a primitive int, so an unset count reads as zero rather than null.
         */
        public int visit;
    }
}
