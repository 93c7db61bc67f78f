/*
 * Lists document or culture notices fetched page by page from the portal, with the intent extra
 * "type" choosing the title, the list's newsTypeCode and the mark-all-read type code. Pull-down,
 * any received broadcast, a successful mark-read and clearing the search all go through
 * refreshData, which empties newBeanList and reloads from page 0. Pull-up calls getNewsList, which
 * appends the next page. Tapping an item disables the list and takes one of two paths: it requests
 * an SSO token by SOAP and parses the reply with XMLContentHandler before opening the OA page, or
 * it marks the item read and opens its web URL. A search box swaps the pull list for a separate
 * list backed by searchResult.
 */
package com.ixvenor.EOP.module.workbench.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chongbang.EOP.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.briroza.platform.common.application.BaseApplication;
import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.framework.core.okhttp.OkHttpUtils;
import com.briroza.platform.framework.core.okhttp.callback.StringCallback;
import com.briroza.platform.framework.helper.MFSPHelper;
import com.briroza.platform.framework.manager.HttpManager;
import com.briroza.platform.framework.utils.DialogUtils;
import com.briroza.platform.framework.utils.StringUtils;
import com.ixvenor.EOP.module.workbench.adapter.NormalNewsAdapter;
import com.ixvenor.EOP.module.workbench.model.NewBean;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import okhttp3.Call;
import okhttp3.MediaType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Des:文档or文化 通知公告列表
 */

public class DocOrCultureActivity extends Activity {
    private PullToRefreshListView pullToRefreshListView;
    private ArrayList<NewBean> newBeanList;
    private ArrayList<NewBean> searchResult;
    private static final String TAG = DocOrCultureActivity.class.getSimpleName();
    private PopupWindow popupWindow;
    /**
     * adapter wraps newBeanList and searchAdapter wraps searchResult; both lists are cleared and
     * filled in place and then notified, so replacing either list object would detach it from its
     * adapter.
     */
    private NormalNewsAdapter adapter, searchAdapter;
    /**
     * Zero-based page index: page n asks for records n*PAGE_COUNT to (n+1)*PAGE_COUNT. It is reset
     * to 0 by refreshData and advanced only after a non-empty page arrives.
     */
    private int currentPageID = 0;
    private static final int PAGE_COUNT = 20;
    private EditText searchKey;
    private ImageView searchClear;
    private ListView search_list;
    private ListView refreshableView;
    private TextView topRight;
    private InputMethodManager inputmanger;
    /**
     * Set by itemClick just before skipOA and read later by XMLContentHandler, when the token
     * arrives, to build the OA page URL.
     */
    private String messageId;
    /**
     * Any broadcast this receiver gets reloads the list from page 0; it is registered in onCreate
     * and must stay paired with the unregister in onDestroy.
     */
    private BroadcastReceiver statusReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_culture);
        inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        IntentFilter intentFilter = new IntentFilter();
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshData();
            }
        };
        // Registered before iniView so a broadcast can arrive as soon as the first load starts;
        // onDestroy undoes this.
        registerReceiver(statusReceiver, intentFilter);
        iniView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws rows on return from a detail page and re-enables the list that itemClick
        // disabled before leaving.
        adapter.notifyDataSetChanged();
        refreshableView.setEnabled(true);
    }

    private void iniView() {
        // Any skin value other than "defaultStyle", including none stored, recolors the top bar
        // with BaseApplication.TOP_COLOR.
        if (!"defaultStyle".equals(MFSPHelper.getString("skinType"))) {
            RelativeLayout common_top_layout = (RelativeLayout) findViewById(R.id.common_top_layout);
            common_top_layout.setBackgroundColor(Color.parseColor(BaseApplication.TOP_COLOR));
        }
        TextView title = (TextView) findViewById(R.id.common_top_title);
        // Only the exact value "gongwen" gives the document title; any other type, or none, gives
        // the culture title.
        if ("gongwen".equals(getIntent().getStringExtra("type"))) {
            title.setText(R.string.doc_title);
        } else {
            title.setText(R.string.culture_title);
        }
        findViewById(R.id.common_top_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        topRight = (TextView)findViewById(R.id.tv_common_top_right);
        topRight.setText(R.string.eop_all);
        topRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the popup the first time only; each later tap toggles the same window
                // open or closed.
                getPopupWindow();
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    popupWindow.showAsDropDown(v);
                }
            }
        });
        newBeanList = new ArrayList<>();
        adapter = new NormalNewsAdapter(this, newBeanList);
        pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_listview);
        // BOTH turns on pull-down, which resets through refreshData, and pull-up, which loads the
        // next page.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        pullToRefreshListView.getRefreshableView().setDividerHeight(0);
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                getNewsList();
            }
        });
        pullToRefreshListView.setAdapter(adapter);
        refreshableView = pullToRefreshListView.getRefreshableView();
        refreshableView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Disabled so a second tap can't start another navigation or SSO request while one
                // is pending; onResume, skipOA's error paths and XMLContentHandler turn it back
                // on.
                refreshableView.setEnabled(false);
                // The tapped position is shifted down by one before indexing newBeanList, while
                // the search list below indexes searchResult with the raw position.
                itemClick(position - 1, newBeanList);
            }
        });
        refreshableView.setDivider(new ColorDrawable(Color.GRAY));
        refreshableView.setDividerHeight(1);

        // The first page is requested while the search views are still being wired; its callback
        // only touches the pull list and newBeanList.
        getNewsList();
        search_list = (ListView) findViewById(R.id.search_list);
        searchResult = new ArrayList<>();
        searchAdapter = new NormalNewsAdapter(this, searchResult);
        search_list.setAdapter(searchAdapter);
        initSearchLayout();
        search_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemClick(position, searchResult);
            }
        });
    }

    private void getPopupWindow() {
        if (popupWindow != null) {
            return;
        } else {
            initPopuptWindow();
        }
    }

    private void initPopuptWindow() {
        View popupWindow_view = LayoutInflater.from(this).inflate(R.layout.eop_pop_window_tag, null);

        LinearLayout pop_linearlayout_1 =
                (LinearLayout) popupWindow_view.findViewById(R.id.pop_linearlayout_1);
        LinearLayout pop_linearlayout_2 =
                (LinearLayout) popupWindow_view.findViewById(R.id.pop_linearlayout_2);
        LinearLayout pop_linearlayout_3 =
                (LinearLayout) popupWindow_view.findViewById(R.id.pop_linearlayout_3);
        LinearLayout pop_linearlayout_4 =
                (LinearLayout) popupWindow_view.findViewById(R.id.pop_linearlayout_4);
        // The first three options only dismiss the popup and relabel the header button; the list
        // and its contents are left as they are.
        pop_linearlayout_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                //全部
                topRight.setText(R.string.eop_all);
            }
        });
        pop_linearlayout_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                //已读
                topRight.setText(R.string.eop_read);
            }
        });
        pop_linearlayout_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                //未读
                topRight.setText(R.string.eop_unread);
            }
        });
        pop_linearlayout_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                // Only this option talks to the server, and it reloads the list when the reply
                // reports success.
                markAllRead();
            }
        });

        popupWindow = new PopupWindow(popupWindow_view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable is set together with outside-touchable so that a touch outside the
        // window closes it; with focusable off, the header button still receives the tap that
        // toggles the popup.
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

    }

    private void markAllRead() {
        // Type code 1 goes with "gongwen" and 3 with any other type. With a user id of 42 and
        // "gongwen", the path ends in setDocRead/42/1.
        int type = 0;
        if (getIntent().getStringExtra("type").equals("gongwen")) {
            //文档中心
            type = 1;
        } else {
            //文化公告
            type = 3;
        }
        HttpManager.getJson(CommConstants.CHANNEL_PORTAL + "/gt-platform-portlet/restful/login/setDocRead/" +
                CommConstants.loginConfig.getmUserInfo().getId() + "/" + type, new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(String responseStr) throws JSONException {
                JSONObject response = new JSONObject(responseStr);
                // Success is read from "code" equal to "0"; any other reply leaves the list
                // untouched.
                if (response.optString("code").equals("0")) {
                    refreshData();
                }
            }
        });

    }

    /**
     * position indexes the list it is given: newBeanList from the pull list or searchResult from
     * the search list.
     */
    private void itemClick(int position, ArrayList<NewBean> newBeanList) {
        NewBean bean = newBeanList.get(position);
        // An id beginning with "8" takes the SSO path and loses its first character: "8123"
        // becomes messageId "123". Any other id also loses its first character before markDocRead,
        // then its own url plus the user code is opened in WebViewActivity.
        if (bean.getId().startsWith("8")) {
            //已读，直接跳转，走单点
            messageId = bean.getId().substring(1);
            //单点
            skipOA();
        } else {
            markDocRead(bean.getId().substring(1));
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("title", getString(R.string.detail));
            intent.putExtra("needTitle", true);
            intent.putExtra("URL", CommConstants.DOC_WEB_URL + bean.getUrl() + "&usercode=" +
                    CommConstants.loginConfig.getmUserInfo().getId());
            startActivity(intent);
        }
    }

    /**
     * Fire-and-forget: the detail page opens without waiting for this reply, and a reply whose
     * "errorCode" is "0" reloads the list from page 0.
     */
    private void markDocRead(String id) {
        HttpManager.getJson(CommConstants.CHANNEL_PORTAL + "/api/jsonws/gt-platform-portlet.bussinessInfo-" +
                "service/markBusinessInfo/id/" + id + "/usercode/" + CommConstants.loginConfig.getmUserInfo().getId(),
                new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(String responseStr) throws JSONException {
                        JSONObject response = new JSONObject(responseStr);
                        if (response.optString("errorCode").equals("0")) {
                            refreshData();
                        }
                    }
                });
    }

    /**
     * Posts a SOAP createSSOToken envelope carrying the user's change_user_name to the OA web
     * service. The reply goes to XMLContentHandler, which opens the OA page once the token is
     * found. Network errors re-enable the list and show a toast.
     */
    private void skipOA() {
        String body = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                "xmlns:def=\"http://DefaultNamespace\">\n" +
                "   <soapenv:Header/>\n" +
                "   <soapenv:Body>\n" +
                "      <def:createSSOToken soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
                "         <user xsi:type=\"xsd:string\">" + CommConstants.loginConfig.getmUserInfo().getChange_user_name() + "</user>\n" +
                "         <app_key xsi:type=\"xsd:string\">YOUR_APP_KEY</app_key>\n" +
                "      </def:createSSOToken>\n" +
                "   </soapenv:Body>\n" +
                "</soapenv:Envelope>";
        OkHttpUtils.postString()
                .addHeader("SOAPAction", " ")
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .url(CommConstants.URL_OA_API + "/axis/WorkFlowService.jws")
                .content(body)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        e.printStackTrace();
                        refreshableView.setEnabled(true);
                        Toast.makeText(DocOrCultureActivity.this, R.string.net_error_tip, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response) throws JSONException {
                        // The response text is turned back into bytes so the stream-based SAX
                        // parser can read it.
                        InputStream in = new ByteArrayInputStream(response.getBytes());
                        // 1.获取SAX解析器的工厂类实例
                        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
                        SAXParser saxParser = null;
                        try {
                            //2.获取SAX解析器
                            saxParser = saxParserFactory.newSAXParser();
                            //3.把要解析的内容放入到SAX解析器进行解析
                            saxParser.parse(in, new XMLContentHandler());
                            in.close();
                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                        } catch (SAXException e) {
                            e.printStackTrace();
                            // A malformed reply re-enables the list so the user can tap again.
                            refreshableView.setEnabled(true);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                });
    }

    /**
     * The list must be cleared and the page reset before the request; otherwise page 0 would be
     * appended to the old rows.
     */
    private void refreshData() {
        newBeanList.clear();
        currentPageID = 0;
        getNewsList();
    }

    /**
     * Shows a blocking loading dialog and requests one page with the user's token. Rows from
     * either response shape are appended to newBeanList.
     */
    private void getNewsList() {
        DialogUtils.getInstants().showLoadingDialog(DocOrCultureActivity.this, getResources().getString(R.string.loading), false);
        // For currentPageID 2 and PAGE_COUNT 20 this gives start "40" and end "60".
        String end = (currentPageID + 1) * PAGE_COUNT + "";
        String start = currentPageID * PAGE_COUNT + "";
        String signStr = "end=" + end
                + "&newsTypeCode=" + getIntent().getStringExtra("type")
                + "&start=" + start + "&usercode=" +
                CommConstants.loginConfig.getmUserInfo().getId() + "&sign_key=" + "YOUR_SIGN_KEY";
        HttpManager.getJsonWithToken(CommConstants.URL_DOC_LIST + "?" + signStr, new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                Log.e(TAG, "new list:" + e.getMessage());
                pullToRefreshListView.onRefreshComplete();
                DialogUtils.getInstants().dismiss();
            }

            @Override
            public void onResponse(String responseStr) throws JSONException {
                // The dialog is dismissed before parsing, so a JSON error below can't leave it on
                // screen.
                DialogUtils.getInstants().dismiss();
                Log.d(TAG, "new list:" + responseStr);
                JSONObject response = new JSONObject(responseStr);
                JSONArray array;
                // Two reply shapes are accepted: status "SUCCESS" (any case) with rows under
                // "list", or rows under "data". Anything else appends nothing but still ends the
                // refresh.
                if ("SUCCESS".equalsIgnoreCase(response.optString("status"))) {
                    array = response.optJSONArray("list");
                } else if (response.has("data")) {
                    array = response.optJSONArray("data");
                } else {
                    array = null;
                }
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject json = array.getJSONObject(i);
                        NewBean bean = new NewBean();
                        String id = json.optString("id");
                        bean.setId(id);
                        bean.setTitle(json.optString("title"));
                        bean.setDate(json.optString("pushDate"));
                        bean.setUrl(json.optString("url"));
                        bean.setPublish_name(json.optString("username"));
                        // A row counts as read if readStatus is "read" in any case or its id
                        // starts with "8"; the adapter gets this flag through setStatus.
                        if (json.optString("readStatus").equalsIgnoreCase("read") || id.startsWith("8")) {
                            //已经阅读
                            bean.setStatus(true);
                        } else {
                            bean.setStatus(false);
                        }
                        newBeanList.add(bean);
                    }
                    // An empty page leaves currentPageID unchanged, so the next pull-up asks for
                    // the same range again and shows the no-more-records toast.
                    if (array.length() > 0) {
                        currentPageID++;
                    } else {
                        // 没有更多的内容
                        Toast.makeText(DocOrCultureActivity.this, "没有更多的记录", Toast.LENGTH_SHORT).show();
                    }

                }
                adapter.notifyDataSetChanged();
                pullToRefreshListView.onRefreshComplete();
            }

        });

    }

    /**
     * Wires the search box. Pressing Enter with text shows the search list in place of the pull
     * list and runs searchContent. Pressing Enter with empty text, or the clear icon, brings the
     * pull list back. The clear icon also reloads the main list from page 0.
     */
    private void initSearchLayout() {
        searchKey = (EditText) findViewById(R.id.search_key);
        searchClear = (ImageView) findViewById(R.id.search_clear);
        searchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchKey.setText("");
                searchClear.setVisibility(View.INVISIBLE);
                search_list.setVisibility(View.GONE);
                pullToRefreshListView.setVisibility(View.VISIBLE);
                inputmanger.hideSoftInputFromWindow(searchKey.getWindowToken(), 0);
                refreshData();
            }
        });
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        searchKey.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down half of Enter is handled, so one press runs one search.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    String key = searchKey.getText().toString();
                    if (StringUtils.notEmpty(key)) {
                        searchClear.setVisibility(View.VISIBLE);
                        search_list.setVisibility(View.VISIBLE);
                        pullToRefreshListView.setVisibility(View.GONE);
                        searchContent(key);
                    } else {
                        searchClear.setVisibility(View.INVISIBLE);
                        search_list.setVisibility(View.GONE);
                        pullToRefreshListView.setVisibility(View.VISIBLE);
                    }
                    imm.hideSoftInputFromWindow(searchKey.getWindowToken(), 0);
                }
                // Returning false leaves the key event unconsumed, so the EditText still processes
                // it as usual.
                return false;
            }
        });
    }

    /**
     * Old results are dropped first. Non-empty keys are URL-encoded with Uri.encode into the path.
     * Only a "data" array is read, and search rows get no read status, unlike rows from
     * getNewsList.
     */
    private void searchContent(String key) {
        searchResult.clear();
        if (StringUtils.empty(key)) {
            return;
        }
        HttpManager.getJson(CommConstants.CHANNEL_PORTAL + "/api/jsonws/gt-platform-portlet.bussinessInfo-service" +
                "/searchBusinessInfo/typecode/" + getIntent().getStringExtra("type") + "/title/" + Uri.encode(key) + "/usercode/" +
                CommConstants.loginConfig.getmUserInfo().getId(), new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(String responseStr) throws JSONException {
                JSONObject response = new JSONObject(responseStr);
                JSONArray array;
                if (response.has("data")) {
                    array = response.optJSONArray("data");
                } else {
                    array = null;
                }
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject json = array.getJSONObject(i);
                        NewBean bean = new NewBean();
                        bean.setId(json.optString("id"));
                        bean.setTitle(json.optString("title"));
                        bean.setDate(json.optString("pushDate"));
                        bean.setUrl(json.optString("url"));
                        bean.setPublish_name(json.optString("username"));
                        searchResult.add(bean);
                    }
                }
                searchAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; a second unregister of the same receiver would
        // throw.
        unregisterReceiver(statusReceiver);
    }

    private void settype(int type) {
    }

    //定义一个内部类，继承自DefaultHandler，解析单点登录返回的token
    private class XMLContentHandler extends DefaultHandler {

        /**
         * Every external entity resolves to an empty source, so the parser never loads anything
         * outside the response text.
         */
        @Override
        public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
            // 不加载外部实体
            return new InputSource(new StringReader(""));
        }

        /**
         * Matches on the qualified name. Opening createSSOTokenReturn starts collecting the outer
         * body text, and opening token starts collecting the token text.
         */
        @Override
        public void startElement(String uri, String localName, String name,
                                 Attributes att) throws SAXException {
            if (name.equals("createSSOTokenReturn")) {
                body = new StringBuffer();
            } else if (name.equals("token")) {
                token = new StringBuffer();
            }
        }

        /**
         * Both stay null until their start tag is seen, so text before it is ignored. Once
         * created, a buffer keeps gathering all later character data, not only its own element's.
         */
        StringBuffer body, token;

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            super.characters(ch, start, length);
            if (body != null)
                body.append(ch, start, length);
            if (token != null)
                token.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String name)
                throws SAXException {
            super.endElement(uri, localName, name);
            // The createSSOTokenReturn text is itself an XML document, so it is parsed again with
            // a fresh handler. That inner pass meets the token element, whose endElement opens the
            // OA page.
            if (name.equals("createSSOTokenReturn")) {
                InputStream in = new ByteArrayInputStream(body.toString().getBytes());
                // 1.获取SAX解析器的工厂类实例
                SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
                SAXParser saxParser = null;
                try {
                    //2.获取SAX解析器
                    saxParser = saxParserFactory.newSAXParser();
                    //3.把要解析的内容放入到SAX解析器进行解析
                    saxParser.parse(in, new XMLContentHandler());
                    in.close();
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // A non-empty token and messageId open the OA portal with the user, ssotoken and MsgId
            // in the URL. Otherwise the list is re-enabled so another item can be tapped.
            if (name.equals("token")) {
                String realToken = token.toString();
                if (StringUtils.notEmpty(realToken) && StringUtils.notEmpty(messageId)) {
                    Intent intent = new Intent(DocOrCultureActivity.this, WebViewActivity.class);
                    intent.putExtra("title", "详情");
                    intent.putExtra("URL", CommConstants.URL_OA_PORTAL + "/wh/servlet/MainServer?cmd=login&doNothing=N&language=CN&"
                            + "source_sys=sso&login_dept_type=0&forward_comp=getRsfView&user=" +
                            CommConstants.loginConfig.getmUserInfo().getChange_user_name()
                            + "&ssotoken=" + realToken + "&MsgId=" + messageId + "&category=6");
                    intent.putExtra("viewFlag", false);
                    startActivity(intent);
                } else {
                    refreshableView.setEnabled(true);
                }
            }
        }
    }

}
