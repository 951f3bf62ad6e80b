package com.brinotro.xdddev.jia.dao;

import com.brinotro.xdddev.jia.entity.ArticleCat;

import java.util.List;

public class ArticleCatDao extends AbstractDao {

    /**
     * Every stored category in the order it was saved, which is the server's order.
     */
    public static List<ArticleCat> listAll() {
        return getAll(ArticleCat.class, false, null, null, null, null, "identity asc", null);
    }
}
