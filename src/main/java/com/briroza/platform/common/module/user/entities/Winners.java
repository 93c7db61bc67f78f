/*
 * Sign-up row with getters only; Gson fills the private fields by reflection in
 * arrayWinnersFromData.
 */
package com.briroza.platform.common.module.user.entities;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * One user signed up for an activity.
 */
public class Winners {

    private String userName;
    private String loginName;
    private String mobile;
    private String officeName;

    /**
     * Parses a JSON array of sign-up rows.
     */
    public static List<Winners> arrayWinnersFromData(String json) {
        // The anonymous TypeToken keeps the generic List<Winners> type, so Gson builds Winners
        // objects; null or empty input gives null.
        return new Gson().fromJson(json, new TypeToken<List<Winners>>() {
        }.getType());
    }

    public String getUserName() {
        return userName;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getMobile() {
        return mobile;
    }

    public String getOfficeName() {
        return officeName;
    }
}
