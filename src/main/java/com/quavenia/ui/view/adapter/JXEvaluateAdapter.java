/*
 * Fills one row per satisfaction option with the option's text and, unless the evaluation type is
 * 3, its score through a format string. Rows come from the options list that the base class holds.
 * A recycled row view is filled again in full, so no state from an earlier option carries over.
 */
package com.quavenia.ui.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quavenia.im.chat.common.entity.JXSatisfication;
import com.quavenia.ui.R;

import java.util.List;

/**
 * 满意度评价的选项：文字，以及分值（评价类型为 3 时不显示分值）
 */
public class JXEvaluateAdapter extends JXBasicAdapter<JXSatisfication.Option, ListView> {

    /**
     * Built once from the constructor's context and reused for every row.
     */
    private final LayoutInflater layoutInflater;
    private final JXSatisfication satisfication;

    public JXEvaluateAdapter(Context context, List<JXSatisfication.Option> options, JXSatisfication satisfication) {
        super(context, options);
        this.layoutInflater = LayoutInflater.from(context);
        this.satisfication = satisfication;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A non-null convertView is a recycled row; only a new row is inflated, taking parent's
        // layout params without being added to it.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.jx_item_evaluate, parent, false);
        }
        JXSatisfication.Option option = list.get(position);
        ((TextView) convertView.findViewById(R.id.tv_ev_text)).setText(option.getText());
        TextView scoreTv = (TextView) convertView.findViewById(R.id.tv_ev_score);
        // Visibility is set in both branches because a recycled row keeps whatever state the
        // option it last showed left on it.
        if (satisfication.getSatisficationType() != 3) {
            scoreTv.setVisibility(View.VISIBLE);
            // The option's value fills the format argument of the score string.
            scoreTv.setText(context.getString(R.string.jx_evaluate_score, option.getValue()));
        } else {
            scoreTv.setVisibility(View.GONE);
        }
        return convertView;
    }
}
