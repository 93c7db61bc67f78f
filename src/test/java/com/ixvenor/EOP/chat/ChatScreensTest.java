/*
 * Drives the chat screens under Robolectric as user u1001, against local chat records and the
 * synced user directory. Each test seeds server-shaped chat logs into the local records with store
 * and the log builders, or lets the chat login fetch them. It then opens the sessions screen and
 * its search and reads the bound result rows. Clicks are checked through the next started intent,
 * which is then launched to reach the next screen. IMConstants.groupsMap,
 * IMConstants.ansGroupMembers and ChatRecordsFragment.contactListDatas are static and survive
 * between tests, so setUp resets groupsMap and some tests clear the other maps before use.
 */
package com.ixvenor.EOP.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.briroza.platform.common.application.BaseApplication;
import com.briroza.platform.common.entities.MessageBean;
import com.briroza.platform.common.module.user.db.UserDao;
import com.briroza.platform.common.module.user.entities.UserInfo;
import com.briroza.platform.common.utils.OrgUtil;
import com.briroza.platform.framework.helper.MFSPHelper;
import com.briroza.platform.framework.view.tree.Node;
import com.briroza.platform.im.R;
import com.briroza.platform.im.constants.IMConstants;
import com.briroza.platform.im.db.IMDBFactory;
import com.briroza.platform.im.module.group.activity.GroupChatActivity;
import com.briroza.platform.im.module.group.entities.Group;
import com.briroza.platform.im.module.record.activity.ChatRecordsActivity;
import com.briroza.platform.im.module.record.activity.ChatSearchActivity;
import com.briroza.platform.im.module.record.activity.ChatSearchChildActivity;
import com.briroza.platform.im.module.record.activity.NetChatSearchResultActivity;
import com.briroza.platform.im.module.record.adapter.ContactsAdapter;
import com.briroza.platform.im.module.record.fragment.ChatRecordsFragment;
import com.briroza.platform.im.module.single.activity.ChatActivity;
import com.briroza.platform.im.utils.JSONConvert;
import com.ixvenor.EOP.AppTestBase;
import com.ixvenor.EOP.activity.MainActivity;
import com.ixvenor.EOP.module.org.OrgPickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/** J18-J20: local chat search, server history around a hit, contact rows; logged in as alice (u1001). */
public class ChatScreensTest extends AppTestBase {

    /**
     * Runs before each test: signs in u1001, registers room1 as the only known group, and fills
     * the user db, which search and contact rows read names from.
     */
    @Before
    public void setUp() throws Exception {
        // The same account name is set on the logged-in user object and in the shared preferences.
        logInAs("u1001").setEmpAdname("alice");
        MFSPHelper.setString("empAdname", "alice");
        // groupsMap is static, so entries left by an earlier test would otherwise change which
        // conversations the search keeps.
        IMConstants.groupsMap.clear();
        Group group = new Group();
        group.setId("room1");
        group.setType(3);
        group.setDisplayName("项目组");
        IMConstants.groupsMap.put("room1", group);

        // The user directory, synced from the server as the home screen does (delta channel).
        assertEquals(OrgUtil.ORG_DONE, syncOrgDb());
    }

    /**
     * J18 on a fresh install: the chat login stores the messages the chat server held for alice and
     * fills her groups; the chat list names the group, a group's two hits open the match list, then
     * the group chat, and the home screen's history is titled with the group's, then the friend's name.
     */
    @Test
    public void chatLoginStoresHeldMessagesAndGroupsForListSearchAndHistory() throws Exception {
        // Emptying the static map first means the wait below passes only once the chat login has
        // refilled it.
        IMConstants.groupsMap.clear();
        Intent home = logInAsAlice();
        // waitUntil polls the condition, because the chat login fills the groups asynchronously.
        waitUntil(() -> IMConstants.groupsMap.containsKey("room1"));
        assertEquals("项目组", IMConstants.groupsMap.get("room1").getDisplayName());
        List<String> ids = new ArrayList<>();
        // Collects every stored message id, in the order getAllRecords returns them.
        for (MessageBean bean : IMDBFactory.getInstance(app).getRecordsManager().getAllRecords()) {
            ids.add(bean.getMsgId());
        }
        // The expected list fixes both which held messages were stored and their order.
        assertEquals(Arrays.asList("c1", "c3", "g1", "g3", "m1", "m2"), ids);

        ChatSearchActivity search = openSearch();
        // The first session in the shared static session list is the meeting group's.
        assertEquals("季度评审会", ChatRecordsFragment.contactListDatas.get(0).getSubject());
        // Row 0 is not checked; row 1 is the single conversation row that aggregates the group's
        // two hits.
        List<View> rows = search(search, "例会");
        assertEquals(2, rows.size());
        rows.get(1).findViewById(R.id.item_view).performClick();
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals(ChatSearchChildActivity.class.getName(), open.getComponent().getClassName());
        ChatSearchChildActivity hits = launch(ChatSearchChildActivity.class, open);
        ListView list = (ListView) hits.findViewById(R.id.listView);
        assertEquals(2, list.getCount());
        // getView with a null convertView builds a fresh row for the first hit, whose item view is
        // then clicked.
        list.getAdapter().getView(0, null, list).findViewById(R.id.item_view).performClick();
        open = shadowOf(hits).getNextStartedActivity();
        assertEquals(GroupChatActivity.class.getName(), open.getComponent().getClassName());
        // The group chat is opened by room id.
        assertEquals("room1", open.getStringExtra("room"));

        // The home intent returned by the login launches the main screen with the same signed-in
        // state.
        MainActivity main = launch(MainActivity.class, home);
        click(main, com.chongbang.EOP.R.id.main_entry_chat_history);
        assertEquals("季度评审会", shadowOf(main).getNextStartedActivity().getStringExtra("title"));
        // Storing a newer message from u1002 makes that single chat the latest conversation, so
        // the same entry's title switches from the group's to that friend's.
        store(log("c9", "u1002", "u1001", 0, "2024-05-08 09:00:00.000", "T", "明天见"));
        click(main, com.chongbang.EOP.R.id.main_entry_chat_history);
        assertEquals("Bob Li", shadowOf(main).getNextStartedActivity().getStringExtra("title"));
    }

    /**
     * A meeting group (type 4): the chat login hands over each member's name in the room; a search
     * hit names the sender by it, and the home history opens the meeting's rows, named the same way.
     */
    @Test
    public void meetingGroupNamesSendersByTheirNameInTheRoom() throws Exception {
        // Cleared so the sender names below can only come from the chat login.
        IMConstants.ansGroupMembers.clear();
        Intent home = logInAsAlice();
        waitUntil(() -> IMConstants.groupsMap.containsKey("meet1"));
        List<View> rows = search(openSearch(), "评审");
        // Row 1 is the meeting's session row; its content line prefixes the message with the
        // sender's name in the room.
        assertEquals(4, rows.size());
        assertEquals("季度评审会", text(rows.get(1), R.id.recent_item_name));
        assertEquals("张工:评审定在周五上午", text(rows.get(1), R.id.recent_item_content));

        MainActivity main = launch(MainActivity.class, home);
        click(main, com.chongbang.EOP.R.id.main_entry_chat_history);
        Intent open = shadowOf(main).getNextStartedActivity();
        // The default of 3 makes a missing groupType extra fail this check instead of passing
        // silently.
        assertEquals(4, open.getIntExtra("groupType", 3));
        NetChatSearchResultActivity history = launch(NetChatSearchResultActivity.class, open);
        final ListView list = (ListView) history.findViewById(R.id.msg_listView);
        // The list wraps its adapter with header and footer views, so the count is read from the
        // wrapped adapter to see only message rows.
        final ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // The history rows arrive asynchronously from the server.
        waitUntil(() -> adapter.getCount() == 2);
        assertEquals("李工", text(adapter.getView(0, null, list), R.id.chat_item_name));
    }

    /** J18: the sessions' search finds Bob's session and his message, and opens the chat at that message. */
    @Test
    public void searchFindsSessionAndMessageAndOpensChatAtTheHit() throws Exception {
        // 30 messages with Bob, more than a screen; the 6th one names him.
        for (int i = 0; i < 30; i++) {
            // Even i sends from u1002 to u1001 and odd i the reverse, one minute apart; i == 5, at
            // minute 05, holds the hit, so it is the 6th message.
            store(log("c" + i, i % 2 == 0 ? "u1002" : "u1001", i % 2 == 0 ? "u1001" : "u1002", 0,
                    String.format("2024-05-06 09:%02d:00.000", i), "T", i == 5 ? "Bob, 下午发你" : "好的 " + i));
        }
        // A group message containing the same key sits outside the single chat and must not add to
        // its 30 rows.
        store(log("g1", "u1003", "room1", 1, "2024-05-06 14:00:00.000", "T", "例会改到三点"));
        ChatSearchActivity search = openSearch();
        List<View> rows = search(search, "Bob");
        // Only rows 1 and 3 are checked: row 1 binds as a session row (recent_item_name) and row 3
        // as a message row (tv_name and tv_content).
        assertEquals(4, rows.size());
        assertEquals("Bob Li", text(rows.get(1), R.id.recent_item_name));
        assertEquals("Bob Li", text(rows.get(3), R.id.tv_name));
        assertEquals("Bob, 下午发你", text(rows.get(3), R.id.tv_content));

        rows.get(3).findViewById(R.id.item_view).performClick();
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        ChatActivity chat = launch(ChatActivity.class, open);
        ListView list = (ListView) chat.findViewById(R.id.chat_listView);
        assertEquals("Bob Li", ((TextView) chat.findViewById(R.id.common_top_title)).getText().toString());
        // All 30 messages load, and the list is scrolled so the hit at index 5 is the first
        // visible row.
        assertEquals(30, list.getCount());
        assertEquals(5, list.getFirstVisiblePosition());
    }

    /**
     * J19: the history near the hit (its day), pull up finds nothing newer and stops with the list
     * enabled (slips 4a-2, 4a-3), pull down prepends the older messages, and a file is forwarded
     * through the org picker.
     */
    @Test
    public void serverHistoryLoadsNearOlderAndNewerAndForwardsAFile() throws Exception {
        // The hit is built in memory and not stored locally; the screen asks the server for
        // messages around its timestamp.
        MessageBean hit = new MessageBean();
        hit.setMsgId("c4");
        hit.setCuserId("u1001");
        hit.setFriendId("u1002");
        hit.setTimestamp("2024-05-07 10:00:00.000");
        Intent intent = new Intent(app, NetChatSearchResultActivity.class)
                .putExtra("type", 1).putExtra("title", "Bob Li").putExtra("message", hit);
        // A controller is kept instead of using launch, so the screen can later be paused and
        // resumed.
        ActivityController<NetChatSearchResultActivity> controller = Robolectric.buildActivity(NetChatSearchResultActivity.class, intent).setup();
        final NetChatSearchResultActivity screen = controller.get();
        final ListView list = (ListView) screen.findViewById(R.id.msg_listView);
        final ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // The wait also requires the list to be enabled again, so rows are not read while a load
        // is still under way.
        waitUntil(() -> rows.getCount() == 1 && list.isEnabled());
        assertEquals("周报已发到你邮箱", rowText(rows, list, 0));

        final View footerProgress = list.findViewById(com.chongbang.EOP.R.id.framework_xlistview_footer_progress);
        ((View) list.findViewById(com.chongbang.EOP.R.id.framework_xlistview_footer_content).getParent()).performClick();
        // The footer progress disappearing marks the end of that load; the count staying at 1
        // shows nothing newer came back.
        waitUntil(() -> footerProgress.getVisibility() == View.GONE);
        assertEquals(1, rows.getCount());
        assertTrue(list.isEnabled());

        // A synthetic drag from y=10 to y=400, with events at t, t+10 and t+20 ms, pulls the list
        // down from the top to load older messages.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, 400, 0));
        // Three older messages are prepended to the hit, giving 4 rows; row 2 is the file message.
        waitUntil(() -> rows.getCount() == 4 && list.isEnabled());
        assertEquals("早上好，周报写好了吗？", rowText(rows, list, 0));
        assertEquals("[文件] 周报模板.docx", rowText(rows, list, 2));
        // The loaded messages are also written into the local records for the u1001/u1002 pair.
        assertEquals(4, IMDBFactory.getInstance(screen).getRecordsManager().getChatRecords("u1001", "u1002").size());
        // The proximity listener (speaker or earpiece) is held only while the screen is shown.
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // Exactly one sensor listener is registered while the screen is resumed.
        assertEquals(1, sensors.getListeners().size());
        // Pausing must unregister it, and resuming brings the screen back for the forwarding
        // steps.
        controller.pause();
        assertTrue(sensors.getListeners().isEmpty());
        controller.resume();

        // Row 2 is the file message; its share control starts the org picker for a result.
        rows.getView(2, null, list).findViewById(R.id.chat_item_share).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(OrgPickerActivity.class.getName(), pick.getComponent().getClassName());
        OrgPickerActivity picker = launch(OrgPickerActivity.class, pick);
        ListView users = (ListView) picker.findViewById(com.chongbang.EOP.R.id.lv_org_picker);
        // Scans the picker rows until one prints as the u1003 user's name; the loop has no upper
        // bound.
        int carol = 0;
        while (!"Carol Zhang".equals(users.getItemAtPosition(carol).toString())) {
            carol++;
        }
        users.performItemClick(null, carol, carol);
        // Robolectric does not deliver picker results by itself, so the picker's result code and
        // intent are handed back to the screen.
        shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Intent forward = shadowOf(screen).getNextStartedActivity();
        // The forward opens a chat with the picked user, u1003.
        assertEquals("u1003", forward.getStringExtra("userId"));
        ChatActivity chat = launch(ChatActivity.class, forward);
        ListView chatList = (ListView) chat.findViewById(R.id.chat_listView);
        // The new chat holds only the forwarded file message.
        assertEquals(1, chatList.getCount());
        assertEquals("[文件] 周报模板.docx", rowText(chatList.getAdapter(), chatList, 0));
    }

    /** J20: a contact row shows the name and org from the user db; taps open the chat screens. */
    @Test
    public void contactRowsShowUserDataAndTapsCallTheUiController() throws Exception {
        // The adapter picks among the user db's names by this locale, which the expected org text
        // below depends on.
        BaseApplication.LOCALE = Locale.SIMPLIFIED_CHINESE;
        // A plain Activity, launched without an intent, serves as host for the list.
        Activity host = launch(Activity.class, null);
        List<Node> nodes = new ArrayList<>();
        for (UserInfo user : UserDao.getInstance(app).getAllUsers()) {
            // Each node takes the user id as both of its first two arguments, followed by the user
            // db's name fields.
            nodes.add(new Node(user.getId(), user.getId(), user.getEmpCname(), user.getEmpName_en(), user.getEmpAdname()));
        }
        ListView list = new ListView(host);
        host.setContentView(list);
        // The adapter is built over every directory user, with an empty string as its third
        // argument.
        ContactsAdapter adapter = new ContactsAdapter(nodes, host, "");
        list.setAdapter(adapter);
        View bob = adapter.getView(indexOf(nodes, "u1002"), null, list);
        assertEquals("Bob Li", text(bob, R.id.im_item_name));
        assertEquals("研发部", text(bob, R.id.im_item_content));

        // A click and a long click on the same row both open a chat with u1002.
        bob.performClick();
        assertChat(shadowOf(host).getNextStartedActivity(), "u1002");
        bob.performLongClick();
        assertChat(shadowOf(host).getNextStartedActivity(), "u1002");
        // The signed-in user's own row also opens a chat, addressed to u1001.
        adapter.getView(indexOf(nodes, "u1001"), null, list).performClick();
        assertChat(shadowOf(host).getNextStartedActivity(), "u1001");
    }

    /**
     * Search rules: content must hold the key as typed in a text message or a file name; other
     * message types and groups missing from groupsMap are dropped; hits group per conversation.
     */
    @Test
    public void searchMatchesTextAndFileNamesInKnownConversations() throws Exception {
        // Expected outcome: t1 is dropped because "Report" differs in case from the key, p1
        // because its type is P, and g2 because room2 is not in groupsMap. t2, the file name of f1
        // and g1 match.
        store(log("t1", "u1002", "u1001", 0, "2024-05-06 09:00:00.000", "T", "Report ready"),
                log("t2", "u1002", "u1001", 0, "2024-05-06 09:01:00.000", "T", "the report is late"),
                file("f1", "u1003", "u1001", "2024-05-06 09:02:00.000", "report.pdf"),
                log("p1", "u1003", "u1001", 0, "2024-05-06 09:03:00.000", "P", "report.png"),
                log("g1", "u1003", "room1", 1, "2024-05-06 10:00:00.000", "T", "report at 3"),
                log("g2", "u1003", "room2", 1, "2024-05-06 10:01:00.000", "T", "report draft"));
        List<View> rows = search(openSearch(), "report");
        // One row at index 0 plus one row per matching conversation gives 4; their order is not
        // checked, hence the set comparison.
        assertEquals(4, rows.size());
        assertEquals(new HashSet<>(Arrays.asList("Bob Li: the report is late", "Carol Zhang: [文件]", "项目组: report at 3")),
                new HashSet<>(Arrays.asList(message(rows.get(1)), message(rows.get(2)), message(rows.get(3)))));
    }

    /**
     * Search rows bind from the message itself where the user db, the sessions or groupsMap lack its
     * conversation: a sender missing from the directory, a chat newer than the sessions, a room
     * dropped from groupsMap after the search.
     */
    @Test
    public void searchRowsBindConversationsMissingFromDirectorySessionsOrGroups() throws Exception {
        // u1009 is missing from the user directory; both group messages go to room1, which setUp
        // registered.
        store(log("x1", "u1009", "u1001", 0, "2024-05-06 09:00:00.000", "T", "报销单已提交"),
                log("x2", "u1009", "u1001", 0, "2024-05-06 09:01:00.000", "T", "报销单已退回"),
                log("g9", "u1009", "room1", 1, "2024-05-06 10:00:00.000", "T", "报销单模板"),
                log("g10", "u1009", "room1", 1, "2024-05-06 10:01:00.000", "T", "报销单截止周五"));
        ChatSearchActivity search = openSearch();
        // Stored after the search screen opened, so the session list it received does not hold
        // this chat.
        store(log("c1", "u1003", "u1001", 0, "2024-05-06 11:00:00.000", "T", "报销单收到"));
        // Searching the group's display name finds room1 as a session row.
        assertEquals("项目组", text(search(search, "项目组").get(1), R.id.recent_item_name));

        List<View> rows = search(search, "报销单");
        List<String> names = new ArrayList<>();
        for (View row : rows.subList(1, rows.size())) {
            names.add(text(row, R.id.tv_name));
        }
        // The unknown sender binds an empty name, the room binds its display name, and the chat
        // newer than the sessions binds the sender's directory name.
        assertEquals(new HashSet<>(Arrays.asList("", "项目组", "Carol Zhang")), new HashSet<>(names));
        // Offset by 1 because the names list starts at row 1 of the results.
        rows.get(1 + names.indexOf("")).findViewById(R.id.item_view).performClick();
        ListView list = (ListView) launch(ChatSearchChildActivity.class, shadowOf(search).getNextStartedActivity()).findViewById(R.id.listView);
        // With the name empty, the row prints as ": " followed by the earliest of the sender's two
        // matches.
        assertEquals(": 报销单已提交", message(list.getAdapter().getView(0, null, list)));
        rows.get(1 + names.indexOf("项目组")).findViewById(R.id.item_view).performClick();
        Intent open = shadowOf(search).getNextStartedActivity();
        // room1 is removed after the click but before the list screen opens, so that screen has to
        // name the room from the message itself.
        IMConstants.groupsMap.remove("room1");
        list = (ListView) launch(ChatSearchChildActivity.class, open).findViewById(R.id.listView);
        assertEquals(": 报销单模板", message(list.getAdapter().getView(0, null, list)));
    }

    // ---- Helpers ----

    /** Stores chat logs (server log shape) in the local records, as the chat service would. */
    @SuppressWarnings("unchecked")
    private void store(JSONObject... logs) throws Exception {
        // Arrays.toString joins the objects' JSON texts into one JSON array text, which
        // json2MessageBean converts into beans under the "messageBean" key.
        List<MessageBean> beans = (List<MessageBean>) JSONConvert.json2MessageBean(Arrays.toString(logs), app).get("messageBean");
        IMDBFactory.getInstance(app).getRecordsManager().insertRecords(beans, null);
    }

    /**
     * Builds a message whose content carries the given text.
     */
    private static JSONObject log(String msgId, String from, String to, int ctype, String time, String mtype, String text) {
        return log(msgId, from, to, ctype, time, mtype, new JSONObject().fluentPut("text", text));
    }

    private static JSONObject file(String msgId, String from, String to, String time, String name) {
        // Builds a single chat message (ctype 0) of type F1 whose content names the file and
        // points its url under chat/.
        return log(msgId, from, to, 0, time, "F1", new JSONObject().fluentPut("name", name).fluentPut("url", "chat/" + name));
    }

    /**
     * The time goes both into the top-level time field and into the body's timestamp.
     */
    private static JSONObject log(String msgId, String from, String to, int ctype, String time, String mtype, JSONObject content) {
        return new JSONObject().fluentPut("msgId", msgId).fluentPut("from", from).fluentPut("to", to).fluentPut("time", time)
                .fluentPut("body", new JSONObject().fluentPut("mtype", mtype).fluentPut("ctype", ctype)
                        .fluentPut("content", content).fluentPut("timestamp", time));
    }

    /** The sessions screen, then its search entry. */
    private static ChatSearchActivity openSearch() {
        // Opens the sessions screen and captures the intent started by its search button.
        ChatRecordsActivity records = launch(ChatRecordsActivity.class, null);
        click(records, R.id.chat_records_search);
        Intent open = shadowOf(records).getNextStartedActivity();
        // The search intent must carry as many sessions as the static session list holds.
        assertEquals(ChatRecordsFragment.contactListDatas.size(), ((List<?>) open.getSerializableExtra("session")).size());
        return launch(ChatSearchActivity.class, open);
    }

    /** Types the key, presses Enter and returns the result rows. */
    private static List<View> search(ChatSearchActivity search, String key) {
        EditText input = (EditText) search.findViewById(R.id.search_key);
        input.setText(key);
        // Only an Enter key-down is dispatched; idle then runs the queued work so the results are
        // bound before they are read.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
        RecyclerView rv = (RecyclerView) search.findViewById(R.id.recyclerView);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // Each row is the item view of the holder bound at that adapter position.
            rows.add(rv.findViewHolderForAdapterPosition(i).itemView);
        }
        return rows;
    }

    /**
     * Joins name and content with ": "; an empty name yields a string starting with ": ".
     */
    private static String message(View row) {
        return text(row, R.id.tv_name) + ": " + text(row, R.id.tv_content);
    }

    /**
     * Builds a fresh row view for the position and reads its message content text.
     */
    private static String rowText(ListAdapter adapter, ListView list, int position) {
        return text(adapter.getView(position, null, list), R.id.chat_item_content);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Finds the position of the node with the given id; a missing id fails the test with that id
     * as its message.
     */
    private static int indexOf(List<Node> nodes, String id) {
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).getId().equals(id)) {
                return i;
            }
        }
        throw new AssertionError(id);
    }

    /**
     * Checks that the intent opens a single chat with the given user id.
     */
    private static void assertChat(Intent intent, String userId) {
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(userId, intent.getStringExtra("userId"));
    }
}
