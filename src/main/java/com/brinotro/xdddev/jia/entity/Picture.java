/*
 * Row of the "picture" table holding a type code and a URL.
 */
package com.brinotro.xdddev.jia.entity;

import com.brinotro.xdddev.jia.annotation.Column;
import com.brinotro.xdddev.jia.annotation.Table;

@Table("picture")
public class Picture extends AbstractEntity {

    public static final int TYPE_COVER = 0;

    @Column
    public int type;

    @Column
    public String url;

    public Picture() {
    }

    public Picture(int type, String url) {
        this.type = type;
        this.url = url;
    }

    /**
     * equals and hashCode both ignore URL case, so they stay consistent. For example, A.JPG and
     * a.jpg match and hash alike.
     */
    @Override
    public boolean equals(Object o) {
        return o == null ? false : ((Picture)o).url.equalsIgnoreCase(this.url);
    }

    @Override
    public int hashCode() {
        return url.toLowerCase().hashCode();
    }
}
