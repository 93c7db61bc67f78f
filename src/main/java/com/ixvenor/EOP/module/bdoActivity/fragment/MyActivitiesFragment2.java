/*
 * Shows the current user's activities of one type, given through newInstance, in a paged list,
 * with a keyword search that swaps in a second paged list. getActivityList and searchData query
 * the same endpoint and pass a cursor, limitValues, built by joining the last item's orderValues
 * with commas. Each response is appended to an accumulating list and pushed to a lazily created
 * adapter. Tapping a row opens either the create/edit screen or the detail screen for a result,
 * and a RESULT_OK return for ACTIVITIES_REFRESH_CODE reloads the main list from its first page.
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
import com.ixvenor.EOP.module.bdoActivity.adapter.BDOActivitiesAdapter2;
import com.ixvenor.EOP.module.bdoActivity.model.BDOActivityMo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;

import org.json.JSONException;

/**
 * Class:  我创建的，我审核的，我参与的
 */

public class MyActivitiesFragment2 extends BaseFragment {
	
	/**
	 * Read in onCreate from the "ActivitiesType" argument, sent with every request and handed to
	 * both adapters; item clicks compare it against "create" and "draft".
	 */
	private String activitiesType; // 活动类型，如 create（我创建的）、draft（我的草稿）

	private XListView listView;
 	private BDOActivitiesAdapter2 adapter;//数据适配器

 	private LinearLayout searchBar;
	private EditText searchText;//查找
	private ImageView searchClear,ivEmpty;//清除搜索内容

	private XListView searchList;//搜索列表结果
	private BDOActivitiesAdapter2 searchAdapter;//数据适配器

	/**
	 * Last keyword submitted with Enter; the search list's refresh and load-more reuse it rather
	 * than re-reading the text box.
	 */
	private String content;
	/**
	 * Accumulates every search page, cleared on a new search or on a pull-refresh of the search
	 * list.
	 */
	private ArrayList<BDOActivityMo> tempList = new ArrayList<BDOActivityMo>();//搜索列表结果
	/**
	 * Accumulates every page of the main list; it is cleared on pull-refresh and replaced by a new
	 * list in refreshDate.
	 */
	private ArrayList<BDOActivityMo> bdoActivityMoList = new ArrayList<>();
	/**
	 * Cursor for the next page of the main list, rebuilt from scratch by each getActivityList
	 * call.
	 */
	private StringBuilder limitValue;
	/**
	 * Cursor for the next page of the search list, rebuilt by each searchData call.
	 */
	private StringBuilder searchLimitValue;
 	private InputMethodManager inputmanger;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The layout is kept in mRootView before delegating, and the superclass call supplies the
		// view that is returned.
		mRootView = inflater.inflate(R.layout.fragment_my_activities, null,false);
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		// Requires the argument bundle set by newInstance; a fragment built without it has no
		// bundle to read here.
		activitiesType = bundle.getString("ActivitiesType");
		inputmanger = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
 	}

	@Override
	protected void initViews() {
		//列表
		listView = (XListView) findViewById(R.id.activities_listView);

		//搜索
		searchBar = (LinearLayout) findViewById(R.id.search_bar);
		searchText = (EditText) findViewById(R.id.search_key);
		searchText.setHint(R.string.my_activity_search_hint);
		searchClear = (ImageView) findViewById(R.id.search_clear);
		ivEmpty = (ImageView) findViewById(R.id.iv_activity_empty);
		//清除搜索内容
		searchClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchText.setText("");
				searchClear.setVisibility(View.INVISIBLE);//关闭清除文本图标
				// Clearing also restores the main list, which keeps its loaded pages, so no
				// request is needed.
				inputmanger.hideSoftInputFromWindow(searchText.getWindowToken(), 0);	//隐藏键盘
				listView.setVisibility(View.VISIBLE);
				searchList.setVisibility(View.GONE);
				ivEmpty.setVisibility(View.GONE);
			}
		});

		//搜索结果列表
		searchList = (XListView) findViewById(R.id.search_list);
		//重写键盘监听
		searchText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Acting only on ACTION_DOWN keeps one Enter press, which also sends an ACTION_UP,
				// from starting two searches.
				if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
					content = searchText.getText().toString();
					if (StringUtils.notEmpty(content)) {
						searchClear.setVisibility(View.VISIBLE);
						searchList.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
						// A new keyword starts from an empty result list and re-enables paging,
						// which an earlier empty page may have switched off.
						tempList.clear();
						searchList.setPullLoadEnable(true);
						searchData("" ,""+content);
					}else{
						searchClear.setVisibility(View.INVISIBLE);
						searchList.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
					}

					inputmanger.hideSoftInputFromWindow(searchText.getWindowToken(), 0);	//隐藏键盘
				}
				// Returning false leaves the key event unconsumed, so the EditText still gets its
				// default handling.
				return false;
			}
		});

	}

	public static MyActivitiesFragment2 newInstance(String activitiesType){
		MyActivitiesFragment2 fragment = new MyActivitiesFragment2();
		Bundle bundle=new Bundle();
		bundle.putString("ActivitiesType",activitiesType);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected void initDatas() {
	 	// The first page is requested before the pull listeners are attached; its cursor is an
	 	// empty string.
	 	getActivityList("");
		 //我的活动列表加载
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				bdoActivityMoList.clear();
				listView.setPullLoadEnable(true);
				getActivityList("");
			}

			@Override
			public void onLoadMore() {
				// Sends the cursor taken from the last page's final item, so the server returns
				// the items after it.
				getActivityList(limitValue.toString());
			}
		});
		 //搜索列表
		searchList.setPullRefreshEnable(true);
		searchList.setPullLoadEnable(true);
		searchList.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				tempList.clear();
				searchList.setPullLoadEnable(true);
				searchData("" ,content);
			}

			@Override
			public void onLoadMore() {
				searchData(searchLimitValue.toString(),content);
			}
		});
	}

	@Override
	protected void resumeDatas() {
	}

	/**
	 * A new list object is used instead of clearing, so the adapter keeps the old one until the
	 * first page arrives and setAdapter hands it the new list.
	 */
	public void refreshDate(){
		bdoActivityMoList=new ArrayList<>();
		getActivityList("");
	}

 	private void setAdapter(ArrayList<BDOActivityMo> bdoActivityMos) {
 		// Responses can arrive after the fragment has left its activity, when getActivity would no
 		// longer give a usable context, so updates are dropped.
 		if (!isAdded() || isDetached()) {
			return;
		}
		if (adapter == null) {
			adapter = new BDOActivitiesAdapter2(getActivity(),activitiesType);
			adapter.setData(bdoActivityMos);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					BDOActivityMo mo = (BDOActivityMo) adapterView.getAdapter().getItem(position);
					Intent intent;
					// Own activities that are created, have expire "0" and a status other than
					// "R", and every draft open in the create/edit screen; all other cases open
					// the detail screen.
					if ((activitiesType.equals("create") && mo.getExpire().equals("0") && !mo.getStatus().equals("R")) || activitiesType.equals("draft")) {
						intent = new Intent(getActivity(), BDOCreateActivitiesActivity.class);
						intent.putExtra("ActivitiesType",activitiesType);
					} else {
						intent = new Intent(getActivity(), BDOActivitiesDetailActivity.class);
						intent.putExtra("ActivitiesType",activitiesType);
					}
					// The click position is one higher than the index into this adapter, so one is
					// subtracted before reading the item to send.
					intent.putExtra("bdoActivityMo", adapter.getItem(position-1));
					getActivity().startActivityForResult(intent, BDOActivitiesActivity.ACTIVITIES_REFRESH_CODE);
 				}
			});

		} else {
			adapter.setData(bdoActivityMos);
		}
	}

		private void setSearchAdapter(ArrayList<BDOActivityMo> bdoActivityMos) {
 		if (!isAdded() || isDetached()) {
			return;
		}
		if (searchAdapter == null) {
			searchAdapter = new BDOActivitiesAdapter2(getActivity(),activitiesType);
			searchAdapter.setData(bdoActivityMos);
			searchList.setAdapter(searchAdapter);
			searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					Intent intent;
					// Unlike the main list, search results go to the create screen only for
					// drafts, and that intent carries no ActivitiesType extra.
					if (activitiesType.equals("draft")) {
						intent = new Intent(getActivity(), BDOCreateActivitiesActivity.class);
					} else {
						intent = new Intent(getActivity(), BDOActivitiesDetailActivity.class);
						intent.putExtra("ActivitiesType",activitiesType);
					}
					intent.putExtra("bdoActivityMo", searchAdapter.getItem(position-1));
					getActivity().startActivityForResult(intent, BDOActivitiesActivity.ACTIVITIES_REFRESH_CODE);
				}
			});
		} else {
			searchAdapter.setData(bdoActivityMos);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result for ACTIVITIES_REFRESH_CODE reloads the list from its first page.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case BDOActivitiesActivity.ACTIVITIES_REFRESH_CODE:
					refreshDate();
					break;
			}
		}
	}
	/**
	 * 获得活动列表
	 */
	private void getActivityList(String limitValues) {
		// The cursor is reset before each request. It is filled from a non-empty page, or given back
		// when the request fails, so onLoadMore sends the last page's cursor.
		limitValue = new StringBuilder();
		// Uses GET without a search key; searchData sends the same userId, type and limitValues by
		// POST and adds searchKey.
		OkHttpUtils.getWithToken().url(CommConstants.URL_ACTIVITY_LIST)
				.addParams("userId",CommConstants.loginConfig.getmUserInfo().getId())//当前用户ID
				.addParams("type",activitiesType)	//类型
				.addParams("limitValues",limitValues)//排序结果
				.build().execute(new StringCallback() {
			@Override
			public void onError(Call call, Exception e) {
				e.printStackTrace();
				// Restoring the previous cursor lets the next load-more ask for the same page
				// again.
				limitValue.append(limitValues);
				listView.stopRefresh();
				listView.stopLoadMore();
				if (isAdded()) {
					ToastUtils.showToast(getActivity(), getString(R.string.net_error_tip));
				}
			}

			@Override
			public void onResponse(String response) throws JSONException {
				BaseModel baseModel = JSONObject.parseObject(response, BaseModel.class);
 				if (baseModel != null) {
					if (baseModel.isOk()) {
						List<BDOActivityMo> bdoActivityMos = JSONObject.parseArray(baseModel.getObjValue().toString(), BDOActivityMo.class);
						if (bdoActivityMos.size() > 0) {
							bdoActivityMoList.addAll(bdoActivityMos);
							// Only the final item of the page is used: with orderValues ["20",
							// "105"] the loop builds "20,105," and the delete drops the trailing
							// comma to give "20,105".
							BDOActivityMo bdo = bdoActivityMos.get(bdoActivityMos.size() - 1);
							for (String orderV : bdo.getOrderValues()) {
								limitValue.append(orderV);
								limitValue.append(",");
							}
							limitValue.delete(limitValue.length() - 1, limitValue.length());
							ivEmpty.setVisibility(View.GONE);
						}else{
							// An empty page means there is nothing further, so pull-to-load is
							// switched off until a refresh turns it back on.
							listView.setPullLoadEnable(false);
						}
						setAdapter(bdoActivityMoList);
						// An empty cursor marks a first-page request, which is the only case that
						// may show the empty image and update the refresh time; later pages only
						// end the load-more animation.
						if(TextUtils.isEmpty(limitValues)){
							if (bdoActivityMos.size() <= 0) {
								ivEmpty.setVisibility(View.VISIBLE);
							}
						// 首次拉数据
						listView.stopRefresh();
						listView.setRefreshTime(DateUtils.date2Str(new Date()));
						}else{
						// 更多
						listView.stopLoadMore();
						}
					} else {
						ToastUtils.showToast(getActivity(), baseModel.getValue());
						// A server-side failure is handled like a network error: the cursor is put
						// back and both animations stop.
						limitValue.append(limitValues);
						listView.stopRefresh();
						listView.stopLoadMore();
					}
				}
			}
		});

	}
	/**
	 * 搜索
	 */
	private void searchData(String limitValues,String searchKey) {
		// Reset at the start of each search request, so a failed request must restore it from
		// limitValues.
		searchLimitValue = new StringBuilder();
		OkHttpUtils.postWithToken().url(CommConstants.URL_ACTIVITY_LIST)
				.addParams("userId",CommConstants.loginConfig.getmUserInfo().getId())//当前用户ID
				.addParams("type",activitiesType)	//类型
				.addParams("limitValues",limitValues)//排序结果
				.addParams("searchKey",searchKey)
				.build().execute(new StringCallback() {
			@Override
			public void onError(Call call, Exception e) {
				e.printStackTrace();
				searchLimitValue.append(limitValues);
				searchList.stopRefresh();
				searchList.stopLoadMore();
				if (isAdded()) {
					ToastUtils.showToast(getActivity(), getString(R.string.net_error_tip));
				}
			}

			@Override
			public void onResponse(String response) throws JSONException {
				BaseModel baseModel = JSONObject.parseObject(response, BaseModel.class);
 				if (baseModel != null) {
					if (baseModel.isOk()) {
						List<BDOActivityMo> bdoActivityMos = JSONObject.parseArray(baseModel.getObjValue().toString(), BDOActivityMo.class);
						if (bdoActivityMos.size() > 0) {
							tempList.addAll(bdoActivityMos);
							// Same cursor scheme as the main list, built from the last item of
							// this search page.
							BDOActivityMo bdo = bdoActivityMos.get(bdoActivityMos.size() - 1);
							for (String orderV : bdo.getOrderValues()) {
								searchLimitValue.append(orderV);
								searchLimitValue.append(",");
							}
							searchLimitValue.delete(searchLimitValue.length() - 1, searchLimitValue.length());
							ivEmpty.setVisibility(View.GONE);
						}else{
							// No further search results, so pull-to-load stops until a new search
							// or refresh re-enables it.
							searchList.setPullLoadEnable(false);
						}
						// The whole accumulated tempList is passed each time, not only the new
						// page.
						setSearchAdapter(tempList);

						// First search page: an empty result shows the empty image over the search
						// list.
						if(TextUtils.isEmpty(limitValues)){
							if (bdoActivityMos.size() <= 0) {
								ivEmpty.setVisibility(View.VISIBLE);
							}
						// 首次拉数据
						searchList.stopRefresh();
						searchList.setRefreshTime(DateUtils.date2Str(new Date()));
						}else{
						// 更多
						searchList.stopLoadMore();
						}
					} else {
						ToastUtils.showToast(getActivity(), baseModel.getValue());
						// The search cursor goes back to the value sent, so a retry repeats this
						// page.
						searchLimitValue.append(limitValues);
						searchList.stopRefresh();
						searchList.stopLoadMore();
					}
				}
			}
		});

	}


}
