/*
 * Lists orgs first and then users from UserDao in one adapter, so positions from 0 to
 * orgs.size()-1 are orgs and later positions are users offset by orgs.size(). Forward mode loads
 * no orgs, so a tapped position indexes users directly. Multi-select mode builds its result in
 * confirm: checked orgs and users are collected in order, then users are expanded by walking each
 * user's org up through its parents to find a checked org. Names list only what was checked, while
 * the ids and count include the expanded members.
 */
package com.ixvenor.EOP.module.org;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.chongbang.EOP.R;
import com.briroza.platform.common.module.organization.entities.OrganizationTree;
import com.briroza.platform.common.module.user.db.UserDao;
import com.briroza.platform.common.module.user.entities.UserInfo;
import com.ixvenor.EOP.base.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Picks people from the synced org and user data. Extras: "TITLE", "ACTION".
 * "forward": a tap on a user returns RESULT_FIRST_USER with "atUserInfos" (that UserInfo).
 * Otherwise orgs and users are checked and confirm returns RESULT_OK with "activityDp" (names),
 * "activityUser" (ids of the picked users and of everyone in the picked orgs and their sub-orgs),
 * "userNum", "activityOrg" (picked org ids, ",") and "selectLevels" (none picked here: "").
 */
public class OrgPickerActivity extends BaseActivity {

    private final List<OrganizationTree> orgs = new ArrayList<>();
    private final List<UserInfo> users = new ArrayList<>();
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_picker);
        ((TextView) findViewById(R.id.common_top_title)).setText(getIntent().getStringExtra("TITLE"));
        findViewById(R.id.common_top_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        listView = (ListView) findViewById(R.id.lv_org_picker);
        View confirm = findViewById(R.id.tv_org_picker_confirm);

        boolean forward = "forward".equals(getIntent().getStringExtra("ACTION"));
        UserDao userDao = UserDao.getInstance(this);
        // Leaving orgs empty in forward mode keeps list positions equal to indexes into users.
        if (!forward) {
            orgs.addAll(userDao.getAllOrganizations());
        }
        users.addAll(userDao.getAllUsers());
        List<String> names = new ArrayList<>();
        for (OrganizationTree org : orgs) {
            names.add(org.getObjname());
        }
        for (UserInfo user : users) {
            names.add(userName(user));
        }

        if (forward) {
            confirm.setVisibility(View.GONE);
            listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Safe indexing only because orgs is empty in this mode.
                    setResult(RESULT_FIRST_USER, new Intent().putExtra("atUserInfos", users.get(position)));
                    finish();
                }
            });
        } else {
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirm();
                }
            });
        }
    }

    private void confirm() {
        // Keys run over both halves of the combined list; positions never checked read as false.
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        List<String> names = new ArrayList<>();
        // LinkedHashSets drop duplicates and keep the order of picking, so a user picked directly
        // and reached again through an org appears once.
        Set<String> orgIds = new LinkedHashSet<>();
        Set<String> userIds = new LinkedHashSet<>();
        for (int i = 0; i < orgs.size(); i++) {
            if (checked.get(i)) {
                orgIds.add(orgs.get(i).getId());
                names.add(orgs.get(i).getObjname());
            }
        }
        for (int i = 0; i < users.size(); i++) {
            // User rows come after all org rows, hence the offset.
            if (checked.get(orgs.size() + i)) {
                userIds.add(users.get(i).getId());
                names.add(userName(users.get(i)));
            }
        }
        // Everyone whose org, or one of its parents, was picked.
        Map<String, String> parents = new HashMap<>();
        // Maps each org id to its parent id, so an org's chain can be walked upward.
        for (OrganizationTree org : orgs) {
            parents.put(org.getId(), org.getParentId());
        }
        for (UserInfo user : users) {
            String orgId = user.getOrgId();
            // Climbs until it reaches a checked org or runs out (null). Example: a user in C,
            // where C's parent is B and B's parent is A, with A checked, goes C to B to A and is
            // added.
            while (orgId != null && !orgIds.contains(orgId)) {
                orgId = parents.get(orgId);
            }
            if (orgId != null) {
                userIds.add(user.getId());
            }
        }
        Intent data = new Intent();
        // Holds only the explicitly checked names; members added through their org are not named.
        data.putExtra("activityDp", TextUtils.join(",", names));
        data.putStringArrayListExtra("activityUser", new ArrayList<>(userIds));
        // A count of distinct ids after expansion, so it can exceed the number of checked rows.
        data.putExtra("userNum", userIds.size());
        data.putExtra("activityOrg", TextUtils.join(",", orgIds));
        data.putExtra("selectLevels", "");
        setResult(RESULT_OK, data);
        finish();
    }

    private static String userName(UserInfo user) {
        // Falls back to the other name when the first is null or empty.
        return TextUtils.isEmpty(user.getEmpCname()) ? user.getEmpAdname() : user.getEmpCname();
    }
}
