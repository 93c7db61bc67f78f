package com.briroza.platform.common.constants;

/**
 * 定义多语言常量。
 */

public class ConstantLanguages {
    /**
     * 简体中文
     */
    public static final String SIMPLIFIED_CHINESE = "zh";

    /**
     * 英文
     */
    public static final String ENGLISH = "en";
}
