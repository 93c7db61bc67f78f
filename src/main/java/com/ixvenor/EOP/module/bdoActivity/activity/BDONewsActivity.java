/*
 * Shows announcements in three tabs, each with its own XListView, BDONewsAdapter and BDONews list,
 * and a radio group that picks which list is visible. iniData fetches one page for a tab using a
 * datetime/istop cursor. It posts the parsed list to the shared handler under a tab-specific
 * message code. The handler appends the page, creating the tab's adapter on the first page and
 * refreshing it after that. Tapping a row fetches that document's subject and content, which the
 * handler opens as HTML in WebViewActivity, and one isLoading flag lets only one detail request
 * run at a time across all tabs.
 */
package com.ixvenor.EOP.module.bdoActivity.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.chongbang.EOP.R;
import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.framework.core.okhttp.OkHttpUtils;
import com.briroza.platform.framework.core.okhttp.callback.StringCallback;
import com.briroza.platform.framework.utils.ToastUtils;
import com.briroza.platform.framework.widget.xlistview.XListView;
import com.ixvenor.EOP.base.BaseActivity;
import com.ixvenor.EOP.module.bdoActivity.adapter.BDONewsAdapter;
import com.ixvenor.EOP.module.bdoActivity.model.BDONews;
import com.ixvenor.EOP.module.workbench.activity.WebViewActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公司新闻
 */
public class BDONewsActivity extends BaseActivity {

    ImageView topLeft;
    ImageView topRight;
    TextView title;
    TextView topClose;
    /**
     * The three list views are tabs 0, 1 and 2; the same index is sent as the type parameter and
     * selects the handler message code (1, 2 or 4).
     */
    XListView listView;
    XListView listView2;
    XListView listView3;
    /**
     * Each adapter stays null until its tab's first page arrives; the radio listener treats null
     * as "this tab still needs its first request".
     */
    BDONewsAdapter adapter;
    BDONewsAdapter adapter2;
    BDONewsAdapter adapter3;
    String moduleId;
    /**
     * Backing data for the three tabs; pages are only appended, never cleared, and the last
     * element serves as the paging cursor for the next request.
     */
    List<BDONews> mList = new ArrayList<>();
    List<BDONews> mList2 = new ArrayList<>();
    List<BDONews> mList3 = new ArrayList<>();

    RadioGroup radioGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bdo_activity_news);
        moduleId = getIntent().getStringExtra("moduleId");
        iniView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void iniView() {
        title = (TextView) findViewById(R.id.common_top_title);
        topLeft = (ImageView) findViewById(R.id.common_top_img_left);
        topRight = (ImageView) findViewById(R.id.common_top_img_right);
        topRight.setImageResource(R.drawable.bdo_cloud_takephoto);
        topClose = (TextView) findViewById(R.id.common_top_close);
        topClose.setVisibility(View.VISIBLE);
        topClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Only tab 0 is visible at start; tabs 1 and 2 are hidden below until their radio button
        // is checked.
        listView = (XListView) findViewById(R.id.news_listView);
        listView2 = (XListView) findViewById(R.id.news_listView2);
        listView3 = (XListView) findViewById(R.id.news_listView3);
        title.setText("公告动态");
        topRight.setVisibility(View.GONE);
        topLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });
        //上拉加载
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(new XListView.IXListViewListener() {

            // Pull-to-refresh is disabled just above, so this callback does nothing.
            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                // The next page is requested with the last loaded item's creation date and istop
                // flag as the cursor; with an empty list there is no cursor, so nothing is
                // requested.
                if(!mList.isEmpty()) {
                    iniData(mList.get(mList.size() - 1).getDoccreatedate(), mList.get(mList.size() - 1).getIstop(), 0);
                }
            }
        });

        //上拉加载
        listView2.setVisibility(View.GONE);
        listView2.setPullRefreshEnable(false);
        listView2.setPullLoadEnable(true);
        listView2.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {

            }
            @Override
            public void onLoadMore() {
                // Same cursor paging as tab 0, tagged type 1 so the page returns as message 2.
                if(!mList2.isEmpty()) {
                    iniData(mList2.get(mList2.size() - 1).getDoccreatedate(), mList2.get(mList2.size() - 1).getIstop(), 1);
                }
            }
        });
        //上拉加载
        listView3.setVisibility(View.GONE);
        listView3.setPullRefreshEnable(false);
        listView3.setPullLoadEnable(true);
        listView3.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {

            }
            @Override
            public void onLoadMore() {
                // Tab 2's cursor request uses type 2, which returns as message 4.
                if(!mList3.isEmpty()) {
                    iniData(mList3.get(mList3.size() - 1).getDoccreatedate(), mList3.get(mList3.size() - 1).getIstop(), 2);
                }
            }
        });
        radioGroup = (RadioGroup) findViewById(R.id.radiogroup_news);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Checking a tab shows its list and hides the other two. A first page is requested
                // only while that tab's adapter is null. A tab whose first request failed
                // therefore retries when it is selected again, while revisiting a loaded tab only
                // toggles visibility.
                switch (checkedId) {
                    case R.id.radio_new1:
                        if(adapter==null) {
                            progressDialogUtil.showLoadingDialog(context, getString(R.string.loading), false);
                            iniData("","1",0);
                        }
                        listView.setVisibility(View.VISIBLE);
                        listView2.setVisibility(View.GONE);
                        listView3.setVisibility(View.GONE);
                        break;
                    case R.id.radio_new2:
                        if(adapter2==null) {
                            progressDialogUtil.showLoadingDialog(context, getString(R.string.loading), false);
                            iniData("","1",1);
                        }
                        listView2.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                        listView3.setVisibility(View.GONE);
                        break;
                    case R.id.radio_new3:
                        if(adapter3==null) {
                            progressDialogUtil.showLoadingDialog(context, getString(R.string.loading), false);
                            iniData("","1",2);
                        }
                        listView3.setVisibility(View.VISIBLE);
                        listView2.setVisibility(View.GONE);
                        listView.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
        });
        // Tab 0 loads immediately with an empty datetime and istop "1", the same first-page values
        // the radio listener uses for the other tabs.
        progressDialogUtil.showLoadingDialog(context, getString(R.string.loading), false);
        iniData("","1",0);
    }

    /**
     *  获取数据
     */
    private void iniData(String datetime, String istop, final int type) {
        String url = "";
        try {
            // datetime is URL-encoded as UTF-8 because it goes into a query string; istop and type
            // are appended unencoded. A first page for tab 1 therefore ends in
            // "datetime=&istop=1&type=1".
            url = CommConstants.URL_EOP_API +"r/oa/list?datetime=" + URLEncoder.encode(datetime,"UTF-8")
                    +"&istop=" + istop + "&type=" + type;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The callbacks do no UI work themselves; they pass results or failures to handler, whose
        // handleMessage updates the views.
        OkHttpUtils.getWithToken().url(url).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(99);
            }

            @Override
            public void onResponse(String response) throws JSONException {
                // The body is parsed as a JSON array of BDONews. The final type value chooses the
                // message: type 0 posts code 1, type 1 posts code 2, type 2 posts code 4, and any
                // other type posts nothing.
                List<BDONews> list = JSON.parseArray(response, BDONews.class);
                if(type == 0)
                    handler.obtainMessage(1, list).sendToTarget();
                else if(type == 1)
                    handler.obtainMessage(2, list).sendToTarget();
                else if(type == 2)
                    handler.obtainMessage(4, list).sendToTarget();
            }
        });
    }

    /**
     * Single dispatcher for every network result: codes 1, 2 and 4 carry a page for tabs 0, 1 and
     * 2, code 3 carries a document's subject and content, and code 99 reports any failure.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every message ends a wait, so the loading dialog shown before each request is
            // dismissed here whatever the outcome.
            progressDialogUtil.dismiss();
            switch (msg.what){
                case 1:
                    List<BDONews> list = (List<BDONews>) msg.obj;
                    // An empty page marks the end of the list, so pull-to-load is turned off for
                    // this tab; the addAll below then adds nothing.
                    if(list.isEmpty()) {
                        ToastUtils.showToast(context, "没有数据了");
                        listView.setPullLoadEnable(false);
                    }
                    mList.addAll(list);
                    // The first page creates the adapter and the row click handling; later pages
                    // only stop the load-more footer and refresh the existing adapter.
                    if(adapter==null)
                        setArapter();
                    else {
                        listView.stopLoadMore();
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case 2:
                    List<BDONews> list2 = (List<BDONews>) msg.obj;
                    if(list2.isEmpty()) {
                        ToastUtils.showToast(context, "没有数据了");
                        listView2.setPullLoadEnable(false);
                    }
                    mList2.addAll(list2);
                    if(adapter2==null)
                        setArapter2();
                    else {
                        listView2.stopLoadMore();
                        adapter2.notifyDataSetChanged();
                    }
                    break;
                case 3:
                    // Clearing isLoading here and in case 99 is what allows the next row tap to
                    // start a detail request.
                    isLoading = false;
                    String docsubject = ((String[]) msg.obj)[0];
                    String doccontent = ((String[]) msg.obj)[1];
                    Intent intent = new Intent(context, WebViewActivity.class);
                    // The "URL" extra holds an HTML string, not an address: the subject as a
                    // centered h2 heading followed by the content as returned, with the oa flag
                    // set to true.
                    intent.putExtra("URL", "<h2 align=\"center\">" + docsubject + "</h2>" + doccontent);
                    intent.putExtra("TITLE", docsubject);
                    intent.putExtra("oa", true);
                    startActivity(intent);
                    break;
                case 4:
                    List<BDONews> list3 = (List<BDONews>) msg.obj;
                    if(list3.isEmpty()) {
                        ToastUtils.showToast(context, "没有数据了");
                        listView3.setPullLoadEnable(false);
                    }
                    // Tab 2's page arrives under code 4 because code 3 is the detail result.
                    mList3.addAll(list3);
                    if(adapter3==null)
                        setArapter3();
                    else {
                        listView3.stopLoadMore();
                        adapter3.notifyDataSetChanged();
                    }
                    break;
                case 99:
                    // A failure is not tied to a tab, so load-more is stopped on all three lists
                    // and isLoading is cleared whether a page or a detail request failed.
                    isLoading = false;
                    listView.stopLoadMore();
                    listView2.stopLoadMore();
                    listView3.stopLoadMore();
                    ToastUtils.showToast(context, "获取信息失败");
                    break;
            }
        }
    };

    /**
     * Shared by all three tabs: true from a row tap until message 3 or 99 arrives, so while a
     * detail request is pending, taps in any tab send no new request.
     */
    boolean isLoading = false;
    /**
     *  设置列表
     */
    private void setArapter(){
        // Builds tab 0's adapter over mList with the shared handler, and wires row taps to fetch
        // the tapped document's detail.
        adapter = new BDONewsAdapter(context, mList, listView,handler);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                progressDialogUtil.showLoadingDialog(context, getString(R.string.loading), false);
                if(!isLoading) {
                    isLoading = true;
                    // The click position is one higher than the data index, so it is shifted down
                    // before the lookup; a tap reported at position 3 reads mList.get(2).
                    String id2 = mList.get(position-1).getId(); //docsubject doccontent
                    String url = CommConstants.URL_EOP_API +"r/oa/getById?id=" + id2;
                    OkHttpUtils.getWithToken().url(url).build().execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(99);
                        }

                        @Override
                        public void onResponse(String response) throws JSONException {
                            // The detail response is read as a JSON object. Its docsubject and
                            // doccontent strings are sent as a two-element array under message 3,
                            // in the order handleMessage reads them back.
                            JSONObject jsonObject = new JSONObject(response);
                            String docsubject = jsonObject.getString("docsubject");
                            String doccontent = jsonObject.getString("doccontent");
                            handler.obtainMessage(3, new String[]{docsubject,doccontent}).sendToTarget();
                        }
                    });
                }
            }
        });
    }

    private void setArapter2(){
        // Same as setArapter but for tab 1, reading rows from mList2 while sharing isLoading and
        // the handler with the other tabs.
        adapter2 = new BDONewsAdapter(context, mList2, listView2,handler);
        listView2.setAdapter(adapter2);
        listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                progressDialogUtil.showLoadingDialog(context, getString(R.string.loading), false);
                if(!isLoading) {
                    isLoading = true;
                    String id2 = mList2.get(position-1).getId(); //docsubject doccontent
                    String url = CommConstants.URL_EOP_API +"r/oa/getById?id=" + id2;
                    OkHttpUtils.getWithToken().url(url).build().execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(99);
                        }

                        @Override
                        public void onResponse(String response) throws JSONException {
                            JSONObject jsonObject = new JSONObject(response);
                            String docsubject = jsonObject.getString("docsubject");
                            String doccontent = jsonObject.getString("doccontent");
                            handler.obtainMessage(3, new String[]{docsubject,doccontent}).sendToTarget();
                        }
                    });
                }
            }
        });
    }

    private void setArapter3(){
        // Same for tab 2 over mList3; every tab's detail result arrives as message 3, so all tabs
        // open documents the same way.
        adapter3 = new BDONewsAdapter(context, mList3, listView3,handler);
        listView3.setAdapter(adapter3);
        listView3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                progressDialogUtil.showLoadingDialog(context, getString(R.string.loading), false);
                if(!isLoading) {
                    isLoading = true;
                    // Same one-position offset as tab 0: position 1 maps to mList3.get(0).
                    String id2 = mList3.get(position-1).getId(); //docsubject doccontent
                    String url = CommConstants.URL_EOP_API +"r/oa/getById?id=" + id2;
                    OkHttpUtils.getWithToken().url(url).build().execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(99);
                        }

                        @Override
                        public void onResponse(String response) throws JSONException {
                            JSONObject jsonObject = new JSONObject(response);
                            String docsubject = jsonObject.getString("docsubject");
                            String doccontent = jsonObject.getString("doccontent");
                            handler.obtainMessage(3, new String[]{docsubject,doccontent}).sendToTarget();
                        }
                    });
                }
            }
        });
    }
}
