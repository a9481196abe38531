/*
 * Plays one local video full screen in a JxSurfaceView, with a seek bar, elapsed and total time
 * labels, a play/pause icon and an optional send button. The path and the send flag come from the
 * launching intent. Each onResume hands the path to the surface, attaches prepare, completion and
 * error listeners to its MediaPlayer and starts a fresh 100 ms timer; each onPause stops playback
 * and cancels that timer. The timer thread only posts work to the main-thread handler, which
 * copies the playback position into the seek bar and labels and auto-hides the play icon after
 * taps. Pressing send returns the path to the caller with RESULT_OK.
 */
package com.quavenia.ui.view;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quavenia.im.util.log.JXLog;
import com.quavenia.ui.R;
import com.quavenia.ui.utils.JXCommonUtils;
import com.quavenia.ui.widget.JxSurfaceView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 视频播放
 *
 */
public class JxVideoViewActivity extends JXBaseActivity implements View.OnClickListener {

	private static final String TAG = JxVideoViewActivity.class.getSimpleName();
	private JxSurfaceView jxSurface;
	private SeekBar seek;
	private ImageView ivPS;
	private TextView tvTime;
	private TextView tvDuration;
	private ImageView ivFinish;
	private RelativeLayout rlRoot;
	private Timer seekTimer;
	private Handler handler = new Handler();
	/**
	 * Time of the last tap that showed the play/pause icon; -1 means no auto-hide is pending. The
	 * timer hides the icon once more than 1500 ms have passed and then resets this to -1.
	 */
	private long lastClickLong = -1;
	private Button btnSend;
	private String localPath;
	/**
	 * Read from the "isSend" extra with a default of false, so the one-argument startVideoAct
	 * never shows the send button.
	 */
	private boolean isSendBtn ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		JXCommonUtils.setTranslucentStatus(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jx_activity_videoview);

		localPath = getIntent().getStringExtra("videoUrl");
		isSendBtn = getIntent().getBooleanExtra("isSend",false);
		// A missing or empty path ends the activity; TextUtils.isEmpty treats null as empty.
		if (TextUtils.isEmpty(localPath)) {
			JXLog.e(TAG + ".onCreate localPath is null ");
			finish();
		}
		initView();
	}

	private void initView() {
		jxSurface = (JxSurfaceView) findViewById(R.id.jx_surface);
		seek = (SeekBar) findViewById(R.id.seek);
		ivPS = (ImageView) findViewById(R.id.iv_playOrStop);
		tvTime = (TextView) findViewById(R.id.tv_time);
		tvDuration = (TextView) findViewById(R.id.tv_duration);
		ivFinish = (ImageView) findViewById(R.id.iv_finish);
		rlRoot = (RelativeLayout) findViewById(R.id.rl_root);
		btnSend = (Button) findViewById(R.id.btn_video_send);

		btnSend.setOnClickListener(this);
		rlRoot.setOnClickListener(this);

		ivPS.setOnClickListener(this);
		jxSurface.setOnClickListener(this);
		ivFinish.setOnClickListener(this);

		viewVisivility(View.VISIBLE);

		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek the video. The timer's own setProgress calls arrive with
				// fromUser false, so they do not feed back into seekTo.
				if (fromUser && jxSurface != null) {
					jxSurface.seekTo(progress);
				}
			}
		});

	}

	/**
	 * Ticks every 100 ms, starting at once. Ticks while the surface is not playing do nothing, so
	 * the labels freeze on pause. UI work is posted to handler because TimerTask runs on its own
	 * thread.
	 */
	private void initTimer() {
		seekTimer = new Timer();
		seekTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (null != jxSurface && jxSurface.isPlaying()) {
					handler.post(() -> {
						int currentTime = jxSurface.getProgress();

						// Example: a tap at time t followed by a tick at t+1600 ms hides the icon,
						// while a tick at t+1400 ms leaves it showing.
						if (lastClickLong > 0 && (System.currentTimeMillis() - lastClickLong) > 1500) {
							ivPS.setVisibility(View.GONE);
							lastClickLong = -1;
						}

						tvTime.setText(jxSurface.getCurrentTime());
						seek.setProgress(currentTime);
						tvDuration.setText(jxSurface.getDuration());
					});
				}
			}
		}, 0, 100);
	}

	/**
	 * Shows the pause drawable only while the video is playing and not paused; stopped, paused and
	 * finished states all get the play drawable.
	 */
	private void changeIvBgRes() {
		if (jxSurface.isPlaying() && !jxSurface.isPause()) {
			ivPS.setBackgroundResource(R.drawable.jx_ic_video_pause);
		} else {
			ivPS.setBackgroundResource(R.drawable.jx_ic_video_play_pressed);
		}
	}

	private void viewVisivility(int visivility) {
		seek.setVisibility(visivility);
		tvDuration.setVisibility(visivility);
		tvTime.setVisibility(visivility);
	}

	public static void startVideoAct(Activity activity, String localUrl) {
		Intent intent = new Intent(activity, JxVideoViewActivity.class);
		intent.putExtra("videoUrl", localUrl);
		activity.startActivity(intent);
	}

	/**
	 * @param activity
	 * @param localUrl
	 * @param isSend Whether to display the send button, true for display, false for not display.
	 */
	public static void startVideoAct(Activity activity, String localUrl, boolean isSend) {
		Intent sendIntent = new Intent(activity, JxVideoViewActivity.class);
		sendIntent.putExtra("videoUrl", localUrl);
		sendIntent.putExtra("isSend",isSend);
		// Request code 25 lets the caller match the result, which carries the path under
		// "localPath" when send is pressed.
		activity.startActivityForResult(sendIntent, 25);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (jxSurface != null) {
			// The path is set again on every resume because onPause stops the surface.
			jxSurface.setDataPath(localPath);
			mediaListener(jxSurface.getMediaPlayer());
		}
		if (btnSend != null) {
			btnSend.setVisibility(isSendBtn ? View.VISIBLE : View.GONE);
		}
		initTimer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (jxSurface != null) {
			jxSurface.setPlaying(false);
			jxSurface.stop();
		}
		if (null != seekTimer) {
			seekTimer.cancel();
			seekTimer = null;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (jxSurface != null) {
			jxSurface.destroy();
		}
	}

	private void mediaListener(final MediaPlayer mp) {

		// Playback starts 100 ms after preparation. The surface is resized before start so that
		// the video keeps its aspect ratio inside layoutPlay.
		mp.setOnPreparedListener(player -> handler.postDelayed(() -> {
			if (player == null) {
				JXLog.e("mediaListener onPrepared mp is null ");
				return;
			}
			jxSurface.setPause(false);
			int vWidth = player.getVideoWidth();
			int vHeight = player.getVideoHeight();
			LinearLayout layout = (LinearLayout) findViewById(R.id.layoutPlay);
			int cWidth = layout.getWidth();
			int cHeight = layout.getHeight();

			float wRatio = (float) vWidth / (float) cWidth;
			float hRatio = (float) vHeight / (float) cHeight;

			// The larger ratio sets the scale, so the video fits on both sides. Example: a
			// 1920x1080 video in a 1080x1920 container gives ratios of 1.78 and 0.5625; dividing
			// by 1.78 yields 1080x608 (607.5 rounded up).
			float ratio = Math.max(wRatio, hRatio);

			int playWidth = (int) Math.ceil((float) vWidth / ratio);
			int playHeight = (int) Math.ceil((float) vHeight / ratio);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(playWidth, playHeight);
			params.gravity = Gravity.CENTER;
			jxSurface.setLayoutParams(params);

			jxSurface.setPlaying(true);
			mp.start();
		},100));

		// After 200 ms this rewinds to the start and clears both flags, so the next play tap
		// restarts the video. It then shows the icon with the play drawable.
		mp.setOnCompletionListener(player -> handler.postDelayed(() -> {
			jxSurface.seekTo(0);
			jxSurface.setPause(false);
			jxSurface.setPlaying(false);
			ivPS.setVisibility(View.VISIBLE);
			changeIvBgRes();
		},200));

		mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
				JXLog.e(TAG + " setOnErrorListener what = " + what + " extra = " + extra);
				// Returning false lets MediaPlayer go on to call the completion listener, so an
				// error also resets the player to its start state.
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_playOrStop) {
			lastClickLong = System.currentTimeMillis();
			jxSurface.play();
			changeIvBgRes();
			// Hides the icon at once only when play() left the surface running; otherwise the icon
			// stays visible with the play drawable.
			if (jxSurface.isPlaying() && !jxSurface.isPause()) {
				ivPS.setVisibility(View.GONE);
			}
		} else if (v.getId() == R.id.jx_surface || v.getId() == R.id.rl_root) {
			// Taps on the video or the background toggle the controls. A hidden icon brings back
			// the icon, seek bar and times and arms the auto-hide; a visible icon hides them all.
			// The auto-hide later removes only the icon.
			if (ivPS.getVisibility() != View.VISIBLE) {
				lastClickLong = System.currentTimeMillis();
				ivPS.setVisibility(View.VISIBLE);
				viewVisivility(View.VISIBLE);
			} else if (ivPS.getVisibility() != View.GONE) {
				ivPS.setVisibility(View.GONE);
				viewVisivility(View.GONE);
			}
			changeIvBgRes();
		} else if (v.getId() == R.id.iv_finish) {

			finish();
		}else if (v.getId() == R.id.btn_video_send){
			if (TextUtils.isEmpty(localPath)) {
				JXLog.e("JxvideoViewActivity send LocalPath is null");
				return;
			}

			// The result reuses the intent that started this activity, with the path added under
			// "localPath".
			Intent data = getIntent().putExtra("localPath", localPath);
			setResult(Activity.RESULT_OK,data);
			finish();
		}

	}
}
