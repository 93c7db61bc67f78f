/*
 * Shows a server page in a web view under a native title bar and lets the page call back into the
 * app. onCreate reads the URL from the arguments set by newInstance and adds a language parameter.
 * initViews finds the bar views, then initDatas configures the web view and loads the page. Script
 * calls reach WebViewFuncion through the name eoopWebView, where they open detail pages, external
 * links and the loading dialog.
 */
package com.ixvenor.EOP.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chongbang.EOP.R;
import com.briroza.platform.common.application.BaseApplication;
import com.briroza.platform.framework.helper.MFSPHelper;
import com.briroza.platform.framework.widget.MFWebView;
import com.ixvenor.EOP.base.BaseFragment;
import com.ixvenor.EOP.module.workbench.activity.WebViewActivity;

import java.net.URL;
import java.util.Locale;

/** 支持js调用的web **/
public class WebFragment extends BaseFragment {
    ImageView back;
    ImageView topRight;
    TextView tvTitle;
    private MFWebView mWebView;
    private String url;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // mRootView is set before the superclass call, whose result is returned as the fragment's
        // view.
        mRootView = inflater.inflate(R.layout.fragment_web_view, null, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // Expects arguments from newInstance; a fragment built without them has null arguments and
        // fails here.
        url = arguments.getString("URL");

        String lan = "";
        // Only the language part is compared, and Locale.SIMPLIFIED_CHINESE has the language "zh",
        // so any Chinese locale gives cn and all others give en.
        if(BaseApplication.LOCALE.getLanguage().equals(Locale.SIMPLIFIED_CHINESE.getLanguage())){
            lan = "cn";
        }else {
            lan = "en";
        }
        if(url.contains("?")){
            url = url+"&"+"language"+"="+lan;
        }else {
            url = url+"?"+"&"+"language"+"="+lan;
        }

    }

    public static WebFragment newInstance(String url) {
        WebFragment myFragment = new WebFragment();

        Bundle args = new Bundle();
        args.putString("URL", url);

        myFragment.setArguments(args);

        return myFragment;
    }
    @Override
    protected void initViews() {
        // Same skin rule as the activities: non-default skins recolor the top bar with TOP_COLOR
        // when the layout has one.
        if (!"defaultStyle".equals(MFSPHelper.getString("skinType"))) {
            RelativeLayout topRl = (RelativeLayout) findViewById(R.id.common_top_layout);
            if(topRl != null){
                topRl.setBackgroundColor(Color.parseColor(BaseApplication.TOP_COLOR));
            }
        }
        mWebView = (MFWebView) findViewById(R.id.webview);
        back = (ImageView) findViewById(R.id.common_top_left);
        tvTitle = (TextView) findViewById(R.id.common_top_title);
        topRight = (ImageView) findViewById(R.id.common_top_right);
        // Both side icons are hidden, so the bar shows only the page title.
        topRight.setVisibility(View.GONE);
        back.setVisibility(View.GONE);
    }

    @Override
    protected void initDatas() {
        WebSettings webSettings = mWebView.getSettings();
        // Geolocation data is kept in the app's private directory returned by getDir("database").
        String appCachePath = getActivity().getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        webSettings.setGeolocationDatabasePath(appCachePath);
        webSettings.setGeolocationEnabled(true);
        // Registered before the first loadUrl, so pages can reach WebViewFuncion as
        // window.eoopWebView from the start.
        mWebView.addJavascriptInterface(new WebViewFuncion(), "eoopWebView");
        // Passing true also removes disk-cached files, so the page is fetched afresh each time the
        // data is set up.
        mWebView.clearCache(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the portal's own server is loaded here, where the page gets eoopWebView;
                // other links open in the browser.
                Uri link = Uri.parse(url), portal = Uri.parse(WebFragment.this.url);
                if (TextUtils.equals(link.getScheme(), portal.getScheme()) && TextUtils.equals(link.getAuthority(), portal.getAuthority())) {
                    view.loadUrl(url);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, link));
                    } catch (ActivityNotFoundException e) {
                        // Thrown when no app can handle the link; it is only printed.
                        e.printStackTrace();
                    }
                }
                // Returning true in both branches means the view never follows a link on its own;
                // same-server links are loaded explicitly above.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                try{
                    // On a load error the view is stopped and blanked, so no partly loaded content
                    // stays on screen.
                    view.stopLoading();
                    view.clearView();
                }
                catch (Exception e){
                    e.printStackTrace();
                }

            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling refuses the load, so pages with certificate errors never show.
                handler.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }
        });
        WebChromeClient wvcc = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                try {
                    // The page's title replaces the bar title each time one is received.
                    tvTitle.setText(title);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        mWebView.setWebChromeClient(wvcc);
        mWebView.loadUrl(url);
    }

    @Override
    protected void resumeDatas() {
    }


    /**
     * Methods marked JavascriptInterface are called on a WebView background thread, so those that
     * touch views or dialogs post their work with runOnUiThread.
     */
    private class WebViewFuncion {
        @JavascriptInterface
        public void openDetail(final String url) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String detailUrl = "";
                    if (url.startsWith("http")) {
                        detailUrl = url;
                    } else {
                        try {
                            URL web = new URL(mWebView.getUrl());
                            if (web.getPort() > 0) {
                                detailUrl = web.getProtocol() + "://" + web.getHost() + ":" + web.getPort() + url;
                            } else {
                                detailUrl = web.getProtocol() + "://" + web.getHost() + url;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                    }

                    // If the current URL cannot be parsed, detailUrl stays empty and
                    // WebViewActivity is still started with it.
                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.putExtra("URL", detailUrl);
                    startActivity(intent);

                }
            });

        }

        @JavascriptInterface
        public void openURL(String url){
            Intent it = new Intent();
            it.setAction(Intent.ACTION_VIEW);
            it.setData(Uri.parse(url));
            startActivity(it);
        }

        @JavascriptInterface
        public void showProgressDialog(final String msg) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null or empty message falls back to the loading string.
                    if(TextUtils.isEmpty(msg)){
                        progressDialogUtil.showLoadingDialog(getActivity(), getString(R.string.loading), false);
                    }else {
                        progressDialogUtil.showLoadingDialog(getActivity(), msg, false);
                    }
                }
            });


        }

        @JavascriptInterface
        public void dismissDialog() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Dismisses whatever loading dialog progressDialogUtil currently shows.
                    progressDialogUtil.dismiss();
                }
            });
        }
    }

}
