/*
 * Shows one web page under the shared top bar, set up entirely from intent extras read once in
 * onCreate. The bar title comes from "TITLE", then "title". Only when both are empty does it come
 * from the page's own title as that arrives. The back key and the bar's left button both go
 * through onBackPressed, which steps back through page history while viewFlag allows it.
 */
package com.ixvenor.EOP.module.workbench.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.chongbang.EOP.R;
import com.briroza.platform.framework.widget.MFWebView;
import com.ixvenor.EOP.base.BaseActivity;

/**
 * A plain web page with a top bar. Extras: "URL" (an address, or HTML when "oa" is true),
 * "TITLE" or "title" (else the page title), "needTitle" (default true), "viewFlag" (default
 * true: back goes back in the page first).
 */
public class WebViewActivity extends BaseActivity {

    private MFWebView webView;
    private TextView topTitle;
    private boolean viewFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        String url = getIntent().getStringExtra("URL");
        String title = getIntent().getStringExtra("TITLE");
        if (TextUtils.isEmpty(title)) {
            title = getIntent().getStringExtra("title");
        }
        // Copied to a final local so the anonymous WebChromeClient below can read it.
        final String fixedTitle = title;
        viewFlag = getIntent().getBooleanExtra("viewFlag", true);

        topTitle = (TextView) findViewById(R.id.common_top_title);
        // With no title extra, the bar shows the loading text until onReceivedTitle replaces it.
        topTitle.setText(TextUtils.isEmpty(fixedTitle) ? getString(R.string.loading) : fixedTitle);
        if (!getIntent().getBooleanExtra("needTitle", true)) {
            findViewById(R.id.common_top_layout).setVisibility(View.GONE);
        }
        findViewById(R.id.common_top_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        webView = (MFWebView) findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // A title passed in the intent always wins, and page titles are then ignored.
                if (TextUtils.isEmpty(fixedTitle)) {
                    topTitle.setText(title);
                }
            }
        });
        if (getIntent().getBooleanExtra("oa", false)) {
            // With "oa" set, the URL extra is the HTML itself; with a null base URL, relative
            // links in it have nothing to resolve against.
            webView.loadDataWithBaseURL(null, url, "text/html", "utf-8", null);
        } else {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // With viewFlag false, the screen closes at once even when the page has history.
        if (viewFlag && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
