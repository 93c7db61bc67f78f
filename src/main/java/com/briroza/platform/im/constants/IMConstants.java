package com.briroza.platform.im.constants;

import com.briroza.platform.im.module.group.entities.Group;

import java.util.HashMap;
import java.util.Map;

/**
 * Chat state shared by the im screens.
 */
public class IMConstants {

    /** The user's groups, by room id. */
    public static Map<String, Group> groupsMap = new HashMap<>();

    /** Member names of the backend admin (type 4) groups, keyed "roomId,userId". */
    public static Map<String, String> ansGroupMembers = new HashMap<>();
}
