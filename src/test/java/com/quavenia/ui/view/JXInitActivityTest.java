/*
 * Walks the way into customer service on the McsServer run by McsTestSupport. JXInitActivity shows
 * the service types, queues the visitor for the type tapped, and finishes while starting
 * JXConversationActivity. After the agent takes the visitor and writes, the list shows the last
 * message and the unread count. Clicking the row opens JXInitActivity for result, and with a
 * calling activity set it finishes with RESULT_OK instead of starting the list again. tearDown
 * destroys the list screen, detaches JXNotifyManager and closes t, each only if it was created.
 */
package com.quavenia.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quavenia.im.chat.common.entity.JXCustomerConfig;
import com.quavenia.im.chat.manager.JXEventNotifier;
import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im.chat.manager.McsTestSupport;
import com.quavenia.ui.R;
import com.quavenia.ui.service.JXNotifyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

/** The way into customer service against the stand-in server, and the conversation list it opens. */
@RunWith(RobolectricTestRunner.class)
public class JXInitActivityTest {
    private McsTestSupport t;
    private ActivityController<JXConversationActivity> list;

    @After
    public void tearDown() throws Exception {
        if (list != null) list.pause().stop().destroy();
        JXNotifyManager.getInstance().removeLintner();
        if (t != null) t.close();
    }

    private static void until(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 15 s, idling the main looper before each sleep so posted UI
        // work can make the condition true; past the deadline it fails with an AssertionError.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not in time");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static View row(ListView listView, int position) {
        // Asks the adapter for a fresh view with nothing to reuse, inside a throwaway parent, so
        // the texts show the adapter's data at that moment.
        return listView.getAdapter().getView(position, null, new FrameLayout(listView.getContext()));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Waits for the service types, checks them and taps the one at the position. */
    private static void chooseServiceType(Activity init, int position) throws InterruptedException {
        ListView types = init.findViewById(R.id.lv_service_types);
        // The list appears only once the types have arrived, and there must be exactly two, in the
        // order asserted.
        until(() -> types.getVisibility() == View.VISIBLE);
        ListAdapter adapter = types.getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals("购买咨询", text(row(types, 0), R.id.tv_displayName));
        assertEquals("订单售后", text(row(types, 1), R.id.tv_displayName));
        row(types, position).findViewById(R.id.rl_root).performClick();
    }

    @Test
    public void visitorIsLoggedInServedAndSeesTheConversationList() throws Exception {
        t = new McsTestSupport();
        JXCustomerConfig config = new JXCustomerConfig();
        // The cid and remark set here go with the request; the take reply ending in the remark
        // shows the remark reached the agent.
        config.setCid("c-1001");
        config.setRemark("{\"vip\":true}");
        JXImManager.Config.getInstance().setCustomerConfig(config);

        Intent start = new Intent().putExtra("EXTRA_SUBORG_ID_KEY", "obsarix");
        JXInitActivity init = Robolectric.buildActivity(JXInitActivity.class, start).setup().get();
        chooseServiceType(init, 1);
        // Tapping the second type queues the visitor for aftersale at position 1.
        t.await("queue aftersale 1 售后服务");
        ShadowActivity shadowInit = shadowOf(init);
        // The entry screen finishes and hands over to the conversation list.
        until(init::isFinishing);
        assertEquals(JXConversationActivity.class.getName(), shadowInit.getNextStartedActivity().getComponent().getClassName());

        assertTrue(t.server.command("take aftersale").endsWith(" 备注 {\"vip\":true}"));
        t.await("status 4 aftersale 客服小王");
        t.server.command("say 您好，请问有什么可以帮您");
        t.await(JXEventNotifier.Event.MESSAGE_NEW);

        list = Robolectric.buildActivity(JXConversationActivity.class).setup();
        ListView conversations = list.get().findViewById(R.id.lv_conversations);
        // One conversation shows the agent's first message and an unread count of 1.
        assertEquals(1, conversations.getAdapter().getCount());
        assertEquals("您好，请问有什么可以帮您", text(row(conversations, 0), R.id.tv_lastmessage));
        assertEquals("1", text(row(conversations, 0), R.id.tv_unreadcount));

        t.server.command("say 在吗");
        t.await(JXEventNotifier.Event.MESSAGE_NEW);
        // Rows are rebuilt on each read, so the second message shows up as the last message and
        // raises the unread count to 2.
        assertEquals("在吗", text(row(conversations, 0), R.id.tv_lastmessage));
        assertEquals("2", text(row(conversations, 0), R.id.tv_unreadcount));

        // The row click starts JXInitActivity for result with request code 101 and the same suborg
        // key; the plain start queue holds the same intent.
        shadowOf(conversations).performItemClick(0);
        ShadowActivity.IntentForResult again = shadowOf(list.get()).getNextStartedActivityForResult();
        assertEquals(again.intent, shadowOf(list.get()).getNextStartedActivity());
        assertEquals(101, again.requestCode);
        assertEquals("obsarix", again.intent.getStringExtra("EXTRA_SUBORG_ID_KEY"));
        ActivityController<JXInitActivity> second = Robolectric.buildActivity(JXInitActivity.class, again.intent);
        // The calling activity is set before setup so the screen sees it has a caller; it then
        // answers RESULT_OK and starts nothing.
        shadowOf(second.get()).setCallingActivity(new ComponentName(list.get(), JXConversationActivity.class));
        second.setup();
        chooseServiceType(second.get(), 0);
        until(second.get()::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(second.get()).getResultCode());
        assertNull(shadowOf(second.get()).getNextStartedActivity());
    }
}
