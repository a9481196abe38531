/*
 * Gives the visitor side one entry point for calls with an agent and passes every action to the
 * JXKurentoManager singleton. initKurento must run first: it initialises that manager with the
 * connection and the application context, and it installs a listener that names incoming callers
 * from the cached agent nickname. makeCall and makeVideoCall turn a session id into an outgoing
 * session to the agent found in JXMcsUserManager's cache. They throw JXCallException before
 * starting anything when the id is empty, no agent node is known or a call is already current.
 * ondestory ends any call and removes the incoming listener.
 */
package com.quavenia.im.kurento;

import android.text.TextUtils;

import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.chat.manager.JXMcsUserManager;
import com.quavenia.im.chat.mcs.entity.McsCache;
import com.quavenia.im.kurento.listener.JXCallListener;
import com.quavenia.im.kurento.listener.JXIncommingCallListener;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.jivesoftware.smack.XMPPConnection;

import org.webrtc.SurfaceViewRenderer;

public class JXVisitorCallManager {

    private static volatile JXVisitorCallManager instance;


    public static JXVisitorCallManager getInstance() {

        // Double-checked locking on a volatile field, so a thread on the unlocked path sees the
        // instance only once it is fully built.
        if (instance == null) {
            synchronized (JXVisitorCallManager.class) {
                if (instance == null) {
                    instance = new JXVisitorCallManager();
                }
            }
        }

        return instance;
    }

    /**
     * Has an effect only when a call is current; the renderers are attached before the call
     * starts.
     */
    public void accept(SurfaceViewRenderer localRenderer,SurfaceViewRenderer remoteRenderer){
        JXLog.d("[JXVisitorCallManager.accept] accept");
        JXKurentoManager.getInstance().acceptCall(localRenderer,remoteRenderer);
    }

    public void addCallListener(JXCallListener callListener) {
        JXKurentoManager.getInstance().addCallListener(callListener);
    }

    public void enableAudio(boolean enable) {
        JXKurentoManager.getInstance().enableAudio(enable);
    }

    public void enableSpeaker(boolean enable){
        JXKurentoManager.getInstance().enableSpeaker(enable);
    }

    public void initKurento(XMPPConnection connection) {
        JXLog.d("[JXVisitorCallManager.initKurento] init");
        JXKurentoManager.getInstance().initKurentoManager(connection, JXApplication.getInstance().getContext());
        JXKurentoManager.getInstance().addIncomingCallListener(incommingCallListener);
    }

    /**
     * Static and synchronized on the class, so makeCall and makeVideoCall never run at once and
     * two of them cannot both pass the busy check. JXCallException must be unchecked, since no
     * throws clause is declared.
     */
    public static synchronized void makeCall(String sessionId) {

        /**
         * 1、sessionid 是否为空
         * 2、能否找到人，被转接的话，找到的时被转接的人即可
         * 3、当前是否能通话
         */
        JXLog.d("[JXVisitorCallManager.makeCall] sessionid = " + sessionId);
        if (TextUtils.isEmpty(sessionId)) {
            JXCallException exception = new JXCallException(0, "sessionId is empty.");
            JXLog.i(exception.toString());
            throw exception;
        }
        // The session id is turned into a room JID and looked up in the cache. agentJidnode stays
        // null when there is no entry or its node is empty, and both cases throw code 0 below.
        McsCache cache = JXMcsUserManager.getInstance().getCacheByRoomJID(JXMcsUserManager.getInstance().getJidFromSessionID(sessionId));
        String agentJidnode = null;
        if (cache != null && !TextUtils.isEmpty(cache.agentJidnode)) agentJidnode = cache.agentJidnode;
        JXLog.d("[JXVisitorCallManager.makeCall] agent jidnode = " + agentJidnode);
        if (TextUtils.isEmpty(agentJidnode)) {
            JXCallException exception = new JXCallException(0, "jidnode is empty.");
            JXLog.i(exception.toString());
            throw exception;
        }
        // Busy gives code 2, whether the current call is incoming or outgoing.
        if (JXKurentoManager.getInstance().mCallSession != null) {
            JXCallException exception = new JXCallException(2, "Client busy.");
            JXLog.i(exception.toString());

            throw exception;
        }
        // The session id is used as the room id, and the agent's node is assembled into the
        // address the packets go to.
        CallSession callSession = CallSession.makeOutgoingSession(sessionId, JIDUtil.assembleJIDFromJidNode(agentJidnode));
        callSession.mediaName = "audio";
        JXKurentoManager.getInstance().startCall(callSession);
    }

    /**
     * Same checks as makeCall; only mediaName "video" and the renderers passed on differ.
     */
    public static synchronized void makeVideoCall(String sessionId,SurfaceViewRenderer localRenderer,SurfaceViewRenderer remoteRenderer) {

        /**
         * 1、sessionid 是否为空
         * 2、能否找到人，被转接的话，找到的时被转接的人即可
         * 3、当前是否能通话
         */
        JXLog.d("[JXVisitorCallManager.makeVideoCall] sessionid = " + sessionId);
        if (TextUtils.isEmpty(sessionId)) {
            JXCallException exception = new JXCallException(0, "sessionId is empty.");
            JXLog.i(exception.toString());
            throw exception;
        }
        McsCache cache = JXMcsUserManager.getInstance().getCacheByRoomJID(JXMcsUserManager.getInstance().getJidFromSessionID(sessionId));
        String agentJidnode = null;
        if (cache != null && !TextUtils.isEmpty(cache.agentJidnode)) agentJidnode = cache.agentJidnode;
        JXLog.d("[JXVisitorCallManager.makeVideoCall] agent jidnode = " + agentJidnode);
        if (TextUtils.isEmpty(agentJidnode)) {
            JXCallException exception = new JXCallException(0, "jidnode is empty.");
            JXLog.i(exception.toString());
            throw exception;
        }
        if (JXKurentoManager.getInstance().mCallSession != null) {
            JXCallException exception = new JXCallException(2, "Client busy.");
            JXLog.i(exception.toString());

            throw exception;
        }
        CallSession callSession = CallSession.makeOutgoingSession(sessionId, JIDUtil.assembleJIDFromJidNode(agentJidnode));
        callSession.mediaName = "video";
        JXKurentoManager.getInstance().startVideoCall(callSession,localRenderer,remoteRenderer);
    }

    public void ondestory() {
        JXLog.d("[JXVisitorCallManager.ondestory] ondestory");
        JXKurentoManager.getInstance().ondestory();
        // With the listener cleared, an incoming call that still reaches the manager is named with
        // its fixed default instead.
        JXKurentoManager.getInstance().addIncomingCallListener(null);
    }

    public void reject() {
        JXLog.d("[JXVisitorCallManager.reject] reject");
        JXKurentoManager.getInstance().rejectManually();
    }

    public void removeCallListener(JXCallListener callListener) {
        JXKurentoManager.getInstance().removeCallListener(callListener);
    }

    public void setRemoteRender(final SurfaceViewRenderer renderer){
        JXKurentoManager.getInstance().switchRemoteRenderer(renderer);
    }

    public void switchCarmer(){
        JXKurentoManager.getInstance().switchCamera();
    }

    public void terminateCall() {
        JXLog.d("[JXVisitorCallManager.terminateCall] terminateCall");
        JXKurentoManager.getInstance().terminateCall();
    }

    JXIncommingCallListener incommingCallListener = new JXIncommingCallListener() {

        @Override
        public String inComingCall(String sessionID) {
            McsCache cache = JXMcsUserManager.getInstance().getCacheByRoomJID(JXMcsUserManager.getInstance().getJidFromSessionID(sessionID));
            String agentNicName = null;
            // Uses the same cache lookup as makeCall. Returns null when there is no entry or the
            // nickname is empty, and JXKurentoManager passes that null on as the caller name.
            if (cache != null && !TextUtils.isEmpty(cache.agentNickName)) agentNicName = cache.agentNickName;
            JXLog.d("[JXVisitorCallManager.inComingCall] agent nickname = " + agentNicName);
            return agentNicName;
        }
    };
}
