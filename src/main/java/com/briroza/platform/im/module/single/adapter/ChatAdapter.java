/*
 * Binds each MessageBean in the list to one recycled row. getView looks up the sender's name,
 * shortens the timestamp to minutes and parses the content JSON to show text, a file name or a
 * placeholder. Tapping a file row calls download, which queues a DownloadManager request and
 * records it in ChatBaseActivity's two static maps. The refresh that follows shows that row's
 * downloading marker instead of binding a tap handler. Avatar and share taps go to the listeners
 * the caller supplied.
 */
package com.briroza.platform.im.module.single.adapter;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.common.entities.MessageBean;
import com.briroza.platform.common.module.user.db.UserDao;
import com.briroza.platform.common.module.user.entities.UserInfo;
import com.briroza.platform.framework.utils.DateUtils;
import com.briroza.platform.im.R;
import com.briroza.platform.im.base.ChatBaseActivity;
import com.briroza.platform.im.base.ChatClickListener;
import com.briroza.platform.im.constants.IMConstants;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.List;

/**
 * The messages of a conversation, oldest first: sender, time and content. A file message shows its
 * name, is downloaded on a tap (marked while downloading) and, where a ShareFileListener is set, can
 * be forwarded.
 * layoutType: 0 single chat, 3 group, 4 meeting group (sender names from IMConstants.ansGroupMembers).
 */
public class ChatAdapter extends BaseAdapter {

    /**
     * Used to inflate rows, read strings, open the local user store and reach the download
     * service.
     */
    private Context context;
    /**
     * Read by getCount, getItem and getView, and replaced by refreshChatData.
     */
    private List<MessageBean> list;
    private ChatClickListener chatClickListener;
    /**
     * Only the value 4 changes behaviour here, in senderName.
     */
    private int layoutType;
    /**
     * While this is null, the share button stays hidden on file rows.
     */
    private ShareFileListener shareFileListener;

    public interface ShareFileListener {
        void shareFile(MessageBean messageBean);
    }

    public ChatAdapter(Context context, List<MessageBean> list, ListView listView, Handler handler,
            ChatClickListener chatClickListener, int layoutType) {
        this.context = context;
        this.list = list;
        this.chatClickListener = chatClickListener;
        this.layoutType = layoutType;
    }

    public void setShareFileListener(ShareFileListener shareFileListener) {
        this.shareFileListener = shareFileListener;
    }

    /** Shows this list (callers may pass the list they gave before). */
    public void refreshChatData(List<MessageBean> list) {
        this.list = list;
        // Makes the ListView call getView again for the visible rows, so they show the new list.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so a message's id shifts when messages are inserted before
        // it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still carries the previous message's listeners and visibilities, so every
        // piece of view state below is set or reset on each call.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.im_item_chat, parent, false);
        }
        final MessageBean bean = list.get(position);
        ImageView avatar = (ImageView) convertView.findViewById(R.id.chat_item_avatar);
        TextView name = (TextView) convertView.findViewById(R.id.chat_item_name);
        TextView time = (TextView) convertView.findViewById(R.id.chat_item_time);
        TextView content = (TextView) convertView.findViewById(R.id.chat_item_content);
        View share = convertView.findViewById(R.id.chat_item_share);
        View downloading = convertView.findViewById(R.id.chat_item_downloading);

        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second argument is 1 for the user's own messages and 0 for received ones.
                chatClickListener.onAvatarClickListener(bean, bean.getRsflag() == 1 ? 1 : 0);
            }
        });
        name.setText(senderName(bean));
        // Parses the full-precision timestamp and reformats it to minutes, so a time part of
        // 09:05:30.250 is shown as 09:05.
        time.setText(DateUtils.date2Str(DateUtils.str2Date(bean.getTimestamp(), "yyyy-MM-dd HH:mm:ss.SSS"), "yyyy-MM-dd HH:mm"));
        // Hides the file-only views and clears the content tap by default; only the file branch
        // turns them back on.
        share.setVisibility(View.GONE);
        downloading.setVisibility(View.GONE);
        content.setOnClickListener(null);
        try {
            // A missing "content", "text" or "name" key also throws JSONException, so such rows
            // fall back to showing the raw content.
            JSONObject json = new JSONObject(bean.getContent());
            final JSONObject body = json.getJSONObject("content");
            if ("T".equals(bean.getMtype())) {
                content.setText(body.getString("text"));
            } else if ("F1".equals(bean.getMtype()) || "F2".equals(bean.getMtype())) {
                content.setText(context.getString(R.string.chat_item_file, body.getString("name")));
                if (shareFileListener != null) {
                    share.setVisibility(View.VISIBLE);
                    share.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            shareFileListener.shareFile(bean);
                        }
                    });
                }
                // msgIdMap holds an entry for a message while its download is recorded, so that
                // row gets no tap handler and cannot queue the same file twice.
                if (ChatBaseActivity.msgIdMap.containsKey(bean.getMsgId())) {
                    downloading.setVisibility(View.VISIBLE);
                } else {
                    content.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // optString yields an empty string when "url" or "name" is absent.
                            download(bean, body.optString("url"), body.optString("name"));
                        }
                    });
                }
            } else {
                content.setText(R.string.chat_item_other);
            }
        } catch (JSONException e) {
            // Plain-text messages (mtype K, I, MC, S) keep their content as it is.
            content.setText(bean.getContent());
        }
        return convertView;
    }

    private String senderName(MessageBean bean) {
        // For an own message the sender is the current user; otherwise it is the other side.
        String senderId = bean.getRsflag() == 1 ? bean.getCuserId() : bean.getFriendId();
        if (layoutType == 4) {
            // Keys join room id and sender id with a comma, so room r1 and sender u2 give "r1,u2";
            // an unknown pair shows the raw id.
            String name = IMConstants.ansGroupMembers.get(bean.getRoomId() + "," + senderId);
            return name != null ? name : senderId;
        }
        UserInfo user = UserDao.getInstance(context).getUserInfoById(senderId);
        return user != null ? user.getEmpCname() : senderId;
    }

    /** Downloads the file (url relative to URL_DOWN) into SD_DOWNLOAD with the DownloadManager. */
    private void download(MessageBean bean, String url, String fileName) {
        // The relative url is appended directly to URL_DOWN, so it must carry any path separator
        // it needs.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(CommConstants.URL_DOWN + url));
        request.setDestinationUri(Uri.fromFile(new File(CommConstants.SD_DOWNLOAD + fileName)));
        long id = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        // Both directions are recorded: download id to message id, and message id back to download
        // id.
        ChatBaseActivity.downloadMap.put(id, bean.getMsgId());
        ChatBaseActivity.msgIdMap.put(bean.getMsgId(), id);
        // Redraws the rows so the tapped message now shows its downloading marker.
        notifyDataSetChanged();
    }
}
