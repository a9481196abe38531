package com.quavenia.ui.view.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavenia.ui.R;
import com.quavenia.ui.entities.JXOrderInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Collections;

/** The obfuscated Glide names reach the real Glide: an order row binds and shows the placeholder. */
@RunWith(RobolectricTestRunner.class)
public class GlideShimTest {

    @Test
    public void orderRowLoadsItsLogoThroughGlide() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JXOrderInfo info = new JXOrderInfo();
        info.setOrderId("A1");
        info.setStoreLogoUrl("http://127.0.0.1:9/logo.png");
        JXOrderListAdapter adapter = new JXOrderListAdapter(activity, Collections.singletonList(info));

        View row = adapter.getView(0, null, new FrameLayout(activity));
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals("订单号：A1", ((TextView) row.findViewById(R.id.tv_order_id)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.iv_order)).getDrawable());
    }
}
