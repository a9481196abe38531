/*
 * Lists orders, each row showing the store logo, the order id, the creation date and the paid
 * price behind fixed label prefixes. getView rebinds every field on each call, looking up child
 * views on the possibly recycled row, and refresh replaces the whole data list and redraws.
 */
package com.quavenia.ui.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.quavenia.ui.R;
import com.quavenia.ui.entities.JXOrderInfo;

import java.util.List;

public class JXOrderListAdapter extends JXBasicAdapter<JXOrderInfo, ListView> {

    private LayoutInflater mInflater;

    public JXOrderListAdapter(Context context, List<JXOrderInfo> list) {
        super(context, list);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated without a parent, so the root layout params from the XML are not applied.
            convertView = mInflater.inflate(R.layout.jx_order_item, null);
        }
        JXOrderInfo info = this.list.get(position);

        ImageView image = convertView.findViewById(R.id.iv_order);
        TextView tvOrderId = convertView.findViewById(R.id.tv_order_id);
        TextView tvOrderDate = convertView.findViewById(R.id.tv_order_date);
        // The price text is written into the view whose id is tv_order_status.
        TextView tvOrderPrice = convertView.findViewById(R.id.tv_order_status);

        tvOrderId.setText("订单号：" + info.getOrderId());
        // Glide shows the default photo while loading and fits the logo centered.
        Glide.with(context)
                .load(info.getStoreLogoUrl())
                .apply(new RequestOptions().placeholder(R.drawable.jx_ic_photo_default).fitCenter())
                .into(image);
        tvOrderDate.setText("订单日期：" + info.getOrderCreatTime());
        tvOrderPrice.setText("价格：" + info.getOrderPayPrice());
        return convertView;
    }

    /**
     * Clears and then copies, so the adapter keeps the same list object it already holds.
     */
    public void refresh(List<JXOrderInfo> data) {
        this.list.clear();
        this.list.addAll(data);
        notifyDataSetChanged();
    }
}
