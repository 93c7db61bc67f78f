/*
 * Binds a list of BDOActivityMo records to rows of the bdo_activities_list_item2 layout, showing
 * each activity's title, registration deadline, picture, hot marker and a coloured status badge.
 * The caller hands over the list through setData, which also asks the list to redraw. getCount,
 * getItem and getView all read that same list, so it must be set before the adapter is attached.
 * getView reuses recycled rows through a ViewHolder stored in the view tag, and it rebinds the
 * text, visibility and image of the row on each call.
 */
package com.ixvenor.EOP.module.bdoActivity.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.chongbang.EOP.R;
import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.framework.helper.MFImageHelper;
import com.briroza.platform.framework.widget.ScaleImageView;
import com.ixvenor.EOP.module.bdoActivity.activity.BDOActivitiesActivity;
import com.ixvenor.EOP.module.bdoActivity.model.BDOActivityMo;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

/**
 * Desc : 活动 Adapter
 */

public class BDOActivitiesAdapter extends BaseAdapter {

    /**
     * Resolves strings, colours and the deadline format template while rows are bound.
     */
    private Context context;
    /**
     * Null until setData is called; getCount reads its size without a check, so setData must come
     * first.
     */
    private List<BDOActivityMo> mData;
    private LayoutInflater mInflater;

    public BDOActivitiesAdapter(Context context) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the given list by reference without copying it. Later edits to that same list appear
     * only after another notifyDataSetChanged.
     */
    public void setData(List<BDOActivityMo> mData) {
        this.mData = mData;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public BDOActivityMo getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids do not stay with a record when the data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A row is inflated only when the list has no recycled view to offer; the holder caches
        // the child lookups so findViewById runs once per row view.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.bdo_activities_list_item2, parent, false);
            holder.status = (TextView) convertView.findViewById(R.id.iv_activity_status);
            holder.name = (TextView) convertView.findViewById(R.id.tv_activities_name);
            holder.time = (TextView) convertView.findViewById(R.id.tv_activities_time);
            holder.icon = (ScaleImageView) convertView.findViewById(R.id.iv_activities_icon);
            // The scale is applied once at inflation; recycled rows keep it, so it is not set
            // again when binding.
            holder.icon.setScale(BDOActivitiesActivity.BDO_SCALE);
            holder.iv_hot = (ImageView) convertView.findViewById(R.id.iv_hot);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // getHot is compared with "0" directly, so it must not be null; any other value turns the
        // hot marker on.
        BDOActivityMo mo = mData.get(position);

        //1 当前活动是否热门 0-不热门 1-热门
        if (mo.getHot().equals("0")) {
            holder.iv_hot.setVisibility(View.GONE);
        } else {
            holder.iv_hot.setVisibility(View.VISIBLE);
        }

        holder.name.setText(mo.getTitle());
        // The deadline is shown only when it has at least ten characters; an empty, null or
        // shorter value fills the template with a single space instead.
        if (!TextUtils.isEmpty(mo.getRegisterCutDate()) && mo.getRegisterCutDate().length() >= 10) {
            holder.time.setText(String.format(context.getString(R.string.my_activities_last_time), mo.getRegisterCutDate()));
        } else {
            holder.time.setText(String.format(context.getString(R.string.my_activities_last_time), " "));
        }

        if (!TextUtils.isEmpty(mo.getPicture())) {
            // Values starting with "http" are used as full addresses; anything else is treated as
            // a relative path and prefixed, so "img/a.png" becomes CommConstants.URL_DOWN followed
            // by "img/a.png".
            String url = mo.getPicture().startsWith("http") ? mo.getPicture() : CommConstants.URL_DOWN + mo.getPicture();
            // The anonymous listener can capture only a final variable, so the holder is copied
            // into one.
            final ViewHolder finalHolder = holder;
            MFImageHelper.setImageView(url, holder.icon, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    super.onLoadingFailed(imageUri, view, failReason);
                    // On a failed load, the default activity avatar replaces whatever the helper
                    // left in the view.
                    finalHolder.icon.setImageResource(R.drawable.icon_bdo_activity_avatar);
                }
            });
        } else {
            // With no picture, the default avatar is set explicitly so a recycled row does not
            // keep the previous row's image.
            holder.icon.setImageResource(R.drawable.icon_bdo_activity_avatar);
        }

        //用户的活动状态 P-未报名 R-报名取消 J-已报名 C-已签到 DC-取消签到
        if (mo.getStatus().equals("R")) {
            // A record whose getStatus is "R" shows the canceled badge and skips the per-user
            // status below; getStatus must not be null.
            holder.status.setText(context.getString(R.string.my_activities_canceled));
            holder.status.setTextColor(context.getResources().getColor(R.color.status_cancel));
            holder.status.setBackgroundResource(R.drawable.shape_btn_bg_cancel);
            holder.status.setVisibility(View.VISIBLE);
        } else {
            // The badge is made visible first so a recycled row hidden by the default branch shows
            // again. getUserStatus is lowercased, so "DC" and "dc" both match.
            try {
                holder.status.setVisibility(View.VISIBLE);
                switch (mo.getUserStatus().toLowerCase()) {
                    case "c":// 已签到
                        holder.status.setText(context.getString(R.string.my_activities_sign_in_signed));
                        holder.status.setTextColor(context.getResources().getColor(R.color.status_c));
                        holder.status.setBackgroundResource(R.drawable.shape_btn_bg_c);
                        break;
                    case "dc":// 取消签到
                        holder.status.setText(context.getString(R.string.my_activities_status_dc));
                        holder.status.setTextColor(context.getResources().getColor(R.color.status_dc));
                        holder.status.setBackgroundResource(R.drawable.shape_btn_bg_dc);
                        break;
                    case "j":// 已报名
                        holder.status.setText(context.getString(R.string.my_activities_sign_up_joined));
                        holder.status.setTextColor(context.getResources().getColor(R.color.status_j));
                        holder.status.setBackgroundResource(R.drawable.shape_btn_bg_j);
                        break;
                    case "p":// 未报名
                        holder.status.setText(context.getString(R.string.my_activities_no_joined));
                        holder.status.setTextColor(context.getResources().getColor(R.color.status_p));
                        holder.status.setBackgroundResource(R.drawable.shape_btn_bg_p);
                        break;
                    case "r":// 取消报名
                        holder.status.setText(context.getString(R.string.my_activities_sign_up_cancel));
                        holder.status.setTextColor(context.getResources().getColor(R.color.status_cancel));
                        holder.status.setBackgroundResource(R.drawable.shape_btn_bg_cancel);
                        break;
                    default:
                        // An unrecognised user status hides the badge, so it shows no stale text
                        // from a recycled row.
                        holder.status.setVisibility(View.GONE);
                        break;
                }
            } catch (Exception e) {
                // A null getUserStatus makes toLowerCase throw; the catch hides the badge so the
                // rest of the row is still returned.
                holder.status.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    /**
     * Caches one row's child views; it is stored as the row view's tag and read back when the row
     * is recycled.
     */
    public final class ViewHolder {
        public TextView name;
        public TextView time;
        public ScaleImageView icon;
        public TextView status;
        public ImageView iv_hot;
    }

}
