/*
 * Declares a factory that hands out the group manager and the zone manager.
 */
package com.briroza.platform.common.application;

import com.briroza.platform.common.api.IGroupManager;
import com.briroza.platform.common.api.IZoneManager;

/**
 * 提供以下管理类
 */

public interface IManagerFactory {

    IGroupManager getGroupManager();

    IZoneManager getZoneManager();
}
