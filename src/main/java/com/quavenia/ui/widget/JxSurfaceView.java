/*
 * A SurfaceView that owns a MediaPlayer and draws video on its own surface, with helpers to toggle
 * play and pause, seek by percent and format times as mm:ss. setDataPath creates the player
 * lazily, resets it and starts async preparation. The surface callbacks attach the display when
 * the surface appears and release the player when it goes away, so a later setDataPath builds a
 * fresh one. isPause and isPlaying are flags kept by play(), stop() and the setters, not read back
 * from the player. Methods that use the player do nothing or return empty values while there is
 * none.
 */
package com.quavenia.ui.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class JxSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private MediaPlayer mediaPlayer;

    private boolean isPause = false;
    private boolean isPlaying = false;
    private boolean isSurfaceCreated = false;
    private SurfaceHolder surfaceHolder = this.getHolder();

    public JxSurfaceView(Context context) {
        this(context, null);
    }

    public JxSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JxSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Registers this view so surfaceCreated and surfaceDestroyed can track whether a display
        // is available.
        surfaceHolder.addCallback(this);
    }

    public void destroy() {
        if (mediaPlayer != null) {
            // After release the field is nulled, so later calls are no-ops until setDataPath
            // creates a new player.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /*得到当前的播放时间*/
    public String getCurrentTime() {
        String time = "";
        if (mediaPlayer != null) {
            long millis = mediaPlayer.getCurrentPosition();
            // Rounds to the nearest second: 61,600 ms becomes 62,600 and formats as "01:02", while
            // 61,500 stays "01:01" because the remainder must exceed 500.
            long currentPosition = millis % 1000 > 500 ? millis + 1000 : millis;
            //按时长格式化，不随时区偏移
            SimpleDateFormat format = new SimpleDateFormat("mm:ss");
            // With GMT, the millisecond value formats as elapsed time; minutes wrap after an hour,
            // so 3,661,000 ms gives "01:01".
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            time += format.format(currentPosition);
        }
        return time;
    }

    /*得到视频的总时长*/
    public String getDuration() {
        String time = "";
        if (mediaPlayer != null) {
            long millis = mediaPlayer.getDuration();
            // Same rounding as getCurrentTime, for example 95,700 ms becomes 96,700 and formats as
            // "01:36".
            long duration = millis % 1000 > 500 ? millis + 1000 : millis;
            SimpleDateFormat format = new SimpleDateFormat("mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            time += format.format(duration);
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
        //未准备好或直播流时长为0（或-1），没有进度
        if (totalTime <= 0) {
            return 0;
        }
        int currentPosition = mediaPlayer.getCurrentPosition();
        // Integer percent, truncated: 30,000 ms of 120,000 ms gives 25.
        return currentPosition * 100 / totalTime;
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
        // The branch is chosen from the player's real state, and the flags are set to match it.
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
        // This is the inverse of getProgress: 25 of a 120,000 ms video seeks to 30,000 ms, and the
        // truncation can land slightly before the exact point.
        int position = progress * mediaPlayer.getDuration() / 100;
        mediaPlayer.seekTo(position);
    }

    public void setDataPath(String dataPath) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            // If the surface already exists, the display is attached now; otherwise surfaceCreated
            // attaches it later.
            if (isSurfaceCreated) {
                mediaPlayer.setDisplay(surfaceHolder);
            }
        }
        // Reset returns a reused player to idle so a new source can be set.
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(dataPath);
            // Preparation finishes later, so the player is not ready when this returns. On
            // IOException the trace is printed and the player stays reset with no source.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        // The given player is not attached to the surface here; only surfaceCreated attaches a
        // player that was set this way.
        this.mediaPlayer = mediaPlayer;
    }

    public void setPause(boolean pause) {
        isPause = pause;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    /*停止：暂停并回到开头，之后play()仍可播放*/
    public void stop() {
        if (mediaPlayer != null) {
            // Acts only while playing. The position goes back to 0 and isPause is left as it was.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                mediaPlayer.seekTo(0);
                isPlaying = false;
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // setDataPath reads this flag to decide whether it can attach the display right away.
        isSurfaceCreated = true;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(surfaceHolder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        isSurfaceCreated = false;
        if (mediaPlayer != null) {
            // The player is released together with the surface, so its position is lost and a new
            // setDataPath is needed.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

}
