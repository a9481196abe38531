/*
 * Checks that five list adapters bind their rows: service types, conversations, common questions,
 * orders, and order entities with nested product rows. Each row is inflated fresh through getView,
 * then the main looper is idled so that posted work has finished before the asserts read the text
 * views, visibility or drawables. Click, long-click and dialog steps check that a row forwards
 * taps to a listener, expands an answer and copies text to the clipboard. A reflective helper sets
 * private fields on entities that have no setters.
 */
package com.quavenia.ui.view.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavenia.im.chat.common.entity.JXCommonQuestion;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.mcs.entity.JXServiceType;
import com.quavenia.ui.R;
import com.quavenia.ui.entities.JXOrderInfo;
import com.quavenia.ui.entities.ZhuiyiProductEntity;
import com.quavenia.ui.entities.ZhuiyiProductOrderEntity;
import com.quavenia.ui.presenter.JXChatPresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Each adapter binds its rows and loads its images through Glide. */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own activity
     * that has run through setup.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * A null convertView forces a fresh inflate, and the FrameLayout parent supplies layout
     * params. Idling the main looper runs callbacks posted during binding, such as image loads,
     * before the row is returned.
     */
    private View row(BaseAdapter adapter, int position) {
        View row = adapter.getView(position, null, new FrameLayout(activity));
        shadowOf(Looper.getMainLooper()).idle();
        return row;
    }

    /**
     * This throws ClassCastException if the id is not a TextView, and NullPointerException if the
     * row lacks the id.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The Zhuiyi entities are filled from JSON fields only. */
    private static <T> T fill(T entity, Object... fieldsAndValues) throws Exception {
        // The arguments alternate between field name and value, so an odd count throws
        // ArrayIndexOutOfBoundsException at i + 1. getDeclaredField sees only fields declared on
        // the entity's own class, and field.set unboxes values such as 2 into an int field.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            Field field = entity.getClass().getDeclaredField((String) fieldsAndValues[i]);
            field.setAccessible(true);
            field.set(entity, fieldsAndValues[i + 1]);
        }
        return entity;
    }

    @Test
    public void eachAdapterBindsItsRows() throws Exception {
        List<JXServiceType> chosen = new ArrayList<>();
        JXServiceTypeAdapter types = new JXServiceTypeAdapter(activity,
                new ArrayList<>(Arrays.asList(new JXServiceType("1", "购买咨询"), new JXServiceType("2", "订单售后"))));
        // The listener records each chosen type. Clicking rl_root on row 1 must deliver the second
        // type, whose id is "2".
        types.setOnChooseServiceTypeListener(chosen::add);
        View typeRow = row(types, 1);
        assertEquals("订单售后", text(typeRow, R.id.tv_displayName));
        typeRow.findViewById(R.id.rl_root).performClick();
        assertEquals("2", chosen.get(0).getId());

        JXConversation conversation = new JXConversation();
        conversation.setSubject("数码旗舰店");
        conversation.setMessageType(JXMessage.Type.TEXT);
        conversation.setBody("<p>请问 发货了吗</p>");
        conversation.setUnreadCount(3);
        conversation.setDate(System.currentTimeMillis());
        View conversationRow = row(new JXConversationAdatpter(activity, Collections.singletonList(conversation)), 0);
        assertEquals("数码旗舰店", text(conversationRow, R.id.tv_title));
        // The body "<p>请问 发货了吗</p>" shows as "请问发货了吗", so the adapter drops both the markup and
        // the space.
        assertEquals("请问发货了吗", text(conversationRow, R.id.tv_lastmessage));
        assertEquals("3", text(conversationRow, R.id.tv_unreadcount));
        // The date is the current time, and the timestamp view must show the relative label for
        // it.
        assertEquals("刚刚", text(conversationRow, R.id.tv_timestamp));

        JXCommonQuestion question = new JXCommonQuestion();
        question.setId("q1");
        question.setQuestion("怎么退货");
        question.setAnswer("订单页点击申请售后即可退货。");
        JXCommonQuestionListAdapter questions = new JXCommonQuestionListAdapter(activity,
                new ArrayList<>(Collections.singletonList(question)), new JXChatPresenter(activity));
        View questionRow = row(questions, 0);
        // Row position 0 is shown with the prefix "1、", so the displayed number is the position
        // plus one. The answer starts hidden.
        assertEquals("1、怎么退货", text(questionRow, R.id.tv_question));
        assertEquals(View.GONE, questionRow.findViewById(R.id.tv_answer).getVisibility());
        questionRow.findViewById(R.id.rl_question).performClick();
        // The row is fetched again so that getView reads the expanded state set by the click on
        // rl_question.
        questionRow = row(questions, 0);
        assertEquals(View.VISIBLE, questionRow.findViewById(R.id.tv_answer).getVisibility());
        questionRow.findViewById(R.id.tv_answer).performLongClick();
        // The long click opens an alert dialog. Item 0 of its list copies the answer, which the
        // clipboard check below reads back.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("订单页点击申请售后即可退货。", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        JXOrderInfo info = new JXOrderInfo();
        info.setOrderId("A1");
        info.setStoreLogoUrl("http://127.0.0.1:9/logo.png");
        View orderRow = row(new JXOrderListAdapter(activity, Collections.singletonList(info)), 0);
        assertEquals("订单号：A1", text(orderRow, R.id.tv_order_id));
        // The logo URL points at the local host, and the image view must still hold a drawable
        // once the looper has idled.
        assertNotNull(((ImageView) orderRow.findViewById(R.id.iv_order)).getDrawable());

        ZhuiyiProductEntity product = fill(new ZhuiyiProductEntity(), "productName", "耳机", "productdescription", "降噪",
                "productPrice", "199", "productNum", 2, "productImgUrl", "http://127.0.0.1:9/p.png");
        ZhuiyiProductOrderEntity order = fill(new ZhuiyiProductOrderEntity(), "shopName", "数码旗舰店",
                "orderStatus", "WAIT_BUYER_PAY", "orderTotalPay", "398", "productList", Collections.singletonList(product));
        View orderItem = row(new ZhuiyiProductOrderListAdapter(activity, Collections.singletonList(order)), 0);
        assertEquals("待付款", text(orderItem, R.id.tv_order_status));
        // The order has one list entry whose productNum is 2. The sum reads "共1件商品", so it counts
        // list entries, while the row shows the per-item quantity as "x2".
        assertEquals("共1件商品", text(orderItem, R.id.tv_product_num_sum));
        assertEquals("实付：￥398", text(orderItem, R.id.tv_product_price_sum));
        ViewGroup products = orderItem.findViewById(R.id.ll_product_content);
        assertEquals("x2", text(products.getChildAt(0), R.id.tv_product_num));
        assertNotNull(((ImageView) products.getChildAt(0).findViewById(R.id.iv_product_img)).getDrawable());
    }

    @Test
    public void anOrderWithoutAProductListShowsNoProducts() throws Exception {
        // productList is never set here, and the expected count of 0 shows that the adapter treats
        // a missing list as empty.
        ZhuiyiProductOrderEntity order = fill(new ZhuiyiProductOrderEntity(), "shopName", "数码旗舰店", "orderTotalPay", "0");
        View row = row(new ZhuiyiProductOrderListAdapter(activity, Collections.singletonList(order)), 0);
        assertEquals("共0件商品", text(row, R.id.tv_product_num_sum));
    }
}
