package com.briroza.platform.framework.view.tree;

/**
 * "ACTION" values for the organisation picker.
 */
public class BdoManage {

    /**
     * Picking the participants of a BDO activity.
     */
    public static final String BDO_ACTIVITY = "bdo_activity";
}
