/*
 * Builds the session list from every stored message. loadSessions groups the records by room or by
 * user pair, keeps each group's newest message, adds the local user, the group's name and its
 * type, and refills the static contactListDatas. SessionAdapter draws that same list, and the tap
 * and search handlers read from it. onResume reloads it each time the screen comes back, so
 * messages stored in the meantime show up. A tap opens the private chat, the group chat or the
 * notifications, chosen by ctype.
 */
package com.briroza.platform.im.module.record.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.briroza.platform.common.application.BaseApplication;
import com.briroza.platform.common.entities.MessageBean;
import com.briroza.platform.common.module.user.db.UserDao;
import com.briroza.platform.common.module.user.entities.UserInfo;
import com.briroza.platform.im.R;
import com.briroza.platform.im.constants.IMConstants;
import com.briroza.platform.im.db.IMDBFactory;
import com.briroza.platform.im.module.group.activity.GroupChatActivity;
import com.briroza.platform.im.module.group.entities.Group;
import com.briroza.platform.im.module.msg.activity.SystemMsgActivity;
import com.briroza.platform.im.module.record.activity.ChatSearchActivity;
import com.briroza.platform.im.utils.SearchStringUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The chat sessions built from the local records, newest first: one per single chat, group (with
 * its name and type) or the notifications, each with the local user of its friendId (in a group
 * the last sender). A tap opens the
 * chat; the search entry opens ChatSearchActivity with the sessions.
 */
public class ChatRecordsFragment extends Fragment {

    /** The sessions on screen, newest first. */
    public static List<MessageBean> contactListDatas = new ArrayList<>();

    /**
     * Created in onCreateView, which runs before onResume, so it is set by the time onResume uses
     * it.
     */
    private ArrayAdapter<MessageBean> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.im_fragment_chat_records, container, false);
        view.findViewById(R.id.chat_records_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ChatSearchActivity.class);
                // A copy, so the search screen gets the sessions as they are now and later reloads
                // do not change its data.
                intent.putExtra("session", new ArrayList<>(contactListDatas));
                startActivity(intent);
            }
        });
        ListView listView = (ListView) view.findViewById(R.id.chat_records_list);
        adapter = new SessionAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position indexes contactListDatas directly because the adapter wraps that
                // same list.
                open(contactListDatas.get(position));
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // loadSessions changes the adapter's list in place, so the list only redraws after
        // notifyDataSetChanged.
        loadSessions();
        adapter.notifyDataSetChanged();
    }

    private void loadSessions() {
        // Records come oldest first; re-putting a key moves its session to the end, so the map
        // ends up with each session's newest message, newest session last.
        Map<String, MessageBean> sessions = new LinkedHashMap<>();
        for (MessageBean bean : IMDBFactory.getInstance(getActivity()).getRecordsManager().getAllRecords()) {
            // Groups are keyed by room id; single chats and notifications are keyed by convertKey
            // of the two user ids.
            String key = bean.getCtype() == 1 ? bean.getRoomId() : SearchStringUtil.convertKey(bean.getCuserId(), bean.getFriendId());
            sessions.remove(key);
            sessions.put(key, bean);
        }
        UserDao dao = UserDao.getInstance(getActivity());
        // The list is static and shared with the adapter, so it is cleared before refilling;
        // without this every resume would add the sessions again.
        contactListDatas.clear();
        for (MessageBean bean : sessions.values()) {
            // In a group friendId is the last sender, so this finds that sender; when no local
            // user matches, the id-only UserInfo set by RecordsManager stays.
            UserInfo user = dao.getUserInfoById(bean.getFriendId());
            if (user != null) {
                bean.setUserInfo(user);
            }
            if (bean.getCtype() == 1) {
                Group group = IMConstants.groupsMap.get(bean.getRoomId());
                if (group != null) {
                    bean.setSubject(group.getDisplayName());
                    // Kept as text and parsed back in open; without a known group, subject and
                    // groupType stay null, so the row shows the room id and -1 is passed as the
                    // type.
                    bean.setGroupType(String.valueOf(group.getType()));
                }
            }
            // -1: no read mark, the unread count (0) tells that there is nothing new.
            bean.setMarkReadStatus(-1);
            // Inserting at index 0 reverses the map's newest-last order: sessions A, B, C come out
            // as C, B, A.
            contactListDatas.add(0, bean);
        }
    }

    private void open(MessageBean bean) {
        // ctype 0 goes through the UI controller, 1 to GroupChatActivity, and any other value,
        // notifications included, to SystemMsgActivity.
        if (bean.getCtype() == 0) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("userId", bean.getFriendId());
            ((BaseApplication) getActivity().getApplication()).getUIController().startPrivateChat(getActivity(), bundle);
        } else if (bean.getCtype() == 1) {
            Intent intent = new Intent(getActivity(), GroupChatActivity.class);
            intent.putExtra("room", bean.getRoomId());
            intent.putExtra("subject", bean.getSubject());
            // Only 4 changes the rows in GroupChatActivity; every other value gives the normal
            // group layout.
            intent.putExtra("key_group_type", bean.getGroupType() != null ? Integer.valueOf(bean.getGroupType()) : -1);
            startActivity(intent);
        } else {
            startActivity(new Intent(getActivity(), SystemMsgActivity.class));
        }
    }

    private String name(MessageBean bean) {
        if (bean.getCtype() == 1) {
            return bean.getSubject() != null ? bean.getSubject() : bean.getRoomId();
        } else if (bean.getCtype() == 3) {
            return getString(R.string.notification);
        }
        UserInfo user = bean.getUserInfo();
        // user is not null here, since RecordsManager gives every message a UserInfo and
        // loadSessions only replaces it with a non-null one; without a name the id is shown.
        return user.getEmpCname() != null ? user.getEmpCname() : user.getId();
    }

    /** The rows of contactListDatas: name and time of each session. */
    private class SessionAdapter extends ArrayAdapter<MessageBean> {

        SessionAdapter() {
            // Backed by contactListDatas itself, so the changes loadSessions makes show once
            // notifyDataSetChanged is called.
            super(getActivity(), android.R.layout.simple_list_item_2, contactListDatas);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list hands one in and inflates a new one only
            // otherwise.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            MessageBean bean = getItem(position);
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(name(bean));
            ((TextView) convertView.findViewById(android.R.id.text2)).setText(bean.getTimestamp());
            return convertView;
        }
    }
}
