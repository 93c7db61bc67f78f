/*
 * Robolectric tests for the workbench screens: the two news tabs, the document list and the
 * solar-term picture. Each test launches a screen through the AppTestBase helpers, waits until
 * data from the test server fills the list adapters, then checks list contents, started intents,
 * toasts, saved files and broadcasts. setUp logs in u1001 with the change user name alice, which
 * the single sign-on URL must carry. news and bean unwrap the adapters behind header-wrapped
 * ListViews, and loadMore taps the footer row to fetch the next page.
 */
package com.ixvenor.EOP.workbench;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.briroza.platform.common.constants.CommConstants;
import com.chongbang.EOP.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixvenor.EOP.AppTestBase;
import com.ixvenor.EOP.module.bdoActivity.activity.BDONewsActivity;
import com.ixvenor.EOP.module.bdoActivity.adapter.BDONewsAdapter;
import com.ixvenor.EOP.module.bdoActivity.model.BDONews;
import com.ixvenor.EOP.module.workbench.activity.DocOrCultureActivity;
import com.ixvenor.EOP.module.workbench.activity.SolarTermsActivity;
import com.ixvenor.EOP.module.workbench.activity.WebViewActivity;
import com.ixvenor.EOP.module.workbench.adapter.NormalNewsAdapter;
import com.ixvenor.EOP.module.workbench.model.NewBean;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

public class WorkbenchScreensTest extends AppTestBase {

    @Before
    public void setUp() {
        // alice is the user name the single sign-on URL is expected to carry.
        logInAs("u1001").setChange_user_name("alice");
    }

    /** J9: the first tab loads, pages on with the last item as cursor until empty; another tab loads; a tap opens the HTML. */
    @Test
    public void newsTabsPageWithCursorAndOpenDetailAsHtml() throws Exception {
        BDONewsActivity screen = launch(BDONewsActivity.class,
                new Intent(app, BDONewsActivity.class).putExtra("moduleId", "m1"));
        final ListView tab1 = (ListView) screen.findViewById(R.id.news_listView);
        // The adapter is set only once the first page has arrived, so both conditions are waited
        // for; the first page holds 3 items.
        waitUntil(() -> tab1.getAdapter() != null && news(tab1).getCount() == 3);
        assertEquals("年度安全生产通知", ((BDONews) news(tab1).getItem(0)).getDocsubject());

        // The second page adds one item (3 to 4); the third is empty, so the screen shows a toast
        // and the count stays at 4.
        loadMore(tab1);
        waitUntil(() -> news(tab1).getCount() == 4);
        assertEquals("食堂菜单调整", ((BDONews) news(tab1).getItem(3)).getDocsubject());
        loadMore(tab1);
        waitUntil(() -> "没有数据了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(4, news(tab1).getCount());

        // Each tab has its own ListView; switching shows the second one and hides the first.
        click(screen, R.id.radio_new2);
        final ListView tab2 = (ListView) screen.findViewById(R.id.news_listView2);
        waitUntil(() -> tab2.getAdapter() != null && news(tab2).getCount() == 1);
        assertEquals(View.VISIBLE, tab2.getVisibility());
        assertEquals(View.GONE, tab1.getVisibility());

        // Position 0 is the list header, so position 1 is the only news item in this tab.
        tab2.performItemClick(null, 1, 0);
        Intent opened = nextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        // The detail goes out as HTML in the URL extra, built from the subject in a centred h2 and
        // the body in a p, with oa set.
        assertEquals("<h2 align=\"center\">公司荣获行业创新奖</h2><p>感谢全体员工的努力。</p>", opened.getStringExtra("URL"));
        assertEquals("公司荣获行业创新奖", opened.getStringExtra("TITLE"));
        assertTrue(opened.getBooleanExtra("oa", false));
    }

    /** J10: the list loads (slip 4), mark all read refreshes it, an OA item signs on and opens the portal page (slip 5). */
    @Test
    public void documentsLoadMarkAllReadAndOpenOaMessageBySingleSignOn() throws Exception {
        DocOrCultureActivity screen = launch(DocOrCultureActivity.class,
                new Intent(app, DocOrCultureActivity.class).putExtra("type", "gongwen"));
        final ListView list = ((PullToRefreshListView) screen.findViewById(R.id.pull_refresh_listview)).getRefreshableView();
        // The refreshable list wraps the adapter in a HeaderViewListAdapter, so the wrapped one is
        // taken out to read items.
        final NormalNewsAdapter docs = (NormalNewsAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        waitUntil(() -> docs.getCount() == 3);
        assertEquals("8m01", bean(docs, 0).getId());
        // Before marking, item 0 has status true and items 1 and 2 false.
        assertTrue(bean(docs, 0).isStatus());
        assertFalse(bean(docs, 1).isStatus());

        click(screen, R.id.tv_common_top_right);
        // The top-right button opens a popup, and its fourth entry marks all as read; the list is
        // then reloaded with every status true.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.pop_linearlayout_4).performClick();
        waitUntil(() -> docs.getCount() == 3 && bean(docs, 1).isStatus() && bean(docs, 2).isStatus());

        // Position 1 is the first document after the header row.
        list.performItemClick(null, 1, 0);
        Intent opened = nextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        String url = opened.getStringExtra("URL");
        assertTrue(url, url.startsWith(CommConstants.URL_OA_PORTAL + "/wh/servlet/MainServer?cmd=login"));
        // The ssotoken value is not checked, only that the user and message parameters surround
        // it.
        assertTrue(url, url.contains("&user=alice&ssotoken=") && url.endsWith("&MsgId=m01&category=6"));
        // The sign-on URL is fetched to check that the test server serves the expected page for
        // it.
        try (InputStream in = new URL(url).openStream()) {
            // The \A delimiter makes the Scanner return the whole stream as a single token.
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("待阅：采购合同审批"));
        }
    }

    /** J11: the picture is saved under DCIM/Camera, scanned into the gallery, and a toast confirms it. */
    @Test
    public void solarTermPictureIsSaved() throws Exception {
        String imgUrl = CommConstants.URL_DOWN + "solar_terms.png";
        SolarTermsActivity screen = launch(SolarTermsActivity.class, new Intent(app, SolarTermsActivity.class)
                .putExtra("imgUrl", imgUrl).putExtra("TITLE", "清明"));
        click(screen, R.id.ll_save);
        waitUntil(() -> "图片已保存在相册中".equals(ShadowToast.getTextOfLatestToast()));
        // The picture is expected under external storage at DCIM/Camera, keeping the file name
        // from imgUrl.
        File saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/solar_terms.png");
        assertArrayEquals(server.state().file("solar_terms.png"), Files.readAllBytes(saved.toPath()));
        // The last broadcast sent must be the media-scan request for the saved file.
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
    }

    /**
     * The ListView's adapter wraps the news adapter in a HeaderViewListAdapter.
     */
    private static BDONewsAdapter news(ListView list) {
        return (BDONewsAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static NewBean bean(NormalNewsAdapter docs, int position) {
        return (NewBean) docs.getItem(position);
    }

    /** Taps the XListView footer ("load more"). */
    private static void loadMore(ListView list) {
        // The last adapter position is the footer row; clicking its view is what asks for the next
        // page.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
    }
}
