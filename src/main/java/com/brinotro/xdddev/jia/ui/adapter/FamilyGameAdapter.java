package com.brinotro.xdddev.jia.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.entity.FamilyGame;
import com.brinotro.xdddev.jia.ui.emotion.EmotionManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Rows of the family game list: the game's name, its category and how often it was visited.
 */
public class FamilyGameAdapter extends BaseAdapter {

    /**
     * Which games the list holds.
     */
    public enum ItemType {
        ALL_GAMES
    }

    private ItemType mItemType;
    private List<FamilyGame> mGames = new ArrayList<FamilyGame>();

    public FamilyGameAdapter(ItemType itemType) {
        mItemType = itemType;
    }

    /**
     * Replaces the list; null empties it. The caller calls notifyDataSetChanged.
     */
    public void setItems(List<FamilyGame> games) {
        mGames.clear();
        if (games != null) {
            mGames.addAll(games);
        }
    }

    /**
     * Appends games not shown yet (matched by id), so a page that repeats earlier games adds only
     * the new ones.
     */
    public void appendItems(List<FamilyGame> games) {
        if (games == null) {
            return;
        }
        Set<String> ids = new HashSet<String>();
        for (FamilyGame game : mGames) {
            ids.add(game.id);
        }
        for (FamilyGame game : games) {
            if (ids.add(game.id)) {
                mGames.add(game);
            }
        }
    }

    @Override
    public int getCount() {
        return mGames.size();
    }

    @Override
    public FamilyGame getItem(int position) {
        return (position >= 0 && position < mGames.size()) ? mGames.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_family_game, parent, false);
            holder = new Holder();
            holder.name = (TextView) convertView.findViewById(R.id.family_game_item_name);
            holder.category = (TextView) convertView.findViewById(R.id.family_game_item_category);
            holder.visit = (TextView) convertView.findViewById(R.id.family_game_item_visit);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        FamilyGame game = mGames.get(position);
        EmotionManager.dealContent(holder.name, game.name != null ? game.name : "");
        holder.category.setText(game.categoryName != null ? game.categoryName : "");
        holder.visit.setText(parent.getContext().getString(R.string.note_item_visitor_format, game.visit));
        return convertView;
    }

    private static class Holder {
        TextView name;
        TextView category;
        TextView visit;
    }
}
