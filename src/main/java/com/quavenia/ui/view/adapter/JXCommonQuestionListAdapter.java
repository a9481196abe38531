/*
 * Shows a numbered list of questions as an accordion in which at most one answer is expanded at a
 * time. getView binds each row from the item at its position and reads the expanded state from
 * openQuestionCache, a set of question ids. Tapping a question header calls switchQuestion and
 * then notifyDataSetChanged, so every visible row rebinds against the updated set. Long-pressing
 * an answer opens a dialog whose choice copies that answer through the chat presenter. Expanded
 * ids survive refresh until removeAllCache is called.
 */
package com.quavenia.ui.view.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavenia.im.chat.common.entity.JXCommonQuestion;
import com.quavenia.ui.R;
import com.quavenia.ui.presenter.JXChatPresenter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JXCommonQuestionListAdapter extends JXBasicAdapter<JXCommonQuestion, ListView> {

    private LayoutInflater mInflater;
    /**
     * Ids of expanded questions; switchQuestion keeps this set at zero or one entry.
     */
    private Set<String> openQuestionCache = new HashSet<>();
    private JXChatPresenter chatPresenter;

    public JXCommonQuestionListAdapter(Context context, List<JXCommonQuestion> list, JXChatPresenter chatPresenter) {
        super(context, list);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.chatPresenter = chatPresenter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.jx_common_question_item, null);
        }
        final JXCommonQuestion bean = this.list.get(position);

        RelativeLayout rlQuestion = convertView.findViewById(R.id.rl_question);
        TextView tvQuestion = convertView.findViewById(R.id.tv_question);
        ImageView btArrow = convertView.findViewById(R.id.img_arrow);
        TextView tvAnswer = convertView.findViewById(R.id.tv_answer);

        // Numbering is one-based, so the item at position 0 is shown as question 1.
        tvQuestion.setText((position + 1) + "、" + bean.getQuestion());
        tvAnswer.setText(bean.getAnswer());

        // Both branches set the answer visibility and the arrow because a recycled row may still
        // carry the previous question's expanded state.
        if(openQuestionCache.contains(bean.getId())){
            tvAnswer.setVisibility(View.VISIBLE);
            btArrow.setImageResource(R.drawable.jx_ic_arr_up);
        } else {
            tvAnswer.setVisibility(View.GONE);
            btArrow.setImageResource(R.drawable.jx_ic_arr_down);
        }

        rlQuestion.setOnClickListener(v -> {
            switchQuestion(bean.getId());
            notifyDataSetChanged();

        });

        tvAnswer.setOnLongClickListener(view -> {
            if(chatPresenter != null) {
                // Any item picked in the dialog copies the answer, since the chosen index is not
                // checked.
                AlertDialog dialog = new AlertDialog.Builder(context).setItems(
                        R.array.jx_text_message_operation_item2, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                chatPresenter.copyTextMessage(bean.getAnswer());
                            }
                        }).create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
            // Returning false reports the long click as not consumed.
            return false;
        });

        return convertView;
    }

    public void refresh(List<JXCommonQuestion> data) {
        this.list.clear();
        this.list.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Does not notify the list, so rows keep their expanded look until the next rebind.
     */
    public void removeAllCache() {
        openQuestionCache.clear();
    }

    /**
     * Tapping the open question closes it, and tapping another one clears the set first, so
     * opening B while A is open leaves only B.
     */
    public void switchQuestion(String id){
        if(openQuestionCache.contains(id)) {
            openQuestionCache.remove(id);
        } else {
            openQuestionCache.clear();
            openQuestionCache.add(id);
        }
    }
}
