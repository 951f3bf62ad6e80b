/*
 * Serializable image entry holding a source path and a selection flag that starts false.
 */
package com.brinotro.xdddev.jia.NearKindergarten.bean;

import java.io.Serializable;

//图片资源实体
public class ImageItem implements Serializable {

    public String sourcePath;
    public boolean isSelected = false;

}
