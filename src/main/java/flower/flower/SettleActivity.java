/*
 * Order confirmation screen: it lists the items of the current settlement, totals goods, shipping,
 * service charge and coupon, and submits the order. On creation it fills the views and fetches the
 * user's address. set_address then queries the express options for the address city, and each
 * outcome of that query ends in request_shipment, whose reply sets ship_price and service_charge
 * and refreshes the total. The address and coupon pickers return through onActivityResult, which
 * writes the same shared fields. The confirm button checks address, cart, payment method and a
 * nonzero shipping price, calls the buy endpoint, and passes the reply to the ali or weixin
 * payment helper.
 */
package flower.flower;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.FlowerApp;

import bean.Address;
import bean.CurAddress;
import bean.ExpressList;
import bean.PayData;
import bean.Settle;
import bean.ShipMent;
import bean.ShopCart;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;

import custview.CustViewRecyclerView;
import custview.FullyLinearLayoutManager;

import http.FlowerRestClient;

import httpapi.AddressApi;
import httpapi.OrderApi;

import java.util.ArrayList;

import pay.AliPay;
import pay.WeiXinPay;

import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import util.ClickFilter;
import util.General;

//订单确认页面
public class SettleActivity extends Activity{

    /**
     * Request code for AddressListActivity, matched in onActivityResult.
     */
    final static int REQUEST_ADDRESS_CODE = 1;
    /**
     * Request code for CouponActivity, matched in onActivityResult.
     */
    final static int REQUEST_COUPON_CODE = 2;

    private ImageView back;
    private CustViewRecyclerView recyclerView;
    private Button confirm;
    private View select_address;
    private TextView flower_price;
    private TextView tv_ship_price;
    private TextView tv_service_charge;
    private TextView total_price;
    TextView show_more;
    private View express_view;

    TextView tvCoupon;

    /**
     * Chosen coupon id and its discount, in hundredths like every money field here; both stay 0
     * until a coupon comes back from CouponActivity, and they are sent as they are to the buy
     * call.
     */
    int couponid = 0;
    int couponmoney = 0;
    /**
     * Shipping price and service charge in hundredths, as returned by the last successful
     * request_shipment; they stay 0 until then, and confirm refuses to submit while ship_price is
     * 0.
     */
    int ship_price = 0;
    int service_charge = 0;

    /**
     * Express type sent to the shipment and buy calls: 0 after request_express resets it, then the
     * server default or the tag of whichever express checkbox the user ticks.
     */
    int select_express_type = 0;
    private CheckBox cb_express1;
    private CheckBox cb_express2;
    private CheckBox cb_express3;
    private CheckBox cb_express4;
    private CheckBox cb_express5;

    private TextView tv_express1;
    private TextView tv_express2;
    private TextView tv_express3;
    private TextView tv_express4;
    private TextView tv_express5;

    private TextView tvName;
    private TextView tvPhone;
    private TextView tvAddress;

    CheckBox weixin;
    CheckBox ali;

    EditText et_merge_order;

    View select_coupon;
    TextView tv_selected_coupon;

    private EditText sign;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settle);
        initView();
    }

    void initView(){

        // The three help icons each open Html5Activity with a fixed help page passed under the
        // "url" key.
        findViewById(R.id.help_express).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putString("url", "http://www.shop.example/help/settle/express");
                FlowerApp.startActivity(SettleActivity.this, Html5Activity.class, b);
            }
        });

        ImageView help_pay = (ImageView)findViewById(R.id.help_pay);
        help_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putString("url", "http://www.shop.example/help/settle/paytype");
                FlowerApp.startActivity(SettleActivity.this, Html5Activity.class, b);
            }
        });

        ImageView help = (ImageView)findViewById(R.id.help);
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putString("url", "http://www.shop.example/help/settle/about");
                FlowerApp.startActivity(SettleActivity.this, Html5Activity.class, b);
            }
        });

        show_more = (TextView)findViewById(R.id.bt_show_more);

        back = (ImageView)findViewById(R.id.iv_back);
        recyclerView = (CustViewRecyclerView)findViewById(R.id.flower_recycler);
        confirm = (Button)findViewById(R.id.bt_confirm);
        select_address = findViewById(R.id.ll_address);
        flower_price = (TextView)findViewById(R.id.tv_flower_price);
        tv_ship_price = (TextView)findViewById(R.id.tv_ship_price);
        tv_service_charge = (TextView)findViewById(R.id.tv_service_charge);
        total_price = (TextView)findViewById(R.id.tv_total_price);


        tvName = (TextView)findViewById(R.id.tv_name);
        tvPhone = (TextView)findViewById(R.id.et_account);
        tvAddress = (TextView)findViewById(R.id.tv_address);

        tvCoupon = (TextView)findViewById(R.id.tv_coupon);
        select_coupon = findViewById(R.id.rl_select_coupon);
        tv_selected_coupon = (TextView)findViewById(R.id.tv_select_coupon);

        et_merge_order = (EditText)findViewById(R.id.et_mergeorder);

        weixin = (CheckBox)findViewById(R.id.cb_weixin);
        ali = (CheckBox)findViewById(R.id.cb_ali);
        sign = (EditText)findViewById(R.id.et_sign);

        express_view = findViewById(R.id.ll_express);
        express_view.setVisibility(View.GONE);
        cb_express1 = (CheckBox)findViewById(R.id.cb_express_1);
        cb_express2 = (CheckBox)findViewById(R.id.cb_express_2);
        cb_express3 = (CheckBox)findViewById(R.id.cb_express_3);
        cb_express4 = (CheckBox)findViewById(R.id.cb_express_4);

        cb_express5 = (CheckBox)findViewById(R.id.cb_express_5);

        tv_express1 = (TextView)findViewById(R.id.tv_express_1);
        tv_express2 = (TextView)findViewById(R.id.tv_express_2);
        tv_express3 = (TextView)findViewById(R.id.tv_express_3);
        tv_express4 = (TextView)findViewById(R.id.tv_express_4);
        tv_express5 = (TextView)findViewById(R.id.tv_express_5);

        // One listener shared by all five express checkboxes makes them act as a single choice.
        // Unchecking the other boxes calls this listener again with isChecked false, and that call
        // does nothing. The tag read here is the express type that request_express stored on the
        // box, and the shipping price is requested again only once an address is known.
        CompoundButton.OnCheckedChangeListener ocl = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    select_express_type = (Integer)buttonView.getTag();
                    if (cb_express1.getId() != buttonView.getId()) {
                        cb_express1.setChecked(false);
                    }
                    if (cb_express2.getId() != buttonView.getId()) {
                        cb_express2.setChecked(false);
                    }
                    if (cb_express3.getId() != buttonView.getId()) {
                        cb_express3.setChecked(false);
                    }
                    if (cb_express4.getId() != buttonView.getId()) {
                        cb_express4.setChecked(false);
                    }
                    if (cb_express5.getId() != buttonView.getId()) {
                        cb_express5.setChecked(false);
                    }

                    if (address != null) {
                        request_shipment(address.city);
                    }
                }
            }
        };

        cb_express1.setOnCheckedChangeListener(ocl);
        cb_express2.setOnCheckedChangeListener(ocl);
        cb_express3.setOnCheckedChangeListener(ocl);
        cb_express4.setOnCheckedChangeListener(ocl);
        cb_express5.setOnCheckedChangeListener(ocl);

        // Starting figures: shipping and service charge show 0 and no coupon, so the total equals
        // the goods price until request_shipment replies. For example, items of 3 × 1250 and 1 ×
        // 500 give 4250, shown as ￥42.5.
        flower_price.setText("￥"+String.valueOf(get_flower_price()/100.0));
        tv_ship_price.setText("￥"+String.valueOf(0));
        tv_service_charge.setText("￥"+String.valueOf(0));
        tvCoupon.setText("");
        total_price.setText("￥"+String.valueOf(get_total_price()));

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        // FullyLinearLayoutManager lays out the list inside the page. The adapter reads the
        // settlement directly, so notifyDataSetChanged is enough to redraw it after show_more
        // toggles.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new FullyLinearLayoutManager(getBaseContext()));
        recyclerView.setAdapter(new SettleAdapter());
        recyclerView.getAdapter().notifyDataSetChanged();

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When ClickFilter.filter() returns true the click is dropped, so repeated taps do
                // not submit the order twice.
                if(ClickFilter.filter()){
                    return;
                }

                // A positive merge-order number first asks the user to confirm it in a dialog.
                // Zero, meaning empty or unparsable input, goes straight to confirm.
                int moid = get_moid();
                if (moid>0){
                    confirm_mergeid(moid);
                } else {
                    confirm();
                }
            }
        });

        select_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select_address();
            }
        });

        // The Boolean tag holds the expanded state and is read by get_show_num. It must be set
        // before the adapter first asks for its item count.
        show_more.setTag(false);
        show_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((Boolean) v.getTag()) {
                    show_more.setText("显示更多");
                    show_more.setTag(false);
                } else {
                    show_more.setText("收回");
                    show_more.setTag(true);
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        });

        // These two listeners keep the payment boxes exclusive: ticking one unticks the other.
        // Both may still be unticked, and get_pay then returns null.
        weixin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked&&ali.isChecked()){
                    ali.setChecked(false);
                }
            }
        });

        ali.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked&&weixin.isChecked()){
                    weixin.setChecked(false);
                }
            }
        });

        // Both hints get a 12dp size span, so their size does not depend on the text size of the
        // field.
        SpannableString ss = new SpannableString("不需要拼单则不填写");
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(12, true);
        ss.setSpan(ass, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannedString ssp = new SpannedString(ss);
        et_merge_order.setHint(ssp);

        SpannableString sscp = new SpannableString("给我们留言");
        AbsoluteSizeSpan asscp = new AbsoluteSizeSpan(12, true);
        sscp.setSpan(asscp, 0, sscp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannedString sspcp = new SpannedString(sscp);
        sign.setHint(sspcp);

        select_coupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The goods subtotal, in hundredths, goes to CouponActivity under "money". The
                // chosen coupon comes back with REQUEST_COUPON_CODE.
                Bundle b = new Bundle();
                b.putInt("money", get_flower_price());
                FlowerApp.startActivityResult(SettleActivity.this, CouponActivity.class, b, REQUEST_COUPON_CODE);
            }
        });

        // Loads the saved address on opening. A successful reply runs set_address, which starts
        // the express and shipment requests.
        request_address();
    }

    /**
     * Cancel only closes the dialog. OK runs confirm, which reads the merge number from the field
     * again rather than using moid.
     */
    void confirm_mergeid(final int moid){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("拼单");
        builder.setMessage("请确认拼单号"+moid+"是否正确!");
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirm();
            }
        });

        builder.show();
    }

    /**
     * Returns the payment key sent to the buy call: "ali" is checked first, then "weixin",
     * otherwise null.
     */
    String get_pay(){
        if (ali.isChecked()){
            return "ali";
        }else if (weixin.isChecked()){
            return "weixin";
        }
        return null;
    }

    /**
     * Item count for the adapter. Two or fewer items hides show_more and shows them all. With more
     * items it shows 2 while collapsed and all of them while expanded, e.g. 5 items show 2, then 5
     * after tapping. With no settlement it returns 0.
     */
    int get_show_num(){
        Settle settle = FlowerApp.getInstance().getPeople().getSettle();
        if (settle!=null){
            if (settle.shopCartDatas!=null){
                int s = settle.shopCartDatas.size();
                if (s<=2){
                    show_more.setVisibility(View.GONE);
                    return s;
                }else {
                    if ((Boolean)show_more.getTag()){
                        return s;
                    }else {
                        return 2;
                    }
                }
            }
        }

        return 0;
    }

    /**
     * The "select"="settle" extra asks the address list to return a pick. onActivityResult applies
     * it when the result code is RESULT_SELECT_SETTLE_CODE.
     */
    void select_address(){
        Bundle b = new Bundle();
        b.putString("select", "settle");
        FlowerApp.startActivityResult(this, AddressListActivity.class, b, REQUEST_ADDRESS_CODE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The address is stored only when present. On restore, getParcelable yields null for a
        // missing key, so address is null again.
        if (address!=null){
            outState.putParcelable("address", address);
        }
        outState.putInt("coupon_id", couponid);
        outState.putInt("coupon_money", couponmoney);
        outState.putInt("ship_price", ship_price);
        outState.putInt("service_charge", service_charge);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only the fields are restored here. The text views are not rewritten.
        couponid = savedInstanceState.getInt("coupon_id");
        couponmoney = savedInstanceState.getInt("coupon_money");
        ship_price = savedInstanceState.getInt("ship_price");
        service_charge = savedInstanceState.getInt("service_charge");

        address = savedInstanceState.getParcelable("address");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ADDRESS_CODE:
                // The chosen address goes through set_address, so the express options and shipping
                // price are fetched again for the new city.
                if (resultCode == AddressListActivity.RESULT_SELECT_SETTLE_CODE) {
                    Bundle extras = data.getExtras();
                    Address address = extras.getParcelable("address");
                    set_address(address);
                }
                break;
            case REQUEST_COUPON_CODE:
                // Result code 1 carries the coupon id and its money in hundredths. The coupon
                // labels show the amount divided by 100, and the total is recomputed with the new
                // discount.
                if (resultCode==1){
                    Bundle extras = data.getExtras();
                    couponid = extras.getInt("couponid");
                    couponmoney = extras.getInt("money");
                    tv_selected_coupon.setText("1张 优惠￥"+String.valueOf(couponmoney/100));
                    tvCoupon.setText("-￥"+String.valueOf(couponmoney/100));
                    total_price.setText("￥"+String.valueOf(get_total_price()));
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Delivery address. It is null until request_address, the address picker or a state restore
     * sets it, and confirm and the express listener both check it.
     */
    private Address address;

    /**
     * Shows the recipient and joins area and street into one line, then starts request_express for
     * the city. That request leads on to request_shipment, so the charges always follow the
     * current address.
     */
    public void set_address(Address address){
        this.address = address;
        tvName.setText(address.name);
        tvPhone.setText(address.phone);
        tvAddress.setText(address.area + address.address);

        request_express(address.city);
    }

    /**
     * Builds a JSON array of the settlement's cart ids, e.g. ids 12 and 15 give "[12,15]". An
     * empty settlement returns null, and confirm reports that as having no goods.
     */
    String get_carts(){
        ArrayList<Integer> obj = new ArrayList<>();
        Settle settle = FlowerApp.getInstance().getPeople().getSettle();
        for (int i=0;i<settle.shopCartDatas.size();i++){
            obj.add(settle.shopCartDatas.get(i).cartid);
        }
        if (obj.size()>0) {
            Gson gson = new Gson();
            return gson.toJson(obj);
        }else{
            return null;
        }

    }

    /**
     * Total weight as the sum of num × get_weight() over the items. It is sent to the shipment
     * price query.
     */
    int get_total_weight(){
        Settle settle = FlowerApp.getInstance().getPeople().getSettle();
        int ret = 0;
        for (int i=0;i<settle.shopCartDatas.size();i++){
            ret += settle.shopCartDatas.get(i).num * settle.shopCartDatas.get(i).get_weight();
        }
        return ret;
    }

    int get_flower_count(){
        return FlowerApp.getInstance().getPeople().getSettle().shopCartDatas.size();
    }

    /**
     * Converts each hundredths amount to units and adds goods, shipping and service charge, then
     * subtracts the coupon. For example 4250 + 800 + 0 − 1000 gives 40.5.
     */
    double get_total_price(){
        double ret = 0.0;
        ret = (get_flower_price()/100.0) + (get_ship_price()/100.0)+(get_service_charge()/100.0) - (couponmoney/100.0);
        return ret;
    }

    public int get_ship_price(){
        return ship_price;
    }

    public int get_service_charge(){
        return service_charge;
    }

    /**
     * Goods subtotal in hundredths: the sum of num × price. Two roses at 1250 and one vase at 500
     * give 3000.
     */
    private int get_flower_price(){
        Settle settle = FlowerApp.getInstance().getPeople().getSettle();
        int ret = 0;
        for (int i=0;i<settle.shopCartDatas.size();i++){
            ret += settle.shopCartDatas.get(i).num * settle.shopCartDatas.get(i).price;
        }
        return ret;
    }

    /**
     * Parses the merge-order field. Empty, non-numeric or out-of-range text throws, and the result
     * is 0, which means no merge order.
     */
    int get_moid(){
        int ret = 0;
        try{
            ret = Integer.parseInt(et_merge_order.getText().toString());
        }catch (Exception e){
            ret = 0;
        }

        return ret;
    }

    /**
     * The checks run in order: address, cart ids, payment method, then a nonzero shipping price.
     * Each failure shows a toast and returns before any network call. The local price variables
     * are snapshots of the fields at submit time.
     */
    void confirm(){
        if (address == null){
            Toast.makeText(getBaseContext(), "请选择地址", Toast.LENGTH_SHORT).show();
            return;
        }

        String pay = get_pay();

        String name = address.name;
        String phone = address.phone;
        String address_str = address.area + address.address;
        String city = address.city;
        String carts = this.get_carts();
        if (carts==null || carts.isEmpty()){
            Toast.makeText(getBaseContext(), "没有商品", Toast.LENGTH_SHORT).show();
            return;
        }
        if (pay==null || pay.isEmpty()){
            Toast.makeText(getBaseContext(), "选择付款方式", Toast.LENGTH_SHORT).show();
            return;
        }
        int price = get_flower_price();
        int ship_price = get_ship_price();
        int service_charge = get_service_charge();
        String s_sign = sign.getText().toString();
        if (ship_price == 0){
            Toast.makeText(getBaseContext(), "运费错误", Toast.LENGTH_SHORT).show();
            return;
        }

        Retrofit retrofit = FlowerRestClient.create_retrofit();
        OrderApi api = retrofit.create(OrderApi.class);

        int moid = get_moid();
        // The buy request carries the user token, the delivery details, the merge number, the cart
        // JSON, every money amount in hundredths, the coupon, the item count and the chosen
        // express type.
        retrofit2.Call<PayData> c = api.buy(FlowerApp.getInstance().getPeople().get_token(),
                name, phone, address_str, city, moid,
                carts, price, ship_price, s_sign, pay, service_charge,
                couponid, couponmoney, get_flower_count(), select_express_type);
        c.enqueue(new Callback<PayData>() {
            @Override
            public void onResponse(retrofit2.Call<PayData> call, Response<PayData> response) {
                PayData cd = response.body();
                // An empty body and a network failure are both ignored, so the user stays on this
                // screen and can tap again.
                if (cd==null){
                    return;
                }

                if (cd.isOk()){
                    // An order with an outstanding balance blocks new orders. Only the balance
                    // dialog is shown, and this screen stays open.
                    if (cd.arrears_order!=null){
                        //有尾款的情况下
                        arrears_order(cd.arrears_order);
                        return;
                    }

                    // The ali payload takes precedence over weixin. Either way the screen then
                    // sets result 1, closes, and asks for the cart to be reloaded.
                    if (cd.ali != null){
                        AliPay ap = new AliPay();
                        ap.payV2(cd.ali, 1);

                    }else if (cd.weixin!=null){
                        WeiXinPay wp = new WeiXinPay();
                        wp.pay(SettleActivity.this, cd.weixin, 1);
                    }

                    setResult(1);
                    back();
                    FlowerApp.getInstance().getPeople().request_carts();
                }else{
                    Toast.makeText(getBaseContext(), cd.getDesc(), Toast.LENGTH_SHORT).show();
                }


            }

            @Override
            public void onFailure(retrofit2.Call<PayData> call, Throwable t) {

            }
        });
    }

    /**
     * The order id arrives as a string. If it does not parse, the exception is swallowed and no
     * dialog appears. The positive button opens OrderDetailActivity with the parsed id so the
     * balance can be paid.
     */
    void arrears_order(String s_orderid){
        try{
            final int oid = Integer.parseInt(s_orderid);

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle("订单");
            builder.setMessage("有订单未补款,补款后方可下单!");
            builder.setNegativeButton("取消", null);
            builder.setPositiveButton("去补款", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //去付尾款
                    Bundle b = new Bundle();
                    b.putInt("orderid", oid);
                    FlowerApp.startActivity(SettleActivity.this, OrderDetailActivity.class, b);
                }
            });

            builder.show();
        }catch (Exception e){
        }
    }

    /**
     * Resets the express type so a failed or empty reply prices with type 0. Every branch of the
     * callback, including onFailure, ends in request_shipment, so a price is always requested.
     */
    void request_express(String city){
        select_express_type = 0;

        Retrofit retrofit = FlowerRestClient.create_retrofit();
        OrderApi api = retrofit.create(OrderApi.class);
        retrofit2.Call<ExpressList> c = api.query_express(city);

        c.enqueue(new Callback<ExpressList>() {
            @Override
            public void onResponse(retrofit2.Call<ExpressList> call, Response<ExpressList> response) {
                ExpressList el = response.body();
                if (el == null){
                    express_view.setVisibility(View.GONE);
                    request_shipment(city);
                    return;
                }

                // The express section is shown only when the server is ok and returns at least one
                // option. Otherwise it stays hidden and the shipment is priced with type 0.
                if (el.isOk()){
                    if (el.expresss==null || el.expresss.size()==0){
                        express_view.setVisibility(View.GONE);
                        request_shipment(city);
                    }else {
                        // Up to five options fill the five fixed rows. Each row is hidden first
                        // and shown only when its index exists, and any options beyond the fifth
                        // are not shown. Each checkbox tag holds the option's type, and the box
                        // matching default_express is checked. Checking a box that was unchecked
                        // fires the shared listener, which also requests a shipment price.
                        select_express_type = el.default_express;
                        express_view.setVisibility(View.VISIBLE);
                        View ll_express_1 = findViewById(R.id.ll_express_1);
                        ll_express_1.setVisibility(View.GONE);
                        if (el.expresss.size()>=1){
                            tv_express1.setText(el.expresss.get(0).name);
                            cb_express1.setTag(el.expresss.get(0).type);
                            cb_express1.setChecked((el.expresss.get(0).type==el.default_express));

                            ll_express_1.setVisibility(View.VISIBLE);
                        }

                        View ll_express_2 = findViewById(R.id.ll_express_2);
                        ll_express_2.setVisibility(View.GONE);
                        if (el.expresss.size()>=2){
                            tv_express2.setText(el.expresss.get(1).name);
                            cb_express2.setTag(el.expresss.get(1).type);
                            cb_express2.setChecked((el.expresss.get(1).type==el.default_express));

                            ll_express_2.setVisibility(View.VISIBLE);
                        }

                        View ll_express_3 = findViewById(R.id.ll_express_3);
                        ll_express_3.setVisibility(View.GONE);
                        if (el.expresss.size()>=3){
                            tv_express3.setText(el.expresss.get(2).name);
                            cb_express3.setTag(el.expresss.get(2).type);
                            cb_express3.setChecked((el.expresss.get(2).type==el.default_express));

                            ll_express_3.setVisibility(View.VISIBLE);
                        }

                        View ll_express_4 = findViewById(R.id.ll_express_4);
                        ll_express_4.setVisibility(View.GONE);
                        if (el.expresss.size()>=4){
                            tv_express4.setText(el.expresss.get(3).name);
                            cb_express4.setTag(el.expresss.get(3).type);
                            cb_express4.setChecked((el.expresss.get(3).type==el.default_express));

                            ll_express_4.setVisibility(View.VISIBLE);
                        }

                        View ll_express_5 = findViewById(R.id.ll_express_5);
                        ll_express_5.setVisibility(View.GONE);
                        if (el.expresss.size()>=5){
                            tv_express5.setText(el.expresss.get(4).name);
                            cb_express5.setTag(el.expresss.get(4).type);
                            cb_express5.setChecked((el.expresss.get(4).type==el.default_express));

                            ll_express_5.setVisibility(View.VISIBLE);
                        }

                        request_shipment(city);
                    }
                }else{
                    request_shipment(city);
                }

            }

            @Override
            public void onFailure(retrofit2.Call<ExpressList> call, Throwable t) {
                request_shipment(city);
            }
        });

    }

    /**
     * Fetches the current address with the user token. An empty body, a reply that is not ok, or a
     * failure leaves address unset, and confirm then asks the user to choose one.
     */
    void request_address(){
        Retrofit retrofit = FlowerRestClient.create_retrofit();
        AddressApi aa = retrofit.create(AddressApi.class);
        retrofit2.Call<CurAddress> c = aa.get_address(FlowerApp.getInstance().getPeople().get_token());
        c.enqueue(new Callback<CurAddress>() {
            @Override
            public void onResponse(retrofit2.Call<CurAddress> call, Response<CurAddress> response) {
                CurAddress ca = response.body();
                if (ca == null){
                    return;
                }

                if (ca.isOk()){
                    set_address(ca.address);
                }
            }

            @Override
            public void onFailure(retrofit2.Call<CurAddress> call, Throwable t) {

            }
        });
    }

    void request_shipment(String city){
        Retrofit retrofit = FlowerRestClient.create_retrofit();
        OrderApi oa = retrofit.create(OrderApi.class);
        // Prices the shipment from a fixed origin city to the destination city, using the total
        // weight, the item count and the express type. The result therefore depends on whatever
        // select_express_type holds when this is called.
        retrofit2.Call<ShipMent> c = oa.get_ship_ment_price("昆明", city, this.get_total_weight(), get_flower_count(), select_express_type);
        c.enqueue(new Callback<ShipMent>() {
            @Override
            public void onResponse(retrofit2.Call<ShipMent> call, Response<ShipMent> response) {
                ShipMent shipment = response.body();
                if (shipment == null){
                    return;
                }

                if (shipment.isOk()){
                    // The raw hundredths values go into the fields used by the total and by
                    // confirm. The labels show the values from get_price() and
                    // get_service_charge(), and the total is recomputed last so it includes them.
                    ship_price = shipment.price;
                    service_charge = shipment.service_charge;

                    tv_ship_price.setText("￥"+String.valueOf(shipment.get_price()));
                    tv_service_charge.setText("￥"+String.valueOf(shipment.get_service_charge()));
                    total_price.setText("￥"+String.valueOf(get_total_price()));
                }else{
                    Toast.makeText(getBaseContext(), shipment.getDesc(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ShipMent> call, Throwable t) {

            }
        });
    }


    /**
     * Every exit goes through FlowerApp.finishActivity: the back icon, the back key and a
     * successful order.
     */
    void back(){
        FlowerApp.finishActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is handled on key-down and then still passed to the superclass.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    back();
                    break;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Binds the settlement's cart items by position. The count comes from get_show_num, so the
     * collapsed list binds only the first two items.
     */
    class SettleAdapter extends RecyclerView.Adapter<ViewHolder>{

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.settle_item, parent, false);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            ShopCart.ShopCartData scd = FlowerApp.getInstance().getPeople().getSettle().shopCartDatas.get(position);
            holder.refresh(scd);
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getItemCount() {
            return get_show_num();
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        SimpleDraweeView avatar;
        TextView tvtitle;
        TextView price;
        TextView level;
        TextView num;

        public ViewHolder(View itemView) {
            super(itemView);

            avatar = (SimpleDraweeView)itemView.findViewById(R.id.iv_avatar);
            tvtitle = (TextView)itemView.findViewById(R.id.tv_title);
            price = (TextView)itemView.findViewById(R.id.tv_total_price);
            level = (TextView)itemView.findViewById(R.id.tv_level);
            num = (TextView)itemView.findViewById(R.id.tv_num);
        }

        /**
         * The row price is price × num divided by 100.0, e.g. 1250 × 3 shows ￥37.5. The level text
         * is written only when a level is present.
         */
        public void refresh(ShopCart.ShopCartData scd){
            avatar.setImageURI(General.parseUri(scd.avatar));
            num.setText(String.valueOf(scd.num));
            price.setText("￥"+String.valueOf(scd.price*scd.num/100.0));

            // The title is the variety, or the name when the variety is empty. It stays blank when
            // the variety is null. Colour and status are then appended in brackets, so variety
            // "Rose", colour "red" and status "A" give "Rose(red)(A)".
            String sgood = "";
            if (scd.variety != null){
                sgood = scd.variety;
                if (sgood.isEmpty()){
                    sgood = scd.name;
                }
            }

            if (scd.color != null && !scd.color.isEmpty()){
                sgood += "("+scd.color+")";
            }

            if (scd.status != null && !scd.status.isEmpty()){
                sgood += "("+scd.status+")";
            }

            if (scd.level != null && !scd.level.isEmpty()){
                level.setText(scd.level + "级");
            }

            tvtitle.setText(sgood);
        }
    }

}
