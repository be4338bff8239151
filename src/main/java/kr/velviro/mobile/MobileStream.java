/*
 * Keeps one Server-Sent Events connection alive on a single worker thread and hands each snapshot
 * event to the listener as a JSONObject. A generation counter ties every connect task to the start
 * that scheduled it, so after stop the older task and its callbacks fall silent. A 401 or 403
 * status or a session-ended event calls sessionEnded and schedules nothing more; any other end or
 * error calls disconnected and retries with backoff. Listener callbacks run on the worker thread.
 */
package kr.velviro.mobile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/// Server-Sent Events만 사용하며, 연결 종료 후 지수적으로 재연결합니다.
public final class MobileStream {
    /// HttpURLConnection을 여는 동작입니다.
    interface ConnectionSource {
        HttpURLConnection open() throws Exception;
    }

    public interface Listener {
        void snapshot(JSONObject snapshot);
        void sessionEnded();
        void disconnected(String message);
    }

    private final ConnectionSource source;
    private final Listener listener;
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Incremented by both start and stop; a task whose captured value no longer matches must not
     * call the listener or reschedule.
     */
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * Volatile so stop, on another thread, can disconnect the live connection and unblock a
     * pending read.
     */
    private volatile HttpURLConnection connection;
    private volatile boolean running;
    /**
     * Guarded by this object's lock, shared by start, stop and the rescheduling block in connect.
     */
    private ScheduledFuture<?> retry;

    MobileStream(ConnectionSource source, Listener listener) {
        this.source = source;
        this.listener = listener;
    }

    public MobileStream(BotApi api, Listener listener) {
        this(api::openStream, listener);
    }

    public synchronized void start() {
        if (running) return;
        running = true;
        int current = generation.incrementAndGet();
        retry = worker.schedule(() -> connect(current, 0), 0, TimeUnit.SECONDS);
    }

    public synchronized void stop() {
        running = false;
        generation.incrementAndGet();
        if (retry != null) retry.cancel(true);
        HttpURLConnection open = connection;
        if (open != null) open.disconnect();
    }

    public void destroy() {
        stop();
        worker.shutdownNow();
    }

    private boolean current(int value) {
        return running && generation.get() == value;
    }

    private void connect(int expected, int attempts) {
        if (!current(expected)) return;
        int failures = attempts + 1;
        HttpURLConnection open = null;
        try {
            open = source.open();
            connection = open;
            // Rechecked because stop may have run while open was blocking and so missed this
            // connection.
            if (!current(expected)) return;
            int status = open.getResponseCode();
            // Returning skips the retry below; running stays true, so only stop followed by start
            // reconnects.
            if (status == 401 || status == 403) {
                if (current(expected)) listener.sessionEnded();
                return;
            }
            if (status != 200) throw new IOException("실시간 연결 HTTP " + status);
            // String.valueOf turns a missing content type into the text null, which fails this
            // check.
            if (!String.valueOf(open.getContentType()).startsWith("text/event-stream")) {
                throw new IOException("실시간 응답 형식 오류");
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    open.getInputStream(), StandardCharsets.UTF_8))) {
                String eventName = "";
                String data = "";
                String line;
                // Both limits count chars (UTF-16 units): one for a single line, one
                // for the joined data of one event.
                final int maximumEventChars = 256 * 1024;
                while (current(expected) && (line = reader.readLine()) != null) {
                    if (line.length() > maximumEventChars) {
                        throw new IOException("실시간 응답 크기 초과");
                    }
                    if (line.isEmpty()) {
                        // A blank line ends an event; session-ended returns without retry, and
                        // name and data reset after any other event.
                        if ("session-ended".equals(eventName)) {
                            if (current(expected)) listener.sessionEnded();
                            return;
                        }
                        if ("snapshot".equals(eventName) && !data.isEmpty() && current(expected)) {
                            listener.snapshot(new JSONObject(data));
                            // A delivered snapshot resets backoff, so the next retry waits 2
                            // seconds.
                            failures = 1;
                        }
                        eventName = "";
                        data = "";
                    } else if (line.startsWith("event:")) {
                        eventName = line.substring(6).trim();
                    } else if (line.startsWith("data:")) {
                        data += line.substring(5).trim();
                        if (data.length() > maximumEventChars) {
                            throw new IOException("실시간 응답 크기 초과");
                        }
                    }
                }
            }
            if (current(expected)) {
                listener.disconnected("실시간 연결이 종료됐습니다. 재연결 중");
            }
        } catch (Exception exception) {
            if (current(expected)) {
                listener.disconnected("실시간 재연결 중 · 상태 API로 확인합니다.");
            }
        } finally {
            if (open != null) open.disconnect();
            if (connection == open) connection = null;
        }
        synchronized (this) {
            if (!current(expected)) return;
            // failures counts consecutive attempts: 1 waits 2 seconds, 2 waits 4, 3 waits 8, and 4
            // or more wait 16.
            int delay = Math.min(30, 1 << Math.min(failures, 4));
            int nextFailures = failures;
            retry = worker.schedule(() -> connect(expected, nextFailures), delay, TimeUnit.SECONDS);
        }
    }
}
