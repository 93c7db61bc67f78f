package com.briroza.platform.im.base;

import com.briroza.platform.common.entities.MessageBean;

/**
 * 聊天消息点击监听类，主要向调用界面提供一些消息操作的回调
 */
public interface ChatClickListener {
	/**
	 * 头像点击事件
	 */
	public void onAvatarClickListener(MessageBean messageBean, int type);


}
