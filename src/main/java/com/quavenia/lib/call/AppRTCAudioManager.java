/*
 * Holds the state between start() and stop(): the saved mode, speaker and mute, whether a wired
 * headset is plugged, and the selected device. start() saves that state, switches to communication
 * mode, unmutes, registers the headset receiver and picks the first device. Each plug event
 * re-runs updateAudioDeviceState, which moves the speaker and calls the listener only when the
 * choice changes. stop() unregisters the receiver, so it must follow start(); Android throws
 * IllegalArgumentException for a receiver that is not registered.
 */
package com.quavenia.lib.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.quavenia.im.util.log.JXLog;

import java.util.HashSet;
import java.util.Set;

/**
 * Routes call audio through Android's AudioManager: communication mode for the call, the default
 * device (earpiece or speaker) until a wired headset is plugged in, the speaker and the
 * microphone mute. stop() gives back the mode, speaker and mute found at start().
 */
public class AppRTCAudioManager {

    public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final Context context;
    private final AudioManager audioManager;
    private AudioManagerEvents audioManagerEvents;
    private AudioDevice defaultAudioDevice = AudioDevice.EARPIECE;
    private AudioDevice selectedAudioDevice;
    private boolean hasWiredHeadset;
    private int savedAudioMode;
    private boolean savedIsSpeakerPhoneOn;
    private boolean savedIsMicrophoneMute;

    private final BroadcastReceiver wiredHeadsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // In ACTION_HEADSET_PLUG broadcasts the "state" extra is 1 when plugged and 0 when
            // unplugged; a missing extra counts as unplugged.
            hasWiredHeadset = intent.getIntExtra("state", 0) == 1;
            JXLog.d("[AppRTCAudioManager.onReceive] wired headset = " + hasWiredHeadset);
            updateAudioDeviceState();
        }
    };

    private AppRTCAudioManager(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    public void start(AudioManagerEvents audioManagerEvents) {
        this.audioManagerEvents = audioManagerEvents;
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        savedIsMicrophoneMute = audioManager.isMicrophoneMute();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        setMicrophoneMute(false);
        // Read before registering, so the first device choice is right even before any broadcast
        // arrives.
        hasWiredHeadset = audioManager.isWiredHeadsetOn();
        context.registerReceiver(wiredHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        updateAudioDeviceState();
    }

    public void stop() {
        context.unregisterReceiver(wiredHeadsetReceiver);
        // Restores speaker and mute first and then the mode saved in start().
        setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        setMicrophoneMute(savedIsMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        audioManagerEvents = null;
        // Reset so that the next start() sees a change and reports its device choice again.
        selectedAudioDevice = null;
    }

    /** The device used while no wired headset is plugged in; set before start(). */
    public void setDefaultAudioDevice(AudioDevice defaultDevice) {
        defaultAudioDevice = defaultDevice;
    }

    public AudioDevice getSelectedAudioDevice() {
        return selectedAudioDevice;
    }

    public void setSpeakerphoneOn(boolean on) {
        audioManager.setSpeakerphoneOn(on);
    }

    public void setMicrophoneMute(boolean on) {
        audioManager.setMicrophoneMute(on);
    }

    /**
     * The available set always has two entries: the speaker and either the headset or the
     * earpiece. A plugged headset always wins; otherwise the default is used. With default
     * SPEAKER_PHONE, plugging a headset selects WIRED_HEADSET with the speaker off, and unplugging
     * it selects SPEAKER_PHONE with the speaker on.
     */
    private void updateAudioDeviceState() {
        Set<AudioDevice> available = new HashSet<>();
        available.add(AudioDevice.SPEAKER_PHONE);
        available.add(hasWiredHeadset ? AudioDevice.WIRED_HEADSET : AudioDevice.EARPIECE);
        AudioDevice selected = hasWiredHeadset ? AudioDevice.WIRED_HEADSET : defaultAudioDevice;
        // The speaker and the callback are touched only when the selection changes, so repeated
        // broadcasts with the same state do nothing.
        if (selected != selectedAudioDevice) {
            selectedAudioDevice = selected;
            setSpeakerphoneOn(selected == AudioDevice.SPEAKER_PHONE);
            // Null before start() and after stop().
            if (audioManagerEvents != null) {
                audioManagerEvents.onAudioDeviceChanged(selectedAudioDevice, available);
            }
        }
    }
}
