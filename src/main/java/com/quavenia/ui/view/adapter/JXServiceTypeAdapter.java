/*
 * Lists service types by their description and reports a tapped one to an optional listener. Rows
 * are reused through a Viewholder kept in the view tag. On every bind getView sets the text and
 * replaces the row's click handler, so a recycled row always reports its current position. refresh
 * swaps in new data and redraws.
 */
package com.quavenia.ui.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavenia.im.chat.mcs.entity.JXServiceType;
import com.quavenia.ui.R;

import java.util.List;

public class JXServiceTypeAdapter extends JXBasicAdapter<JXServiceType, ListView> {

    private LayoutInflater layoutInflater;
    /**
     * Null until setOnChooseServiceTypeListener is called, and clicks are ignored while it is
     * null.
     */
    private OnChooseServiceTypeListener chooseServiceTypeListener;

    public JXServiceTypeAdapter(Context context, List<JXServiceType> objects) {
        super(context, objects);
        layoutInflater = LayoutInflater.from(context);
    }

    public void refresh(List<JXServiceType> data) {
        this.list.clear();
        this.list.addAll(data);
        this.notifyDataSetChanged();
    }

    public void setOnChooseServiceTypeListener(OnChooseServiceTypeListener chooseServiceTypeListener) {
        this.chooseServiceTypeListener = chooseServiceTypeListener;
    }

    public interface OnChooseServiceTypeListener {
        void onchoose(JXServiceType choosedServiceType);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Viewholder viewholder;
        if (convertView == null) {
            viewholder = new Viewholder();
            // Inflates against the parent without attaching, so the row gets its layout params
            // from the list.
            convertView = layoutInflater.inflate(R.layout.jx_item_workgroup, parent, false);
            viewholder.nameTextView = (TextView) convertView.findViewById(R.id.tv_displayName);
            viewholder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.rl_root);
            convertView.setTag(viewholder);
        } else {
            viewholder = (Viewholder) convertView.getTag();
        }
        viewholder.nameTextView.setText(list.get(position).getDesc());

        // The listener receives list.get(position) evaluated at click time, so after a refresh it
        // gets whatever item then sits at that index.
        viewholder.rootLayout.setOnClickListener(view -> {
            if (chooseServiceTypeListener != null) {
                chooseServiceTypeListener.onchoose(list.get(position));
            }
        });
        return convertView;
    }

    /**
     * Holds the looked-up name text and root layout of one row.
     */
    static class Viewholder {
        TextView nameTextView;
        RelativeLayout rootLayout;
    }

}
