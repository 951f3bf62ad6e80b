package com.brinotro.xdddev.jia.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.brinotro.xdddev.jia.newadd.activity.ImageLookActivity;
import com.brinotro.xdddev.jia.ui.activity.PhotoRecommendActivity;

import java.util.ArrayList;
import java.util.Map;

/**
 * Taps on a photo show grid. A cell whose "ItemImage" is an image url opens the large view of the
 * grid's photos at that cell; any other cell opens the recommended photos.
 */
public class ItemClickListener implements AdapterView.OnItemClickListener {

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Context context = parent.getContext();
        ArrayList<String> photos = new ArrayList<String>();
        int photoPosition = -1;
        Adapter adapter = parent.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object image = imageOf(adapter.getItem(i));
            if (image instanceof String) {
                if (i == position) {
                    photoPosition = photos.size();
                }
                photos.add((String) image);
            }
        }

        Intent intent;
        if (photoPosition >= 0) {
            intent = new Intent(context, ImageLookActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("photos", photos);
            intent.putExtras(bundle);
            intent.putExtra("position", photoPosition);
        } else {
            intent = new Intent(context, PhotoRecommendActivity.class);
        }
        // The grids are built on the application context, which can start activities only as a
        // new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static Object imageOf(Object item) {
        if (item instanceof Map) {
            return ((Map<?, ?>) item).get("ItemImage");
        }
        return null;
    }
}
