/*
 * Lists the user's coupons, loaded page by page, with a count from a separate request. Opened with
 * a "money" extra, it works as a picker: tapping a coupon whose minimum spend is met returns its
 * id and amount with result code 1. Without the extra, items do nothing when tapped.
 */
package flower.flower;

import android.app.Activity;
import android.content.Intent;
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

import bean.CouponCount;
import bean.CouponList;

import http.FlowerRestClient;

import httpapi.PeopleApi;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/*
* 优惠券列表; SettleActivity 带 money(分) 打开时点选可用的券返回
* */
public class CouponActivity extends Activity {
    RecyclerView recyclerView;
    TextView tv_count;
    /**
     * Grows as each page arrives; the adapter reads it directly.
     */
    ArrayList<CouponList.CouponInfo> coupons = new ArrayList<CouponList.CouponInfo>();
    /** Goods total in fen when picking for an order, -1 when only browsing. */
    int money = -1;
    /**
     * Stays null outside picking mode, so bound items get a null click listener.
     */
    View.OnClickListener select_listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_coupon);
        Bundle bundle = getIntent().getExtras();
        // money changes only when the extra is present, so the -1 default marks browsing.
        if (bundle != null && bundle.containsKey("money"))
            money = bundle.getInt("money");

        ImageView back = (ImageView) findViewById(R.id.iv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        tv_count = (TextView) findViewById(R.id.tv_count);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getBaseContext()));
        recyclerView.setAdapter(new CouponAdapter());

        if (money >= 0) {
            select_listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag holds the adapter position set in onBindViewHolder.
                    CouponList.CouponInfo coupon = coupons.get((Integer) v.getTag());
                    // money_limit is compared in the same unit as money. For example, a limit of
                    // 10000 with money 8000 shows a toast and returns nothing.
                    if (coupon.money_limit > money) {
                        Toast.makeText(getBaseContext(), "未达到使用条件", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent intent = new Intent();
                    intent.putExtra("couponid", coupon.coupon_id);
                    intent.putExtra("money", coupon.money);
                    // The result carries couponid and money with result code 1, then the screen
                    // closes.
                    setResult(1, intent);
                    back();
                }
            };
        }
        request_count();
        request_data(0);
    }

    void request_count() {
        PeopleApi peopleApi = FlowerRestClient.create_retrofit().create(PeopleApi.class);
        // The count label is updated only for an OK reply; failures leave it as it is.
        peopleApi.get_coupon_count(FlowerApp.getInstance().getPeople().get_token()).enqueue(new Callback<CouponCount>() {
            @Override
            public void onResponse(Call<CouponCount> call, Response<CouponCount> response) {
                CouponCount count = response.body();
                if (count != null && count.isOk())
                    tv_count.setText("共" + count.count + "张");
            }

            @Override
            public void onFailure(Call<CouponCount> call, Throwable t) {

            }
        });
    }

    /** Loads 10 at a time from start until total is reached. */
    void request_data(int start) {
        PeopleApi peopleApi = FlowerRestClient.create_retrofit().create(PeopleApi.class);
        peopleApi.get_coupon_list(FlowerApp.getInstance().getPeople().get_token(), start, 10).enqueue(new Callback<CouponList>() {
            @Override
            public void onResponse(Call<CouponList> call, Response<CouponList> response) {
                CouponList list = response.body();
                // Any bad reply, including one for a later page, shows "no coupons" and stops
                // paging.
                if (list == null || !list.isOk() || list.coupons == null) {
                    Toast.makeText(getBaseContext(), "没有优惠券", Toast.LENGTH_SHORT).show();
                    return;
                }
                coupons.addAll(list.coupons);
                recyclerView.getAdapter().notifyDataSetChanged();
                // The next start is the returned start plus the page size. For example, with a
                // total of 25, pages start at 0, 10 and 20, and 20+5 = 25 ends the chain. An empty
                // page also ends it, so a short server total cannot loop.
                int next = list.start + list.coupons.size();
                if (!list.coupons.isEmpty() && next < list.total)
                    request_data(next);
            }

            @Override
            public void onFailure(Call<CouponList> call, Throwable t) {
                Toast.makeText(getBaseContext(), "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
    }

    class CouponHolder extends RecyclerView.ViewHolder {
        TextView tv_money, tv_limit, tv_time, tv_source;

        CouponHolder(View itemView) {
            super(itemView);
            tv_money = (TextView) itemView.findViewById(R.id.tv_money);
            tv_limit = (TextView) itemView.findViewById(R.id.tv_limit);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time);
            tv_source = (TextView) itemView.findViewById(R.id.tv_source);
        }
    }

    class CouponAdapter extends RecyclerView.Adapter<CouponHolder> {
        @Override
        public CouponHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CouponHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.coupon_item, parent, false));
        }

        @Override
        public void onBindViewHolder(CouponHolder holder, int position) {
            CouponList.CouponInfo coupon = coupons.get(position);
            holder.tv_money.setText("￥" + coupon.get_money());
            holder.tv_limit.setText("满" + coupon.get_money_limit() + "元可用");
            holder.tv_time.setText("有效期：" + coupon.get_time_limit());
            holder.tv_source.setText(coupon.source);
            // The position is stored on the view for select_listener to look up.
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(select_listener);
        }

        @Override
        public int getItemCount() {
            return coupons.size();
        }
    }

    void back() {
        FlowerApp.finishActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            back();
        }
        return super.onKeyDown(keyCode, event);
    }
}
