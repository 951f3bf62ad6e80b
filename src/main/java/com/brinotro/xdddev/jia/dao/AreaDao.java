package com.brinotro.xdddev.jia.dao;

import com.brinotro.xdddev.jia.entity.Area;

import java.util.ArrayList;
import java.util.List;

public class AreaDao extends AbstractDao {

    /**
     * A null or empty code gives null.
     */
    public static Area getAreaByCode(String code) {
        if (code == null || code.length() == 0) {
            return null;
        }
        return getObject(Area.class, "code=?", new String[] { code });
    }

    /**
     * All areas of one level (0 provinces, 1 cities) in code order.
     */
    public static List<Area> getAreasBytype(int type) {
        return getAll(Area.class, false, "type=?", new String[] { String.valueOf(type) }, null, null, "code asc",
                null);
    }

    /**
     * The areas of one level under the parent code, in code order. A null parent gives an empty
     * list.
     */
    public static List<Area> getAreasBypCode(String pCode, int type) {
        if (pCode == null) {
            return new ArrayList<Area>();
        }
        return getAll(Area.class, false, "pcode=? and type=?", new String[] { pCode, String.valueOf(type) }, null,
                null, "code asc", null);
    }
}
