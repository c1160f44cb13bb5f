/*
 * Shows one merge order: a header loaded by request_data and a list of its orders built as plain
 * TextView rows by request_orders. An order number typed into et_orderid is parsed and added to
 * the merge order. Tapping a row asks for confirmation and then removes that order. Add and remove
 * both report through done, which on success clears the input and reloads only the rows. Every
 * request is keyed by moid, which comes from the launch extra.
 */
package flower.flower;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.FlowerApp;

import bean.Base;
import bean.MergeOrder;
import bean.MergeOrderBrief;
import bean.MergeOrder_OrderInfo;
import bean.MergerOrder_Status;
import bean.Order_Status;
import bean.OrdersInMergeOrder;

import http.FlowerRestClient;

import httpapi.OrderApi;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.ClickFilter;
import util.General;

/**
 * One merge order (extra mergeorder): its address and its orders. An order number typed into
 * et_orderid is added; tapping an order row removes it after a confirm.
 */
public class MergerOrderDetailActivity extends Activity {
    /**
     * Id of the shown merge order, taken from the Parcelable extra. Every request here is keyed by
     * it.
     */
    int moid;
    TextView tv_moid, tv_status, tv_name, tv_phone, tv_address, tv_sign, tv_create_time;
    LinearLayout ll_orders;
    EditText et_orderid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_merger_order_detail);
        MergeOrderBrief brief = getIntent().getExtras().getParcelable("mergeorder");
        // Only moid is used from the brief; the header fields are reloaded from the server.
        moid = brief.moid;

        tv_moid = (TextView) findViewById(R.id.tv_moid);
        tv_status = (TextView) findViewById(R.id.tv_status);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        tv_address = (TextView) findViewById(R.id.tv_address);
        tv_sign = (TextView) findViewById(R.id.tv_sign);
        tv_create_time = (TextView) findViewById(R.id.tv_create_time);
        ll_orders = (LinearLayout) findViewById(R.id.ll_orders);
        et_orderid = (EditText) findViewById(R.id.et_orderid);

        findViewById(R.id.bt_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When ClickFilter.filter() returns true, the tap is dropped and no request is
                // sent.
                if (ClickFilter.filter()) return;
                add_order();
            }
        });
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        // The header and the rows come from two independent requests, so either can arrive first
        // or fail alone.
        request_data();
        request_orders();
    }

    void request_data() {
        FlowerRestClient.create_retrofit().create(OrderApi.class)
                .query_mergerorder(FlowerApp.getInstance().getPeople().get_token(), moid)
                .enqueue(new Callback<MergeOrder>() {
                    @Override
                    public void onResponse(Call<MergeOrder> call, Response<MergeOrder> response) {
                        MergeOrder mo = response.body();
                        // A null or not-ok answer leaves the header views untouched and shows no
                        // message.
                        if (mo == null || !mo.isOk()) {
                            return;
                        }
                        tv_moid.setText(String.valueOf(mo.moid));
                        tv_status.setText(MergerOrder_Status.get_stutas(mo.status));
                        tv_name.setText(mo.name);
                        tv_phone.setText(mo.phone);
                        tv_address.setText(mo.address);
                        tv_sign.setText(mo.sign);
                        tv_create_time.setText(mo.create_time);
                    }

                    @Override
                    public void onFailure(Call<MergeOrder> call, Throwable t) {
                        Toast.makeText(getBaseContext(), "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    void request_orders() {
        FlowerRestClient.create_retrofit().create(OrderApi.class)
                .query_mergerorder_orders(FlowerApp.getInstance().getPeople().get_token(), moid)
                .enqueue(new Callback<OrdersInMergeOrder>() {
                    @Override
                    public void onResponse(Call<OrdersInMergeOrder> call, Response<OrdersInMergeOrder> response) {
                        OrdersInMergeOrder data = response.body();
                        if (data == null || !data.isOk()) {
                            return;
                        }
                        // Rows are rebuilt from scratch on each load, so reloading after an add or
                        // remove does not duplicate them.
                        ll_orders.removeAllViews();
                        for (final MergeOrder_OrderInfo info : data.orders) {
                            TextView row = new TextView(MergerOrderDetailActivity.this);
                            // Values given to setPadding are in pixels.
                            row.setPadding(24, 24, 24, 24);
                            row.setText(General.make_order_id(info.orderid, info.create_time) + "  " + info.username
                                    + "  花材" + info.flower_num + "  " + Order_Status.get_stutas(info.status));
                            // info is final per loop pass, so each row's click removes its own
                            // order id.
                            row.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    remove_dialog(info.orderid);
                                }
                            });
                            ll_orders.addView(row);
                        }
                    }

                    // A failed load is silent and keeps whatever rows were shown before.
                    @Override
                    public void onFailure(Call<OrdersInMergeOrder> call, Throwable t) {
                    }
                });
    }

    /**
     * Takes the order number as the lists show it (date digits then the id) or the bare id.
     */
    void add_order() {
        String s = et_orderid.getText().toString().trim();
        int orderid;
        try {
            // Example: "12345678905" has 11 characters, so the first 8 are dropped and 905 is
            // parsed; "42" is 8 or fewer and is parsed whole as 42. Empty text, non-digits or a
            // number beyond the int range throw and end in the prompt below.
            orderid = Integer.parseInt(s.length() > 8 ? s.substring(8) : s);
        } catch (Exception e) {
            Toast.makeText(getBaseContext(), "请输入订单号", Toast.LENGTH_SHORT).show();
            return;
        }
        FlowerRestClient.create_retrofit().create(OrderApi.class)
                .add_order_to_mergeorder(FlowerApp.getInstance().getPeople().get_token(), moid, orderid)
                .enqueue(new Callback<Base>() {
                    @Override
                    public void onResponse(Call<Base> call, Response<Base> response) {
                        // Add and remove share done for their replies.
                        done(response.body());
                    }

                    @Override
                    public void onFailure(Call<Base> call, Throwable t) {
                        Toast.makeText(getBaseContext(), "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    void remove_dialog(final int orderid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("拼单");
        builder.setMessage("确定将此订单移出拼单吗?");
        // A null listener on the negative button just closes the dialog without removing.
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                remove_order(orderid);
            }
        });
        builder.show();
    }

    void remove_order(int orderid) {
        FlowerRestClient.create_retrofit().create(OrderApi.class)
                .remove_order_from_mergeorder(FlowerApp.getInstance().getPeople().get_token(), moid, orderid)
                .enqueue(new Callback<Base>() {
                    @Override
                    public void onResponse(Call<Base> call, Response<Base> response) {
                        done(response.body());
                    }

                    @Override
                    public void onFailure(Call<Base> call, Throwable t) {
                        Toast.makeText(getBaseContext(), "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * A null body does nothing. An ok body clears the input and reloads only the order rows; the
     * header is not refetched. Any other body shows the server's description and keeps the input.
     */
    void done(Base base) {
        if (base == null) {
            return;
        }
        if (base.isOk()) {
            et_orderid.setText("");
            request_orders();
        } else {
            Toast.makeText(getBaseContext(), base.getDesc(), Toast.LENGTH_SHORT).show();
        }
    }

    void back() {
        FlowerApp.finishActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
            back();
        return super.onKeyDown(keyCode, event);
    }
}
