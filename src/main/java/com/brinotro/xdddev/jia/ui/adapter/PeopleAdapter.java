package com.brinotro.xdddev.jia.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.system.ImageLoader;
import com.brinotro.xdddev.jia.ui.emotion.EmotionManager;
import com.brinotro.xdddev.jia.util.HanziToPinyin;
import com.brinotro.xdddev.jia.util.PinyinSortUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * People in one list: app users and phone contacts side by side, sorted by the pinyin of their
 * names.
 */
public class PeopleAdapter extends BaseAdapter {

    /**
     * A person of the list: an app user (user set) or a phone contact (name and phone only).
     * tokenStr is the pinyin of the name, which the list is sorted by.
     */
    public static class UserUnionContact {
        public User user;
        public String name;
        public String phone;
        public HanziToPinyin.TokenTypeString tokenStr;

        public static UserUnionContact fromUser(User user) {
            UserUnionContact contact = new UserUnionContact();
            contact.user = user;
            contact.name = user.getMemoName();
            contact.tokenStr = HanziToPinyin.getFullTokenLowerString(contact.name);
            return contact;
        }

        public static UserUnionContact fromContact(String name, String phone) {
            UserUnionContact contact = new UserUnionContact();
            contact.name = name;
            contact.phone = phone;
            contact.tokenStr = HanziToPinyin.getFullTokenLowerString(name);
            return contact;
        }
    }

    private Context mContext;
    private List<UserUnionContact> mPeople = new ArrayList<UserUnionContact>();

    public PeopleAdapter(Context context) {
        mContext = context;
    }

    /**
     * Replaces the people and sorts them; null empties the list.
     */
    public void setPeople(List<UserUnionContact> people) {
        mPeople.clear();
        if (people != null) {
            mPeople.addAll(people);
        }
        Collections.sort(mPeople, PinyinSortUtil.getPinyinSortAdvacedFromUnionContact());
    }

    @Override
    public int getCount() {
        return mPeople.size();
    }

    @Override
    public UserUnionContact getItem(int position) {
        return (position >= 0 && position < mPeople.size()) ? mPeople.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_people, parent, false);
            holder = new Holder();
            holder.icon = (ImageView) convertView.findViewById(R.id.people_item_icon);
            holder.name = (TextView) convertView.findViewById(R.id.people_item_name);
            holder.phone = (TextView) convertView.findViewById(R.id.people_item_phone);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        UserUnionContact person = mPeople.get(position);
        ImageLoader.loadUserIcon(holder.icon, mContext instanceof Activity ? (Activity) mContext : null, person.user);
        EmotionManager.dealContent(holder.name, person.name != null ? person.name : "");
        if (person.user == null && person.phone != null) {
            holder.phone.setVisibility(View.VISIBLE);
            holder.phone.setText(person.phone);
        } else {
            holder.phone.setVisibility(View.GONE);
        }
        return convertView;
    }

    private static class Holder {
        ImageView icon;
        TextView name;
        TextView phone;
    }
}
