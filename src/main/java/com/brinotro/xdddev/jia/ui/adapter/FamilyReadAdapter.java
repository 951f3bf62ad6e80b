package com.brinotro.xdddev.jia.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.entity.Article;
import com.brinotro.xdddev.jia.entity.DownloadedArticle;
import com.brinotro.xdddev.jia.ui.activity.FamilyRead2Activity;
import com.brinotro.xdddev.jia.ui.emotion.EmotionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the family reading list: title, category and visits. Built without an activity it
 * lists articles and marks the downloaded ones; built with the activity it lists the downloaded
 * articles, and while the activity is editing each row gets a delete button.
 */
public class FamilyReadAdapter extends ItemsAdapter<Article> {

    private FamilyRead2Activity mDownloadActivity;

    public FamilyReadAdapter() {
    }

    public FamilyReadAdapter(FamilyRead2Activity downloadActivity) {
        mDownloadActivity = downloadActivity;
    }

    public void setDownloadedItems(List<DownloadedArticle> articles) {
        setItems(articles);
    }

    /**
     * A copy of the rows in their order, for the player, which gets it as a Serializable extra.
     */
    public List<Article> getCurrentItems() {
        return new ArrayList<Article>(mItems);
    }

    @Override
    protected String idOf(Article article) {
        return article.id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_family_read, parent, false);
            holder = new Holder();
            holder.title = (TextView) convertView.findViewById(R.id.family_read_item_title);
            holder.category = (TextView) convertView.findViewById(R.id.family_read_item_category);
            holder.visit = (TextView) convertView.findViewById(R.id.family_read_item_visit);
            holder.downloaded = (TextView) convertView.findViewById(R.id.family_read_item_downloaded);
            holder.delete = (Button) convertView.findViewById(R.id.family_read_item_delete);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        final Article article = mItems.get(position);
        EmotionManager.dealContent(holder.title, article.title != null ? article.title : "");
        holder.category.setText(article.category != null ? article.category : "");
        holder.visit.setText(parent.getContext().getString(R.string.note_item_visitor_format, article.visit));

        if (mDownloadActivity == null) {
            holder.delete.setVisibility(View.GONE);
            if (article.isDownloaded()) {
                holder.downloaded.setVisibility(View.VISIBLE);
                holder.downloaded.setText(R.string.common_downloaded);
            } else {
                holder.downloaded.setVisibility(View.GONE);
            }
        } else {
            holder.downloaded.setVisibility(View.GONE);
            if (mDownloadActivity.isEditing()) {
                holder.delete.setVisibility(View.VISIBLE);
                holder.delete.setText(R.string.common_delete);
                holder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row goes first: deleteDownloaded reads the count to switch to the
                        // empty text and to hide the edit button.
                        mItems.remove(article);
                        mDownloadActivity.deleteDownloaded(article);
                        notifyDataSetChanged();
                    }
                });
            } else {
                holder.delete.setVisibility(View.GONE);
                holder.delete.setOnClickListener(null);
            }
        }
        return convertView;
    }

    private static class Holder {
        TextView title;
        TextView category;
        TextView visit;
        TextView downloaded;
        Button delete;
    }
}
