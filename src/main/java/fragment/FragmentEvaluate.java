/*
 * Shows the current user's orders awaiting evaluation in a pull-to-refresh list, fetched ten at a
 * time from the order API and drawn by an inner adapter and view holder. load_data merges each
 * page into the shared orderList. It uses mapOrder to skip order ids already shown and advances
 * orderList.start by each page's size, and the load-more listener reads start as the next offset
 * until it reaches total. Each row has three buttons: one opens express tracking, one opens the
 * evaluation screen, and one starts a chat with an online customer-service agent that is fetched
 * from the server first. A Handler stops the refresh and load-more indicators two seconds after
 * the gesture, whether or not the network has replied.
 */
package fragment;

import adapter.BaseViewHolder;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.FlowerApp;

import bean.CustomService;
import bean.OrderInfo;
import bean.OrderList;
import bean.Order_Status;

import com.torvinor.bauhinia.PeerMessageActivity;
import com.torvinor.im.IMService;
import com.facebook.drawee.view.SimpleDraweeView;

import custview.rfview.AnimRFRecyclerView;
import custview.rfview.manager.AnimRFLinearLayoutManager;

import flower.flower.EvaluateActivity;
import flower.flower.ExpressListActivity;
import flower.flower.ExpressQueryActivity;
import flower.flower.OrderDetailActivity;
import flower.flower.R;

import http.FlowerRestClient;

import httpapi.OrderApi;
import httpapi.RongApi;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.General;

public class FragmentEvaluate extends Fragment{
    /**
     * Null until the first successful page arrives. After that it is the first page's OrderList
     * object, later pages' orders are appended to its list, and its start and total serve as the
     * paging cursor, so total always comes from the first page.
     */
    OrderList orderList;
    AnimRFRecyclerView recyclerView;
    View.OnClickListener evaluateListener;
    // order ids already loaded, used to skip duplicates when appending pages
    HashMap<Integer, Boolean> mapOrder = new HashMap<>();
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }
    /**
     * Removes the first order with this id and redraws the list. Does nothing if no page has
     * loaded yet or the id is not present. The id stays in mapOrder, so a later page that still
     * carries this order will not add it back, and start drops by one, as the server's list has
     * shrunk.
     */
    public void remove_order(int orderid) {
        if (orderList == null) {
            return;
        }
        if (orderList.orders == null) {
            return;
        }

        int pos = -1;

        for (int i = 0; i < orderList.orders.size(); i++) {
            OrderInfo o = orderList.orders.get(i);
            if (o.orderid == orderid) {
                pos = i;
                orderList.orders.remove(i);
                orderList.start--;
                break;
            }
        }

        // pos stays -1 when the id was not found, and then the redraw is skipped; adpater is still
        // null before onCreateView has run.
        if (pos != -1 && adpater != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the list in code instead of inflating a layout, so the view returned is the
        // recycler itself.
        recyclerView = new AnimRFRecyclerView(getActivity());
        recyclerView.setHasFixedSize(true);
        AnimRFLinearLayoutManager layoutManager = new AnimRFLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setColor(Color.RED, Color.BLUE);
        recyclerView.setHeaderImageDurationMillis(300);
        recyclerView.setHeaderImageMinAlpha(0.6f);
        evaluateListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int orderid = (Integer) v.getTag();
                evaluate(orderid);
            }
        };

        // The adapter is attached before the first request is sent, because the asynchronous reply
        // redraws through recyclerView.getAdapter().
        adpater = new PayingAdpater();
        recyclerView.setAdapter(adpater);
        load_data(0, 10);

        recyclerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh sends no request; it only schedules the indicator to close
                // after two seconds, and the loaded orders and start stay as they are.
                Thread thread = new Thread(new MyRunnable(true));
                thread.start();
                return;
            }

            @Override
            public void onLoadMore() {
                // Before the first page has arrived, orderList is null and loading starts again at
                // offset 0. Example: start 20 and total 20 means every order is loaded, so the
                // footer closes at once and nothing is sent.
                int start = 0;
                if (FragmentEvaluate.this.orderList != null) {
                    start = FragmentEvaluate.this.orderList.start;
                    //是否加载完毕
                    if (start >= FragmentEvaluate.this.orderList.total) {
                        recyclerView.loadMoreComplate();
                        return;
                    }
                }
                // The request and the two-second timer run independently, so the footer closes
                // after two seconds whether or not the page has come back.
                load_data(start, 10);
                Thread thread = new Thread(new MyRunnable(false));
                thread.start();
            }
        });

        return recyclerView;
    }
    /**
     * Set in onCreateView; remove_order checks it to tell whether the view has been built.
     */
    PayingAdpater adpater;


    /**
     * Holds the views of one order_list_item row; tv_num shows the flower count even though it is
     * looked up by R.id.tv_coupon.
     */
    class EvaluateViewHoder extends BaseViewHolder {
        SimpleDraweeView sv_avatar;
        private TextView tv_price;
        private TextView tv_orderid;
        private TextView tv_status;
        private TextView tv_num;
        private TextView tv_create_time;
        private ImageView iv_mergeorder_mark;
        private View rl_op;
        private Button bt1;
        private Button bt2;
        private Button bt3;

        public EvaluateViewHoder(View itemView) {
            super(itemView);
            sv_avatar = (SimpleDraweeView) itemView.findViewById(R.id.iv_avatar);
            tv_price = (TextView) itemView.findViewById(R.id.tv_price);
            tv_orderid = (TextView) itemView.findViewById(R.id.tv_orderid);
            tv_status = (TextView) itemView.findViewById(R.id.tv_status);
            tv_num = (TextView) itemView.findViewById(R.id.tv_coupon);
            tv_create_time = (TextView) itemView.findViewById(R.id.tv_create_time);
            iv_mergeorder_mark = (ImageView) itemView.findViewById(R.id.iv_mergeorder_mark);
            rl_op = itemView.findViewById(R.id.rl_op);
            bt1 = (Button) itemView.findViewById(R.id.bt_1);
            bt2 = (Button) itemView.findViewById(R.id.bt_2);
            bt3 = (Button) itemView.findViewById(R.id.bt_3);
        }

        /**
         * The avatar is only ever set, never cleared; the merge mark is hidden for an order outside
         * a merge order.
         */
        void refresh(final OrderInfo orderInfo) {
            if (orderInfo == null) {
                return;
            }
            // The order number shown is composed from the id and the creation time by
            // General.make_order_id.
            tv_orderid.setText(General.make_order_id(orderInfo.orderid, orderInfo.create_time));
            // The flower count falls back to 0 when the order has no flower list.
            tv_num.setText(String.valueOf(orderInfo.flowers == null ? 0 : orderInfo.flowers.size()));
            tv_status.setText(Order_Status.get_stutas(orderInfo.status));
            tv_create_time.setText(orderInfo.create_time);
            tv_price.setText(String.valueOf(orderInfo.get_real_price()));
            rl_op.setVisibility(View.VISIBLE);

            if (orderInfo.flowers != null && orderInfo.flowers.size() > 0) {
                sv_avatar.setImageURI(General.parseUri(orderInfo.flowers.get(0).avatar));
            }
            if (orderInfo.moid > 0) {
                iv_mergeorder_mark.setVisibility(View.VISIBLE);
            } else {
                iv_mergeorder_mark.setVisibility(View.GONE);
            }

            bt1.setText("查看物流");
            bt2.setText("评价");
            bt3.setText("申请客服");

            bt1.setBackground(getResources().getDrawable(R.drawable.order_status_black_button));
            bt2.setBackground(getResources().getDrawable(R.drawable.order_status_red_button));
            bt2.setTextColor(Color.RED);
            bt3.setBackground(getResources().getDrawable(R.drawable.order_status_black_button));

            // The listeners are set again on each bind and replace those of any order the holder
            // showed before, so every button acts on the order passed in here.
            bt1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    look_express(orderInfo);
                }
            });

            bt2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    evaluate(orderInfo);
                }
            });
            bt3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    online_service(orderInfo);
                }
            });
        }

    }
    /**
     * Reads straight from orderList, so any change to orderList.orders is only seen after
     * notifyDataSetChanged.
     */
    class PayingAdpater extends RecyclerView.Adapter<EvaluateViewHoder> {
        @Override
        public EvaluateViewHoder onCreateViewHolder(ViewGroup parent,
                                                    int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.order_list_item, parent, false);
            EvaluateViewHoder vh = new EvaluateViewHoder(view);
            return vh;
        }


        @Override
        public int getItemCount() {
            // Zero rows until the first page arrives.
            if (orderList == null) {
                return 0;
            }
            if (orderList.orders == null) {
                return 0;
            }
            return orderList.orders.size();
        }
        /**
         * Expects pos to be in range and the order at pos to have a flower list.
         */
        public int get_flower_count(int pos) {
            return orderList.orders.get(pos).flowers.size();
        }

        @Override
        public void onBindViewHolder(final EvaluateViewHoder holder,
                                     final int position) {
            holder.refresh(orderList.orders.get(position));
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int orderid = (int) v.getTag();

                    Bundle bundle = new Bundle();
                    bundle.putInt("orderid", orderid);
                    FlowerApp.startActivity(getActivity(), OrderDetailActivity.class, bundle);
                }
            };


            // The row's tag carries the order id, so the click listener above opens the detail
            // screen for the tapped row by reading the tag rather than holding the OrderInfo.
            holder.itemView.setTag(orderList.orders.get(position).orderid);
            holder.itemView.setOnClickListener(listener);
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

    }
    /**
     * Requests count orders from offset start with the logged-in user's token, and merges the
     * reply in the Retrofit callback. A reply with no body, no order list or a not-OK status is
     * dropped without notice, and so is a network failure.
     */
    void load_data(int start, int count) {
        OrderApi orderApi = FlowerRestClient.create_retrofit()
                .create(OrderApi.class);
        Call<OrderList> call = orderApi.get_order_evaluate_list(
                FlowerApp.getInstance().getPeople().get_token(), start, count);

        call.enqueue(new Callback<OrderList>() {
            @Override
            public void onResponse(Call<OrderList> call, Response<OrderList> response) {
                OrderList list = response.body();
                if (list == null || list.orders == null) {
                    return;
                }
                if (!list.isOk()) {
                    return;
                }
                // First page: the response object is adopted whole and its ids seed mapOrder,
                // which also keeps the server's total for later end-of-list checks.
                if (FragmentEvaluate.this.orderList == null) {
                    mapOrder.clear();
                    FragmentEvaluate.this.orderList = list;
                    for (int i = 0; i < list.orders.size(); i++) {
                        int orderid = list.orders.get(i).orderid;
                        mapOrder.put(orderid, true);
                    }
                } else {
                    // Later pages append only orders with a new id. Example: with ids 1 to 10
                    // loaded and a page that returns ids 9 to 18, ids 9 and 10 are skipped and ids
                    // 11 to 18 are appended.
                    for (int i = 0; i < list.orders.size(); i++) {
                        int orderid = list.orders.get(i).orderid;
                        if (!mapOrder.containsKey(orderid)) {
                            FragmentEvaluate.this.orderList.orders.add(list.orders.get(i));
                            mapOrder.put(orderid, true);
                        }
                    }
                }
                // start grows by the full page size, duplicates included, so it follows the server
                // offset rather than the number of rows shown; in the example above start goes
                // from 10 to 20 while 18 rows are shown.
                if (FragmentEvaluate.this.orderList.orders != null) {
                    FragmentEvaluate.this.orderList.start += list.orders.size();
                }
                recyclerView.getAdapter().notifyDataSetChanged();

            }

            @Override
            public void onFailure(Call<OrderList> call, Throwable t) {
            }
        });
    }
    /**
     * With no tracking number a toast is shown. Exactly one number opens the single-query screen
     * with that number, and two or more pass the whole list to the list screen. express_type is
     * sent in both cases.
     */
    void look_express(OrderInfo info) {
        if (info.express_no == null || info.express_no.size() == 0) {
            Toast.makeText(getActivity(), "没有物流信息", Toast.LENGTH_SHORT).show();
            return;
        }
        if (info.express_no.size() == 1) {
            Bundle bundle = new Bundle();
            bundle.putInt("express_type", info.express_type);
            bundle.putString("express_no", info.express_no.get(0));
            FlowerApp.startActivity(getActivity(), ExpressQueryActivity.class, bundle);
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("express_type", info.express_type);
            bundle.putStringArrayList("express_no", info.express_no);
            FlowerApp.startActivity(getActivity(), ExpressListActivity.class, bundle);
        }
    }

    /**
     * Opens a peer chat with the agent uid returned by the server and passes the current user's
     * name, avatar and uid; both uids are put as long extras.
     */
    public void send_online(int customer, OrderInfo info) {
        Intent intent = new Intent(getActivity(), PeerMessageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("peer_uid", (long) customer);
        intent.putExtra("peer_name", "青禾客服");
        intent.putExtra("peer_avatar", "");
        intent.putExtra("my_name", FlowerApp.getInstance().getPeople().get_name());
        intent.putExtra("my_avatar", FlowerApp.getInstance().getPeople().get_avatar());
        intent.putExtra("current_uid", (long)FlowerApp.getInstance().getPeople().get_uid());
        startActivity(intent);
    }
    /**
     * Does nothing when IMService has no instance. Otherwise it asks the server for an online
     * agent: a not-OK reply or a servicer of 0 shows the server's description as a toast, and a
     * network failure shows a toast through the application context, which does not depend on the
     * fragment still being attached.
     */
    void online_service(final OrderInfo info) {
        IMService ims = IMService.getInstance();
        if (ims == null)
            return;

        RongApi rongApi = FlowerRestClient.create_retrofit()
                .create(RongApi.class);
        Call<CustomService> call = rongApi.get_online_servicer(
                FlowerApp.getInstance().getPeople().get_token());

        call.enqueue(new Callback<CustomService>() {
            @Override
            public void onResponse(Call<CustomService> call, Response<CustomService> response) {
                CustomService service = response.body();
                // getActivity() is null once the fragment is detached, so a late reply is ignored
                // instead of being used for a toast or an Intent.
                if (service == null || getActivity() == null) {
                    return;
                }
                if (!service.isOk() || service.servicer == 0) {
                    Toast.makeText(getActivity(), service.getDesc(), Toast.LENGTH_SHORT).show();
                    return;
                }
                send_online(service.servicer, info);
            }

            @Override
            public void onFailure(Call<CustomService> call, Throwable t) {
                Toast.makeText(FlowerApp.getInstance(), "网络错误", Toast.LENGTH_SHORT).show();
            }
        });

    }

    void evaluate(int orderid) {
    }
    /**
     * Starts the evaluation screen for a result with request code 1 and passes the order id.
     */
    void evaluate(OrderInfo orderInfo) {
        Bundle bundle = new Bundle();
        bundle.putInt("orderid", orderInfo.orderid);
        FlowerApp.startActivityResult(getActivity(), EvaluateActivity.class, bundle, 1);
    }

    /**
     * Runs on a new thread only to post a two-second delayed task to mHandler, and that task
     * closes either the refresh indicator or the load-more indicator depending on isRefresh.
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
                        recyclerView.refreshComplate();
                    } else {
                        recyclerView.loadMoreComplate();
                    }

                }

            }, 2000);
        }
    }
    /**
     * Bound to the looper of the thread that constructs the fragment, normally the main thread, so
     * the delayed tasks from MyRunnable touch the views on that thread.
     */
    private Handler mHandler = new Handler();
}
