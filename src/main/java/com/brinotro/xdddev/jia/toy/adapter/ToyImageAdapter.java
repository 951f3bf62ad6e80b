package com.brinotro.xdddev.jia.toy.adapter;

import android.app.Activity;

import com.brinotro.xdddev.jia.NearKindergarten.adatper.KinderImageAdapter;

import java.util.ArrayList;

/**
 * The image grid of the toy and book form: the same grid as the kindergarten form's, an add
 * cell after the images while there is room (requestCode 1000 picks one image, 2000 and 3000 up
 * to nine).
 */
public class ToyImageAdapter extends KinderImageAdapter {

    public ToyImageAdapter(Activity activity, ArrayList<String> photos, int requestCode) {
        super(activity, photos, requestCode);
    }
}
