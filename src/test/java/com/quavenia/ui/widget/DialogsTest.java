/*
 * Drives three widgets through Robolectric shadows. An evaluation dialog lists its options and
 * scores, shows the chosen option and closes on commit. A common dialog routes each of its three
 * buttons to the matching listener and dismisses itself. A surface view attaches its media player
 * to an existing surface, formats the clip length, and can play again after a stop. The latest
 * dialog and the media player shadow are read back to check each step.
 */
package com.quavenia.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quavenia.im.chat.common.entity.JXSatisfication;
import com.quavenia.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * This reads the displayed text of a TextView found by id under any view, including a dialog's
     * decor view.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void evaluateDialogShowsTheOptionsAndTheChosenScore() {
        // With the second constructor argument 1, each option row shows its score. For example,
        // option 0 shows "5分".
        JXSatisfication satisfication = new JXSatisfication("请对本次服务进行评价", 1, Arrays.asList(
                new JXSatisfication.Option("非常满意", 5), new JXSatisfication.Option("不满意", 1)));
        new JXEvaluateDialog(activity, satisfication).show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("请对本次服务进行评价", text(dialog.getWindow().getDecorView(), R.id.dl_ev_content));
        ListView options = dialog.findViewById(R.id.lv_ev);
        assertEquals(2, options.getAdapter().getCount());
        View row = options.getAdapter().getView(0, null, new FrameLayout(activity));
        assertEquals("非常满意", text(row, R.id.tv_ev_text));
        assertEquals("5分", text(row, R.id.tv_ev_score));

        // Clicking position 1 chooses "不满意", which the value label then shows after its fixed
        // prefix.
        options.performItemClick(null, 1, 1);
        assertEquals("服务评价评分 :不满意", text(dialog.getWindow().getDecorView(), R.id.dl_tv_evaluteValue));
        dialog.findViewById(R.id.dl_btn_commit).performClick();
        assertFalse(dialog.isShowing());

        // The options are reused with the second argument 3. In that case the score column is gone
        // and choosing an option leaves the value label empty.
        new JXEvaluateDialog(activity, new JXSatisfication("评价", 3, satisfication.getOptions())).show();
        Dialog stars = ShadowDialog.getLatestDialog();
        ListView starOptions = stars.findViewById(R.id.lv_ev);
        View starRow = starOptions.getAdapter().getView(0, null, new FrameLayout(activity));
        assertEquals(View.GONE, starRow.findViewById(R.id.tv_ev_score).getVisibility());
        starOptions.performItemClick(null, 0, 0);
        assertEquals("", text(stars.getWindow().getDecorView(), R.id.dl_tv_evaluteValue));
    }

    @Test
    public void commonDialogButtonsReachTheirListeners() {
        List<String> taps = new ArrayList<>();
        JxCommonDialog common = new JxCommonDialog(activity);
        common.setDialogListener(new JxCommonDialog.onDialogListener() {
            public void onCancel(View v) {
                taps.add("cancel");
            }

            public void onOkClick(View v) {
                taps.add("ok");
            }
        });
        common.setOnDialogLeaveListener(v -> taps.add("leave"));
        // The same dialog object is shown again before each tap, because every tap must close it.
        // The taps go in the order ok, cancel, leave, and the leave button reaches the separate
        // leave listener rather than onCancel.
        for (int id : new int[]{R.id.tv_dl_ok, R.id.tv_dl_cancel, R.id.tv_dl_leave}) {
            common.show(true);
            Dialog dialog = common.getDialog(activity);
            dialog.findViewById(id).performClick();
            assertFalse(dialog.isShowing());
        }
        // The recorded order must match the loop order exactly, so each button calls one listener,
        // once.
        assertEquals(Arrays.asList("ok", "cancel", "leave"), taps);
    }

    @Test
    public void surfaceViewShowsItsPlayerAndTimesAndPlaysAgainAfterStop() {
        String clip = "/sdcard/DCIM/clip.mp4";
        String live = "http://127.0.0.1/live.m3u8";
        // ShadowMediaPlayer needs registered info for each data source. The clip lasts 75000 ms,
        // and the live stream reports 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(75000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(live), new ShadowMediaPlayer.MediaInfo(0, 0));
        TimeZone zone = TimeZone.getDefault();
        // The default zone is switched to one with a half-hour offset, so the "01:15" check runs
        // under a zone that is not a whole number of hours. The finally block restores the zone
        // for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            JxSurfaceView view = new JxSurfaceView(activity);
            view.surfaceCreated(view.getHolder()); // the surface is up before a path is set
            view.setDataPath(clip);
            MediaPlayer player = view.getMediaPlayer();
            shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as on a device
            // Because surfaceCreated came before setDataPath, the player must already hold the
            // view's holder.
            assertSame(view.getHolder(), ReflectionHelpers.getField(player, "mSurfaceHolder"));
            // Idling runs the player's posted preparation, after which getDuration can report
            // 75000 ms as "01:15".
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("01:15", view.getDuration());
            view.play();
            view.stop();
            // Under EMULATE, starting a stopped player without preparing it again would not play.
            // isPlaying therefore checks that play prepares again after stop.
            view.play();
            assertTrue(player.isPlaying());
            view.setDataPath(live);
            // Switching to the live source, whose duration is 0, leaves the progress at 0.
            assertEquals(0, view.getProgress());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
