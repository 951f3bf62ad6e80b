/*
 * Returns every picture row whose type column is 0, with no ordering or row cap.
 */
package com.brinotro.xdddev.jia.dao;

import com.brinotro.xdddev.jia.entity.Picture;

import java.util.List;

public class PictureDao extends AbstractDao {
    public static List<Picture> getAllCovers() {
        return getAll(Picture.class, true, "type=?", new String[] {String.valueOf(0)}, null, null, null, null);
    }
}
