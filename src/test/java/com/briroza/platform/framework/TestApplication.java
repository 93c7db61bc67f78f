package com.briroza.platform.framework;

import com.briroza.platform.common.application.BaseApplication;
import com.briroza.platform.common.application.IUIController;

/**
 * The manifest names no Application yet; tests run with this one so BaseApplication.onCreate sets
 * up MFSPHelper and the static instance.
 */
public class TestApplication extends BaseApplication {

    @Override
    public IUIController getUIController() {
        return null;
    }
}
