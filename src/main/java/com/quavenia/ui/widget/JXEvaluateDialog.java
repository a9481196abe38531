/*
 * Shows a centered satisfaction survey dialog built from a JXSatisfication, with its hint text, a
 * solved/unsolved toggle and a list of rating options. The constructor only stores the context and
 * the survey. show() inflates the layout, binds the views and wires the listeners, so onClick and
 * solveView depend on show() having run first. Tapping an option stores its value in evaluateValue
 * and, unless the survey type is 3, shows its text. The two toggle views flip isSolve and swap
 * their colors, and the commit button closes the dialog.
 */
package com.quavenia.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quavenia.im.chat.common.entity.JXSatisfication;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.ui.R;
import com.quavenia.ui.view.adapter.JXEvaluateAdapter;

public class JXEvaluateDialog implements View.OnClickListener {
    private Dialog dialog = null;
    private Context context;
    private JXSatisfication mJxSatisfication;
    private TextView dlEvContent;
    private TextView dlTvSolve;
    private TextView dlTvUnsolve;
    private Button dlBtnCommit;
    /**
     * Starts as solved; only taps on the two toggle views change it, and show() does not repaint
     * the toggles to match this default.
     */
    private boolean isSolve = true;
    private ListView evaluateView;
    private JXEvaluateAdapter mJxEvaluateAdapter;
    private TextView dlTvEvaluteValue;
    /**
     * Stays -1 until the user taps an option in the list.
     */
    private int evaluateValue = -1;

    public JXEvaluateDialog(Context context, JXSatisfication satisfication) {
        this.context = context;
        this.mJxSatisfication = satisfication;
    }

    /**
     * Both toggles are repainted on every call, so exactly one has the blue background and
     * send-button text color while the other is gray.
     */
    private void solveView(boolean isSolveStatus) {
        dlTvSolve.setBackgroundResource(isSolveStatus ? R.drawable.jx_blue_solid_bg : R.drawable.jx_gray_solid_bg);
        dlTvUnsolve.setBackgroundResource(!isSolveStatus ? R.drawable.jx_blue_solid_bg : R.drawable.jx_gray_solid_bg);
        dlTvSolve.setTextColor(context.getResources().getColor(isSolveStatus ? R.color.jx_send_btn_color_normal : R.color.jx_grey500));
        dlTvUnsolve.setTextColor(context.getResources().getColor(!isSolveStatus ? R.color.jx_send_btn_color_normal : R.color.jx_grey500));
    }

    /**
     * The commit branch uses the dialog field, which only show() assigns.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dl_tv_solve) {
            isSolve = true;
            solveView(isSolve);
        } else if (v.getId() == R.id.dl_tv_unsolve) {
            isSolve = false;
            solveView(isSolve);
        } else if (v.getId() == R.id.dl_btn_commit) {
            dialog.dismiss();
        }
    }

    /**
     * With a null survey this logs and returns before any dialog is created, so the dialog field
     * stays null.
     */
    public void show() {
        if (mJxSatisfication == null) {
            JXLog.e("JXEvaluateDialog mJXSatisfication is null ");
            return;
        }
        dialog = new Dialog(context, R.style.JxCommotDialogTheme);
        View view = View.inflate(context, R.layout.jx_dialog_evaluate, null);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dlEvContent = (TextView) view.findViewById(R.id.dl_ev_content);
        dlTvSolve = (TextView) view.findViewById(R.id.dl_tv_solve);
        dlTvUnsolve = (TextView) view.findViewById(R.id.dl_tv_unsolve);
        dlBtnCommit = (Button) view.findViewById(R.id.dl_btn_commit);
        dlTvEvaluteValue = (TextView) view.findViewById(R.id.dl_tv_evaluteValue);

        dlTvSolve.setOnClickListener(this);
        dlTvUnsolve.setOnClickListener(this);
        dlBtnCommit.setOnClickListener(this);

        dlEvContent.setText(mJxSatisfication.getHint());

        evaluateView = (ListView) view.findViewById(R.id.lv_ev);
        evaluateView.setVisibility(View.VISIBLE);
        // The adapter and the click handler both read getOptions(), so list position n always maps
        // to option n.
        mJxEvaluateAdapter = new JXEvaluateAdapter(context, mJxSatisfication.getOptions(), mJxSatisfication);
        evaluateView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // type 3 shows no score text
                if (mJxSatisfication.getSatisficationType() != 3) {
                    // Builds the label as a fixed score prefix followed by the chosen option's
                    // text.
                    dlTvEvaluteValue.setText("服务评价评分 :" + mJxSatisfication.getOptions().get(position).getText());
                }
                evaluateValue = mJxSatisfication.getOptions().get(position).getValue();
            }
        });
        evaluateView.setAdapter(mJxEvaluateAdapter);
        // The back key and outside taps cannot close the dialog; only the commit button dismisses
        // it.
        dialog.setCancelable(false);
        dialog.show();
    }
}
