/*
 * Shows the signed-in user's merge orders in a pull-to-refresh list, paged in from the order API
 * ten at a time. load_data sends a request with the user's token. On success it either adopts the
 * response as orderList or appends its unseen orders, using mapMergeOrder to skip repeated moids,
 * and then advances orderList.start. The adapter reads orderList directly, and each row's select
 * and copy controls carry the moid as their tag for two shared click listeners. MyRunnable and
 * mHandler close the pull and load-more indicators two seconds after the gesture, whenever the
 * response arrives.
 */
package fragment;

import adapter.BaseViewHolder;

import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.FlowerApp;

import bean.MergeOrder;
import bean.MergeOrderList;
import bean.MergerOrder_Status;

import custview.rfview.AnimRFRecyclerView;
import custview.rfview.manager.AnimRFLinearLayoutManager;

import flower.flower.AddressListActivity;
import flower.flower.MergeOrderListActivity;
import flower.flower.R;

import http.FlowerRestClient;

import httpapi.OrderApi;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentMyMergeOrder extends Fragment{

    AnimRFRecyclerView recyclerView;
    MergeOrderApdater adpater;

    /**
     * Accumulated result of all loaded pages, null until the first successful response. Its start
     * field is the offset for the next page.
     */
    MergeOrderList orderList;

    /**
     * Set of moids already in orderList. Only presence of a key is checked, and the stored value
     * is always true.
     */
    HashMap<Integer, Boolean> mapMergeOrder = new HashMap<Integer, Boolean>();

    /**
     * Both listeners are shared by every row and read the clicked order's moid from the view tag
     * set in onBindViewHolder.
     */
    View.OnClickListener selectListener;
    View.OnClickListener copyListener;
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // The list is built in code and returned as the whole fragment view, so the inflater and
        // container are not used.
        recyclerView = new AnimRFRecyclerView(this.getActivity());
        recyclerView.setHasFixedSize(true);

        AnimRFLinearLayoutManager mLayoutManager = new AnimRFLinearLayoutManager(this.getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setColor(Color.RED, Color.BLUE);
        recyclerView.setHeaderImageDurationMillis(300);
        recyclerView.setHeaderImageMinAlpha(0.6f);
        adpater = new MergeOrderApdater();
        recyclerView.setAdapter(adpater);

        // The first page is requested before the click listeners exist. No row can bind before
        // they are set, because the response is delivered asynchronously and getItemCount stays 0
        // until it sets orderList.
        load_data(0, 10);

        recyclerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener() {
            @Override
            public void onRefresh() {
                // Refresh requests nothing here; it only closes the header two seconds later.
                new Thread(new MyRunnable(true)).start();
            }

            @Override
            public void onLoadMore() {

                // Example: after two full pages start is 20. With total 35 the request is (20,
                // 10); with total 20 nothing is sent. A null orderList means no page has arrived
                // yet, so page one is retried.
                if(orderList != null){
                    if(orderList.start < orderList.total){
                        load_data(orderList.start, 10);
                    }
                }
                else{
                    load_data(0, 10);
                }
                // The footer closes after two seconds whether or not a request was sent or
                // answered.
                new Thread(new MyRunnable(false)).start();
            }

        });

        // 初始化选择按钮
        selectListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int moid = (int)v.getTag();
                select_address(moid);
            }
        };

        // 初始化复制按钮
        copyListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int moid = (int)v.getTag();
                copy(String.valueOf(moid));
            }
        };

        return recyclerView;
    }

    /**
     * Requests count orders from offset start and merges them on the callback. Failures and bodies
     * that are null or not ok leave orderList untouched.
     */
    void load_data(int start, int count){

        FlowerRestClient.create_retrofit()
                .create(OrderApi.class)
                .get_my_mergeorder_list(FlowerApp.getInstance().getPeople().get_token(),  start, count)
                .enqueue(new Callback<MergeOrderList>() {
                    @Override
                    public void onResponse(Call<MergeOrderList> call, Response<MergeOrderList> response) {

                        MergeOrderList orders = response.body();
                        if(orders == null || !orders.isOk()){
                            return;
                        }

                        // Later pages append only orders with an unseen moid. Example: start 10,
                        // ten orders returned, two already shown, so eight rows are added.
                        if(orderList != null) {
                            for (int i = 0; i < orders.merge_orders.size(); i++) {
                                int moid = orders.merge_orders.get(i).moid;

                                if(mapMergeOrder.get(moid) == null) {
                                    mapMergeOrder.put(moid, true);
                                    orderList.merge_orders.add(orders.merge_orders.get(i));
                                }
                            }
                        }
                        else{
                            // First page: the response itself becomes the list, and the seen set
                            // is rebuilt from its moids.
                            mapMergeOrder.clear();
                            orderList = orders;
                            for (int i = 0; i < orders.merge_orders.size(); i++) {
                                int moid = orders.merge_orders.get(i).moid;
                                mapMergeOrder.put(moid, true);
                            }
                        }

                        // start advances by the number of orders returned, not the number
                        // appended. In the example above it goes from 10 to 20 although only eight
                        // rows were added. On the first page the server's own start value is the
                        // base.
                        orderList.total = orders.total;
                        orderList.start = orderList.start+orders.merge_orders.size();
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(Call<MergeOrderList> call, Throwable t) {

                    }
                });
    }

    /**
     * Runs on a new thread but only posts to mHandler, so the completion call runs two seconds
     * later on the handler's looper.
     */
    class MyRunnable implements Runnable{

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
                    }
                    else{
                        recyclerView.loadMoreComplate();
                    }
                }
            }, 2000);
        }
    }

    /**
     * Created along with the fragment and bound to that thread's looper. This is what lets
     * MyRunnable reach the view from its worker thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Opens the address list in merge selection mode for a result with REQUEST_ADDRESS. The moid
     * travels in the static select_moid field; the bundle carries only the mode.
     */
    void select_address(int moid){
        MergeOrderListActivity.select_moid = moid;
        Bundle bundle = new Bundle();
        bundle.putString("select", "merge");
        FlowerApp.startActivityResult(getActivity(), AddressListActivity.class, bundle, MergeOrderListActivity.REQUEST_ADDRESS);
    }

    /**
     * Puts the moid on the system clipboard as plain text with the label st.
     */
    void copy(String str){
        ClipboardManager clipBoard= (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("st",str);
        clipBoard.setPrimaryClip(clip);
    }

    class MergeOrderApdater extends RecyclerView.Adapter<ViewHolder>{
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.merge_order_item, parent, false);
            ViewHolder vh = new ViewHolder(v);

            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Rows map by position onto orderList.merge_orders. A null entry leaves the holder as
            // it was last bound.
            MergeOrder mergeOrder = orderList.merge_orders.get(position);
            if(mergeOrder == null){
                return;
            }

            holder.refresh(mergeOrder);
            holder.select.setTag(mergeOrder.moid);
            holder.copy.setTag(mergeOrder.moid);
            holder.select.setOnClickListener(selectListener);
            holder.copy.setOnClickListener(copyListener);
        }

        @Override
        public int getItemCount() {

            // Zero while nothing has loaded or the response had no order list.
            if(orderList == null){
                return 0;
            }
            else if(orderList.merge_orders == null){
                return 0;
            }
            return orderList.merge_orders.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Each position is its own view type, so a holder is only recycled for the same
            // position. onCreateViewHolder ignores the type and always inflates merge_order_item.
            return position;
        }
    }

    class ViewHolder extends BaseViewHolder{

        TextView name;
        TextView phone;
        TextView address;
        TextView moid;
        TextView status;
        TextView create_time;
        TextView orders;
        ImageView select;
        TextView copy;


        public ViewHolder(View itemView) {
            super(itemView);

            name = (TextView)itemView.findViewById(R.id.tv_title);
            phone = (TextView)itemView.findViewById(R.id.et_account);
            address = (TextView)itemView.findViewById(R.id.tv_address);
            moid = (TextView)itemView.findViewById(R.id.tv_moid);
            status = (TextView)itemView.findViewById(R.id.tv_status);
            // create_time is shown in the view with id tv_zhanwei.
            create_time = (TextView)itemView.findViewById(R.id.tv_zhanwei);
            orders = (TextView)itemView.findViewById(R.id.tv_orders);
            select = (ImageView)itemView.findViewById(R.id.iv_select);
            copy = (TextView)itemView.findViewById(R.id.tv_copy);
        }

        void refresh(MergeOrder order){

            name.setText(order.name);
            phone.setText(order.phone);
            address.setText(order.address);
            moid.setText(String.valueOf(order.moid));
            create_time.setText(order.create_time);
            // status is a code that MergerOrder_Status turns into display text.
            status.setText(MergerOrder_Status.get_stutas(order.status));

            // num is shown after a fixed label.
            orders.setText("拼单数: " + order.num);
        }
    }
}
