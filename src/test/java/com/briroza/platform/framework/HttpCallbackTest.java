/*
 * Runs the HTTP helpers against a real local server under Robolectric. Each test registers canned
 * replies with reply, starts a request whose callback records the outcome, and pumps the main
 * looper through waitFor until onAfter has run. It then checks what the callback got and which
 * requests the server logged. startServer points "ip" at the server so URLs the app builds itself
 * reach it too.
 */
package com.briroza.platform.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.briroza.platform.common.application.BaseApplication;
import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.framework.core.okhttp.OkHttpUtils;
import com.briroza.platform.framework.core.okhttp.callback.FileCallBack;
import com.briroza.platform.framework.core.okhttp.callback.StringCallback;
import com.briroza.platform.framework.helper.MFSPHelper;
import com.briroza.platform.framework.manager.HttpManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class HttpCallbackTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private String base;
    /** Requests the server saw, in order. */
    private final List<HttpExchange> requests = Collections.synchronizedList(new ArrayList<HttpExchange>());

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for base and "ip".
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        MFSPHelper.setString("ip", "127.0.0.1:" + server.getAddress().getPort());
        // Called after "ip" changes, as InputCodeActivity does, so the app's own paths such as the
        // logout call hit this server.
        CommConstants.initUrls();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Token is static and outlives the test, so it is cleared here.
        BaseApplication.Token = null;
    }

    @Test
    public void expiredTokenReplyGivesEmptyStringBroadcastsReloginAndLogsOut() throws Exception {
        MFSPHelper.setString("userId", "u1");
        reply("/x", 200, "{\"type\":\"0\",\"message\":\"expired\"}");
        reply("/eop/studio/logout", 200, "");
        Recorder cb = new Recorder();

        OkHttpUtils.get().url(base + "/x").build().execute(cb);
        // The logout request is a separate call, so the wait covers it as well as the callback.
        waitFor(() -> cb.done && find("/eop/studio/logout") != null);

        assertNull(cb.error);
        assertEquals("", cb.response);
        Application app = RuntimeEnvironment.getApplication();
        Intent relogin = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("simple.login.receive".equals(i.getAction())) {
                relogin = i;
            }
        }
        assertNotNull(relogin);
        assertEquals("expired", relogin.getStringExtra("body"));
        assertEquals("500", relogin.getStringExtra("type"));
        // The id saved at the start, u1, arrives as the only query parameter.
        assertEquals("userId=u1", find("/eop/studio/logout").getRequestURI().getRawQuery());
    }

    @Test
    public void non2xxReplyReachesOnErrorWithTheBodyAsMessage() throws Exception {
        reply("/x", 400, "{\"message\":\"bad\"}");
        Recorder cb = new Recorder();

        OkHttpUtils.get().url(base + "/x").build().execute(cb);
        waitFor(() -> cb.done);

        assertNull(cb.response);
        assertNotNull(cb.error);
        // The error message is the raw response body, not a field parsed from it.
        assertEquals("{\"message\":\"bad\"}", cb.error.getMessage());
    }

    @Test
    public void fileCallBackSavesUnderTheUrlNameThenCallsOnSuccess() throws Exception {
        reply("/files/report.txt", 200, "file body");
        final File dir = tmp.newFolder("down");
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        final AtomicBoolean done = new AtomicBoolean();

        // Even with an empty file name, the file is saved as report.txt, the last segment of the
        // URL, in the given folder.
        HttpManager.downloadFile(base + "/files/report.txt", new FileCallBack(dir.getPath(), "") {
            @Override
            public void onError(Call call, Exception e) {
                events.add("error " + e);
            }

            @Override
            public void onResponse(File file) {
                events.add("response " + file.getPath());
            }

            @Override
            public void onSuccess() {
                events.add("success");
            }

            @Override
            public void onAfter() {
                done.set(true);
            }
        });
        waitFor(done::get);

        File saved = new File(dir, "report.txt");
        // An exact list: onResponse with the saved path, then onSuccess, and no onError.
        assertEquals(Arrays.asList("response " + saved.getPath(), "success"), events);
        assertEquals("file body", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void withTokenRequestsSendTheTokenHeader() throws Exception {
        BaseApplication.Token = "tok-1";
        reply("/a", 200, "ok");
        reply("/b", 200, "ok");
        Recorder a = new Recorder();
        Recorder b = new Recorder();

        OkHttpUtils.getWithToken().url(base + "/a").build().execute(a);
        // Covers both ways of making a token request: the builder and the HttpManager helper.
        HttpManager.getJsonWithToken(base + "/b", b);
        waitFor(() -> a.done && b.done);

        assertEquals("tok-1", find("/a").getRequestHeaders().getFirst("token"));
        assertEquals("tok-1", find("/b").getRequestHeaders().getFirst("token"));
    }

    @Test
    public void nullUrlReachesOnError() throws Exception {
        Recorder cb = new Recorder();

        // A null URL must still end in onError and onAfter for the wait to finish.
        HttpManager.getJsonWithToken(null, cb);
        waitFor(() -> cb.done);

        assertNull(cb.response);
        assertNotNull(cb.error);
    }

    /** Serves body with the status at path, recording each request. */
    private void reply(String path, final int status, String body) {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        server.createContext(path, exchange -> {
            // Recorded before the response goes out, so the request is already in the list when
            // the client sees the reply.
            requests.add(exchange);
            // For this server, -1 means no body, while 0 would mean a chunked body of unknown
            // length; the empty logout reply needs -1.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private HttpExchange find(String path) {
        // Iterating a synchronized list needs its lock held by hand; only single calls such as add
        // lock on their own.
        synchronized (requests) {
            for (HttpExchange e : requests) {
                // Matches on the path only and ignores the query; the first request to that path
                // is returned.
                if (e.getRequestURI().getPath().equals(path)) {
                    return e;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Runs whatever has been posted to the main looper, where callbacks may be delivered,
            // before checking again.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    private static class Recorder extends StringCallback {
        volatile String response;
        /**
         * volatile because callbacks may run on a thread other than the test's, which reads these
         * fields.
         */
        volatile Exception error;
        volatile boolean done;

        @Override
        public void onError(Call call, Exception e) {
            error = e;
        }

        @Override
        public void onResponse(String response) {
            this.response = response;
        }

        @Override
        public void onAfter() {
            // The tests treat onAfter as the end of each call, so done is what waitFor watches
            // before response or error are read.
            done = true;
        }
    }
}
