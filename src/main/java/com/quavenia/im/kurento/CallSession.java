/*
 * Holds the state of one audio or video call and builds and sends its signalling packets. A
 * session keeps a room id, the peer's address, whether it started the call and a one-shot flag.
 * The private builders turn these into KurentoIQ call, accept, stop and ICE packets addressed to
 * the peer. The public methods pass those packets to JXKurentoManager.sendPacket while holding the
 * session's own lock, so sends on one session never overlap.
 */
package com.quavenia.im.kurento;

import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.kurento.packet.KurentoIQ;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.log.JXLog;

import java.util.List;

import org.webrtc.IceCandidate;

/**
 * 通话会话
 */
public class CallSession {


    /**
     * The managers set this to "audio" for incoming and plain outgoing calls and to "video" for
     * video calls; the constructors leave it null.
     */
    public String mediaName;

    private boolean isInitiator = true; // 当前会话是发起方还是接收方

    /**
     * One flag covers both INVITE and accept, so once either has been sent the other send method
     * returns at once. JXKurentoManager.startPendingCall also reads it and skips starting the call
     * when it is set.
     */
    public boolean requestSent = false; // 用来标志是否已发送accept或invite请求

    /**
     * Field initializers run on every construction, before the constructor body, so this is the
     * username current when the session is created.
     */
    public String localParty = JXEntityFactory.getInstance().getSession().getCurrentXmppUsername(); // 本地（己方）地址（jid全名）
    /**
     * Incoming sessions store the sender's bare JID; outgoing sessions store the address the
     * caller passed, as given.
     */
    public String remoteParty; // 远端（对方）地址（jid全名）

    public String mRoomId; // 房间号
    /**
     * 构造函数
     * @param _toId 客户端地址
     */
    private CallSession(String roomid ,String _toId) {
        mRoomId = roomid;
        remoteParty = _toId;
        isInitiator = true;
    }

    /**
     * 构造函数
     * 在收到INVITE消息时使用
     *
     * @param request INVITE请求
     */
    private CallSession(KurentoIQ request) {
        mRoomId = request.getRoom();
        // From is a full JID such as agent@host/res; only agent@host is kept, so replies go to the
        // bare address.
        remoteParty = JIDUtil.getBareJidFromFullJid(request.getFrom());
        isInitiator = false;

    }

    /**
     * 构造接受请求内容
     *
     * @param sdp sdp信息
     * @return accept请求 可为null
     */
    private KurentoIQ makeAccept(String sdp) {

        KurentoIQ accept = KurentoIQ.accept(sdp,mRoomId);
        accept.setTo(remoteParty);
        return accept;
    }

    /**
     * 用来构造hangup（对话挂断）时发送的请求
     *
     * @return hangup请求 可为null
     */
    private KurentoIQ makeHangup() {

        // The receiving side's stopCommunication branch turns the reason "bye" into state 2;
        // makeReject's "rejected" becomes state 1.
        KurentoIQ hangup = KurentoIQ.stop("bye",mRoomId);
        hangup.setTo(remoteParty);
        return hangup;
    }
    /**
     * 构造INVITE请求
     *
     * @return INVITE请求 可为null
     */
    private KurentoIQ makeInvite(String sdp) {


        KurentoIQ invite = KurentoIQ.call(sdp,mRoomId);
        invite.setTo(remoteParty);

        return invite;
    }

    private KurentoIQ makeIce(IceCandidate iceCandidate) {
        // Copies the candidate's sdp, line index and mid into the packet; the receiving manager
        // rebuilds an IceCandidate from the same three values.
        KurentoIQ onIceCandidate = KurentoIQ.onIceCandidate(iceCandidate.sdp, iceCandidate.sdpMLineIndex, iceCandidate.sdpMid);
        onIceCandidate.setTo(remoteParty);
        return onIceCandidate;
    }

    /**
     * 构造出局会话
     *
     * @return 新的出局会话
     */
    public static CallSession makeOutgoingSession(String roomid ,String toId) {
        return new CallSession(roomid ,toId);
    }

    private KurentoIQ makeReject() {
        KurentoIQ reject = KurentoIQ.stop("rejected",mRoomId);
        reject.setTo(remoteParty);
        return reject;
    }

    /**
     * 构造入局会话
     *
     * @param request 发起会话的INVITE请求
     * @return 新的入局会话
     */
    public static CallSession takeIncomingSession(KurentoIQ request) {
        return new CallSession(request);
    }

    public String getRemoteOffer() {
        return null;
    }

    /**
     * 结束呼叫处理
     */
    public void hangup() {

        JXLog.d("session hangup......");

        synchronized (this) {
            KurentoIQ iq;

            iq = makeHangup();

            // A failed or timed-out send is only printed. The packet is still logged and the
            // method returns normally, so callers cannot tell whether the peer got it.
            try {
                JXKurentoManager.getInstance().sendPacket(iq);
            } catch (JXException e) {
                e.printStackTrace();
            }
            JXLog.d(iq.toString());
        }
    }

    public boolean isInitiator() {
        return isInitiator;
    }

    /**
     * 拒绝accept请求处理
     */
    public void reject() {

        JXLog.d("[CallSession.reject]session reject......");

        synchronized (this) {
            KurentoIQ iq;

            iq = makeReject();


            try {
                JXKurentoManager.getInstance().sendPacket(iq);
            } catch (JXException e) {
                e.printStackTrace();
            }
            JXLog.d(iq.toString());
        }
    }

    /**
     * 发送accept信息,一次性操作
     */
    public void sendAccept(String sdp) {
        synchronized (this) {
            // Second and later calls return without sending, whether the earlier send was an
            // accept or an INVITE.
            if (requestSent) { // 检查accept请求是否已发送
                return;
            }

            try {

                KurentoIQ accept = makeAccept(sdp);
                if (accept != null) {
                    JXKurentoManager.getInstance().sendPacket(accept);
                    // Set only after sendPacket returns without throwing. If it throws, the flag
                    // stays false and a later call builds and sends the packet again.
                    requestSent = true;
                    JXLog.d(accept.toString());
                }
            } catch (Exception e) {
                JXLog.e("[CallSession.sendAccept] exception ", e);
            }
        }
    }

    public void sendIce(List<IceCandidate> candidates){
        synchronized (this) {

            try {
                // Each candidate waits for its own reply. The try wraps the whole loop, so an
                // exception on one candidate also stops the candidates after it from being sent.
                for(IceCandidate iceCandidate : candidates){
                    KurentoIQ ice = makeIce(iceCandidate);
                    if (ice != null) {
                        JXKurentoManager.getInstance().sendPacket(ice);
                        JXLog.d(ice.toString());
                    }
                }
            } catch (Exception e) {
                JXLog.e("[CallSession.sendIce] exception", e);
            }
        }
    }

    /**
     * 发送INVITE信息，一次性操作（只在会话发起方使用）
     */
    public void sendInvite(String sdp) {
        synchronized (this) {
            if (requestSent) { // 检查INVITE请求是否已发送
                return;
            }

            try {
                KurentoIQ invite = makeInvite(sdp);
                if (invite != null) {
                    JXKurentoManager.getInstance().sendPacket(invite);
                    requestSent = true;
                    JXLog.d(invite.toString());
                }
            } catch (Exception e) {
                JXLog.e("[CallSession.sendInvite] exception", e);
            }
        }
    }

}
