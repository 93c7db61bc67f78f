/*
 * Shows organization-tree nodes as contact rows, each filled from the full UserInfo that UserDao
 * holds for the node's id. A row shows the avatar, where the logged-in user's saved avatar takes
 * precedence. It also shows the organization name and the display name, with each name chosen by
 * the app locale. A click hands the row to the application's UI controller to open either the
 * user's own profile or the send-message screen, and a long click starts a private chat unless the
 * row is the current user. getItem and getItemId return fixed values, so callers read nodes only
 * through the list they supplied.
 */
package com.briroza.platform.im.module.record.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briroza.platform.common.application.BaseApplication;
import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.common.module.organization.entities.OrganizationTree;
import com.briroza.platform.common.module.user.db.UserDao;
import com.briroza.platform.common.module.user.entities.UserInfo;
import com.briroza.platform.framework.helper.MFImageHelper;
import com.briroza.platform.framework.helper.MFSPHelper;
import com.briroza.platform.framework.utils.PicUtils;
import com.briroza.platform.framework.utils.StringUtils;
import com.briroza.platform.framework.view.tree.Node;
import com.briroza.platform.im.R;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;
import java.util.Locale;

@SuppressLint("ResourceAsColor")
public class ContactsAdapter extends BaseAdapter{

	/**
	 * Replaced through setUserInfos; the adapter does not notify the view itself, so the caller
	 * must trigger the refresh.
	 */
	private List <Node> userInfos;
	private LayoutInflater inflater;
	private Activity activity;
	private String title;


	public ContactsAdapter(List <Node> userInfos,Activity activity, String title){
		this.userInfos = userInfos;
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
		this.title = title;
	}

	public void setUserInfos(List<Node> userInfos) {
		this.userInfos = userInfos;
	}
	@Override
	public int getCount() {
		// A null or empty list shows no rows.
		if (this.userInfos == null || this.userInfos.size() == 0) {
			return 0;
		}
		return this.userInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	class ViewHolderChild{
		ImageView icon;
		TextView name;
		TextView subName;
		TextView content;
		RelativeLayout front;
		ImageView nofocus;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolderChild child;
	
		if(convertView == null || convertView.getTag(R.drawable.icon+position) == null){
			convertView = inflater.inflate(R.layout.im_item_user, null);
			child = new ViewHolderChild();
			
			child.icon = (ImageView)convertView.findViewById(R.id.im_item_icon);
			child.name = (TextView)convertView.findViewById(R.id.im_item_name);
			child.content = (TextView)convertView.findViewById(R.id.im_item_content);
			child.subName = (TextView) convertView.findViewById(R.id.im_item_sub_name);
			child.front = (RelativeLayout) convertView.findViewById(R.id.front);
			child.nofocus = (ImageView)convertView.findViewById(R.id.no_attention);
			convertView.setTag(R.id.icon+position, child);

		}else{
			child = (ViewHolderChild) convertView.getTag(R.id.icon+position);
		}

		try{
			// A null node, or a node whose id is missing from the local user table, returns the
			// row without filling it.
			final  Node userInfo = userInfos.get(position);
			if (userInfo == null)
				return convertView;
			UserDao dao = UserDao.getInstance(activity);
			
			UserInfo sender = dao.getUserInfoById(userInfo.getId());
			if (sender == null)
				return convertView;
			child.nofocus.setVisibility(View.GONE);
			int defaultIcon = R.drawable.avatar_male;
			if (activity.getString(R.string.boy).equals(sender.getGender())) {
				defaultIcon = R.drawable.avatar_male;
			} else if (activity.getString(R.string.girl).equals(sender.getGender())) {
				defaultIcon = R.drawable.avatar_female;
			}
			// The preferences hold the logged-in user's account name and saved avatar. When this
			// row's account name matches (ignoring case) and a saved avatar exists, that avatar
			// replaces the one stored for the user.
			String savedAvatar = MFSPHelper.getString("avatar");
    		String empAdname = MFSPHelper.getString("empAdname");
    		String url = "";
    		if (StringUtils.notEmpty(sender.getAvatar())) {
            	url = sender.getAvatar();
            } 
    		if (empAdname.equalsIgnoreCase(sender.getEmpAdname()) && StringUtils.notEmpty(savedAvatar)) {
    			url = savedAvatar;
    		}
    		final Bitmap bitmap = PicUtils.getRoundedCornerBitmap(activity, defaultIcon, 10.0f);
    		if(StringUtils.notEmpty(url)){
    			// Stored avatars may be relative paths, which get URL_DOWN prepended; values
    			// starting with "http" are used as they are.
    			if (!url.startsWith("http")) {
    				url = CommConstants.URL_DOWN + url;
    			}
				MFImageHelper.setImageView(url, child.icon, new SimpleImageLoadingListener(){
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						super.onLoadingFailed(imageUri, view, failReason);
						child.icon.setImageBitmap(bitmap);
					}
					
				});
    		} else {
    			child.icon.setImageBitmap(bitmap);
    		}
			child.content.setVisibility(View.VISIBLE);
			child.subName.setVisibility(View.GONE);
			dao = UserDao.getInstance(activity);
			OrganizationTree org = dao.getOrganizationByOrgId(sender.getOrgId());
			if(org != null){
				// In the English locale the multilingual organization name is preferred, with
				// objname as the fallback; other locales always use objname.
				if(BaseApplication.LOCALE.equals(Locale.ENGLISH)){
						if(StringUtils.notEmpty(org.getObjNameML())){
							child.content.setText(org.getObjNameML());
						}else{
							child.content.setText(org.getObjname());
						}
				}else{
						child.content.setText(org.getObjname());
				}
			}
			if(BaseApplication.LOCALE.equals(Locale.ENGLISH)){
				if (StringUtils.notEmpty(userInfo.getEmpName_en())) {
					child.name.setText(userInfo.getEmpName_en());
				} else {
					// The Chinese name is cut at the first dot, so "Abc.Def" shows as "Abc".
					child.name.setText(userInfo.getEmpCname().split("\\.")[0]);
				}
			}else{
				child.name.setText(userInfo.getEmpCname().split("\\.")[0]);
			}
			child.subName.setText(sender.getEmpAdname());

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.v("setOnClickListener", "click");

					// The node id is compared with the logged-in user's id. For the user
					// themselves the intent carries getUserId(); for anyone else the bundle
					// carries getId().
					if (userInfo.getId().equals(CommConstants.loginConfig.getmUserInfo().getId())) {
						//是自己
						Intent intent = new Intent();
						intent.putExtra("userId", userInfo.getUserId());
						((BaseApplication)activity.getApplication()).getUIController().onOwnHeadClickListener(activity, intent, 0);
					} else {
						Intent intent = new Intent();
						Bundle bd = new Bundle();
						bd.putSerializable("userId", userInfo.getId());
						intent.putExtras(bd);
						((BaseApplication)activity.getApplication()).getUIController().onSendMessageClickListener(activity, intent);
					}
				}
			});

			convertView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					final String empAdname = MFSPHelper.getString("empAdname");
					// The account name is matched ignoring case; returning true consumes the long
					// press either way, so no click follows it.
					if (userInfo.getEmpAdname().equalsIgnoreCase(empAdname)) {
						// no private chat with oneself
						return true;
					}
					Bundle bundle = new Bundle();
					bundle.putSerializable("userId", userInfo.getUserId());
					((BaseApplication)activity.getApplication()).getUIController().startPrivateChat(activity, bundle);
					return true;
				}

			});
		}catch(Exception e){
			e.printStackTrace();
		}
		return convertView;
	}

}
