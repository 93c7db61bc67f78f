/*
 * Robolectric tests that drive the app's web screens (the Cordova screen, the home screen's web
 * entries, the web fragment and WebViewActivity) against the test server reached through server.
 * Each test builds or launches a screen, then checks what its WebView loaded, which intents it
 * started and what the server recorded through WebCalls. Module-use logs reach the server only
 * after a screen is destroyed and not at once, so those tests tear the screen down and then wait
 * for the log to appear. callOnBridgeThread calls JavaScript bridge methods by reflection on a
 * thread of their own.
 */
package com.ixvenor.EOP.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.view.View;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import com.briroza.platform.common.application.BaseApplication;
import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.framework.utils.DialogUtils;
import com.chongbang.EOP.R;
import com.gun0912.tedpermission.TedPermission;
import com.ixvenor.EOP.AppTestBase;
import com.ixvenor.EOP.activity.MainActivity;
import com.ixvenor.EOP.fragment.WebFragment;
import com.ixvenor.EOP.module.workbench.activity.CordovaWebViewActivity;
import com.ixvenor.EOP.module.workbench.activity.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import standin.WebCalls;

public class WebScreensTest extends AppTestBase {

    @Before
    public void setUp() {
        // Every test here runs as u1001, and the download and module-log records below are
        // expected to carry that id.
        logInAs("u1001");
    }

    /** J21: headers and cookies reach the page, an attachment link is saved and opened, the module use is logged. */
    @Test
    public void cordovaScreenLoadsPageDownloadsAttachmentAndLogsModuleUse() throws Exception {
        String page = "http://" + server.base() + "/eop/web/notice.html";
        // Headers and cookies go in as JSON strings; the asserts below expect the lang header on
        // the page load and the sid cookie stored in CookieManager for the page URL.
        Intent start = new Intent(app, CordovaWebViewActivity.class).putExtra("URL", page)
                .putExtra("moduleId", "m7").putExtra("headers", "{\"lang\":\"cn\"}").putExtra("cookies", "{\"sid\":\"s42\"}");
        // setup() runs create, start and resume, so the page has been loaded before the asserts;
        // the controller is kept so the screen can be destroyed later to trigger the module log.
        ActivityController<CordovaWebViewActivity> controller = Robolectric.buildActivity(CordovaWebViewActivity.class, start).setup();
        CordovaWebViewActivity screen = controller.get();
        ShadowWebView web = shadowOf((WebView) screen.findViewById(R.id.webview));
        assertEquals(page, web.getLastLoadedUrl());
        assertEquals("cn", web.getLastAdditionalHttpHeaders().get("lang"));
        assertEquals("sid=s42", CookieManager.getInstance().getCookie(page));

        // Mounted storage where the SD paths live, and a text viewer.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The storage root is set to the parent of SD_CARD so that the app's SD paths fall inside
        // mounted storage.
        ShadowEnvironment.setExternalStorageDirectory(new File(CommConstants.SD_CARD).getParentFile().toPath());
        // Maps the txt extension to text/plain, the type the opened intent is expected to carry.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        // A resolvable viewer for ACTION_VIEW with text/plain, so the view intent for the saved
        // file has an activity to go to.
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "org.example.viewer";
        viewer.activityInfo.name = "Viewer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("file:///file.txt"), "text/plain"), viewer);

        String link = "http://" + server.base() + "/eop/web/attachment/meeting-notice.txt";
        // Acts as the page starting a download: link, empty user agent and content disposition,
        // the mime type, and a length of 0.
        web.getDownloadListener().onDownloadStart(link, "", "", "text/plain", 0);
        Intent opened = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("text/plain", opened.getType());
        // The file is expected under SD_DOWNLOAD, named after the last path segment of the link.
        File saved = new File(CommConstants.SD_DOWNLOAD + "meeting-notice.txt");
        assertEquals("Staff meeting on Friday at 15:00, room 301.", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // Each download request the server received is recorded; the first must carry the
        // logged-in user and the cookie passed in the extras.
        assertEquals("u1001", WebCalls.downloads(server).get(0).getString("userId"));
        assertEquals("sid=s42", WebCalls.downloads(server).get(0).getString("cookie"));

        // Destroying the screen is what sends the module log, and it arrives later, so the test
        // waits until the server has one.
        controller.pause().stop().destroy();
        waitUntil(() -> !WebCalls.moduleLogs(server).isEmpty());
        // The whole record is compared as a string, so the key order and action as the string "1"
        // must match exactly.
        assertEquals("{\"userId\":\"u1001\",\"moduleId\":\"m7\",\"action\":\"1\"}", WebCalls.moduleLogs(server).get(0).toJSONString());
    }

    /**
     * J21 from the home screen: 应用 opens the portal page, which Cordova's whitelist lets through
     * with the links on it, and closing the screen logs the module's use.
     */
    @Test
    public void homeWebModuleOpensPortalThroughWhitelistAndLogsUse() throws Exception {
        MainActivity main = launch(MainActivity.class, null);
        click(main, R.id.main_entry_web_module);
        // Robolectric only records the start intent from the click, so the Cordova screen is built
        // from that recorded intent.
        ActivityController<CordovaWebViewActivity> controller = Robolectric.buildActivity(CordovaWebViewActivity.class,
                startedActivity(CordovaWebViewActivity.class)).setup();
        WebView web = (WebView) controller.get().findViewById(R.id.webview);
        String page = shadowOf(web).getLastLoadedUrl();
        // The module entry loads the portal URL unchanged, with no language parameter.
        assertEquals(CommConstants.CHANNEL_PORTAL, page);
        // Fetches the portal page straight from the test server to collect the links on it.
        Response reply = new OkHttpClient().newCall(new Request.Builder().url(page).build()).execute();
        assertEquals(200, reply.code());
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(reply.body().string());
        List<String> urls = new ArrayList<>(Collections.singletonList(page));
        while (link.find()) {
            urls.add("http://" + server.base() + link.group(1));
        }
        // Makes sure the page had at least one link, so the loop checks more than the page itself.
        assertTrue(urls.size() > 1);
        for (String url : urls) {
            // A null from shouldInterceptRequest leaves the WebView to load the URL normally; the
            // url message names any link that fails.
            assertNull(url, shadowOf(web).getWebViewClient().shouldInterceptRequest(web, url));
        }

        controller.pause().stop().destroy();
        waitUntil(() -> !WebCalls.moduleLogs(server).isEmpty());
        // This entry logs its use under module id "apps".
        assertEquals("apps", WebCalls.moduleLogs(server).get(0).getString("moduleId"));
    }

    /** J22: 门户 shows the web tab with the portal in place of the home entries; back shows the entries again. */
    @Test
    public void homePortalShowsWebTabAndBackReturnsToEntries() throws Exception {
        // Set before launch so that the portal URL is built with the cn language code.
        BaseApplication.LOCALE = Locale.SIMPLIFIED_CHINESE;
        MainActivity main = launch(MainActivity.class, null);
        click(main, R.id.main_entry_portal);
        idle();
        WebView web = (WebView) main.findViewById(R.id.webview);
        View tab = main.findViewById(R.id.main_web_container);
        // Waits until the web container really has a visible area on screen, and not just until
        // the click has been handled.
        waitUntil(() -> tab.getGlobalVisibleRect(new Rect()));
        assertTrue(web.isShown());
        // The language is appended as "?&language=cn" after the portal URL.
        assertEquals(CommConstants.CHANNEL_PORTAL + "?&language=cn", shadowOf(web).getLastLoadedUrl());
        assertFalse(main.findViewById(R.id.main_entry_portal).isShown());

        // On the main screen, back leaves the web tab and shows the entries again instead of
        // closing the activity.
        main.onBackPressed();
        assertFalse(web.isShown());
        assertTrue(main.findViewById(R.id.main_entry_portal).isShown());
    }

    /**
     * J22: the language parameter is appended; links to the portal's server load in place, others open
     * in the browser; the JS bridge's dialog calls work from the bridge thread.
     */
    @Test
    public void webTabAppendsLanguageKeepsOtherSitesOutAndBridgeDialogsWorkOffMainThread() throws Exception {
        BaseApplication.LOCALE = Locale.SIMPLIFIED_CHINESE;
        String url = "http://" + server.base() + "/portal/news";
        WebFragment fragment = WebFragment.newInstance(url);
        FragmentActivity host = launch(FragmentActivity.class, null);
        // commitNow attaches the fragment at once, so getView() below is not null.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ShadowWebView web = shadowOf((WebView) fragment.getView().findViewById(R.id.webview));
        assertEquals(url + "?&language=cn", web.getLastLoadedUrl());
        WebView view = (WebView) fragment.getView().findViewById(R.id.webview);
        String doc = "http://" + server.base() + "/portal/doc/view?id=1";
        // A link on the portal's own server is handled (true) and loaded in this WebView, so it
        // becomes the last loaded URL.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, doc));
        assertEquals(doc, web.getLastLoadedUrl());
        // Another host is also handled, but not loaded: the last URL stays doc and the link goes
        // out as an intent with the URL as its data.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "https://www.example.org/"));
        assertEquals(doc, web.getLastLoadedUrl());
        assertEquals(Uri.parse("https://www.example.org/"), nextStartedActivity().getData());

        // eoopWebView is the name under which the fragment's JavaScript bridge is registered.
        Object bridge = web.getJavascriptInterface("eoopWebView");
        // idle() after each bridge call lets the main looper run queued work before the dialog
        // state is checked.
        callOnBridgeThread(bridge, "showProgressDialog", "提交中");
        idle();
        Dialog dialog = DialogUtils.getInstants().getLoadingDialog();
        assertTrue(dialog.isShowing());
        callOnBridgeThread(bridge, "dismissDialog");
        idle();
        assertFalse(dialog.isShowing());
    }

    /** J21: a page's file input gets its answer (none) when the camera/storage request is dismissed, so later inputs work. */
    @Test
    public void cordovaFileInputIsAnsweredWhenPermissionIsDenied() throws Exception {
        CordovaWebViewActivity screen = launch(CordovaWebViewActivity.class,
                new Intent(app, CordovaWebViewActivity.class).putExtra("URL", CommConstants.CHANNEL_PORTAL));
        WebView web = (WebView) screen.findViewById(R.id.webview);
        List<Uri[]> answers = new ArrayList<>();
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, null);
        // idle() lets the permission request fragment be added; the call below, with empty
        // permission and result arrays under request code 10, stands for the request being
        // dismissed.
        idle();
        ((TedPermission.PermissionFragment) screen.getFragmentManager().findFragmentByTag("TedPermission"))
                .onRequestPermissionsResult(10, new String[0], new int[0]);
        // The chooser callback must have been called once, with null for no files.
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }

    /** WebViewActivity with "oa" shows the given HTML under the given title. */
    @Test
    public void webViewActivityLoadsHtmlWhenOa() {
        String html = "<h2 align=\"center\">Notice</h2><p>Body</p>";
        Intent start = new Intent(app, WebViewActivity.class).putExtra("URL", html).putExtra("TITLE", "Notice").putExtra("oa", true);
        WebViewActivity screen = launch(WebViewActivity.class, start);
        ShadowWebView web = shadowOf((WebView) screen.findViewById(R.id.webview));
        // With oa set, the URL extra is loaded as HTML data through loadDataWithBaseURL instead of
        // loadUrl.
        assertEquals(html, web.getLastLoadDataWithBaseURL().data);
        assertEquals("text/html", web.getLastLoadDataWithBaseURL().mimeType);
        assertEquals("Notice", ((android.widget.TextView) screen.findViewById(R.id.common_top_title)).getText().toString());
    }

    /** Calls a @JavascriptInterface method the way the WebView does: on a thread of its own. */
    private static void callOnBridgeThread(final Object bridge, final String name, final Object... args) throws Exception {
        // A one-element array carries the failure out of the lambda, since a captured local must
        // be effectively final.
        final Exception[] failure = new Exception[1];
        Thread thread = new Thread(() -> {
            try {
                // Matches by name only, so each public method of that name, inherited ones
                // included, is invoked with the same arguments.
                for (Method m : bridge.getClass().getMethods()) {
                    if (m.getName().equals(name)) {
                        // Needed when the bridge is an instance of a non-public class, whose
                        // public methods reflection otherwise refuses to call.
                        m.setAccessible(true);
                        m.invoke(bridge, args);
                    }
                }
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        thread.start();
        // join waits for the call to finish; the failure is rethrown here because an exception on
        // the other thread would not fail the test.
        thread.join();
        if (failure[0] != null) {
            throw failure[0];
        }
    }
}
