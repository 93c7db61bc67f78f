/*
 * Displays BDONews items as rows of the bdo_news_list_item layout, showing subject, creation date,
 * creator and a pinned marker. The list is supplied at construction and held by reference. getView
 * reads each item through getItem and reuses recycled rows through a ViewHolder stored in the view
 * tag.
 */
package com.ixvenor.EOP.module.bdoActivity.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.chongbang.EOP.R;
import com.ixvenor.EOP.module.bdoActivity.model.BDONews;

import java.util.List;

/**
 * Desc : 新闻 adapter
 */

public class BDONewsAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater mInflater;
    /**
     * Held as given; getCount reads its size directly, so it must not be null.
     */
    private List<BDONews> mData;
    private ListView listView;
    private Handler handler;

    public BDONewsAdapter(Context context, List<BDONews> mData, ListView listView, Handler handler) {
        this.context = context;
        this.mData = mData;
        mInflater = LayoutInflater.from(context);
        this.listView = listView;
        this.handler = handler;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // New rows are inflated against the parent without attaching to it, and the holder saves
        // the four child lookups for reuse.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.bdo_news_list_item, parent, false);
            holder.name = (TextView) convertView.findViewById(R.id.list_item_news_name);
            holder.time = (TextView) convertView.findViewById(R.id.list_item_news_time);
            holder.top = (ImageView) convertView.findViewById(R.id.list_item_news_top);
            holder.user = (TextView) convertView.findViewById(R.id.list_item_news_user);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // getItem returns Object, so the cast to BDONews is needed. A null entry skips all binding
        // and leaves the row's views as they were.
        BDONews mo = (BDONews) getItem(position);
        if (mo != null) {
            holder.name.setText(mo.getDocsubject());
            holder.time.setText(mo.getDoccreatedate());
            holder.user.setText(mo.getDoccreateuser());
            // Only an istop value of exactly "1" shows the pinned marker and every other value
            // hides it; a null value would throw, because equals is called on it.
            if (mo.getIstop().equals("1")) {
                holder.top.setVisibility(View.VISIBLE);
            } else {
                holder.top.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * Holds the four child views of one row; it is stored as the row's tag.
     */
    public final class ViewHolder {
        public TextView name;
        public TextView time;
        public ImageView top;
        public TextView user;
    }
}
