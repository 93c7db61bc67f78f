/*
 * Feeds a ListView from a NewBean list owned by the caller. getCount and getView read that list
 * directly, so any change to it shows only after notifyDataSetChanged. Each row is inflated once
 * and then recycled, with its ViewHolder kept in the row's tag.
 */
package com.ixvenor.EOP.module.workbench.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.chongbang.EOP.R;
import com.ixvenor.EOP.module.workbench.model.NewBean;

import java.util.List;

/**
 * Rows of the document / culture notice list: title, date, publisher and an unread mark. The
 * list is kept by reference; the caller changes it and calls notifyDataSetChanged().
 */
public class NormalNewsAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<NewBean> mData;

    public NormalNewsAdapter(Context context, List<NewBean> mData) {
        this.mData = mData;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated with the parent but not attached, so the ListView's layout params apply
            // while the adapter hands back the row.
            convertView = mInflater.inflate(R.layout.normal_news_list_item, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.tv_news_title);
            holder.date = (TextView) convertView.findViewById(R.id.tv_news_date);
            holder.publisher = (TextView) convertView.findViewById(R.id.tv_news_publisher);
            holder.unread = convertView.findViewById(R.id.iv_news_unread);
            convertView.setTag(holder);
        } else {
            // A recycled row already carries its holder, which saves the four findViewById
            // lookups.
            holder = (ViewHolder) convertView.getTag();
        }
        NewBean bean = mData.get(position);
        holder.title.setText(bean.getTitle());
        holder.date.setText(bean.getDate());
        holder.publisher.setText(bean.getPublish_name());
        // status true means read, so the mark shows only on unread rows. INVISIBLE keeps its
        // space, so read and unread rows line up.
        holder.unread.setVisibility(bean.isStatus() ? View.INVISIBLE : View.VISIBLE);
        return convertView;
    }

    private static class ViewHolder {
        TextView title;
        TextView date;
        TextView publisher;
        View unread;
    }
}
