package com.brinotro.xdddev.jia.ui.adapter;

import com.brinotro.xdddev.jia.util.HanziToPinyin;

/**
 * Holds the person that PinyinSortUtil orders.
 */
public class PeopleAdapter {

    /**
     * A person of a list: tokenStr is the pinyin of the name, which the list is sorted by.
     */
    public static class UserUnionContact {
        public HanziToPinyin.TokenTypeString tokenStr;
    }
}
