/*
 * Robolectric tests for ordering and payment: checkout with Alipay or WeChat, paying from the
 * order detail or the unpaid list, paying a price difference, evaluating a received order, and
 * merge orders. setUp logs in 13800000002 and adds one address; checkout() then places a real
 * order through SettleActivity. Payment outcome is steered by the static PayTask.answer: with null
 * the payment does not go through, with OrdersTest::paid the pay call returns a success map built
 * from the order string. Order statuses asserted here are 1 unpaid, 2 paid, 3 after a higher real
 * price is set, 4 once the difference is paid, 5 after evaluation.
 */
package flower.flower;

import static flower.flower.TestEnv.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import bean.EvaluateInfoList;
import bean.OrderDetail;
import bean.Settle;
import httpapi.AddressApi;
import httpapi.OrderApi;
import httpapi.ShopCartApi;
import pay.AliPayResultActivity;
import util.General;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    /**
     * Built in setUp; started(main, ...) reads the intents that checkout and payment queue on it.
     */
    MainActivity main;

    @Before public void setUp() {
        TestEnv.start();
        // The answer is static, so it is cleared before and after each test to keep one test's
        // handler from paying another's orders.
        PayTask.answer = null;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestEnv.login("13800000002");
        // This address is row 0 of the address list; the merge test adds a second one as row 1.
        call(api(AddressApi.class).add(tok(), "张三", "13900000000", "上海", "上海市浦东新区", "花园路1号"));
    }

    @After public void tearDown() { PayTask.answer = null; TestEnv.stop(); }

    /** What Alipay answers when the user pays: 9000 with the trade of the order string's biz_content. */
    static java.util.Map<String, String> paid(String orderInfo) {
        try {
            org.json.JSONObject biz = new org.json.JSONObject(android.net.Uri.parse("?" + orderInfo).getQueryParameter("biz_content"));
            org.json.JSONObject resp = new org.json.JSONObject().put("code", "10000").put("msg", "Success")
                    .put("out_trade_no", biz.getString("out_trade_no")).put("total_amount", biz.getString("total_amount"));
            java.util.Map<String, String> map = new java.util.HashMap<>();
            map.put("resultStatus", "9000");
            map.put("result", new org.json.JSONObject().put("alipay_trade_app_pay_response", resp).toString());
            map.put("memo", "");
            return map;
        } catch (org.json.JSONException e) {
            throw new RuntimeException(e);
        }
    }

    static String tok() { return TestEnv.people().get_token(); }

    /**
     * Runs the Retrofit call synchronously and returns its body, which is null on an unsuccessful
     * response; IOException is rethrown unchecked.
     */
    static <T> T call(retrofit2.Call<T> c) {
        try { return c.execute().body(); } catch (java.io.IOException e) { throw new RuntimeException(e); }
    }

    static OrderDetail order(int id) { return call(api(OrderApi.class).query(tok(), id)); }

    /** The rows a RecyclerView shows; off 1 skips the refresh header of an AnimRFRecyclerView. */
    static List<View> rows(View list, int off) {
        RecyclerView rv = (RecyclerView) list;
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 20000);
        List<View> l = new ArrayList<>();
        for (int p = off; p < rv.getAdapter().getItemCount() - off; p++) l.add(rv.findViewHolderForAdapterPosition(p).itemView);
        return l;
    }

    /**
     * Whatever fragment currently sits in main_content; it changes as tabs switch and is null
     * until one is added.
     */
    static Fragment frag(Activity a) { return a.getFragmentManager().findFragmentById(R.id.main_content); }

    /** Puts one flower in the cart and confirms checkout with Alipay or WeChat; gives the new order id. */
    int checkout(boolean ali) {
        call(api(ShopCartApi.class).add(tok(), 101, 1));
        Settle s = TestEnv.people().getSettle();
        // clear followed by addAll makes the settle list exactly the server cart's flowers.
        s.shopCartDatas.clear();
        s.shopCartDatas.addAll(call(api(ShopCartApi.class).get(tok())).flowers);
        SettleActivity a = Robolectric.buildActivity(SettleActivity.class).setup().get();
        TestEnv.await(() -> a.get_ship_price() > 0);
        (ali ? a.ali : a.weixin).setChecked(true);
        click(a.findViewById(R.id.bt_confirm));
        TestEnv.await(a::isFinishing);
        return call(api(OrderApi.class).get_order_list(tok(), 0, 1)).orders.get(0).orderid;
    }

    /**
     * Polls until an intent is queued, then pops it and checks its target class; calls must follow
     * the order in which starts happen.
     */
    Intent started(Activity from, Class<?> cls) {
        TestEnv.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    /**
     * Checks out with the success answer, consumes the result-page start, then resets the answer
     * so later clicks in the same test leave the order unpaid.
     */
    int paid_order() {
        PayTask.answer = OrdersTest::paid;
        int id = checkout(true);
        started(main, AliPayResultActivity.class);
        PayTask.answer = null;
        return id;
    }

    @Test
    public void pay_from_checkout_unpaid_opens_the_order_and_paid_moves_it_to_the_paid_list() {
        // With no answer set the payment does not succeed, and the app opens the still-unpaid
        // order's detail instead.
        int id = checkout(true);
        assertEquals(id, started(main, OrderDetailActivity.class).getIntExtra("orderid", 0));
        assertEquals(1, order(id).status);

        PayTask.answer = OrdersTest::paid;
        int paid = checkout(true);
        Intent i = started(main, AliPayResultActivity.class);
        // The result page receives orderid as a String extra, unlike OrderDetailActivity's int
        // extra.
        assertEquals(String.valueOf(paid), i.getStringExtra("orderid"));
        assertEquals(2, order(paid).status);
        AliPayResultActivity r = Robolectric.buildActivity(AliPayResultActivity.class, i).setup().get();
        assertEquals("支付成功", text(r, R.id.tv_success_desc));
        click(r.findViewById(R.id.bt_look_order));
        assertEquals(paid, started(r, OrderDetailActivity.class).getIntExtra("orderid", 0));
        // Opening the order also finishes the result page.
        assertTrue(r.isFinishing());

        OrderStatusListActivity ship = Robolectric.buildActivity(OrderStatusListActivity.class,
                new Intent().putExtra("order_status", 2)).setup().get();
        // order_status 2 lists paid orders; rows(..., 1) drops the list's header and last item.
        TestEnv.await(() -> frag(ship) != null && rows(frag(ship).getView(), 1).size() == 1);
        // The row shows the display id General.make_order_id builds from the numeric id and the
        // creation time, not the raw id.
        assertEquals(General.make_order_id(paid, order(paid).create_time),
                ((TextView) rows(frag(ship).getView(), 1).get(0).findViewById(R.id.tv_orderid)).getText().toString());
    }

    @Test
    public void checkout_with_wechat_not_installed_leaves_the_order_unpaid() {
        // WeChat is not installed in the test, so nothing starts, and the order stays unpaid with
        // prepay_type weixin.
        int id = checkout(false);
        TestEnv.settle();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(1, order(id).status);
        assertEquals("weixin", order(id).prepay_type);
    }

    @Test
    public void pay_from_the_order_detail_reaches_the_result_page_and_the_detail_shows_it_paid() {
        int id = checkout(true);
        ActivityController<OrderDetailActivity> c = Robolectric.buildActivity(OrderDetailActivity.class,
                started(main, OrderDetailActivity.class)).setup();
        OrderDetailActivity d = c.get();
        // bt_status reads 去付款 once the unpaid order has loaded.
        TestEnv.await(() -> "去付款".equals(text(d, R.id.bt_status)));
        click(d.findViewById(R.id.bt_status));
        TestEnv.settle();
        // Without an answer, nothing starts and the status stays 1.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(1, order(id).status);

        PayTask.answer = OrdersTest::paid;
        click(d.findViewById(R.id.bt_status));
        Intent i = started(main, AliPayResultActivity.class);
        // come 2 marks a payment started from the order detail; the unpaid list passes 3.
        assertEquals(2, i.getIntExtra("come", 0));
        assertEquals(2, order(id).status);
        // The detail is paused while the result page runs and resumed afterwards; after resume it
        // must show 待发货 and carry status 2 in its result.
        c.pause();
        AliPayResultActivity r = Robolectric.buildActivity(AliPayResultActivity.class, i).setup().get();
        click(r.findViewById(R.id.bt_look_order));
        // Reached from the detail, look-order starts nothing, since the detail screen is still
        // open.
        assertNull(shadowOf(r).getNextStartedActivity());
        c.resume();
        assertEquals("待发货", text(d, R.id.tv_status));
        assertEquals(2, shadowOf(d).getResultIntent().getIntExtra("status", 0));
    }

    @Test
    public void pay_from_the_unpaid_list_removes_it_there_and_lists_it_as_paid() {
        int id = checkout(true);
        started(main, OrderDetailActivity.class);
        OrderStatusListActivity list = Robolectric.buildActivity(OrderStatusListActivity.class,
                new Intent().putExtra("order_status", 1)).setup().get();
        TestEnv.await(() -> frag(list) != null && rows(frag(list).getView(), 1).size() == 1);
        // bt_1 on an unpaid row is the pay button; without an answer it only opens the detail.
        click(rows(frag(list).getView(), 1).get(0).findViewById(R.id.bt_1));
        assertEquals(id, started(main, OrderDetailActivity.class).getIntExtra("orderid", 0));
        assertEquals(1, order(id).status);

        PayTask.answer = OrdersTest::paid;
        click(rows(frag(list).getView(), 1).get(0).findViewById(R.id.bt_1));
        assertEquals(3, started(main, AliPayResultActivity.class).getIntExtra("come", 0));
        // Once paid, the row leaves the unpaid list without that list being rebuilt.
        assertEquals(0, rows(frag(list).getView(), 1).size());
        assertEquals(2, order(id).status);
        OrderStatusListActivity ship = Robolectric.buildActivity(OrderStatusListActivity.class,
                new Intent().putExtra("order_status", 2)).setup().get();
        TestEnv.await(() -> frag(ship) != null && rows(frag(ship).getView(), 1).size() == 1);
    }

    @Test
    public void pay_a_price_difference_from_the_order_detail() {
        int id = paid_order();
        int pre = order(id).pre_price;
        // The real price is set 1000 above the prepaid price, and the detail shows the difference
        // as ￥10.0, so the amounts are in hundredths.
        TestEnv.admin("/admin/ship.json?orderid=" + id + "&express_no=SF100&express_code=SF&real_price=" + (pre + 1000));
        OrderDetailActivity d = Robolectric.buildActivity(OrderDetailActivity.class,
                new Intent().putExtra("orderid", id)).setup().get();
        TestEnv.await(() -> "去补差价".equals(text(d, R.id.bt_status)));
        assertEquals("￥10.0", text(d, R.id.tv_payextra));
        click(d.findViewById(R.id.bt_status));
        TestEnv.settle();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(3, order(id).status);

        PayTask.answer = OrdersTest::paid;
        click(d.findViewById(R.id.bt_status));
        Intent i = started(main, AliPayResultActivity.class);
        // extra true marks a price-difference payment; the result page then reads 补款成功 rather than
        // 支付成功.
        assertTrue(i.getBooleanExtra("extra", false));
        assertEquals(4, order(id).status);
        AliPayResultActivity r = Robolectric.buildActivity(AliPayResultActivity.class, i).setup().get();
        assertEquals("补款成功", text(r, R.id.tv_success_desc));
    }

    @Test
    public void evaluate_an_order_with_a_picture_and_a_refused_one_shows_the_server_message() throws Exception {
        int id = paid_order();
        // Shipping the order through the admin call and then receiving it through the API brings
        // it to the state where 我要评价 appears.
        TestEnv.admin("/admin/ship.json?orderid=" + id + "&express_no=SF101");
        call(api(OrderApi.class).receive(tok(), id));
        OrderDetailActivity d = Robolectric.buildActivity(OrderDetailActivity.class,
                new Intent().putExtra("orderid", id)).setup().get();
        TestEnv.await(() -> "我要评价".equals(text(d, R.id.bt_status)));
        click(d.findViewById(R.id.bt_status));
        // Evaluation is started for result, so the detail can receive the outcome.
        Intent ei = shadowOf(d).getNextStartedActivityForResult().intent;
        assertEquals(EvaluateActivity.class.getName(), ei.getComponent().getClassName());
        EvaluateActivity e = Robolectric.buildActivity(EvaluateActivity.class, ei).setup().get();
        click(e.findViewById(R.id.bt_submit));
        // Empty content is refused with a toast before anything is sent.
        assertEquals("请输入评价内容", ShadowToast.getTextOfLatestToast());

        click(e.findViewById(R.id.iv_add_pic));
        Intent pick = shadowOf(e).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File png = File.createTempFile("pic", ".jpg");
        Files.write(png.toPath(), new byte[]{1, 2, 3, 4});
        shadowOf(e).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // After one pick the pictures row holds two children.
        assertEquals(2, ((LinearLayout) e.findViewById(R.id.ll_pics)).getChildCount());
        ((EditText) e.findViewById(R.id.et_content)).setText("花很新鲜");
        click(e.findViewById(R.id.bt_submit));
        TestEnv.await(e::isFinishing);
        // The evaluate screen returns RESULT_EVALUATE_CODE with the order id.
        assertEquals(OrderDetailActivity.RESULT_EVALUATE_CODE, shadowOf(e).getResultCode());
        assertEquals(id, shadowOf(e).getResultIntent().getIntExtra("orderid", 0));
        assertEquals(5, order(id).status);
        EvaluateInfoList.EvaluateInfo ev = call(api(OrderApi.class).get_evaluate_info_list(tok(), 0, 10)).evaluates.get(0);
        assertEquals("花很新鲜", ev.content);
        try (java.io.InputStream in = new java.net.URL(ev.evaluate_alt.get(0)).openStream()) {
            assertArrayEquals(new byte[]{1, 2, 3, 4}, in.readAllBytes());
        }
        // Feeding that result back makes the detail finish with status 5 for its own caller.
        shadowOf(d).receiveResult(ei, OrderDetailActivity.RESULT_EVALUATE_CODE, shadowOf(e).getResultIntent());
        assertTrue(d.isFinishing());
        assertEquals(5, shadowOf(d).getResultIntent().getIntExtra("status", 0));

        // A second evaluation from the same intent reaches the server, which refuses it with the
        // message shown in the toast, and the screen stays open.
        EvaluateActivity again = Robolectric.buildActivity(EvaluateActivity.class, ei).setup().get();
        ((EditText) again.findViewById(R.id.et_content)).setText("再评一次");
        click(again.findViewById(R.id.bt_submit));
        TestEnv.await(() -> "订单不是待评价状态".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
    }

    /** Picks row pos in AddressListActivity started for a merge order; gives the result data. */
    static Intent pick_address(Intent start, int pos) {
        assertEquals("merge", start.getStringExtra("select"));
        AddressListActivity al = Robolectric.buildActivity(AddressListActivity.class, start).setup().get();
        RecyclerView rv = al.findViewById(R.id.recycler);
        TestEnv.await(() -> rows(rv, 0).size() > pos);
        click(rows(rv, 0).get(pos));
        assertTrue(al.isFinishing());
        assertEquals(AddressListActivity.RESULT_SELECT_MERGE_CODE, shadowOf(al).getResultCode());
        return shadowOf(al).getResultIntent();
    }

    @Test
    public void merge_orders_create_list_open_add_remove_and_change_the_address() {
        // A second address, so row 1 picks it later while row 0 stays the address from setUp.
        call(api(AddressApi.class).add(tok(), "李四", "13900000009", "北京", "北京市朝阳区", "花市街2号"));
        int id = checkout(true);
        started(main, OrderDetailActivity.class);

        MergeOrderListActivity ml = Robolectric.buildActivity(MergeOrderListActivity.class).setup().get();
        click(ml.findViewById(R.id.bt_create));
        // ci is kept to deliver RESULT_OK back to the list later.
        Intent ci = shadowOf(ml).getNextStartedActivityForResult().intent;
        NewMergerAcitivity nm = Robolectric.buildActivity(NewMergerAcitivity.class, ci).setup().get();
        click(nm.findViewById(R.id.bt_create));
        // Creating without an address is refused with a toast.
        assertEquals("请选择收货地址", ShadowToast.getTextOfLatestToast());
        click(nm.findViewById(R.id.ll_address));
        Intent ai = shadowOf(nm).getNextStartedActivityForResult().intent;
        shadowOf(nm).receiveResult(ai, AddressListActivity.RESULT_SELECT_MERGE_CODE, pick_address(ai, 0));
        assertEquals("张三", text(nm, R.id.tv_name));
        ((EditText) nm.findViewById(R.id.et_sign)).setText("一起拼");
        ((CheckBox) nm.findViewById(R.id.cb_show_phone)).setChecked(true);
        click(nm.findViewById(R.id.bt_create));
        // ll_moid becomes visible once the server has created the merge order and its id is shown.
        TestEnv.await(() -> nm.findViewById(R.id.ll_moid).getVisibility() == View.VISIBLE);
        String moid = text(nm, R.id.tv_moid);
        click(nm.findViewById(R.id.tv_copy));
        // tv_copy puts the merge order id on the clipboard.
        assertEquals(moid, ((ClipboardManager) nm.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(nm).getResultCode());

        // After RESULT_OK is returned, the list must show the new merge order as its only row.
        shadowOf(ml).receiveResult(ci, Activity.RESULT_OK, null);
        TestEnv.await(() -> rows(frag(ml).getView(), 1).size() == 1);
        assertEquals(moid, ((TextView) rows(frag(ml).getView(), 1).get(0).findViewById(R.id.tv_moid)).getText().toString());

        ((RadioGroup) ml.findViewById(R.id.tab_menu)).check(R.id.rb_all);
        // rb_all swaps in a fragment other than ml.mine; the test waits for that swap and its one
        // row.
        TestEnv.await(() -> frag(ml) != ml.mine && rows(frag(ml).getView(), 1).size() == 1);
        click(rows(frag(ml).getView(), 1).get(0));
        MergerOrderDetailActivity md = Robolectric.buildActivity(MergerOrderDetailActivity.class,
                started(ml, MergerOrderDetailActivity.class)).setup().get();
        TestEnv.await(() -> moid.equals(text(md, R.id.tv_moid)));
        assertEquals("张三", text(md, R.id.tv_name));
        assertEquals("一起拼", text(md, R.id.tv_sign));
        assertEquals("上海市浦东新区花园路1号", text(md, R.id.tv_address));

        LinearLayout rows = md.findViewById(R.id.ll_orders);
        ((EditText) md.findViewById(R.id.et_orderid)).setText("999999");
        click(md.findViewById(R.id.bt_add));
        TestEnv.await(() -> "订单不存在".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) md.findViewById(R.id.et_orderid)).setText(General.make_order_id(id, order(id).create_time));
        click(md.findViewById(R.id.bt_add));
        TestEnv.await(() -> rows.getChildCount() == 1);
        assertEquals(Integer.parseInt(moid), order(id).moid);
        click(rows.getChildAt(0));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.await(() -> rows.getChildCount() == 0);
        assertEquals(0, order(id).moid);
        // The order is added back through the API so the merge order holds one order for the count
        // check at the end.
        call(api(OrderApi.class).add_order_to_mergeorder(tok(), Integer.parseInt(moid), id));

        ((RadioGroup) ml.findViewById(R.id.tab_menu)).check(R.id.rb_my);
        TestEnv.await(() -> frag(ml) == ml.mine && rows(frag(ml).getView(), 1).size() == 1);
        click(rows(frag(ml).getView(), 1).get(0).findViewById(R.id.iv_select));
        // The select icon starts the address list with REQUEST_ADDRESS; picking row 1 changes the
        // merge order's address to the second address.
        org.robolectric.shadows.ShadowActivity.IntentForResult sr = shadowOf(ml).getNextStartedActivityForResult();
        assertEquals(MergeOrderListActivity.REQUEST_ADDRESS, sr.requestCode);
        Intent si = sr.intent;
        shadowOf(ml).receiveResult(si, AddressListActivity.RESULT_SELECT_MERGE_CODE, pick_address(si, 1));
        TestEnv.await(() -> rows(frag(ml).getView(), 1).size() == 1
                && "李四".equals(((TextView) rows(frag(ml).getView(), 1).get(0).findViewById(R.id.tv_title)).getText().toString()));
        assertEquals("北京市朝阳区花市街2号", call(api(OrderApi.class).query_mergerorder(tok(), Integer.parseInt(moid))).address);
        // One order, the one added back above.
        assertEquals("拼单数: 1", ((TextView) rows(frag(ml).getView(), 1).get(0).findViewById(R.id.tv_orders)).getText().toString());
    }
}
