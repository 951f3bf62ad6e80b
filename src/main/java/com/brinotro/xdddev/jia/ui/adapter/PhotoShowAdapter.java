/*
 * Fills a list whose rows each hold an inner GridView and a find area that opens
 * PhotoRecommendActivity. getView stores the recycled holder in the shared holder field and then
 * calls setGridView, which reads that field, so the field must be assigned before the call. Each
 * bind gives the inner grid a new SimpleAdapter that maps the keys ItemImage and ItemText onto the
 * row's image and text views.
 */
package com.brinotro.xdddev.jia.ui.adapter;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.ui.activity.PhotoRecommendActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class PhotoShowAdapter extends BaseAdapter implements View.OnClickListener{
	private String[] mTitle = { "你最漂亮", "你最漂亮",
			"你最漂亮", "你最漂亮"};
	Holder holder;

	@Override
	public int getCount() {
		// The list always reports eight rows and has no item objects behind them.
		return 8;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(XddApp.context, R.layout.photo_show_list_item, null);
			holder.gridView = (GridView) convertView
					.findViewById(R.id.gv_photo);
			holder.rlPhotoFind = (RelativeLayout) convertView.findViewById(R.id.rl_photo_find);
			holder.rlPhotoFind.setOnClickListener(this);
			
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		setGridView();

		return convertView;
	}

	private static class Holder {
		public GridView gridView;
		public RelativeLayout rlPhotoFind;
	}

	private void setGridView() {
		ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();

		SimpleAdapter saImageItems = new SimpleAdapter(XddApp.context, lstImageItem,
				R.layout.photo_show_grid_item, new String[] { "ItemImage",
						"ItemText" }, new int[] { R.id.iv_recommendic,
						R.id.iv_text });
		holder.gridView.setAdapter(saImageItems);
		holder.gridView.setOnItemClickListener(new ItemClickListener());
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rl_photo_find:
			// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
			// application context rather than from an Activity.
			Intent intent = new Intent(XddApp.context,
					PhotoRecommendActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			XddApp.context.startActivity(intent);
			break;
		default:
			break;
		}
	}
}
