/*
 * Shows a list of Winners records as rows of the item_winners layout, one row per record with the
 * user's name, login name, mobile number and office name. The list is passed to the constructor
 * and kept by reference. There is no setter, so a caller that changes that list must call
 * notifyDataSetChanged itself. getView reuses recycled rows through a private ViewHolder kept in
 * the view tag.
 */
package com.ixvenor.EOP.module.bdoActivity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.chongbang.EOP.R;
import com.briroza.platform.common.module.user.entities.Winners;

import java.util.List;

public class BDOActivitySignUpListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Must not be null, because getCount reads its size without a check.
     */
    private List<Winners> winnersList;

    public BDOActivitySignUpListAdapter(Context context, List<Winners> winnersList) {
        this.context = context;
        this.winnersList = winnersList;
    }

    @Override
    public int getCount() {
        return winnersList.size();
    }

    @Override
    public Object getItem(int position) {
        return winnersList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BDOActivitySignUpListAdapter.ViewHolder holder;
        if (convertView == null) {
            holder = new BDOActivitySignUpListAdapter.ViewHolder();
            // Inflated with a null parent; the holder caches the four text views so later binds
            // skip findViewById.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_winners, null);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_login_name = (TextView) convertView.findViewById(R.id.tv_login_name);
            holder.tv_phone = (TextView) convertView.findViewById(R.id.tv_phone);
            holder.tv_department = (TextView) convertView.findViewById(R.id.tv_department);
            convertView.setTag(holder);
        } else {
            holder = (BDOActivitySignUpListAdapter.ViewHolder) convertView.getTag();
        }
        // All four fields are set on every bind, so a recycled row carries nothing over from its
        // previous record.
        Winners item = winnersList.get(position);
        holder.tv_name.setText(item.getUserName());
        holder.tv_login_name.setText(item.getLoginName());
        holder.tv_phone.setText(item.getMobile());
        holder.tv_department.setText(item.getOfficeName());
        return convertView;
    }

    private static class ViewHolder {
        TextView tv_name;
        TextView tv_login_name;
        TextView tv_phone;
        TextView tv_department;
    }
}
