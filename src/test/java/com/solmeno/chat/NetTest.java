/*
 * Checks Net's static helpers against TestServer on the base origin, with a session cookie set
 * before each test. postJson must return bodies even for error statuses. getToFile must follow
 * redirects, send the cookie only on the base origin, and fail on other schemes, error statuses
 * and oversized bodies. postMultipart must return a redirect's Location, or null when there is
 * none.
 */
package com.solmeno.chat;

import static org.junit.Assert.*;

import android.webkit.CookieManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Net's rules, under the app's native posts and downloads. */
@RunWith(RobolectricTestRunner.class)
public class NetTest {
    @Rule public TestServer server = new TestServer();
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Before
    public void session() {
        CookieManager.getInstance().setCookie(Net.BASE, "sid=n1");
    }

    @Test
    public void postJsonReturnsTheBodyOfErrorsToo() throws Exception {
        server.reply("/api/x", 500, null, "{\"error\":\"down\"}".getBytes());
        assertEquals("{\"error\":\"down\"}", Net.postJson("/api/x", "{}"));
        TestServer.Request r = server.take("/api/x");
        assertEquals("application/json", r.contentType);
        assertEquals("sid=n1", r.cookie);
    }

    @Test
    public void getToFileFollowsRedirectsWithTheCookieOnlyForTheBaseOrigin() throws Exception {
        // Resolving ../gfile/2 against /api/chat/file/1 gives /api/chat/gfile/2, the path the next
        // reply serves.
        server.reply("/api/chat/file/1", 302, "../gfile/2", new byte[0]);
        server.reply("/api/chat/gfile/2", 302, "https://app-host.example/cdn/2", new byte[0]);
        server.reply("/cdn/2", "data");
        File out = dir.newFile();
        assertTrue(Net.getToFile(Net.BASE + "/api/chat/file/1", out));
        assertEquals("data", Files.readString(out.toPath()));
        assertEquals("sid=n1", server.take("/api/chat/file/1").cookie);
        assertEquals("sid=n1", server.take("/api/chat/gfile/2").cookie);
        TestServer.Request cdn = server.take("/cdn/2");
        // The hop reached this same server under its own Host header, and without the cookie.
        assertEquals("app-host.example", cdn.host);
        assertNull(cdn.cookie);
    }

    @Test
    public void getToFileFailsOnOtherSchemesStatusesAndPast120MB() throws Exception {
        // A redirect to a file: URL must fail instead of being followed.
        server.reply("/a", 302, "file:///etc/passwd", new byte[0]);
        assertFalse(Net.getToFile(Net.BASE + "/a", dir.newFile()));
        // No reply is set for /missing, so the server answers 404.
        assertFalse(Net.getToFile(Net.BASE + "/missing", dir.newFile()));
        // One byte past the limit: 120 × 1024 × 1024 + 1 = 125,829,121 bytes.
        server.reply("/big", 200, null, new byte[120 * 1024 * 1024 + 1]);
        File big = dir.newFile();
        assertFalse(Net.getToFile(Net.BASE + "/big", big));
        // Whatever was written before the download gave up stays within the limit.
        assertTrue(big.length() <= 120 * 1024 * 1024);
    }

    @Test
    public void postMultipartGivesTheRedirectTargetOrNull() throws Exception {
        server.reply("/share", 303, "/chat?c=4", new byte[0]);
        // The 303's Location comes back as sent, not resolved against the base.
        assertEquals("/chat?c=4", Net.postMultipart("/share", "b1", "--b1--\r\n".getBytes()));
        TestServer.Request r = server.take("/share");
        assertEquals("multipart/form-data; boundary=b1", r.contentType);
        assertEquals("sid=n1", r.cookie);
        // This reply replaces the 303 for /share, and a plain 200 yields null.
        server.reply("/share", "ok");
        assertNull(Net.postMultipart("/share", "b1", "--b1--\r\n".getBytes()));
    }
}
