/*
 * Shows the signed-in user's unpaid orders as a paged list, with pay, cancel and customer-service
 * buttons on each row. Orders arrive ten at a time from the order API into orderList. mapOrder
 * filters out ids that were already loaded, and orderList.start serves as the offset for the next
 * page. Paying goes from prepay to a payment SDK, and AliPay results return through mpayHandler to
 * payResult, which confirms with the server. A successful payment or cancellation removes that row
 * locally and lowers start by one, so the next page offset stays in step with the shrinking server
 * list.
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
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import custview.rfview.AnimRFRecyclerView;
import custview.rfview.manager.AnimRFLinearLayoutManager;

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
import retrofit2.Retrofit;

import util.General;

public class FragmentPaying extends Fragment {

    /**
     * Null until the first successful page arrives. That first response object is then kept, and
     * its total field bounds load-more.
     */
    OrderList   orderList;
    AnimRFRecyclerView recyclerView;
    View.OnClickListener payListener;
    PayingAdpater adpater;
    /**
     * Values of msg.what that mpayHandler dispatches on. Any other value falls to the default case
     * and is ignored.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;

    @SuppressLint("HandlerLeak")
    public Handler mpayHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();

                    String resultStatus = payResult.getResultStatus();
                    String orderid = payResult.getOrderid();
                    // Stays 0 when orderid is null or not numeric. The failure branch then shows a
                    // toast instead of opening the order. For example, "57" becomes 57 and opens
                    // OrderDetailActivity for order 57.
                    int fail_orderid = 0;
                    try {
                        fail_orderid = Integer.parseInt(orderid);
                    }catch (Exception e) {

                    }


                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // On success the raw result string and the order fields go to payResult,
                        // which confirms the payment with the server before the result screen
                        // opens.
                        String extraorderid = payResult.getExtraorderid();
                        int score = payResult.getScore();
                        int come = payResult.getCome();
                        payResult(resultInfo, orderid, extraorderid, score, come);
                    } else {
                        // Toasts and navigation use the app's top activity rather than this
                        // fragment's own activity.
                        Activity activity = FlowerApp.getTopAcivity();
                        if (fail_orderid > 0) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("orderid", fail_orderid);
                            FlowerApp.startActivity(activity, OrderDetailActivity.class, bundle);
                        } else {
                            Toast.makeText(activity, "支付失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                }
                case SDK_AUTH_FLAG: {
                    @SuppressWarnings("unchecked")
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();

                    Activity activity = FlowerApp.getTopAcivity();

                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功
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
        };
    };

    /**
     * Parses result as a JSON object and serializes its alipay_trade_app_pay_response member back
     * to a string. The server then receives both the full result and that string. If the result is
     * not a JSON object or lacks that member, the exception is caught and the method returns
     * without any request.
     */
    public void payResult(String result, String orderid, String extraorderid, int score, int come) {
        JsonObject jsonObject;
        String response;
        try {
            JsonParser jsonParser = new JsonParser();
            jsonObject = (JsonObject) jsonParser.parse(result);
            JsonElement jsonElement = jsonObject.get("alipay_trade_app_pay_response");
            response = jsonElement.toString();
        } catch(Exception e) {
            return;
        }

        Retrofit retrofit = FlowerRestClient.create_retrofit();
        PayApi payApi = retrofit.create(PayApi.class);

        String token = FlowerApp.getInstance().getPeople().get_token();
        Call<Base> call = payApi.ali_pay_order_result(token, result, response);

        call.enqueue(new Callback<Base>() {
            @Override
            public void onResponse(Call<Base> call, Response<Base> response) {
                // A null body, for example from an unparsable reply, ends the callback with no
                // message to the user.
                Base data = response.body();
                if (data == null)
                    return;

                Activity activity = FlowerApp.getTopAcivity();
                if (data.isOk()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("orderid", orderid);
                    // The extra flag is true exactly when extraorderid is a non-empty string.
                    if (extraorderid.isEmpty()) {
                        bundle.putBoolean("extra", false);
                    } else {
                        bundle.putBoolean("extra", true);
                    }
                    bundle.putInt("score", score);
                    bundle.putInt("come", come);


                    // Raises the shared static flag on FragmentMe before this list is changed.
                    FragmentMe.change_state = true;
                    // The paid order is dropped from this list before the result screen opens, so
                    // the list no longer offers to pay it again. A missing or non-numeric id drops
                    // nothing.
                    try {
                        pay_refresh(Integer.parseInt(orderid));
                    } catch (NumberFormatException e) {
                    }

                    FlowerApp.startActivity(activity, AliPayResultActivity.class, bundle);
                } else {
                    Toast.makeText(activity, data.getDesc(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Base> call, Throwable t) {
                Toast.makeText(FlowerApp.getTopAcivity(), "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Records the ids of every order added to the list, so later pages skip them. Only the keys
     * matter, since every value is true. Removing a row does not remove its id here, so that order
     * is not re-added if a later page returns it.
     */
    HashMap<Integer, Boolean> mapOrder = new HashMap<>();


    /**
     * Bound to the creating thread's looper, so MyRunnable's delayed completion runs there and not
     * on the worker thread.
     */
    private Handler mHandler = new Handler();

    //创建线程
    class MyRunnable implements Runnable {
        boolean isRefresh;
        public MyRunnable(boolean isRefresh) {
            this.isRefresh = isRefresh;
        }

        @Override
        public void run() {
            //延迟2s

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if(isRefresh)
                        recyclerView.refreshComplate();
                    else
                        recyclerView.loadMoreComplate();
                }
            }, 2000);
        }
    }


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }


    /**
     * Removes the first order with this id and lowers start by one. The list is only notified when
     * a row was found and the adapter exists. A null list or orders field does nothing.
     */
    public void remove_order(int orderid) {
        if (orderList == null)
            return;
        if (orderList.orders == null)
            return;

        int find = -1;
        for (int i = 0; i < orderList.orders.size(); i++) {
            if (orderList.orders.get(i).orderid == orderid) {
                orderList.orders.remove(i);
                orderList.start--;
                find = i;
                break;
            }
        }

        if (find != -1 && adpater != null)
            recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Builds the list view in code. The adapter must be set before load_data, because the load
     * callback notifies recyclerView.getAdapter().
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //1.创建RecyclerView
        recyclerView = new AnimRFRecyclerView(getActivity());
        recyclerView.setHasFixedSize(true);
        //2.给RecyclerView设置布局管理器
        AnimRFLinearLayoutManager layoutManager = new AnimRFLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        //3.设置头部加载颜色
        recyclerView.setColor(Color.RED, Color.BLUE);
        //5.设置动画执行的时间ms
        recyclerView.setHeaderImageDurationMillis(300);
        //6.设置头部图片的透明度
        recyclerView.setHeaderImageMinAlpha(0.6f);

        // Relies on the clicked view's tag being an Integer order id. Any other tag fails the
        // cast.
        payListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay((Integer) v.getTag());
            }
        };
        adpater = new PayingAdpater();
        recyclerView.setAdapter(adpater);

        // Requests the first page: offset 0, ten orders.
        load_data(0, 10);

        //7.设置下拉刷新动画监听
        recyclerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh does not reload anything. It only ends the refresh animation two
                // seconds later.
                new Thread(new MyRunnable(true)).start();
            }
            //8.设置上拉加载更多动画监听
            @Override
            public void onLoadMore() {

                // The offset is the number of rows already counted in start. For example, start 10
                // with total 25 requests load_data(10, 10), while start 10 with total 10 ends
                // load-more at once with no request. If the first page has not arrived yet, the
                // request starts again from offset 0.
                int start = 0;
                if(orderList != null) {
                    start = orderList.start ;
                    if (start >= orderList.total) {
                        recyclerView.loadMoreComplate();
                        return;
                    }
                }
                load_data(start, 10);
                new Thread(new MyRunnable(false)).start();
            }
        });


        return recyclerView;
    }

    /**
     * Appends a page of unpaid orders. The first successful response becomes orderList itself.
     * Later pages add only orders whose ids are not yet in mapOrder. A null body, a response without
     * orders, a not-ok response or a network failure leaves the list unchanged.
     */
    void load_data(int start, int limit) {
        Retrofit retrofit = FlowerRestClient.create_retrofit();
        OrderApi orderApi = retrofit.create(OrderApi.class);

        String token = FlowerApp.getInstance().getPeople().get_token();
        Call<OrderList> call = orderApi.get_order_paying_list(token, start, limit);
        call.enqueue(new Callback<OrderList>() {
            @Override
            public void onResponse(Call<OrderList> call, Response<OrderList> response) {
                OrderList order = response.body();
                if (order == null || order.orders == null)
                    return;
                if (order.isOk()) {
                    if (orderList == null) {
                        // The first page is adopted as the list object itself, so its total is the
                        // one onLoadMore compares against.
                        orderList = order;
                        mapOrder.clear();
                        for (int i = 0; i < order.orders.size(); i++) {
                            int orderid = order.orders.get(i).orderid;
                            mapOrder.put(orderid, true);
                        }
                    } else {
                        for (int i = 0; i < order.orders.size(); i++) {
                            int orderid = order.orders.get(i).orderid;
                            if (!mapOrder.containsKey(orderid)) {
                                orderList.orders.add(order.orders.get(i));
                                mapOrder.put(orderid, true);
                            }
                        }
                    }

                    // Start grows by the size of the received page, including duplicates that were
                    // skipped. For example, a page of 10 with 2 known ids adds 8 rows but advances
                    // start by 10.
                    if(orderList.orders != null)
                        orderList.start += order.orders.size() ;
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<OrderList> call, Throwable t) {

            }
        });
    }

    /**
     * Opens the chat screen with the servicer id, widened to long, as the peer. It passes the
     * current user's name, avatar and uid as the local side. FLAG_ACTIVITY_NEW_TASK is set on the
     * intent. The passed orderInfo is not placed in the intent.
     */
    public void send_online(int servicer, OrderInfo orderInfo) {
        Intent intent = new Intent(getActivity(), PeerMessageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("peer_uid", (long)servicer);
        intent.putExtra("peer_name", "示例商城客服");
        intent.putExtra("peer_avatar", "");
        String name = FlowerApp.getInstance().getPeople().get_name();
        intent.putExtra("my_name", name);
        String avatar = FlowerApp.getInstance().getPeople().get_avatar();
        intent.putExtra("my_avatar", avatar);
        intent.putExtra("current_uid", (long)FlowerApp.getInstance().getPeople().get_uid());
        startActivity(intent);
    }


    /**
     * Does nothing when IMService has no instance. Otherwise it asks the server for an online
     * servicer. A not-ok reply or a servicer id of 0 shows the server's description; any other id
     * opens the chat.
     */
    void online_service(final OrderInfo orderInfo) {
        if (IMService.getInstance() == null)
            return;

        Retrofit retrofit = FlowerRestClient.create_retrofit();
        RongApi rong = retrofit.create(RongApi.class);

        String token = FlowerApp.getInstance().getPeople().get_token();
        Call<CustomService> call = rong.get_online_servicer(token);

        call.enqueue(new Callback<CustomService>() {
            @Override
            public void onResponse(Call<CustomService> call, Response<CustomService> response) {
                CustomService customService = response.body();
                // getActivity() is null once the fragment is detached, so the callback stops
                // before any toast or intent needs it.
                if (customService == null || getActivity() == null)
                    return;

                if (!customService.isOk()) {
                    Toast.makeText(getActivity(), customService.getDesc(), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (customService.servicer == 0) {
                    Toast.makeText(getActivity(), customService.getDesc(), Toast.LENGTH_SHORT).show();
                    return;
                }
                send_online(customService.servicer, orderInfo);
            }

            @Override
            public void onFailure(Call<CustomService> call, Throwable t) {
                Toast.makeText(FlowerApp.getInstance(), "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * The negative button only dismisses the dialog. Only the positive button calls cancel_order
     * with the same order.
     */
    void show_cancel_dialog(final OrderInfo orderInfo) {
        final AlertDialog.Builder alterDialog = new AlertDialog.Builder(getActivity());
        alterDialog.setTitle("订单");
        alterDialog.setMessage("确定取消此订单吗?");
        alterDialog.setNegativeButton("取消", null);
        alterDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                cancel_order(orderInfo);
            }
        });
        alterDialog.show();
    }
    /**
     * Shows a dialog whose body is the cancel_success_tip_dialog layout, with a single confirm
     * button.
     */
    void cancel_success_tip() {
        final AlertDialog.Builder alterDialog = new AlertDialog.Builder(getActivity());
        alterDialog.setView(R.layout.cancel_success_tip_dialog);
        alterDialog.setTitle("订单取消");
        alterDialog.setPositiveButton("确定", null);
        alterDialog.show();
    }

    /**
     * Local gate before any request. Status 6, status 2 and every status other than 1 are refused
     * with a toast. Only status 1 reaches the server cancel call.
     */
    void cancel_order(final OrderInfo orderInfo) {
        if (orderInfo == null)
            return;
        if (orderInfo.status == 6) {
            Toast.makeText(getActivity(), "此订单不能取消", Toast.LENGTH_SHORT).show();
            return;
        }
        if (orderInfo.status != 1 && orderInfo.status != 2) {
            Toast.makeText(getActivity(), "此订单不能取消", Toast.LENGTH_SHORT).show();
            return;
        }

        if (orderInfo.status == 2) {
            Toast.makeText(getActivity(), "拼单订单不能取消", Toast.LENGTH_SHORT).show();
            return;
        }

        Retrofit retrofit = FlowerRestClient.create_retrofit();
        OrderApi orderApi = retrofit.create(OrderApi.class);

        Call<Base> call = orderApi.cancel(FlowerApp.getInstance().getPeople().get_token(), orderInfo.orderid);
        call.enqueue(new Callback<Base>() {
            @Override
            public void onResponse(Call<Base> call, Response<Base> response) {
                Base base = response.body();
                if (base == null) {
                    Toast.makeText(FlowerApp.getInstance(), "数据错误", Toast.LENGTH_SHORT).show();
                    return;
                }


                if (base.isOk()) {
                    if (orderInfo.status == 2)
                        cancel_success_tip();
                    // On success the matching row is removed and start lowered by one, as in
                    // remove_order. A null list skips that step.
                    FragmentMe.change_state = true;
                    // 取消订单
                    if (orderList == null || orderList.orders == null)
                        return;
                    for (int i = 0; i < orderList.orders.size(); i++) {
                        if (orderList.orders.get(i).orderid == orderInfo.orderid) {
                            orderList.orders.remove(i);
                            orderList.start--;
                            recyclerView.getAdapter().notifyDataSetChanged();
                            break;
                        }
                    }
                } else {
                    Toast.makeText(FlowerApp.getInstance(), base.getDesc(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Base> call, Throwable t) {
                Toast.makeText(FlowerApp.getInstance(), "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Removes the first order with this id, lowers start by one and notifies the adapter. Nothing
     * changes when the id is absent or the list is not loaded.
     */
    public void pay_refresh(int orderId) {
        if (orderList == null || orderList.orders == null)
            return;

        for (int i = 0; i < orderList.orders.size(); i++) {
            if (orderList.orders.get(i).orderid == orderId) {
                orderList.orders.remove(i);
                orderList.start--;
                recyclerView.getAdapter().notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Asks the server to prepare payment for the order using its prepay_type. An ali payload takes
     * precedence over weixin when both are present, and a reply with neither does nothing. AliPay
     * is given mpayHandler, while WeiXinPay receives the activity.
     */
    void prepay(final OrderInfo orderInfo) {

        Retrofit retrofit = FlowerRestClient.create_retrofit();
        PayApi payApi = retrofit.create(PayApi.class);

        String token = FlowerApp.getInstance().getPeople().get_token();
        String pay_type = orderInfo.prepay_type;
        Call<PayData> call = payApi.prepay_order(token, orderInfo.orderid, pay_type);
        call.enqueue(new Callback<PayData>() {
            @Override
            public void onResponse(Call<PayData> call, Response<PayData> response) {
                PayData data = response.body();
                if (data == null) {
                    Toast.makeText(FlowerApp.getInstance(), "数据错误", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (data.isOk()) {
                    if (data.ali != null) {
                        AliPay pay = new AliPay();
                        pay.mHandler = mpayHandler;
                        pay.payV2(data.ali, 3);
                    } else if (data.weixin != null) {
                        WeiXinPay wxPay = new WeiXinPay();
                        wxPay.pay(getActivity(), data.weixin, 3);
                    }
                } else {
                    Toast.makeText(FlowerApp.getInstance(), data.getDesc(), Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(Call<PayData> call, Throwable t) {
                Toast.makeText(FlowerApp.getInstance(), "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
    }


    void pay(int orderid) {
    }


    /**
     * Holds one row's views. tv_num shows the flower count even though it is looked up by the id
     * tv_coupon.
     */
    class PayingViewHoder extends BaseViewHolder {
        SimpleDraweeView sv_avatar;
        private TextView tv_price, tv_orderid, tv_status, tv_num, tv_create_time;
        private Button bt1, bt2, bt3;

        public PayingViewHoder(View itemView) {
            super(itemView);

            sv_avatar = (SimpleDraweeView)itemView.findViewById(R.id.iv_avatar);
            tv_price = (TextView)itemView.findViewById(R.id.tv_price);
            tv_orderid = (TextView)itemView.findViewById(R.id.tv_orderid);
            tv_status = (TextView)itemView.findViewById(R.id.tv_status);
            tv_num = (TextView)itemView.findViewById(R.id.tv_coupon);
            tv_create_time = (TextView)itemView.findViewById(R.id.tv_create_time);
            bt1 = (Button)itemView.findViewById(R.id.bt_1);
            bt2 = (Button)itemView.findViewById(R.id.bt_2);
            bt3 = (Button)itemView.findViewById(R.id.bt_3);
        }

        /**
         * Binds one order and replaces all three button listeners, so each captures this row's
         * order. The count shows 0 when flowers is null. The image is set from the first flower
         * only when one exists, and is otherwise left as it was.
         */
        void refresh(final OrderInfo orderInfo) {
            if (orderInfo == null)
                return;
            tv_orderid.setText(General.make_order_id(orderInfo.orderid, orderInfo.create_time));
            tv_num.setText(String.valueOf(orderInfo.flowers == null ? 0 : orderInfo.flowers.size()));
            tv_status.setText(Order_Status.get_stutas(orderInfo.status));
            tv_create_time.setText(orderInfo.create_time);
            tv_price.setText(String.valueOf(orderInfo.get_pre_price()));

            if (orderInfo.flowers != null && orderInfo.flowers.size() > 0) {
                sv_avatar.setImageURI(General.parseUri(orderInfo.flowers.get(0).avatar));
            }

            bt1.setText("去付款");
            bt2.setText("取消订单");
            bt3.setText("申请客服");


            bt1.setBackground(FragmentPaying.this.getResources().getDrawable(R.drawable.order_status_red_button));
            bt1.setTextColor(Color.RED);
            bt2.setBackground(FragmentPaying.this.getResources().getDrawable(R.drawable.order_status_black_button));
            bt3.setBackground(FragmentPaying.this.getResources().getDrawable(R.drawable.order_status_black_button));


            bt1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    prepay(orderInfo);
                }
            });

            bt2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    show_cancel_dialog(orderInfo);
                }
            });

            bt3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    online_service(orderInfo);
                }
            });

        }
    }


    /**
     * Reads orderList directly, so any change to it must be followed by a notify call on this
     * adapter.
     */
    class PayingAdpater extends RecyclerView.Adapter<PayingViewHoder> {
        @Override
        public PayingViewHoder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.order_list_item, viewGroup, false);
             return new PayingViewHoder(v);
        }

        @Override
        public int getItemCount() {
            if (orderList == null)
                return 0;
            if (orderList.orders == null)
                return 0;
            return orderList.orders.size();
        }


        @Override
        public void onBindViewHolder(PayingViewHoder holder, int i) {
            // Only called for positions below getItemCount, which is 0 unless orderList and its
            // orders are non-null.
            holder.refresh(orderList.orders.get(i));
            // The order id is stored as the row tag and unboxed in the click handler to open
            // OrderDetailActivity with request code 1.
            holder.itemView.setTag(orderList.orders.get(i).orderid);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int orderid = (int)v.getTag();
                    Bundle bundle = new Bundle();
                    bundle.putInt("orderid", orderid);
                    FlowerApp.startActivityResult(getActivity(), OrderDetailActivity.class, bundle, 1);
                }
            }); ;
        }

        @Override
        public int getItemViewType(int position) {
            // Every position is its own view type, so RecyclerView reuses a holder only for the
            // same position.
            return position;
        }
    }

}
