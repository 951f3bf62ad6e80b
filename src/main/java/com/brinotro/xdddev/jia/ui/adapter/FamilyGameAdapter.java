/*
 * Binds family games to list rows on top of ItemsAdapter. Rows come from the inherited mItems
 * list, and idOf supplies each game's key to the base class. getView reuses rows through a Holder
 * stored in the view's tag.
 */
package com.brinotro.xdddev.jia.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.entity.FamilyGame;
import com.brinotro.xdddev.jia.ui.emotion.EmotionManager;

import java.util.List;

/**
 * Rows of the family game list: the game's name, its category and how often it was visited.
 */
public class FamilyGameAdapter extends ItemsAdapter<FamilyGame> {

    /**
     * Which games the list holds.
     */
    public enum ItemType {
        ALL_GAMES
    }

    private ItemType mItemType;

    public FamilyGameAdapter(ItemType itemType) {
        mItemType = itemType;
    }

    @Override
    protected String idOf(FamilyGame game) {
        // Returns the game's id field as the key the base class asks for.
        return game.id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            // The parent's context is used because this adapter keeps no activity.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_family_game, parent, false);
            holder = new Holder();
            holder.name = (TextView) convertView.findViewById(R.id.family_game_item_name);
            holder.category = (TextView) convertView.findViewById(R.id.family_game_item_category);
            holder.visit = (TextView) convertView.findViewById(R.id.family_game_item_visit);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        FamilyGame game = mItems.get(position);
        // The name goes through EmotionManager.dealContent, as chat names do, and a null name
        // becomes an empty string.
        EmotionManager.dealContent(holder.name, game.name != null ? game.name : "");
        holder.category.setText(game.categoryName != null ? game.categoryName : "");
        // The note_item_visitor_format resource formats the visit count, so a visit of 5 fills
        // that format's argument with 5.
        holder.visit.setText(parent.getContext().getString(R.string.note_item_visitor_format, game.visit));
        return convertView;
    }

    private static class Holder {
        TextView name;
        TextView category;
        TextView visit;
    }
}
