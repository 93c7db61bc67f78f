package com.briroza.platform.common.utils;

import com.alibaba.fastjson.JSON;
import com.briroza.platform.common.module.user.entities.UserInfo;

public class Json2ObjUtils {

    /**
     * Parses the user object of the login reply.
     */
    public static UserInfo getUserInfoFromJson(String json) {
        return JSON.parseObject(json, UserInfo.class);
    }
}
