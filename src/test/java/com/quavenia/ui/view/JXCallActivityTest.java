/*
 * Runs JXCallActivity against the agent side of the McsServer run by McsTestSupport, for voice
 * calls in both directions. setUp grants the call permissions, logs in and opens a session, which
 * gives the conversation a session id that the tests pass to the screen. t.agentCall reads the
 * agent's call state, offer, candidates and room, and t.server.command makes the agent answer,
 * reject, hang up or call. One test walks a visitor call through the timer, a refused second
 * screen, mute, speaker and the float window shown by JXVideoCallService; the others cover the
 * agent ending a call and the agent calling in.
 */
package com.quavenia.ui.view;

import static com.quavenia.im.chat.manager.McsTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.manager.ConversationStore;
import com.quavenia.im.chat.manager.McsTestSupport;
import com.quavenia.im.kurento.JXKurentoManager;
import com.quavenia.im.kurento.JXVisitorCallManager;
import com.quavenia.ui.R;
import com.quavenia.ui.service.JXNotifyManager;
import com.quavenia.ui.service.JXVideoCallService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

/** The call screen and its float window, against the agent of the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class JXCallActivityTest {
    private McsTestSupport t;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The screen needs camera, audio and network permissions, granted on the application's
        // shadow before any screen is built.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.INTERNET);
        t = new McsTestSupport();
        t.login("vera");
        // openSession leaves a served customer-service conversation, whose session id each test
        // reads from ConversationStore.
        t.openSession();
    }

    @After
    public void tearDown() throws Exception {
        // Detaching the singleton's listener before closing t stops it reacting to the next test's
        // events.
        JXNotifyManager.getInstance().removeLintner();
        t.close();
    }

    private ActivityController<JXCallActivity> screen(Intent intent) {
        // setup runs create, start and resume together, so the controller returned holds a resumed
        // screen.
        return Robolectric.buildActivity(JXCallActivity.class, intent).setup();
    }

    private static String text(JXCallActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void visitorCallsFromTheScreenMutesGoesToTheFloatWindowAndHangsUp() throws Exception {
        String sessionId = ConversationStore.getConversation("obsarix", JXMessage.ChatType.CUSTOMER_SERVICE).getSessionId();
        Intent intent = new Intent(app, JXCallActivity.class).putExtra(JXCallActivity.EXTRA_SESSIONID, sessionId);
        ActivityController<JXCallActivity> controller = screen(intent);
        JXCallActivity call = controller.get();
        // The host candidate for the loopback address shows that the offer and ICE candidates
        // reached the agent; until the agent answers, the call is ringing and the loading view
        // stays visible.
        until(() -> t.agentCall("candidates").contains("127.0.0.1 9 typ host"));
        assertEquals("ringing", t.agentCall("state"));
        assertEquals(sessionId, t.agentCall("room"));
        assertTrue(t.agentCall("offer").contains("m=audio"));
        assertEquals(View.VISIBLE, call.findViewById(R.id.loading).getVisibility());

        t.server.command("answer");
        until(() -> call.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertEquals("00:00:00", text(call, R.id.tv_time));
        // Idling 2100 ms of main-looper time moves the timer from 00:00:00 to 00:00:02; the extra
        // 100 ms lets the tick at the second mark run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("00:00:02", text(call, R.id.tv_time));

        ActivityController<JXCallActivity> second = screen(intent);
        // A second screen with the same intent, opened while a call is connected, finishes at once
        // with a toast and leaves the agent's call connected.
        assertTrue(second.get().isFinishing());
        // The refused screen is torn down so it does not stay alive next to the real one.
        second.pause().stop().destroy();
        assertEquals("正在通话中，无法发起新的通话", ShadowToast.getTextOfLatestToast());
        assertEquals("connected", t.agentCall("state"));

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        ImageView mute = call.findViewById(R.id.iv_mute);
        mute.performClick();
        // Each click is followed by idling so posted work completes before AudioManager and the
        // icon's resource are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.isMicrophoneMute());
        assertEquals(R.drawable.jx_ic_microphone_mute_on, shadowOf(mute.getDrawable()).getCreatedFromResId());
        assertEquals("已静音", ShadowToast.getTextOfLatestToast());
        mute.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(audio.isMicrophoneMute());
        assertEquals(R.drawable.jx_ic_microphone_mute, shadowOf(mute.getDrawable()).getCreatedFromResId());
        call.findViewById(R.id.iv_switch).performClick(); // a voice call has no renderer to mirror
        // Idling 600 ms lets any delayed work posted by the switch run before the speaker is
        // changed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The speaker is switched through JXVisitorCallManager directly, and the result is read
        // back from AudioManager.
        JXVisitorCallManager.getInstance().enableSpeaker(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.isSpeakerphoneOn());

        // the float window: the screen goes to the background and binds the service, which shows it
        // (Robolectric binds without creating the service: the controller does that, as the system would)
        ShadowSettings.setCanDrawOverlays(true);
        // Clearing the started services makes getNextStartedService below return the start made by
        // the zoom, not an earlier one.
        shadowOf(app).clearStartedServices();
        ServiceController<JXVideoCallService> service = Robolectric.buildService(JXVideoCallService.class);
        // Registering the service's binder for its component lets the screen's bindService
        // connect, since Robolectric has no binder to hand back otherwise.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, JXVideoCallService.class), service.get().onBind(null));
        call.findViewById(R.id.iv_zoom).performClick();
        // Zoom, then pause and stop, takes the screen to the background, where it starts and binds
        // JXVideoCallService.
        controller.pause().stop();
        assertEquals(JXVideoCallService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // The views already attached to the window manager are counted first, so the float window
        // is the one at that index after create adds exactly one view.
        int shown = windows.getViews().size();
        service.create();
        assertEquals(shown + 1, windows.getViews().size());
        View floatWindow = windows.getViews().get(shown);
        // Spread starts JXCallActivity again with NEW_TASK, which a start made outside an activity
        // requires.
        floatWindow.findViewById(R.id.iv_spread).performClick();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(JXCallActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Bringing the screen back to the foreground unbinds the service; destroying the service
        // then removes the float window, so the count returns to what it was.
        controller.restart().start().resume();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        service.destroy();
        assertEquals(shown, windows.getViews().size());

        // Hangup finishes the screen with a toast and returns the timer's last value as the
        // duration extra, while the agent sees the call stopped with bye.
        call.findViewById(R.id.btn_hangup).performClick();
        assertTrue(call.isFinishing());
        assertEquals("通话已结束", ShadowToast.getTextOfLatestToast());
        assertEquals("00:00:02", shadowOf(call).getResultIntent().getStringExtra("duration"));
        until(() -> t.agentCall("state").equals("stopped: bye"));
        controller.pause().stop().destroy();
    }

    @Test
    public void agentRejectsOneCallAndHangsUpTheNext() throws Exception {
        // Two calls run in a row on the same conversation: the agent rejects the first while it is
        // ringing, and answers the second before hanging up.
        String sessionId = ConversationStore.getConversation("obsarix", JXMessage.ChatType.CUSTOMER_SERVICE).getSessionId();
        Intent intent = new Intent(app, JXCallActivity.class).putExtra(JXCallActivity.EXTRA_SESSIONID, sessionId);
        for (String end : new String[] {"reject", "hangup"}) {
            ActivityController<JXCallActivity> controller = screen(intent);
            JXCallActivity call = controller.get();
            until(() -> t.agentCall("candidates").contains("127.0.0.1 9 typ host"));
            // Only the hangup round is answered first, so the reject always reaches a ringing
            // call.
            if (end.equals("hangup")) {
                t.server.command("answer");
                until(() -> call.findViewById(R.id.loading).getVisibility() == View.GONE);
            }
            t.server.command(end);
            until(call::isFinishing);
            // Each way of ending must finish the screen and show its own toast.
            assertEquals(end.equals("reject") ? "对方已拒绝" : "对方已挂断", ShadowToast.getTextOfLatestToast());
            // The next round starts only once JXKurentoManager has cleared its call session, so
            // the new screen does not meet the call that just ended.
            controller.pause().stop().destroy();
            // listeners hear the state before the session is cleared
            until(() -> JXKurentoManager.getInstance().mCallSession == null);
        }
    }

    @Test
    public void agentCallsTheScreenOpensAndTheVisitorAcceptsThenRejects() throws Exception {
        // With JXNotifyManager holding the application context, an agent's call starts
        // JXCallActivity from the application.
        JXNotifyManager.getInstance().setApplicationContext(app);
        for (String answer : new String[] {"accept", "reject"}) {
            t.server.command("call");
            // peek waits without consuming the intent, and get then takes it, so the next round's
            // peek sees only its own start.
            until(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent incoming = shadowOf(app).getNextStartedActivity();
            assertEquals(JXCallActivity.class.getName(), incoming.getComponent().getClassName());
            assertEquals("客服小美", incoming.getStringExtra(JXCallActivity.EXTRA_INCOMMING_AGENT));
            // The intent carries the agent's name and NEW_TASK, because it is started from outside
            // any activity.
            assertTrue((incoming.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            ActivityController<JXCallActivity> controller = screen(incoming);
            JXCallActivity call = controller.get();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The screen asks through a dialog whose message includes the agent's name.
            assertEquals("客服小美 邀请您语音通话", shadowOf(dialog).getMessage().toString());
            if (answer.equals("accept")) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                until(() -> call.findViewById(R.id.loading).getVisibility() == View.GONE);
                assertEquals("connected", t.agentCall("state"));
                assertTrue(t.agentCall("offer").contains("m=audio"));
                // Accepting connects a voice-only call, so the offer has an audio line and no
                // video line.
                assertFalse(t.agentCall("offer").contains("m=video"));
                call.findViewById(R.id.btn_hangup).performClick();
                until(() -> t.agentCall("state").equals("stopped: bye"));
            } else {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
                until(call::isFinishing);
                // Declining finishes the screen and ends the agent's call as rejected, not with
                // bye.
                until(() -> t.agentCall("state").equals("stopped: rejected"));
            }
            controller.pause().stop().destroy();
        }
    }
}
