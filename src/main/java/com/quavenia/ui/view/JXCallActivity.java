/*
 * Drives the screen for one call through JXVisitorCallManager: onCreate shows an incoming-call
 * dialog, places an outgoing call, or waits when the call was already accepted, and callListener
 * reacts to state codes by starting the timer or finishing. A main-thread Handler ticks each
 * second to update the time label, whose text becomes the "duration" result extra. The seek bar
 * and the volume keys stay in step with the voice-call stream volume. Zooming sends the task to
 * the back and binds JXVideoCallService for a floating window, asking for overlay permission
 * first; serviceBinded tracks that binding until restart or destroy releases it.
 */
package com.quavenia.ui.view;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quavenia.im.kurento.JXCallException;
import com.quavenia.im.kurento.JXVisitorCallManager;
import com.quavenia.im.kurento.listener.JXCallListener;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.ui.R;
import com.quavenia.ui.service.JXVideoCallService;
import com.quavenia.ui.utils.JXCommonUtils;
import com.quavenia.ui.utils.floatwindow.SettingsCompat;
import com.quavenia.ui.widget.indicator.JxAvLoadingIndicatorView;

/**
 * Call UI to display call state.
 */
public class JXCallActivity extends JXBaseActivity implements View.OnClickListener {

    /**
     * Intent extras read in onCreate: a non-empty agent name shows the incoming dialog, otherwise
     * acceptCall false places a call with the session id.
     */
    public static final String EXTRA_ACCEPTCALL = "acceptCall";
    public static final String EXTRA_SESSIONID = "sessionId";
    public static final String EXTRA_INCOMMING_AGENT = "inCommingCallName";
    /**
     * Initial text of the time label; while the label still shows it the call has not ticked, and
     * no duration result is set.
     */
    private static final String START_TIME_STR = "00:00:00";
    
    /**
     * Request code for the overlay-permission settings screen, matched in onActivityResult.
     */
    public static final int FLOAT_WINDOW_REQUEST_CODE = 10;

    /**
     * True while the microphone is muted; each mute click passes the old value to enableAudio and
     * then flips it.
     */
    private boolean muteOn = false;
    private ImageView zoomBtn, switchBtn, muteBtn;
    private Button hangupBtn;
    private TextView timeView;
    private SeekBar voiceSeekbar;
    private AudioManager mAudioManager;
    /**
     * Set by openFloatWindow and cleared when onRestart or onDestroy unbinds, so unbindService
     * runs at most once per bind.
     */
    private boolean serviceBinded = false;

    /**
     * Handler message codes: TIME_INCREASE is one tick of the call timer, TIME_TO_FINISH cancels
     * queued ticks.
     */
    private static final int TIME_INCREASE = 1;
    private static final int TIME_TO_FINISH = 3;
    private Handler timeHandler;
    /**
     * Elapsed call time in milliseconds, advanced by 1000 per tick.
     */
    private int timeCount = 0;

    private JxAvLoadingIndicatorView loadingIndicatorView;

    /**
     * The no-argument Handler uses the looper of the creating thread; it is created in onCreate,
     * so ticks and label updates run on the main thread.
     */
    private void initTimeHandler() {
        timeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case TIME_INCREASE:
                        // Each tick queues the next one before updating the label, so the timer
                        // keeps running until a queued TIME_INCREASE is removed.
                        timeHandler.sendEmptyMessageDelayed(
                                TIME_INCREASE, 1000);
                        timeCount += 1000;
                        timeView.setText(timechange(timeCount));
                        break;
                    case TIME_TO_FINISH:
                        // Removing the queued tick ends the self-rescheduling loop.
                        timeHandler.removeMessages(TIME_INCREASE);
                    default:
                        break;
                }
            }
        };
    }

    /**
     * 时分秒转换
     */
    public static String timechange(int time) {
        // Converts milliseconds to whole seconds, then splits into hours, minutes and seconds,
        // each padded to two digits; for example 3725000 becomes 3725 seconds, 62 minutes and 5
        // seconds, then 1 hour and 2 minutes, giving "01:02:05". Hours of 100 or more print with
        // three digits.
        time /= 1000;
        int minute = time / 60;
        int second = time % 60;
        int hour = minute / 60;
        minute %= 60;
        return (hour < 10 ? "0" + hour : "" + hour)
                + ":"
                + (minute < 10 ? "0" + minute : "" + minute)
                + ":"
                + (second < 10 ? "0" + second : "" + second);
    }

    public void initView() {
        zoomBtn = (ImageView) findViewById(R.id.iv_zoom);
        switchBtn = (ImageView) findViewById(R.id.iv_switch);
        muteBtn = (ImageView) findViewById(R.id.iv_mute);
        hangupBtn = (Button) findViewById(R.id.btn_hangup);
        zoomBtn.setOnClickListener(this);
        switchBtn.setOnClickListener(this);
        muteBtn.setOnClickListener(this);
        hangupBtn.setOnClickListener(this);
        voiceSeekbar = (SeekBar) findViewById(R.id.sb_voice_control);
        // Tints the seek bar thumb opaque white.
        voiceSeekbar.getThumb().setColorFilter(Color.parseColor("#ffffffff"), PorterDuff.Mode.SRC_ATOP);
        voiceSeekbar.setOnSeekBarChangeListener(seekBarChangeListener);
        timeView = (TextView) findViewById(R.id.tv_time);
        loadingIndicatorView = (JxAvLoadingIndicatorView) findViewById(R.id.loading);
    }

    /**
     * Must run after initView, since it sizes voiceSeekbar; the bar's range is the voice-call
     * stream's maximum and its position the current volume.
     */
    public void initVoiceBarPosition() {
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        voiceSeekbar.setMax(maxVolume);
        voiceSeekbar.setProgress(currentVolume);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        JXLog.d("[JXCallActivity.onActivityResult]result ,req= " + requestCode + " , res = "
                + resultCode);
        switch (requestCode) {
            case FLOAT_WINDOW_REQUEST_CODE:
                // After the settings screen returns, the check waits 500 ms and opens the floating
                // window only if permission is now granted and no binding is active yet.
                zoomBtn.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!serviceBinded && SettingsCompat.canDrawOverlays(JXCallActivity.this)) {
                            openFloatWindow();
                        }
                    }
                }, 500);
                break;
        }
    }

    /**
     * On a JXCallException the activity shows a busy message for error code 2, a generic failure
     * message for any other code, and closes.
     */
    public void makeVoiceCall(String sessionId) {
        try {
            JXVisitorCallManager.makeCall(sessionId);
        } catch (JXCallException e) {
            JXLog.e("[JXCallActivity.makeVoiceCall] make call failed", e);
            JXCommonUtils.showToast(this, getString(e.getCode() == 2 ? R.string.jx_call_busy : R.string.jx_call_failed));
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_zoom) {
            JXLog.d("[JXCallActivity.onClick] click zoom");
            if (SettingsCompat.canDrawOverlays(this)) {
                openFloatWindow();
            } else {
                showFloatpermissionDialog();
            }
        } else if (id == R.id.iv_switch) {
            JXVisitorCallManager.getInstance().switchCarmer();
        } else if (id == R.id.iv_mute) {
            // enableAudio gets the current mute flag: false while unmuted, which turns audio off
            // and shows the muted icon and toast; the flag is flipped only afterwards.
            JXVisitorCallManager.getInstance().enableAudio(muteOn);
            muteBtn.setImageResource(muteOn ? R.drawable.jx_ic_microphone_mute : R.drawable.jx_ic_microphone_mute_on);
            JXCommonUtils.showToast(JXCallActivity.this, getString(muteOn ? R.string.jx_call_end_of_mute : R.string.jx_call_muted));
            muteOn = !muteOn;
        } else if (id == R.id.btn_hangup) {
            JXLog.d("[JXCallActivity.onClick] click hangup");
            // The click itself does not finish the activity; closing is left to callListener's
            // state handling.
            JXVisitorCallManager.getInstance().terminateCall();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        JXLog.d("[JXCallActivity.onCreate] onCreate");
        // Window feature and flags are set before super.onCreate and setContentView, since
        // requestWindowFeature must precede adding content; the screen stays on for the whole
        // call.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        JXCommonUtils.setTranslucentStatus(this);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jx_activity_call);
        initView();
        // initView must run first, as these calls use the views it finds.
        initVoiceBarPosition();
        initTimeHandler();
        // The listener is registered before any call is placed or accepted, so state changes from
        // that call reach this screen; onDestroy removes it.
        JXVisitorCallManager.getInstance().addCallListener(callListener);
        if (!TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_INCOMMING_AGENT))) {
            showIncommingCallDialog(getIntent().getStringExtra(EXTRA_INCOMMING_AGENT));
        } else {
            // When acceptCall is true neither branch acts, and the screen only waits for state
            // callbacks.
            if (!getIntent().getBooleanExtra(EXTRA_ACCEPTCALL, false)) {
                makeVoiceCall(getIntent().getStringExtra(EXTRA_SESSIONID));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops callbacks into this destroyed activity's views.
        JXVisitorCallManager.getInstance().removeCallListener(callListener);
        if (serviceBinded) {
            unbindService(mVideoServiceConnection);
            serviceBinded = false;
        }
        // Stops the timer's self-rescheduling after the screen is gone.
        timeHandler.sendEmptyMessageDelayed(TIME_TO_FINISH, 1000);
    }

    /**
     * Receives call states from the manager; each UI action is posted with runOnUiThread so it
     * runs on the main thread whatever thread delivers the callback.
     */
    JXCallListener callListener = new JXCallListener() {
        @Override
        public void onStateChanged(int callState) {
            JXLog.d("[JXCallActivity.onStateChanged] status code = " + callState);
            // Before acting on the new state, a timer text other than 00:00:00 is stored as the
            // "duration" extra in the result, so a caller using startActivityForResult gets the
            // last shown call length.
            String time = timeView.getText().toString();

            if(!START_TIME_STR.equals(time)) {
                JXCallActivity.this.setResult(RESULT_OK, getIntent().putExtra("duration", time));
            }

            // State 3 hides the loading animation and starts the timer one second later; states 1,
            // 2 and 4 show a toast and close the screen; other codes only update the result.
            switch (callState) {
                case 3: // call answered
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingIndicatorView.hide();
                            timeHandler.sendEmptyMessageDelayed(
                                    TIME_INCREASE, 1000);
                        }
                    });
                    break;
                case 2: // hung up by the other side
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JXCommonUtils.showToast(JXCallActivity.this, getString(R.string.jx_call_bye));
                            finish();
                        }
                    });
                    break;
                case 1: // rejected
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JXCommonUtils.showToast(JXCallActivity.this, getString(R.string.jx_call_reject));
                            JXCallActivity.this.finish();
                        }
                    });
                    break;
                case 4: // terminated
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JXCommonUtils.showToast(JXCallActivity.this, getString(R.string.jx_call_terminate));
                            JXCallActivity.this.finish();
                        }
                    });
                default:
                    break;
            }
        }

        @Override
        public void onError(int errorCode) {
            // 10: invite timed out
            if (10 == errorCode) {
                // Other error codes are ignored, and on this one the screen stays open.
                JXCallActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JXCommonUtils.showToast(JXCallActivity.this, "invite time out");
                    }
                });
            }
        }

        @Override
        public void onIncomingCall(String callerName) {

        }
    };


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The method returns false after the default handling in super; volume keys also resync
        // the seek bar 200 ms later, so it reads the volume after the key press has taken effect.
        super.onKeyDown(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // 延时 200ms 处理
                voiceSeekbar.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        int currentVolume = mAudioManager
                                .getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                        voiceSeekbar.setProgress(currentVolume);
                    }
                }, 200);
                break;
        }
        return false;
    }

    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags change the volume; reading the applied volume back snaps the bar to
            // the level the stream accepted, and that programmatic setProgress arrives with
            // fromUser false, so it does not recurse.
            if (fromUser) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, progress,
                        AudioManager.FLAG_VIBRATE);
                seekBar.setProgress(mAudioManager
                        .getStreamVolume(AudioManager.STREAM_VOICE_CALL));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    @Override
    protected void onRestart() {
        super.onRestart();
        JXLog.d("[JXCallActivity.onRestart] onRestart");
        // Returning to the screen ends the floating-window binding; a failure to unbind is logged
        // and restart continues.
        if (serviceBinded) {
            try {
                unbindService(mVideoServiceConnection);
                serviceBinded = false;
            } catch (Exception e) {
                JXLog.e("[JXCallActivity.onRestart] unbind exception", e);
            }
        }
    }

    public void showFloatpermissionDialog() {
        new AlertDialog.Builder(this).setMessage("没有悬浮窗权限，是否前往设置打开？")
                .setPositiveButton(getString(R.string.jx_continue), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //启动Activity让用户授权
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        // The result of this settings screen is handled in onActivityResult under
                        // FLOAT_WINDOW_REQUEST_CODE.
                        startActivityForResult(intent, FLOAT_WINDOW_REQUEST_CODE);
                    }
                })
                .setNegativeButton(getString(R.string.jx_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create().show();
    }

    public void openFloatWindow() {
        // The call screen goes to the background and the service is bound with BIND_AUTO_CREATE,
        // so it is created if not running; the flag is set at once, before onServiceConnected.
        moveTaskToBack(true);
        bindService(new Intent(this, JXVideoCallService.class), mVideoServiceConnection,
                Context.BIND_AUTO_CREATE);
        serviceBinded = true;
    }

    ServiceConnection mVideoServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to the service's MyBinder; the service object it returns is not
            // kept.
            JXVideoCallService.MyBinder myBinder = (JXVideoCallService.MyBinder) binder;
            myBinder.getService();
            JXLog.d("[JXCallActivity.mVideoServiceConnection] on service connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            JXLog.d("[JXCallActivity.mVideoServiceConnection] on service disconnected");
        }
    };

    /**
     * Built once on first use and shown again on later calls; its message is set only at build
     * time.
     */
    private AlertDialog inCommingCallDialog = null;

    public void showIncommingCallDialog(String agentName) {
        String content = String.format(getString(R.string.jx_agent_call_invite), agentName);
        if (inCommingCallDialog == null) {
            inCommingCallDialog = new AlertDialog.Builder(this).setMessage(content)
                    .setPositiveButton(getString(R.string.jx_accept),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Accepting leaves the activity open so callListener can
                                    // handle the answered state; both arguments passed are null.
                                    JXVisitorCallManager.getInstance().accept(null, null);
                                }
                            })
                    .setNegativeButton(getString(R.string.jx_reject),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Rejecting tells the manager and closes the screen at once.
                                    JXVisitorCallManager.getInstance().reject();
                                    JXCallActivity.this.finish();
                                }
                            }).create();
        }
        inCommingCallDialog.show();
    }

}
