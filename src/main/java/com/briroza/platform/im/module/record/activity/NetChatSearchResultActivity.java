/*
 * Shows server chat history around one searched message and lets the user page to older and newer
 * history from there. onCreate reads the launching intent, builds the list and adapter, then
 * requests the messages near the anchor message. Each response is saved through IMDBFactory's
 * records manager and merged into message_pool, the list the adapter draws. Pull-down asks for
 * messages before the first timestamped entry and pull-up for those after the last, so both paths
 * rely on the pool's order. A proximity sensor switches voice playback between speaker and
 * earpiece, a download-complete receiver clears pending download entries, and a contact picker
 * result opens a chat that forwards a chosen message.
 */
package com.briroza.platform.im.module.record.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.briroza.platform.common.application.BaseApplication;
import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.common.entities.MessageBean;
import com.briroza.platform.common.module.user.db.UserDao;
import com.briroza.platform.common.module.user.entities.UserInfo;
import com.briroza.platform.framework.core.okhttp.callback.StringCallback;
import com.briroza.platform.framework.helper.MFSPHelper;
import com.briroza.platform.framework.manager.HttpManager;
import com.briroza.platform.framework.utils.DateUtils;
import com.briroza.platform.framework.utils.StringUtils;
import com.briroza.platform.framework.utils.ToastUtils;
import com.briroza.platform.framework.widget.xlistview.XListView;
import com.briroza.platform.im.R;
import com.briroza.platform.im.base.ChatBaseActivity;
import com.briroza.platform.im.base.ChatClickListener;
import com.briroza.platform.im.db.IMDBFactory;
import com.briroza.platform.im.module.single.activity.ChatActivity;
import com.briroza.platform.im.module.single.adapter.ChatAdapter;
import com.briroza.platform.im.utils.JSONConvert;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the list's pull listener and the adapter's click listener, so XListView and
 * ChatAdapter call back into this activity.
 */
public class NetChatSearchResultActivity extends FragmentActivity implements XListView.IXListViewListener, ChatClickListener {
    private XListView mMsgListView;
    protected ChatAdapter chatAdapter;
    /**
     * The same list object is passed to ChatAdapter and to refreshChatData, so it is changed in
     * place with clear and addAll rather than replaced. refresh puts earlier history at the front
     * and load puts later history at the end.
     */
    protected List<MessageBean> message_pool = new ArrayList<>();

    /**
     * groupType only picks the adapter mode when type is not 1; type picks the single-chat (1) or
     * group (2) form of every request URL.
     */
    private int groupType;
    private int type = 1;
    /**
     * The anchor message: its IDs and timestamp build the first request and its msgId picks the
     * row to scroll to. shareFile later overwrites it with the message being forwarded.
     */
    private MessageBean message;
    private String title;
    /**
     * Used only by the group paging URLs; the first group request takes the room from the
     * message's roomId instead.
     */
    private String roomName;
    private AudioManager mAudioManager;
    private Sensor mSensor;
    private SensorManager mSensorManager;
    private SensorEventListener mEventListener;
    /**
     * Passed to the contact picker; onActivityResult matches it to forward the saved message.
     */
    private final int REQUEST_CODE_SHARE_FILE = 1001;
    private CompleteReceiver completeReceiver;



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.im_activity_net_chat_search_result);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        completeReceiver = new CompleteReceiver();
        registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Order matters: initData must fill type, groupType and title before initViews reads them,
        // and initViews must create mMsgListView and chatAdapter before getData's callback uses
        // them.
        initData();
        initViews();
        getData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mSensorManager and mSensor are set by initAudioAndSensor during onCreate; the listener
        // runs only while resumed and is removed again in onPause.
        mSensorManager.registerListener(mEventListener, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(mEventListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(completeReceiver);
    }

    private void initData() {
        // Missing extras fall back to type 1 and groupType 3; title and roomName may be null.
        type = getIntent().getIntExtra("type", 1);
        groupType = getIntent().getIntExtra("groupType", 3);
        title = getIntent().getStringExtra("title");
        roomName = getIntent().getStringExtra("roomName");
        message = (MessageBean) getIntent().getSerializableExtra("message");
    }


    private void initViews() {
        TextView titleTv = (TextView) findViewById(R.id.common_top_title);
        titleTv.setText(title);
        findViewById(R.id.common_top_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mMsgListView = (XListView) findViewById(R.id.msg_listView);
        // The adapter's last argument follows type and groupType: a single chat passes 0, other
        // types pass groupType when it is 3 or 4.
        if (type == 1) {
            chatAdapter = new ChatAdapter(this, message_pool, mMsgListView, new Handler(), this, 0);
        } else {
            if (groupType == 3) {
                chatAdapter = new ChatAdapter(this, message_pool, mMsgListView, new Handler(), this, 3);
            } else if (groupType == 4) {
                //如果是会议群，加载的布局也不一样
                chatAdapter = new ChatAdapter(this, message_pool, mMsgListView, new Handler(), this, 4);
            }
        }
        chatAdapter.setShareFileListener(new ChatAdapter.ShareFileListener() {
            @Override
            public void shareFile(MessageBean messageBean) {
                // Saved so onActivityResult can forward this message once a contact is chosen.
                message = messageBean;
                Intent intent = new Intent();
                intent.putExtra("TITLE", getString(R.string.select_contacts));
                intent.putExtra("ACTION", "forward");
                ((BaseApplication) getApplication()).getUIController().onIMOrgClickListener(NetChatSearchResultActivity.this, intent, REQUEST_CODE_SHARE_FILE);
            }
        });
        mMsgListView.setAdapter(chatAdapter);
        // Pull-down now calls onRefresh and pull-up calls onLoadMore on this activity.
        mMsgListView.setXListViewListener(this);

        initAudioAndSensor();
    }

    private void initAudioAndSensor() {
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        mEventListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // Only a reading exactly equal to the sensor's maximum range counts as nothing
                // near. Example: with a maximum of 5.0, a reading of 5.0 restores normal mode,
                // while 0.0 or any smaller value switches to earpiece mode.
                float mProximiny = event.values[0];
                if (mProximiny == mSensor.getMaximumRange()) {
                    //正常模式
                    setModeNormal();
                } else {
                    //距离感应模式
                    setInCallBySdk();
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
    }

    private void getData() {
        // Requests the messages near the anchor's timestamp; the callback touches the list and
        // adapter, which initViews has already built.
        HttpManager.getJsonWithToken(getUrl(message), new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                // A failed request only closes the header and stamps the time; the pool stays as
                // it was.
                mMsgListView.stopRefresh();
                mMsgListView.setRefreshTime(DateUtils.date2Str(new Date()));
            }
            @Override
            public void onResponse(String response) throws JSONException {
                Log.i("msg", response);
                if (StringUtils.notEmpty(response)) {
                    // Only a non-empty objValue is parsed; JSONConvert returns a map whose
                    // "messageBean" entry holds the parsed message list.
                    if (StringUtils.notEmpty(new JSONObject(response).get("objValue"))) {
                        //将聊天记录存入数据库
                        Map<String, Object> responseMap;
                        try {
                            responseMap = JSONConvert.json2MessageBean(new JSONObject(response).getString("objValue"), NetChatSearchResultActivity.this);
                            // Results are written to the local records before the emptiness check,
                            // so they are saved even if nothing is shown.
                            IMDBFactory.getInstance(NetChatSearchResultActivity.this).getRecordsManager().insertRecords((List<MessageBean>) responseMap.get("messageBean"), null);
                            ArrayList<MessageBean> searchList = (ArrayList<MessageBean>) responseMap.get("messageBean");
                            if (searchList != null && !searchList.isEmpty()) {
                                for (int i = 0; i < searchList.size(); i++){
                                    Log.i("msg", searchList.get(i).toString());
                                }

                                // The first result replaces whatever the pool held, and the
                                // adapter is handed the same list.
                                message_pool.clear();
                                message_pool.addAll(searchList);
                                // The list stays disabled while data is swapped in and is
                                // re-enabled 500 ms later in the posted runnable, which also
                                // scrolls.
                                mMsgListView.setEnabled(false);
                                chatAdapter.refreshChatData(message_pool);
                                mMsgListView.stopRefresh();
                                mMsgListView.setRefreshTime(DateUtils.date2Str(new Date()));
                                // Pull-up loading is turned on only after a first load that
                                // returned messages.
                                mMsgListView.setPullLoadEnable(true);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mMsgListView.setEnabled(true);
                                        int position = 0;
                                        // Finds the anchor by msgId; if no loaded message matches,
                                        // position stays 0 and the top is shown. Example: anchor
                                        // at index 7 of 15 gives setSelection(7).
                                        for (int i = 0; i < message_pool.size(); i++) {
                                            if (message.getMsgId().equals(message_pool.get(i).getMsgId())) {
                                                position = i;
                                                break;
                                            }
                                        }
                                        mMsgListView.setSelection(position);
                                    }
                                }, 500);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            mMsgListView.stopRefresh();
                            mMsgListView.setRefreshTime(DateUtils.date2Str(new Date()));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        MessageBean messageBean = null;
        // Walks from the front to the first message with a timestamp, whose time becomes endTime
        // for earlier history. index is increased before the checks, so after the last entry it
        // equals size; if that entry lacks a timestamp too, the header is closed here since no
        // request will close it. Example: a pool of 3 where only index 2 has a timestamp calls
        // refresh with that entry.
        for(int index = 0; index < message_pool.size();){
            MessageBean bean = message_pool.get(index++);
            if(StringUtils.notEmpty(bean.getTimestamp())){
                messageBean = bean;
                break;
            }
            if(index == message_pool.size()){
                mMsgListView.stopRefresh();
                mMsgListView.setRefreshTime(DateUtils.date2Str(new Date()));
            }
        }
        if(messageBean != null){
            refresh(messageBean);
        }
    }

    @Override
    public void onLoadMore() {
        MessageBean messageBean = null;
        // Mirror of onRefresh from the back: index is lowered before the checks, so after entry 0
        // it is -1 and the footer is closed when no timestamped message was found.
        for(int index = message_pool.size() -1; index >= 0;){
            MessageBean bean = message_pool.get(index--);
            if(StringUtils.notEmpty(bean.getTimestamp())){
                messageBean = bean;
                break;
            }
            if(index < 0){
                mMsgListView.stopLoadMore();
                mMsgListView.setRefreshTime(DateUtils.date2Str(new Date()));
            }
        }
        if(messageBean != null){
            load(messageBean);
        }
    }

    private String getUrl(MessageBean message){
        if(type == 1){
            // sender is the message's friendId and receiver its cuserId, with the anchor timestamp
            // sent as timeNow. Any type other than 1 or 2 gets an empty string.
            return CommConstants.URL_CHAT_NEAR_SEARCH +"?sender="  + message.getFriendId() + "&receiver=" + message.getCuserId() + "&timeNow=" + message.getTimestamp();
        }else if(type == 2){
            return CommConstants.URL_GROUP_CHAT_NEAR_SEARCH + "?roomName=" + message.getRoomId() + "&timeNow=" + message.getTimestamp();
        }
        return "";
    }

    private String getRefreshUrl(MessageBean message){
        if(type == 1){
            // endTime limits the request to history before the given message, 20 per page; the
            // group form also sends the logged-in user's getEmpAdname() value as from.
            return CommConstants.URL_EOP_IM + "im/chatLog/getHistoryChatLogs?receiver=" + message.getCuserId() + "&sender=" + message.getFriendId() + "&endTime=" + message.getTimestamp() + "&size=20";
        }else if(type == 2){
            return CommConstants.URL_EOP_IM + "im/groupChatLog/getHistoryGroupChatLogs?roomName=" + roomName + "&endTime=" + message.getTimestamp() + "&size=20&from=" + CommConstants.loginConfig.getmUserInfo().getEmpAdname();
        }
        return "";
    }

    private String getLoadUrl(MessageBean message){
        if(type == 1){
            // startTime asks for messages from the given one onward, 20 per page; the group form
            // uses roomName from the intent.
            return CommConstants.URL_EOP_IM + "im/chatLog/getChatLogs?receiver=" + message.getCuserId() + "&sender=" + message.getFriendId() + "&startTime=" + message.getTimestamp() + "&size=20";
        }else if(type == 2){
            return CommConstants.URL_EOP_IM + "im/groupChatLog/getGroupChatLogs?roomName=" + roomName + "&startTime=" + message.getTimestamp() + "&size=20";
        }
        return "";
    }

    private void refresh(MessageBean message){
        HttpManager.getJsonWithToken(getRefreshUrl(message), new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                // Closes both header and footer, as this path may have been started from either.
                mMsgListView.stopRefresh();
                mMsgListView.stopLoadMore();
                mMsgListView.setRefreshTime(DateUtils.date2Str(new Date()));

            }

            @Override
            public void onResponse(String response) throws JSONException {
                Log.i("msg", response);
                if(StringUtils.notEmpty(response)){
                    if(StringUtils.notEmpty(new JSONObject(response).get("objValue"))){
                                //将聊天记录存入数据库
                        Map<String, Object> responseMap;
                        try {
                            responseMap = JSONConvert.json2MessageBean(new JSONObject(response).getString("objValue"), NetChatSearchResultActivity.this);
                            IMDBFactory.getInstance(NetChatSearchResultActivity.this).getRecordsManager().insertRecords((List<MessageBean>)responseMap.get("messageBean"), null);
                            ArrayList<MessageBean> pullList = (ArrayList<MessageBean>)responseMap.get("messageBean");
                            if (pullList != null && !pullList.isEmpty()) {
                                // Earlier history goes in front, and selecting pullList.size()
                                // keeps the row that was first before the insert at the top.
                                // Example: 20 fetched rows give selection 20, the old first row.
                                message_pool.addAll(0, pullList);
                                mMsgListView.setEnabled(false);
                                chatAdapter.refreshChatData(message_pool);
                                mMsgListView.setSelection(pullList.size());
                                mMsgListView.stopRefresh();
                                mMsgListView.stopLoadMore();
                                mMsgListView.setRefreshTime(DateUtils.date2Str(new Date()));
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mMsgListView.setEnabled(true);
                                    }
                                }, 500);

                            }else{
                                // An empty page shows the no-more toast and just closes the
                                // header.
                                ToastUtils.showToast(NetChatSearchResultActivity.this, getResources().getString(R.string.pull_to_refresh_footer_nomore));
                                mMsgListView.stopRefresh();
                                mMsgListView.setRefreshTime(DateUtils.date2Str(new Date()));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            mMsgListView.stopLoadMore();
                            mMsgListView.stopRefresh();
                            mMsgListView.setRefreshTime(DateUtils.date2Str(new Date()));
                        }
                    }else{
                        // An empty objValue means nothing to add, so only the header is closed.
                        mMsgListView.stopRefresh();
                        mMsgListView.setRefreshTime(DateUtils.date2Str(new Date()));
                    }
                }
            }
        });
    }

    private void load(MessageBean message){
        HttpManager.getJsonWithToken(getLoadUrl(message), new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                mMsgListView.stopRefresh();
                mMsgListView.stopLoadMore();
                mMsgListView.setRefreshTime(DateUtils.date2Str(new Date()));

            }

            @Override
            public void onResponse(String response) throws JSONException {
                Log.i("msg", response);
                if (StringUtils.notEmpty(response)) {
                    // Here objValue is read as a string and tested with TextUtils; an empty value
                    // ends both indicators and re-enables the list.
                    if (TextUtils.isEmpty(new JSONObject(response).getString("objValue"))) {
                        mMsgListView.setEnabled(true);
                        mMsgListView.stopLoadMore();
                        mMsgListView.stopRefresh();
                        mMsgListView.setRefreshTime(DateUtils.date2Str(new Date()));
                    } else {
                        //将聊天记录存入数据库
                        Map<String, Object> responseMap;
                        try {
                            responseMap = JSONConvert.json2MessageBean(new JSONObject(response).getString("objValue"), NetChatSearchResultActivity.this);
                            IMDBFactory.getInstance(NetChatSearchResultActivity.this).getRecordsManager().insertRecords((List<MessageBean>) responseMap.get("messageBean"), null);
                            ArrayList<MessageBean> pullList = (ArrayList<MessageBean>) responseMap.get("messageBean");
                            if (pullList != null && !pullList.isEmpty()) {
                                // Later messages go at the end with no selection change, so the
                                // view stays where the user scrolled.
                                message_pool.addAll(pullList);
                                mMsgListView.setEnabled(false);
                                chatAdapter.refreshChatData(message_pool);
                                mMsgListView.stopRefresh();
                                mMsgListView.stopLoadMore();
                                mMsgListView.setRefreshTime(DateUtils.date2Str(new Date()));
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mMsgListView.setEnabled(true);
                                    }
                                }, 500);

                            } else {
                                mMsgListView.stopLoadMore();
                                mMsgListView.stopRefresh();
                                mMsgListView.setRefreshTime(DateUtils.date2Str(new Date()));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            mMsgListView.stopLoadMore();
                            mMsgListView.stopRefresh();
                            mMsgListView.setRefreshTime(DateUtils.date2Str(new Date()));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onAvatarClickListener(MessageBean message, int type) {
        //用于查看头像详情
        if(!"group-admin".equalsIgnoreCase(message.getFriendId()) && !message.isFromWechatUser()) {
            // Reached only when friendId is not "group-admin" (any case) and the message is not
            // from a WeChat user. Type 0 opens the profile of the message's own user; other values
            // open the current user's profile, found through the "userId" stored in MFSPHelper and
            // looked up in UserDao.
            if (type == 0) {
                Intent intent = new Intent();
                intent.putExtra("userId", message.getUserInfo().getId());
                ((BaseApplication) getApplication()).getUIController().onOwnHeadClickListener(this, intent, 0);
            } else {
                String userid = MFSPHelper.getString("userId");
                UserDao dao = UserDao.getInstance(this);
                UserInfo me = dao.getUserInfoById(userid);
                Intent intent = new Intent();
                intent.putExtra("userId", me.getId());
                ((BaseApplication) getApplication()).getUIController().onOwnHeadClickListener(this, intent, 0);
            }
        }

    }

    /**
     * 设置通话模式
     */
    @SuppressLint("NewApi")
    private void setInCallBySdk() {
        // Without an audio service there is nothing to switch, so the call returns unchanged.
        if (mAudioManager == null) {
            return;
        }
        // From Lollipop on, communication mode is set and AudioSystem.setForceUse is reached by
        // reflection, as that class is not in the public SDK; any reflection failure is printed
        // and ignored, leaving only the mode change. Older versions use MODE_IN_CALL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mAudioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            try {
                Class<?> clazz = Class.forName("android.media.AudioSystem");
                // call setForceUse to talk mode
                Method m = clazz.getMethod("setForceUse", int.class, int.class);
                m.invoke(null, 1, 1);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } else {
            if (mAudioManager.getMode() != AudioManager.MODE_IN_CALL) {
                mAudioManager.setMode(AudioManager.MODE_IN_CALL);
            }
        }
        // Speaker is turned off and voice-call volume raised to its maximum only when the speaker
        // was on, so repeated near readings do not keep resetting the volume.
        if (mAudioManager.isSpeakerphoneOn()) {
            mAudioManager.setSpeakerphoneOn(false);
            mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                    mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
                    0);
        }
    }

    /**
     * 关闭通话模式
     */
    private void setModeNormal() {
        if (mAudioManager == null) {
            return;
        }
        // Speaker is enabled before switching to normal mode and, if the mode change left it off,
        // enabled again with voice-call volume set to its maximum.
        mAudioManager.setSpeakerphoneOn(true);
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        if (!mAudioManager.isSpeakerphoneOn()) {
            mAudioManager.setSpeakerphoneOn(true);
            mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                    mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
                    0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //ResultCode类型，判断是否成功
        switch(resultCode){
            // Only RESULT_FIRST_USER is handled; any other result code, including RESULT_OK and
            // RESULT_CANCELED, is ignored.
            case Activity.RESULT_FIRST_USER:
                switch(requestCode){
                    case REQUEST_CODE_SHARE_FILE:
                        if(data != null){
                            UserInfo userInfo = (UserInfo) data.getSerializableExtra("atUserInfos");
                            if (userInfo != null) {
                                Intent intent = new Intent(this, ChatActivity.class);
                                intent.putExtra("userId", userInfo.getId());
                                // Forwards the message saved by shareFile to the chosen user's
                                // chat.
                                intent.putExtra("messageBean", message);
                                startActivity(intent);
                            }
                        }
                        break;
                    // This case forwards ChatBaseActivity's static message rather than this
                    // activity's field.
                    case 10003:
                        if(data != null){
                            UserInfo userInfo = (UserInfo) data.getSerializableExtra("atUserInfos");
                            if (userInfo != null) {
                                Intent intent = new Intent(this, ChatActivity.class);
                                intent.putExtra("userId", userInfo.getId());
                                intent.putExtra("messageBean", ChatBaseActivity.message);
                                startActivity(intent);
                            }
                        }
                        break;
                }
                break;
        }
    }



    /**
     * Runs on each system download-complete broadcast and drops that download's entries from
     * ChatBaseActivity's shared static maps, then redraws the rows.
     */
    class CompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 is used when the broadcast carries no download ID.
            long completeDownloadId = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // downloadMap links a download ID to a message ID; that message ID is removed from
            // msgIdMap and the download ID from downloadMap before the adapter is told to redraw.
            String msgId = ChatBaseActivity.downloadMap.get(completeDownloadId);
            if(ChatBaseActivity.msgIdMap.containsKey(msgId)){
                ChatBaseActivity.msgIdMap.remove(msgId);
            }
            ChatBaseActivity.downloadMap.remove(completeDownloadId);
            chatAdapter.notifyDataSetChanged();
        }
    }


}
