/*
 * Runs the single current call over an XMPP connection. It registers an asynchronous handler for
 * set-type "kurento" IQs in the jx:call:kurento namespace, parses them with KurentoIQProvider and
 * advertises that feature, then routes each event to CallManager and the call listeners. The
 * shared field mCallSession is the one current call: it is set when a call starts or arrives,
 * cleared on stop, reject, hang-up, error 10 or destroy, and while it is set any new call is
 * refused. Outgoing and accepted calls run prepareCall on CallManager, then startPendingCall,
 * which starts the call on the main thread. initKurentoManager must run before anything else,
 * because the connection and the main-thread handler are set only there.
 */
package com.quavenia.im.kurento;

import android.content.Context;
import android.os.Handler;

import com.quavenia.im.chat.common.config.Server;
import com.quavenia.im.chat.manager.JXConfigManager;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.kurento.listener.JXCallListener;
import com.quavenia.im.kurento.listener.JXIncommingCallListener;
import com.quavenia.im.kurento.packet.KurentoIQ;
import com.quavenia.im.kurento.provider.KurentoIQProvider;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.XMPPConnection;
import com.quavenia.jivesoftware.smack.XMPPException;
import com.quavenia.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import com.quavenia.jivesoftware.smack.iqrequest.IQRequestHandler;
import com.quavenia.jivesoftware.smack.packet.IQ;
import com.quavenia.jivesoftware.smack.packet.XMPPError;
import com.quavenia.jivesoftware.smack.provider.ProviderManager;
import com.quavenia.jivesoftware.smackx.disco.ServiceDiscoveryManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.webrtc.IceCandidate;
import org.webrtc.SurfaceViewRenderer;

public class JXKurentoManager {

    /**
     * Created lazily by the synchronized getInstance, so every caller shares one manager and one
     * current session.
     */
    private static JXKurentoManager instance;
    private XMPPConnection mConnection;
    private Context mContext;
    /**
     * A copy-on-write list lets listeners be added or removed while a notify loop iterates,
     * without a ConcurrentModificationException.
     */
    private List<JXCallListener> mCallListenerList = new CopyOnWriteArrayList<>();
    private JXIncommingCallListener incommingCallListener;

    /**
     * Null means no call. The field is public because JXVisitorCallManager reads it for its busy
     * check. It is written from the IQ handler thread, from callers' threads and from the reject
     * worker thread.
     */
    public CallSession mCallSession;
    private Handler mUIHandler;
    private IQRequestHandler iqRequestHandler;

    public static synchronized JXKurentoManager getInstance() {
        if (instance == null) {
            instance = new JXKurentoManager();
        }
        return instance;
    }

    public static synchronized void setServiceEnabled(XMPPConnection connection, boolean enabled) {
        // Returns early when the feature already has the requested state, so repeated calls
        // neither add it twice nor remove an absent one.
        if (ServiceDiscoveryManager.getInstanceFor(connection).includesFeature("jx:call:kurento") == enabled) {
            return;
        }

        if (enabled) {
            ServiceDiscoveryManager.getInstanceFor(connection).addFeature("jx:call:kurento");
        } else {
            ServiceDiscoveryManager.getInstanceFor(connection).removeFeature("jx:call:kurento");
        }
    }

    /**
     * Every handled event answers with an empty result IQ, even when it is ignored because of a
     * different room or sender. Only an unknown event name gets a bad_request error.
     */
    private IQ processKurentoIQ(KurentoIQ iq) {

        String event = iq.getEvent();
        JXLog.d("[KurentoManager.processKurentoIQ] get event = " + event);
        switch (event) {
            case "incomingCall":
                // Busy case: a throwaway session built from the new request sends a "rejected"
                // stop to that sender for that room and leaves the current call untouched.
                if (mCallSession != null) {
                    // 客户端忙
                    JXLog.d("[KurentoManager.processKurentoIQ] incomming call room = " + iq.getRoom() + " , but current call with room = " + mCallSession.mRoomId + " , reject it.");
                    CallSession callSession = CallSession.takeIncomingSession(iq);
                    callSession.reject();
                } else {
                    String sessionid = iq.getRoom();
                    // The listener supplies the display name. If the listener returns null, the
                    // null is passed on; the fixed default name is used only when no listener is
                    // set.
                    if (incommingCallListener != null) {
                        String agentNicName = incommingCallListener.inComingCall(sessionid);
                        JXLog.d("[KurentoManager.processKurentoIQ] in comming call ,sessionid = " + sessionid + " , agent nickname = " + agentNicName);
                        processIncommingCall(iq, agentNicName);
                    } else {
                        processIncommingCall(iq, "客服");
                    }
                }
                break;
            case "startCommunication":
                // Applies only when CallManager runs the same session object as this manager and
                // the packet comes from that session's peer. With no session, CallManager's null
                // equals this null, but isFromRemoteParty returns false, so the answer is dropped.
                if (CallManager.getInstance().getCallSession() == mCallSession && isFromRemoteParty(iq)) {
                    CallManager.getInstance().setRemoteAnswer(iq.getSdp());
                    notifyCallState(3);
                }
                break;
            case "iceCandidate":
                if (CallManager.getInstance().getCallSession() == mCallSession && isFromRemoteParty(iq)) {
                    // The arguments go in the order mid, line index, candidate string, matching
                    // the three values CallSession.makeIce packs.
                    IceCandidate iceCandidate = new IceCandidate(iq.getSdpMid(), iq.getSdpMLineIndex(), iq.getCandidate());
                    CallManager.getInstance().setIceCandidate(iceCandidate);
                }
                break;
            case "stopCommunication":
                // Only a stop for the current room ends the call. A reason other than "rejected"
                // or "bye" still ends it, but no state is sent.
                if (mCallSession != null  && mCallSession.mRoomId.equals(iq.getRoom()))  {
                    if (iq.getReason().equals("rejected")) {
                        notifyCallState(1);
                    } else if (iq.getReason().equals("bye")) {
                        // 房间号相同发起挂断
                        notifyCallState(2);
                    }
                    CallManager.getInstance().endCall();
                    mCallSession = null;
                }else {
                    JXLog.d("[KurentoManager.processKurentoIQ] get stop from room = " + iq.getRoom());
                }
                break;

            default:
                return IQ.createErrorResponse(iq, XMPPError.from(XMPPError.Condition.bad_request, "event not found"));
        }
        return IQ.createResultIQ(iq);
    }

    private boolean isFromRemoteParty(KurentoIQ iq) {
        // Reads the shared field once, so the null checks and the comparison use the same session
        // even if another thread clears the field meanwhile.
        CallSession session = mCallSession;
        if (session == null || session.remoteParty == null || iq.getFrom() == null) {
            return false;
        }
        String from = JIDUtil.getBareJidFromFullJid(iq.getFrom());
        // Both sides are cut to bare JIDs and compared ignoring case; for example,
        // Agent@host/phone matches a remoteParty of agent@host.
        return from != null && from.equalsIgnoreCase(JIDUtil.getBareJidFromFullJid(session.remoteParty));
    }

    /**
     * Does nothing when no call is current; otherwise it attaches the renderers to the current
     * session and hands over to startPendingCall.
     */
    public void acceptCall(SurfaceViewRenderer localRenderer, SurfaceViewRenderer remoteRenderer) {
        if (mCallSession == null) return;
        CallManager.getInstance().prepareCall(mContext,mCallSession,localRenderer,remoteRenderer);
        startPendingCall();
    }

    public void addCallListener(JXCallListener callListener) {
        // Null and duplicate listeners are ignored, so each registered listener hears each event
        // once.
        if (callListener != null && !mCallListenerList.contains(callListener)) mCallListenerList.add(callListener);
    }

    public void addIncomingCallListener(JXIncommingCallListener listener) {
        // Holds only one listener: a later call replaces the earlier one, and null removes it.
        this.incommingCallListener = listener;
    }

    public void enableAudio(final boolean enable) {
        // Before initKurentoManager the handler is null, so the toggle is dropped with an error
        // log. Afterwards the change runs later on the main thread, not before this method
        // returns.
        if (mUIHandler == null) {
            JXLog.e("enableAudio mUIHandler is null");
            return;
        }
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                CallManager.getInstance().enableAudio(enable);
            }
        });
    }

    public void enableSpeaker(final boolean enable) {
        if (mUIHandler == null) {
            JXLog.e("enableSpeaker mUIHandler is null");
            return;
        }
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                CallManager.getInstance().enableSpeaker(enable);
            }
        });
    }

    public Server.McsICE getMcsIceCoifg() {
        return JXConfigManager.getInstance().getMcsICE();
    }

    public void initKurentoManager(XMPPConnection connection, Context context) {

        this.mContext = context;
        this.mConnection = connection;

        // The cast below holds because the provider registered next parses these IQs as KurentoIQ.
        iqRequestHandler = new AbstractIqRequestHandler("kurento", "jx:call:kurento", IQ.Type.set, IQRequestHandler.Mode.async) {
            @Override
            public IQ handleIQRequest(IQ iq) {
                return processKurentoIQ((KurentoIQ) iq);
            }
        };
        this.mConnection.registerIQRequestHandler(iqRequestHandler);

        ProviderManager.addIQProvider("kurento", "jx:call:kurento", new KurentoIQProvider());

        setServiceEnabled(connection, true);

        // The context stored above is also passed to every prepareCall.
        mUIHandler = new Handler(context.getMainLooper());
    }

    public void notifyCallState(int state) {
        for (JXCallListener listener : mCallListenerList) {
            listener.onStateChanged(state);
        }
    }

    public void notifyError(int error) {
        // Error 10 ends the media and clears the session before the listeners hear of it; every
        // other code is only passed on.
        if (error == 10) {
            CallManager.getInstance().endCall();
            mCallSession = null;
        }
        for (JXCallListener listener : mCallListenerList) {
            listener.onError(error);
        }
    }

    public void notifyIncommingCall(String name) {
        for (JXCallListener listener : mCallListenerList) {
            listener.onIncomingCall(name);
        }
    }

    public void ondestory() {
        // State 4 is sent only if a call was current, but the media is ended and the session
        // cleared either way.
        if (mCallSession != null) {
            notifyCallState(4);
        }
        CallManager.getInstance().endCall();
        mCallSession = null;
    }

    public void processIncommingCall(KurentoIQ request, String name) {

        CallSession session = CallSession.takeIncomingSession(request);
        session.mediaName = "audio";
        mCallSession = session;
        // Ends any media CallManager still holds before the listeners are told about the incoming
        // call.
        CallManager.getInstance().endCall();
        notifyIncommingCall(name);
    }

    public void rejectManually() {
        final CallSession session = mCallSession;
        if (session != null) {
            // The reject runs on a new thread because sendPacket blocks until the reply. The
            // session is cleared only after that send, so until then the manager still counts as
            // busy.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    session.reject();
                    CallManager.getInstance().endCall();
                    mCallSession = null;
                }
            }).start();
        }
    }

    public void removeCallListener(JXCallListener callListener) {
        if (callListener != null) mCallListenerList.remove(callListener);
    }

    public void sendPacket(IQ iq) throws JXException {


        try {
            // Blocks until the reply arrives; a timeout becomes JXException 1613, and error
            // replies and disconnects a JXException too, so the caller never sees success.
            mConnection.createPacketCollectorAndSend(iq).nextResultOrThrow();
        } catch (SmackException.NoResponseException e) {
            JXLog.e("[KurentoManager.sendPacket] send packet timeout iq = " + iq, e);
            throw new JXException(1613, "send packet timeout");
        } catch (XMPPException.XMPPErrorException | SmackException.NotConnectedException e) {
            JXLog.e("[KurentoManager.sendPacket] send packet failed iq = " + iq, e);
            throw new JXException("send packet failed");
        }
    }

    public void startCall(CallSession session) {
        JXLog.d("[KurentoManager.startCall] make call to: " + session.remoteParty);
        // A second call while one is current is only logged and dropped. The caller gets no error,
        // unlike JXVisitorCallManager's busy exception.
        if (mCallSession != null) {
            JXLog.d("[KurentoManager.startCall] sesion is exist , with:" + mCallSession.remoteParty);
            return;
        }
        mCallSession = session;
        // Ends any media CallManager still holds, then prepares the new session with null
        // renderers.
        CallManager.getInstance().endCall();
        CallManager.getInstance().prepareCall(mContext,mCallSession,null,null);
        startPendingCall();
    }
    public void startPendingCall() {

        if (mUIHandler == null) {
            JXLog.e("startPendingCall mUIHandler is null");
            return;
        }
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {

                // Both checks run when the runnable fires on the main thread. By then the call may
                // have been cleared, or its INVITE or accept already sent; in either case nothing
                // starts.
                if (mCallSession == null) return;
                if (mCallSession.requestSent) return;
                CallManager.getInstance().startCall(mCallSession);
            }
        });
    }

    public void startVideoCall(CallSession session,SurfaceViewRenderer localRenderer,SurfaceViewRenderer remoteRenderer) {
        JXLog.d("[KurentoManager.startVideoCall] make call to: " + session.remoteParty);
        if (mCallSession != null) {
            JXLog.d("[KurentoManager.startVideoCall] sesion is exist , with:" + mCallSession.remoteParty);
            return;
        }
        mCallSession = session;
        CallManager.getInstance().endCall();
        CallManager.getInstance().prepareCall(mContext,mCallSession,localRenderer,remoteRenderer);
        startPendingCall();
    }

    public void switchCamera(){
        if (mUIHandler == null) {
            JXLog.e("switchCamera mUIHandler is null");
            return;
        }
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                CallManager.getInstance().switchCamera();
            }
        });
    }

    public void switchRemoteRenderer(final SurfaceViewRenderer switchViewRenderer){
        if (mUIHandler == null) {
            JXLog.e("switchRemoteRenderer mUIHandler is null");
            return;
        }
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                CallManager.getInstance().switchRemoteRenderer(switchViewRenderer);
            }
        });
    }

    public void terminateCall() {
        // The session comes from CallManager; if CallManager has none, mCallSession is left as it
        // is.
        final CallSession session = CallManager.getInstance().getCallSession();
        if (session != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    session.hangup();
                }
            }).start();
            // Unlike rejectManually, the media is ended and the session cleared right away,
            // without waiting for the hang-up reply.
            CallManager.getInstance().endCall();
            mCallSession = null;
        }
        // State 4 is sent even when there was no session to end.
        notifyCallState(4);
    }


}
