/*
 * End-to-end tests of the customer-service visitor flow against the local McsServer. Each test
 * builds a fresh McsTestSupport, logs in its own user and drives the agent side with server
 * commands such as take, say, push, revoke, typing and end. It then checks the queued reports, the
 * stored messages and the customer-service conversation for the test suborg. Some tests pass
 * settings lambdas that edit the server JSON to switch off the robot, clear the exclusive agent,
 * set routes or remove the leave-message reply. tearDown closes the harness so one test's server
 * and listeners do not reach the next.
 */
package com.quavenia.im.chat.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.quavenia.im.callback.JXChatStateListener;
import com.quavenia.im.callback.JXUserSelfQueueListener;
import com.quavenia.im.chat.JXCoreService;
import com.quavenia.im.chat.common.dao.MessageStore;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.chat.mcs.entity.JXCustomerServiceEntity;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.IDGenerator;
import com.quavenia.jivesoftware.smack.packet.Message;
import com.quavenia.jivesoftware.smack.tcp.XMPPTCPConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@RunWith(RobolectricTestRunner.class)
public class McsUserManagerTest {
    private McsTestSupport t;

    @After
    public void tearDown() throws Exception {
        // t is still null when a test fails before creating the harness, and then there is nothing
        // to close.
        if (t != null) t.close();
    }

    private static JXConversation conversation() {
        // Looks the conversation up again on each call, so every assertion sees the current stored
        // state.
        return ConversationStore.getConversation("obsarix", JXMessage.ChatType.CUSTOMER_SERVICE);
    }

    private static String content(JXEventNotifier event) {
        return ((TextMessage) event.getData()).getContent();
    }

    @Test
    public void visitorGetsWorkgroupsAndServiceTypes() throws Exception {
        t = new McsTestSupport();
        t.login("amy");
        // The default mcs-server.json gives two workgroups.
        assertEquals(2, t.mcs.getCustomerServices("obsarix").size());
        JXCustomerServiceEntity entity = t.mcs.getCustomerServicesWithServiceType("obsarix");
        assertEquals(2, entity.getWorkgroupList().size());
        // Each service type carries its own workgroup list, read here by index.
        assertEquals("购买咨询", entity.getServerTypes().get(0).getDesc());
        assertEquals("presale", entity.getServerTypes().get(0).getWorkgroupList().get(0).getMcsId());
        assertEquals("售后服务", entity.getServerTypes().get(1).getWorkgroupList().get(0).getDisplayName());
        assertEquals("obsarix", JXConfigManager.getInstance().getSuborgId());
    }

    @Test
    public void requestIsQueuedInvitedAndJoinedByTheAgent() throws Exception {
        t = new McsTestSupport();
        t.login("ben");
        t.openSession();
        // Once openSession returns, the agent has joined, so the session is active and the
        // conversation nickname is the agent's display name.
        assertEquals(JXConversation.SessionStatus.Actived, conversation().getSessionStatus());
        assertEquals("客服小美", conversation().getNickname());
        assertEquals("presale", conversation().getSkillsId());
    }

    @Test
    public void agentPushedAndOfflineMessagesArrive() throws Exception {
        t = new McsTestSupport();
        t.login("cat");
        t.openSession();
        // The agent's message is raised as MESSAGE_NEW, stored, made the conversation body and
        // counted as one unread message.
        t.server.command("say 你好");
        JXMessage message = (JXMessage) t.await(JXEventNotifier.Event.MESSAGE_NEW).getData();
        assertEquals("你好", ((TextMessage) message).getContent());
        assertTrue(MessageStore.messageExists(message.getMessageId()));
        assertEquals("你好", conversation().getBody());
        assertEquals(1, conversation().getUnreadCount());

        t.server.command("push 新品上架");
        assertEquals("新品上架", content(t.await(JXEventNotifier.Event.MESSAGE_PUSH)));

        // Pushing repeatedly until the server answers that nobody is online makes sure the logout
        // has reached the server, so the next say is held for the visitor as an offline message.
        JXImManager.Login.getInstance().logout();
        while (!t.server.command("push 再见").equals("nobody is online")) Thread.sleep(20);
        t.server.command("say 您还在吗");
        t.login("cat");
        // After login again, the held message arrives as MESSAGE_OFFLINE rather than MESSAGE_NEW.
        assertEquals("您还在吗", content(t.await(JXEventNotifier.Event.MESSAGE_OFFLINE)));
        assertEquals("您还在吗", conversation().getBody());
    }

    @Test
    public void visitorAndAgentRevokeMessages() throws Exception {
        t = new McsTestSupport();
        t.login("dan");
        t.openSession();
        // The message is new and never sent; the test checks only that a revoke element carrying
        // its id reaches the agents' log.
        TextMessage mine = (TextMessage) JXMessageUtil.createMessage(JXMessage.Type.TEXT, IDGenerator.createMessageId());
        t.mcs.revokeMessage(mine, "obsarix");
        t.awaitLog("<sp xmlns='urn:xmpp:revoke'>" + mine.getMessageId() + "</sp>");

        t.server.command("say 发错了");
        JXMessage said = (JXMessage) t.await(JXEventNotifier.Event.MESSAGE_NEW).getData();
        t.server.command("revoke");
        JXMessage revoked = (JXMessage) t.await(JXEventNotifier.Event.MESSAGE_REVOKE).getData();
        // The agent's revoke targets the message it just said, which the matching ids confirm.
        assertEquals(said.getMessageId(), revoked.getMessageId());
        assertEquals(JXMessage.Status.REVOKE, revoked.getStatus());
        assertEquals("你撤回了一条消息", conversation().getBody());
        List<JXMessage> stored = MessageStore.getMessageList(conversation().getId(), null, 10);
        // The stored copy of the said message is also marked REVOKE, not just the one delivered
        // with the event.
        assertEquals(JXMessage.Status.REVOKE, stored.get(stored.indexOf(said)).getStatus());
    }

    @Test
    public void agentTypingReachesTheChatStateListener() throws Exception {
        t = new McsTestSupport();
        t.login("eve");
        t.openSession();
        // The chat-state listener writes into the shared reports so that await can match its
        // callbacks.
        t.mcs.setChatStateListener(new JXChatStateListener() {
            public void onStop(String sessionId) {
                t.reports.add("stop " + sessionId);
            }

            public void onTextChange(String content, String sessionId) {
                t.reports.add("text " + content + " " + sessionId);
            }

            public void onRecording(String sessionId) {
                t.reports.add("recording " + sessionId);
            }
        });
        String sessionId = conversation().getSessionId();
        // typing with text gives onTextChange with the session id, and typing with no text gives
        // onStop.
        t.server.command("typing 请稍等");
        t.await("text 请稍等 " + sessionId);
        t.server.command("typing");
        t.await("stop " + sessionId);
        // The visitor's own composing state reaches the agent as a prepare element.
        JXMcsUserManager.sendChatStateMessage("obsarix", "composing", "在吗");
        t.awaitLog("<sp xmlns='urn:xmpp:prepare'>composing</sp>");
    }

    @Test
    public void agentEndsTheSession() throws Exception {
        t = new McsTestSupport();
        t.login("fay");
        t.openSession();
        t.server.command("end");
        // Ending from the agent side reports code 1821 and deactivates the session.
        t.await("ended presale 1821");
        assertEquals(JXConversation.SessionStatus.Deactived, conversation().getSessionStatus());
    }

    @Test
    public void nobodyOnlineGivesNoAgentOrLeaveMessage() throws Exception {
        // With the robot off, no exclusive agent, no routes and the only agent offline, a normal
        // request fails with 1832 and the server's leave-message text, and an exclusive request
        // fails with 1700.
        t = new McsTestSupport(s -> {
            s.getJSONObject("robot").put("on", false);
            s.put("exclusiveAgent", new JSONObject()).put("imroutes", new JSONArray());
        });
        t.server.setOnline("alice", false);
        t.login("gus");
        try {
            t.mcs.requestCustomerService("presale");
            fail();
        } catch (JXException e) {
            assertEquals(1832, e.getErrorCode());
            assertEquals("客服已下班，请留言，我们会尽快回复您。", e.getMessage());
        }
        try {
            t.mcs.requestExclusiveCustomerService("presale", null);
            fail();
        } catch (Exception e) {
            assertEquals(1700, ((JXException) e).getErrorCode());
        }
    }

    @Test
    public void alternativeRoutesInACycleEndWhenNobodyIsOnline() throws Exception {
        // The two routes each name the other as their alternative, and both agents are offline, so
        // route lookup must stop rather than loop between them.
        t = new McsTestSupport(s -> {
            s.getJSONObject("robot").put("on", false);
            s.remove("leaveMessage");
            s.put("exclusiveAgent", new JSONObject()).getJSONArray("imroutes").put(new JSONObject(
                    "{main:{workgroupJID:'obsarix#dsapp_aftersale',agentJID:'obsarix#mcs_bob'},"
                    + "alternative:{workgroupJID:'obsarix#dsapp_presale',agentJID:'obsarix#mcs_alice'}}")).put(new JSONObject(
                    "{main:{workgroupJID:'obsarix#dsapp_presale',agentJID:'obsarix#mcs_alice'},"
                    + "alternative:{workgroupJID:'obsarix#dsapp_aftersale',agentJID:'obsarix#mcs_bob'}}"));
        });
        t.server.setOnline("alice", false);
        t.server.setOnline("bob", false);
        t.login("ned");
        // The request runs on its own thread, so endless route retries show up as a 15-second
        // timeout instead of hanging the test.
        Future<Boolean> request = Executors.newSingleThreadExecutor()
                .submit(() -> t.mcs.requestExclusiveCustomerService("presale", null));
        try {
            request.get(15, TimeUnit.SECONDS);
            fail();
        } catch (ExecutionException e) {
            assertEquals(1700, ((JXException) e.getCause()).getErrorCode());
        } catch (TimeoutException e) {
            t.server.stop(); // ends the request, which holds the manager
            fail("the routes are tried again and again");
        }
    }

    @Test
    public void robotAnswersAndTakesFeedback() throws Exception {
        t = new McsTestSupport();
        t.login("hal");
        t.mcs.transferRobot("presale");
        // Transferring to the robot reports status 3 with the robot's name as the extra.
        t.await("status 3 presale 小智");
        assertEquals("答非所问", t.mcs.getRobotUnSatisfiedReasons("obsarix").get(0));
        assertEquals("感谢您的反馈", t.mcs.sendRobotFeedback("u1", "a1", false, "怎么退货", "答非所问"));
        assertEquals("退货运费由商家承担。", JXMcsUserManager.getRobotFollowAnswer("f1", "运费"));
        assertEquals("怎么退货", JXMcsUserManager.getRobotSmartBox("退货").get(0));
        t.mcs.submitRobotSatisfy("obsarix");
        t.awaitLog("satisfy count <- robot");

        // The robot answers the question as a MESSAGE_NEW text, and asking for a human ends the
        // session with code 1842.
        askRobot("多久发货");
        assertEquals("付款后48小时内发货。", content(t.await(JXEventNotifier.Event.MESSAGE_NEW)));
        askRobot("转人工");
        t.await("ended presale 1842");
    }

    private static void askRobot(String text) throws Exception {
        Message question = new Message(ConversationStore.getInstance().getRobotJid(), Message.Type.chat);
        // The text is placed into the JSON without escaping, so it must not contain quotes or
        // backslashes.
        question.setBody("{\"type\":\"text\",\"content\":\"" + text + "\"}");
        McsTestSupport.connection().sendStanza(question);
    }

    @Test
    public void cancelWaitWhileWaiting() throws Exception {
        t = new McsTestSupport();
        t.login("ivy");
        // Cancels as soon as status 2 arrives, which happens after the agent takes the request. A
        // JXException is added to the reports instead of being thrown inside the callback.
        JXUserSelfQueueListener canceller = new JXUserSelfQueueListener() {
            public void onUserSelfStatus(String skillsId, int status, String extra) {
                try {
                    if (status == 2) t.mcs.cancelWait(skillsId, false, false);
                } catch (JXException e) {
                    t.reports.add(e);
                }
            }

            public void onEnded(String skillsId, int code) {
            }

            public void onUserSelfQueueUpdate(String skillsId, int position, String queueName) {
            }
        };
        t.mcs.addUserSelfQueueListener(canceller);
        try {
            t.mcs.requestCustomerService("presale");
            t.server.command("take");
            // The cancellation reports code 1822, and the agents' log shows (xOut).
            t.await("ended presale 1822");
            t.awaitLog("(xOut)");
        } finally {
            // Removed in finally so the canceller does not outlive this test, even when an await
            // fails.
            t.mcs.removeUserSelfQueueListener(canceller);
        }
    }

    @Test
    public void historyByRestGivesBackTheRelayedMessages() throws Exception {
        t = new McsTestSupport();
        t.login("jon");
        t.openSession();
        t.server.command("say 第一句");
        t.server.command("say 第二句");
        // Waiting for the second message makes sure both were delivered before the logout.
        t.await(JXEventNotifier.class, e -> "第二句".equals(content(e)));
        JXImManager.Login.getInstance().logout();
        t.login("jon");
        List<String> contents = new ArrayList<>();
        // The history is fetched over REST after logging in again. It must hold exactly the two
        // agent messages, each marked as received.
        for (JXMessage message : t.mcs.getMessageHistory("obsarix", "presale", null, 10, false)) {
            assertEquals(JXMessage.Direction.RECEIVE, message.getDirect());
            contents.add(((TextMessage) message).getContent());
        }
        assertTrue(contents.contains("第一句") && contents.contains("第二句") && contents.size() == 2);
    }

    @Test
    public void commonQuestionsAndSatisfactionCount() throws Exception {
        t = new McsTestSupport();
        t.login("kim");
        // Pages are numbered from 1 with two questions per page: the second question on page 1 and
        // the first answer on page 2.
        assertEquals("多久发货", JXMcsUserManager.getCommonQuestions(1, 2).get(1).getQuestion());
        assertEquals("订单完成后在订单详情申请发票。", JXMcsUserManager.getCommonQuestions(2, 2).get(0).getAnswer());
        t.openSession();
        t.mcs.countOpenSatisfy("obsarix");
        // The satisfaction count for an open session is logged with that session's id.
        t.awaitLog("satisfy count <- " + conversation().getSessionId());
    }

    @Test
    public void droppedConnectionRejoinsWhenTheNetworkComesBack() throws Exception {
        t = new McsTestSupport();
        // Starts JXCoreService under Robolectric; the connectivity broadcasts later in the test
        // rely on it.
        Robolectric.setupService(JXCoreService.class);
        t.login("lee");
        t.openSession();
        TextMessage sending = (TextMessage) JXMessageUtil.createMessage(JXMessage.Type.TEXT, IDGenerator.createMessageId());
        // A message stored as SENDING lets the test see it turned into FAILED when the network
        // goes away.
        sending.setStatus(JXMessage.Status.SENDING);
        sending.setSuborgId("obsarix");
        sending.setTo("obsarix");
        ConversationStore.getInstance().saveMessage(sending);

        XMPPTCPConnection connection = McsTestSupport.connection();
        Field socket = XMPPTCPConnection.class.getDeclaredField("socket");
        socket.setAccessible(true);
        ((Socket) socket.get(connection)).close();
        for (int i = 0; i < 500 && connection.isConnected(); i++) Thread.sleep(10);

        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A broadcast with no active network is what marks the SENDING message as FAILED.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        List<JXMessage> stored = MessageStore.getMessageList(conversation().getId(), null, 10);
        assertEquals(JXMessage.Status.FAILED, stored.get(stored.indexOf(sending)).getStatus());

        // When the Wi-Fi network comes back, the client reports status 8 with null skills and
        // extra, then the agent joins again with status 4, and the connection is authenticated
        // once more.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        t.await("status 8 null null");
        t.await("status 4 presale 客服小美");
        assertTrue(connection.isAuthenticated());
    }

    @Test
    public void logoutDepartsTheQueueAndClearsSessions() throws Exception {
        t = new McsTestSupport();
        t.login("max");
        t.openSession();
        // The room JID is taken from the session id, and its cache entry must exist before logout
        // and be gone after it.
        String room = t.mcs.getJidFromSessionID(conversation().getSessionId());
        assertNotNull(t.mcs.getCacheByRoomJID(room));
        JXImManager.Login.getInstance().logout();
        assertNull(t.mcs.getCacheByRoomJID(room));
        assertNull(JXEntityFactory.getInstance().getSession().getCurrentUsername());

        t.login("max");
        // A visitor waiting in the aftersale queue is removed by logout, so take afterwards finds
        // nobody waiting.
        t.mcs.requestCustomerService("aftersale");
        t.await("queue aftersale 1 售后服务");
        JXImManager.Login.getInstance().logout();
        while (!t.server.command("push 再见").equals("nobody is online")) Thread.sleep(20);
        assertEquals("nobody is waiting", t.server.command("take aftersale"));
    }
}
