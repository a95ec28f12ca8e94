/*
 * Runs BsmoRequestDownloader against a local JDK HttpServer. The server records each request's
 * method and body by path and answers every path with the same JSON, except "not json" for /bad
 * and status 500 for /500. The call helper registers an observer keyed by the full URL, starts one
 * request, and pumps the main looper until the result listener fires. Tests can then check the
 * parsed result and which calls post a notification named by their URL.
 */
package com.tallerex.bushimo.sdk.android.api;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BsmoRequestDownloaderTest {
    static final String JSON = "{\"item\":{\"a\":\"1\"},\"list\":[{\"p\":\"49\"},{\"p\":\"84\"}],\"ok\":true,\"t\":5}";
    /**
     * A concurrent map because the server's handler writes on its own thread while the test thread
     * reads.
     */
    final Map<String, String> got = new ConcurrentHashMap<>();
    final List<String> notified = new ArrayList<>();
    final BsmoRequestDownloader d = new BsmoRequestDownloader();
    final HashMap<String, String> params = new HashMap<>();
    HttpServer server;
    String base;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            got.put(p, ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), UTF_8));
            byte[] b = (p.equals("/bad") ? "not json" : JSON).getBytes(UTF_8);
            ex.sendResponseHeaders(p.equals("/500") ? 500 : 200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // Drops the URL observers that call registered under this test object, as the notification
        // center instance is shared.
        BsmoNotificationCenter.getSharedInstance().removeObserver(this);
        server.stop(0);
    }

    // Runs one call against base+path and waits for the listener's result.
    @SuppressWarnings({"rawtypes", "unchecked"})
    Object call(String path, BiConsumer<String, BsmoOnRequestResultListener> c) throws Exception {
        String url = base + path;
        BsmoNotificationCenter.getSharedInstance().addObserver(this, url, () -> notified.add(path));
        List<Object> res = new ArrayList<>();
        c.accept(url, res::add);
        // Polls up to 200 times at 20 ms, about 4 seconds, and idles the main looper each time so
        // a result posted there reaches the listener. Exactly one result must arrive.
        for (int i = 0; i < 200 && res.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, res.size());
        return res.get(0);
    }

    @Test
    public void sevenCallsHandOnParsedResultsAndNotify() throws Exception {
        assertEquals("{a=1}", call("/item", (u, l) -> d.startRequestResponseItem(u, params, "item", l)).toString());
        BsmoResponseListObject list = (BsmoResponseListObject) call("/list", (u, l) -> d.startRequestResponseList(u, params, "list", l));
        assertEquals("[{p=49}, {p=84}]", list.list.toString());
        assertEquals("[{\"p\":\"49\"},{\"p\":\"84\"}]", list.jsonString);
        assertEquals(true, call("/bool", (u, l) -> d.startRequestResponseBoolean(u, params, "ok", l)));
        assertEquals(JSON, call("/json", (u, l) -> d.startRequestResponseBodyJson(u, params, l)).toString());
        BsmoResponseMapAndEntrylistObject m = (BsmoResponseMapAndEntrylistObject) call("/map", (u, l) -> d.startRequestResponseMapAndEntrylist(u, params, "list", l));
        assertEquals("[{p=49}, {p=84}]", m.entrylist.list.toString());
        // The map holds each top-level key except the entrylist key, with every value as its JSON
        // text: item as an object string, ok as "true" and t as "5".
        assertEquals(Map.of("item", "{\"a\":\"1\"}", "ok", "true", "t", "5"), m.map);
        assertEquals(JSON, call("/nonote", (u, l) -> d.startRequestResponseBodyJsonNoNotification(u, params, l)).toString());
        File f = File.createTempFile("bsmo", ".json");
        assertEquals(f.getPath(), call("/file", (u, l) -> d.startRequestResponseFile(u, params, f.getPath(), l)));
        assertEquals(JSON, new String(Files.readAllBytes(f.toPath()), UTF_8));
        f.delete();
        // /nonote is absent because only the NoNotification variant posts no notification for its
        // URL.
        assertEquals("[/item, /list, /bool, /json, /map, /file]", notified.toString());
    }

    @Test
    public void failuresHandNullAndParamsArriveFormEncoded() throws Exception {
        // A space, an ampersand and a non-ASCII letter check form encoding in the POST body: a
        // space becomes +, & becomes %26, and ü becomes its UTF-8 bytes %C3%BC.
        params.put("q", "a b&\u00fc");
        assertNull(call("/500", (u, l) -> d.startRequestResponseBodyJson(u, params, l)));
        assertNull(call("/bad", (u, l) -> d.startRequestResponseBodyJson(u, params, l)));
        // A key missing from a 200 response also hands null to the listener.
        assertNull(call("/item", (u, l) -> d.startRequestResponseItem(u, params, "none", l)));
        assertEquals("POST q=a+b%26%C3%BC", got.get("/500"));
    }
}
