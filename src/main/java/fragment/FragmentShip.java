/*
 * Lists the user's orders from the ship-list endpoint in a pull-to-refresh list, loaded ten at a
 * time, where each row offers cancel and customer-service buttons. load_data merges pages into
 * orderList and uses mapOrder to skip order ids already shown, while start counts how far the
 * server list has been read. cancel_order checks the order status before calling the server; on
 * success it removes the row and raises FragmentMe.change_state. online_service asks the server
 * for a servicer id, and send_online then opens a chat screen with that id.
 */
package fragment;

import adapter.BaseViewHolder;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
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

import com.torvinor.bauhinia.PeerMessageActivity;
import com.torvinor.im.IMService;
import com.facebook.drawee.view.SimpleDraweeView;

import custview.rfview.AnimRFRecyclerView;
import custview.rfview.manager.AnimRFLinearLayoutManager;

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

public class FragmentShip extends Fragment {
    AnimRFRecyclerView recyclerView;
    ShipAdpater adpater;
    /**
     * Null until the first page arrives. Its start field is the offset of the next page: load_data
     * raises it, and removals lower it by one.
     */
    OrderList orderList;
    /**
     * Order ids ever added to the list. It is cleared only when a response arrives while orderList
     * is still null.
     */
    HashMap<Integer, Boolean> mapOrder = new HashMap<>();
    private Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Removes only the first order with this id, and redraws only if one was found. The id stays
     * in mapOrder, so later pages will not bring it back, and start drops by one, as the server's
     * list has shrunk.
     */
    public void remove_order(int oid) {
        if (orderList == null) {
            return;
        }
        if (orderList.orders == null) {
            return;
        }

        // idx serves only as a found flag for the redraw below.
        int idx = -1;
        for (int i = 0; i < orderList.orders.size(); ++i) {
            if (orderList.orders.get(i).orderid == oid) {
                orderList.orders.remove(i);
                orderList.start--;
                idx = i;
                break;
            }
        }
        if (idx != -1 && adpater != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = new AnimRFRecyclerView(getActivity());
        recyclerView.setHasFixedSize(true);
        AnimRFLinearLayoutManager linearLayoutManager = new AnimRFLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setColor(Color.RED, Color.BLUE);
        recyclerView.setHeaderImageDurationMillis(300);
        recyclerView.setHeaderImageMinAlpha(0.6f);

        adpater = new ShipAdpater();
        recyclerView.setAdapter(adpater);

        recyclerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener() {
            @Override
            public void onRefresh() {
                new Thread(new MyRunnable(true)).start();
            }

            @Override
            public void onLoadMore() {
                // Same paging rule as the reply list: offset 0 before any page, and no request
                // once start reaches total.
                int start = 0;
                if (orderList != null) {
                    start = orderList.start;
                    if (start >= orderList.total) {
                        recyclerView.loadMoreComplate();
                        return;
                    }
                }

                load_data(start, 10);
                new Thread(new MyRunnable(false)).start();
            }
        });

        load_data(0, 10);

        return recyclerView;
    }

    /**
     * A null body, a not-ok status or a null order list drops the response. Otherwise the orders
     * are merged and the rows are redrawn.
     */
    void load_data(int start, int limit) {
        OrderApi api = FlowerRestClient.create_retrofit().create(OrderApi.class);
        String token = FlowerApp.getInstance().getPeople().get_token();
        Call<OrderList> call = api.get_order_ship_list(token, start, limit);
        call.enqueue(new Callback<OrderList>() {
            @Override
            public void onResponse(Call<OrderList> call, Response<OrderList> response) {
                OrderList newList   = response.body();
                if (newList == null || !newList.isOk() || newList.orders == null) {

                    return;
                }

                if (orderList == null) {
                    mapOrder.clear();
                    orderList = newList;
                    for (int i = 0; i < newList.orders.size(); ++i) {
                        int oid = newList.orders.get(i).orderid;
                        mapOrder.put(oid, true);
                    }
                } else {
                    for (int i = 0; i < newList.orders.size(); ++i) {
                        int oid = newList.orders.get(i).orderid;
                        // Orders whose id is already in mapOrder are skipped, including ones
                        // removed by cancel or remove_order.
                        if (!mapOrder.containsKey(oid)) {
                            orderList.orders.add(newList.orders.get(i));
                            mapOrder.put(oid, true);
                        }
                    }
                }

                if (orderList.orders != null) {
                    // On the first page orderList is newList itself, so start becomes the
                    // response's own start plus its order count. Later pages add their full count,
                    // skipped duplicates included. For example, start 10 and a page of 10 with 3
                    // already present appends 7 and gives start 20.
                    orderList.start += newList.orders.size();
                }

                recyclerView.getAdapter().notifyDataSetChanged();


            }

            @Override
            public void onFailure(Call<OrderList> call, Throwable t) {

            }
        });

    }


    /**
     * Asks for confirmation before cancel_order. The negative button has no listener, so it only
     * dismisses the dialog.
     */
    void  show_cancel_dialog(final OrderInfo orderInfo) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle("订单");
        dialog.setMessage("确定取消此订单吗?");

        dialog.setNegativeButton("取消", null);
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancel_order(orderInfo);
            }
        });
        dialog.show();
    }


    /**
     * Shown only after a successful cancel of a status-2 order.
     */
    void cancel_success_tip() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setView(R.layout.cancel_success_tip_dialog);
        dialog.setTitle("订单取消");
        dialog.setPositiveButton("确定", null);
        dialog.show();
    }


    void cancel_order(final OrderInfo orderInfo) {
        if (orderInfo == null) {
            return;
        }

        // Status 1, and status 2 outside a merge order, reach the request; others are refused.
        if (orderInfo.status == 6) {
            Toast.makeText(getActivity(), "此订单不能取消", Toast.LENGTH_SHORT).show();
            return;
        }

        if (orderInfo.status != 1 && orderInfo.status != 2) {
            Toast.makeText(getActivity(), "此订单不能取消", Toast.LENGTH_SHORT).show();
            return;
        }

        // moid > 0 marks a merge order; refresh uses the same test to show the merge mark.
        if (orderInfo.status == 2 && orderInfo.moid > 0) {
            Toast.makeText(getActivity(), "拼单订单不能取消", Toast.LENGTH_SHORT).show();
            return;
        }

        OrderApi api = FlowerRestClient.create_retrofit().create(OrderApi.class);
        String token = FlowerApp.getInstance().getPeople().get_token();
        Call<Base> call  = api.cancel(token, orderInfo.orderid);
        call.enqueue(new Callback<Base>() {
            @Override
            public void onResponse(Call<Base> call, Response<Base> response) {
                Base base = response.body();
                if (base == null) {
                    // Toasts here use the application context, so they still show if the fragment
                    // has lost its activity.
                    Toast.makeText(FlowerApp.getInstance(), "数据错误", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (base.isOk()) {

                    // isAdded guards the dialog, which needs getActivity to build it.
                    if (orderInfo.status == 2 && isAdded()) {
                        cancel_success_tip();
                    }


                    // Raises a static flag on FragmentMe; it is set for every successful cancel,
                    // whatever the order's status.
                    FragmentMe.change_state = true;


                    // The id stays in mapOrder, so a later page will not re-add the cancelled
                    // order.
                    if (orderList != null && orderList.orders != null)  {
                        // Removes the first row with this id and lowers start by one, because the
                        // server's list has shrunk.
                        for (int i = 0; i < orderList.orders.size(); ++i) {
                            if (orderList.orders.get(i).orderid == orderInfo.orderid) {
                                orderList.orders.remove(i);
                                orderList.start--;
                                recyclerView.getAdapter().notifyDataSetChanged();
                                break;
                            }
                        }
                    }


                } else {
                    // A not-ok reply shows the server's own description.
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
     * Opens a chat with the given user id, widened to long for the extras. The peer name is fixed
     * text and the peer avatar empty, while the caller's name, avatar and uid come from the
     * signed-in person. NEW_TASK lets the activity start as a new task.
     */
    public void send_online(int uid, OrderInfo orderInfo) {
        Intent intent = new Intent(getActivity(), PeerMessageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("peer_uid", (long)uid);
        intent.putExtra("peer_name", "示例商城客服");
        intent.putExtra("peer_avatar", "");

        intent.putExtra("my_name", FlowerApp.getInstance().getPeople().get_name());
        intent.putExtra("my_avatar", FlowerApp.getInstance().getPeople().get_avatar());
        intent.putExtra("current_uid", (long)FlowerApp.getInstance().getPeople().get_uid());
        startActivity(intent);
    }
    void  online_service(final OrderInfo orderInfo) {
        // Returns silently when IMService has no instance.
        if (IMService.getInstance() == null) {
            return;
        }

        RongApi api = FlowerRestClient.create_retrofit().create(RongApi.class);
        String token = FlowerApp.getInstance().getPeople().get_token();
        Call<CustomService> call = api.get_online_servicer(token);
        call.enqueue(new Callback<CustomService>() {
            @Override
            public void onResponse(Call<CustomService> call, Response<CustomService> response) {
                CustomService service = response.body();
                // A detached fragment has no activity, and send_online and the toast below both
                // need one.
                if (service == null || getActivity() == null) {
                    return;
                }

                // A servicer of 0 counts as no servicer available, so the server's description is
                // shown instead.
                if (service.isOk() && service.servicer != 0) {
                    send_online(service.servicer, orderInfo);
                } else {
                    Toast.makeText(getActivity(), service.getDesc(), Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(Call<CustomService> call, Throwable t) {
                Toast.makeText(FlowerApp.getInstance(), "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Ends the refresh / load-more animation after a fixed delay.
    class MyRunnable implements Runnable {

        boolean isRefresh;
        public MyRunnable(boolean isRefresh) {
            super();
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

    class ShipAdpater extends RecyclerView.Adapter<ShipViewHoder> {

        @Override
        public ShipViewHoder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_list_item, parent, false);
            return new ShipViewHoder(itemView);
        }

        @Override
        public int getItemCount() {
            if (orderList == null) {
                return 0;
            }
            if (orderList.orders == null) {
                return  0;
            }
            return orderList.orders.size();

        }

        /**
         * Expects a loaded list and a non-null flowers list at this position.
         */
        public int get_flower_count(int position) {
            return orderList.orders.get(position).flowers.size();
        }

        @Override
        public void onBindViewHolder(ShipViewHoder holder, int position) {
            holder.refresh(orderList.orders.get(position));
            // Stores the order id as a boxed Integer; the row's click handler unboxes it to open
            // the detail screen.
            holder.itemView.setTag(orderList.orders.get(position).orderid);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int orderid = (Integer)(v.getTag());
                    Bundle bundle = new Bundle();
                    bundle.putInt("orderid", orderid);
                    FlowerApp.startActivity(getActivity(), OrderDetailActivity.class, bundle);



                }
            });
        }

        @Override
        public int getItemViewType(int position) {
            // Gives each position its own view type, so RecyclerView reuses a holder only for the
            // same position.
            return position;
        }
    }

    class ShipViewHoder extends BaseViewHolder {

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

        public ShipViewHoder(View itemView) {
            super(itemView);
            sv_avatar = (SimpleDraweeView)itemView.findViewById(R.id.iv_avatar);
            tv_price = (TextView)itemView.findViewById(R.id.tv_price);
            tv_orderid = (TextView)itemView.findViewById(R.id.tv_orderid);

            tv_status = (TextView)itemView.findViewById(R.id.tv_status);
            tv_num = (TextView)itemView.findViewById(R.id.tv_coupon);


            tv_create_time = (TextView)itemView.findViewById(R.id.tv_create_time);
            iv_mergeorder_mark = (ImageView)itemView.findViewById(R.id.iv_mergeorder_mark);

            bt1 = (Button)itemView.findViewById(R.id.bt_1);
            bt2 = (Button)itemView.findViewById(R.id.bt_2);
            bt3 = (Button)itemView.findViewById(R.id.bt_3);

        }

        /**
         * A null order returns early and leaves the holder unchanged.
         */
        void refresh(final OrderInfo orderInfo) {
            if (orderInfo == null) {
                return;
            }


            tv_orderid.setText(General.make_order_id(orderInfo.orderid, orderInfo.create_time));
            // A null flower list counts as zero items.
            tv_num.setText(String.valueOf(orderInfo.flowers == null ? 0 : orderInfo.flowers.size()));
            tv_status.setText(Order_Status.get_stutas(orderInfo.status));

            tv_create_time.setText(orderInfo.create_time);

            tv_price.setText(String.valueOf(orderInfo.get_pre_price()));
            // The image is set only when at least one flower exists; it uses the first flower's
            // avatar.
            if (orderInfo.flowers != null && orderInfo.flowers.size() > 0) {
                sv_avatar.setImageURI(General.parseUri(orderInfo.flowers.get(0).avatar));
            }


            if (orderInfo.moid > 0) {
                iv_mergeorder_mark.setVisibility(View.VISIBLE);
            } else {
                iv_mergeorder_mark.setVisibility(View.GONE);
            }
            // Every row hides the first button, so the second always means cancel and the third
            // customer service.
            bt1.setVisibility(View.GONE);
            bt2.setText("取消订单");
            bt3.setText("申请客服");



            // getResources here is the enclosing fragment's, reached through the inner class.
            bt2.setBackground(getResources().getDrawable(R.drawable.order_status_black_button));
            bt3.setBackground(getResources().getDrawable(R.drawable.order_status_black_button));

            // Listeners are set again on each bind so they capture this row's OrderInfo rather
            // than a recycled one.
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
        }


    }




}
