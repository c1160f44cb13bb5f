/*
 * Shows a pull-to-refresh list of city topics for group gid and the user's city, loaded in pages
 * of 10. load_data merges each page into topicList and uses mapTopic to skip topic ids already
 * shown. topicList.start holds the next offset and total holds the server's count. The refresh and
 * load-more spinners are ended by MyRunnable after a fixed two-second delay, whatever the request
 * does; onRefresh sends no request. A row's look button opens CityTopicActivity with that topic.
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
import android.widget.Button;
import android.widget.TextView;

import app.FlowerApp;

import bean.TopicBrief;
import bean.TopicList;

import com.facebook.drawee.view.SimpleDraweeView;

import custview.rfview.AnimRFRecyclerView;
import custview.rfview.manager.AnimRFLinearLayoutManager;

import flower.flower.CityTopicActivity;
import flower.flower.R;

import http.FlowerRestClient;

import httpapi.TopicApi;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.General;

public class FragmentCityGroup extends Fragment {
    AnimRFRecyclerView recyclerView;
    CityGroupAdpater adpater;

    View rootView;
    TopicList topicList;
    /**
     * Passed as the group argument of every topic-list request.
     */
    int gid = 103;
    /**
     * Marks tids already present in topicList so that overlapping pages add no duplicate rows.
     */
    HashMap<Integer,Boolean> mapTopic = new HashMap<>();
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    void initView(){
        recyclerView.setHasFixedSize(true);
        AnimRFLinearLayoutManager linearLayoutManager = new AnimRFLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setColor(Color.RED, Color.BLUE);
        recyclerView.setHeaderImageDurationMillis(300);
        recyclerView.setHeaderImageMinAlpha(0.6f);

        adpater = new CityGroupAdpater();
        recyclerView.setAdapter(adpater);
        recyclerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener(){

            @Override
            public void onRefresh() {
                new Thread(new MyRunnable(true)).start();
            }

            @Override
            public void onLoadMore() {
                // Paging continues from topicList.start. When start has reached total, for example
                // 20 of 20, load-more ends at once with no request. Before any data arrives, it
                // starts from 0.
                int start = 0;
                if(topicList!=null){
                    start = topicList.start;
                    if(start>=topicList.total){
                        recyclerView.loadMoreComplate();
                        return;
                    }
                }
                load_data(start,10);
                new Thread(new MyRunnable(false)).start();
            }
        });
        // The tag is the adapter position set in onBindViewHolder, which look uses as an index
        // into topics.
        clickListener = new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                int pos = (int)v.getTag();
                look(pos);
            }
        };

        // The first page, offset 0 with 10 items, is requested as soon as the view is built.
        load_data(0,10);
    }

    View.OnClickListener clickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_city, container, false);
        recyclerView = (AnimRFRecyclerView)rootView.findViewById(R.id.recycler);
        initView();
        return rootView;
    }

    /**
     * The first ok response becomes topicList itself. Later responses append only topics whose tid
     * is not yet in mapTopic.
     */
    void load_data(int start, int count){
        Call<TopicList> call = FlowerRestClient.create_retrofit().create(TopicApi.class)
                .get_topic_city_list(gid,start,count, FlowerApp.getInstance().getPeople().get_city());

        call.enqueue(new Callback<TopicList>() {
            @Override
            public void onResponse(Call<TopicList> call, Response<TopicList> response) {
                final TopicList newTopicList = response.body();
                if (newTopicList != null) {
                    if (newTopicList.isOk()) {
                        if (topicList != null) {
                            for (int i = 0; i < newTopicList.topics.size(); i++) {
                                int tid = newTopicList.topics.get(i).tid;
                                if (mapTopic.get(tid) == null) {
                                    topicList.topics.add(newTopicList.topics.get(i));
                                    mapTopic.put(tid, true);
                                }
                            }
                        } else {
                            mapTopic.clear();
                            topicList = newTopicList;
                            for (int i = 0; i < newTopicList.topics.size(); i++) {
                                int tid = newTopicList.topics.get(i).tid;
                                mapTopic.put(tid, true);
                            }
                        }
                        topicList.total = newTopicList.total;
                        // The offset advances by the page size the server returned, not by the
                        // number of rows appended. A page with start 10 and 10 topics sets start
                        // to 20, even if some topics were skipped as duplicates.
                        topicList.start = newTopicList.start + newTopicList.topics.size();
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onFailure(Call<TopicList> call , Throwable t) {
            }
        });
    }
    /**
     * pos is an adapter position, which is the same index as topics.
     */
    void look(int pos){
        if (topicList==null){
            return;
        }
        if(topicList.topics==null){
            return;
        }

        TopicBrief topicBrief = topicList.topics.get(pos);
        Bundle bundle = new Bundle();
        bundle.putParcelable("topic",topicBrief);
        FlowerApp.startActivity(getActivity(), CityTopicActivity.class,bundle);
    }

    class CityGroupAdpater extends RecyclerView.Adapter<ViewHolder>{

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.topic_city_list_item, parent, false);
            return new ViewHolder(itemView);
        }
        /**
         * Returns 0 until a first page has arrived.
         */
        @Override
        public int getItemCount() {
            if(topicList==null){
                return 0;
            }
            if(topicList.topics==null){
                return 0;
            }
            return topicList.topics.size();
        }
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.refresh(topicList.topics.get(position));
            // The position goes on the button so the one shared clickListener knows which topic
            // was tapped.
            holder.bt_look.setTag(position);
            holder.bt_look.setOnClickListener(clickListener);
        }

        /**
         * Each position gets its own view type, so a holder is reused only for the same index.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }
    class ViewHolder extends BaseViewHolder {

        private SimpleDraweeView head;
        private TextView tvTitle;
        private TextView tv_create_time;
        private Button bt_look;
        public ViewHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
            tv_create_time = (TextView) itemView.findViewById(R.id.tv_create_time);
            bt_look = (Button) itemView.findViewById(R.id.bt_look);
        }


        /**
         * A null topic leaves the row's previous text. The create time is formatted by
         * General.make_create_time.
         */
        void refresh(TopicBrief topicBrief){
            if(topicBrief==null){
                return;
            }
            tvTitle.setText( topicBrief.title);
            tv_create_time.setText(General.make_create_time(topicBrief.create_time));
        }
    }

    /**
     * Bound to the looper of the thread that constructs the fragment, which is where the delayed
     * completions run.
     */
    private Handler mHandler = new Handler();

    /**
     * The new thread only posts a task. The spinner is ended two seconds later through mHandler,
     * whether or not the data has arrived.
     */
    class MyRunnable implements Runnable {

        boolean isRefresh = false;

        public MyRunnable(boolean isRefresh) {
            this.isRefresh = isRefresh;
        }

        @Override
        public void run() {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (isRefresh)
                        recyclerView.refreshComplate();
                    else
                        recyclerView.loadMoreComplate();
                }
            }, 2000);
        }
    }

}
