package com.brinotro.xdddev.jia.dao;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.entity.Area;
import com.brinotro.xdddev.jia.util.IOUtils;
import com.brinotro.xdddev.jia.util.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The provinces and cities the profile's area is picked from. They ship with the app in
 * assets/areas.csv (code,pcode,name,type) and are copied into the area table on first use.
 */
public class AreaDao extends AbstractDao {

    private static synchronized void ensureLoaded() {
        if (countRows(Area.class, null) == 0) {
            XddApp.database.beginTransaction();
            BufferedReader in = null;
            try {
                in = new BufferedReader(new InputStreamReader(XddApp.context.getAssets().open("areas.csv"), "UTF-8"));
                String line;
                while ((line = in.readLine()) != null) {
                    String[] f = line.split(",", -1);
                    if (line.startsWith("#") || f.length < 4) {
                        continue;
                    }
                    Area area = new Area();
                    area.code = f[0];
                    area.pcode = f[1];
                    area.name = f[2];
                    area.type = Integer.parseInt(f[3].trim());
                    insert(area);
                }
                XddApp.database.setTransactionSuccessful();
            } catch (IOException e) {
                LogUtils.e("AreaDao", "areas not loaded: " + e);
            } finally {
                XddApp.database.endTransaction();
                IOUtils.closeQuietly(in);
            }
        }
    }

    /**
     * A null or empty code gives null.
     */
    public static Area getAreaByCode(String code) {
        if (code == null || code.length() == 0) {
            return null;
        }
        ensureLoaded();
        return getObject(Area.class, "code=?", new String[] { code });
    }

    /**
     * All areas of one level (0 provinces, 1 cities) in code order.
     */
    public static List<Area> getAreasBytype(int type) {
        ensureLoaded();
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
        ensureLoaded();
        return getAll(Area.class, false, "pcode=? and type=?", new String[] { pCode, String.valueOf(type) }, null,
                null, "code asc", null);
    }
}
