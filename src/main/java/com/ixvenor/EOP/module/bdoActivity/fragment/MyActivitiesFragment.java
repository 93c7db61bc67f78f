/*
 * Shows one type of activity as a paged, pull-to-refresh list and adds a keyword search whose
 * results appear in a second list that replaces the first while a search is active. The type comes
 * from the fragment's arguments and is sent with every request. getActivityList and searchData
 * call the same list URL and append each page to their own list. Each also rebuilds its own cursor
 * from the last item's order values, and the list listeners pass that cursor back for the next
 * page. Tapping a row opens the create screen for drafts or the detail screen otherwise, and an OK
 * result from either reloads the main list from its first page.
 */
package com.ixvenor.EOP.module.bdoActivity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;
import com.chongbang.EOP.R;
import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.common.entities.BaseModel;
import com.briroza.platform.framework.core.okhttp.OkHttpUtils;
import com.briroza.platform.framework.core.okhttp.callback.StringCallback;
import com.briroza.platform.framework.utils.DateUtils;
import com.briroza.platform.framework.utils.StringUtils;
import com.briroza.platform.framework.utils.ToastUtils;
import com.briroza.platform.framework.widget.xlistview.XListView;
import com.ixvenor.EOP.base.BaseFragment;
import com.ixvenor.EOP.module.bdoActivity.activity.BDOActivitiesActivity;
import com.ixvenor.EOP.module.bdoActivity.activity.BDOActivitiesDetailActivity;
import com.ixvenor.EOP.module.bdoActivity.activity.BDOCreateActivitiesActivity;
import com.ixvenor.EOP.module.bdoActivity.adapter.BDOActivitiesAdapter;
import com.ixvenor.EOP.module.bdoActivity.model.BDOActivityMo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;

import org.json.JSONException;

/*
    活动列表Fragment
 */
public class MyActivitiesFragment extends BaseFragment {

    /**
     * listView holds the normal paged list and searchList the search results; the search handlers
     * show one and hide the other.
     */
    private XListView listView, searchList;
    /**
     * activitiesType is read once in onCreate and sent as the "type" parameter; the value "draft"
     * also picks which screen a row opens.
     */
    private String activitiesType, content;//活动类型, 搜索内容
    /**
     * Holds every page loaded so far for the main list, since each response is appended rather
     * than replacing it.
     */
    private ArrayList<BDOActivityMo> bdoActivityMoList;
    private BDOActivitiesAdapter adapter, searchAdapter;
    private LinearLayout searchBar;
    /**
     * Cursors for the next page: limitValue for the main list, searchLimitValue for search, each a
     * comma-joined list of the last item's order values.
     */
    private StringBuilder searchLimitValue, limitValue;
    private InputMethodManager inputmanger;
    /**
     * Accumulates every page of the current search, the way bdoActivityMoList does for the main
     * list.
     */
    private ArrayList<BDOActivityMo> tempList;
    private EditText searchText;
    private ImageView searchClear, ivEmpty;


    /**
     * Both lists are created here so the response callbacks can append to them before any refresh
     * has run.
     */
    public MyActivitiesFragment() {
        this.tempList = new ArrayList<>();
        this.bdoActivityMoList = new ArrayList<>();
    }

    /**
     * The status is stored under the "ActivitiesType" key, which onCreate reads back into
     * activitiesType.
     */
    public static MyActivitiesFragment newInstance(String status) {
        MyActivitiesFragment fragment = new MyActivitiesFragment();
        Bundle b = new Bundle();
        b.putString("ActivitiesType", status);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent and kept in mRootView; the view that is returned
        // comes from BaseFragment's onCreateView.
        mRootView = inflater.inflate(R.layout.fragment_my_activities, null, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is used without a check, so the fragment expects to be built through
        // newInstance.
        activitiesType = getArguments().getString("ActivitiesType");
        inputmanger = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    protected void initViews() {
        listView = (XListView) findViewById(R.id.activities_listView);
        searchBar = (LinearLayout) findViewById(R.id.search_bar);
        searchText = (EditText) findViewById(R.id.search_key);
        searchText.setHint(R.string.my_activity_search_hint);
        searchClear = (ImageView) findViewById(R.id.search_clear);
        ivEmpty = (ImageView) findViewById(R.id.iv_activity_empty);

        searchList = (XListView) findViewById(R.id.search_list);
        // Clearing the search hides the keyboard and switches back to the main list, which still
        // holds the pages it had before the search.
        searchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchText.setText("");
                searchClear.setVisibility(View.INVISIBLE);
                inputmanger.hideSoftInputFromWindow(searchText.getWindowToken(), 0); //强制隐藏键盘
                listView.setVisibility(View.VISIBLE);
                searchList.setVisibility(View.GONE);
                ivEmpty.setVisibility(View.GONE);
            }
        });

        // 键盘监听事件
        searchText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the ENTER key-down triggers a search, and returning false lets the EditText
                // still handle the key itself.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent
                        .ACTION_DOWN) {
                    content = searchText.getText().toString();
                    // A blank query sends no request and just shows the main list again.
                    if (StringUtils.notEmpty(content)) {
                        searchClear.setVisibility(View.VISIBLE);
                        searchList.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                        // The old query's results are dropped first, because searchData appends
                        // each page to tempList.
                        tempList.clear();
                        // Load-more is switched back on, since an earlier search that ended with
                        // an empty page turned it off.
                        searchList.setPullLoadEnable(true);
                        searchData("", content + "");
                    } else {
                        searchClear.setVisibility(View.INVISIBLE);
                        searchList.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                    inputmanger.hideSoftInputFromWindow(searchText.getWindowToken(), 0); //强制隐藏键盘
                }
                return false;
            }
        });
    }

    @Override
    protected void initDatas() {
        getActivityList("");
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(new XListView.IXListViewListener() {

            @Override
            public void onRefresh() {
                // A refresh starts over: the list is emptied because the first page will be
                // appended to it, and load-more is switched on again.
                bdoActivityMoList.clear();
                listView.setPullLoadEnable(true);
                getActivityList("");

            }

            @Override
            public void onLoadMore() {
                // The cursor built from the last successful response asks the server for the page
                // after it.
                getActivityList(limitValue.toString());
            }
        });

        searchList.setPullRefreshEnable(true);
        searchList.setPullLoadEnable(true);
        searchList.setXListViewListener(new XListView.IXListViewListener() {

            @Override
            public void onRefresh() {
                tempList.clear();
                searchList.setPullLoadEnable(true);
                // A refresh of the results repeats the query last entered with ENTER, starting
                // again from an empty cursor.
                searchData("", content);
            }

            @Override
            public void onLoadMore() {
                searchData(searchLimitValue.toString(), content);
            }
        });
    }

    @Override
    protected void resumeDatas() {

    }

    /**
     * A new list is assigned instead of clearing the old one; the next setAdapter call passes the
     * new list to the adapter.
     */
    public void refreshDate() {
        bdoActivityMoList = new ArrayList<>();
        getActivityList("");
    }

    private void setAdapter(ArrayList<BDOActivityMo> bdoActivityMo) {
        // Responses can arrive after the fragment has left its Activity, and building the adapter
        // needs that Activity, so those responses update no list.
        if (!isAdded() || isDetached()) return;
        // The adapter and its click listener are set up on the first call only; later calls just
        // give the adapter the new data.
        if (adapter == null) {
            adapter = new BDOActivitiesAdapter(getActivity());
            adapter.setData(bdoActivityMo);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent;
                    // Drafts open BDOCreateActivitiesActivity; every other type opens the detail
                    // screen and passes the type along.
                    if (activitiesType.equals("draft")) {
                        intent = new Intent(getActivity(), BDOCreateActivitiesActivity.class);
                    } else {
                        intent = new Intent(getActivity(), BDOActivitiesDetailActivity.class);
                        intent.putExtra("ActivitiesType", activitiesType);
                    }
                    // The clicked position is reduced by one before the adapter is read, so a tap
                    // on position 1 opens adapter item 0.
                    intent.putExtra("bdoActivityMo", adapter.getItem(position - 1));
                    // ACTIVITIES_REFRESH_CODE is the request code that onActivityResult matches to reload
                    // the list after a RESULT_OK return.
                    getActivity().startActivityForResult(intent, BDOActivitiesActivity.ACTIVITIES_REFRESH_CODE);
                }
            });
        } else
            adapter.setData(bdoActivityMo);
    }

    /**
     * Works like setAdapter, but for the search list and its own adapter.
     */
    private void setSearchAdapter(ArrayList<BDOActivityMo> bdoActivityMo) {
        if (!isAdded() || isDetached()) return;
        if (searchAdapter == null) {
            searchAdapter = new BDOActivitiesAdapter(getActivity());
            searchAdapter.setData(bdoActivityMo);
            searchList.setAdapter(searchAdapter);
            searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent;
                    if (activitiesType.equals("draft")) {
                        intent = new Intent(getActivity(), BDOCreateActivitiesActivity.class);
                    } else {
                        intent = new Intent(getActivity(), BDOActivitiesDetailActivity.class);
                        intent.putExtra("ActivitiesType", activitiesType);
                    }
                    // The same one-step position shift as in the main list is applied to the
                    // search adapter.
                    intent.putExtra("bdoActivityMo", searchAdapter.getItem(position - 1));
                    getActivity().startActivityForResult(intent, BDOActivitiesActivity.ACTIVITIES_REFRESH_CODE);
                }
            });
        } else
            searchAdapter.setData(bdoActivityMo);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result carrying the refresh request code reloads the data, and only the main
        // list is reloaded, not the search results.
        if (resultCode == Activity.RESULT_OK && requestCode == BDOActivitiesActivity.ACTIVITIES_REFRESH_CODE) {
            refreshDate();
        }
    }

    /*
        获取活动列表
     */
    private void getActivityList(String limitValues) {
        // The cursor is rebuilt for every request. If a page comes back empty it stays empty, but
        // loading more is switched off then, so an empty cursor is only ever sent for a first
        // page. A failed request gives its cursor back.
        limitValue = new StringBuilder();
        // Sent as a GET with the login token, the signed-in user's id, the activity type and the
        // cursor.
        OkHttpUtils.getWithToken()
                .url(CommConstants.URL_ACTIVITY_LIST)
                .addParams("userId", CommConstants.loginConfig.getmUserInfo().getId())
                .addParams("type", activitiesType)
                .addParams("limitValues", limitValues)
                .build()

                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        // After a failure the cursor is restored and both the refresh and the
                        // load-more indicators are stopped, because the callback does not know
                        // which gesture started the request.
                        e.printStackTrace();
                        limitValue.append(limitValues);
                        listView.stopRefresh();
                        listView.stopLoadMore();
                        // getString needs an attached fragment, so the toast is skipped once the
                        // fragment is detached.
                        if (isAdded()) {
                            ToastUtils.showToast(getActivity(), getString(R.string.net_error_tip));
                        }
                    }

                    @Override
                    public void onResponse(String json) throws JSONException {
                        // The response body is parsed into a BaseModel, and on success its
                        // objValue is parsed as a JSON array of BDOActivityMo.
                        BaseModel baseModel = JSONObject.parseObject(json, BaseModel.class);
                        if (baseModel != null) {
                            if (baseModel.isOk()) {
                                List<BDOActivityMo> bdoActivityMos = JSONObject.parseArray(baseModel.getObjValue().toString(), BDOActivityMo.class);
                                if (bdoActivityMos.size() > 0) {
                                    bdoActivityMoList.addAll(bdoActivityMos);
                                    // The cursor comes from the last item of this page. For
                                    // example, order values 20 and 105 build "20,105,", and the
                                    // delete below trims the trailing comma to give "20,105".
                                    for (String orderValue : bdoActivityMos.get(bdoActivityMos.size() - 1).getOrderValues()) {
                                        limitValue.append(orderValue).append(",");
                                    }
                                    limitValue.delete(limitValue.length() - 1, limitValue.length());
                                    ivEmpty.setVisibility(View.GONE);
                                } else {
                                    // An empty page means there is nothing more to load, so
                                    // load-more stays off until a refresh turns it on again.
                                    listView.setPullLoadEnable(false);
                                }
                                setAdapter(bdoActivityMoList);
                                // An empty cursor marks a first page or a refresh. In that case
                                // the empty image is shown only if nothing came back, the refresh
                                // indicator stops and the refresh time is set. A later page only
                                // stops load-more.
                                if (TextUtils.isEmpty(limitValues)) {
                                    if (bdoActivityMos.size() <= 0) {
                                        ivEmpty.setVisibility(View.VISIBLE);
                                    }
                                    listView.stopRefresh();
                                    listView.setRefreshTime(DateUtils.date2Str(new Date()));
                                } else {
                                    listView.stopLoadMore();
                                }
                            } else {
                                // The server's message is shown and the cursor restored, so the
                                // next load-more asks for the same page again.
                                ToastUtils.showToast(getActivity(), baseModel.getValue());
                                limitValue.append(limitValues);
                                listView.stopRefresh();
                                listView.stopLoadMore();
                            }
                        }
                    }
                });
    }

    /*
        搜索
     */
    private void searchData(String limitValues, String content) {
        // Matches getActivityList, but it is a POST that also carries searchKey and uses the
        // search cursor, tempList and the search adapter.
        searchLimitValue = new StringBuilder();
        OkHttpUtils.postWithToken()
                .url(CommConstants.URL_ACTIVITY_LIST)
                .addParams("userId", CommConstants.loginConfig.getmUserInfo().getId())
                .addParams("type", activitiesType)
                .addParams("limitValues", limitValues)
                .addParams("searchKey", content)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        e.printStackTrace();
                        // After a network failure the search cursor is restored, so load-more
                        // repeats the same page.
                        searchLimitValue.append(limitValues);
                        searchList.stopRefresh();
                        searchList.stopLoadMore();
                        if (isAdded()) {
                            ToastUtils.showToast(getActivity(), getString(R.string.net_error_tip));
                        }
                    }

                    @Override
                    public void onResponse(String json) throws JSONException {
                        BaseModel baseModel = JSONObject.parseObject(json, BaseModel.class);
                        if (baseModel != null) {
                            if (baseModel.isOk()) {
                                // bdoActivityMos is one page; it is appended to the tempList field,
                                // which accumulates all search pages until a new search or a
                                // refresh clears it.
                                List<BDOActivityMo> bdoActivityMos = JSONObject.parseArray(baseModel.getObjValue().toString(), BDOActivityMo.class);
                                if (bdoActivityMos.size() > 0) {
                                    tempList.addAll(bdoActivityMos);
                                    for (String orderValue : bdoActivityMos.get(bdoActivityMos.size() - 1).getOrderValues()) {
                                        searchLimitValue.append(orderValue).append(",");
                                    }
                                    searchLimitValue.delete(searchLimitValue.length() - 1, searchLimitValue.length());
                                    // ivEmpty is shared with the main list, so a non-empty search
                                    // page also hides the empty image.
                                    ivEmpty.setVisibility(View.GONE);
                                } else {
                                    searchList.setPullLoadEnable(false);
                                }
                                setSearchAdapter(tempList);
                                if (TextUtils.isEmpty(limitValues)) {
                                    if (bdoActivityMos.size() <= 0) {
                                        // The empty image appears only when the first page of a
                                        // search returns no items.
                                        ivEmpty.setVisibility(View.VISIBLE);
                                    }
                                    searchList.stopRefresh();
                                    searchList.setRefreshTime(DateUtils.date2Str(new Date()));
                                } else {
                                    searchList.stopLoadMore();
                                }
                            } else {
                                ToastUtils.showToast(getActivity(), baseModel.getValue());
                                // A search the server rejects shows its message and keeps the old
                                // cursor, the same way as in getActivityList.
                                searchLimitValue.append(limitValues);
                                searchList.stopRefresh();
                                searchList.stopLoadMore();
                            }
                        }
                    }
                });
    }
}
