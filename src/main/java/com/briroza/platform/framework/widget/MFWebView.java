package com.briroza.platform.framework.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * WebView with JavaScript and DOM storage turned on, since its users add JS bridges without
 * enabling them.
 */
public class MFWebView extends WebView {

    public MFWebView(Context context) {
        super(context);
        init();
    }

    public MFWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MFWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }
}
