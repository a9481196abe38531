/*
 * Lists product orders, each row showing the shop name, the product count, the total paid, a
 * localized status and one nested row per product. The status strings come from a string array
 * loaded once in the constructor and are picked by index from the order's status code. Because
 * rows are recycled, getView rebinds every field and rebuilds the product container from scratch
 * on each call. refresh replaces the data and redraws.
 */
package com.quavenia.ui.view.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.quavenia.ui.R;
import com.quavenia.ui.entities.ZhuiyiProductEntity;
import com.quavenia.ui.entities.ZhuiyiProductOrderEntity;

import java.util.List;

public class ZhuiyiProductOrderListAdapter extends JXBasicAdapter<ZhuiyiProductOrderEntity, ListView> {

    private LayoutInflater mInflater;
    /**
     * Needs at least five entries, since getView reads indices 0 through 4.
     */
    String[] productOrderStatus;

    public ZhuiyiProductOrderListAdapter(Context context, List<ZhuiyiProductOrderEntity> list) {
        super(context, list);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        productOrderStatus = context.getResources().getStringArray(R.array.jx_zhuiyi_product_order_status);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated without a parent, so the root layout params from the XML are not applied.
            convertView = mInflater.inflate(R.layout.jx_zhuiyi_product_order_item, null);
        }
        ZhuiyiProductOrderEntity entity = this.list.get(position);

        TextView tvShopName = convertView.findViewById(R.id.tv_shopName);
        TextView tvStatus = convertView.findViewById(R.id.tv_order_status);
        TextView tvNum = convertView.findViewById(R.id.tv_product_num_sum);
        TextView tvPrice = convertView.findViewById(R.id.tv_product_price_sum);

        tvShopName.setText(entity.getShopName());
        // An order with a null product list counts no products.
        tvNum.setText("共" + (entity.getProductList() == null ? 0 : entity.getProductList().size()) + "件商品");
        // The total is shown exactly as the entity returns it, behind a currency label.
        tvPrice.setText("实付：￥" + entity.getOrderTotalPay());

        // A null or empty status hides the label with INVISIBLE, which keeps its space in the
        // layout.
        if(!TextUtils.isEmpty(entity.getOrderStatus())) {
            tvStatus.setVisibility(View.VISIBLE);
            // Each known code maps to a fixed array index; for example, TRADE_BUYER_SIGNED shows
            // entry 4.
            switch (entity.getOrderStatus()) {
                case "WAIT_SELLER_SEND_GOODS":
                    tvStatus.setText(productOrderStatus[0]);
                    break;
                case "WAIT_BUYER_PAY":
                    tvStatus.setText(productOrderStatus[1]);
                    break;
                case "WAIT_BUYER_CONFIRM_GOODS":
                    tvStatus.setText(productOrderStatus[2]);
                    break;
                case "TRADE_CLOSED":
                    tvStatus.setText(productOrderStatus[3]);
                    break;
                case "TRADE_BUYER_SIGNED":
                    tvStatus.setText(productOrderStatus[4]);
                    break;
                // Unknown codes show the same entry as TRADE_CLOSED.
                default:
                    tvStatus.setText(productOrderStatus[3]);
                    break;
            }
        } else {
            tvStatus.setVisibility(View.INVISIBLE);
        }

        LinearLayout layout = convertView.findViewById(R.id.ll_product_content);
        // Removes the product rows left by the order this recycled view showed before; without
        // this step, rows would pile up across binds.
        layout.removeAllViews();

        // Example: an order with two products adds two inflated rows, in list order, and an empty
        // or null list leaves the container empty.
        if(entity.getProductList() != null && entity.getProductList().size() > 0) {
            for(ZhuiyiProductEntity product : entity.getProductList()) {
                // A new row is inflated for every product on every bind, and product rows are
                // never reused.
                View v = mInflater.inflate(R.layout.jx_zhuiyi_product_item, null);
                TextView itemName = v.findViewById(R.id.tv_product_name);
                TextView itemDescription = v.findViewById(R.id.tv_product_des);
                TextView itemPrice = v.findViewById(R.id.tv_product_price);
                TextView itemNum = v.findViewById(R.id.tv_product_num);
                ImageView itemImage = v.findViewById(R.id.iv_product_img);

                itemName.setText(product.getProductName());
                itemDescription.setText(product.getProductdescription());
                itemPrice.setText("￥" + product.getProductPrice());
                itemNum.setText("x" + product.getProductNum());

                // Each product image loads through Glide with the default photo as placeholder,
                // fitted centered.
                Glide.with(context)
                        .load(product.getProductImgUrl())
                        .apply(new RequestOptions().placeholder(R.drawable.jx_ic_photo_default).fitCenter())
                        .into(itemImage);

                layout.addView(v);
            }
        }

        return convertView;
    }

    /**
     * Clears and then copies, so the adapter keeps the same list object it already holds.
     */
    public void refresh(List<ZhuiyiProductOrderEntity> data) {
        this.list.clear();
        this.list.addAll(data);
        notifyDataSetChanged();
    }

}
