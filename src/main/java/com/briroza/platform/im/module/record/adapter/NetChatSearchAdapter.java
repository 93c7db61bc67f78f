/*
 * Shows chat messages from a search result as list rows, with the search key highlighted in each
 * message's text. setItems stores the key and replaces the row data, then asks the list to redraw.
 * getView parses each message's JSON content for its time and text, and passes the text through
 * convertContent to colour the matches. It then picks the sender name and avatar from the
 * message's rsflag, ctype and the adapter's groupType. setItems must run before rows are drawn,
 * because convertContent searches for the stored key, and row clicks go to the registered
 * OnItemClickListener.
 */
package com.briroza.platform.im.module.record.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.common.entities.MessageBean;
import com.briroza.platform.framework.helper.MFImageHelper;
import com.briroza.platform.framework.helper.MFSPHelper;
import com.briroza.platform.framework.utils.DateUtils;
import com.briroza.platform.framework.utils.PicUtils;
import com.briroza.platform.framework.utils.StringUtils;
import com.briroza.platform.im.R;
import com.briroza.platform.im.constants.IMConstants;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NetChatSearchAdapter extends BaseAdapter {

    private Context context;
    private String searchKey;
    /**
     * The constructor replaces this with the caller's own list, so the clear and addAll in
     * setItems also change that caller's list.
     */
    private List<MessageBean> mData = new ArrayList<>();
    private int groupType;

    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public NetChatSearchAdapter(Context context, List<MessageBean> mData, int groupType) {
        this.context = context;
        this.mData = mData;
        this.groupType = groupType;
    }

    /**
     * Replaces the rows in place; a null or empty list leaves the adapter with no rows, and the
     * key is kept for highlighting in later getView calls.
     */
    public void setItems(String searchKey, List<MessageBean> list) {
        this.searchKey = searchKey;
        this.mData.clear();
        if (list != null && list.size() > 0) {
            this.mData.addAll(list);
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData == null ? null : mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Binds one row: text fields first, then the name and avatar, then the click handler.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates a row only when there is no recycled view, and keeps the looked-up child views
        // in the tag so recycled rows skip findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.im_item_net_chat_search, null);
            holder.item = convertView.findViewById(R.id.item);
            holder.avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.content = (TextView) convertView.findViewById(R.id.tv_content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The content is JSON with a "timestamp" in yyyy-MM-dd HH:mm:ss.SSS and a "content.text";
        // the time is shown without milliseconds. On a JSON error the time and content views keep
        // earlier text, which on a recycled view belongs to another row.
        try {
            JSONObject object = new JSONObject(mData.get(position).getContent());
            JSONObject contentOb = object.getJSONObject("content");
            String timestamp = object.getString("timestamp");
            holder.time.setText(DateUtils.date2Str(DateUtils.str2Date(timestamp, "yyyy-MM-dd HH:mm:ss.SSS"), "yyyy-MM-dd HH:mm:ss"));

            String content = contentOb.getString("text");
            holder.content.setText(convertContent(content));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MessageBean message = mData.get(position);
        // With rsflag 0 the avatar comes from the message's sender through setAvatar; with any
        // other rsflag it comes from the logged-in user's saved settings further below.
        if (message.getRsflag() == 0) {
            if (message.getCtype() == 1) {
                // Group-admin and WeChat senders show their friendId as the name; the match here
                // ignores case.
                if ("group-admin".equalsIgnoreCase(message.getFriendId())) {
                    holder.name.setText(message.getFriendId());
                    setAvatar(message, holder.avatar);
                } else if (message.isFromWechatUser()) {
                    holder.name.setText(message.getFriendId());
                    setAvatar(message, holder.avatar);
                } else {
                    // For groupType 3 the name is the part of empCname before the first dot, so
                    // "Li.Sales" shows "Li". For groupType 4 the name comes from a map and the
                    // avatar is fixed. Any other groupType leaves the name as the recycled row had
                    // it.
                    if (groupType == 3) {
                        if (message.getUserInfo() != null) {
                            String label = message.getUserInfo().getEmpCname().split("\\.")[0];
                            holder.name.setText(label);
                        }
                        setAvatar(message, holder.avatar);
                    } else if (groupType == 4) {
                        // The lookup key is the room id and user id joined by a comma, so room
                        // "r1" and user "u9" give "r1,u9".
                        holder.name.setText(IMConstants.ansGroupMembers.get(message.getRoomId() + ","
                                + message.getUserInfo().getId()));
                        Bitmap bitmap = PicUtils.getRoundedCornerBitmap(context, R.drawable.avatar_ans, 10);
                        holder.avatar.setImageBitmap(bitmap);
                    }

                }
            } else {
                // Without ctype 1 the full empCname is shown and getUserInfo is used without a
                // null check.
                holder.name.setText(message.getUserInfo().getEmpCname());
                setAvatar(message, holder.avatar);
            }
        } else {
            // Same naming rules as the rsflag 0 branch; only the avatar source differs.
            if (message.getCtype() == 1) {
                if ("group-admin".equalsIgnoreCase(message.getFriendId())) {
                    holder.name.setText(message.getFriendId());
                } else if (message.isFromWechatUser()) {
                    holder.name.setText(message.getFriendId());
                } else {
                    if (groupType == 3) {
                        if (message.getUserInfo() != null) {
                            String label = message.getUserInfo().getEmpCname().split("\\.")[0];
                            holder.name.setText(label);
                        }
                    } else if (groupType == 4) {
                        holder.name.setText(IMConstants.ansGroupMembers.get(message.getRoomId() + ","
                                + message.getUserInfo().getId()));
                    }
                }
            } else {
                holder.name.setText(message.getUserInfo().getEmpCname());
            }

            // 使用当前登录用户保存的头像和性别
            String savedAvatar = MFSPHelper.getString("avatar");
            String gender = MFSPHelper.getString("gender");
            // Male is the default when the saved gender matches neither the boy nor the girl
            // string.
            int picId = R.drawable.avatar_male;
            if (context.getString(R.string.boy).equals(gender)) {
                picId = R.drawable.avatar_male;
            } else if (context.getString(R.string.girl).equals(gender)) {
                picId = R.drawable.avatar_female;
            }

            String avatarUrl = "";
            if (StringUtils.notEmpty(savedAvatar)) {
                avatarUrl = savedAvatar;
            }

            Bitmap bitmap = PicUtils.getRoundedCornerBitmap(context, picId, 10);
            // The remote avatar is loaded from CommConstants.URL_DOWN plus the saved path, and the
            // rounded local drawable is shown only if no path is saved or the load fails.
            if (StringUtils.notEmpty(avatarUrl)) {
                MFImageHelper.setImageView(CommConstants.URL_DOWN + avatarUrl, holder.avatar,
                        new SimpleImageLoadingListener() {

                            //下载失败默认显示本地头像
                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {
                                super.onLoadingFailed(s, view, failReason);
                                holder.avatar.setImageBitmap(bitmap);
                            }
                        });
            } else {
                holder.avatar.setImageBitmap(bitmap);
            }
        }

        // The listener is set again on every bind, so a recycled view reports the message at its
        // current position; with no listener the click is ignored.
        holder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(mData.get(position));
                }
            }
        });
        return convertView;
    }

    /**
     * Holds the child views of one row so they are looked up once per inflated view.
     */
    public final class ViewHolder {
        View item;

        public ImageView avatar;
        public TextView name;
        public TextView time;
        public TextView content;
    }

    public interface OnItemClickListener {
        void onItemClick(MessageBean message);
    }

    /**
     * 头像显示
     * @param message    消息实体bean
     */
    private void setAvatar(MessageBean message, final ImageView iv_avatar) {
        // Gender is read only for senders that are neither group-admin nor WeChat, and it decides
        // the fallback drawable. The group-admin test here is case-sensitive, unlike the one in
        // getView.
        int picId = R.drawable.avatar_male;
        if (!"group-admin".equals(message.getFriendId()) && !message.isFromWechatUser()) {
            if (context.getString(R.string.boy).equals(message.getUserInfo().getGender())) {
                picId = R.drawable.avatar_male;
            } else if (context.getString(R.string.girl).equals(message.getUserInfo().getGender())) {
                picId = R.drawable.avatar_female;
            }
        }
        if ("group-admin".equals(message.getFriendId())){
            iv_avatar.setImageResource(R.drawable.group_admin);
        }else if(message.isFromWechatUser()){
            //如果是微信用户，将其头像设置成为微信图标
            iv_avatar.setImageResource(R.drawable.wechat_icon);
        }else {
            String avatar = message.getUserInfo().getAvatar();
            // The rounded fallback (corner radius 10) is shown at once when the user has no avatar
            // path, and is put back if the remote load fails.
            final Bitmap bitmap = PicUtils.getRoundedCornerBitmap(context,picId,10);
            if (StringUtils.notEmpty(avatar)) {
                MFImageHelper.setImageView(CommConstants.URL_DOWN + avatar, iv_avatar,new SimpleImageLoadingListener(){

                    //下载失败默认显示本地头像
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        iv_avatar.setImageBitmap(bitmap);

                    }});
            }else{
                iv_avatar.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * If the key's first match starts after index 8, the text is cut to begin 4 characters before
     * it, with a "..." prefix. A match at 20 keeps the text from 16, so it moves to index 7. If
     * the key is absent, indexOf gives -1 and the text is unchanged.
     */
    private SpannableString convertContent(String content) {

        int firstIndex = content.indexOf(searchKey);
        if (firstIndex > 8) {
            content = "..." + content.substring(firstIndex - 4);
        }
        List<Integer> pos = new ArrayList<>();
        int index = 0;
        while (true) {
            index = content.indexOf(searchKey, index);
            if (index == -1) {
                break;
            }
            pos.add(index);

            // Skipping past each match finds only matches that don't overlap: key "aa" in "aaaa"
            // is found at 0 and 2.
            index += searchKey.length();
        }

        SpannableString ss = new SpannableString(content);
        // Colours every recorded match with title_blue; when nothing matched, the plain text is
        // returned with no spans.
        for (int i = 0; i < pos.size(); i++) {
            ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.title_blue)), pos.get(i), pos.get(i) + searchKey.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ss;
    }
}
