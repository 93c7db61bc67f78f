/*
 * Lists chat messages that matched a search, each row showing an avatar, a title, the message date
 * and the message content with the search key highlighted. getView first refreshes the sender from
 * the local user table. It then chooses the avatar and title by the message's ctype: groups come
 * from IMConstants.groupsMap, single chats from the sender, and notifications use fixed resources.
 * Finally it parses the message's JSON content for the timestamp and text. A tap on a row is
 * forwarded to whatever OnItemClickListener was set through setOnItemClickListener, and the search
 * key stays fixed from construction on.
 */
package com.briroza.platform.im.module.record.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.common.entities.MessageBean;
import com.briroza.platform.common.module.user.db.UserDao;
import com.briroza.platform.common.module.user.entities.UserInfo;
import com.briroza.platform.framework.helper.MFImageHelper;
import com.briroza.platform.framework.utils.DateUtils;
import com.briroza.platform.framework.utils.PicUtils;
import com.briroza.platform.framework.utils.StringUtils;
import com.briroza.platform.im.R;
import com.briroza.platform.im.constants.IMConstants;
import com.briroza.platform.im.module.group.entities.Group;
import com.briroza.platform.im.utils.SearchStringUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatSearchChildAdapter extends BaseAdapter{
	/**
	 * The empty list is replaced by the constructor argument, and a null list is tolerated by
	 * getCount and getItem.
	 */
	private List<MessageBean> mData = new ArrayList<MessageBean>();
	private Context context;
	private String searchKey;
    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

	/**
	 * The caller's list is kept by reference, so the adapter sees later changes to it only after a
	 * data-set refresh.
	 */
	public ChatSearchChildAdapter(Context context, String searchKey, List<MessageBean> mData) {
		this.context = context;
		this.searchKey = searchKey;
		this.mData = mData;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so no rows are shown.
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData == null ? null : mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the id, so ids follow the position rather than the message.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflation and view lookup happen only when there is no recycled row; the holder kept as
		// the view tag lets reused rows skip findViewById.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = LayoutInflater.from(context).inflate(R.layout.im_item_chat_search_child, null);
			holder.item = convertView.findViewById(R.id.item_view);
			holder.avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.content = (TextView) convertView.findViewById(R.id.tv_content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The click listener is set again on every bind so that a recycled row reports the message
		// at its current position.
		final MessageBean itemObject = mData.get(position);
        holder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(itemObject);
                }
            }
        });
        // Only the id of the message's sender is used; name, gender and avatar come from the local
        // user table, and a sender missing from it keeps the message's own UserInfo.
        UserInfo sender = itemObject.getUserInfo();
        if (sender != null) {
            UserDao userDao = UserDao.getInstance(context);
            UserInfo stored = userDao.getUserInfoById(sender.getId());
            sender = stored != null ? stored : sender;
        }
        int defaultIcon = R.drawable.avatar_male;
        // ctype 1: group chat, 0: single chat, 3: notification
        if (itemObject.getCtype() == 1) {
            String id = itemObject.getRoomId();
            // When the room is not in groupsMap, -1 matches no case below and the avatar is not
            // set for this row.
            int groupType = -1;
            Group group = IMConstants.groupsMap.get(id);
            if (group != null) {
                groupType = group.getType();
            }
            switch (groupType) {
                case 0://管理员
                    holder.avatar.setImageResource(R.drawable.group_admin);
                    break;
                case 1://组织
                    holder.avatar.setImageResource(R.drawable.group_org);
                    break;
                case 2://任务
                    holder.avatar.setImageResource(R.drawable.group_task);
                    break;
                case 3://自建
                    // Self-built groups use a locally cached picture named from the group id plus
                    // "_temp.jpg" under SD_DATA_PIC, or group_personal when no such file exists.
                    File file = new File(CommConstants.SD_DATA_PIC + group.getId() + "_temp.jpg");
                    if (file.exists()) {
                        Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
                        holder.avatar.setImageBitmap(b);
                    } else {
                        holder.avatar.setImageResource(R.drawable.group_personal);
                    }
                    break;
                case 4://后台管理员
                    holder.avatar.setImageResource(R.drawable.group_ans);
                    break;
            }
        } else if (itemObject.getCtype() == 0) {
            // Gender is compared with the localized boy and girl strings; any other value keeps
            // the male default.
            if (context.getString(R.string.boy).equals(sender.getGender())) {
                defaultIcon = R.drawable.avatar_male;
            } else if (context.getString(R.string.girl).equals(sender.getGender())) {
                defaultIcon = R.drawable.avatar_female;
            }
            String url = sender.getAvatar();
            // The rounded default is built before the load starts so that the failure callback can
            // show it; it is also shown directly when the sender has no avatar path.
            Bitmap bitmap = PicUtils.getRoundedCornerBitmap(context, defaultIcon, 10.0f);
            if (StringUtils.notEmpty(url)) {
                // The stored avatar is a path appended to URL_DOWN.
                MFImageHelper.setImageView(CommConstants.URL_DOWN + url, holder.avatar, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        holder.avatar.setImageBitmap(bitmap);
                    }
                });
            } else {
                holder.avatar.setImageBitmap(bitmap);
            }
        } else if (itemObject.getCtype() == 3) {
            holder.avatar.setImageResource(R.drawable.group_task);
        }
        if (itemObject.getCtype() == 0) {
            holder.name.setText(sender.getEmpCname());
        } else if (itemObject.getCtype() == 1) {
            Group group = IMConstants.groupsMap.get(itemObject.getRoomId());
            if (group != null) {
                holder.name.setText(group.getDisplayName());
            }
        } else if (itemObject.getCtype() == 3) {
            holder.name.setText(context.getString(R.string.notification));
        }
        try {
            // The message content must be JSON holding a "content" object; if it is not, a
            // JSONException skips to the catch, and this row's time and content are not set.
            JSONObject jsonObject = new JSONObject(itemObject.getContent());
            JSONObject contentObject = jsonObject.getJSONObject("content");
            String timestamp;
            // A non-null "timestamp" inside the JSON wins over the message's own timestamp; either
            // one is parsed with the millisecond pattern and shown as the date only.
            if (jsonObject.has("timestamp") && !jsonObject.isNull("timestamp")) {
                timestamp = jsonObject.getString("timestamp");
            } else {
                timestamp = itemObject.getTimestamp();
            }
            holder.time.setText(DateUtils.date2Str(DateUtils.str2Date(timestamp, "yyyy-MM-dd HH:mm:ss.SSS"), "yyyy-MM-dd"));
            // Text messages get the highlighted text and F1 or F2 messages get the file
            // placeholder; for other types the content view is not set.
            if (itemObject.getMtype().equals("T")) {
                holder.content.setText(SearchStringUtil.convertContent(context, searchKey, contentObject.getString("text")));
            } else if (itemObject.getMtype().equals("F1")
                    || itemObject.getMtype().equals("F2")) {
                holder.content.setText("[文件]");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
		return convertView;
	}
	
	/**
	 * Chooses the avatar by source: "group-admin" shows the admin icon, a WeChat user shows the
	 * WeChat icon, and anyone else gets the avatar URL, with a rounded gender default on failure
	 * or when there is no URL.
	 */
	private void setAvatar(MessageBean message, ImageView iv_avatar) {
		int defaultIcon = R.drawable.avatar_male;
		if (!"group-admin".equals(message.getFriendId()) && !message.isFromWechatUser()) {
			if (context.getString(R.string.boy).equals(message.getUserInfo().getGender())) {
				defaultIcon = R.drawable.avatar_male;
			} else if (context.getString(R.string.girl).equals(message.getUserInfo().getGender())) {
				defaultIcon = R.drawable.avatar_female;
			}
		}
		if ("group-admin".equals(message.getFriendId())) {
			iv_avatar.setImageResource(R.drawable.group_admin);
		} else if (message.isFromWechatUser()) {
			iv_avatar.setImageResource(R.drawable.wechat_icon);
		} else {
			String url = message.getUserInfo().getAvatar();
			Bitmap bitmap = PicUtils.getRoundedCornerBitmap(context, defaultIcon, 10.0f);
			if (StringUtils.notEmpty(url)) {
				MFImageHelper.setImageView(CommConstants.URL_DOWN + url, iv_avatar, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						super.onLoadingFailed(imageUri, view, failReason);
						iv_avatar.setImageBitmap(bitmap);
					}
				});
			} else {
				iv_avatar.setImageBitmap(bitmap);
			}
		}
	}
	
	/**
	 * Holds the row's views between binds; it is stored as the row's tag.
	 */
	public final class ViewHolder {
		View item;
		ImageView avatar;
		TextView name;
		TextView time;
		TextView content;
	}

    /**
     * Receives the message of the tapped row.
     */
    public interface OnItemClickListener {
        void onItemClick(MessageBean message);
    }
	
	/**
	 * Trims the start of the content and colours every occurrence of searchKey. For example, with
	 * key "ab" found first at index 10 (more than 8), the text becomes "..." plus substring(6),
	 * leaving 4 characters before the key. If the key is absent, nothing is trimmed or coloured.
	 */
	private SpannableString convertContent(String content) {
		// 超过8个字符以省略号替代
		int firstIndex = content.indexOf(searchKey);
		if (firstIndex > 8) {
			content = "..." + content.substring(firstIndex - 4);
		}
		
		List<Integer> pos = new ArrayList<Integer>();
		int index = 0;
		while (true) {
			index = content.indexOf(searchKey, index);
			if (index == -1) {
				break;
			}
			pos.add(index);
			// Skipping past each whole match keeps matches from overlapping: "aaaa" with key "aa"
			// gives matches at 0 and 2 only.
			index += searchKey.length();
		}
		
		SpannableString ss = new SpannableString(content);
		for (int i = 0; i < pos.size(); i++) {
			ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.title_blue)), pos.get(i), pos.get(i) + searchKey.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		return ss;
	}
}
