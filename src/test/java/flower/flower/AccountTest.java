/*
 * Robolectric tests that drive the account screens against a test server that TestEnv starts for
 * each test. They cover registration with a scanned referral code, password reset and change,
 * profile edits, logout, the QR code, coupons at checkout, feedback, the menu pages and the help
 * page. Each test taps real views, passes results between activities by hand with receiveResult,
 * and checks both toasts and the server's JSON replies.
 */
package flower.flower;

import static flower.flower.TestEnv.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

import bean.ShopCart;
import custview.widget.LocationSelectorDialogBuilder;
import fragment.FragmentPurchaseList;
import util.General;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * TestEnv.start runs before each test and TestEnv.stop after it, so each test begins with its
     * own environment.
     */
    @Before public void setUp() { TestEnv.start(); }
    @After public void tearDown() { TestEnv.stop(); }

    /**
     * Uses the app's own digest helper, so passwords sent straight to the server match the stored
     * form, as with md5("123456").
     */
    static String md5(String s) { return General.toMd5Ex(s.getBytes()); }

    static void tap(Activity a, int id) { click(a.findViewById(id)); }

    /**
     * Checks that the intent names the expected class, then builds that activity from the same
     * intent, so it receives the extras the caller sent.
     */
    static <T extends Activity> T open(Intent i, Class<T> c) {
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /**
     * Builds the main screen, checks the rb_me tab and settles, so main.me has a view to tap.
     */
    static MainActivity meTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RadioGroup) main.findViewById(R.id.rg_tab)).check(R.id.rb_me);
        TestEnv.settle();
        return main;
    }

    /**
     * Reads the most recent dialog as the location selector, picks the province and city on its
     * wheel, and confirms.
     */
    static void pickInDialog(String province, String city) {
        LocationSelectorDialogBuilder d = (LocationSelectorDialogBuilder) ShadowDialog.getLatestDialog();
        pick(d.getAreasWheel(), province, city);
        find(d.getWindow().getDecorView(), "确定").performClick();
    }

    /** Binds row pos of a list as it would be shown, for tapping. */
    static View row(RecyclerView rv, int pos) {
        // Creates and binds a view holder for the row directly, with no layout pass, so a row that
        // is never laid out can still be read or clicked.
        RecyclerView.Adapter a = rv.getAdapter();
        RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(pos));
        a.bindViewHolder(h, pos);
        return h.itemView;
    }

    /**
     * Registers a phone in the two server steps, using the last code the server issued and the
     * given referrer uid, and returns the raw reply text.
     */
    static String registerAt(String phone, int referrer) {
        json("/v1/user/register/apply.json?phone=" + phone + "&name=n" + phone + "&password=" + md5("123456") + "&city=" + enc("昆明"));
        return TestEnv.admin("/v1/user/register.json?phone=" + phone + "&code=" + TestEnv.server.last_code(phone) + "&referralcode=" + referrer);
    }

    /** An order taken through buy, pay, ship, receive and evaluate, so it is done. */
    static void doneOrder(String t) {
        // Builds one finished order for fid 101 straight through the server. It reads the cart id,
        // takes the shipping price and service charge from the shipment query, buys at
        // flower_price 4500, then pays, reports the WeChat result, ships, receives and evaluates
        // the first paying order.
        json("/v1/user/shopcart/add.json?token=" + t + "&fid=101&num=1");
        int cart = json("/v1/user/shopcart/get.json?token=" + t).getAsJsonArray("flowers").get(0).getAsJsonObject().get("cartid").getAsInt();
        JsonObject q = json("/v1/order/shipment/query.json?tocity=" + enc("昆明") + "&express_type=2&weight=100&flower_count=1");
        json("/v1/order/buy.json?token=" + t + "&pay=weixin&name=a&phone=1&address=b&city=" + enc("昆明") + "&cart=" + enc("[" + cart + "]")
                + "&flower_price=4500&express_type=2&ship_price=" + q.get("price").getAsInt() + "&service_charge=" + q.get("service_charge").getAsInt());
        int id = json("/v1/order/paying/list.json?token=" + t).getAsJsonArray("orders").get(0).getAsJsonObject().get("orderid").getAsInt();
        json("/v1/order/pay.json?token=" + t + "&orderid=" + id);
        json("/v1/order/weixin/pay/result.json?orderid=" + id);
        json("/admin/ship.json?orderid=" + id + "&express_no=SF1&express_code=SF");
        json("/v1/order/receive.json?token=" + t + "&orderid=" + id);
        // 101 is the code these tests get from an accepted call, as the login with a new password
        // shows.
        assertEquals(101, json("/v1/order/evaluate.json?token=" + t + "&orderid=" + id + "&content=ok").get("code").getAsInt());
    }

    /**
     * Choosing a city a second time replaces the first choice. The referral code arrives as a scan
     * result with code 188889 and a qrcode extra pointing at uid 2. A code with an extra digit is
     * refused and leaves the screen open, while the right code finishes it, logs in, and adds the
     * new shop to uid 2's referral list. After TestEnv.stop, registering fails.
     */
    @Test
    public void register_with_code_city_and_a_referral_code() {
        Robolectric.buildActivity(MainActivity.class).setup();
        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        text(r, R.id.et_name, "新花店");
        text(r, R.id.et_account, "13800000003");
        text(r, R.id.et_password, "abc123");
        r.findViewById(R.id.ll_select_city).performClick();
        pickInDialog("上海", "黄浦区");
        assertEquals("上海", text(r, R.id.et_city));
        r.findViewById(R.id.ll_select_city).performClick();
        pickInDialog("云南", "昆明");
        assertEquals("昆明", text(r, R.id.et_city));
        r.findViewById(R.id.bt_apply).performClick();
        toast("该手机号已注册");
        text(r, R.id.et_account, "13900000001");
        r.findViewById(R.id.bt_apply).performClick();
        toast("验证码已发");
        r.findViewById(R.id.ll_referralcode).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(r).getNextStartedActivityForResult();
        shadowOf(r).receiveResult(scan.intent, 188889, new Intent().putExtra("qrcode", MyCodeActivity.CODE_URL + 2));
        text(r, R.id.et_code, TestEnv.server.last_code("13900000001") + "9");
        r.findViewById(R.id.bt_register).performClick();
        toast("注册失败");
        assertFalse(r.isFinishing());
        text(r, R.id.et_code, TestEnv.server.last_code("13900000001"));
        r.findViewById(R.id.bt_register).performClick();
        TestEnv.await(r::isFinishing);
        assertTrue(TestEnv.people().isLogin());
        JsonObject me = json("/v1/user/query.json?token=" + TestEnv.people().get_token());
        assertEquals("新花店", me.get("name").getAsString());
        assertEquals("昆明", me.get("city").getAsString());
        JsonArray referred = json("/v1/user/referralcode/list.json?token=" + token("13800000002")).getAsJsonArray("users");
        assertEquals("新花店", referred.get(0).getAsJsonObject().get("name").getAsString());
        TestEnv.stop();
        RegisterActivity offline = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        text(offline, R.id.et_account, "13900000005");
        text(offline, R.id.et_code, "1234");
        offline.findViewById(R.id.bt_register).performClick();
        toast("注册失败");
    }

    /**
     * An unregistered phone cannot get a code, and a wrong code is refused. After the reset, the
     * old password logs in with code 100 and the new one with 101.
     */
    @Test
    public void reset_a_password_then_log_in_with_it() {
        ResetPasswordActivity r = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        text(r, R.id.et_phone, "13900000009");
        r.findViewById(R.id.bt_fetch).performClick();
        toast("该手机号未注册");
        r = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        text(r, R.id.et_phone, "13800000003");
        r.findViewById(R.id.bt_fetch).performClick();
        toast("验证码已发送");
        text(r, R.id.et_password, "654321");
        text(r, R.id.et_code, "x");
        r.findViewById(R.id.bt_ok).performClick();
        toast("验证码错误");
        text(r, R.id.et_code, TestEnv.server.last_code("13800000003"));
        r.findViewById(R.id.bt_ok).performClick();
        TestEnv.await(r::isFinishing);
        assertEquals(100, json("/v1/user/login.json?account=13800000003&password=" + md5("123456")).get("code").getAsInt());
        assertEquals(101, json("/v1/user/login.json?account=13800000003&password=" + md5("654321")).get("code").getAsInt());
    }

    /**
     * Each UpdatePeopleActivity is opened from the profile's request intent, saves, and sets
     * result code 1 for the name, 2 for the sign or 3 for the city. That result is fed back to
     * ProfileActivity by hand. The server copy and the me tab's title must show the same changes.
     */
    @Test
    public void edit_the_name_sign_and_city() {
        MainActivity main = meTab();
        TestEnv.login("13800000003");
        main.me.getView().findViewById(R.id.ib_edit).performClick();
        ProfileActivity p = next(main, ProfileActivity.class);
        assertEquals("玫瑰花店", text(p, R.id.tv_name));

        tap(p, R.id.ll_name);
        ShadowActivity.IntentForResult req = shadowOf(p).getNextStartedActivityForResult();
        UpdatePeopleActivity u = open(req.intent, UpdatePeopleActivity.class);
        text(u, R.id.et_account, "百合花店");
        tap(u, R.id.ib_save);
        TestEnv.await(() -> shadowOf(u).getResultCode() == 1);
        shadowOf(p).receiveResult(req.intent, 1, shadowOf(u).getResultIntent());
        assertEquals("百合花店", text(p, R.id.tv_name));

        tap(p, R.id.ll_sign);
        req = shadowOf(p).getNextStartedActivityForResult();
        UpdatePeopleActivity s = open(req.intent, UpdatePeopleActivity.class);
        text(s, R.id.et_sign, "只卖百合");
        tap(s, R.id.ib_save);
        TestEnv.await(() -> shadowOf(s).getResultCode() == 2);
        shadowOf(p).receiveResult(req.intent, 2, shadowOf(s).getResultIntent());
        assertEquals("只卖百合", text(p, R.id.tv_sign));

        tap(p, R.id.ll_city);
        req = shadowOf(p).getNextStartedActivityForResult();
        UpdatePeopleActivity c = open(req.intent, UpdatePeopleActivity.class);
        pick(c.findViewById(R.id.aw_location_selector_wheel), "四川", "成都");
        tap(c, R.id.ib_save);
        TestEnv.await(() -> shadowOf(c).getResultCode() == 3);
        shadowOf(p).receiveResult(req.intent, 3, shadowOf(c).getResultIntent());
        assertEquals("成都", text(p, R.id.tv_city));

        JsonObject me = json("/v1/user/query.json?uid=3");
        assertEquals("百合花店", me.get("name").getAsString());
        assertEquals("只卖百合", me.get("sign").getAsString());
        assertEquals("成都", me.get("city").getAsString());
        TestEnv.settle();
        assertEquals("百合花店", text(main.me.getView(), R.id.tv_title));
    }

    /**
     * The mismatch toast is checked at once, with no wait, so that check happens on the screen. A
     * wrong current password fails and the right one succeeds. Logging out makes the old token
     * return 106 and hides the logout button on a new OptionsActivity. The last line calls
     * login_out on a fragment that was never attached.
     */
    @Test
    public void change_the_password_and_log_out() {
        MainActivity main = meTab();
        TestEnv.login("13800000002");
        main.me.getView().findViewById(R.id.rl_set).performClick();
        OptionsActivity o = next(main, OptionsActivity.class);
        tap(o, R.id.ll_password);
        UpdatePeopleActivity u = next(o, UpdatePeopleActivity.class);
        text(u, R.id.et_current_password, "123456");
        text(u, R.id.et_change_password, "222222");
        text(u, R.id.et_changed_password, "333333");
        tap(u, R.id.ib_save);
        assertEquals("新密码不一致", ShadowToast.getTextOfLatestToast());
        text(u, R.id.et_current_password, "wrong");
        text(u, R.id.et_changed_password, "222222");
        tap(u, R.id.ib_save);
        toast("修改密码失败");
        text(u, R.id.et_current_password, "123456");
        tap(u, R.id.ib_save);
        toast("修改密码成功");
        assertEquals(101, json("/v1/user/login.json?account=13800000002&password=" + md5("222222")).get("code").getAsInt());

        String t = TestEnv.people().get_token();
        tap(o, R.id.bt_logout);
        TestEnv.await(o::isFinishing);
        assertFalse(TestEnv.people().isLogin());
        assertEquals(106, json("/v1/user/account.json?token=" + t).get("code").getAsInt());
        OptionsActivity again = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.bt_logout).getVisibility());
        new fragment.FragmentMe().login_out();
    }

    /**
     * Registers a user referred by uid 2, then decodes the shown QR bitmap with ZXing; its param
     * must be 2. The referral list must hold 3 rows, with the new user in row 1 at score 100.
     */
    @Test
    public void show_my_code_and_my_referred_users() throws Exception {
        assertTrue(registerAt("13900000002", 2).contains("101"));
        MainActivity main = meTab();
        TestEnv.login("13800000002");
        main.me.getView().findViewById(R.id.rl_chat_group).performClick();
        MyCodeActivity m = next(main, MyCodeActivity.class);
        Bitmap bm = ((BitmapDrawable) ((ImageView) m.findViewById(R.id.iv_code)).getDrawable()).getBitmap();
        int[] px = new int[bm.getWidth() * bm.getHeight()];
        bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
        String url = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bm.getWidth(), bm.getHeight(), px)))).getText();
        assertEquals("2", util.CRequest.URLRequest(url).get("param"));

        m.findViewById(R.id.ll_reg_users).performClick();
        ReferralRegUserActivity r = next(m, ReferralRegUserActivity.class);
        TestEnv.await(() -> r.peopleList != null);
        assertEquals(3, r.recyclerView.getAdapter().getItemCount());
        View item = row(r.recyclerView, 1);
        assertEquals("n13900000002", text(item, R.id.tv_name));
        assertEquals("100", text(item, R.id.tv_score));
    }

    /**
     * Exchanges two coupons, at 500 and 2000 points, and fills the cart with one line of 2 × 4500
     * = 9000. The coupon whose money_limit is above 9000 is found by value, because the list order
     * is not fixed. Tapping it is refused, while the other coupon closes the list with result code
     * 1 and its couponid. Fed back to SettleActivity, that shows one coupon worth 5.
     */
    @Test
    public void list_coupons_and_pick_one_at_checkout() {
        String t = token("13800000002");
        json("/v1/user/exchange/coupon.json?token=" + t + "&score=500");
        json("/v1/user/exchange/coupon.json?token=" + t + "&score=2000");
        TestEnv.login("13800000002");
        ShopCart.ShopCartData line = new ShopCart.ShopCartData();
        line.num = 2;
        line.price = 4500;
        TestEnv.people().getSettle().shopCartDatas.add(line);
        SettleActivity s = Robolectric.buildActivity(SettleActivity.class).setup().get();
        s.findViewById(R.id.rl_select_coupon).performClick();
        ShadowActivity.IntentForResult req = shadowOf(s).getNextStartedActivityForResult();
        CouponActivity c = open(req.intent, CouponActivity.class);
        TestEnv.await(() -> c.coupons.size() == 2 && text(c, R.id.tv_count).equals("共2张"));
        int big = c.coupons.get(0).money_limit > 9000 ? 0 : 1;
        row(c.recyclerView, big).performClick();
        assertEquals("未达到使用条件", ShadowToast.getTextOfLatestToast());
        assertFalse(c.isFinishing());
        row(c.recyclerView, 1 - big).performClick();
        assertTrue(c.isFinishing());
        assertEquals(1, shadowOf(c).getResultCode());
        Intent data = shadowOf(c).getResultIntent();
        assertEquals(c.coupons.get(1 - big).coupon_id, data.getIntExtra("couponid", 0));
        shadowOf(s).receiveResult(req.intent, 1, data);
        assertEquals("1张 优惠￥5", text(s, R.id.tv_select_coupon));
    }

    /**
     * Submitting fails while logged out. Once logged in, blank content is refused on the screen,
     * and real content is accepted and closes it.
     */
    @Test
    public void send_feedback() {
        OpinionActivity o = Robolectric.buildActivity(OpinionActivity.class).setup().get();
        text(o, R.id.et_content, "请多上些绣球");
        tap(o, R.id.bt_submit);
        toast("提交失败");
        TestEnv.login("13800000002");
        text(o, R.id.et_content, " ");
        tap(o, R.id.bt_submit);
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        text(o, R.id.et_content, "请多上些绣球");
        tap(o, R.id.bt_submit);
        toast("感谢您的反馈");
        assertTrue(o.isFinishing());
    }

    /**
     * Opens MenuActivity with the page number in its "menu" extra.
     */
    static MenuActivity menu(int n) {
        Bundle b = new Bundle();
        b.putInt("menu", n);
        return Robolectric.buildActivity(MenuActivity.class, new Intent().putExtras(b)).setup().get();
    }

    /**
     * Pages 1 and 2 show non-empty info text. After doneOrder, page 4 lists the bought flower
     * once. Its add-to-cart reply must still toast after the fragment is removed. Page 6 lists the
     * finished order, and tapping it starts an activity whose orderid extra matches the order.
     */
    @Test
    public void the_four_menu_pages() {
        for (int n : new int[]{1, 2}) {
            MenuActivity m = menu(n);
            assertEquals(View.VISIBLE, m.findViewById(R.id.tv_info).getVisibility());
            assertFalse(text(m, R.id.tv_info).isEmpty());
        }
        TestEnv.login("13800000002");
        doneOrder(TestEnv.people().get_token());
        MenuActivity purchase = menu(4);
        assertEquals(purchase.getString(R.string.account_menu_purchase), text(purchase, R.id.tv_title));
        FragmentPurchaseList f = (FragmentPurchaseList) purchase.getFragmentManager().findFragmentById(R.id.fl_content);
        RecyclerView list = (RecyclerView) f.getView();
        TestEnv.await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("卡罗拉(红)(花苞)", ((TextView) row(list, 0).findViewById(R.id.tv_title)).getText().toString());
        // an add-to-cart reply that comes after the screen is left still toasts
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_delete).performClick();
        purchase.getFragmentManager().beginTransaction().remove(f).commitNow();
        toast("已加入购物车");
        MenuActivity done = menu(6);
        TestEnv.await(() -> done.orders.size() == 1);
        View item = row(done.recyclerView, 0);
        item.performClick();
        assertEquals(done.orders.get(0).orderid, shadowOf(done).getNextStartedActivity().getExtras().getInt("orderid"));
    }

    /**
     * The help entry opens Html5Activity with the help-center URL loaded in its WebView, and its
     * back icon finishes it.
     */
    @Test
    public void a_help_page() {
        MainActivity main = meTab();
        main.me.getView().findViewById(R.id.tb_help_center).performClick();
        Html5Activity h = next(main, Html5Activity.class);
        ShadowWebView web = shadowOf(h.webView);
        assertEquals("http://www.flowershop.example/help/center", web.getLastLoadedUrl());
        h.findViewById(R.id.iv_back).performClick();
        assertTrue(h.isFinishing());
    }

    /**
     * Tapping the field starts a scan for result with request code 188888. The camera gets a
     * 320×240 preview, so the frames below match its size. A frame with no code leaves the scanner
     * open, while a frame holding CODE_URL + 3 finishes it with code 188889. The referral field
     * then shows its notice text and carries "3" as its tag.
     */
    @Test
    public void scan_a_referral_code_while_registering() {
        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        r.findViewById(R.id.et_referralcode).performClick();
        ShadowActivity.IntentForResult req = shadowOf(r).getNextStartedActivityForResult();
        assertEquals(188888, req.requestCode);
        shadowOf(r.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QrCodeScanActivity q = open(req.intent, QrCodeScanActivity.class);
        Camera.Parameters params = q.camera.getParameters();
        params.setPreviewSize(320, 240);
        q.camera.setParameters(params);
        // An NV21 frame of this size needs 320 × 240 × 3 / 2 = 115200 bytes; with every byte at
        // 128, the image is an even grey.
        byte[] blank = new byte[320 * 240 * 3 / 2];
        Arrays.fill(blank, (byte) 128);
        shadowOf(q.camera).invokePreviewCallback(blank);
        assertFalse(q.isFinishing());
        shadowOf(q.camera).invokePreviewCallback(nv21(MyCodeActivity.CODE_URL + 3, 320, 240));
        assertTrue(q.isFinishing());
        assertEquals(188889, shadowOf(q).getResultCode());
        shadowOf(r).receiveResult(req.intent, 188889, shadowOf(q).getResultIntent());
        assertEquals("已经检测到推荐码", text(r, R.id.et_referralcode));
        assertEquals("3", r.referralcode.getTag());
    }

    /**
     * Renders text as a QR code into an NV21 frame: w × h luma bytes, with 0 for dark modules and
     * 255 for light ones, followed by w × h / 2 neutral chroma bytes of 128.
     */
    static byte[] nv21(String text, int w, int h) {
        try {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h);
            byte[] f = new byte[w * h * 3 / 2];
            Arrays.fill(f, (byte) 128);
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) f[y * w + x] = m.get(x, y) ? 0 : (byte) 255;
            return f;
        } catch (Exception e) { throw new RuntimeException(e); }
    }
}
