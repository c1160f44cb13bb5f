/*
 * Shows the signed-in user's orders as a paged list with per-status action buttons, and handles
 * the payment callbacks those buttons trigger. load_data fetches pages over Retrofit into the
 * orderList field, and OkAdpater binds each OrderInfo through OkViewHoder.refresh, which wires the
 * buttons to this fragment's action methods. Each action (cancel, confirm receipt, pay, pay extra)
 * calls the server, patches the matching row's status in orderList on success, redraws the list
 * and sets FragmentMe.change_state. Payment data from prepay or pay_extra goes to AliPay together
 * with mpayHandler, or to WeiXinPay. An Alipay result arrives back in mpayHandler, which on
 * success calls payResult; that reports to the server and then runs pay_refresh on the paid row.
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

import flower.flower.EvaluateActivity;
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
 * Order list for this tab. New pages are merged into orderList, and mapOrder holds the orderids
 * already shown so that a repeated page adds no row twice.
 */
public class FragmentOk extends Fragment {
    /**
     * Built in onCreateView, and dereferenced without a null check by every network callback that
     * redraws the list, so those callbacks rely on the view having been created first.
     */
    AnimRFRecyclerView recyclerView;
    OkAdpater adpater;
    /**
     * Null until the first usable page arrives; afterwards it is the merged list the adapter
     * reads. Its start field serves as the offset for the next page request and its total field as
     * the stop condition for paging.
     */
    OrderList orderList;
    /**
     * Keys are orderids; the value is always true, and only key presence is ever tested.
     */
    HashMap<Integer, Boolean> mapOrder = new HashMap<>();

    /**
     * Message codes that mpayHandler switches on; a message with any other code is ignored.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;

    //支付完成的回调函数
    @SuppressLint("HandlerLeak")
    public Handler mpayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // msg.obj is cast unchecked to a Map<String,String>; PayResult reads the
                    // status, raw result, orderid and extra fields from it.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    final String resultJson = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    final String orderid = payResult.getOrderid();

                    // Stays 0 when orderid is null or not numeric, because parseInt throws and the
                    // exception is swallowed. Example: "123" gives 123, so a failed payment opens
                    // that order's detail page; "abc" leaves 0 and only a toast is shown.
                    int orderid_int=0;
                    try{
                        orderid_int = Integer.parseInt(orderid);
                    }catch (Exception e){
                    }

                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // Only on status 9000 are the supplementary order id, score and come read,
                        // and they go unchanged through payResult into the result screen's bundle.
                        final String extraorderid = payResult.getExtraorderid();
                        final int score = payResult.getScore();
                        final int come = payResult.getCome();
                        payResult(resultJson,orderid,extraorderid,score,come);
                    } else {

                        // The detail page or toast uses whatever activity FlowerApp reports as
                        // top, not this fragment's host, so it works even when another screen is
                        // in front.
                        Activity activity = FlowerApp.getTopAcivity();
                        if(orderid_int>0){
                            //支付失败, 跳转到订单页
                            Bundle bd = new Bundle();
                            bd.putInt("orderid",orderid_int);
                            FlowerApp.startActivity(activity,OrderDetailActivity.class,bd);
                        }else{
                            Toast.makeText(activity, "支付失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                }
                case SDK_AUTH_FLAG: {
                    // The authorisation branch only shows a toast with the auth code; it changes
                    // no order state and makes no server call.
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
        }

    };

    /**
     * Parses the raw Alipay result as a JSON object and sends both the raw text and the serialised
     * alipay_trade_app_pay_response member to the server. If parsing fails, the top level is not
     * an object, or the member is missing, the method returns without any server call or message
     * to the user.
     */
    public void payResult(String pay_result,String orderid, String extraorderid, int score, int come){

        String pay_result_response;
        try{
            JsonParser jp = new JsonParser();
            JsonObject jo = (JsonObject)jp.parse(pay_result);
            // JsonObject.get returns null for a missing key, so toString throws and the catch
            // returns. toString gives the member's JSON text; for example, a nested object stays
            // serialised as JSON.
            pay_result_response = jo.get("alipay_trade_app_pay_response").toString();

        }catch(Exception e){
            return;
        }

        FlowerRestClient.create_retrofit().create(PayApi.class)
                .ali_pay_order_result(FlowerApp.getInstance().getPeople().get_token(),pay_result,pay_result_response)
                .enqueue(new Callback<Base>() {
                    @Override
                    public void onResponse(Call<Base> call, Response<Base> response) {
                        // A null body ends the callback silently; only a parsed body decides
                        // between the success path and the toast.
                        Base base = response.body();
                        if(base == null){
                            return;
                        }
                        Activity activity = FlowerApp.getTopAcivity();
                        if(base.isOk()){
                            Bundle bd = new Bundle();
                            bd.putString("orderid",orderid);
                            // The extra flag in the bundle is true exactly when a non-empty
                            // supplementary order id came back with the result.
                            if(extraorderid.isEmpty()){
                                bd.putBoolean("extra",false);
                            }else{
                                //还有补款单
                                bd.putBoolean("extra",true);
                            }
                            bd.putInt("score",score);
                            bd.putInt("come",come);
                            //返回结果重新刷新界面
                            FragmentMe.change_state = true;
                            //单个界面更新
                            try{
                                // A non-numeric orderid skips the local row update, but the result
                                // screen below is still opened.
                                pay_refresh(Integer.parseInt(orderid));
                            }catch(NumberFormatException e){
                            }
                            FlowerApp.startActivity(activity,AliPayResultActivity.class,bd);
                        }else{
                            Toast.makeText(activity,base.getDesc(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<Base> call, Throwable t) {
                        Activity activity = FlowerApp.getTopAcivity();
                        Toast.makeText(activity,"网络错误", Toast.LENGTH_SHORT).show();
                    }
                });

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list view is built in code instead of inflated. The adapter and listeners are
        // attached before the first load_data(0,10), so the first page can be drawn as soon as it
        // arrives.
        recyclerView = new AnimRFRecyclerView(getActivity());
        recyclerView.setHasFixedSize(true);
        AnimRFLinearLayoutManager manager = new AnimRFLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);
        recyclerView.setColor(Color.RED,Color.BLUE);
        recyclerView.setHeaderImageDurationMillis(300);
        recyclerView.setHeaderImageMinAlpha(0.6f);
        adpater = new OkAdpater();
        recyclerView.setAdapter(adpater);
        //刷新时间处理
        recyclerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener(){
            @Override
            public void onRefresh() {
                // Refresh only schedules the end of the refresh animation about 2 s later; no
                // request is sent, so the list keeps its current contents.
                new Thread(new MyRunnable(true)).start();
            }

            @Override
            public void onLoadMore() {
                // The next offset is orderList.start, or 0 before any page has arrived. Example:
                // total 25 and start 30 means everything is loaded, so the spinner stops and no
                // request is sent.
                int start=0;
                if(orderList!=null){
                    start = orderList.start;
                    if(start>=orderList.total){
                        recyclerView.loadMoreComplate();
                        return;
                    }
                }
                // The request and the spinner timer run independently: MyRunnable closes the
                // spinner after 2 s whether or not the page has arrived.
                load_data(start,10);
                new Thread(new MyRunnable(false)).start();
            }
        });
        load_data(0,10);
        return recyclerView;
    }

    /**
     * Requests count orders starting at start. Retrofit on Android delivers enqueue callbacks on
     * the main thread, so the field updates and notifyDataSetChanged in onResponse run there.
     */
    void load_data(int start,int count){
        FlowerRestClient.create_retrofit().create(OrderApi.class)
                .get_order_list(FlowerApp.getInstance().getPeople().get_token(),start,count)
                .enqueue(new Callback<OrderList>() {
                    @Override
                    public void onResponse(Call<OrderList> call, Response<OrderList> response) {
                        // This local variable shadows the field, so the field is always written as
                        // FragmentOk.this.orderList below.
                        OrderList orderList = response.body();
                        // A null body, a non-ok answer or one without orders leaves the list and
                        // the offset unchanged. onFailure is silent too, so the page just stays as
                        // it was.
                        if(orderList==null||!orderList.isOk()||orderList.orders==null){
                            return;
                        }
                        // The first answer becomes the list itself. Later answers only append
                        // orders whose orderid is not in mapOrder yet.
                        if(FragmentOk.this.orderList==null){
                            // mapOrder is cleared only when a response is adopted as the whole
                            // list, so its keys match exactly the ids in that list.
                            mapOrder.clear();
                            FragmentOk.this.orderList = orderList;
                            for(int i =0;  i< orderList.orders.size();i++){
                                int orderid = orderList.orders.get(i).orderid;
                                mapOrder.put(orderid,true);
                            }
                        }else{
                            for(int i = 0 ; i< orderList.orders.size();i++){
                                int orderid = orderList.orders.get(i).orderid;
                                if(mapOrder.containsKey(orderid)){
                                    continue;
                                }else{
                                    FragmentOk.this.orderList.orders.add(orderList.orders.get(i));
                                    mapOrder.put(orderid,true);
                                }
                            }
                        }

                        // The offset grows by the full size of the incoming page, skipped
                        // duplicates included. Example: start 10 and a page of 10 with 3 already
                        // shown adds 7 rows, and start becomes 20.
                        if(FragmentOk.this.orderList.orders !=null){
                            FragmentOk.this.orderList.start+=orderList.orders.size();
                        }
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                    @Override
                    public void onFailure(Call<OrderList> call, Throwable t) {
                    }
                });
    }
    /**
     * Updates only the first row with this orderid, locally and without a server call. Status 1
     * becomes 2; any other status becomes 4, so a status 3 row that paid its extra amount becomes
     * 4. If the list is unloaded or the id is absent, nothing changes.
     */
    public void pay_refresh(int orderid){
        if(orderList== null||orderList.orders==null){
            return;
        }
        for(int i = 0 ; i< orderList.orders.size();i++){
            if(orderList.orders.get(i).orderid==orderid){
                if(orderList.orders.get(i).status==1){
                    orderList.orders.get(i).status=2;
                }else{
                    orderList.orders.get(i).status=4;
                }
                recyclerView.getAdapter().notifyDataSetChanged();
                return ;
            }
        }
        return;
    }



    /**
     * The new thread only posts to mHandler, so the delayed Runnable runs on mHandler's thread
     * after 2000 ms, whichever way the page request ends.
     */
    class MyRunnable implements Runnable {
        boolean isRefresh;
        public MyRunnable(boolean isRefresh){
            this.isRefresh = isRefresh;
        }

        @Override
        public void run() {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(isRefresh){
                        recyclerView.refreshComplate();
                    }else{
                        recyclerView.loadMoreComplate();
                    }
                }
            },2000);
        }
    }

    /**
     * Created when the fragment is constructed, so it is bound to that thread's Looper; MyRunnable
     * posts the delayed end of the spinner to it.
     */
    private Handler mHandler = new Handler();
    /**
     * Holds the views of one order_list_item row, and in refresh decides which buttons that row
     * shows and what each one does.
     */
    class OkViewHoder extends BaseViewHolder {
        private TextView tv_price;
        private TextView tv_orderid;
        private TextView tv_status;
        private TextView tv_num;
        private TextView tv_create_time;
        private ImageView iv_mergeorder_mark;
        private Button bt1;
        private Button bt2;
        private Button bt3;
        private View op;

        SimpleDraweeView sv_avatar;
        public OkViewHoder(View itemView) {
            super(itemView);
            sv_avatar = (SimpleDraweeView) itemView.findViewById(R.id.iv_avatar);
            tv_price = (TextView) itemView.findViewById(R.id.tv_price);
            tv_orderid = (TextView) itemView.findViewById(R.id.tv_orderid);
            tv_status = (TextView) itemView.findViewById(R.id.tv_status);
            // Bound to R.id.tv_coupon, but refresh writes the number of flowers in the order into
            // it.
            tv_num = (TextView) itemView.findViewById(R.id.tv_coupon);
            tv_create_time = (TextView) itemView.findViewById(R.id.tv_create_time);
            iv_mergeorder_mark = (ImageView)itemView.findViewById(R.id.iv_mergeorder_mark);
            bt1 = (Button)itemView.findViewById(R.id.bt_1);
            bt2 = (Button)itemView.findViewById(R.id.bt_2);
            bt3 = (Button)itemView.findViewById(R.id.bt_3);
            op = itemView.findViewById(R.id.rl_op);
        }

        /**
         * A null order leaves the row's views as they were. Otherwise the texts are filled in
         * first, then the switch on status sets the buttons; a status outside 0 to 6 leaves the
         * buttons untouched.
         */
        void refresh(final OrderInfo orderInfo) {
            if(orderInfo==null){
                return;
            }
            // The shown order number is built from both the orderid and create_time by
            // General.make_order_id.
            tv_orderid.setText(General.make_order_id(orderInfo.orderid,orderInfo.create_time));
            tv_num.setText(String.valueOf(orderInfo.flowers == null ? 0 : orderInfo.flowers.size()));
            tv_status.setText(Order_Status.get_stutas(orderInfo.status));
            tv_create_time.setText(orderInfo.create_time);
            // A real price above 0 takes precedence. Example: real_price 0 and a set pre_price
            // shows the pre price; any positive real_price shows the real price instead.
            if (orderInfo.real_price > 0) { //有实际价格,显示实际价格
                tv_price.setText(String.valueOf(orderInfo.get_real_price()));
            } else { //没有实际价格,显示预付价格
                tv_price.setText(String.valueOf(orderInfo.get_pre_price()));
            }

            // Only the first flower's avatar is shown; an order with no flowers leaves the image
            // as it was.
            if(orderInfo.flowers!=null){
                if(orderInfo.flowers.size()>0){
                    sv_avatar.setImageURI(General.parseUri(orderInfo.flowers.get(0).avatar));
                }
            }

            // The merge-order mark is only ever made visible here; nothing in refresh hides it.
            if(orderInfo.moid>0){
                iv_mergeorder_mark.setVisibility(View.VISIBLE);
            }


            // Statuses 0, 5 and 6 hide the whole operation bar. The status label itself comes from
            // Order_Status.get_stutas.
            switch (orderInfo.status){
                case 0:
                case 5:
                case 6:
                    bt1.setVisibility(View.GONE);
                    bt2.setVisibility(View.GONE);
                    bt3.setVisibility(View.GONE);
                    op.setVisibility(View.GONE);
                    break;
                case 1:
                    //待付款
                    bt1.setText("去付款");
                    bt2.setText("取消订单");
                    bt3.setText("申请客服");
                    bt1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            prepay(orderInfo);
                        }
                    });
                    bt2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            show_cancel_dialog(orderInfo);
                        }
                    });
                    bt3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            online_service(orderInfo);
                        }
                    });
                    bt1.setTextColor(Color.RED);

                    bt1.setBackground(getResources().getDrawable(R.drawable.order_status_red_button));
                    bt2.setBackground(getResources().getDrawable(R.drawable.order_status_black_button));
                    bt3.setBackground(getResources().getDrawable(R.drawable.order_status_black_button));
                    break;
                case 2:
                    //支付完成, 待随机浇花
                    bt1.setVisibility(View.GONE);
                    bt2.setText("取消订单");
                    bt3.setText("申请客服");
                    bt2.setBackground(getResources().getDrawable(R.drawable.order_status_black_button));
                    bt3.setBackground(getResources().getDrawable(R.drawable.order_status_black_button));

                    bt2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            show_cancel_dialog(orderInfo);
                        }
                    });
                    bt3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            online_service(orderInfo);
                        }
                    });
                    break;
                case 3:
                    //正在浇花
                    if(orderInfo.real_price> orderInfo.pre_price){
                        bt1.setText("去补款");
                        bt2.setText("查看物流");
                        bt3.setText("申请客服");

                        bt1.setTextColor(Color.RED);
                        bt1.setBackground(getResources().getDrawable(R.drawable.order_status_red_button));
                        bt2.setBackground(getResources().getDrawable(R.drawable.order_status_black_button));
                        bt3.setBackground(getResources().getDrawable(R.drawable.order_status_black_button));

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


                        bt3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                online_service(orderInfo);
                            }
                        });

                    }else{
                        bt1.setText("确认收货");
                        bt2.setText("查看物流");
                        bt3.setText("申请客服");

                        bt1.setTextColor(Color.RED);
                        bt1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                show_receive_dialog(orderInfo);
                            }
                        });
                        bt1.setBackground(getResources().getDrawable(R.drawable.order_status_red_button));
                        bt2.setBackground(getResources().getDrawable(R.drawable.order_status_black_button));
                        bt3.setBackground(getResources().getDrawable(R.drawable.order_status_black_button));

                        bt2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                look_express(orderInfo);
                            }
                        });

                    }

                    bt3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            online_service(orderInfo);
                        }
                    });
                    break;
                case 4:
                    //已浇花
                    bt1.setText("评价");
                    bt2.setText("查看物流");
                    bt3.setText("申请客服");

                    bt1.setTextColor(Color.RED);
                    bt1.setBackground(getResources().getDrawable(R.drawable.order_status_red_button));
                    bt2.setBackground(getResources().getDrawable(R.drawable.order_status_black_button));
                    bt3.setBackground(getResources().getDrawable(R.drawable.order_status_black_button));

                    bt1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            evaluate(orderInfo);
                        }
                    });
                    bt2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            look_express(orderInfo);
                        }
                    });
                    bt3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            online_service(orderInfo);
                        }
                    });
                    break;
            }
        }
    }
    /**
     * Reads the fragment's orderList field directly, so any change to that list must be followed
     * by notifyDataSetChanged to reach the screen.
     */
    class OkAdpater extends RecyclerView.Adapter<OkViewHoder> {
        @Override
        public OkViewHoder onCreateViewHolder(ViewGroup parent, int viewType) {
            View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_list_item, parent, false);
            OkViewHoder viewHolder = new OkViewHoder(convertView);
            return viewHolder;
        }

        @Override
        public int getItemCount() {
            // The count is 0 both before the first page arrives and when a response had no orders
            // list.
            if(orderList== null){
                return 0;
            }
            if(orderList.orders==null){
                return 0;
            }
            return orderList.orders.size();
        }

        public int get_flower_count(int position){
            return orderList.orders.get(position).flowers.size();
        }

        @Override
        public void onBindViewHolder(OkViewHoder holder, int position) {
            holder.refresh(orderList.orders.get(position));
            // The orderid is stored as the view's tag so that the click listener reads it from the
            // clicked view instead of capturing a position.
            holder.itemView.setTag(orderList.orders.get(position).orderid);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getTag returns an Object; the cast unboxes the Integer that setTag stored
                    // above.
                    int orderid = (int)v.getTag();
                    Bundle bd = new Bundle();
                    bd.putInt("orderid",orderid);
                    FlowerApp.startActivity(getActivity(),OrderDetailActivity.class,bd);
                }
            });
        }

        /**
         * Each position gets its own view type, so RecyclerView never reuses a holder across
         * different positions; visibility set in refresh stays with that position's row.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }

    /**
     * Only the positive button calls receive_order; the negative button has a null listener, so it
     * just closes the dialog.
     */
    void show_receive_dialog(final OrderInfo orderInfo){
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle("订单");
        alert.setMessage("确定收货吗?");
        alert.setNegativeButton("取消",null);
        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                receive_order(orderInfo);
            }
        });
        alert.show();
    }
    //确认收货
    void receive_order(final OrderInfo orderInfo){
        // On success the local row becomes status 4 and the list redraws. A server refusal shows
        // its description; a null body or a network failure is silent.
        FlowerRestClient.create_retrofit()
                .create(OrderApi.class)
                .receive(FlowerApp.getInstance().getPeople().get_token(),orderInfo.orderid)
                .enqueue(new Callback<Base>() {
                    @Override
                    public void onResponse(Call<Base> call, Response<Base> response) {
                        Base base = response.body();
                        if(base ==null){
                            return;
                        }
                        if(base.isOk()){
                            FragmentMe.change_state =true;
                            // FragmentMe.change_state is set even when the local list is unloaded,
                            // so another screen can still pick up the change.
                            if(orderList==null||orderList.orders==null){
                                return;
                            }
                            for(int i = 0  ;  i< orderList.orders.size(); i++){
                                if(orderList.orders.get(i).orderid==orderInfo.orderid){
                                    orderList.orders.get(i).status= 4;
                                    recyclerView.getAdapter().notifyDataSetChanged();
                                    return;
                                }
                            }
                        }else{
                            Toast.makeText(FlowerApp.getInstance(),base.getDesc(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<Base> call, Throwable t) {

                    }
                });

    }


    /**
     * Confirmation before cancel_order; the status checks happen only after the user confirms.
     */
    void show_cancel_dialog(final OrderInfo info){
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle("订单");
        alert.setMessage("确定取消此订单吗?");
        alert.setNegativeButton("取消",null);
        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancel_order(info);
            }
        });
        alert.show();
    }

    /**
     * Shown only after a status 2 order is cancelled successfully, and only while the fragment is
     * still added, because it builds the dialog from getActivity().
     */
    void cancel_success_tip(){
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setView(R.layout.cancel_success_tip_dialog);
        alert.setTitle("订单取消");
        alert.setPositiveButton("确定",null);
        alert.show();
    }

    /**
     * A pending order (status 1), and status 2 outside a merge order, reach the server. A cancelled
     * order (6), any other status, and a merge order's status 2 are each refused locally with a toast.
     */
    void cancel_order(final OrderInfo orderInfo){

        // A null order returns silently, with no toast.
        if(orderInfo == null){
            return ;
        }

        // Status 6 is tested separately but gets the same toast as the general status check below.
        if(orderInfo.status== 6){
            Toast.makeText(getActivity(),"此订单不能取消", Toast.LENGTH_SHORT).show();
            return;
        }

        if(orderInfo.status!=1 &&orderInfo.status!= 2){
            Toast.makeText(getActivity(),"此订单不能取消", Toast.LENGTH_SHORT).show();
            return;
        }

        // Merge orders, marked by moid > 0, are refused only in status 2; a merge order in status
        // 1 still reaches the server.
        if(orderInfo.status == 2 && orderInfo.moid > 0){
            Toast.makeText(getActivity(),"拼单订单不能取消", Toast.LENGTH_SHORT).show();
            return;
        }

        FlowerRestClient.create_retrofit().create(OrderApi.class)
                .cancel(FlowerApp.getInstance().getPeople().get_token(),orderInfo.orderid)
                .enqueue(new Callback<Base>() {
                    @Override
                    public void onResponse(Call<Base> call, Response<Base> response) {
                        Base base = response.body();
                        if(base == null){
                            Toast.makeText(FlowerApp.getInstance(),"数据错误", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if(base.isOk()) {
                            // orderInfo is the object captured at bind time, so its status here is
                            // the one the row had when the user confirmed.
                            if(orderInfo.status == 2 && isAdded()){
                                cancel_success_tip();
                            }
                            //界面需要重新刷新
                            FragmentMe.change_state = true;
                            if(orderList== null ||orderList.orders==null){
                                return;
                            }
                            // Only the first row with this orderid is marked 6; if the list was
                            // replaced meanwhile and the id is absent, only the change_state flag
                            // records the cancellation.
                            for(int i = 0; i<orderList.orders.size();i++){
                                if(orderList.orders.get(i).orderid==orderInfo.orderid){
                                    orderList.orders.get(i).status = 6;
                                    recyclerView.getAdapter().notifyDataSetChanged();
                                    return;
                                }
                            }
                        }else{
                            Toast.makeText(FlowerApp.getInstance(),base.getDesc(), Toast.LENGTH_SHORT).show();
                        }
                    }
                    @Override
                    public void onFailure(Call<Base> call, Throwable t) {
                        Toast.makeText(FlowerApp.getInstance(),"网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * The server chooses the payment channel. ali is checked before weixin, and a response with
     * neither does nothing. Only the AliPay path gets mpayHandler, so only its result flows into
     * payResult and pay_refresh.
     */
    void prepay(final OrderInfo info){
        FlowerRestClient.create_retrofit().create(PayApi.class)
                .prepay_order(FlowerApp.getInstance().getPeople().get_token(),info.orderid,info.prepay_type)
                .enqueue(new Callback<PayData>() {
                    @Override
                    public void onResponse(Call<PayData> call, Response<PayData> response) {
                        PayData payData = response.body();
                        if(payData==null){
                            Toast.makeText(FlowerApp.getInstance(),"数据错误",Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if(payData.isOk()){
                            if(payData.ali!=null){
                                AliPay aliPay = new AliPay();
                                aliPay.mHandler = mpayHandler;
                                aliPay.payV2(payData.ali, 3);
                            }else if(payData.weixin!=null){
                                WeiXinPay weiXinPay = new WeiXinPay();
                                weiXinPay.pay(getActivity(),payData.weixin,3);
                            }
                        }else{
                            Toast.makeText(FlowerApp.getInstance() , payData.getDesc(),Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<PayData> call, Throwable t) {
                        Toast.makeText(FlowerApp.getInstance(),"网络错误",Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Works like prepay but uses pay_extra_order. A null or non-ok body and a network failure end
     * silently, with no toast.
     */
    void pay_extra(final OrderInfo info){
        FlowerRestClient.create_retrofit().create(PayApi.class)
                .pay_extra_order(FlowerApp.getInstance().getPeople().get_token(),info.orderid,info.prepay_type)
                .enqueue(new Callback<PayData>() {
                    @Override
                    public void onResponse(Call<PayData> call, Response<PayData> response) {
                        PayData payData = response.body();
                        if(payData==null || !payData.isOk()){
                            return;
                        }

                        if(payData.ali!=null){
                            AliPay aliPay = new AliPay();
                            aliPay.mHandler = mpayHandler;
                            aliPay.payV2(payData.ali, 3);
                        }else if(payData.weixin!=null){
                            WeiXinPay weiXinPay = new WeiXinPay();
                            weiXinPay.pay(getActivity(),payData.weixin,3);
                        }
                    }
                    @Override
                    public void onFailure(Call<PayData> call, Throwable t) {
                    }
                });
    }

    /**
     * Zero tracking numbers shows a toast; exactly one opens the single-query screen with that
     * number; two or more pass the whole list to the list screen. Example: ["A","B"] opens
     * ExpressListActivity with both.
     */
    void look_express(OrderInfo orderInfo){
        if(orderInfo.express_no==null||orderInfo.express_no.size()==0){
            Toast.makeText(getActivity(),"没有物流信息",Toast.LENGTH_SHORT).show();
            return;
        }else if(orderInfo.express_no.size()==1){
            //跳转到单一物流查询
            Bundle bundle = new Bundle();
            bundle.putInt("express_type",orderInfo.express_type);
            bundle.putString("express_no",orderInfo.express_no.get(0));
            FlowerApp.startActivity(getActivity(), ExpressQueryActivity.class,bundle);
        }else{
            //跳转到多物流列表界面
            Bundle bundle = new Bundle();
            bundle.putInt("express_type",orderInfo.express_type);
            bundle.putStringArrayList("express_no",orderInfo.express_no);
            FlowerApp.startActivity(getActivity(),ExpressListActivity.class,bundle);
        }
    }
    /**
     * Opens the chat screen with the servicer id as the peer uid, widened to long, plus the
     * current user's name, avatar and uid from FlowerApp; FLAG_ACTIVITY_NEW_TASK is set on the
     * intent.
     */
    public void send_online(int id,OrderInfo info){
        Intent intent = new Intent(getActivity(), PeerMessageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("peer_uid", (long) id);
        intent.putExtra("peer_name", "示例商城客服");
        intent.putExtra("peer_avatar", "");
        intent.putExtra("my_name", FlowerApp.getInstance().getPeople().get_name());
        intent.putExtra("my_avatar", FlowerApp.getInstance().getPeople().get_avatar());
        intent.putExtra("current_uid", (long) FlowerApp.getInstance().getPeople().get_uid());
        startActivity(intent);
    }
    /**
     * Does nothing while IMService has no instance. Otherwise it asks the server for a servicer id
     * and opens the chat through send_online.
     */
    void online_service(final OrderInfo info){
        if(IMService.getInstance()==null){
            return;
        }
        FlowerRestClient.create_retrofit().create(RongApi.class)
                .get_online_servicer(FlowerApp.getInstance().getPeople().get_token())
                .enqueue(new Callback<CustomService>() {
                    @Override
                    public void onResponse(Call<CustomService> call, Response<CustomService> response) {
                        CustomService customService = response.body();
                        // getActivity is checked because the response can arrive after the
                        // fragment has left its activity; a null body in that case also returns
                        // silently.
                        if(customService == null || getActivity() == null){
                            return;
                        }
                        // A servicer id of 0 is treated like a refusal, so the server's
                        // description is shown instead of opening a chat.
                        if(!customService.isOk()||customService.servicer==0){
                            Toast.makeText(getActivity(),customService.getDesc(),Toast.LENGTH_SHORT).show();
                            return;
                        }
                        send_online(customService.servicer, info);
                    }
                    @Override
                    public void onFailure(Call<CustomService> call, Throwable t) {
                        Toast.makeText(FlowerApp.getInstance(),"网络错误",Toast.LENGTH_SHORT).show();
                    }
                });

    }

    /**
     * Starts the evaluation screen for this orderid through FlowerApp.startActivityResult with
     * request code 1, using the host activity.
     */
    void evaluate(OrderInfo info){
        Bundle bd = new Bundle();
        bd.putInt("orderid",info.orderid);
        FlowerApp.startActivityResult(getActivity(),EvaluateActivity.class,bd,1);
    }
}
