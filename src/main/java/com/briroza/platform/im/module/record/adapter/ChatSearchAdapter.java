/*
 * Feeds a RecyclerView of chat search results laid out as an optional session section followed by
 * an optional message section, each led by one header row. getItemCount recomputes sessionCount
 * and messageCount from the session list and the message map, and getItemViewType, getType,
 * bindHeader, bindSession and bindMessage all read those two counters, so the count must be taken
 * before positions are resolved. Session rows bind one MessageBean each and build a preview line
 * from its message type and chat type. Message rows bind a list of matching messages taken from
 * the map by row index. Sender names and avatars come from the bean's UserInfo, the user database,
 * the shared group tables in IMConstants and, for single chats in message rows, the session list;
 * clicks go to an OnItemClickListener when one is set.
 */
package com.briroza.platform.im.module.record.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.common.entities.MessageBean;
import com.briroza.platform.common.module.user.db.UserDao;
import com.briroza.platform.common.module.user.entities.UserInfo;
import com.briroza.platform.framework.helper.MFImageHelper;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Row types returned by getItemViewType; onCreateViewHolder inflates the header and session
     * layouts for the first two and the message layout for any other value.
     */
    public static final int TYPE_HEADER = 1;
    static private final int TYPE_SESSION = 2;
    static private final int TYPE_MESSAGE = 3;
    /**
     * Set only by setData and passed to SearchStringUtil to mark matches in names and message
     * text; it stays null until setData is first called.
     */
    private String searchKey;
    /**
     * Session results; session row p shows sessions.get(p - 1), since row 0 is the section header.
     */
    private List<MessageBean> sessions;
    /**
     * Read only by bindMessage, which searches it for a session matching a single-chat result to
     * take that session's user name and avatar.
     */
    private List<MessageBean> sessionList;
    /**
     * Message results keyed by row index: bindMessage looks up position - sessionCount - 1, so a
     * row finds its list only when the keys run 0, 1, 2 and so on. Each value holds the messages
     * one row stands for, and its first element supplies the avatar, name and preview.
     */
    private Map<Integer, List<MessageBean>> mData;

    /**
     * Rows in each section including its header, or 0 when the section is empty; written only by
     * getItemCount and read by the position methods.
     */
    private int sessionCount;
    private int messageCount;

    private OnItemClickListener onItemClickListener;

    /**
     * enterSession serves session rows; a message row calls enterChild when it holds more than one
     * message and enterSessionWithMessage with its only message otherwise.
     */
    public interface OnItemClickListener {
        void enterSessionWithMessage(MessageBean messageBean);

        void enterSession(MessageBean messageBean);

        void enterChild(List<MessageBean> messageBeans);
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        onItemClickListener = l;
    }

    private Context context;

    /**
     * Keeps the caller's list and map themselves rather than copies, so setData later clears and
     * refills these same objects; they must be non-null and mutable, and the caller sees every
     * change.
     */
    public ChatSearchAdapter(Context context, List<MessageBean> foundSessions, Map<Integer, List<MessageBean>> map, List<MessageBean> sessionList) {
        this.sessions = new ArrayList<>();
        this.sessionList = new ArrayList<>();
        this.mData = new HashMap<>();

        this.context = context;
        this.sessions = foundSessions;
        this.mData = map;
        this.sessionList = sessionList;
    }

    /**
     * Replaces both result sets with a clear followed by a copy, so null or empty input leaves
     * that section with no rows. notifyDataSetChanged makes the view ask for the item count again,
     * which recomputes sessionCount and messageCount before any row is rebound.
     */
    public void setData(String searchKey, List<MessageBean> foundSessions, Map<Integer, List<MessageBean>> map) {
        this.searchKey = searchKey;
        sessions.clear();
        mData.clear();
        if (foundSessions != null && foundSessions.size() > 0) {
            sessions.addAll(foundSessions);
        }
        if (map != null && map.size() > 0) {
            mData.putAll(map);
        }
        notifyDataSetChanged();
    }

    /**
     * Views of one session row; item takes the click and divider is shown only under the last
     * session.
     */
    public class SessionHolder extends RecyclerView.ViewHolder {
        TextView name;
        ImageView photo;
        TextView content;
        View divider;
        View item;

        public SessionHolder(View itemView) {
            super(itemView);
            item = itemView.findViewById(R.id.item_view);
            name = (TextView) itemView.findViewById(R.id.recent_item_name);
            photo = (ImageView) itemView.findViewById(R.id.recent_item_icon);
            content = (TextView) itemView.findViewById(R.id.recent_item_content);
            divider = itemView.findViewById(R.id.divider);
        }
    }

    /**
     * Views of one message row; arrow is shown only when the row stands for more than one message.
     */
    public class MessageHolder extends RecyclerView.ViewHolder {
        View item;
        TextView name;
        TextView content;
        ImageView avatar;
        View arrow;

        public MessageHolder(View itemView) {
            super(itemView);
            item = itemView.findViewById(R.id.item_view);
            avatar = (ImageView) itemView.findViewById(R.id.iv_avatar);
            name = (TextView) itemView.findViewById(R.id.tv_name);
            content = (TextView) itemView.findViewById(R.id.tv_content);
            arrow = itemView.findViewById(R.id.arrow);
        }
    }


    public class HeaderHolder extends RecyclerView.ViewHolder {
        TextView tv;

        public HeaderHolder(View itemView) {
            super(itemView);
            tv = (TextView) itemView.findViewById(R.id.tv);
        }
    }

    /**
     * Any view type other than header or session gets the message layout, matching TYPE_MESSAGE
     * from getItemViewType.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            return new HeaderHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.im_item_chat_search_header,
                    parent, false));
        } else if (viewType == TYPE_SESSION) {
            return new SessionHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.im_item_chat_search_session,
                    parent, false));
        }
        return new MessageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.im_item_chat_search_message,
                parent, false));
    }

    /**
     * Dispatches on the holder's class, which follows from the view type onCreateViewHolder was
     * given for this position.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderHolder) {
            bindHeader((HeaderHolder) holder, position);
        } else if (holder instanceof SessionHolder) {
            bindSession((SessionHolder) holder, position);
        } else {
            bindMessage((MessageHolder) holder, position);
        }
    }

    /**
     * With 2 sessions sessionCount is 3: position 0 is a header, 1 and 2 are sessions, 3 is the
     * message header and 4 onward are messages. With no sessions sessionCount is 0, so position 0
     * passes the first test and becomes the message header, and no position falls in the session
     * range.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0 || position == sessionCount) {
            return TYPE_HEADER;
        } else if (position > 0 && position < sessionCount) {
            return TYPE_SESSION;
        }
        return TYPE_MESSAGE;
    }

    @Override
    public int getItemCount() {
        // Example: 2 sessions and 3 map entries give 3 + 4 = 7 rows; an empty session list and an
        // empty map give 0.
        sessionCount = (sessions != null && sessions.size() > 0) ? sessions.size() + 1 : 0;//有session时多一行标题
        messageCount = (mData != null && mData.size() > 0) ? mData.size() + 1 : 0;//有message时多一行标题
        return sessionCount + messageCount;
    }

    /**
     * Reports the section a position lies in, counting each header with its own section: 0 for
     * sessions, 1 for messages, -1 when both sections are empty or the position is outside both.
     * With sessionCount 3 and messageCount 4, position 3 gives 1 and position 7 gives -1.
     */
    public int getType(int position) {

        if (sessionCount == 0 && messageCount == 0) {
            return -1;//无结果
        } else if (position >= 0 && position < sessionCount) {
            return 0;//session类型
        } else if (position >= sessionCount && position < sessionCount + messageCount) {
            return 1;//message类型
        } else {
            return -1;
        }
    }

    /**
     * The sessionCount check keeps position 0 from taking the session title when there are no
     * sessions; position 0 then equals sessionCount and takes the message title instead.
     */
    private void bindHeader(HeaderHolder holder, int position) {
        if (sessionCount != 0 && position == 0) {
            holder.tv.setText(R.string.chat_search_header_session);
        } else if (position == sessionCount) {
            holder.tv.setText(R.string.chat_search_header_message);
        }
    }

    /**
     * Fills a session row: click handling, a preview of the bean's content chosen by message type,
     * chat type and whether it was sent or received, then the avatar and the name.
     */
    private void bindSession(SessionHolder holder, final int position) {
        // Subtracts the session header row, so position 1 shows sessions.get(0).
        int index = position - 1;
        final MessageBean itemObject = sessions.get(index);
        holder.divider.setVisibility(index == sessions.size() - 1 ? View.VISIBLE : View.GONE);//最后一个显示，其他不显示
        // The listener field is read when the click happens, so a listener set after binding still
        // receives it.
        holder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.enterSession(itemObject);
                }
            }
        });

        // The copy in the database replaces the bean's own UserInfo, looked up by its id; a user
        // missing from the database keeps the bean's own. Later branches call userInfo methods
        // without a null check.
        UserInfo userInfo = itemObject.getUserInfo();
        if (userInfo != null) {
            UserDao dao = UserDao.getInstance(context);
            UserInfo stored = dao.getUserInfoById(userInfo.getId());
            userInfo = stored != null ? stored : userInfo;
        }
        String mtype = itemObject.getMtype();
        // The preview is chosen by message type; a type matching none of the branches sets no text
        // here.
        if (mtype.equals("T")) {
            String json = itemObject.getContent();
            try {
                // Text messages keep their body as JSON with a content object holding text; bad
                // JSON or a missing key throws JSONException and shows the content_error string.
                JSONObject obj = new JSONObject(json);
                String text = obj.getJSONObject("content").getString("text");
                //判断群聊的类型
                if (itemObject.getCtype() == 1) {
                    if (itemObject.getRsflag() == 0) {
                        if ("group-admin".equals(itemObject.getFriendId())) {
                            text = itemObject.getFriendId() + ":" + text;
                        } else if (itemObject.isFromWechatUser()) {
                            text = itemObject.getFriendId() + ":" + text;
                        } else {
                            // Group type comes from the shared groupsMap, with 0 when the room is
                            // unknown; in this text branch only types 3 and 4 add a sender prefix,
                            // while other types show the bare text.
                            int type = IMConstants.groupsMap.get(itemObject.getRoomId()) != null ? IMConstants.groupsMap.get(itemObject.getRoomId()).getType() : 0;
                            switch (type) {
                                case 3:
                                    text = userInfo.getEmpCname() + ":" + text;
                                    break;
                                case 4:
                                    // Type 4 groups take the member name from ansGroupMembers,
                                    // keyed by room id and user id joined with a comma, for
                                    // example "r1,u2".
                                    text = IMConstants.ansGroupMembers.get(itemObject.getRoomId() + "," + userInfo.getId()) + ":" + text;
                                    break;
                            }
                        }
                    } else if (itemObject.getRsflag() == 1) {
                        text = context.getString(R.string.me) + text;
                    }
                }
                // Converts the text to styled text, passing the current text size plus 5 as the
                // size argument; LinkMovementMethod then lets clickable spans in the result
                // respond to taps.
                CharSequence charSeq = StringUtils.convertNormalStringToSpannableString(context, text, true, (int) holder.content.getTextSize() + 5);
                holder.content.setText(charSeq);
                holder.content.setMovementMethod(LinkMovementMethod.getInstance());
            } catch (JSONException e) {
                e.printStackTrace();
                holder.content.setText(context.getString(R.string.content_error));
            }
        } else if (mtype.equals("P")) {
            if (itemObject.getCtype() == 0) {
                holder.content.setText("[图片]");
            } else if (itemObject.getCtype() == 1) {
                if (itemObject.getRsflag() == 0) {
                    if ("group-admin".equals(itemObject.getFriendId())) {
                        holder.content.setText(itemObject.getFriendId() + ":[图片]");
                    } else {
                        // The value set here is replaced by the switch, whose default case also
                        // uses the user's name, so only type 4 groups read from ansGroupMembers.
                        String text = userInfo.getEmpCname() + ":[图片]";
                        int type = IMConstants.groupsMap.get(itemObject.getRoomId()) != null ? IMConstants.groupsMap.get(itemObject.getRoomId()).getType() : 0;
                        switch (type) {
                            case 3:
                            default:
                                text = userInfo.getEmpCname() + ":[图片]";
                                break;
                            case 4:
                                text = IMConstants.ansGroupMembers.get(itemObject.getRoomId() + "," + userInfo.getId()) + ":[图片]";
                                break;
                        }
                        holder.content.setText(text);
                    }

                } else if (itemObject.getRsflag() == 1) {
                    holder.content.setText(context.getString(R.string.me) + "[图片]");
                }
            }
        } else if (mtype.equals("A")) {
            // Same pattern as the image branch, with the voice placeholder.
            if (itemObject.getCtype() == 0) {
                holder.content.setText("[语音]");
            } else if (itemObject.getCtype() == 1) {
                if (itemObject.getRsflag() == 0) {
                    if ("group-admin".equals(itemObject.getFriendId())) {
                        holder.content.setText(itemObject.getFriendId() + ":[语音]");
                    } else {
                        String text = userInfo.getEmpCname() + ":[语音]";
                        int type = IMConstants.groupsMap.get(itemObject.getRoomId()) != null ? IMConstants.groupsMap.get(itemObject.getRoomId()).getType() : 0;
                        switch (type) {
                            case 3:
                            default:
                                text = userInfo.getEmpCname() + ":[语音]";
                                break;
                            case 4:
                                text = IMConstants.ansGroupMembers.get(itemObject.getRoomId() + "," + userInfo.getId()) + ":[语音]";
                                break;
                        }
                        holder.content.setText(text);
                    }

                } else if (itemObject.getRsflag() == 1) {
                    holder.content.setText(context.getString(R.string.me) + "[语音]");
                }
            }
        } else if (mtype.equals("M")) {
            if (itemObject.getCtype() == 0) {
                holder.content.setText("[会议]");
            } else if (itemObject.getCtype() == 1) {
                if (itemObject.getRsflag() == 0) {
                    if ("group-admin".equals(itemObject.getFriendId())) {
                        holder.content.setText(itemObject.getFriendId() + ":[会议]");
                    } else {
                        String text = userInfo.getEmpCname() + ":[会议]";
                        int type = IMConstants.groupsMap.get(itemObject.getRoomId()) != null ? IMConstants.groupsMap.get(itemObject.getRoomId()).getType() : 0;
                        switch (type) {
                            case 3:
                            default:
                                text = userInfo.getEmpCname() + ":[会议]";
                                break;
                            case 4:
                                text = IMConstants.ansGroupMembers.get(itemObject.getRoomId() + "," + userInfo.getId()) + ":[会议]";
                                break;
                        }
                        holder.content.setText(text);
                    }

                } else if (itemObject.getRsflag() == 1) {
                    holder.content.setText(context.getString(R.string.me) + "[会议]");
                }
            }
        } else if (mtype.equals("V")) {
            if (itemObject.getCtype() == 0) {
                holder.content.setText("[视频]");
            } else if (itemObject.getCtype() == 1) {
                if (itemObject.getRsflag() == 0) {
                    if ("group-admin".equals(itemObject.getFriendId())) {
                        holder.content.setText(itemObject.getFriendId() + ":[视频]");
                    } else {
                        String text = userInfo.getEmpCname() + ":[视频]";
                        int type = IMConstants.groupsMap.get(itemObject.getRoomId()) != null ? IMConstants.groupsMap.get(itemObject.getRoomId()).getType() : 0;
                        switch (type) {
                            case 3:
                            default:
                                text = userInfo.getEmpCname() + ":[视频]";
                                break;
                            case 4:
                                text = IMConstants.ansGroupMembers.get(itemObject.getRoomId() + "," + userInfo.getId()) + ":[视频]";
                                break;
                        }
                        holder.content.setText(text);
                    }
                } else if (itemObject.getRsflag() == 1) {
                    holder.content.setText(context.getString(R.string.me) + "[视频]");
                }
            }
        } else if (mtype.equals("F1") || mtype.equals("F2")) {
            if (itemObject.getCtype() == 0) {
                holder.content.setText("[文件]");
            } else if (itemObject.getCtype() == 1) {
                if (itemObject.getRsflag() == 0) {
                    if ("group-admin".equals(itemObject.getFriendId())) {
                        holder.content.setText(itemObject.getFriendId() + ":[文件]");
                    } else {
                        String text = userInfo.getEmpCname() + ":[文件]";
                        int type = IMConstants.groupsMap.get(itemObject.getRoomId()) != null ? IMConstants.groupsMap.get(itemObject.getRoomId()).getType() : 0;
                        switch (type) {
                            case 3:
                            default:
                                text = userInfo.getEmpCname() + ":[文件]";
                                break;
                            case 4:
                                text = IMConstants.ansGroupMembers.get(itemObject.getRoomId() + "," + userInfo.getId()) + ":[文件]";
                                break;
                        }
                        holder.content.setText(text);
                    }

                } else if (itemObject.getRsflag() == 1) {
                    holder.content.setText(context.getString(R.string.me) + "[文件]");
                }
            }
        } else if (mtype.equals("L")) {
            if (itemObject.getCtype() == 0) {
                holder.content.setText("[位置]");
            } else if (itemObject.getCtype() == 1) {
                if (itemObject.getRsflag() == 0) {
                    if ("group-admin".equals(itemObject.getFriendId())) {
                        holder.content.setText(itemObject.getFriendId() + ":[位置]");
                    } else {
                        String text = userInfo.getEmpCname() + ":[位置]";
                        int type = IMConstants.groupsMap.get(itemObject.getRoomId()) != null ? IMConstants.groupsMap.get(itemObject.getRoomId()).getType() : 0;
                        switch (type) {
                            case 3:
                            default:
                                text = userInfo.getEmpCname() + ":[位置]";
                                break;
                            case 4:
                                text = IMConstants.ansGroupMembers.get(itemObject.getRoomId() + "," + userInfo.getId()) + ":[位置]";
                                break;
                        }
                        holder.content.setText(text);
                    }
                } else if (itemObject.getRsflag() == 1) {
                    holder.content.setText(context.getString(R.string.me) + "[位置]");
                }
            }
        } else if (mtype.equals("K")) {
            holder.content.setText(itemObject.getContent());
        } else if (mtype.equals("I")) {
            holder.content.setText(itemObject.getContent());
        } else if (mtype.equals("MC")) {
            holder.content.setText(itemObject.getContent());
        } else if (mtype.equals("S")) {
            holder.content.setText(itemObject.getContent());
        } else if (mtype.equals("Z")) {
            holder.content.setText(itemObject.getFriendId() + ":[报表]");
        }
        //接收未读数
        if (itemObject.getCtype() != 3) {
            if (itemObject.getMarkReadStatus() == -1) {
                itemObject.getUnReadCount();
            } else {
                itemObject.getMarkReadStatus();
            }
        } else {
            itemObject.getUnReadCount();
        }
        // The tag records which session index this ImageView was last bound to.
        holder.photo.setTag("photo" + index);
        int bgDrawable = R.drawable.avatar_male;
        // Group avatars depend on the group's type; a room missing from groupsMap gives -1, which
        // matches no case, so no image is set here.
        if (itemObject.getCtype() == 1) {
            String room = itemObject.getRoomId();
            Group group = IMConstants.groupsMap.get(room);
            int type = group == null ? -1 : group.getType();
            switch (type) {
                case 0:
                    holder.photo.setImageResource(R.drawable.group_admin);
                    break;
                case 1:
                    holder.photo.setImageResource(R.drawable.group_org);
                    break;
                case 2:
                    holder.photo.setImageResource(R.drawable.group_task);
                    break;
                case 3:
                    // Type 3 groups use a cached picture named after the group id under
                    // SD_DATA_PIC, decoded again on every bind, and fall back to the personal
                    // group drawable when the file is absent.
                    File file = new File(CommConstants.SD_DATA_PIC + group.getId() + "_temp.jpg");
                    if (file.exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        holder.photo.setImageBitmap(bitmap);
                    } else {
                        holder.photo.setImageResource(R.drawable.group_personal);
                    }
                    break;
                case 4:
                    holder.photo.setImageResource(R.drawable.group_ans);
                    break;
            }
        } else if (itemObject.getCtype() == 0) {
            // Only a gender equal to the "girl" string selects the female avatar; any other value,
            // null included, keeps the male one.
            int picId = R.drawable.avatar_male;
            if (context.getString(R.string.boy).equals(userInfo.getGender())) {
                picId = R.drawable.avatar_male;
            } else if (context.getString(R.string.girl).equals(userInfo.getGender())) {
                picId = R.drawable.avatar_female;
            }
            final String avatarUrl = userInfo.getAvatar();
            // The rounded fallback, with corner radius 10, is built before loading starts so the
            // failure callback can show it.
            final Bitmap bitmap = PicUtils.getRoundedCornerBitmap(context, picId, 10.0f);
            if (StringUtils.notEmpty(avatarUrl)) {
                // A non-empty avatar path is loaded from URL_DOWN plus that path; a failed load
                // shows the gender fallback.
                MFImageHelper.setImageView(CommConstants.URL_DOWN + avatarUrl, holder.photo, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        holder.photo.setImageBitmap(bitmap);
                    }
                });
            } else {
                holder.photo.setImageBitmap(bitmap);
            }
        } else if (itemObject.getCtype() == 3) {// 通知
            holder.photo.setImageResource(R.drawable.group_task);
        }

        // Single chats show the user's name and groups show the bean's subject, both with
        // searchKey matches marked; notifications show a fixed string.
        if (itemObject.getCtype() == 0) {
            holder.name.setText(SearchStringUtil.convertContent(context, searchKey, userInfo.getEmpCname()));
        } else if (itemObject.getCtype() == 1) {
            holder.name.setText(SearchStringUtil.convertContent(context, searchKey, itemObject.getSubject()));
        } else if (itemObject.getCtype() == 3) {
            holder.name.setText(context.getString(R.string.notification));
        }
    }

    /**
     * Fills a message row from its list in mData; the first message decides the avatar and name,
     * and the list size decides between a count line and a single preview.
     */
    private void bindMessage(MessageHolder holder, int position) {
        // Skips the session section and the message header: with sessionCount 3, position 4 gives
        // index 0; with no sessions, position 1 gives index 0.
        final int index = position - sessionCount - 1;
        final List<MessageBean> list = mData.get(index);
        // The list is captured for the click: more than one message opens the list with
        // enterChild, one message opens its session at that message.
        holder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    if (list.size() > 1) {
                        onItemClickListener.enterChild(list);//多个消息
                    } else {
                        onItemClickListener.enterSessionWithMessage(list.get(0));//单个消息
                    }
                }
            }
        });

        // The first message of the list stands for the whole row.
        MessageBean itemObject = list.get(0);
        UserInfo userInfo = itemObject.getUserInfo();
        // The stored user record replaces the bean's UserInfo when one is attached and stored.
        if (userInfo != null) {
            UserDao dao = UserDao.getInstance(context);
            UserInfo stored = dao.getUserInfoById(userInfo.getId());
            userInfo = stored != null ? stored : userInfo;
        }
        int bgDrawable = R.drawable.avatar_male;

        // 群聊
        if (itemObject.getCtype() == 1) {
            String room = itemObject.getRoomId();
            Group group = IMConstants.groupsMap.get(room);
            // Same group avatar choice as in bindSession; an unknown room sets no image.
            int type = group == null ? -1 : group.getType();
            switch (type) {
                case 0:
                    holder.avatar.setImageResource(R.drawable.group_admin);
                    break;
                case 1:
                    holder.avatar.setImageResource(R.drawable.group_org);
                    break;
                case 2:
                    holder.avatar.setImageResource(R.drawable.group_task);
                    break;
                case 3:
                    File file = new File(CommConstants.SD_DATA_PIC + group.getId() + "_temp.jpg");
                    if (file.exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        holder.avatar.setImageBitmap(bitmap);
                    } else {
                        holder.avatar.setImageResource(R.drawable.group_personal);
                    }
                    break;
                case 4:
                    holder.avatar.setImageResource(R.drawable.group_ans);
                    break;
            }

            // The group's display name is shown only when the room is in groupsMap; otherwise the
            // name text is not set here.
            Group ngroup = IMConstants.groupsMap.get(itemObject.getRoomId());
            if (ngroup != null) {
                holder.name.setText(ngroup.getDisplayName());
            }
        } else if (itemObject.getCtype() == 0) {//单聊
            // The bean's own name and avatar are used unless a matching session in sessionList
            // supplies them.
            holder.name.setText(userInfo.getEmpCname());
            String avatarUrl = userInfo.getAvatar();
            // 从会话列表中找出对应会话的用户信息和头像
            for (int i = 0; i < sessionList.size(); i++) {
                String key = SearchStringUtil.convertKey(itemObject.getCuserId(), itemObject.getFriendId());
                String key1 = SearchStringUtil.convertKey(sessionList.get(i).getCuserId(), sessionList.get(i).getFriendId());
                if (itemObject.getCtype() == 0) {
                    key = SearchStringUtil.convertKey(itemObject.getCuserId(), itemObject.getFriendId());
                    key1 = SearchStringUtil.convertKey(sessionList.get(i).getCuserId(), sessionList.get(i).getFriendId());
                } else if (itemObject.getCtype() == 1) {
                    key = itemObject.getRoomId();
                    key1 = sessionList.get(i).getRoomId();
                }
                if (key.equals(key1)) {
                    // The matched session's UserInfo also replaces the one used below for the
                    // gender-based default avatar.
                    userInfo = sessionList.get(i).getUserInfo();
                    holder.name.setText(sessionList.get(i).getUserInfo().getEmpCname());
                    avatarUrl = sessionList.get(i).getUserInfo().getAvatar();
                    break;
                }
            }

            // Same gender fallback and remote avatar load as for session rows, using the name and
            // avatar chosen above.
            int picId = R.drawable.avatar_male;
            if (context.getString(R.string.boy).equals(userInfo.getGender())) {
                picId = R.drawable.avatar_male;
            } else if (context.getString(R.string.girl).equals(userInfo.getGender())) {
                picId = R.drawable.avatar_female;
            }

            final Bitmap bitmap = PicUtils.getRoundedCornerBitmap(context, picId, 10.0f);
            if (StringUtils.notEmpty(avatarUrl)) {
                MFImageHelper.setImageView(CommConstants.URL_DOWN + avatarUrl, holder.avatar, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        holder.avatar.setImageBitmap(bitmap);
                    }
                });
            } else {
                holder.avatar.setImageBitmap(bitmap);
            }

        } else if (itemObject.getCtype() == 3) {// 通知
            holder.avatar.setImageResource(R.drawable.group_task);
            holder.name.setText(context.getString(R.string.notification));
        }

        // Several messages: the arrow shows and the content becomes the chat_search_number string
        // formatted with the count and the search key, for example 3 and the key, then has the key
        // marked.
        if (list.size() > 1) {
            holder.arrow.setVisibility(View.VISIBLE);
            holder.content.setText(SearchStringUtil.convertContent(context, searchKey,
                    String.format(context.getString(R.string.chat_search_number), list.size(), searchKey)));
        } else {
            // INVISIBLE keeps the arrow's space, so single and multiple rows line up.
            holder.arrow.setVisibility(View.INVISIBLE);
            try {
                // The message content is parsed as JSON; a parse failure is only printed and the
                // content text is not set here.
                JSONObject obj = new JSONObject(itemObject.getContent());
                JSONObject content = obj.getJSONObject("content");
                String timestamp = null;
                if (obj.has("timestamp") && !obj.isNull("timestamp")) {
                    timestamp = obj.getString("timestamp");
                } else {
                    timestamp = itemObject.getTimestamp();
                }
                // Text messages show their text with matches marked and file messages show the
                // file placeholder; other message types set no content here.
                if (itemObject.getMtype().equals("T")) {
                    holder.content.setText(SearchStringUtil.convertContent(context, searchKey, content.getString("text")));
                } else if (itemObject.getMtype().equals("F1") || itemObject.getMtype().equals("F2")) {
                    holder.content.setText("[文件]");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
