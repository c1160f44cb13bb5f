/*
 * Shows one account menu page picked by the int extra "menu". Values 1 and 2 set a title and show
 * an info text. Value 4 adds a FragmentPurchaseList and fills it from one purchase-list request.
 * Value 6 shows a RecyclerView of finished orders: request_done fetches pages one after another
 * and appends them to the shared orders field, which OrderAdapter reads for its count and rows.
 * The back arrow and the back key both go through back().
 */
package flower.flower;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.FlowerApp;

import bean.OrderInfo;
import bean.OrderList;
import bean.PurchaseList;

import fragment.FragmentPurchaseList;

import http.FlowerRestClient;

import httpapi.OrderApi;
import httpapi.PeopleApi;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.General;

/*
* 订花菜单页: menu 1 ABC等级, 2 用户, 4 人工采购, 6 结算单
* */
public class MenuActivity extends Activity {
    TextView title;
    RecyclerView recyclerView;
    /**
     * Grows only by appending pages in request_done. The adapter reads it directly, so it is
     * changed in the Retrofit callback on the main thread, just before notifyDataSetChanged.
     */
    ArrayList<OrderInfo> orders = new ArrayList<OrderInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_menu);
        ImageView back = (ImageView) findViewById(R.id.iv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        title = (TextView) findViewById(R.id.tv_title);
        TextView info = (TextView) findViewById(R.id.tv_info);
        // Any number without a case here, such as 3 or 5, leaves the title and content as the
        // layout defines them.
        switch (getIntent().getExtras().getInt("menu")) {
            case 1:
                title.setText(R.string.account_menu_abc);
                info.setText(R.string.account_menu_abc_info);
                info.setVisibility(View.VISIBLE);
                break;
            case 2:
                title.setText(R.string.account_menu_user);
                info.setText(R.string.account_menu_user_info);
                info.setVisibility(View.VISIBLE);
                break;
            case 4:
                title.setText(R.string.account_menu_purchase);
                FragmentPurchaseList fragment = new FragmentPurchaseList();
                // The fragment is added before its data is requested. The response later calls
                // refresh on this same instance.
                getFragmentManager().beginTransaction().add(R.id.fl_content, fragment).commit();
                request_purchase(fragment);
                break;
            case 6:
                title.setText(R.string.account_menu_settle);
                recyclerView = (RecyclerView) findViewById(R.id.recycler);
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.setLayoutManager(new LinearLayoutManager(getBaseContext()));
                // The adapter is set before the first request so each arriving page can notify it.
                // It starts over an empty orders list.
                recyclerView.setAdapter(new OrderAdapter());
                request_done(0);
                break;
        }
    }

    void request_purchase(final FragmentPurchaseList fragment) {
        PeopleApi peopleApi = FlowerRestClient.create_retrofit().create(PeopleApi.class);
        peopleApi.get_purchase_list(FlowerApp.getInstance().getPeople().get_token()).enqueue(new Callback<PurchaseList>() {
            @Override
            public void onResponse(Call<PurchaseList> call, Response<PurchaseList> response) {
                PurchaseList list = response.body();
                // A missing body falls back to a fixed data-error text, and a not-ok body shows
                // the server's own description. Either way the fragment is left unrefreshed.
                if (list == null || !list.isOk()) {
                    Toast.makeText(getBaseContext(), list != null ? list.getDesc() : "数据错误", Toast.LENGTH_SHORT).show();
                    return;
                }
                fragment.refresh(list);
            }

            @Override
            public void onFailure(Call<PurchaseList> call, Throwable t) {
                Toast.makeText(getBaseContext(), "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Loads the finished orders 10 at a time until total is reached. */
    void request_done(int start) {
        OrderApi orderApi = FlowerRestClient.create_retrofit().create(OrderApi.class);
        orderApi.get_order_done_list(FlowerApp.getInstance().getPeople().get_token(), start, 10).enqueue(new Callback<OrderList>() {
            @Override
            public void onResponse(Call<OrderList> call, Response<OrderList> response) {
                OrderList list = response.body();
                // A null order list counts as a failure. It stops the page chain, and orders
                // already appended stay shown.
                if (list == null || !list.isOk() || list.orders == null) {
                    Toast.makeText(getBaseContext(), "没有结算单", Toast.LENGTH_SHORT).show();
                    return;
                }
                orders.addAll(list.orders);
                recyclerView.getAdapter().notifyDataSetChanged();
                // Example: start 0 with 10 orders and total 25 gives next 10, so page two is
                // fetched. Page three starts at 20 and returns 5, so next is 25, which is not
                // below 25, and the chain ends. An empty page also ends it, so a total larger than
                // the real row count cannot loop forever.
                int next = list.start + list.orders.size();
                if (!list.orders.isEmpty() && next < list.total)
                    request_done(next);
            }

            @Override
            public void onFailure(Call<OrderList> call, Throwable t) {
                Toast.makeText(getBaseContext(), "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
    }

    class OrderHolder extends RecyclerView.ViewHolder {
        TextView tv_orderid, tv_create_time, tv_price;

        OrderHolder(View itemView) {
            super(itemView);
            tv_orderid = (TextView) itemView.findViewById(R.id.tv_orderid);
            tv_create_time = (TextView) itemView.findViewById(R.id.tv_create_time);
            tv_price = (TextView) itemView.findViewById(R.id.tv_price);
            // The shared item layout's operation area rl_op is hidden, so these rows show only id,
            // time and price.
            itemView.findViewById(R.id.rl_op).setVisibility(View.GONE);
        }
    }

    class OrderAdapter extends RecyclerView.Adapter<OrderHolder> {
        @Override
        public OrderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new OrderHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.order_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(OrderHolder holder, int position) {
            // order is captured per bind, so a recycled holder's click opens the order currently
            // bound to it.
            final OrderInfo order = orders.get(position);
            // The displayed number is built by General.make_order_id from both the id and the
            // creation time.
            holder.tv_orderid.setText(General.make_order_id(order.orderid, order.create_time));
            holder.tv_create_time.setText(order.create_time);
            holder.tv_price.setText("￥" + order.get_real_price());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("orderid", order.orderid);
                    FlowerApp.startActivity(MenuActivity.this, OrderDetailActivity.class, bundle);
                }
            });
        }

        @Override
        public int getItemCount() {
            return orders.size();
        }
    }

    void back() {
        FlowerApp.finishActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // back() runs on the key-down of the back key, and the event is still passed to super
        // afterwards.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            back();
        }
        return super.onKeyDown(keyCode, event);
    }
}
