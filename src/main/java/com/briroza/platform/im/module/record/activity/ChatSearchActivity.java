/*
 * Searches the user's conversations and chat history for a keyword and opens the conversation a
 * result belongs to. On an Enter key press, searchSession filters the sessions passed in the
 * "session" extra by contact or group name. searchMessage queries the records database and groups
 * matching text or file messages by conversation. Both results go to ChatSearchAdapter. A floating
 * header above the list names the section of the first visible row, and the next section header
 * pushes it up while scrolling; mCurrentPosition is shared between that scroll listener and the
 * delayed header refresh after a search.
 */
package com.briroza.platform.im.module.record.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.briroza.platform.common.application.BaseApplication;
import com.briroza.platform.common.entities.MessageBean;
import com.briroza.platform.common.module.user.entities.UserInfo;
import com.briroza.platform.framework.utils.StringUtils;
import com.briroza.platform.im.R;
import com.briroza.platform.im.constants.IMConstants;
import com.briroza.platform.im.db.IMDBFactory;
import com.briroza.platform.im.module.group.activity.GroupChatActivity;
import com.briroza.platform.im.module.msg.activity.SystemMsgActivity;
import com.briroza.platform.im.module.record.adapter.ChatSearchAdapter;
import com.briroza.platform.im.module.record.fragment.ChatRecordsFragment;
import com.briroza.platform.im.utils.BuildQueryString;
import com.briroza.platform.im.utils.SearchStringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatSearchActivity extends FragmentActivity {
	private RecyclerView searchRv;
	private List<MessageBean> list=new ArrayList<>();
	/**
	 * Empty when the adapter is built; each search hands the adapter a new map from searchMessage
	 * instead of filling this one.
	 */
	private Map<Integer, List<MessageBean>> mData = new HashMap<>();
	private ChatSearchAdapter searchAdapter;
	/**
	 * Adapter position of the first visible row, updated only in onScrolled and read by setHeader
	 * after a search.
	 */
	private int mCurrentPosition = 0;
	/**
	 * Holds 0 until the first scroll-state change measures headerView.
	 */
	private int mSuspensionHeight;
	private TextView headerTv;
	private View headerView;
	private ArrayList<MessageBean> sessions;
	private EditText searchKey;
	private ImageView searchClear;
	private InputMethodManager mInputMethodManager;
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.im_activity_chat_search);
		mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// initData must run first because initViews builds the adapter with the sessions list it
		// reads.
		initData();
		initViews();
	}

	private void initData() {
		sessions = (ArrayList<MessageBean>) getIntent().getSerializableExtra("session");
		for (int i=0;i<sessions.size();i++){
			Log.i("msg",sessions.get(i).getRoomId());
		}
	}

	private void initViews() {
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mInputMethodManager.hideSoftInputFromWindow(searchKey.getWindowToken(), 0); //隐藏键盘
				finish();
			}
		});
		searchKey = (EditText) findViewById(R.id.search_key);
		searchClear = (ImageView) findViewById(R.id.search_clear);
		searchClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchKey.setText("");
				searchClear.setVisibility(View.INVISIBLE);
				mInputMethodManager.hideSoftInputFromWindow(searchKey.getWindowToken(), 0); //隐藏键盘
				// An empty keyword with null lists makes the adapter drop all results, so the
				// floating header is hidden too.
				searchAdapter.setData("",null,null);
				headerView.setVisibility(View.INVISIBLE);
			}
		});
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mInputMethodManager.showSoftInput(searchKey, 0);
			}
		},500);
		searchKey.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only ACTION_DOWN of Enter is handled, so a single key press triggers one search,
				// not two. Blank input starts no search and leaves the previous results on screen.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					String content = searchKey.getText().toString().trim();
					if (!TextUtils.isEmpty(content)) {
						searchClear.setVisibility(View.VISIBLE);
					} else {
						searchClear.setVisibility(View.INVISIBLE);
						mInputMethodManager.hideSoftInputFromWindow(searchKey.getWindowToken(), 0); //隐藏键盘
					}
					mInputMethodManager.hideSoftInputFromWindow(searchKey.getWindowToken(), 0); //隐藏键盘
					if (!TextUtils.isEmpty(content)) {
						List<MessageBean> session = searchSession(content);
						Map<Integer, List<MessageBean>> data = searchMessage(content);
						searchAdapter.setData(content, session, data);
						// The header is refreshed half a second later, once the adapter has the
						// new data, using whatever mCurrentPosition holds at that moment.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
                                setHeader(mCurrentPosition);
							}
						},500);
					}
				}
				// Returning false lets the EditText handle the key as well.
				return false;
			}
		});
		headerView = findViewById(R.id.header_view);
		headerTv = (TextView) findViewById(R.id.tv);
		searchRv = (RecyclerView) findViewById(R.id.recyclerView);

		searchAdapter = new ChatSearchAdapter(this, list, mData,sessions);
		searchAdapter.setOnItemClickListener(new ChatSearchAdapter.OnItemClickListener() {
			@Override
			public void enterSessionWithMessage(MessageBean bean) {
				Log.i("msg",bean.getTimestamp());
				enterChat(bean,true);
			}

			@Override
			public void enterSession(MessageBean bean) {
				Log.i("msg",bean.getTimestamp());
				enterChat(bean,false);
			}

			@Override
			public void enterChild(List<MessageBean> list) {
				Intent intent = new Intent(ChatSearchActivity.this,ChatSearchChildActivity.class);
				intent.putExtra("search",searchKey.getText().toString().trim());
				intent.putExtra("message", (ArrayList<MessageBean>) list);
				startActivity(intent);
			}
		});
		final LinearLayoutManager manager = new LinearLayoutManager(this);
		manager.setOrientation(LinearLayoutManager.VERTICAL);
		searchRv.setLayoutManager(manager);
		searchRv.setAdapter(searchAdapter);
		searchRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// Re-measured here rather than fixed, so onScrolled always uses the current header
				// height.
				mSuspensionHeight = headerView.getHeight();
			}
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// Push-up effect: when the row after the first visible one is a section header and its
				// top has entered the header area, the header moves up by the overlap. Example:
				// height 48, next top 30 gives setY(-18). A top of 48 or more keeps it at 0.
				if (searchAdapter.getItemViewType(mCurrentPosition+1) == ChatSearchAdapter.TYPE_HEADER) {
					View view = manager.findViewByPosition(mCurrentPosition+1);
					View finalHeadview = headerView;
					if (view != null) {
						if (view.getTop() <= mSuspensionHeight) {
							finalHeadview.setY(-(mSuspensionHeight - view.getTop()));// 这里mSuspensionHeight 是 finalHeadview 的总高度 不能写死 因为有可能 设置padding 高度也就变了 所以直接取View高度
						} else {
							finalHeadview.setY(0);
						}
					}
				}
				// When the first visible row changes, the offset is cleared and the label is
				// recomputed for the new row.
				if (mCurrentPosition != manager.findFirstVisibleItemPosition()) {
					mCurrentPosition = manager.findFirstVisibleItemPosition();
					View finalHeadview = headerView;
					finalHeadview.setY(0);
					setHeader(mCurrentPosition);
				}
			}
		});
	}

	/**
	 * 设置当前的header内容
	 *
	 * @param pos
	 */
	private void setHeader(int pos ) {

		// Type 0 labels the session section and type 1 the message section. Any other type leaves
		// the header text and visibility unchanged.
		if (searchAdapter.getType(pos) == 0) {
			headerView.setVisibility(View.VISIBLE);
			headerTv.setText(R.string.chat_search_header_session);
		} else if (searchAdapter.getType(pos) == 1) {
			headerView.setVisibility(View.VISIBLE);
			headerTv.setText(R.string.chat_search_header_message);

		}

	}

	/**
	 * Looks up the bean's conversation in the static ChatRecordsFragment.contactListDatas to
	 * attach its UserInfo. The key is convertKey(cuserId, friendId) for ctype 0 and the room id
	 * for ctype 1, and the first match wins. with decides whether the bean is also passed under
	 * "message".
	 */
	private void enterChat(MessageBean bean, boolean with) {
		for (int i=0;i<ChatRecordsFragment.contactListDatas.size();i++){
			String itemKey=SearchStringUtil.convertKey(bean.getCuserId(),bean.getFriendId());
			String key=SearchStringUtil.convertKey(ChatRecordsFragment.contactListDatas.get(i).getCuserId(),ChatRecordsFragment.contactListDatas.get(i).getFriendId());
			if (bean.getCtype()==0) {
				itemKey=SearchStringUtil.convertKey(bean.getCuserId(),bean.getFriendId());
				key=SearchStringUtil.convertKey(ChatRecordsFragment.contactListDatas.get(i).getCuserId(),ChatRecordsFragment.contactListDatas.get(i).getFriendId());
			}else if (bean.getCtype()==1){
				itemKey=bean.getRoomId();
				key=ChatRecordsFragment.contactListDatas.get(i).getRoomId();
			}
			if (itemKey.equals(key)) {
				bean.setUserInfo(ChatRecordsFragment.contactListDatas.get(i).getUserInfo());
				break;
			}
		}
		/*** 开始聊天 **/
		if (bean.getCtype() == 0) {
			Bundle bundle = new Bundle();
			if(with) {
				bundle.putSerializable("message", bean);
			}
			bundle.putSerializable("userId", bean.getUserInfo().getId());
			// hasNewMes is false only when nothing is unread and markReadStatus is not 0. For
			// example, unread 0 with markReadStatus 0 gives true.
			if (bean.getUnReadCount() == 0
					&& bean.getMarkReadStatus() != 0) {
				bundle.putBoolean("hasNewMes", false);
			} else {
				bundle.putBoolean("hasNewMes", true);
			}
			((BaseApplication)getApplication()).getUIController().startPrivateChat(this,bundle);

		} else if (bean.getCtype() == 1
				|| "group-admin".equalsIgnoreCase(bean.getFriendId())) {
			Intent intent = new Intent(this, GroupChatActivity.class);
			Bundle bundle = new Bundle();
			if(with) {
				bundle.putSerializable("message", bean);
			}
			bundle.putString("room", bean.getRoomId());
			bundle.putString("subject", bean.getSubject());
			// For groups the test is against 1, not 0: unread 0 with markReadStatus 1 gives true,
			// and unread 0 with markReadStatus 0 gives false.
			if (bean.getUnReadCount() == 0
					&& bean.getMarkReadStatus() != 1) {
				bundle.putBoolean("hasNewMes", false);
			} else {
				bundle.putBoolean("hasNewMes", true);
			}
			// An empty group type is sent as -1; otherwise the string is parsed as an int.
			bundle.putInt("key_group_type", StringUtils.notEmpty(bean.getGroupType())?Integer.valueOf(bean.getGroupType()):-1);
			intent.putExtras(bundle);
			startActivity(intent);
		} else if (bean.getCtype() == 3) {
			Intent intent = new Intent(this, SystemMsgActivity.class);
			// ctype 3 opens the system message list with request code 99. No bean data is passed.
			startActivityForResult(intent, 99);
		}
	}
	/**
	 * The database query is only a first pass. Each record's JSON content is parsed again, and the
	 * keyword must appear, case-sensitively, in content.text for "T" messages or in content.name
	 * for "F1"/"F2". Any other mtype is never matched. Records that fail to parse are logged and
	 * skipped.
	 */
	private Map<Integer, List<MessageBean>> searchMessage(String s) {
		ArrayList<MessageBean> list = IMDBFactory.getInstance(this).getRecordsManager().searchRecordsByContent(s);
		Map<Integer, List<MessageBean>> data = new HashMap<>();
		if (list != null && !TextUtils.isEmpty(s)) {
			Map<String, List<MessageBean>> map = new HashMap<>();
			for (int i = 0; i < list.size(); i++) {
				MessageBean bean = list.get(i);
				try {
					JSONObject json = new JSONObject(bean.getContent());
					String type = json.getString("mtype");
					int ctype = json.getInt("ctype");
					JSONObject content = json.getJSONObject("content");
					String key= SearchStringUtil.convertKey(bean.getCuserId(),bean.getFriendId());
					if (ctype == 0) {
						key=SearchStringUtil.convertKey(bean.getCuserId(),bean.getFriendId());
					}
					else if (ctype==1) {
						key=bean.getRoomId();
						// Group messages are dropped when their room is missing from
						// IMConstants.groupsMap.
						if (IMConstants.groupsMap.get(key)==null) {
							continue;
						}
					}
					if (type.equals("T")) {
						String text = content.getString("text");
						if (text.contains(s)) {
							if (map.containsKey(key)) {
								List<MessageBean> value = map.get(key);
								value.add(bean);
							} else {
								List<MessageBean> value = new ArrayList<>();
								value.add(bean);
								map.put(key, value);
							}
						}
					} else if (type.equals("F1") || type.equals("F2")) {
						String name = content.getString("name");
						if (name.contains(s)) {
							if (map.containsKey(key)) {
								List<MessageBean> value = map.get(key);
								value.add(bean);
							} else {
								List<MessageBean> value = new ArrayList<>();
								value.add(bean);
								map.put(key, value);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}


			}
			// Conversations are renumbered 0..n-1 in HashMap iteration order, so their order is
			// not by time. Matches in rooms A and B become {0: A's list, 1: B's list} or the
			// reverse.
			Iterator<String> iter = map.keySet().iterator();
			int index = 0;
			while (iter.hasNext()) {
				String key = iter.next();
				List<MessageBean> value = map.get(key);
				data.put(index, value);
				index++;
			}
		}
		return data;
	}


	//search session

	protected List<MessageBean> searchSession(String search) {
		List<MessageBean> tempDatas = new ArrayList<MessageBean>();
		String s = search.trim().toUpperCase();
			if (sessions != null && StringUtils.notEmpty(s)) {
				for (MessageBean messageBean : sessions) {
					if(messageBean.getCtype()==0){
						UserInfo userInfo = messageBean.getUserInfo();
						String query = BuildQueryString.buildQueryName(userInfo);
						if(userInfo != null && query.contains(s)){
							tempDatas.add(messageBean);
						}
					}else if(messageBean.getCtype()==1){
						String subjectName = (messageBean.getSubject() + BuildQueryString.buildQueryName(messageBean.getSubject())).toUpperCase();
						if(messageBean.getSubject() != null && subjectName.contains(s)){

							tempDatas.add(messageBean);
						}
					}
				}
			}
		return tempDatas;
	}

}
