package com.quavenia.im.chat.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.config.Server;
import com.quavenia.im.kurento.JXCallException;
import com.quavenia.im.kurento.JXKurentoManager;
import com.quavenia.im.kurento.JXVisitorCallManager;
import com.quavenia.im.kurento.listener.JXCallListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.SurfaceViewRenderer;

import java.lang.reflect.Field;
import java.util.ConcurrentModificationException;

import mcsserver.McsServer;

/** Calls through JXVisitorCallManager, as the call screen makes them, with the agent of the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class VisitorCallTest {
    private McsTestSupport t;
    private final JXVisitorCallManager calls = JXVisitorCallManager.getInstance();
    private final JXCallListener listener = new JXCallListener() {
        public void onStateChanged(int state) {
            t.reports.add("state " + state);
        }

        public void onError(int errorCode) {
            t.reports.add("error " + errorCode);
        }

        public void onIncomingCall(String callerName) {
            t.reports.add("incoming " + callerName);
        }
    };
    private Application app;
    private AudioManager audio;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.INTERNET);
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    @After
    public void tearDown() throws Exception {
        calls.removeCallListener(listener);
        if (t != null) t.close();
    }

    /** Logs the visitor in, opens a session with alice and returns its id. */
    private String open(String visitor, McsTestSupport.Settings settings) throws Exception {
        t = new McsTestSupport(settings);
        t.login(visitor);
        t.openSession();
        calls.addCallListener(listener);
        String sessionId = ConversationStore.getConversation("obsarix", JXMessage.ChatType.CUSTOMER_SERVICE).getSessionId();
        assertNotNull(sessionId);
        return sessionId;
    }

    private String open(String visitor) throws Exception {
        return open(visitor, s -> { });
    }

    /** A field of what the agent's end of the call holds (state, offer, candidates, room). */
    private String agent(String field) throws Exception {
        Field callsField = McsServer.class.getDeclaredField("calls");
        callsField.setAccessible(true);
        Object agentCalls = callsField.get(t.server);
        Field f = agentCalls.getClass().getDeclaredField(field);
        f.setAccessible(true);
        while (true) {
            try {
                return String.valueOf(f.get(agentCalls));
            } catch (ConcurrentModificationException e) {
                // the server thread added a candidate meanwhile
            }
        }
    }

    /** Idles the main looper until the agent's field shows the text. */
    private void awaitAgent(String field, String part) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!agent(field).contains(part)) {
            if (System.currentTimeMillis() > end) fail(field + ": " + agent(field) + ", expected " + part);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The visitor calls; offer and both candidates reach the agent, who answers. */
    private void callAndAnswer(String sessionId) throws Exception {
        JXVisitorCallManager.makeCall(sessionId);
        awaitAgent("state", "ringing");
        awaitAgent("candidates", "127.0.0.1 9 typ host tcptype active");
        assertEquals(sessionId, agent("room"));
        assertTrue(agent("offer").contains("m=audio"));
        assertFalse(agent("offer").contains("m=video"));
        assertTrue(agent("candidates").contains("candidate:1 1 udp"));
        t.server.command("answer");
        t.await("state 3");
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void visitorCallsAgentAnswersAndVisitorHangsUp() throws Exception {
        String sessionId = open("nia", s -> s.getJSONObject("config").put("ice", new JSONObject()
                .put("stun", "stun:127.0.0.1:3478").put("turn", "turn:127.0.0.1:3478?transport=udp")
                .put("username", "nia").put("password", "secret")));
        Server.McsICE ice = JXConfigManager.getInstance().getMcsICE();
        assertEquals("stun:127.0.0.1:3478", ice.stun);
        assertEquals("turn:127.0.0.1:3478?transport=udp", ice.turn);
        assertEquals("nia", ice.username);
        assertEquals("secret", ice.password);

        callAndAnswer(sessionId);
        calls.terminateCall();
        t.await("state 4");
        awaitAgent("state", "stopped: bye");
        t.awaitLog("call stop");
    }

    @Test
    public void aSecondCallIsRefusedAndMuteAndSpeakerReachTheAudioManager() throws Exception {
        String sessionId = open("oli");
        assertNull(JXConfigManager.getInstance().getMcsICE());
        callAndAnswer(sessionId);
        try {
            JXVisitorCallManager.makeCall(sessionId);
            fail("a second call was placed");
        } catch (JXCallException e) {
            assertEquals(2, e.getCode());
        }

        assertFalse(audio.isSpeakerphoneOn());
        calls.enableAudio(false);
        idle();
        assertTrue(audio.isMicrophoneMute());
        calls.enableAudio(true);
        idle();
        assertFalse(audio.isMicrophoneMute());
        calls.enableSpeaker(true);
        idle();
        assertTrue(audio.isSpeakerphoneOn());
        calls.enableSpeaker(false);
        idle();
        assertFalse(audio.isSpeakerphoneOn());

        calls.terminateCall();
        t.await("state 4");
        awaitAgent("state", "stopped: bye");
    }

    @Test
    public void agentCallsAndVisitorAccepts() throws Exception {
        open("pam");
        t.server.command("call");
        t.await("incoming 客服小美");
        calls.accept(new SurfaceViewRenderer(app), new SurfaceViewRenderer(app));
        t.await("state 3");
        assertEquals("connected", agent("state"));
        assertTrue(agent("offer").contains("m=audio"));
        calls.terminateCall();
        t.await("state 4");
        awaitAgent("state", "stopped: bye");
    }

    @Test
    public void visitorRejectsTheAgentsCall() throws Exception {
        open("quin");
        t.server.command("call");
        t.await("incoming 客服小美");
        calls.reject();
        awaitAgent("state", "stopped: rejected");
        t.awaitLog("call stop");
    }

    @Test
    public void agentRejectsOneCallAndHangsUpTheNext() throws Exception {
        String sessionId = open("rex");
        JXVisitorCallManager.makeCall(sessionId);
        awaitAgent("candidates", "127.0.0.1 9 typ host tcptype active");
        t.server.command("reject");
        t.await("state 1");
        // listeners hear the state before the session is cleared
        for (int i = 0; i < 500 && JXKurentoManager.getInstance().mCallSession != null; i++) Thread.sleep(10);

        callAndAnswer(sessionId);
        t.server.command("hangup");
        t.await("state 2");
    }
}
