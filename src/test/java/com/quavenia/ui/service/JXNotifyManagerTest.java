/*
 * Drives JXNotifyManager and JXUiHelper through one customer-service session on the McsServer that
 * McsTestSupport runs. The test logs in and requests service, then polls the queue state that
 * JXUiHelper keeps in private fields. It has the server take the visitor, send a message and
 * revoke it, and checks the posted notification and the conversation's unread count after each
 * step. Two agent end notices, with attribute types K and E, must then leave no notification and
 * no unread change. The field t owns the server and client for the test, and tearDown detaches the
 * notify manager's listener before closing t.
 */
package com.quavenia.ui.service;

import static com.quavenia.im.chat.manager.McsTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.manager.JXEventNotifier;
import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im.chat.manager.JXMcsUserManager;
import com.quavenia.im.chat.manager.McsTestSupport;
import com.quavenia.ui.JXUiHelper;

import mcsserver.McsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.EnumSet;
import java.util.Set;

/** JXNotifyManager against the stand-in server: queue state, message notifications, end notices. */
@RunWith(RobolectricTestRunner.class)
public class JXNotifyManagerTest {
    private McsTestSupport t;

    @After
    public void tearDown() throws Exception {
        // The singleton's listener is removed before the connection closes; t stays null if the
        // test failed before creating it.
        JXNotifyManager.getInstance().removeLintner();
        if (t != null) t.close();
    }

    private static Object ui(String field) {
        try {
            // Reads a private field of the JXUiHelper singleton by name so the test can poll the
            // queue state it holds; a missing or inaccessible field fails the test as an
            // AssertionError instead of a checked exception.
            Field f = JXUiHelper.class.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(JXUiHelper.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The agent of the open session sends a message body (JSON, with its attributes). */
    private void say(String body) throws Exception {
        Field current = McsServer.class.getDeclaredField("current");
        current.setAccessible(true);
        Object room = current.get(t.server);
        // Reads the server's private current room and calls its say method by reflection with the
        // raw body, so attributes such as type can be set; the returned id is what the await below
        // matches on.
        Object id = McsServer.class.getMethod("say", room.getClass(), String.class).invoke(t.server, room, body);
        // this message's own event: the revoke before it also raises a MESSAGE_NEW
        t.await(JXEventNotifier.class, e -> e.getEvent() == JXEventNotifier.Event.MESSAGE_NEW
                && id.equals(((JXMessage) e.getData()).getMessageId()));
        // Idling the main looper runs the work the event posted there, such as notifying, before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void queueReachesTheUiMessagesNotifyAndEndNoticesDoNot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        t = new McsTestSupport();
        JXNotifyManager.getInstance().setApplicationContext(app);
        t.login("wes");
        JXMcsUserManager.getInstance().requestCustomerService("presale");
        // Position 1 together with the group's name shows the queue reached JXUiHelper; once the
        // agent takes the visitor the position becomes -1.
        until(() -> Integer.valueOf(1).equals(ui("currentPosition")) && "售前咨询".equals(ui("ququeMsg")));
        t.server.command("take");
        t.await("status 4 presale 客服小美");
        until(() -> Integer.valueOf(-1).equals(ui("currentPosition")));

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        t.server.command("say 您好，请问有什么可以帮您");
        t.await(JXEventNotifier.Event.MESSAGE_NEW);
        // The first agent message must produce exactly one notification, with the title and text
        // asserted below, and count as one unread message.
        until(() -> shadowOf(notifications).size() == 1);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("您有新的客服消息", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("您好，请问有什么可以帮您", shown.extras.getString(Notification.EXTRA_TEXT));
        JXConversation conversation = JXImManager.Conversation.getInstance().getConversation("obsarix", JXMessage.ChatType.CUSTOMER_SERVICE);
        assertEquals(1, conversation.getUnreadCount());
        // the revoke raises both a MESSAGE_REVOKE and a MESSAGE_NEW, each notifying
        Set<JXEventNotifier.Event> revoked = EnumSet.noneOf(JXEventNotifier.Event.class);
        t.server.command("revoke");
        // The predicate adds each event's type and is true only once both types have been seen, so
        // a single await covers both events in either order; a repeat of one type makes add return
        // false and cannot end the wait.
        t.await(JXEventNotifier.class, e -> revoked.add(e.getEvent()) && revoked.size() == 2);
        // The first notification's text must become the revoke notice.
        until(() -> "你撤回了一条消息".equals(shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT)));

        // Clearing all notifications first means the zero count below measures only the two end
        // notices.
        notifications.cancelAll();
        say("{\"type\":\"text\",\"content\":\"会话已结束\",\"attributes\":{\"type\":\"K\"}}");
        say("{\"type\":\"evaluation\",\"content\":\"请评价本次服务\",\"attributes\":{\"type\":\"E\"}}");
        // Neither the K text nor the E evaluation may notify, and the unread count is still the 1
        // left by the first message.
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(1, JXImManager.Conversation.getInstance().getConversation("obsarix", JXMessage.ChatType.CUSTOMER_SERVICE).getUnreadCount());
    }
}
