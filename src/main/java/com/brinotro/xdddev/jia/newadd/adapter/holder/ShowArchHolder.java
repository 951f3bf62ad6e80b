/*
 * Renders one article card with a cover image, title, creation time, view count and author avatar,
 * and opens the article page when the card is tapped. Views are looked up in onInitializeView and
 * filled in setData, where Glide loads both images. onItemViewClick passes the article's id, cover
 * and title to ArchWebActivity.
 */
package com.brinotro.xdddev.jia.newadd.adapter.holder;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.newadd.activity.ArchWebActivity;
import com.brinotro.xdddev.jia.newadd.bean.ShowArchBean;
import com.brinotro.xdddev.jia.newadd.view.recycleview.adapter.BaseViewHolder;
import com.brinotro.xdddev.jia.views.CircularImage;

public class ShowArchHolder extends BaseViewHolder<ShowArchBean.Items> {

    private final Context mContext;
    private ImageView ivArchBg;
    private TextView tvArchName;
    private TextView tvArchTime;
    private CircularImage ciArchIcon;
    private TextView tvArchAcount;

    public ShowArchHolder(ViewGroup parent, Context context) {
        super(parent, R.layout.holder_show_arch);
        mContext = context;
    }

    @Override
    public void setData(final ShowArchBean.Items object) {
        super.setData(object);
        // Glide loads the cover URL, scales it with fitCenter and caches the downloaded source
        // data on disk, so later binds of the same cover can be served from that cache.
        Glide.with(mContext)
                .load(object.cover)
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(ivArchBg);
        tvArchName.setText(object.title);
        tvArchTime.setText(object.createAt);
        // Shows the count followed by the views suffix; for example, visit 42 becomes 42次浏览.
        tvArchAcount.setText(object.visit+"次浏览");
        // The avatar goes into the circular image view with the same scaling and caching,
        // replacing whatever a recycled card showed before.
        Glide.with(mContext)
                .load(object.authorAvatar)
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(ciArchIcon);
    }

    /**
     * Every view used in setData is found here, so this must run before the first bind.
     */
    @Override
    public void onInitializeView() {
        super.onInitializeView();
        ivArchBg = (ImageView) findViewById(R.id.iv_arch_bg);
        tvArchName = (TextView) findViewById(R.id.tv_arch_name);
        tvArchTime = (TextView) findViewById(R.id.tv_arch_time);
        tvArchAcount = (TextView) findViewById(R.id.tv_arch_acount);
        ciArchIcon = (CircularImage) findViewById(R.id.ci_arch_icon);


    }

    @Override
    public void onItemViewClick(ShowArchBean.Items object) {
        super.onItemViewClick(object);
        // The id, cover URL and title are passed under the WENZHANG_ extras, and the activity is
        // started without requesting a result.
        Intent intent = new Intent(mContext, ArchWebActivity.class);
        intent.putExtra("WENZHANG_ID", object.id);
        intent.putExtra("WENZHANG_ICON", object.cover);
        intent.putExtra("WENZHANG_TITLE", object.title);
        mContext.startActivity(intent);
    }

}
