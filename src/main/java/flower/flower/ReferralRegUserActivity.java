/*
 * Shows a scrollable list of the users registered through the signed-in user's referral, fetched
 * from the server when the layout is set. setContentView wires up the recycler view and its
 * adapter, then starts load_data. The load_data callback stores the returned RegUserList in
 * peopleList and tells the adapter to redraw. The adapter reads peopleList on every count and
 * bind, so that field is the only data the request and the list share. The list stays empty until
 * a successful response arrives. Tapping a row opens HomePageActivity for that row's uid.
 */
package flower.flower;

import adapter.BaseViewHolder;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.FlowerApp;

import bean.RegUserList;
import bean.User;

import com.facebook.drawee.view.SimpleDraweeView;

import custview.rfview.AnimRFRecyclerView;
import custview.rfview.manager.AnimRFLinearLayoutManager;

import http.FlowerRestClient;

import httpapi.PeopleApi;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.General;

public class ReferralRegUserActivity extends Activity {
    /**
     * Null until the first successful response, which replaces it as a whole.
     */
    RegUserList peopleList;
    AnimRFRecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referralreguser);
    }


    /**
     * Setup lives here rather than in onCreate. Each call to setContentView therefore finds the
     * recycler again, installs a fresh adapter and sends a new request.
     */
    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        recyclerView = (AnimRFRecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        AnimRFLinearLayoutManager layoutManager = new AnimRFLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

// customize the style
        recyclerView.setColor(Color.RED, Color.BLUE);
        recyclerView.setHeaderImageDurationMillis(300);
        recyclerView.setHeaderImageMinAlpha(0.6f);

// set adapter

        recyclerView.setAdapter(new RegUserAdpater());
        // Requests one page: offset 0, at most 20 users.
        load_data(0, 20);
    }

    void load_data(int from, int size) {
        // Sends the current user's token with the offset and page size. Retrofit's enqueue runs
        // the request in the background and on Android delivers the callback on the main thread,
        // which is why the callback can touch views directly.
        FlowerRestClient.create_retrofit().create(PeopleApi.class).get_referralreguser_list(FlowerApp.getInstance().getPeople().get_token(), from, size)
                .enqueue(new Callback<RegUserList>() {
                    @Override
                    public void onResponse(Call<RegUserList> call, Response<RegUserList> response) {
                        // A null body ends the callback with no message and leaves the list as it
                        // was.
                        RegUserList peopleList = response.body();
                        if (peopleList == null) {
                            return;
                        }

                        // isOk decides the outcome: on success the list is replaced and redrawn,
                        // otherwise the server's description is shown as a toast and the list is
                        // left untouched.
                        if (peopleList.isOk()) {
                            // The local variable has the same name as the field, so the
                            // outer-class qualifier is needed to store it.
                            ReferralRegUserActivity.this.peopleList = peopleList;
                            recyclerView.getAdapter().notifyDataSetChanged();
                        } else {
                            Toast.makeText(ReferralRegUserActivity.this, peopleList.getDesc(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<RegUserList> call, Throwable t) {
                        // On a network failure only the recycler's load-more state is ended; no
                        // message is shown.
                        recyclerView.loadMoreComplate();
                    }
                });
    }

    class ViewHolder extends BaseViewHolder {
        SimpleDraweeView avatar;
        TextView name;
        TextView city;
        TextView tv_score;
        TextView create_time;

        public ViewHolder(View itemView) {
            super(itemView);
            avatar = (SimpleDraweeView) itemView.findViewById(R.id.iv_avatar);
            name = (TextView) itemView.findViewById(R.id.tv_name);
            create_time = (TextView) itemView.findViewById(R.id.tv_create_time);
            city = (TextView) itemView.findViewById(R.id.tv_city);
            tv_score = (TextView) itemView.findViewById(R.id.tv_score);

        }

        /**
         * Fills one row from a User; String.valueOf turns the score into text before it is set.
         */
        void refresh(User people) {
            avatar.setImageURI(General.parseUri(people.avatar));
            name.setText(people.name);
            city.setText(people.city);
            tv_score.setText(String.valueOf(people.referral_score));
            create_time.setText(people.create_time);
        }
    }

    class RegUserAdpater extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.reg_user_item, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;

        }

        @Override
        public int getItemCount() {
            // A missing response and a response without a users list both count as zero rows, so
            // onBindViewHolder is never asked for a row before data exists.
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
            // The uid is stored as the row's tag so the click handler can read it from the clicked
            // view. The later cast to int works only if the tag holds an Integer.
            holder.itemView.setTag(peopleList.users.get(position).uid);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int uid = (int) view.getTag();

                    Bundle bundle = new Bundle();
                    bundle.putInt("uid", uid);
                    bundle.putBoolean("from_rong", false);
                    FlowerApp.startActivity(ReferralRegUserActivity.this, HomePageActivity.class, bundle);
                }
            });
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position gives every row its own view type, so a row view is reused
            // only at the same position.
            return position;
        }
    }
}
