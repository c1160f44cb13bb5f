/*
 * Shows the orders from get_order_receive_list in a pull-to-refresh RecyclerView and lets each row
 * confirm receipt, pay an extra amount, look up shipping or open a chat with an online servicer.
 * load_data makes the first usable reply the orderList itself and merges later pages into it by id
 * through mapOrder, while orderList.start keeps the server offset for the next page. The adapter
 * reads orderList directly, so every removal after receipt or payment is followed by
 * notifyDataSetChanged. Extra payment runs through pay_extra to AliPay or WeiXinPay, and AliPay is
 * handed mpayHandler, which sends a successful result on to payResult for server confirmation.
 */
package fragment;

import adapter.BaseViewHolder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.FlowerApp;

import bean.Base;
import bean.CustomService;
import bean.OrderInfo;
import bean.OrderList;
import bean.Order_Status;
import bean.PayData;

import com.torvinor.bauhinia.PeerMessageActivity;
import com.torvinor.im.IMService;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import custview.rfview.AnimRFRecyclerView;
import custview.rfview.manager.AnimRFLinearLayoutManager;

import flower.flower.ExpressListActivity;
import flower.flower.ExpressQueryActivity;
import flower.flower.OrderDetailActivity;
import flower.flower.R;

import http.FlowerRestClient;

import httpapi.OrderApi;
import httpapi.PayApi;
import httpapi.RongApi;

import java.util.HashMap;
import java.util.Map;

import pay.AliPay;
import pay.AliPayResultActivity;
import pay.AuthResult;
import pay.PayResult;
import pay.WeiXinPay;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.General;

/**
 * Retrofit delivers enqueue callbacks on the Android main thread, so the callbacks below can
 * change orderList and the views directly.
 */
public class FragmentReceiving extends Fragment {

    /**
     * Message.what values that handleMessage tells apart, one for pay results and one for auth
     * results; any other value is ignored.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;
    AnimRFRecyclerView recyclerView;
    ReceivingAdpater adpater;
    /**
     * Null until the first usable load_data reply, which becomes this object. Later pages are
     * appended to its orders list, and its start field is the offset for the next request.
     */
    OrderList orderList;
    /**
     * Used as a set of ids already merged into orderList. Only containsKey is consulted, and the
     * stored value is always true.
     */
    HashMap<Integer, Boolean> mapOrder = new HashMap<>();

    @SuppressLint("HandlerLeak")
    public Handler mpayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // msg.obj must be the string map that PayResult wraps.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    //返回参数
                    String result = payResult.getResult();
                    //状态码
                    String resultStatus = payResult.getResultStatus();
                    String orderid = payResult.getOrderid();
                    int order;
                    // A missing or non-numeric orderid becomes 0. For example, "abc" gives 0,
                    // which sends a failed payment to a toast instead of the detail screen.
                    try {
                        order = Integer.parseInt(orderid);
                    } catch (Exception ex) {
                        order = 0;
                    }

                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。

                        String extraorderid = payResult.getExtraorderid();
                        int score = payResult.getScore();
                        int come = payResult.getCome();
                        // Only the success status leads to the server confirmation in payResult.
                        // score and come are passed on unchanged to the result screen.
                        payResult(result, orderid, extraorderid, score, come);
                    } else {
                        // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                        Activity activity = FlowerApp.getTopAcivity();
                        if (order > 0) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("orderid", order);
                            FlowerApp.startActivity(activity, OrderDetailActivity.class, bundle);
                        } else {
                            Toast.makeText(activity, "支付失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                }
                case SDK_AUTH_FLAG: {
                    // The true argument goes to AuthResult unchanged. Both auth branches only show
                    // a toast with the auth code.
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();

                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功
                    Activity activity = FlowerApp.getTopAcivity();
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        Toast.makeText(activity,
                                "授权成功\n" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        // 其他状态值则为授权失败
                        Toast.makeText(activity,
                                "授权失败" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT).show();

                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Confirms a successful SDK payment with the server before the result screen opens. result
     * must be JSON whose top-level object holds alipay_trade_app_pay_response. That member is
     * serialized back to text with toString and sent along with the full result text.
     */
    public void payResult(String result, final String orderid, final String extraorderid, final int score, final int come) {
        String alipay_trade_app_pay_response;
        try {
            JsonParser parser = new JsonParser();
            JsonObject object = (JsonObject) parser.parse(result);
            alipay_trade_app_pay_response = object.get("alipay_trade_app_pay_response").toString();
        } catch (Exception ex) {
            return;
        }

        PayApi api = FlowerRestClient.create_retrofit().create(PayApi.class);
        String token = FlowerApp.getInstance().getPeople().get_token();

        Call<Base> call = api.ali_pay_order_result(token, result, alipay_trade_app_pay_response);
        call.enqueue(new Callback<Base>() {
            @Override
            public void onResponse(Call<Base> call, Response<Base> response) {
                // A null body, as for an HTTP error status, is dropped without feedback.
                Base data = response.body();
                if (data == null) {
                    return;
                }
                Activity activity = FlowerApp.getTopAcivity();
                if (data.isOk()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("orderid", orderid);
                    // extra tells AliPayResultActivity whether an extra order was involved. Any
                    // non-empty extraorderid sets it to true.
                    if (extraorderid.isEmpty()) {
                        bundle.putBoolean("extra", false);
                    } else {
                        bundle.putBoolean("extra", true);
                    }
                    bundle.putInt("score", score);
                    bundle.putInt("come", come);

                    // Raises FragmentMe's static flag, then removes the paid order from this list
                    // before navigating.
                    FragmentMe.change_state = true;
                    try {
                        // A non-numeric orderid only skips the list update; the result screen
                        // still opens.
                        pay_refresh(Integer.parseInt(orderid));
                    } catch (NumberFormatException ex) {
                    }
                    FlowerApp.startActivity(activity, AliPayResultActivity.class, bundle);
                } else {
                    Toast.makeText(activity, data.getDesc(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Base> call, Throwable t) {
                // A network failure after a finished SDK payment only shows a toast, and the order
                // stays in the list.
                Toast.makeText(FlowerApp.getTopAcivity(), "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Removes only the first order with this id and leaves its id in mapOrder, so a later page that
     * still holds it will not add it back. start drops by one, as the server's list has shrunk.
     */
    public void remove_order(int id) {
        if (orderList == null) {
            return;
        }
        if (orderList.orders == null) {
            return;
        }

        int removed = -1;
        for (int i = 0; i < orderList.orders.size(); ++i) {
            if (orderList.orders.get(i).orderid == id) {
                orderList.orders.remove(i);
                orderList.start--;
                removed = i;
                break;
            }
        }
        // The adapter check covers calls made before onCreateView has built the list.
        if (removed != -1 && adpater != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Removes the first row with this id and lowers start by one, so the next page request matches
     * the shorter server list. payResult calls it once the server accepts a payment.
     */
    public void pay_refresh(int id) {
        if (orderList == null || orderList.orders == null) {
            return;
        }

        for (int i = 0; i < orderList.orders.size(); i++) {
            if (orderList.orders.get(i).orderid == id) {
                orderList.orders.remove(i);
                orderList.start--;
                recyclerView.getAdapter().notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The whole view is built in code with no layout inflation, and this RecyclerView is the
        // fragment's root view.
        recyclerView = new AnimRFRecyclerView(getActivity());
        recyclerView.setHasFixedSize(true);

        // 使用线性布局方式
        AnimRFLinearLayoutManager linearLayoutManager = new AnimRFLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);


        // Sets the pull header colors and its image animation: 300 ms long, with alpha never below
        // 0.6.
        recyclerView.setColor(Color.RED, Color.BLUE);
        recyclerView.setHeaderImageDurationMillis(300);
        recyclerView.setHeaderImageMinAlpha(0.6f);


        // The adapter reads orderList directly, so it shows no rows until the first load arrives.
        adpater = new ReceivingAdpater();
        recyclerView.setAdapter(adpater);


        recyclerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener() {

            @Override
            public void onRefresh() {
                // 模拟网络延时请求
                new Thread(new MyRunnable(true)).start();
            }

            @Override
            public void onLoadMore() {
                // start stays 0 while no page has loaded. For example, with total 23 and start 20,
                // ten more are requested. Once the three returned raise start to 23, the next pull
                // stops at once through loadMoreComplate. total is the one from the first reply,
                // because later replies are merged rather than stored.
                int start = 0;
                if (orderList != null) {
                    start = orderList.start;
                    if (start >= orderList.total) {
                        recyclerView.loadMoreComplate();
                        return;
                    }
                }

                //加载更多
                load_data(start, 10);
                // loadMoreComplate is scheduled on a fixed 2000 ms delay, whenever load_data's
                // reply actually arrives.
                new Thread(new MyRunnable(false)).start();
            }
        });
        // The first page request asks for ten orders from offset 0.
        load_data(0, 10);
        return recyclerView;
    }

    /**
     * Requests num orders from offset start and merges the reply into orderList. Failures and
     * non-ok replies leave the list unchanged and show nothing.
     */
    void load_data(int start, int num) {
        OrderApi api = FlowerRestClient.create_retrofit().create(OrderApi.class);
        String token = FlowerApp.getInstance().getPeople().get_token();
        Call<OrderList> call = api.get_order_receive_list(token, start, num);
        call.enqueue(new Callback<OrderList>() {
            @Override
            public void onResponse(Call<OrderList> call, Response<OrderList> response) {
                OrderList orders = response.body();
                // An empty body, or a body with no orders list, ends here, so orderList stays null
                // until a usable reply arrives.
                if (orders == null || orders.orders == null) {
                    return;
                }

                if (orders.isOk()) {
                    // The first successful response becomes the list itself. mapOrder is cleared
                    // first so ids from an earlier list cannot block the new ones.
                    if (orderList == null) {
                        mapOrder.clear();
                        orderList = orders;
                        for (int i = 0; i < orders.orders.size(); ++i) {
                            int id = orders.orders.get(i).orderid;
                            mapOrder.put(id, true);
                        }
                    } else {
                        // Later pages are merged, not replaced: only ids not yet in mapOrder are
                        // appended, so pages that overlap after the server list shifts add no
                        // duplicate rows.
                        for (int i = 0; i < orders.orders.size(); ++i) {
                            int id = orders.orders.get(i).orderid;
                            if (!mapOrder.containsKey(id)) {
                                orderList.orders.add(orders.orders.get(i));
                                mapOrder.put(id, true);
                            }
                        }
                    }
                    // start grows by the full page size, skipped duplicates included, because it
                    // follows the server offset and not the row count. On the first reply it grows
                    // from whatever start value that reply carried. For example, start 10 and a
                    // page of 10 with two already shown adds eight rows and moves start to 20.
                    if (orderList.orders != null) {
                        orderList.start += orders.orders.size();
                    }
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<OrderList> call, Throwable t) {
            }
        });
    }

    /**
     * Runs on a new thread only to post a task to mHandler with a 2000 ms delay. That task ends
     * the refresh or load-more animation, as isRefresh chooses.
     */
    class MyRunnable implements Runnable {
        boolean isRefresh;

        public MyRunnable(boolean isRefresh) {
            this.isRefresh = isRefresh;
        }

        @Override
        public void run() {

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isRefresh) {
                        //刷新完成
                        recyclerView.refreshComplate();
                    } else {
                        //加载更多完成
                        recyclerView.loadMoreComplate();
                    }
                }
            }, 2000);
        }
    }

    /**
     * Created without a Looper argument, so it posts to the Looper of the thread that constructs
     * the fragment. MyRunnable depends on this to reach the view from its background thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Holds one order_list_item row: avatar, text fields, a merge mark and three action buttons
     * whose labels and click actions refresh sets for each order.
     */
    class ReceivingViewHoder extends BaseViewHolder {
        SimpleDraweeView sv_avatar;

        private TextView tv_price;
        private TextView tv_orderid;
        private TextView tv_status;
        private TextView tv_num;
        private TextView tv_create_time;
        private ImageView iv_mergeorder_mark;

        private Button bt1;
        private Button bt2;
        private Button bt3;

        public ReceivingViewHoder(View itemView) {
            super(itemView);
            sv_avatar = (SimpleDraweeView) itemView.findViewById(R.id.iv_avatar);

            tv_price = (TextView) itemView.findViewById(R.id.tv_price);
            tv_orderid = (TextView) itemView.findViewById(R.id.tv_orderid);
            tv_status = (TextView) itemView.findViewById(R.id.tv_status);
            // The count field is the tv_coupon view, but it shows the number of flowers.
            tv_num = (TextView) itemView.findViewById(R.id.tv_coupon);
            tv_create_time = (TextView) itemView.findViewById(R.id.tv_create_time);
            iv_mergeorder_mark = (ImageView) itemView.findViewById(R.id.iv_mergeorder_mark);

            bt1 = (Button) itemView.findViewById(R.id.bt_1);
            bt2 = (Button) itemView.findViewById(R.id.bt_2);
            bt3 = (Button) itemView.findViewById(R.id.bt_3);
        }

        /**
         * Fills the row from orderInfo and sets every button listener again, so a click always
         * acts on the order bound last. A null orderInfo leaves the row as it was.
         */
        void refresh(final OrderInfo orderInfo) {
            if (orderInfo == null) {
                return;
            }

            tv_orderid.setText(General.make_order_id(orderInfo.orderid, orderInfo.create_time));
            // A null flowers list shows 0.
            tv_num.setText(String.valueOf(orderInfo.flowers == null ? 0 : orderInfo.flowers.size()));
            tv_status.setText(Order_Status.get_stutas(orderInfo.status));
            tv_create_time.setText(orderInfo.create_time);
            tv_price.setText(String.valueOf(orderInfo.get_real_price()));
            // The avatar is the first flower's image and is not set when there are no flowers.
            if (orderInfo.flowers != null && orderInfo.flowers.size() > 0) {
                sv_avatar.setImageURI(General.parseUri(orderInfo.flowers.get(0).avatar));
            }

            // The merge mark shows for a merged order and is hidden for any other.
            if (orderInfo.moid > 0) {
                iv_mergeorder_mark.setVisibility(View.VISIBLE);
            } else {
                iv_mergeorder_mark.setVisibility(View.GONE);
            }

            // When real_price exceeds pre_price, the first button pays the difference through
            // pay_extra; otherwise it confirms receipt after a dialog. For example, real 120 and
            // pre 100 give the extra-payment button, while equal prices give receipt. The second
            // and third buttons behave the same in both cases.
            if (orderInfo.real_price > orderInfo.pre_price) {
                bt1.setText("去补款");
                bt2.setText("查看物流");
                bt3.setText("申请客服");

                bt1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pay_extra(orderInfo);
                    }
                });

                bt2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        look_express(orderInfo);
                    }
                });

            } else {
                bt1.setText("确认收货");
                bt2.setText("查看物流");
                bt3.setText("申请客服");
                bt1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        show_receive_dialog(orderInfo);
                    }
                });

                bt2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        look_express(orderInfo);
                    }
                });
            }
            // The same button styling is applied in both cases.
            bt1.setBackground(FragmentReceiving.this.getResources().getDrawable(R.drawable.order_status_red_button));
            bt1.setTextColor(Color.RED);
            bt2.setBackground(FragmentReceiving.this.getResources().getDrawable(R.drawable.order_status_black_button));
            bt3.setBackground(FragmentReceiving.this.getResources().getDrawable(R.drawable.order_status_black_button));
            bt3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    online_service(orderInfo);
                }
            });
        }
    }

    /**
     * Zero tracking numbers show a toast. Exactly one opens ExpressQueryActivity with that number
     * as a string, and two or more open ExpressListActivity with the whole list. express_type is
     * passed in both cases.
     */
    void look_express(OrderInfo orderInfo) {
        if (orderInfo.express_no == null || orderInfo.express_no.size() == 0) {
            Toast.makeText(getActivity(), "没有物流信息", Toast.LENGTH_SHORT).show();
            return;
        }

        if (orderInfo.express_no.size() == 1) {
            Bundle bundle = new Bundle();
            bundle.putInt("express_type", orderInfo.express_type);
            bundle.putString("express_no", orderInfo.express_no.get(0));
            FlowerApp.startActivity(getActivity(), ExpressQueryActivity.class, bundle);
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("express_type", orderInfo.express_type);
            bundle.putStringArrayList("express_no", orderInfo.express_no);
            FlowerApp.startActivity(getActivity(), ExpressListActivity.class, bundle);
        }
    }

    /**
     * Opens PeerMessageActivity as a chat between the current user and the servicer uid, with both
     * ids passed as long extras.
     */
    public void send_online(int uid, OrderInfo orderInfo) {
        Intent intent = new Intent(getActivity(), PeerMessageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("peer_uid", (long) uid);
        intent.putExtra("peer_name", "示例商城客服");
        intent.putExtra("peer_avatar", "");
        intent.putExtra("my_name", FlowerApp.getInstance().getPeople().get_name());
        intent.putExtra("my_avatar", FlowerApp.getInstance().getPeople().get_avatar());
        intent.putExtra("current_uid", (long) FlowerApp.getInstance().getPeople().get_uid());
        startActivity(intent);
    }

    /**
     * Asks RongApi for an available servicer and opens a chat with it. It does nothing when
     * IMService has no instance.
     */
    void online_service(final OrderInfo orderInfo) {
        if (IMService.getInstance() == null) {
            return;
        }

        RongApi api = FlowerRestClient.create_retrofit().create(RongApi.class);
        Call<CustomService> call = api.get_online_servicer(FlowerApp.getInstance().getPeople().get_token());
        call.enqueue(new Callback<CustomService>() {
            @Override
            public void onResponse(Call<CustomService> call, Response<CustomService> response) {
                CustomService service = response.body();
                // getActivity is checked because the fragment may have been detached before the
                // reply arrives.
                if (service == null || getActivity() == null) {
                    return;
                }
                // A servicer of 0 counts as none available, and the server's desc is shown
                // instead.
                if (service.isOk() && service.servicer != 0) {
                    send_online(service.servicer, orderInfo);
                } else {
                    Toast.makeText(getActivity(), service.getDesc(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<CustomService> call, Throwable t) {
                // The toast uses the application context, so it needs no attached activity.
                Toast.makeText(FlowerApp.getInstance(), "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Asks for confirmation first. Only the positive button calls receive_order; the negative one
     * just closes the dialog.
     */
    void show_receive_dialog(final OrderInfo orderInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("订单");      // 提示框标题

        builder.setMessage("确定收货吗?");        //提示内容
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                receive_order(orderInfo);
            }
        });
        builder.show();
    }

    /**
     * Reports receipt to the server and, on success, removes the order's row from the list.
     */
    void receive_order(final OrderInfo orderInfo) {
        OrderApi api = FlowerRestClient.create_retrofit().create(OrderApi.class);
        String token = FlowerApp.getInstance().getPeople().get_token();

        Call<Base> call = api.receive(token, orderInfo.orderid);
        call.enqueue(new Callback<Base>() {
            @Override
            public void onResponse(Call<Base> call, Response<Base> response) {
                Base data = response.body();
                if (data == null) {
                    return;
                }
                if (data.isOk()) {
                    //收货成功
                    FragmentMe.change_state = true;
                    if (orderList == null || orderList.orders == null) {
                        return;
                    }

                    // Only the first row with this id is removed.
                    for (int i = 0; i < orderList.orders.size(); i++) {
                        if (orderList.orders.get(i).orderid == orderInfo.orderid) {
                            orderList.orders.remove(i);
                            recyclerView.getAdapter().notifyDataSetChanged();
                            break;
                        }
                    }
                } else {
                    Toast.makeText(FlowerApp.getInstance(), data.getDesc(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Base> call, Throwable t) {
            }
        });
    }

    /**
     * Requests payment data for the order's extra amount with its prepay_type, then starts
     * whichever SDK payment the reply carries; ali is used first when both are present. Null,
     * non-ok and failed replies are ignored.
     */
    void pay_extra(OrderInfo orderInfo) {
        PayApi api = FlowerRestClient.create_retrofit().create(PayApi.class);
        String token = FlowerApp.getInstance().getPeople().get_token();
        Call<PayData> call = api.pay_extra_order(token, orderInfo.orderid, orderInfo.prepay_type);
        call.enqueue(new Callback<PayData>() {
            @Override
            public void onResponse(Call<PayData> call, Response<PayData> response) {
                PayData payData = response.body();

                if (payData == null) {
                    return;
                }
                if (!payData.isOk()) {
                    return;
                }

                if (payData.ali != null) {
                    AliPay aliPay = new AliPay();
                    // AliPay gets mpayHandler, whose handleMessage reads pay results under
                    // SDK_PAY_FLAG.
                    aliPay.mHandler = mpayHandler;
                    aliPay.payV2(payData.ali, 3);
                } else if (payData.weixin != null) {
                    WeiXinPay weixin = new WeiXinPay();
                    weixin.pay(getActivity(), payData.weixin, 3);
                }
            }

            @Override
            public void onFailure(Call<PayData> call, Throwable t) {

            }
        });
    }

    /**
     * Adapter over orderList.orders that keeps no copy of it, so every change to that list needs a
     * following notifyDataSetChanged.
     */
    class ReceivingAdpater extends RecyclerView.Adapter<ReceivingViewHoder> {

        @Override
        public ReceivingViewHoder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.order_list_item, parent, false);

            ReceivingViewHoder hoder = new ReceivingViewHoder(view);
            return hoder;
        }

        @Override
        public int getItemCount() {
            // Reports zero rows until the first load sets orderList.
            if (orderList == null) {
                return 0;
            }
            if (orderList.orders == null) {
                return 0;
            }
            return orderList.orders.size();
        }

        public int get_flower_count(int pos) {
            return orderList.orders.get(pos).flowers.size();
        }

        @Override
        public void onBindViewHolder(ReceivingViewHoder holder, int position) {
            holder.refresh(orderList.orders.get(position));
            // The order id is stored as the row's tag and read back on click, so the detail screen
            // opens for the order bound at click time.
            holder.itemView.setTag(orderList.orders.get(position).orderid);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int orderid = (int) v.getTag();
                    Bundle bundle = new Bundle();
                    bundle.putInt("orderid", orderid);
                    FlowerApp.startActivity(getActivity(), OrderDetailActivity.class, bundle);
                }
            });
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }
}
