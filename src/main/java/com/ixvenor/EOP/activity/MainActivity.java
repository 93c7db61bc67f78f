/*
 * The home screen. onCreate loads the organisation data, sets the company title and logo, and
 * binds each entry button to a prepared Intent through bindEntry. Three buttons build their
 * content on tap instead: the portal web fragment, the server chat history around a local record,
 * and a contact list from the local user store. showPortal swaps the entry scroll view and the
 * portal container, and onBackPressed uses it. onResume sends the user to gesture verification
 * while a gesture is set and not yet passed.
 */
package com.ixvenor.EOP.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.chongbang.EOP.R;
import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.common.entities.MessageBean;
import com.briroza.platform.common.module.user.db.UserDao;
import com.briroza.platform.common.module.user.entities.UserInfo;
import com.briroza.platform.common.utils.OrgUtil;
import com.briroza.platform.framework.helper.MFImageHelper;
import com.briroza.platform.framework.helper.MFSPHelper;
import com.briroza.platform.framework.helper.UserSPHelper;
import com.briroza.platform.framework.utils.StringUtils;
import com.briroza.platform.framework.view.tree.Node;
import com.briroza.platform.im.constants.IMConstants;
import com.briroza.platform.im.db.IMDBFactory;
import com.briroza.platform.im.module.group.entities.Group;
import com.briroza.platform.im.module.record.activity.ChatRecordsActivity;
import com.briroza.platform.im.module.record.activity.NetChatSearchResultActivity;
import com.briroza.platform.im.module.record.adapter.ContactsAdapter;
import com.ixvenor.EOP.base.BaseActivity;
import com.ixvenor.EOP.fragment.WebFragment;
import com.ixvenor.EOP.module.bdoActivity.activity.BDOActivitiesActivity;
import com.ixvenor.EOP.module.bdoActivity.activity.BDONewsActivity;
import com.ixvenor.EOP.module.gesture.GestureVerifyActivity;
import com.ixvenor.EOP.module.mine.activity.RePasswordActivity;
import com.ixvenor.EOP.module.workbench.activity.CordovaWebViewActivity;
import com.ixvenor.EOP.module.workbench.activity.DocOrCultureActivity;
import com.ixvenor.EOP.module.workbench.activity.DynamicPasswordActivity;
import com.ixvenor.EOP.module.workbench.activity.SolarTermsActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Home screen: one button for each screen that has no other way in, started with the extras it
 * reads, taken from the data the app holds.
 */
public class MainActivity extends BaseActivity {

    /**
     * Holds the most recently created instance; nothing in this class clears it.
     */
    public static Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        activity = this;
        new OrgUtil(this).loadDB();
        // The company that the start flow fetched (CompanyInfoable) names the title bar.
        if (StringUtils.notEmpty(CommConstants.companyName)) {
            ((TextView) findViewById(R.id.common_top_title)).setText(CommConstants.companyName);
        }
        // The logo is a path relative to URL_DOWN.
        if (StringUtils.notEmpty(CommConstants.companyLogo)) {
            MFImageHelper.setImageView(CommConstants.URL_DOWN + CommConstants.companyLogo, (ImageView) findViewById(R.id.common_top_logo));
        }

        // Used for the avatar extras, so user u1 gets "avatar/u1/default.png" and
        // "avatar/u1/hr.png".
        String userId = MFSPHelper.getString("userId");
        // Every Intent here is built once in onCreate, so its extras keep the values they had at
        // that moment.
        bindEntry(R.id.main_entry_guide, new Intent(this, GuideActivity.class));
        bindEntry(R.id.main_entry_activities, new Intent(this, BDOActivitiesActivity.class).putExtra("moduleId", "activities"));
        bindEntry(R.id.main_entry_news, new Intent(this, BDONewsActivity.class).putExtra("moduleId", "news"));
        bindEntry(R.id.main_entry_doc, new Intent(this, DocOrCultureActivity.class).putExtra("type", "gongwen"));
        bindEntry(R.id.main_entry_culture, new Intent(this, DocOrCultureActivity.class).putExtra("type", "wenhua"));
        bindEntry(R.id.main_entry_solar_terms, new Intent(this, SolarTermsActivity.class)
                .putExtra("imgUrl", CommConstants.URL_DOWN + "solar_terms.png").putExtra("TITLE", getString(R.string.solar_terms_title)));
        bindEntry(R.id.main_entry_web_module, new Intent(this, CordovaWebViewActivity.class).putExtra("URL", CommConstants.CHANNEL_PORTAL)
                .putExtra("moduleId", "apps"));
        bindEntry(R.id.main_entry_chat, new Intent(this, ChatRecordsActivity.class));
        bindEntry(R.id.main_entry_change_password, new Intent(this, RePasswordActivity.class));
        bindEntry(R.id.main_entry_avatar, new Intent(this, SelectAvatarActivity.class)
                .putExtra("defaultAvatar", "avatar/" + userId + "/default.png").putExtra("hrAvatar", "avatar/" + userId + "/hr.png"));
        // Only the two gesture entries match the class-name check in bindEntry.
        bindEntry(R.id.main_entry_gesture, gesture("verify"));
        bindEntry(R.id.main_entry_gesture_close, gesture("close"));
        bindEntry(R.id.main_entry_dynamic_password, new Intent(this, DynamicPasswordActivity.class));

        findViewById(R.id.main_entry_portal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap replaces the container's fragment with a new WebFragment for the portal
                // channel.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.main_web_container, WebFragment.newInstance(CommConstants.CHANNEL_PORTAL)).commit();
                showPortal(true);
            }
        });
        findViewById(R.id.main_entry_chat_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The server history around the newest local message.
                List<MessageBean> records = IMDBFactory.getInstance(MainActivity.this).getRecordsManager().getAllRecords();
                // With no local records, the tap does nothing.
                if (records.isEmpty()) {
                    return;
                }
                MessageBean message = records.get(records.size() - 1);
                // Ctype 1 marks a group message, as in JSONConvert, where such messages carry a
                // room id.
                boolean group = message.getCtype() == 1;
                Intent history = new Intent(MainActivity.this, NetChatSearchResultActivity.class);
                String title;
                if (group) {
                    // A room missing from groupsMap falls back to its id as the title and sends no
                    // groupType extra.
                    Group room = IMConstants.groupsMap.get(message.getRoomId());
                    title = room != null ? room.getDisplayName() : message.getRoomId();
                    if (room != null) {
                        history.putExtra("groupType", room.getType());
                    }
                } else {
                    UserInfo friend = UserDao.getInstance(MainActivity.this).getUserInfoById(message.getFriendId());
                    title = friend != null ? friend.getEmpCname() : message.getFriendId();
                }
                // Type is 2 for a group and 1 for a single chat; roomName is sent in both cases,
                // even when it is null for a single chat.
                startActivity(history.putExtra("type", group ? 2 : 1).putExtra("title", title)
                        .putExtra("roomName", message.getRoomId()).putExtra("message", message));
            }
        });
        findViewById(R.id.main_entry_contacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds one node per user in the local store and sets a new adapter, so
                // the list reflects the store at that moment.
                List<Node> nodes = new ArrayList<>();
                for (UserInfo user : UserDao.getInstance(MainActivity.this).getAllUsers()) {
                    nodes.add(new Node(user.getId(), user.getId(), user.getEmpCname(), user.getEmpName_en(), user.getEmpAdname()));
                }
                ((ListView) findViewById(R.id.main_contacts)).setAdapter(
                        new ContactsAdapter(nodes, MainActivity.this, getString(R.string.main_entry_contacts)));
            }
        });
    }

    /** A gesture set (gestureFlag "1") and not drawn since the start or the last screen-off is asked for. */
    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so returning here without passing the gesture opens
        // verification again.
        if ("1".equals(UserSPHelper.getString("gestureFlag")) && !CommConstants.isGestureOK) {
            startActivity(gesture(GestureVerifyActivity.GestureTypeVerify));
        }
    }

    /** Back from the portal tab returns to the entries. */
    @Override
    public void onBackPressed() {
        if (findViewById(R.id.main_web_container).getVisibility() == View.VISIBLE) {
            showPortal(false);
        } else {
            super.onBackPressed();
        }
    }

    /** Shows the portal tab in place of the entries, or the entries again. */
    private void showPortal(boolean show) {
        // The two visibilities are always set opposite, so exactly one of the entries and the
        // portal is shown.
        findViewById(R.id.main_scroll).setVisibility(show ? View.GONE : View.VISIBLE);
        findViewById(R.id.main_web_container).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private Intent gesture(String type) {
        // "from" is the simple class name of this screen, "MainActivity".
        return new Intent(this, GestureVerifyActivity.class).putExtra("type", type).putExtra("from", getClass().getSimpleName());
    }

    private void bindEntry(int buttonId, final Intent intent) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getComponent is not null here because every Intent passed in is built with an
                // explicit class.
                if (GestureVerifyActivity.class.getName().equals(intent.getComponent().getClassName())) {
                    // The gesture screen's auto-lock ignores the 5 s after this link.
                    MFSPHelper.setLong("currentTime", System.currentTimeMillis());
                }
                // The same Intent instance is started on every tap.
                startActivity(intent);
            }
        });
    }
}
