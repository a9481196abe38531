/*
 * Drives one WebRTC call on top of PeerConnectionClient and reports its progress to a
 * PeerStatusListener. The owner calls initVideoRenderers for video, then
 * initPeerConnectionFactory, then startCall. startCall builds the peer connection with the
 * configured ICE servers, creates an offer and starts audio routing. PeerConnectionClient
 * callbacks that touch state are reposted to the main looper, where the local description and
 * gathered candidates accumulate until they are handed to the listener once. Remote answers and
 * candidates come back in through setRemoteAnswer and addIceCandidate, and close tears everything
 * down on the main thread.
 */
package com.quavenia.im.kurento;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.quavenia.im.chat.common.config.Server;
import com.quavenia.im.chat.manager.JXConfigManager;
import com.quavenia.im.util.StringUtil;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.lib.call.AppRTCAudioManager;
import com.quavenia.lib.call.AppRTCClient;
import com.quavenia.lib.call.PeerConnectionClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFileRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public class CallHandler implements PeerConnectionClient.PeerConnectionEvents{

    /**
     * Main-looper handler; every PeerConnectionClient callback that changes state or calls the
     * listener is reposted through it.
     */
    private Handler mainHandler;
    private PeerConnectionClient peerConnectionClient;
    private PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;
    private Context context;
    private SurfaceViewRenderer fullscreenRenderer;
    private SurfaceViewRenderer pipRenderer;
    private VideoFileRenderer videoFileRenderer;
    private AppRTCAudioManager audioManager;
    /**
     * The same list object is handed to the listener, and CallManager's consumer reads it on an
     * executor thread while this class may still append on the main looper; copy-on-write
     * iteration works on a snapshot.
     */
    private List<IceCandidate> localCandidates;
    private boolean loopback = false;
    private boolean iceConnected;
    private boolean isInitiator = false;
    private boolean isFrontFacing = true;
    private boolean videoEnabled = false;
    private boolean useCamera2;
    /**
     * Set once the listener has received onIceCompleted, so later candidates do not cause a second
     * report.
     */
    private boolean iceCompleted = false;
    private PeerStatusListener listener = null;
    /**
     * Latest local description from onLocalDescription; stays null until that callback has run,
     * and is what the listener receives as the SDP.
     */
    private SessionDescription localOffer = null;
    /**
     * The peer connection is given these fixed proxies, so their renderer targets can be switched
     * or cleared without touching the connection.
     */
    private final ProxyVideoSink localProxyVideoSink = new ProxyVideoSink();
    private final ProxyVideoSink remoteProxyRenderer = new ProxyVideoSink();
    private EglBase eglBase;


    /**
     * Callbacks to the owner; every one of them is invoked from a task on the main looper.
     */
    interface PeerStatusListener{
        void onIceConnected();
        void onIceDisconnected(String reason);
        void onIceCompleted(SessionDescription sdp, List<IceCandidate> ice);
        void onClosed();
    }

    CallHandler(Context context, PeerStatusListener listener){
        // Camera2 capture is used on API 21 and above, Camera1 below.
        useCamera2 =  Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        mainHandler = new Handler(Looper.getMainLooper());
        audioManager = null;
        localCandidates = new CopyOnWriteArrayList<>();
        localOffer = null;
        eglBase = null;
        this.context = context;
        this.listener = listener;
        // This EGL context is shared by every renderer and by PeerConnectionClient, and is
        // released in disconnect.
        eglBase = EglBase.create();
    }

    private void callClosed(){
        if(this.listener != null){
            this.listener.onClosed();
        }
    }


    private void callConnected() {
        // Drops a connection event that arrives after disconnect has already cleared the client.
        if (peerConnectionClient == null) {
            return;
        }
        // For video calls the local feed is routed to the small renderer and the remote feed to
        // the full-screen one before the listener is told.
        if(peerConnectionParameters.videoCallEnabled)
            this.setSwappedFeeds(false /* isSwappedFeeds */);
        if(this.listener != null){
            this.listener.onIceConnected();
        }
    }

    private void callDisconnected(String reason){
        if (peerConnectionClient == null)
            return;
        if(this.listener != null){
            this.listener.onIceDisconnected(reason);
        }
    }

    /**
     * Returns a capturer for the first front-facing device that yields one, else the first other
     * device that does, else null, and records which kind it got in isFrontFacing for
     * switchCamera's mirroring. Example: on a device whose only camera faces back, the first loop
     * finds nothing, so the second loop returns that capturer with isFrontFacing false.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    isFrontFacing = true;
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    isFrontFacing = false;
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    private VideoCapturer createVideoCapturer() {
        CameraEnumerator enumerator;
        if (useCamera2) {
            enumerator = new Camera2Enumerator(this.context);
        } else {
            enumerator = new Camera1Enumerator(true);
        }
        return createCameraCapturer(enumerator);
    }

    /**
     * Detaches both proxy sinks first so no frame is forwarded to a renderer while it is being
     * released. It then closes the peer connection and releases the renderers, the EGL context and
     * audio routing, nulling each one so a repeated call skips it.
     */
    private void disconnect() {
        remoteProxyRenderer.setTarget(null);
        localProxyVideoSink.setTarget(null);
        if (peerConnectionClient != null) {
            peerConnectionClient.close();
            peerConnectionClient = null;
        }
        if (pipRenderer != null) {
            pipRenderer.release();
            pipRenderer = null;
        }
        if (videoFileRenderer != null) {
            videoFileRenderer.release();
            videoFileRenderer = null;
        }
        if (fullscreenRenderer != null) {
            fullscreenRenderer.release();
            fullscreenRenderer = null;
        }
        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }
        if (audioManager != null) {
            audioManager.stop();
            audioManager = null;
        }

    }


    /**
     * Hands the stored description and candidate list to the listener at most once per handler; if
     * onLocalDescription has not run yet, the listener receives a null description.
     */
    private void iceCompleted(){
        if(this.listener != null && iceCompleted  == false){
            this.listener.onIceCompleted(localOffer, localCandidates);
            iceCompleted = true;
        }
    }


    /**
     * Needs the peerConnectionClient created by initPeerConnectionFactory. It creates an offer
     * whether or not this side initiated, and the resulting description arrives later through
     * onLocalDescription.
     */
    private void initPeerConnection(){
        VideoCapturer videoCapturer = null;
        if (this.peerConnectionParameters.videoCallEnabled) {
            videoCapturer = createVideoCapturer();
            setSwappedFeeds(isInitiator);
        }
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        if(JXConfigManager.getInstance().getMcsICE() != null) {
            Server.McsICE ice = JXConfigManager.getInstance().getMcsICE();
            // STUN and TURN entries are added together only when all four fields are non-empty.
            // If, say, the password is empty, the list stays empty and the connection is built
            // with no ICE servers.
            if(!StringUtil.isNullOrEmpty(ice.turn) && !StringUtil.isNullOrEmpty(ice.stun)
                    && !StringUtil.isNullOrEmpty(ice.username) && !StringUtil.isNullOrEmpty(ice.password)){
                PeerConnection.IceServer stunIceServer = new PeerConnection.IceServer(ice.stun, ice.username, ice.password);
                PeerConnection.IceServer turnIceServer = new PeerConnection.IceServer(ice.turn, ice.username, ice.password);
                iceServers.add(stunIceServer);
                iceServers.add(turnIceServer);
            }
        }
        JXLog.d("[Callhandler.initPeerConnection] ICE SERVER =  " + iceServers);
        AppRTCClient.SignalingParameters signalingParameters = new AppRTCClient.SignalingParameters(iceServers, isInitiator);
        peerConnectionClient.createPeerConnection(localProxyVideoSink, remoteProxyRenderer, videoCapturer, signalingParameters);
        peerConnectionClient.createOffer();
    }

    /**
     * Sends local video to the small renderer and remote video to the full-screen one, and mirrors
     * only the local preview; both renderer fields must already have been set by
     * initVideoRenderers.
     */
    private void setSwappedFeeds(boolean isSwappedFeeds) {
        localProxyVideoSink.setTarget(pipRenderer);
        remoteProxyRenderer.setTarget(fullscreenRenderer);
        fullscreenRenderer.setMirror(false);
        pipRenderer.setMirror(true);
    }

    private void startPeerConnection() {
        JXLog.d("[Callhandler.startPeerConnection] START ");
        // A non-null audioManager marks a call as already started, so a second startCall returns
        // without building another connection.
        if(audioManager != null)
            return;
        initPeerConnection();
        this.audioManager = AppRTCAudioManager.create(this.context);
        // Video calls default to the speakerphone and voice calls to the earpiece.
        this.audioManager.setDefaultAudioDevice(videoEnabled?AppRTCAudioManager.AudioDevice.SPEAKER_PHONE: AppRTCAudioManager.AudioDevice.EARPIECE);
        this.audioManager.start(new AppRTCAudioManager.AudioManagerEvents() {
            @Override
            public void onAudioDeviceChanged(AppRTCAudioManager.AudioDevice selectedAudioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
                JXLog.d("onAudioManagerDevicesChanged: " + availableAudioDevices + ", selected: " + selectedAudioDevice);
            }
        });
    }

    void addIceCandidate(IceCandidate ice){
        if(ice == null)
            return;
        // Passes the candidate straight to the peer connection, so it is only usable between
        // initPeerConnectionFactory and disconnect.
        peerConnectionClient.addRemoteIceCandidate(ice);
    }


    public void changeCaptureFormat(int width, int height, int framerate) {
        if(this.peerConnectionClient != null){
            this.peerConnectionClient.changeCaptureFormat(width, height, framerate);
        }
    }

    void close(){
        // Teardown is posted so it runs after any callback work already queued on the main looper.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                disconnect();
            }
        });
    }

    /**
     * Disables the local audio track and also mutes the microphone through the audio manager; each
     * half is skipped while its object does not exist.
     */
    public void enableAudio(final boolean enable){
        if(this.peerConnectionClient != null){
            this.peerConnectionClient.setAudioEnabled(enable);
        }
        if(this.audioManager != null)
            this.audioManager.setMicrophoneMute(!enable);
    }

    /**
     * Has no effect while a wired headset is the selected output, or before startCall when no
     * audio manager exists.
     */
    public void enableSpeaker(boolean enable){
        if(this.audioManager != null){
            boolean isWiredHeadsetOn = audioManager.getSelectedAudioDevice() == AppRTCAudioManager.AudioDevice.WIRED_HEADSET;
            if (isWiredHeadsetOn) {
                return;
            }
            if (this.audioManager != null) {
                audioManager.setSpeakerphoneOn(enable);
            }
        }
    }

    public void enableVideo(final boolean enable){
        // videoEnabled changes only when a peer connection client exists, but the renderer
        // visibility change is posted in every case.
        if(this.peerConnectionClient != null){
            peerConnectionClient.setVideoEnabled(enable);
            videoEnabled = enable;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                pipRenderer.setVisibility(enable?View.VISIBLE:View.GONE);
                fullscreenRenderer.setVisibility(enable?View.VISIBLE:View.GONE);
            }
        });
    }

    /**
     * Stores the role and media type, builds the connection parameters, client and factory, and
     * shows or hides any renderers already set to match videoEnabled; it must run before
     * startCall. The three audio-processing flags are passed negated and in the order AEC, AGC,
     * NS, which differs from this method's parameter order.
     */
    void initPeerConnectionFactory(boolean isInitiator, boolean videoEnabled, String audiocodec, boolean AecEnable, boolean NsEnable, boolean AgcEnable){
        this.isInitiator = isInitiator;
        this.videoEnabled = videoEnabled;
        /**
         * begin config parameters
         */
        peerConnectionParameters =
                new PeerConnectionClient.PeerConnectionParameters(
                        videoEnabled, loopback, false,
                        320, 240,0, 320,
                        null, false,
                        false,  6,
                        audiocodec, false, false, false, false,
                        !AecEnable, !AgcEnable, !NsEnable,
                        true, false, null);
        /**
         * end config parameters
         */
        peerConnectionClient = new PeerConnectionClient(this.context, eglBase, peerConnectionParameters, this);
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        if (loopback) {
            options.networkIgnoreMask = 0;
        }
        peerConnectionClient.createPeerConnectionFactory(options);
        if(pipRenderer != null)
            pipRenderer.setVisibility(videoEnabled?View.VISIBLE:View.GONE);
        if(fullscreenRenderer != null)
            fullscreenRenderer.setVisibility(videoEnabled?View.VISIBLE:View.GONE);
    }


    /**
     * Binds each given renderer to the shared EGL context; a null argument leaves that renderer
     * unset. The picture-in-picture renderer keeps its whole frame and is layered over the other
     * view, while the full-screen one fills its view and may crop.
     */
    public void initVideoRenderers(final SurfaceViewRenderer pipRenderer, final  SurfaceViewRenderer remoteVideoRenderer){
        this.pipRenderer = pipRenderer;
        this.fullscreenRenderer = remoteVideoRenderer;
        if(this.pipRenderer != null){
            pipRenderer.init(eglBase.getEglBaseContext(), null);
            pipRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            pipRenderer.setZOrderMediaOverlay(true);
            pipRenderer.setEnableHardwareScaler(true /* enabled */);
        }
        if(this.fullscreenRenderer != null){
            fullscreenRenderer.init(eglBase.getEglBaseContext(), null);
            fullscreenRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            fullscreenRenderer.setEnableHardwareScaler( true /* enabled */);
        }
    }

    public boolean isConnected(){
        return iceConnected;
    }

    public boolean isVideoEnabled(){
        return videoEnabled;
    }


    @Override
    public void onConnected() {
        JXLog.d("[CallHandler.onConnected]");
        // iceConnected and the listener call change together on the main looper, so isConnected
        // only turns true once this task has run.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                iceConnected = true;
                callConnected();
            }
        });
    }

    @Override
    public void onDisconnected() {
        JXLog.d("[CallHandler.onDisconnected]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                iceConnected = false;
                // The listener always receives "failed" as the reason for a lost connection.
                callDisconnected("failed");
            }
        });
    }

    @Override
    public void onIceCandidate(final IceCandidate ice) {
        JXLog.d("[CallHandler.onIceCandidate] ice = " + ice);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                localCandidates.add(ice);
                // Candidates are reported only once at least two have been gathered and the newest
                // one's text contains the address tested here. If no candidate ever matches, the
                // listener is never called.
                if(localCandidates.size() >= 2 && ice.toString().contains("127.0.0.1")){
                    iceCompleted();
                }
            }
        });
    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {

    }

    /**
     * Only logged; connection state follows onConnected and onDisconnected instead.
     */
    @Override
    public void onIceConnected() {
        JXLog.d("[CallHandler.oniceConnected]");
    }

    @Override
    public void onIceDisconnected() {
        JXLog.d("[CallHandler.onIceDisconnected]");
    }

    @Override
    public void onLocalDescription(final SessionDescription sdp) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The description is kept for iceCompleted rather than sent here. For video calls,
                // a positive bitrate cap from the parameters is applied once a local description
                // exists.
                localOffer = sdp;
                if (peerConnectionParameters.videoCallEnabled) {
                    int videoMaxBitrate = peerConnectionParameters.videoMaxBitrate;
                    if (videoMaxBitrate > 0) {
                        peerConnectionClient.setVideoMaxBitrate(videoMaxBitrate);
                    }
                }
            }
        });
    }

    @Override
    public void onPeerConnectionClosed() {
        JXLog.d("[CallHandler.onPeerConnectionClosed]");
        // Closure reaches the owner through callClosed on the main looper.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callClosed();
            }
        });

    }

    @Override
    public void onPeerConnectionError(String description) {
        JXLog.d("[CallHandler.onPeerConnectionError] description = " + description);
    }

    @Override
    public void onPeerConnectionStatsReady(StatsReport[] reports) {
        JXLog.d("[CallHandler.onPeerConnectionStatsReady] reports = " + reports);
    }

    public void sendDTMF(String tones){
        if(this.peerConnectionClient != null){
            this.peerConnectionClient.sendDTMF(tones);
        }
    }

    void setRemoteAnswer(String sdpString, List<IceCandidate> ice){
        // The string is wrapped as an ANSWER description. Any candidates given with it are added
        // after it, and a null list applies only the description.
        SessionDescription answer = new SessionDescription( SessionDescription.Type.ANSWER, sdpString);
        peerConnectionClient.setRemoteDescription(answer);
        if(ice == null)
            return;
        for( IceCandidate candidate : ice){
            peerConnectionClient.addRemoteIceCandidate(candidate);
        }
    }


    void startCall(){
        startPeerConnection();
    }

    public void switchCamera(){
        if(this.peerConnectionClient != null){
            this.peerConnectionClient.switchCamera();
            // Mirroring is flipped after a 500 ms delay so the change lands near the camera
            // switch. It assumes the switch succeeds; a voice call has no pipRenderer to mirror.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isFrontFacing = !isFrontFacing;
                    if(pipRenderer != null) pipRenderer.setMirror(isFrontFacing);
                }
            }, 500);
        }
    }

    /**
     * Initializes the new remote renderer on the shared EGL context and then redirects the remote
     * proxy to it. If the renderer was already initialized, init throws; that case is logged at
     * debug level and ignored. Passing null detaches remote video.
     */
    public void switchRemoteRenderer(SurfaceViewRenderer renderer){
        if(renderer != null){
            try{
                renderer.init(eglBase.getEglBaseContext(), null);
                renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                renderer.setEnableHardwareScaler( true /* enabled */);
            }catch (Exception e){
                if(e.getMessage().contains("Already initialized"))
                    JXLog.d("[CallHandle.switchRemoteRenderer] renderer already initialized");
                else
                    JXLog.e("[CallHandle.switchRemoteRenderer] switch exception", e);
            }

        }
        this.remoteProxyRenderer.setTarget(renderer);
    }

    /**
     * Forwards frames to a swappable target and drops them while none is set. Both methods lock
     * the sink, so a target swap never overlaps a frame being delivered.
     */
    private static class ProxyVideoSink implements VideoSink {
        private VideoSink target;

        @Override
        synchronized public void onFrame(VideoFrame frame) {
            if (target == null) {
                return;
            }

            target.onFrame(frame);
        }

        synchronized public void setTarget(VideoSink target) {
            this.target = target;
        }
    }

}
