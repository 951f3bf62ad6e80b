/*
 * Binds one nearby-school entry into a list row. It loads the cover with Glide and shows the
 * title, a distance in metres or kilometres and the view count. A tap opens SchoolDetileActivity
 * with the school id. When the saved login type is "upload", a long press offers to delete the
 * school through an HTTP DELETE request, and a successful delete makes the hosting
 * NearKinderCommentActivity reload its data. setData relies on the view fields that
 * onInitializeView fills in.
 */
package com.brinotro.xdddev.jia.NearKindergarten.adatper.holder;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.carbs.android.library.MDDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brinotro.xdddev.jia.NearKindergarten.activity.NearKinderCommentActivity;
import com.brinotro.xdddev.jia.NearKindergarten.activity.SchoolDetileActivity;
import com.brinotro.xdddev.jia.NearKindergarten.bean.LocationBean;
import com.brinotro.xdddev.jia.NearKindergarten.utils.SaveLoginUtils;
import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.newadd.NewUrls;
import com.brinotro.xdddev.jia.newadd.utils.UIUtils;
import com.brinotro.xdddev.jia.newadd.view.recycleview.adapter.BaseViewHolder;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.BaseRequest;
import com.lzy.okhttputils.request.DeleteRequest;

import java.text.DecimalFormat;

import net.lemonsoft.lemonbubble.LemonBubble;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class LocationHolder extends BaseViewHolder<LocationBean.Subjects> {
    private final Context mContext;

    private RelativeLayout rlocationItem;

    private ImageView ivLocationBg;
    private TextView tvLocationSchoolName;
    private TextView tvLocationDistance;
    private TextView tvLookAcount;
    /**
     * Holds the viewType passed to the constructor, not the adapter position of the bound item.
     */
    private int position;


    public LocationHolder(ViewGroup parent, int viewType, Context context) {
        super(parent, R.layout.holder_location);
        mContext = context;
        this.position = viewType;
    }

    @Override
    public void setData(LocationBean.Subjects object) {
        super.setData(object);
        Glide.with(mContext).load(object.cover).fitCenter().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(ivLocationBg);
        tvLocationSchoolName.setText(object.title);

        // Distances above 1000 are shown in kilometres with three decimals, so 2345 becomes
        // "2.345km". Exactly 1000 stays in the metre branch as "1000m".
        if (object.distance > 1000) {
            // The cast applies to distance before the division, so the division is done in float.
            // Integer division would turn 2345 into 2.
            float size = (float) object.distance/1000;
            DecimalFormat df = new DecimalFormat("0.000");//格式化小数
            String filesize = df.format(size);//返回的是String类型的
            tvLocationDistance.setText(filesize + "km");
        } else {
            tvLocationDistance.setText(object.distance + "m");
        }
        // look is a String, so the view count is shown exactly as received, followed by the
        // "views" suffix.
        tvLookAcount.setText(object.look + "次浏览");

        // Called on every bind so that the long-press handler captures the id of the item now
        // shown in this recycled holder.
        doDelete(object.id,object);

    }

    /**
     * 下面是删除
     *
     * @param object
     */
    private void doDelete(final String id, LocationBean.Subjects object) {

        // The delete option is wired up only when the saved login type equals "upload". For any
        // other type, this bind attaches no long-press listener.
        if (SaveLoginUtils.getType().equals("upload")) {
            rlocationItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // Asks for confirmation first. The positive button sends the delete, and the
                    // negative button only shows a "delete cancelled" toast.
                    new MDDialog.Builder(mContext, -1)
                            .setTitle("确定删除这条信息么")
                            .setPositiveButton(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // Builds a DELETE request to the school-detail URL. It
                                        // carries the saved userID and token as headers, the
                                        // school id as the schoolID parameter and an empty JSON
                                        // object as the body.
                                        DeleteRequest stringDeleteRequest = OkHttpUtils.delete(NewUrls.NEW_GET_LOCATION_SCHOOL_DETILE)
                                                .headers("userID", SaveLoginUtils.getUserId())
                                                .headers("token", SaveLoginUtils.getToken())
                                                .params("schoolID", id)
                                                .content("{}")
                                                .tag(this);
                                        // Runs asynchronously: onBefore shows a progress bubble,
                                        // and the response or error callback replaces it with a
                                        // result bubble lasting 2000 ms.
                                        stringDeleteRequest.execute(new StringCallback() {
                                            @Override
                                            public void onBefore(BaseRequest request) {
                                                super.onBefore(request);
                                                LemonBubble.showRoundProgress(mContext, "删除中...");
                                            }

                                            @Override
                                            public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                                                // Reloads the list after a successful delete by
                                                // casting the context to NearKinderCommentActivity.
                                                // The holder must therefore be created with that
                                                // activity as its context.
                                                LemonBubble.showRight(mContext, "删除成功", 2000);
                                                ((NearKinderCommentActivity) mContext).getData(true);
                                            }


                                            @Override
                                            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                                                super.onError(isFromCache, call, response, e);
                                                LemonBubble.showError(mContext, "删除失败", 2000);
                                            }
                                        });
                                    } catch (Exception e) {
                                    }


                                }
                            })
                            .setNegativeButton(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    UIUtils.showToastSafe("删除取消了哦~");
                                }
                            })
                            //可选基本参数
                            .setBackgroundCornerRadius(5)
                            .setWidthMaxDp(400)
                            .create().show();


                    // Returning false reports the long press as not consumed.
                    return false;
                }
            });
        }
    }

    /**
     * Looks up the row's views in the holder_location layout. setData and doDelete use these
     * fields, so this must run before them.
     */
    @Override
    public void onInitializeView() {
        super.onInitializeView();
        rlocationItem = (RelativeLayout) findViewById(R.id.rl_location_item);
        ivLocationBg = (ImageView) findViewById(R.id.iv_location_bg);
        tvLocationSchoolName = (TextView) findViewById(R.id.tv_location_school_name);
        tvLocationDistance = (TextView) findViewById(R.id.tv_location_distance);
        tvLookAcount = (TextView) findViewById(R.id.tv_look_acount);
    }

    /**
     * Opens the detail screen, passing the school id under the key "LOCATION_SCHOOL_ID".
     */
    @Override
    public void onItemViewClick(LocationBean.Subjects object) {
        super.onItemViewClick(object);
        Intent intent = new Intent(mContext, SchoolDetileActivity.class);
        intent.putExtra("LOCATION_SCHOOL_ID", object.id);
        mContext.startActivity(intent);
    }
}
