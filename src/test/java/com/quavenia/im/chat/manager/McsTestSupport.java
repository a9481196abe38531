/*
 * Starts a local McsServer from a copy of its JSON settings, which a test may edit first, and
 * points the SDK at the server's REST port through the jx_setting shared preferences. It then
 * initialises the SDK and registers listeners that turn each queue, status and end callback, and
 * each event notifier, into an entry on one blocking queue. Tests drive the agent side with server
 * text commands and wait on that queue with await, which idles the Robolectric main looper between
 * polls. Construct it before login, log in before openSession, and call close at the end to log
 * out, unregister the listeners and stop the server.
 */
package com.quavenia.im.chat.manager;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.quavenia.im.callback.JXEventListner;
import com.quavenia.im.callback.JXUserSelfQueueListener;
import com.quavenia.jivesoftware.smack.tcp.XMPPTCPConnection;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ConcurrentModificationException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import mcsserver.McsServer;

/** The stand-in server, the SDK pointed at it through jx_setting, and what its listeners report. */
public class McsTestSupport {
    public final McsServer server;
    /**
     * A single inbox shared by all listeners. It holds strings from the queue listener and from
     * chat-state listeners that tests add, event notifiers from the event listener, and exceptions
     * that tests add. await removes and discards every entry that does not match, so a report that
     * was skipped can no longer be awaited.
     */
    final BlockingQueue<Object> reports = new LinkedBlockingQueue<>();
    final JXMcsUserManager mcs = JXMcsUserManager.getInstance();

    final JXUserSelfQueueListener queueListener = new JXUserSelfQueueListener() {
        public void onUserSelfStatus(String skillsId, int status, String extra) {
            // await compares these strings exactly, so a test must wait for "status <status>
            // <skillsId> <extra>" in precisely this format.
            reports.add("status " + status + " " + skillsId + " " + extra);
        }

        public void onEnded(String skillsId, int code) {
            reports.add("ended " + skillsId + " " + code);
        }

        public void onUserSelfQueueUpdate(String skillsId, int position, String queueName) {
            reports.add("queue " + skillsId + " " + position + " " + queueName);
        }
    };
    /**
     * Notifiers are queued as objects and matched later by their type and event.
     */
    final JXEventListner eventListener = reports::add;

    /** Changes to the server's settings, applied to a copy of stubs/mcs-server.json. */
    interface Settings {
        void change(JSONObject settings) throws Exception;
    }

    /**
     * The settings lambda edits the parsed JSON before the server is started from it.
     */
    McsTestSupport(Settings settings) throws Exception {
        JSONObject json;
        try (InputStream in = McsServer.class.getResourceAsStream("/mcs-server.json")) {
            json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        settings.change(json);
        server = new McsServer(new ByteArrayInputStream(json.toString().getBytes(StandardCharsets.UTF_8))).start(0, 0);
        Application app = RuntimeEnvironment.getApplication();
        // commit writes the settings synchronously, so protocol, host and port are already stored
        // when init runs on the next line.
        app.getSharedPreferences("jx_setting", 0).edit().putString("protocol", "http")
                .putString("host", server.host()).putString("port", String.valueOf(server.restPort())).commit();
        JXImManager.getInstance().init(app, "obsarix#dsapp");
        JXImManager.McsUser.getInstance().addUserSelfQueueListeners(queueListener);
        JXImManager.Message.getInstance().registerEventListener(eventListener);
    }

    public McsTestSupport() throws Exception {
        this(s -> { });
    }

    public void login(String username) throws Exception {
        JXImManager.Login.getInstance().login(username);
        mcs.getCustomerServices("obsarix");
    }

    /** Requests presale; alice takes it; the visitor is invited and alice joins. */
    public void openSession() throws Exception {
        // Each await discards the reports before the one it names, so these three reports have to
        // be awaited in this order.
        mcs.requestCustomerService("presale");
        await("queue presale 1 售前咨询");
        server.command("take");
        await("status 2 presale 售前咨询");
        await("status 4 presale 客服小美");
    }

    /** The next report for which the test holds, idling the main looper (events are posted there). */
    @SuppressWarnings("unchecked")
    public <T> T await(Class<T> type, Predicate<T> test) throws InterruptedException {
        // The deadline is 15 seconds. Each pass idles the main looper and then waits up to 20 ms,
        // so a report posted through the looper is picked up on the next poll.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Object report = reports.poll(20, TimeUnit.MILLISECONDS);
            // A null from a timed-out poll fails isInstance and is skipped, just like a report
            // that does not match.
            if (type.isInstance(report) && test.test((T) report)) {
                return (T) report;
            }
        }
        throw new AssertionError("not reported in time");
    }

    public String await(String report) throws InterruptedException {
        return await(String.class, report::equals);
    }

    public JXEventNotifier await(JXEventNotifier.Event event) throws InterruptedException {
        return await(JXEventNotifier.class, e -> e.getEvent() == event);
    }

    /** Waits until the agents' log (what they received) shows the text. */
    void awaitLog(String part) throws Exception {
        // The output of each log command is appended, and the whole accumulated text is searched
        // each pass until the 5-second deadline.
        StringBuilder log = new StringBuilder();
        long end = System.currentTimeMillis() + 5000;
        while (log.indexOf(part) < 0) {
            if (System.currentTimeMillis() > end) throw new AssertionError(part + " not in " + log);
            log.append(server.command("log"));
            Thread.sleep(20);
        }
    }

    /** A field of the agent's end of the call (state, offer, candidates, room). */
    public String agentCall(String field) {
        while (true) {
            try {
                // Reads a private field of the server's calls object by reflection. The loop
                // repeats only when turning the field into a string collides with the server
                // thread changing it.
                Field callsField = McsServer.class.getDeclaredField("calls");
                callsField.setAccessible(true);
                Object calls = callsField.get(server);
                Field f = calls.getClass().getDeclaredField(field);
                f.setAccessible(true);
                return String.valueOf(f.get(calls));
            } catch (ConcurrentModificationException e) {
                // the server thread added a candidate meanwhile
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Idles the main looper until the condition holds. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // Same 15-second deadline as await; the condition is checked before each idle, so a
        // condition that already holds returns at once.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not in time");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static XMPPTCPConnection connection() throws Exception {
        // Reads the login manager's private connection and asserts it is non-null, so call this
        // only after login.
        Field field = JXImManager.Login.class.getDeclaredField("connection");
        field.setAccessible(true);
        XMPPTCPConnection connection = (XMPPTCPConnection) field.get(JXImManager.Login.getInstance());
        assertNotNull(connection);
        return connection;
    }

    public void close() throws Exception {
        // Logging out comes before the listeners are removed and the server is stopped, so
        // callbacks raised during logout still reach the listeners.
        JXImManager.Login.getInstance().logout();
        JXImManager.McsUser.getInstance().removeUserSelfQueueListeners(queueListener);
        JXImManager.Message.getInstance().removeEventListener(eventListener);
        mcs.setChatStateListener(null);
        server.stop();
    }
}
