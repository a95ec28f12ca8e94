/*
 * Fires observers of the shared notification center under Robolectric, where the test thread runs
 * the main looper. Runnable and Handler observers are triggered by key, delayed and cross-thread
 * posts wait in the main queue, and observers can be removed. Each observer appends to log, which
 * records call order and thread.
 */
package com.tallerex.bushimo.sdk.android.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BsmoNotificationCenterTest {
    final BsmoNotificationCenter nc = BsmoNotificationCenter.getSharedInstance();
    final List<String> log = new ArrayList<>();

    Runnable r(String name) {
        return () -> log.add(name + (Looper.myLooper() == Looper.getMainLooper() ? "@ui" : ""));
    }

    @Test
    public void observersGetNowDelayedAndUiThreadPosts() throws Exception {
        nc.addObserver(this, "nc.run", r("run"));
        nc.addObserver(this, "nc.msg", new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message m) { log.add(m.what + ":" + m.obj); }
        });
        nc.postNotification("nc.run");
        nc.postNotification("nc.msg", "p");
        shadowOf(Looper.getMainLooper()).idle();
        // A Handler observer gets a Message whose what is 1 and whose obj is the posted payload,
        // hence "1:p".
        assertEquals("[run@ui, 1:p]", log.toString());

        log.clear();
        nc.postNotificationDelay("nc.msg", "d", 500);
        // Idling 499 ms of the paused looper clock leaves the 500 ms post queued, and one more
        // millisecond reaches its due time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals("[]", log.toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("[1:d]", log.toString());

        log.clear();
        Thread t = new Thread(() -> nc.postNotificationOnUIThread("nc.run", null));
        t.start();
        t.join();
        // Posted from another thread, the Runnable waits in the main queue, so the log is still
        // empty after join and fills only once the looper is idled.
        assertEquals("[]", log.toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[run@ui]", log.toString());
    }

    @Test
    public void removeObserverStopsOnlyWhatItNames() {
        Object a = new Object(), b = new Object();
        nc.addObserver(a, "nc.k1", r("a1"));
        nc.addObserver(a, "nc.k2", r("a2"));
        nc.addObserver(b, "nc.k1", r("b1"));
        nc.addObserver(b, "nc.k2", r("b2"));
        nc.removeObserver(a, "nc.k1");
        nc.removeObserver(a, "nc.none");
        // No idle is needed here, because observers run at once on the calling main thread in
        // registration order. A key with no observers does nothing.
        nc.postNotification("nc.k1");
        nc.postNotification("nc.k2");
        nc.postNotification("nc.none");
        assertEquals("[b1@ui, a2@ui, b2@ui]", log.toString());

        log.clear();
        nc.removeObserver(b);
        nc.postNotification("nc.k1");
        nc.postNotification("nc.k2");
        assertEquals("[a2@ui]", log.toString());

        log.clear();
        Object c = new Object();
        nc.addObserver(c, "nc.k3", () -> { log.add("c"); nc.removeObserver(c); nc.addObserver(b, "nc.k3", r("d")); });
        nc.addObserver(b, "nc.k3", r("b3"));
        nc.postNotification("nc.k3");
        nc.postNotification("nc.k3");
        // In the first post c removes itself and adds d, yet b3 still runs and d does not. Changes
        // made during a dispatch take effect from the next post.
        assertEquals("[c, b3@ui, b3@ui, d@ui]", log.toString());
    }
}
