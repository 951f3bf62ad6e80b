package com.brinotro.xdddev.jia.NearKindergarten.bean;

import java.util.ArrayList;
import java.util.List;

//图片文件夹实体
public class ImageFolderModel {

    /**
     * The folder's name, or "所有图片" for the folder of every image.
     */
    public String name;

    /**
     * Paths of the folder's images, newest first.
     */
    private List<String> images = new ArrayList<String>();

    public ImageFolderModel(String name) {
        this.name = name;
    }

    public List<String> getImages() {
        return images;
    }
}
