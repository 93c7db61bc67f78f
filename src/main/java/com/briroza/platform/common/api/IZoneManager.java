package com.briroza.platform.common.api;

/**
 * 空间管理类
 */

public interface IZoneManager {
}
