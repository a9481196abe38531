package com.quavenia.ui.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.text.SimpleDateFormat;

public class JxSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private MediaPlayer mediaPlayer;

    private boolean isPause = false;
    private boolean isPlaying = false;
    private SurfaceHolder surfaceHolder = this.getHolder();

    public JxSurfaceView(Context context) {
        this(context, null);
    }

    public JxSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JxSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        surfaceHolder.addCallback(this);
    }

    public void destroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    /*得到当前的播放时间*/
    public String getCurrentTime() {
        String time = "";
        if (mediaPlayer != null) {
            long l = mediaPlayer.getCurrentPosition();
            long currentPosition = l % 1000 > 500 ? l + 1000 : l;
            time += new SimpleDateFormat("mm:ss").format(currentPosition);
        }
        return time;
    }

    /*得到视频的总时长*/
    public String getDuration() {
        String time = "";
        if (mediaPlayer != null) {
            long d = mediaPlayer.getDuration();
            long duration = d % 1000 > 500 ? d + 1000 : d;
            time += new SimpleDateFormat("mm:ss").format(duration);
        }
        return time;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /*得到播放进度*/
    public int getProgress() {

        if (mediaPlayer == null) {
            return 0;
        }
        int totalTime = mediaPlayer.getDuration();
        int currentPosition = mediaPlayer.getCurrentPosition();
        int value = currentPosition * 100 / totalTime;
        return value;
    }

    public boolean isPause() {
        return isPause;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    /*播放和暂停*/
    public void play() {
        if (mediaPlayer == null) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            isPause = true;
            isPlaying = false;
        } else {
            isPause = false;
            isPlaying = true;
            mediaPlayer.start();
        }
    }

    public void seekTo(int progress) {
        if (mediaPlayer == null) {
            return;
        }
        int i = progress * mediaPlayer.getDuration();
        int position = i / 100;
        mediaPlayer.seekTo(position);
    }

    public void setDataPath(String dataPath) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(dataPath);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    public void setPause(boolean pause) {
        isPause = pause;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    /*停止*/
    public void stop() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                isPlaying = false;
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(surfaceHolder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

}
