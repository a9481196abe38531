/*
 * Keeps one call session and its CallHandler in a lazily created shared instance, and forwards
 * media controls to the handler while one exists. prepareCall checks permissions and builds the
 * handler with the stored codec and audio-processing settings. Its listener sends the local SDP,
 * as an invite or an accept, and then the local candidates on a single background thread.
 * startCall must follow with the same session, and endCall clears both the session and the
 * handler.
 */
package com.quavenia.im.kurento;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quavenia.im.util.log.JXLog;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;

public class CallManager {

    private static CallManager _instance = null;
    private CallSession callSession = null;
    private CallHandler callHandler = null;
    /**
     * The codec and the three audio-processing switches below take effect only at the next
     * prepareCall, which passes them to the new handler.
     */
    private String audiocodec = null;
    public void setAudiocodec(String audiocodec) {
        this.audiocodec = audiocodec;
    }
    private boolean AecEnable = false;
    public void setAecEnable(boolean aecEnable) {
        AecEnable = aecEnable;
    }
    private boolean NsEnable = false;
    public void setNsEnable(boolean nsEnable) {
        NsEnable = nsEnable;
    }
    private boolean AgcEnable = false;
    public void setAgcEnable(boolean agcEnable) {
        AgcEnable = agcEnable;
    }
    /**
     * A single worker thread, so signaling messages from successive reports go out in the order
     * they were queued.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private static final String[] MANDATORY_PERMISSIONS = {
            "android.permission.MODIFY_AUDIO_SETTINGS",
            "android.permission.RECORD_AUDIO",
            "android.permission.CAMERA",
            "android.permission.INTERNET"
    };

    /**
     * Returns false as soon as any of the four permissions is not granted, and prepareCall then
     * creates nothing.
     */
    private boolean checkPermission(Context context){
        for (String permission : MANDATORY_PERMISSIONS) {
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private CallManager(){

    }

    public static CallManager getInstance(){
        if(_instance == null){
            _instance = new CallManager();
        }
        return _instance;
    }

    void enableAudio(final boolean enable){
        if(this.callHandler != null){
            this.callHandler.enableAudio(enable);
        }
    }

    void enableSpeaker(boolean enable){
        if(this.callHandler == null)
            return;
        this.callHandler.enableSpeaker(enable);
    }

    void endCall(){
        // The session is cleared at once while handler teardown is posted to the main looper;
        // controls issued afterwards find no handler and do nothing.
        this.callSession = null;
        if(this.callHandler != null){
            this.callHandler.close();
            this.callHandler = null;
        }
    }

    CallSession getCallSession(){
        return this.callSession;
    }

    boolean prepareCall(Context context, CallSession callSession, SurfaceViewRenderer local, SurfaceViewRenderer remote){

        if (!checkPermission(context)) {
            return false;
        }
        // Only one session at a time: a second prepare is refused until endCall clears the current
        // one. A session stored by prepareForIncommingCall, still without a handler, is prepared.
        if(this.callSession != null && (this.callSession != callSession || this.callHandler != null))
            return false;
        this.callSession = callSession;
        this.callHandler = new CallHandler(context, new CallHandler.PeerStatusListener() {
            @Override
            public void onClosed() {
                JXLog.d("[CallManager.prepareCall] onClosed");
            }

            @Override
            public void onIceCompleted(final SessionDescription sdp, final List<IceCandidate> ice){
                JXLog.d("[CallManager.prepareCall]on ice completed...local sdp ="+sdp.description + ", ice = " + ice);
                // Sending runs off the main looper. After a 50 ms pause the SDP goes out first, as
                // an invite when this side initiated and as an accept otherwise, followed by the
                // candidate list. An interrupt during the pause is printed and sending continues.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        String sdpString = sdp.description;
                        if(callSession.isInitiator()){
                            callSession.sendInvite(sdpString);
                        }else{
                            callSession.sendAccept(sdpString);
                        }
                        callSession.sendIce(ice);
                    }
                });

            }

            @Override
            public void onIceConnected() {
                JXLog.d("[CallManager.prepareCall] ice Connected");
            }

            @Override
            public void onIceDisconnected(String status) {
                JXLog.d("[CallManager.prepareCall] ice disconnected, status = " + status);
            }

        } );
        // Renderers are set up only when both views are given; if either is null, neither is set
        // up.
        if(local != null && remote != null){
            this.callHandler.initVideoRenderers(local, remote);
        }
        // Only a media name exactly equal to "video" enables video; any other value prepares a
        // voice call.
        boolean vedioEnable = callSession.mediaName.equals("video");
        this.callHandler.initPeerConnectionFactory(this.callSession.isInitiator(), vedioEnable, this.audiocodec, this.AecEnable, this.NsEnable, this.AgcEnable);
        return true;
    }


    /**
     * Stores the session without a handler; prepareCall with this same session answers it, any
     * other session is refused until endCall clears it.
     */
    void prepareForIncommingCall(CallSession callSession){
        this.callSession = callSession;
    }

    void sendDTMF(String dtmf){
        if(this.callHandler != null)
            this.callHandler.sendDTMF( dtmf);
    }

    void setIceCandidate(IceCandidate ice){
        if(this.callHandler != null)
            this.callHandler.addIceCandidate(ice);
    }

    void setRemoteAnswer(String sdpString){
        // Applies only the SDP; remote candidates arrive separately through setIceCandidate.
        if(this.callHandler != null)
            this.callHandler.setRemoteAnswer(sdpString, null);
    }

    boolean startCall(CallSession callSession){
        // Starts only the session that prepareCall stored with a handler; any other session, or
        // one without a handler, returns false.
        if(this.callSession == callSession && this.callHandler != null){
            this.callHandler.startCall();
            return true;
        }
        return false;
    }

    void switchCamera(){
        if(this.callHandler != null){
            this.callHandler.switchCamera();
        }
    }

    void switchRemoteRenderer(SurfaceViewRenderer renderer){
        if(this.callHandler != null){
            this.callHandler.switchRemoteRenderer(renderer);
        }
    }

}
