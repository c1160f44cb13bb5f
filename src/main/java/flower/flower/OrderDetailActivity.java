/*
 * Shows one order, fetched by its orderid extra, offers actions that depend on its numeric status,
 * and reports status changes back to the caller. initView binds views, builds the click listeners
 * and calls request_data; its callback stores orderDetail and calls refresh_data, which fills the
 * text, shows buttons and attaches listeners. Actions call REST APIs asynchronously, and the
 * cancel and receive callbacks change orderDetail.status, put orderid, oldstatus and status into
 * the shared result intent, call setResult and redraw. The static pay_success flag carries a
 * payment outcome into onResume, and the nested adapter lists the order's flowers, collapsed to
 * two rows until expanded.
 */
package flower.flower;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.FlowerApp;

import bean.Base;
import bean.BuyflowerData;
import bean.CustomService;
import bean.OrderDetail;
import bean.Order_Status;
import bean.PayData;

import com.torvinor.bauhinia.PeerMessageActivity;
import com.torvinor.im.IMService;
import com.facebook.drawee.view.SimpleDraweeView;

import custview.CustViewRecyclerView;
import custview.FullyLinearLayoutManager;

import fragment.FragmentMe;

import http.FlowerRestClient;

import httpapi.OrderApi;
import httpapi.PayApi;
import httpapi.RongApi;

import pay.AliPay;
import pay.WeiXinPay;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.General;

public class OrderDetailActivity extends Activity {
    /**
     * Static, so it is shared beyond this instance. onResume applies a payment outcome only while
     * it is true and the details are loaded. onPause resets it, so only a true value set after
     * this screen paused reaches the next onResume.
     */
    public static boolean pay_success = false;
    /**
     * Serves both as the request code when starting EvaluateActivity and as the result code passed
     * to every setResult call here, together with the status extras.
     */
    public static final int REQUEST_CODE = 1;
    public static final int RESULT_PREPAY_CODE = 2;
    public static final int RESULT_PAYEXTRA_CODE = 3;
    /**
     * onActivityResult checks for this result code together with REQUEST_CODE; any other
     * combination leaves the order and the result intent untouched.
     */
    public static final int RESULT_EVALUATE_CODE = 100;
    View rootView;

    private TextView tv_name;
    private TextView tv_phone;
    private TextView tv_address;
    private TextView tv_status;
    private TextView tv_sign;
    private TextView tv_shipping_details;
    private View rl_shipping_details;
    private TextView tv_create_time;
    private TextView tv_orderid;
    private TextView tv_mergeorder;

    private TextView tv_payextra_desc;
    private TextView tv_payextra;

    private TextView tv_flower_price;
    private TextView tv_ship_price;
    private TextView tv_total_price;
    private TextView tv_coupon_price;
    private TextView tv_service_charge;

    private TextView tv_pre_service_charge;
    private TextView tv_pre_coupon_price;
    private TextView tv_flower_num;
    private TextView tv_paytype;

    private TextView tv_pre_flower_price;
    private TextView tv_pre_ship_price;
    private TextView tv_pre_total_price;

    private View rl_payextra;

    private View tv_show_more;
    private Button bt_left;
    private Button bt_center;
    private Button bt_right;

    /**
     * The item count of this list comes from get_show_num rather than from the flower list
     * directly.
     */
    private CustViewRecyclerView recyclerView;
    private ImageView back;

    /**
     * One result intent is reused by every status change, and each putExtra overwrites the same
     * keys, so the caller receives only the latest orderid, oldstatus and status.
     */
    Intent intent = new Intent();
    /**
     * Stays 0 when the launch intent carries no extras; an explicitly supplied 0 makes onCreate
     * stop before any layout is set.
     */
    int orderid = 0;

    /**
     * Null until the query callback stores a body; a body whose isOk is false is still stored
     * here, but refresh_data is not called for it.
     */
    OrderDetail orderDetail;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because window features cannot be requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Only an explicit orderid of 0 aborts here, leaving the activity with no layout and no
        // query. With no extras at all, execution continues with orderid 0.
        if (getIntent() != null && getIntent().getExtras() != null) {
            orderid = getIntent().getExtras().getInt("orderid");
            if (orderid == 0) {
                return;
            }
        }
        setContentView(R.layout.activity_order_detail);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applies a payment outcome locally: status 1 becomes 2 and status 3 becomes 4, with
        // oldstatus captured before the change. Any other status keeps its value, but the extras
        // and result are still sent and the view is redrawn.
        if (pay_success && orderDetail != null && this.intent != null) {
            this.intent.putExtra("orderid", orderDetail.orderid);
            this.intent.putExtra("oldstatus", orderDetail.status);

            if (orderDetail.status == 1) {
                orderDetail.status = 2;
                this.intent.putExtra("status", 2);
            } else if (orderDetail.status == 3) {
                orderDetail.status = 4;
                this.intent.putExtra("status", 4);
            }
            setResult(REQUEST_CODE, this.intent);
            refresh_data();
            // Reset after use so that resuming again does not re-apply the same status step.
            pay_success = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on every pause, so a true value left over from before this pause cannot be
        // applied at a later resume.
        OrderDetailActivity.pay_success = false;
    }

    /**
     * Picks the tracking screen by how many tracking numbers exist: none shows a toast, exactly
     * one opens ExpressQueryActivity with that string, and two or more open ExpressListActivity
     * with the whole list. express_type is passed in both cases.
     */
    void look_express() {
        if (orderDetail.express_no == null || orderDetail.express_no.size() == 0) {
            Toast.makeText(this, "没有物流信息", Toast.LENGTH_SHORT).show();
            return;
        } else if (orderDetail.express_no.size() == 1) {
            Bundle bundle = new Bundle();
            bundle.putInt("express_type", orderDetail.express_type);
            bundle.putString("express_no", orderDetail.express_no.get(0));
            FlowerApp.startActivity(this, ExpressQueryActivity.class, bundle);
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("express_type", orderDetail.express_type);
            bundle.putStringArrayList("express_no", orderDetail.express_no);
            FlowerApp.startActivity(this, ExpressListActivity.class, bundle);
        }
    }

    /**
     * Opens the chat screen with the given servicer as peer. Both uids are put as long extras, and
     * the current user's name, avatar and uid come from the app's people object.
     * FLAG_ACTIVITY_NEW_TASK is set on the intent.
     */
    public void send_online(int servicer) {
        Intent intent = new Intent(this, PeerMessageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("peer_uid", (long)servicer);
        intent.putExtra("peer_name", "示例商城客服");
        intent.putExtra("peer_avatar", "");
        intent.putExtra("my_name", FlowerApp.getInstance().getPeople().get_name());
        intent.putExtra("my_avatar", FlowerApp.getInstance().getPeople().get_avatar());
        intent.putExtra("current_uid", (long)FlowerApp.getInstance().getPeople().get_uid());
        startActivity(intent);
    }

    /**
     * Returns silently when IMService has no instance, so no servicer is requested. Otherwise it
     * fetches the servicer id from RongApi.get_online_servicer using the user's token.
     */
    void online_service() {
        IMService im = IMService.getInstance();
        if (im == null) {
            return;
        }
        FlowerRestClient.create_retrofit().create(RongApi.class).get_online_servicer(FlowerApp.getInstance().getPeople().get_token()).enqueue(new Callback<CustomService>() {
            @Override
            public void onResponse(Call<CustomService> call, Response<CustomService> response) {
                CustomService us = response.body();
                // A null body is dropped with no message, unlike a network failure, which shows a
                // toast.
                if (us == null) {
                    return;
                }
                // A servicer id of 0 is treated like a failure: the server's description is shown
                // instead of opening chat.
                if (us.isOk() && us.servicer != 0) {
                    send_online(us.servicer);
                } else {
                    Toast.makeText(OrderDetailActivity.this, us.getDesc(), Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            @Override
            public void onFailure(Call<CustomService> call, Throwable t) {
                Toast.makeText(OrderDetailActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Binds every view, sets up the flower list and the show-more toggle, and creates the action
     * listeners, then starts the query. refresh_data relies on all of these fields being set.
     */
    void initView() {
        back = (ImageView) findViewById(R.id.iv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        tv_name = (TextView)findViewById(R.id.tv_name);
        tv_phone = (TextView)findViewById(R.id.et_account);
        tv_address = (TextView)findViewById(R.id.tv_address);
        tv_status = (TextView)findViewById(R.id.tv_status);
        tv_sign = (TextView)findViewById(R.id.tv_sign);
        tv_shipping_details = (TextView)findViewById(R.id.tv_ship_sign);
        rl_shipping_details = findViewById(R.id.rl_shipping_details);
        tv_create_time = (TextView)findViewById(R.id.tv_create_time);
        tv_orderid = (TextView)findViewById(R.id.tv_orderid);
        tv_mergeorder = (TextView)findViewById(R.id.tv_mergeorder);

        tv_payextra_desc = (TextView)findViewById(R.id.tv_payextra_desc);
        tv_payextra = (TextView)findViewById(R.id.tv_payextra);

        tv_flower_price = (TextView)findViewById(R.id.tv_flower_price);
        tv_ship_price = (TextView)findViewById(R.id.tv_ship_price);
        tv_total_price = (TextView)findViewById(R.id.tv_price);
        tv_coupon_price = (TextView)findViewById(R.id.tv_coupon);
        tv_service_charge = (TextView) findViewById(R.id.tv_service_charge);

        tv_pre_service_charge = (TextView)findViewById(R.id.tv_pre_service_charge);
        tv_pre_coupon_price = (TextView)findViewById(R.id.tv_precoupon);
        tv_flower_num = (TextView)findViewById(R.id.tv_flower_num);
        tv_paytype = (TextView)findViewById(R.id.tv_paytype);
        tv_pre_flower_price = (TextView)findViewById(R.id.tv_pre_flower_price);
        tv_pre_ship_price = (TextView)findViewById(R.id.tv_pre_ship_price);
        tv_pre_total_price = (TextView)findViewById(R.id.tv_pre_price);

        rl_payextra = findViewById(R.id.rl_pay_extra);
        bt_center = (Button)findViewById(R.id.bt_status);
        bt_left = (Button)findViewById(R.id.bt_cancel);
        bt_right = (Button)findViewById(R.id.bt_pay);

        recyclerView = (CustViewRecyclerView)findViewById(R.id.flower_recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new FullyLinearLayoutManager(getBaseContext()));
        recyclerView.setVisibility(View.VISIBLE);
        // The adapter's count follows both the loaded order and the show-more tag, because it
        // calls get_show_num.
        recyclerView.setAdapter(new FlowerAdapter());
        tv_show_more = findViewById(R.id.tv_show_more);
        // The tag holds the expand state as a Boolean. get_show_num and the click handler both
        // cast it, so it must be set before the first count is taken.
        tv_show_more.setTag(false);
        tv_show_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When ClickFilter.filter returns true, the click is dropped; every listener built
                // here starts with this check.
                if (util.ClickFilter.filter()) {
                    return;
                }
                // Flips the expand state and makes the adapter recount; for example, five flowers
                // go from 2 rows to 5 and back.
                v.setTag(!(Boolean)v.getTag());
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        });
        // These listeners are built once here. They are attached to buttons only by refresh_data,
        // which picks them according to the status.
        cancelclick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (util.ClickFilter.filter()) {
                    return;
                }
                show_cancel_dialog();
            }
        };
        expressclick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (util.ClickFilter.filter()) {
                    return;
                }
                look_express();
            }
        };
        onlineclick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (util.ClickFilter.filter()) {
                    return;
                }
                online_service();
            }
        };
        payclick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (util.ClickFilter.filter()) {
                    return;
                }
                prepay();
            }
        };
        extrapayclick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (util.ClickFilter.filter()) {
                    return;
                }
                pay_extra_order();
            }
        };
        evaluateclick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (util.ClickFilter.filter()) {
                    return;
                }
                evaluate();
            }
        };
        receiveclick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (util.ClickFilter.filter()) {
                    return;
                }
                show_receive_dialog();
            }
        };
        // Runs last, so every view and listener already exists when the asynchronous response
        // reaches refresh_data.
        request_data();
    }

    /**
     * Starts the evaluation screen for this orderid with REQUEST_CODE, so its result arrives in
     * onActivityResult.
     */
    void evaluate() {
        Bundle bundle = new Bundle();
        bundle.putInt("orderid", orderid);
        FlowerApp.startActivityResult(this, EvaluateActivity.class, bundle, REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On an evaluation result, the caller is told the status became 5, with the current status
        // as oldstatus, and the screen closes. orderDetail itself is not changed.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_EVALUATE_CODE) {
            this.intent.putExtra("orderid", orderDetail.orderid);
            this.intent.putExtra("oldstatus", orderDetail.status);
            this.intent.putExtra("status", 5);
            setResult(REQUEST_CODE, this.intent);
            back();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the positive button calls receive_order; the negative button has no listener and just
     * dismisses the dialog.
     */
    void show_receive_dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("订单");
        builder.setMessage("确定收货吗?");
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                receive_order();
            }
        });
        builder.show();
    }

    /**
     * Marks the order received on the server. On isOk, the old status is written to the intent
     * before status becomes 4, FragmentMe.change_state is set, and the view is redrawn. A null
     * body or a network failure is ignored silently.
     */
    void receive_order() {
        FlowerRestClient.create_retrofit().create(OrderApi.class)
                .receive(FlowerApp.getInstance().getPeople().get_token(), orderid)
                .enqueue(new Callback<Base>() {
                    @Override
                    public void onResponse(Call<Base> call, Response<Base> response) {
                        Base base = response.body();
                        if (base == null) {
                            return;
                        }
                        if (base.isOk()) {
                            intent.putExtra("orderid", orderDetail.orderid);
                            intent.putExtra("oldstatus", orderDetail.status);
                            intent.putExtra("status", 4);
                            orderDetail.status = 4;
                            FragmentMe.change_state = true;
                            setResult(REQUEST_CODE, intent);
                            refresh_data();
                        } else {
                            Toast.makeText(getBaseContext(), base.getDesc(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<Base> call, Throwable t) {
                    }
                });
    }
    /**
     * Requests a payment for the price difference using the order's prepay_type, then launches
     * whichever of ali or weixin is non-null, checking ali first. A null or failed response, or
     * one carrying neither payload, is dropped without a message.
     */
    void pay_extra_order() {
        FlowerRestClient.create_retrofit().create(PayApi.class).pay_extra_order(FlowerApp.getInstance().getPeople().get_token(), orderid, orderDetail.prepay_type).enqueue(new Callback<PayData>() {
            @Override
            public void onResponse(Call<PayData> call, Response<PayData> response) {
                PayData pay = response.body();
                if (pay == null || !pay.isOk()) {
                    return;
                }

                if (pay.ali != null) {
                    AliPay alipay = new AliPay();
                    alipay.payV2(pay.ali, 2);
                } else if (pay.weixin != null) {
                    WeiXinPay wxpay = new WeiXinPay();
                    wxpay.pay(OrderDetailActivity.this, pay.weixin, 2);
                }
            }

            @Override
            public void onFailure(Call<PayData> call, Throwable t) {

            }
        });
    }
    /**
     * Created in initView and attached to the three buttons by refresh_data, according to the
     * order's status.
     */
    View.OnClickListener evaluateclick;
    View.OnClickListener cancelclick;
    View.OnClickListener expressclick;
    View.OnClickListener onlineclick;
    View.OnClickListener payclick;
    View.OnClickListener extrapayclick;
    View.OnClickListener receiveclick;
    /**
     * Asks for confirmation before cancel_order, which still checks whether the status allows
     * cancelling.
     */
    void show_cancel_dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("订单");
        builder.setMessage("确定取消此订单吗?");
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancel_order();
            }
        });
        builder.show();
    }

    /**
     * Shown only after a successful cancel of an order that was in status 2. It uses a custom
     * layout with a single positive button that only dismisses.
     */
    void cancel_success_tip() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(R.layout.cancel_success_tip_dialog);
        builder.setTitle("订单取消");
        builder.setPositiveButton("确定", null);
        builder.show();
    }

    /**
     * Local checks decide whether the server is called at all. Status 6, or any status other than
     * 1 and 2, is refused, and status 2 is refused when moid is positive. For example, status 2
     * with moid 7 shows the merged-order toast, while status 1, or status 2 with moid 0, goes to
     * the server.
     */
    void cancel_order() {
        if (orderDetail == null) {
            return;
        }
        if (orderDetail.status == 6) {
            Toast.makeText(getBaseContext(), "此订单不能取消", Toast.LENGTH_SHORT).show();
        } else if (orderDetail.status != 1 && orderDetail.status != 2) {
            Toast.makeText(getBaseContext(), "此订单不能取消", Toast.LENGTH_SHORT).show();
        }
        else if (orderDetail.status == 2 && orderDetail.moid > 0) {
            Toast.makeText(getBaseContext(), "拼单订单不能取消", Toast.LENGTH_SHORT).show();
        } else {
            FlowerRestClient.create_retrofit().create(OrderApi.class)
                    .cancel(FlowerApp.getInstance().getPeople().get_token(), orderDetail.orderid)
                    .enqueue(new Callback<Base>() {
                        @Override
                        public void onResponse(Call<Base> call, Response<Base> response) {
                            Base base = response.body();
                            if (base == null) {
                                Toast.makeText(getBaseContext(), "数据错误", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (base.isOk()) {
                                // oldstatus is read here, before status is set to 6, and the
                                // tip-dialog check below also needs the old value, so both must
                                // stay ahead of that assignment.
                                intent.putExtra("orderid", orderDetail.orderid);
                                intent.putExtra("oldstatus", orderDetail.status);
                                intent.putExtra("status", 6);
                                if (orderDetail.status == 2) {
                                    cancel_success_tip();
                                }
                                orderDetail.status = 6;
                                refresh_data();
                                FragmentMe.change_state = true;

                                setResult(REQUEST_CODE, intent);
                            } else {
                                Toast.makeText(getBaseContext(), base.getDesc(), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<Base> call, Throwable t) {
                            Toast.makeText(getBaseContext(), "网络错误", Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * Requests a payment for the order using its prepay_type and launches whichever of ali or
     * weixin comes back, passing RESULT_PREPAY_CODE. A successful response carrying neither
     * payload does nothing.
     */
    void prepay() {
        if (orderDetail == null) {
            return;
        }
        FlowerRestClient.create_retrofit().create(PayApi.class)
                .prepay_order(FlowerApp.getInstance().getPeople().get_token(), orderid, orderDetail.prepay_type )
                .enqueue(new Callback<PayData>() {
                    @Override
                    public void onResponse(Call<PayData> call, Response<PayData> response) {
                        PayData pay = response.body();
                        if (pay == null) {
                            Toast.makeText(getBaseContext(), "数据错误", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (pay.isOk()) {
                            if (pay.ali != null) {
                                AliPay alipay = new AliPay();
                                alipay.payV2(pay.ali, RESULT_PREPAY_CODE);
                            } else if (pay.weixin != null) {
                                WeiXinPay wxpay = new WeiXinPay();
                                wxpay.pay(OrderDetailActivity.this, pay.weixin, RESULT_PREPAY_CODE);
                            }
                        } else {
                            Toast.makeText(getBaseContext(), pay.getDesc(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<PayData> call, Throwable t) {
                        Toast.makeText(getBaseContext(), "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
    }
    /**
     * Loads the order for orderid with the user's token. Each failure path shows a toast, and
     * refresh_data runs only when isOk is true.
     */
    void request_data() {
        FlowerRestClient.create_retrofit().create(OrderApi.class)
                .query(FlowerApp.getInstance().getPeople().get_token(), orderid)
                .enqueue(new Callback<OrderDetail>() {
                    @Override
                    public void onResponse(Call<OrderDetail> call, Response<OrderDetail> response) {
                        orderDetail = response.body();
                        if (orderDetail == null) {
                            Toast.makeText(getBaseContext(), "数据错误", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (orderDetail.isOk()) {
                            refresh_data();
                        } else {
                            Toast.makeText(getBaseContext(), orderDetail.getDesc(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<OrderDetail> call, Throwable t) {
                        Toast.makeText(getBaseContext(), "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Redraws everything from orderDetail. If the order's uid is not the current user's, only the
     * rl_pay area is hidden and no other field is filled in.
     */
    void refresh_data() {
        if (orderDetail == null) {
            return;
        }
        View vpay = findViewById(R.id.rl_pay);
        if (orderDetail.uid != FlowerApp.getInstance().getPeople().get_uid()) {
            vpay.setVisibility(View.GONE);
            return;
        }
        tv_name.setText(orderDetail.name);
        tv_phone.setText(orderDetail.phone);
        tv_address.setText(orderDetail.address);
        tv_status.setText(Order_Status.get_stutas(orderDetail.status));
        tv_sign.setText(orderDetail.sign);
        tv_create_time.setText(orderDetail.create_time);
        tv_orderid.setText(General.make_order_id(orderDetail.orderid, orderDetail.create_time));
        // Counts every flower in the order, not only the rows currently shown.
        tv_flower_num.setText(String.valueOf(orderDetail.flowers.size()));

        // The merged-order field is written only for a positive moid; otherwise it keeps whatever
        // text it already had.
        if (orderDetail.moid > 0) {
            tv_mergeorder.setText(String.valueOf(orderDetail.moid));
        }
        // Statuses 1 and 6 show only the booked amounts and blank the actual ones. Statuses 2
        // through 5 show both sets of amounts. Any other status leaves the price fields unchanged.
        switch (orderDetail.status) {
            case 1:
            case 6:
                tv_paytype.setText(orderDetail.getPrepay_type());
                tv_pre_flower_price.setText("￥" + String.valueOf(orderDetail.get_pre_flower_price()));
                tv_pre_total_price.setText("￥" + String.valueOf(orderDetail.get_pre_price()));
                tv_pre_ship_price.setText("￥" + String.valueOf(orderDetail.get_pre_shipment()));
                tv_pre_coupon_price.setText("- ￥" + orderDetail.get_coupon_price());
                tv_pre_service_charge.setText("￥" + String.valueOf(orderDetail.get_pre_service_charge()));

                tv_flower_price.setText("");
                tv_total_price.setText("");
                tv_ship_price.setText("");
                tv_service_charge.setText("");
            break;

            case 2:
            case 3:
            case 4:
            case 5:
                // The realpay type is shown unless it is empty, in which case the prepay type is
                // used. isEmpty is called on it directly, so it must not be null.
                if (orderDetail.getRealpay_type().isEmpty()) {
                    tv_paytype.setText(orderDetail.getPrepay_type());
                } else {
                    tv_paytype.setText(orderDetail.getRealpay_type());
                }

                tv_pre_flower_price.setText("￥" + String.valueOf(orderDetail.get_pre_flower_price()));
                tv_pre_total_price.setText("￥" + String.valueOf(orderDetail.get_pre_price()));
                tv_pre_ship_price.setText("￥" + String.valueOf(orderDetail.get_pre_shipment()));
                tv_pre_service_charge.setText("￥" + String.valueOf(orderDetail.get_pre_service_charge()));

                tv_flower_price.setText("￥" + String.valueOf(orderDetail.get_flower_price()));
                tv_total_price.setText("￥" + String.valueOf(orderDetail.get_price()));
                tv_ship_price.setText("￥" + String.valueOf(orderDetail.get_shipment()));
                tv_coupon_price.setText("- ￥" + orderDetail.get_coupon_price());
                tv_service_charge.setText("￥" + String.valueOf(orderDetail.get_service_charge()));
                tv_pre_coupon_price.setText("- ￥" + orderDetail.get_coupon_price());
                break;
        }

        // All three buttons are hidden first, so each status shows only what it re-enables.
        // Statuses 5, 6 and unknown values end with no buttons.
        bt_left.setVisibility(View.GONE);
        bt_right.setVisibility(View.GONE);
        bt_center.setVisibility(View.GONE);
        switch (orderDetail.status) {
            // Status 1: cancel on the left, payment via prepay in the center, and chat on the
            // right.
            case 1:
                bt_right.setBackground(getResources().getDrawable(R.drawable.order_pay_button));
                bt_left.setBackground(getResources().getDrawable(R.drawable.cancel_order_button));
                bt_center.setBackground(getResources().getDrawable(R.drawable.order_status_button));

                bt_left.setVisibility(View.VISIBLE);
                bt_right.setVisibility(View.VISIBLE);
                bt_center.setVisibility(View.VISIBLE);
                bt_right.setText("申请客服");
                bt_center.setText("去付款");
                bt_left.setText("取消订单");
                bt_left.setOnClickListener(cancelclick);
                bt_center.setOnClickListener(payclick);
                bt_right.setOnClickListener(onlineclick);
                break;

            // Status 2: cancel in the center and chat on the right; the left button stays hidden.
            case 2:
                bt_center.setVisibility(View.VISIBLE);
                bt_right.setVisibility(View.VISIBLE);
                bt_right.setBackground(getResources().getDrawable(R.drawable.order_pay_button));
                bt_right.setText("申请客服");
                bt_center.setBackground(getResources().getDrawable(R.drawable.cancel_order_button));
                bt_center.setText("取消订单");
                bt_center.setOnClickListener(cancelclick);
                bt_right.setOnClickListener(onlineclick);
                break;

            // Status 3: shipping details, tracking on the left and chat on the right, with the
            // center action chosen by comparing real_price with pre_price.
            case 3:
                rl_shipping_details.setVisibility(View.VISIBLE);
                tv_shipping_details.setText(orderDetail.get_shipping_details());

                bt_left.setVisibility(View.VISIBLE);
                bt_left.setBackground(getResources().getDrawable(R.drawable.cancel_order_button));
                // The price gap is divided by 100.0 for display; for example, real_price 2500 and
                // pre_price 2000 show ￥5.0 and route the center button to pay_extra_order. A lower
                // real price shows the refund gap and offers receipt. Equal prices offer receipt
                // and leave rl_payextra as it was.
                if (orderDetail.real_price > orderDetail.pre_price) {
                    rl_payextra.setVisibility(View.VISIBLE);
                    tv_payextra_desc.setText("应补差价");
                    tv_payextra.setText("￥" + String.valueOf((orderDetail.real_price-orderDetail.pre_price)/100.0));
                    bt_center.setText("去补差价");
                    bt_center.setOnClickListener(extrapayclick);
                } else if (orderDetail.real_price < orderDetail.pre_price){
                    rl_payextra.setVisibility(View.VISIBLE);
                    tv_payextra_desc.setText("应退差价");
                    tv_payextra.setText("￥" + String.valueOf((orderDetail.pre_price - orderDetail.real_price)/100.0));
                    bt_center.setText("确认收货");
                    bt_center.setOnClickListener(receiveclick);
                } else {
                    bt_center.setText("确认收货");
                    bt_center.setOnClickListener(receiveclick);
                }

                bt_center.setBackground(getResources().getDrawable(R.drawable.order_status_button));
                bt_center.setVisibility(View.VISIBLE);
                bt_right.setVisibility(View.VISIBLE);
                bt_right.setBackground(getResources().getDrawable(R.drawable.order_pay_button));
                bt_right.setText("申请客服");

                bt_left.setText("查看物流");
                bt_right.setOnClickListener(onlineclick);
                bt_left.setOnClickListener(expressclick);
                break;

            // Status 4: tracking on the left, evaluation in the center and chat on the right.
            case 4:
                rl_shipping_details.setVisibility(View.VISIBLE);
                tv_shipping_details.setText(orderDetail.get_shipping_details());
                bt_left.setBackground(getResources().getDrawable(R.drawable.cancel_order_button));
                bt_right.setBackground(getResources().getDrawable(R.drawable.order_pay_button));
                bt_center.setBackground(getResources().getDrawable(R.drawable.order_status_button));

                bt_center.setVisibility(View.VISIBLE);
                bt_right.setVisibility(View.VISIBLE);
                bt_left.setVisibility(View.VISIBLE);
                bt_center.setText("我要评价");
                bt_left.setText("查看物流");
                bt_right.setText("申请客服");

                bt_right.setOnClickListener(onlineclick);
                bt_center.setOnClickListener(evaluateclick);
                bt_left.setOnClickListener(expressclick);
                break;
            // Status 5 only shows the shipping details; every button stays hidden.
            case 5:
                rl_shipping_details.setVisibility(View.VISIBLE);
                tv_shipping_details.setText(orderDetail.get_shipping_details());
                break;
            default:
                break;
        }
        // Recounts the flower list, whose size depends on orderDetail now being set.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Returns the number of rows to show: 0 without an order or flower list, and the full size
     * when there are at most two, which also hides the show-more view. Otherwise it returns 2
     * while the tag is false and the full size when it is true; for example, four flowers
     * collapsed give 2.
     */
    int get_show_num() {
        if (orderDetail == null) {
            return 0;
        }
        if (orderDetail.flowers == null) {
            return 0;
        }
        int size = orderDetail.flowers.size();
        if (size <= 2) {
            tv_show_more.setVisibility(View.GONE);
            return size;
        }
        if (!(Boolean)tv_show_more.getTag()) {
            return 2;
        } else {
            return size;
        }
    }

    /**
     * Binds rows from orderDetail.flowers. onBindViewHolder indexes that list directly, relying on
     * getItemCount never exceeding its size.
     */
    class FlowerAdapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_flower_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public int getItemViewType(int position) {
            // There is a single row type, and every row is inflated from order_flower_item.
            return 0;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.refresh(orderDetail.flowers.get(position));
        }

        @Override
        public int getItemCount() {
            return get_show_num();
        }


    }

    /**
     * Finishing goes through FlowerApp rather than calling finish directly.
     */
    void back() {
        FlowerApp.finishActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes through back(), and the event is still passed on to the superclass
        // afterwards.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            back();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Holds the views of one order_flower_item row; refresh fills them from one BuyflowerData.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView avatar;
        TextView tvtitle;
        TextView level;
        TextView num;
        TextView real_num;
        TextView preprice_num;
        TextView realprice_num;
        TextView price;
        TextView pre_price;

        public ViewHolder(View itemView) {
            super(itemView);
            avatar = (SimpleDraweeView)itemView.findViewById(R.id.iv_avatar);
            tvtitle = (TextView)itemView.findViewById(R.id.tv_title);
            price = (TextView)itemView.findViewById(R.id.tv_total_price);
            pre_price = (TextView)itemView.findViewById(R.id.tv_pre_price);
            level = (TextView)itemView.findViewById(R.id.tv_level);
            num = (TextView)itemView.findViewById(R.id.tv_num);
            real_num = (TextView)itemView.findViewById(R.id.tv_real_num);
            preprice_num = (TextView)itemView.findViewById(R.id.tv_preprice_num);
            realprice_num = (TextView)itemView.findViewById(R.id.tv_realprice_num);
        }

        public void refresh(BuyflowerData bf) {
            avatar.setImageURI(General.parseUri(bf.avatar));

            // A real_price of 0 blanks the actual price, so only the booked price shows.
            if (bf.real_price == 0) {
                pre_price.setText("￥" + String.valueOf(bf.get_pre_price()));
                price.setText("");
            } else {
                pre_price.setText("￥" + String.valueOf(bf.get_pre_price()));
                price.setText("￥" + String.valueOf(bf.get_real_price()));
            }

            // The title starts from variety and falls back to name only when variety is non-null
            // but empty. Non-empty color and status are then appended in parentheses; for example,
            // variety "Rose", color "red" and an empty status give "Rose(red)". A null variety
            // leaves the title starting empty even when name is set.
            String title = "";
            if (bf.variety != null) {
                title = bf.variety;
                if (title.isEmpty() && bf.name != null) {
                    title = bf.name;
                }
            }
            if (bf.color != null && !bf.color.isEmpty()) {
                title += "(" + bf.color + ")";
            }
            if (bf.status != null && !bf.status.isEmpty()) {
                title += "(" + bf.status + ")";
            }
            // A null or empty level leaves the level text unchanged.
            if (bf.level != null && !bf.level.isEmpty()) {
                level.setText(bf.level + "级");
            }
            // The booked quantity appears twice: as a labelled count and as the multiplier beside
            // the booked price.
            num.setText("预定:" + String.valueOf(bf.num));
            preprice_num.setText("x" + bf.num);
            // The actual quantity shows only when real_num is not -1 and real_price is positive.
            // It turns red when it differs from the booked num, and is cleared otherwise.
            if (bf.real_num != -1 && bf.real_price > 0) {
                real_num.setText("实发:" + bf.real_num);
                realprice_num.setText("x" + bf.real_num);
                if (bf.real_num != bf.num) {
                    real_num.setTextColor(Color.RED);
                    realprice_num.setTextColor(Color.RED);
                } else {
                    // Restores the booked count's colors, since a recycled row may still be red
                    // from an earlier binding.
                    real_num.setTextColor(num.getTextColors());
                    realprice_num.setTextColor(num.getTextColors());
                }
            } else {
                real_num.setText("");
                realprice_num.setText("");
            }
            tvtitle.setText(title);
        }
    }
}
