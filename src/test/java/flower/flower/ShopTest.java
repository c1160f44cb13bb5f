/*
 * End-to-end tests that drive the shop screens under Robolectric: catalogue, search, cart,
 * checkout, orders, tracking, addresses, account, evaluations and merge orders. setUp and tearDown
 * bracket each test with TestEnv.start and stop. Static helpers call the app's HTTP routes with
 * the logged-in user's token to build carts, addresses, orders and shipments, and read server
 * state back for assertions. Activities are built with Robolectric. tick() advances the main
 * looper so that posted work, row binding and dialogs are in place before they are read. Each test
 * logs in first, because api() takes its token from TestEnv.people().
 */
package flower.flower;

import static flower.flower.TestEnv.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import custview.TipRadioButton;

/**
 * A tall screen lays out more RecyclerView rows, since findViewHolderForAdapterPosition returns
 * null for rows that are not laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp")
public class ShopTest {
    @Before public void setUp() { TestEnv.start(); }
    @After public void tearDown() { TestEnv.stop(); }

    // ---- helpers: server set-up through the app's own routes, frames, rows, dialogs
    static JsonObject api(String path, Object... kv) {
        // kv alternates keys and values; for example, api("/x", "fid", 5, "num", 1) builds
        // "/x?token=T&fid=5&num=1". An odd-length kv throws on kv[i + 1].
        StringBuilder q = new StringBuilder(path + "?token=" + TestEnv.people().get_token());
        // Only values are URL-encoded through enc; keys are appended as they are.
        for (int i = 0; i < kv.length; i += 2) q.append('&').append(kv[i]).append('=').append(enc(String.valueOf(kv[i + 1])));
        return json(q.toString());
    }
    static int cart(int fid, int num) {
        // The add reply is ignored; the cart is read back to find the cartid of the first row with
        // this fid.
        api("/v1/user/shopcart/add.json", "fid", fid, "num", num);
        for (com.google.gson.JsonElement e : api("/v1/user/shopcart/get.json").getAsJsonArray("flowers"))
            if (e.getAsJsonObject().get("fid").getAsInt() == fid) return e.getAsJsonObject().get("cartid").getAsInt();
        // Reached when the cart holds no row for the flower just added.
        throw new AssertionError();
    }
    static int address(String name, String city) {
        // Returns the new address id taken from the reply's "id".
        return api("/v1/user/address/add.json", "name", name, "phone", "139", "city", city, "area", city, "address", name + "路1号").get("id").getAsInt();
    }
    /** An order of one 201 to 昆明, paid (status 2) when asked, into merge order moid. */
    static int order(boolean paid, int moid) {
        // The cart id goes into the buy request as a one-element JSON array, e.g. "[7]".
        int c = cart(201, 1);
        int id = api("/v1/order/buy.json", "name", "张三", "phone", "139", "address", "路", "city", "昆明", "moid", moid, "cart", "[" + c + "]",
                "flower_price", 2000, "ship_price", 2300, "service_charge", 200, "pay", "weixin", "express_type", 0).get("id").getAsInt();
        if (paid) api("/v1/order/weixin/pay/result.json", "orderid", id);
        return id;
    }
    static void ship(int id, int realPrice) {
        // real_price is sent only when positive, so ship(id, 0) ships without one.
        TestEnv.admin("/admin/ship.json?orderid=" + id + "&express_no=SF" + id + "&express_code=SF" + (realPrice > 0 ? "&real_price=" + realPrice : ""));
    }
    static JsonObject order(int id) { return api("/v1/order/query.json", "orderid", id); }
    /**
     * Runs main-looper tasks due within the next 600 ms, including delayed posts that an immediate
     * idle would leave queued.
     */
    static void tick() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); }
    static View row(RecyclerView rv, int pos) {
        tick();
        // Throws NullPointerException if the row at pos is not laid out after the tick.
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }
    /**
     * Reports 0 until an adapter is set, so await conditions can poll a list before it is wired.
     */
    static int count(RecyclerView rv) { return rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount(); }
    static void positive() {
        tick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void catalogue_to_flower_detail_adds_to_cart_and_opens_the_cart() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestEnv.login("13800000003");
        GridView grid = main.order.getView().findViewById(R.id.gridView);
        // The first category's grid holds three flowers.
        TestEnv.await(() -> grid.getAdapter().getCount() == 3);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        FlowerActivity fa = next(main, FlowerActivity.class);
        assertEquals("卡罗拉", text(fa, R.id.tv_title));
        assertEquals("￥45.0", text(fa, R.id.tv_a_price));
        fa.findViewById(R.id.ctv_b_status).performClick();
        // Choosing the second status switches to its level's price, ￥45.0 to ￥25.0, and raises the
        // quantity to its minimum of 2.
        assertEquals("￥25.0", text(fa, R.id.tv_a_price));
        assertEquals("2", text(fa, R.id.et_num));
        fa.findViewById(R.id.ib_minus).performClick();
        // At the minimum, minus leaves the quantity unchanged and shows the minimum-order toast.
        assertEquals("起订数量为2", ShadowToast.getTextOfLatestToast());
        fa.findViewById(R.id.ib_add).performClick();
        assertEquals("3", text(fa, R.id.et_num));
        fa.findViewById(R.id.bt_add).performClick();
        toast("已加入购物车");
        // The cart count is the quantity added, 3, which the main tab badge mirrors.
        assertEquals(3, TestEnv.people().get_carts());
        assertEquals(3, ((TipRadioButton) main.findViewById(R.id.rb_cart)).getMessageNumber());
        // The cart row is fid 103, the level under the chosen status.
        assertEquals(103, api("/v1/user/shopcart/get.json").getAsJsonArray("flowers").get(0).getAsJsonObject().get("fid").getAsInt());
        tick();
        fa.findViewById(R.id.iv_shopcart).performClick();
        assertEquals(ShopCartActivity.class.getName(), shadowOf(fa).getNextStartedActivity().getComponent().getClassName());
        // a quantity beyond int range is refused like an empty one
        text(fa, R.id.et_num, "99999999999");
        click(fa.findViewById(R.id.bt_add));
        toast("请输入数量");
        // a status with only a placeholder level and a color with only a placeholder status
        Bundle b = new Bundle();
        // Prices are in hundredths: 2500 shows as ￥25.0 and 5500 as ￥55.0.
        b.putParcelable("variety", new com.google.gson.Gson().fromJson("{variety:'卡罗拉',array_color:[{color:'红',array_status:[{status:'花苞',array_level:[{fid:101,level:'A',price:4500},"
                + "{fid:102,level:'B',price:3500}]},{status:'半开',array_level:[{fid:103,level:'values',price:2500}]}]},{color:'白',array_status:[{status:'values',array_level:[{fid:105,level:'A',price:5500}]}]}]}", bean.Flower_Variety.class));
        FlowerActivity fv = Robolectric.buildActivity(FlowerActivity.class, new Intent().putExtras(b)).setup().get();
        fv.findViewById(R.id.ctv_b_level).performClick();
        fv.findViewById(R.id.ctv_b_status).performClick();
        assertEquals("￥25.0", text(fv, R.id.tv_a_price));
        fv.findViewById(R.id.ctv_a_status).performClick();
        assertEquals(View.VISIBLE, fv.findViewById(R.id.ll_h_level).getVisibility());
        fv.findViewById(R.id.ctv_b_status).performClick();
        GridView colors = fv.findViewById(R.id.grid_color);
        // The second color has a single status and level (fid 105), so choosing it alone gives
        // ￥55.0.
        colors.performItemClick(colors.getAdapter().getView(1, null, colors), 1, 1);
        assertEquals("￥55.0", text(fv, R.id.tv_a_price));
        // a category's late reply does not replace the one tapped after it
        RadioGroup cats = main.order.getView().findViewById(R.id.radiogroup);
        cats.getChildAt(1).performClick();
        TestEnv.await(() -> grid.getAdapter().getCount() == 1);
        java.util.concurrent.CountDownLatch late = new java.util.concurrent.CountDownLatch(1);
        // The static retrofit field is swapped for a copy whose client blocks any request with
        // fcid=1 in its URL until the latch opens, so that reply lands after the later tap's
        // reply.
        java.lang.reflect.Field rf = http.FlowerRestClient.class.getDeclaredField("retrofit");
        rf.setAccessible(true);
        retrofit2.Retrofit r = http.FlowerRestClient.create_retrofit();
        okhttp3.OkHttpClient c = (okhttp3.OkHttpClient) r.callFactory();
        rf.set(null, r.newBuilder().client(c.newBuilder().addInterceptor(ch -> {
            if (ch.request().url().toString().contains("fcid=1")) try { late.await(); } catch (InterruptedException e) { throw new java.io.IOException(e); }
            return ch.proceed(ch.request());
        }).build()).build());
        try {
            // Tapping category 0 and then 1 puts the blocked request in flight before the one for
            // category 1.
            cats.getChildAt(0).performClick();
            cats.getChildAt(1).performClick();
            TestEnv.await(() -> grid.getAdapter().getCount() == 1);
        } finally {
            // The finally block releases the blocked call and restores the original field even if
            // the await fails, so later code does not keep the blocking client.
            late.countDown();
            rf.set(null, r);
        }
        // Waits for the delayed call to finish so that its reply has been delivered before the
        // final check.
        TestEnv.await(() -> c.dispatcher().runningCallsCount() == 0);
        tick();
        // After the late reply arrives, the grid still shows the one item of the category tapped
        // last.
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void search_and_add_a_result_to_the_cart() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestEnv.login("13800000003");
        RadioGroup tabs = main.findViewById(R.id.rg_tab);
        tabs.check(R.id.rb_cart);
        TestEnv.settle();
        // The cart list is empty before anything is added.
        assertEquals(0, count(main.cart.getView().findViewById(R.id.recycler)));
        tabs.check(R.id.rb_order);
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class).setup().get();
        RecyclerView rv = s.findViewById(R.id.serach_result);
        ((EditText) s.findViewById(R.id.et_search)).setText("卡罗拉");
        s.findViewById(R.id.iv_search).performClick();
        // The search for the variety returns three result rows.
        TestEnv.await(() -> count(rv) == 3);
        View r = row(rv, 1);
        assertEquals("卡罗拉(红)(花苞)", text(r, R.id.tv_title));
        // Plus on the row raises its quantity to 2 before the add, which the cart count of 2
        // confirms.
        r.findViewById(R.id.ib_add).performClick();
        r.findViewById(R.id.iv_addcart).performClick();
        toast("已加入购物车");
        assertEquals(2, TestEnv.people().get_carts());
        // Row 1 added fid 102.
        assertEquals(102, api("/v1/user/shopcart/get.json").getAsJsonArray("flowers").get(0).getAsJsonObject().get("fid").getAsInt());
        tabs.check(R.id.rb_cart);
        tick();
        RecyclerView cart = main.cart.getView().findViewById(R.id.recycler);
        TestEnv.await(() -> count(cart) == 1);
    }

    @Test
    public void cart_quantity_select_delete_and_badge_order_only_the_selected_rows() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestEnv.login("13800000003");
        cart(101, 1);
        cart(102, 1);
        int c = cart(201, 1);
        ((RadioGroup) main.findViewById(R.id.rg_tab)).check(R.id.rb_cart);
        tick();
        View v = main.cart.getView();
        RecyclerView rv = v.findViewById(R.id.recycler);
        TestEnv.await(() -> count(rv) == 3);
        TextView total = v.findViewById(R.id.l_tijiao).findViewById(R.id.tv_price);
        CheckBox all = v.findViewById(R.id.rb_selectall);
        // Prices are 45, 35 and 20 for fids 101, 102 and 201: all three selected total ￥100.0.
        assertEquals("￥100.0", total.getText().toString());
        assertEquals(3, ((TipRadioButton) main.findViewById(R.id.rb_cart)).getMessageNumber());
        row(rv, 1).findViewById(R.id.rb_check).performClick();
        // Unchecking row 1 (35) leaves 45 + 20 = ￥65.0 and clears select-all.
        assertEquals("￥65.0", total.getText().toString());
        assertFalse(all.isChecked());
        row(rv, 0).findViewById(R.id.ib_add).performClick();
        TestEnv.await(() -> "2".equals(text(row(rv, 0), R.id.tv_num)));
        // Row 0 at quantity 2 gives 90 + 20 = ￥110.0.
        assertEquals("￥110.0", total.getText().toString());
        row(rv, 0).findViewById(R.id.iv_delete).performClick();
        TestEnv.await(() -> count(rv) == 2);
        tick();
        assertEquals(2, ((TipRadioButton) main.findViewById(R.id.rb_cart)).getMessageNumber());
        // Once row 0 is deleted, only fid 201 (20) is still selected, since row 1 stayed
        // unchecked.
        assertEquals("￥20.0", total.getText().toString());
        v.findViewById(R.id.bt_settle).performClick();
        ArrayList<bean.ShopCart.ShopCartData> sel = TestEnv.people().getSettle().shopCartDatas;
        assertEquals(1, sel.size());
        // The settle selection holds only the checked row, the cart id of fid 201.
        assertEquals(c, sel.get(0).cartid);
        all.performClick();
        // Select-all checks both remaining rows: 35 + 20 = ￥55.0.
        assertEquals("￥55.0", total.getText().toString());
        assertTrue(((CheckBox) row(rv, 0).findViewById(R.id.rb_check)).isChecked());
        // settling the one selected row leaves the total of the rows still selected
        row(rv, 0).findViewById(R.id.rb_check).performClick();
        v.findViewById(R.id.bt_settle).performClick();
        // A result code of 1 from the settle screen removes the settled row from the list.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, 1, null);
        assertEquals(1, count(rv));
        assertEquals("￥0.0", total.getText().toString());
        TestEnv.people().login_out(null);
        // Logging out clears the cart badge to 0.
        TestEnv.await(() -> ((TipRadioButton) main.findViewById(R.id.rb_cart)).getMessageNumber() == 0);
    }

    @Test
    public void checkout_with_picked_address_express_coupon_merge_number_pay_and_note_then_arrears() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestEnv.login("13800000003");
        address("上海店", "上海");
        address("北京店", "北京");
        // Spends 500 points on a coupon so that checkout has one to pick.
        api("/v1/user/exchange/coupon.json", "score", 500);
        int moid = api("/v1/mergeorder/create.json", "name", "拼", "phone", "139", "city", "上海", "address", "路").get("moid").getAsInt();
        cart(101, 2);
        ((RadioGroup) main.findViewById(R.id.rg_tab)).check(R.id.rb_cart);
        tick();
        RecyclerView crv = main.cart.getView().findViewById(R.id.recycler);
        TestEnv.await(() -> count(crv) == 1);
        main.cart.getView().findViewById(R.id.bt_settle).performClick();
        Intent si = shadowOf(main).getNextStartedActivity();
        SettleActivity st = Robolectric.buildActivity(SettleActivity.class, si).setup().get();
        // The default first address gets a ship price of ￥35.0.
        TestEnv.await(() -> "￥35.0".equals(text(st, R.id.tv_ship_price)));
        assertEquals("上海店", text(st, R.id.tv_name));
        st.findViewById(R.id.ll_address).performClick();
        Intent ai = shadowOf(st).getNextStartedActivityForResult().intent;
        AddressListActivity al = Robolectric.buildActivity(AddressListActivity.class, ai).setup().get();
        RecyclerView arv = al.findViewById(R.id.recycler);
        TestEnv.await(() -> count(arv) == 2);
        // Row 1 is the second address, which the order later records.
        row(arv, 1).performClick();
        // Delivers the picker's result by hand, since the two activities are not linked by
        // Robolectric.
        shadowOf(st).receiveResult(ai, shadowOf(al).getResultCode(), shadowOf(al).getResultIntent());
        TestEnv.settle();
        tick();
        ((CheckBox) st.findViewById(R.id.cb_express_2)).setChecked(true);
        // The second express option changes the ship price to ￥30.0.
        TestEnv.await(() -> "￥30.0".equals(text(st, R.id.tv_ship_price)));
        st.findViewById(R.id.rl_select_coupon).performClick();
        Intent ci = shadowOf(st).getNextStartedActivityForResult().intent;
        CouponActivity cp = Robolectric.buildActivity(CouponActivity.class, ci).setup().get();
        RecyclerView cprv = cp.findViewById(R.id.recycler);
        TestEnv.await(() -> count(cprv) == 1);
        row(cprv, 0).performClick();
        shadowOf(st).receiveResult(ci, shadowOf(cp).getResultCode(), shadowOf(cp).getResultIntent());
        assertEquals("-￥5", text(st, R.id.tv_coupon));
        ((EditText) st.findViewById(R.id.et_mergeorder)).setText("" + moid);
        ((EditText) st.findViewById(R.id.et_sign)).setText("早上送");
        st.findViewById(R.id.bt_confirm).performClick();
        // The first confirm has no payment method, so after the dialog only the toast appears.
        positive();
        toast("选择付款方式");
        ((CheckBox) st.findViewById(R.id.cb_ali)).setChecked(true);
        tick();
        st.findViewById(R.id.bt_confirm).performClick();
        positive();
        TestEnv.await(st::isFinishing);
        JsonObject o = api("/v1/order/list.json").getAsJsonArray("orders").get(0).getAsJsonObject();
        assertEquals("北京店", o.get("name").getAsString());
        assertEquals(moid, o.get("moid").getAsInt());
        assertEquals(3, o.get("express_type").getAsInt());
        // The order stores money in hundredths: a pre-shipment of 3000 is ￥30.0 and a coupon of
        // 500 is ￥5.
        assertEquals(3000, o.get("pre_shipment").getAsInt());
        assertEquals(500, o.get("couponed_price").getAsInt());
        assertEquals(11700, o.get("pre_price").getAsInt());
        assertEquals("ali", o.get("prepay_type").getAsString());
        assertEquals("早上送", o.get("sign").getAsString());
        // the order is paid and shipped at a higher real price: the next checkout is refused
        int id = o.get("orderid").getAsInt();
        api("/v1/order/pay.json", "orderid", id, "pay", "weixin");
        api("/v1/order/weixin/pay/result.json", "orderid", id);
        // Ships at 1000 above the prepaid price, so the order owes arrears.
        ship(id, o.get("pre_price").getAsInt() + 1000);
        cart(201, 1);
        ShopCartActivity sc = Robolectric.buildActivity(ShopCartActivity.class).setup().get();
        RecyclerView scrv = sc.cart.getView().findViewById(R.id.recycler);
        TestEnv.await(() -> count(scrv) == 1);
        tick();
        sc.cart.getView().findViewById(R.id.bt_settle).performClick();
        SettleActivity st2 = Robolectric.buildActivity(SettleActivity.class, shadowOf(sc).getNextStartedActivity()).setup().get();
        TestEnv.await(() -> !"￥0".equals(text(st2, R.id.tv_ship_price)));
        ((CheckBox) st2.findViewById(R.id.cb_ali)).setChecked(true);
        tick();
        st2.findViewById(R.id.bt_confirm).performClick();
        // The checkout is refused through a dialog with this exact message; the await waits for
        // the dialog and its text.
        TestEnv.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && "有订单未补款,补款后方可下单!".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        positive();
        // Confirming opens the detail of the order that owes, and the checkout screen stays open.
        Intent di = shadowOf(st2).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), di.getComponent().getClassName());
        assertEquals(id, di.getExtras().getInt("orderid"));
        assertFalse(st2.isFinishing());
    }

    @Test
    public void order_lists_badges_detail_cancel_and_receipt() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        TestEnv.login("13800000003");
        // One unpaid order, one paid and one paid then shipped; a fourth paid order joins the
        // merge order.
        int unpaid = order(false, 0), paid = order(true, 0), shipped = order(true, 0);
        ship(shipped, 0);
        int moid = api("/v1/mergeorder/create.json", "name", "拼", "phone", "139", "city", "昆明", "address", "路").get("moid").getAsInt();
        int merged = order(true, moid);
        OrderListActivity list = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        TipRadioButton pay = list.findViewById(R.id.rb_paying), shp = list.findViewById(R.id.rb_ship),
                rcv = list.findViewById(R.id.rb_receiving), eva = list.findViewById(R.id.rb_aftermarket);
        // To-ship counts the two paid unshipped orders; to-pay and receiving count one each.
        TestEnv.await(() -> shp.getMessageNumber() == 2);
        assertEquals(1, pay.getMessageNumber());
        assertEquals(1, rcv.getMessageNumber());
        assertEquals(0, eva.getMessageNumber());
        // all orders: a plain paid order is cancelled, a merge order is refused
        ((RadioGroup) list.findViewById(R.id.tab_menu)).check(R.id.rb_ok);
        tick();
        RecyclerView ok = (RecyclerView) list.ok.getView();
        // Four orders plus header and footer make 6; row 1 is the newest order (the merged one),
        // and row 3 is the plain paid order.
        TestEnv.await(() -> count(ok) == 6);
        row(ok, 1).findViewById(R.id.bt_2).performClick();
        positive();
        toast("拼单订单不能取消");
        // The refused cancel leaves the merged order at status 2.
        assertEquals(2, order(merged).get("status").getAsInt());
        row(ok, 3).findViewById(R.id.bt_2).performClick();
        positive();
        // Status 6 marks a cancelled order.
        TestEnv.await(() -> order(paid).get("status").getAsInt() == 6);
        // detail: receipt and cancel report back to the badges
        row(ok, 2).performClick();
        OrderDetailActivity d = next(list, OrderDetailActivity.class);
        TestEnv.await(() -> "确认收货".equals(text(d, R.id.bt_status)));
        d.findViewById(R.id.bt_status).performClick();
        positive();
        TestEnv.await(() -> order(shipped).get("status").getAsInt() == 4);
        TestEnv.await(() -> "我要评价".equals(text(d, R.id.bt_status)));
        // Feeds the detail's result to the list by hand with request code 1, which updates the
        // badges.
        list.onActivityResult(1, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        assertEquals(0, rcv.getMessageNumber());
        assertEquals(1, eva.getMessageNumber());
        Bundle b = new Bundle();
        b.putInt("orderid", unpaid);
        OrderDetailActivity d2 = Robolectric.buildActivity(OrderDetailActivity.class, new Intent().putExtras(b)).setup().get();
        TestEnv.await(() -> "取消订单".equals(text(d2, R.id.bt_cancel)));
        d2.findViewById(R.id.bt_cancel).performClick();
        positive();
        TestEnv.await(() -> order(unpaid).get("status").getAsInt() == 6);
        TestEnv.await(() -> shadowOf(d2).getResultIntent() != null);
        list.onActivityResult(1, shadowOf(d2).getResultCode(), shadowOf(d2).getResultIntent());
        assertEquals(0, pay.getMessageNumber());
        // the to-ship list cancels a plain order (status 2, no merge number)
        int paid2 = order(true, 0);
        Bundle s = new Bundle();
        s.putInt("order_status", 2);
        OrderStatusListActivity sl = Robolectric.buildActivity(OrderStatusListActivity.class, new Intent().putExtras(s)).setup().get();
        assertEquals("待发货", text(sl, R.id.tv_title));
        RecyclerView ship = (RecyclerView) sl.getFragmentManager().findFragmentById(R.id.main_content).getView();
        // The merged order and paid2 plus header and footer; row 1 is paid2, the newer one.
        TestEnv.await(() -> count(ship) == 4);
        row(ship, 1).findViewById(R.id.bt_2).performClick();
        positive();
        TestEnv.await(() -> order(paid2).get("status").getAsInt() == 6);
        TestEnv.await(() -> count(ship) == 3);
        // leaving the to-ship tab before the cancel answers: the order is cancelled, nothing breaks
        int paid3 = order(true, 0);
        ((RadioGroup) list.findViewById(R.id.tab_menu)).check(R.id.rb_ship);
        tick();
        RecyclerView st = (RecyclerView) list.ship.getView();
        // paid3 and the merged order plus header and footer.
        TestEnv.await(() -> count(st) == 4);
        row(st, 1).findViewById(R.id.bt_2).performClick();
        positive();
        ((RadioGroup) list.findViewById(R.id.tab_menu)).check(R.id.rb_ok);
        list.getFragmentManager().executePendingTransactions();
        TestEnv.await(() -> order(paid3).get("status").getAsInt() == 6);
        TestEnv.settle();
        // 11 unpaid, one cancelled from the list: loading more still brings the last one
        for (int i = 0; i < 11; i++) order(false, 0);
        OrderStatusListActivity pl = Robolectric.buildActivity(OrderStatusListActivity.class, new Intent().putExtra("order_status", 1)).setup().get();
        RecyclerView pr = (RecyclerView) pl.getFragmentManager().findFragmentById(R.id.main_content).getView();
        // The first page of 10 unpaid orders plus header and footer; the cancelled order is not
        // listed.
        TestEnv.await(() -> count(pr) == 12);
        row(pr, 1).findViewById(R.id.bt_2).performClick();
        positive();
        TestEnv.await(() -> count(pr) == 11);
        java.lang.reflect.Field f = custview.rfview.AnimRFRecyclerView.class.getDeclaredField("listener");
        f.setAccessible(true);
        ((custview.rfview.AnimRFRecyclerView.LoadDataListener) f.get(pr)).onLoadMore();
        // The next page supplies the 11th order, restoring 10 rows plus header and footer.
        TestEnv.await(() -> count(pr) == 12);
    }

    @Test
    public void express_tracking_of_a_shipped_order() {
        Robolectric.buildActivity(MainActivity.class).setup();
        TestEnv.login("13800000003");
        int id = order(true, 0);
        ship(id, 0);
        Bundle b = new Bundle();
        b.putInt("orderid", id);
        OrderDetailActivity d = Robolectric.buildActivity(OrderDetailActivity.class, new Intent().putExtras(b)).setup().get();
        TestEnv.await(() -> "查看物流".equals(text(d, R.id.bt_cancel)));
        click(d.findViewById(R.id.bt_cancel));
        ExpressQueryActivity q = next(d, ExpressQueryActivity.class);
        assertEquals("SF" + id, text(q, R.id.tv_id));
        RecyclerView rv = q.findViewById(R.id.list);
        // The first shipment's trace has two entries.
        TestEnv.await(() -> count(rv) == 2);
        assertTrue(text(row(rv, 0), R.id.tv_content).contains("发往"));
        // shipped in two parcels: the detail lists both and each opens its own trace
        int two = order(true, 0);
        // Two express numbers separated by a comma mark two parcels.
        TestEnv.admin("/admin/ship.json?orderid=" + two + "&express_no=SFA" + two + ",SFB" + two + "&express_code=SF");
        OrderDetailActivity d2 = Robolectric.buildActivity(OrderDetailActivity.class, new Intent().putExtra("orderid", two)).setup().get();
        TestEnv.await(() -> "查看物流".equals(text(d2, R.id.bt_cancel)));
        click(d2.findViewById(R.id.bt_cancel));
        ExpressListActivity el = next(d2, ExpressListActivity.class);
        RecyclerView lrv = el.findViewById(R.id.list);
        // One row per parcel; row 1 is the second number, whose trace opens next.
        assertEquals(2, count(lrv));
        row(lrv, 1).findViewById(R.id.tv_content).performClick();
        ExpressQueryActivity q2 = next(el, ExpressQueryActivity.class);
        assertEquals("SFB" + two, text(q2, R.id.tv_id));
        RecyclerView rv2 = q2.findViewById(R.id.list);
        TestEnv.await(() -> count(rv2) == 2);
    }

    @Test
    public void addresses_add_edit_delete_and_default() {
        Robolectric.buildActivity(MainActivity.class).setup();
        TestEnv.login("13800000003");
        AddressListActivity al = Robolectric.buildActivity(AddressListActivity.class).setup().get();
        // An empty list shows a toast.
        toast("没有地址");
        al.findViewById(R.id.bt_add).performClick();
        Intent ai = shadowOf(al).getNextStartedActivityForResult().intent;
        AddressActivity aa = Robolectric.buildActivity(AddressActivity.class, ai).setup().get();
        ((EditText) aa.findViewById(R.id.et_account)).setText("王五");
        ((EditText) aa.findViewById(R.id.et_address)).setText("花市路8号");
        ((EditText) aa.findViewById(R.id.et_phone)).setText("13900000000");
        aa.findViewById(R.id.tv_make).performClick();
        // Saving without a city is refused before any request is sent.
        toast("请选择城市");
        aa.findViewById(R.id.ll_select_area).performClick();
        Dialog area = ShadowDialog.getLatestDialog();
        // Confirms the area dialog with its preset choice, supplying the city.
        find(area.getWindow().getDecorView(), "确定").performClick();
        tick();
        aa.findViewById(R.id.tv_make).performClick();
        toast("添加地址成功");
        shadowOf(al).receiveResult(ai, shadowOf(aa).getResultCode(), shadowOf(aa).getResultIntent());
        RecyclerView rv = al.findViewById(R.id.recycler);
        TestEnv.await(() -> count(rv) == 1);
        assertEquals("王五", text(row(rv, 0), R.id.et_account));
        // The only address becomes the default.
        assertTrue(((RadioButton) row(rv, 0).findViewById(R.id.rb_mr)).isChecked());
        // edit
        row(rv, 0).findViewById(R.id.bt_edit).performClick();
        Intent ei = shadowOf(al).getNextStartedActivityForResult().intent;
        AddressActivity ea = Robolectric.buildActivity(AddressActivity.class, ei).setup().get();
        ((EditText) ea.findViewById(R.id.et_account)).setText("王六");
        tick();
        ea.findViewById(R.id.tv_make).performClick();
        toast("更新地址成功");
        shadowOf(al).receiveResult(ei, shadowOf(ea).getResultCode(), shadowOf(ea).getResultIntent());
        assertEquals("王六", text(row(rv, 0), R.id.et_account));
        assertEquals("王六", api("/v1/user/address/get.json").getAsJsonObject("address").get("name").getAsString());
        // three more: default moves to C by its radio; deleting rows keeps C the default
        address("B", "上海");
        int c = address("C", "上海");
        // Codes 3 and 3 make the list reload, picking up the two addresses added through the API.
        al.onActivityResult(3, 3, null);
        TestEnv.await(() -> count(rv) == 3);
        tick();
        ((RadioButton) row(rv, 2).findViewById(R.id.rb_mr)).setChecked(true);
        TestEnv.await(() -> TestEnv.people().get_def_address() == c);
        tick();
        row(rv, 0).findViewById(R.id.bt_del).performClick();
        positive();
        TestEnv.await(() -> count(rv) == 2);
        tick();
        TestEnv.settle();
        // Deleting row 0 leaves C the default, now at row 1.
        assertEquals(c, api("/v1/user/address/list.json").get("def").getAsInt());
        assertEquals(c, TestEnv.people().get_def_address());
        assertTrue(((RadioButton) row(rv, 1).findViewById(R.id.rb_mr)).isChecked());
        assertFalse(((RadioButton) row(rv, 0).findViewById(R.id.rb_mr)).isChecked());
    }

    @Test
    public void account_score_exchanges_for_a_coupon_and_opens_the_balance() {
        Robolectric.buildActivity(MainActivity.class).setup();
        TestEnv.login("13800000003");
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // The user starts with 800 points and no coupons.
        TestEnv.await(() -> "800".equals(text(a, R.id.tv_score)));
        assertEquals("0张", text(a, R.id.tv_coupon));
        a.findViewById(R.id.ll_score).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((RadioButton) d.getWindow().findViewById(R.id.rb_coupon20)).setChecked(true);
        d.getWindow().findViewById(R.id.bt_exchange).performClick();
        // The ￥20 coupon is refused for too few points, and no request is made.
        assertEquals("积分不足", ShadowToast.getTextOfLatestToast());
        ((RadioButton) d.getWindow().findViewById(R.id.rb_coupon5)).setChecked(true);
        d.getWindow().findViewById(R.id.bt_exchange).performClick();
        // The ￥5 coupon costs 500 points: 800 - 500 = 300.
        TestEnv.await(() -> "300".equals(text(a, R.id.tv_score)));
        assertEquals("1张", text(a, R.id.tv_coupon));
        assertEquals(1, api("/v1/user/coupon/list.json").getAsJsonArray("coupons").size());
        a.findViewById(R.id.ll_balance).performClick();
        BalanceActivity bal = next(a, BalanceActivity.class);
        bal.findViewById(R.id.iv_back).performClick();
        assertTrue(bal.isFinishing());
    }

    @Test
    public void all_evaluations_list_shows_the_author_and_text() {
        Robolectric.buildActivity(MainActivity.class).setup();
        TestEnv.login("13800000003");
        int id = order(true, 0);
        ship(id, 0);
        api("/v1/order/receive.json", "orderid", id);
        api("/v1/order/evaluate.json", "orderid", id, "content", "花很新鲜");
        EvaluateListActivity e = Robolectric.buildActivity(EvaluateListActivity.class).setup().get();
        RecyclerView rv = e.findViewById(R.id.recycler);
        // Row 1 holds the evaluation just written, shown with the shop's name and the text.
        TestEnv.await(() -> count(rv) == 3);
        View r = row(rv, 1);
        assertEquals("玫瑰花店", text(r, R.id.tv_name));
        assertEquals("花很新鲜", text(r, R.id.tv_content));
    }

    @Test
    public void merge_order_lists_page_through_all_orders() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        TestEnv.login("13800000003");
        // Twenty-five merge orders fill more than two pages of 10.
        for (int i = 0; i < 25; i++) api("/v1/mergeorder/create.json", "name", "拼" + i, "phone", "139", "city", "昆明", "address", "路");
        MergeOrderListActivity m = Robolectric.buildActivity(MergeOrderListActivity.class).setup().get();
        // The list shown first; the second tab's list is read again after the switch, since the
        // fragment is replaced.
        RecyclerView mine = (RecyclerView) m.getFragmentManager().findFragmentById(R.id.main_content).getView();
        loadAll(mine);
        ((RadioGroup) m.findViewById(R.id.tab_menu)).check(R.id.rb_all);
        tick();
        RecyclerView all = (RecyclerView) m.getFragmentManager().findFragmentById(R.id.main_content).getView();
        loadAll(all);
    }

    /** Asks each list for more (its load-more) until it holds 25 rows plus its header and footer. */
    static void loadAll(RecyclerView rv) throws Exception {
        java.lang.reflect.Field f = custview.rfview.AnimRFRecyclerView.class.getDeclaredField("listener");
        f.setAccessible(true);
        custview.rfview.AnimRFRecyclerView.LoadDataListener l = (custview.rfview.AnimRFRecyclerView.LoadDataListener) f.get(rv);
        // The first page is 10 rows plus header and footer.
        TestEnv.await(() -> count(rv) == 12);
        for (int i = 0; i < 2; i++) {
            // before is captured on each pass so the await lambda compares against that pass's
            // count.
            int before = count(rv);
            l.onLoadMore();
            TestEnv.await(() -> count(rv) > before);
        }
        // Two load-mores bring 10 + 10 + 5 = 25 rows, plus header and footer gives 27.
        assertEquals(27, count(rv));
    }
}
