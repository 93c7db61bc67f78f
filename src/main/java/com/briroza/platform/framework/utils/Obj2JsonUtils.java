package com.briroza.platform.framework.utils;

import com.alibaba.fastjson.JSON;

import java.util.Map;

public class Obj2JsonUtils {

    /**
     * The map as the text of one JSON object.
     */
    public static String map2json(Map<String, String> map) {
        return JSON.toJSONString(map);
    }
}
