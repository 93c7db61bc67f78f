/*
 * Binds BDOActivityMo records to rows of the bdo_activities_list_item3 layout. It shows title,
 * registration deadline, picture and hot marker as BDOActivitiesAdapter does, but uses a plain
 * ImageView for the picture. The type string given to the constructor decides the status line:
 * only "join" shows it, built from a fixed prefix and the record's user status description. Data
 * arrives through setData, which must be called before the adapter is attached because getCount
 * reads the list directly.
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
import com.ixvenor.EOP.module.bdoActivity.model.BDOActivityMo;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

/**
 * Desc : 活动 Adapter
 */
public class BDOActivitiesAdapter2 extends BaseAdapter {

    private Context context;
    private List<BDOActivityMo> mData;
    private LayoutInflater mInflater;
    /**
     * Compared with "join" on every getView; it must not be null, since equals is called on it.
     */
    private String activitiesType;

    public BDOActivitiesAdapter2(Context context, String type) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.activitiesType = type;
    }

    /**
     * Keeps the caller's list by reference and asks the list view to redraw.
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        // Inflates and caches the child lookups only for a new row; recycled rows reuse the holder
        // from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.bdo_activities_list_item3, parent, false);
            holder.status = (TextView) convertView.findViewById(R.id.iv_activity_status);
            holder.iv_hot = (ImageView) convertView.findViewById(R.id.iv_hot);
            holder.name = (TextView) convertView.findViewById(R.id.tv_activities_name);
            holder.time = (TextView) convertView.findViewById(R.id.tv_activities_time);
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_activities_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // getHot is compared with "0" directly, so it must not be null; any other value shows the
        // hot marker.
        BDOActivityMo mo = mData.get(position);

        //1 当前活动是否热门 0-不热门 1-热门
        if (mo.getHot().equals("0")) {
            holder.iv_hot.setVisibility(View.GONE);
        } else {
            holder.iv_hot.setVisibility(View.VISIBLE);
        }

        holder.name.setText(mo.getTitle());
        // A deadline that is empty or shorter than ten characters is replaced by a single space in
        // the format template.
        if (!TextUtils.isEmpty(mo.getRegisterCutDate()) && mo.getRegisterCutDate().length() >= 10) {
            holder.time.setText(String.format(context.getString(R.string.my_activities_last_time), mo.getRegisterCutDate()));
        } else {
            holder.time.setText(String.format(context.getString(R.string.my_activities_last_time), " "));
        }

        if (!TextUtils.isEmpty(mo.getPicture())) {
            // Values starting with "http" are used as full addresses; all others get
            // CommConstants.URL_DOWN in front.
            String url = mo.getPicture().startsWith("http") ? mo.getPicture() : CommConstants.URL_DOWN + mo.getPicture();
            final ViewHolder finalHolder = holder;
            MFImageHelper.setImageView(url, holder.icon, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    super.onLoadingFailed(imageUri, view, failReason);
                    finalHolder.icon.setImageResource(R.drawable.icon_bdo_activity_avatar);
                }
            });
        } else {
            // Setting the default avatar here keeps a recycled row from showing the previous row's
            // picture.
            holder.icon.setImageResource(R.drawable.icon_bdo_activity_avatar);
        }

        if (activitiesType.equals("join")) {
            // The status text is the localised prefix joined with getUserStatusDesc by string
            // concatenation, so a null description appears as the text "null".
            holder.status.setText(context.getString(R.string.my_activity_status) + mo.getUserStatusDesc());
            holder.status.setVisibility(View.VISIBLE);
        } else {
            // Every other type hides the status line, including on recycled rows that showed it
            // before.
            holder.status.setVisibility(View.GONE);
        }

        return convertView;
    }

    public final class ViewHolder {
        public TextView name;
        public TextView time;
        public ImageView icon;
        public TextView status;
        public ImageView iv_hot;
    }

}
