/*
 * Shows a paged list of users in the signed-in person's city, with each user listed once, and
 * opens a user's home page when tapped. onCreateView inflates the layout, and initView wires the
 * AnimRFRecyclerView to a CityUserAdpater and a load-more listener, then requests the first ten
 * users. load_data asks PeopleApi for a slice of users. It keeps the first successful response as
 * peopleList and appends later users whose uid is not yet in mapPeople. It then advances
 * peopleList.start and notifies the adapter. The load-more and refresh indicators are not tied to
 * the response; MyRunnable closes them two seconds after it starts.
 */
package fragment;

import adapter.BaseViewHolder;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.FlowerApp;

import bean.CityPeopleList;
import bean.User;

import com.facebook.drawee.view.SimpleDraweeView;

import custview.rfview.AnimRFRecyclerView;
import custview.rfview.manager.AnimRFLinearLayoutManager;

import flower.flower.HomePageActivity;
import flower.flower.R;

import http.FlowerRestClient;

import httpapi.PeopleApi;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.General;

public class FragmentCityUser extends Fragment {
    AnimRFRecyclerView recyclerView;
    View rootView;
    CityUserAdpater adpater;
    /**
     * Holds the first successful response object itself. Later pages are appended to its users
     * list, and its start and total fields drive paging.
     */
    CityPeopleList peopleList;

    /**
     * Keys are the uids already in peopleList. A uid found here is skipped when a later page
     * arrives, so overlapping pages never show a user twice.
     */
    HashMap<Integer, Boolean> mapPeople = new HashMap<>();
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }
    /**
     * The Handler is created when the fragment is constructed, so runnables posted from
     * MyRunnable's worker thread run on the looper of that thread.
     */
    private Handler mHandler = new Handler();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        rootView = inflater.inflate(R.layout.fragment_city,viewGroup,false);
        recyclerView = (AnimRFRecyclerView)rootView.findViewById(R.id.recycler);
        initView(rootView);
        return rootView;
    }

    void initView(View view) {
        recyclerView.setHasFixedSize(true);

        final AnimRFLinearLayoutManager linearLayoutManager = new AnimRFLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setColor(Color.RED, Color.BLUE);
        recyclerView.setHeaderImageDurationMillis(300L);
        recyclerView.setHeaderImageMinAlpha(0.6f);
        adpater = new CityUserAdpater();
        recyclerView.setAdapter(adpater);
        // Pull-to-refresh is disabled here, which leaves load-more as the paging trigger.
        recyclerView.setRefreshEnable(false);
        recyclerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener() {
            @Override
            public void onRefresh() {
                // A refresh requests no data; it only closes the refresh indicator after
                // MyRunnable's two-second delay.
                MyRunnable myRunnable = new MyRunnable(true);
                new Thread(myRunnable).start();
            }

            @Override
            public void onLoadMore() {
                int count_t = 0;
                // Before the first page arrives peopleList is null, so count_t stays 0 and the
                // first page is requested again.
                if (peopleList != null) {
                    //判断是否所有数据都加载完毕
                    count_t = peopleList.start;
                    // Example: total 25 after pages of 10, 10 and 5 leaves start at 25, and 25 >=
                    // 25 ends loading without a request.
                    if (count_t >= peopleList.total) {
                        recyclerView.loadMoreComplate();
                        return;
                    }
                }
                // The request is asynchronous. The indicator is closed by the delayed runnable
                // below, whether or not the response has arrived.
                load_data(count_t,10);

                MyRunnable myRunnable = new MyRunnable(false);
                new Thread(myRunnable).start();
            }
        });
        // The initial page is offset 0 with ten users.
        load_data(0,10);
    }
    void load_data(int start,int count) {
        // Both the token and the city come from the person held by FlowerApp. The call is
        // enqueued, so onResponse or onFailure runs later, on Android's main thread under
        // Retrofit's default callback executor.
        FlowerRestClient.create_retrofit().create(PeopleApi.class).get_people_by_city(FlowerApp.getInstance().getPeople().get_token(),FlowerApp.getInstance().getPeople().get_city(),start,count).enqueue(new Callback<CityPeopleList>() {
            @Override
            public void onResponse(Call<CityPeopleList> call, Response<CityPeopleList> response) {
                CityPeopleList peopleL = response.body();
                if (peopleL != null) {
                    if (peopleL.isOk()) {
                        if (peopleList == null) {
                            // Clearing the map before the first page makes it match exactly the
                            // users the new peopleList holds.
                            mapPeople.clear();
                            peopleList = peopleL;
                            for (int i = 0;i < peopleL.users.size(); i++) {
                                int id = peopleL.users.get(i).uid;
                                mapPeople.put(id, true);
                            }
                        } else {
                            for (int i = 0;i < peopleL.users.size(); i++) {
                                int id = peopleL.users.get(i).uid;
                                if (mapPeople.get(id) == null) {
                                    peopleList.users.add(peopleL.users.get(i));
                                    mapPeople.put(id, true);
                                }
                            }
                        }
                        // start is the server's echoed offset plus the number of users returned,
                        // not the number appended, so skipped duplicates still advance paging; for
                        // example, start 10 with 10 users gives 20.
                        peopleList.total = peopleL.total;
                        peopleList.start = peopleL.start + peopleL.users.size();

                        recyclerView.getAdapter().notifyDataSetChanged();
                    } else {
                        // A non-OK reply shows the server's description text, while a failed call
                        // shows a fixed network-error toast.
                        Toast.makeText(getActivity(),peopleL.getDesc(),Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<CityPeopleList> call, Throwable throwable) {
                Toast.makeText(getActivity(),"网络错误",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Closes the refresh or load-more indicator two seconds after run. The new thread only posts
     * to mHandler, so the indicator calls themselves happen on the handler's thread.
     */
    class MyRunnable implements Runnable {
        //是否是下拉刷新
        boolean isRefresh;
        public MyRunnable(boolean isRefresh) {
            this.isRefresh = isRefresh;
        }
        @Override
        public void run () {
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

    class CityUserAdpater extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.city_user_item, parent, false);
            return new ViewHolder(view);
        }
        @Override
        public int getItemCount() {
            // The count is zero until the first successful page arrives, and also when that page
            // carried no user list.
            if (peopleList == null) {
                return 0;
            }
            if (peopleList.users == null) {
                return 0;
            }
            return peopleList.users.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.refresh(peopleList.users.get(position));
            // The uid is stored as the row's tag, so the click handler reads it from the clicked
            // view rather than from the position bound at the time.
            holder.itemView.setTag(peopleList.users.get(position).uid);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int uid_t = (int) v.getTag();
                    Bundle bundle = new Bundle();
                    bundle.putInt("uid",uid_t);
                    bundle.putBoolean("from_rong",false);
                    FlowerApp.startActivity(getActivity(),HomePageActivity.class,bundle);
                }
            });
        }
        @Override
        public int getItemViewType(int position) {
            // Returning the position makes every row its own view type. RecyclerView then never
            // reuses a holder across positions and creates one holder per position shown.
            return position;
        }
    }

    class ViewHolder extends BaseViewHolder {
        SimpleDraweeView avatar;
        TextView name;
        TextView sign;
        TextView city;

        public ViewHolder(View itemView) {
            super(itemView);
            avatar = (SimpleDraweeView)itemView.findViewById(R.id.iv_avatar);
            name = (TextView)itemView.findViewById(R.id.tv_name);
            sign = (TextView)itemView.findViewById(R.id.tv_sign);
        }

        void refresh(User user) {
            avatar.setImageURI(General.parseUri(user.avatar));
            name.setText(user.name);
            sign.setText(user.sign);
        }
    }
}
