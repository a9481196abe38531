package com.quavenia.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void evaluateDialogShowsTheOptionsAndTheChosenScore() {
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

        options.performItemClick(null, 1, 1);
        assertEquals("服务评价评分 :不满意", text(dialog.getWindow().getDecorView(), R.id.dl_tv_evaluteValue));
        dialog.findViewById(R.id.dl_btn_commit).performClick();
        assertFalse(dialog.isShowing());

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
        for (int id : new int[]{R.id.tv_dl_ok, R.id.tv_dl_cancel, R.id.tv_dl_leave}) {
            common.show(true);
            Dialog dialog = common.getDialog(activity);
            dialog.findViewById(id).performClick();
            assertFalse(dialog.isShowing());
        }
        assertEquals(Arrays.asList("ok", "cancel", "leave"), taps);
    }
}
