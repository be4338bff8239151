/*
 * Feeds MobileStream scripted BotApiTest.Fake connections. Each Listener call is recorded as a
 * string in one queue, so a test asserts the order of the calls.
 */
package kr.velviro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;

/** MobileStream's event rules, through its package-private ConnectionSource. */
public class MobileStreamTest {
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    private final MobileStream.Listener listener = new MobileStream.Listener() {
        @Override public void snapshot(JSONObject snapshot) { heard.add("snapshot " + snapshot); }
        @Override public void sessionEnded() { heard.add("ended"); }
        @Override public void disconnected(String message) { heard.add(message); }
    };

    /**
     * Gives up after five seconds and returns null, so a missing event fails the comparison
     * instead of hanging.
     */
    private String next() throws InterruptedException { return heard.poll(5, TimeUnit.SECONDS); }

    @Test public void snapshotsAreDispatchedOnTheBlankLine() throws Exception {
        // The ping and the data-less snapshot are not dispatched; the second event's two data
        // lines form one JSON object.
        String events = "event: ping\ndata: {\"a\":0}\n\nevent: snapshot\ndata: {\"a\":\ndata: 1}\n\nevent: snapshot\n\nevent: session-ended\n\n";
        MobileStream stream = new MobileStream(() -> new BotApiTest.Fake(200, events), listener);
        stream.start();
        assertEquals("snapshot {\"a\":1}", next());
        assertEquals("ended", next());
        stream.destroy();
    }

    /**
     * A 403 ends the session after a single open, with no retry. A failed first open reports
     * reconnecting and is retried, and the end of the second body is reported too.
     */
    @Test public void droppedConnectionIsRetriedButRefusedSessionIsNot() throws Exception {
        AtomicInteger refusedOpens = new AtomicInteger(), opens = new AtomicInteger();
        MobileStream refused = new MobileStream(() -> { refusedOpens.incrementAndGet(); return new BotApiTest.Fake(403, ""); }, listener);
        MobileStream dropped = new MobileStream(() -> {
            if (opens.incrementAndGet() == 1) throw new IOException("reset");
            return new BotApiTest.Fake(200, "event: snapshot\ndata: {}\n\n");
        }, listener);
        refused.start();
        assertEquals("ended", next());
        dropped.start();
        assertEquals("실시간 재연결 중 · 상태 API로 확인합니다.", next());
        assertEquals("snapshot {}", next());
        assertEquals("실시간 연결이 종료됐습니다. 재연결 중", next());
        assertEquals(1, refusedOpens.get());
        refused.destroy();
        dropped.destroy();
        // After destroy, neither stream calls the listener again.
        assertNull(heard.poll(100, TimeUnit.MILLISECONDS));
    }
}
