/*
 * Lists one group's topics, chosen by the gid argument, in a pull-to-refresh list, fetched from
 * the topic API under the category new ten at a time. The first page is requested when the view is
 * created. The refresh and load-more gestures each hand off to MyRunnable, which waits two seconds
 * on mHandler's looper. It then calls refreshComplate, which installs an empty adapter and fetches
 * page one, or loadMoreComplate, which fetches from the current list's start. requestAddData
 * merges a successful body into the adapter the field points to at that moment.
 */
package fragment;

import adapter.GroupTopicAdapter;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bean.TopicList;

import custview.ScrollAbleFragment;
import custview.rfview.AnimRFRecyclerView;
import custview.rfview.manager.AnimRFLinearLayoutManager;

import flower.flower.R;

import http.FlowerRestClient;

import httpapi.TopicApi;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentNewUpdate extends ScrollAbleFragment{

    GroupTopicAdapter adapter;
    private AnimRFRecyclerView recyclerView;
    /**
     * Group id for every request. It is 0 if no arguments or no gid key are supplied, because
     * Bundle.getInt defaults to 0.
     */
    public int gid=0;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Bundle  data = getArguments();
        if(data != null){
            gid = data.getInt("gid");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // No parent is passed to inflate. Scrolling is coordinated through the recycler returned
        // by getScrollableView.
        View rootView = inflater.inflate(R.layout.fragment_group_topic, null);
        recyclerView = (AnimRFRecyclerView)rootView.findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        AnimRFLinearLayoutManager mLayoutManager = new AnimRFLinearLayoutManager(this.getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setColor(Color.RED, Color.BLUE);
        recyclerView.setHeaderImageDurationMillis(300);
        recyclerView.setHeaderImageMinAlpha(0.6f);

        adapter = new GroupTopicAdapter();
        recyclerView.setAdapter(adapter);

        recyclerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener() {
            @Override
            public void onRefresh() {
                new Thread(new MyRunnable(true)).start();
            }

            @Override
            public void onLoadMore() {
                new Thread(new MyRunnable(false)).start();
            }
        });

        requestAddData(gid, 0, 10, false);
        return rootView;
    }

    @Override
    public View getScrollableView(){
        // Null before onCreateView.
        return recyclerView;
    }

    public void refreshComplate(){
        // A pull reloads the first page into a new list.
        adapter = new GroupTopicAdapter();
        recyclerView.setAdapter(adapter);
        requestAddData(gid, 0, 10, false);
    }

    public void loadMoreComplate(){
        int start = 0;
        // With no loaded list the fetch starts at 0. Example: a list at start 30 of total 42
        // requests (30, 10); at start 42 of total 42 it returns without a request.
        TopicList topics = adapter != null ? adapter.getTopicList() : null;
        if (topics != null) {
            if (topics.start < topics.total) {
                start = topics.start;
            }
            else{
                return;
            }
        }

        requestAddData(gid, start, 10, false);
    }

    /**
     * Results are kept only when isRefresh is false, which every caller here passes. A true value
     * would drop the response.
     */
    public void requestAddData(int gid, int start, int count, final boolean isRefresh){
        FlowerRestClient.create_retrofit().create(TopicApi.class)
                .get_topic_brief_list(gid, "new", start, count)
                .enqueue(new Callback<TopicList>() {
                    @Override
                    public void onResponse(Call<TopicList> call, Response<TopicList> response) {
                        TopicList topicList = response.body();
                        if(topicList == null){
                            return;
                        }
                        if(!topicList.isOk()){
                            return;
                        }
                        // The adapter field is read at delivery time. After a refresh, a late
                        // response to an earlier request is merged into the new adapter.
                        if(!isRefresh){
                            if(adapter.getTopicList() == null){
                                adapter.setTopicList(topicList);
                            }
                            else{
                                adapter.add_topic(topicList);
                            }
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(Call<TopicList> call, Throwable t) {

                    }
                });
    }

    class MyRunnable implements Runnable{

        boolean isRefresh;

        public MyRunnable(boolean isRefresh){
            this.isRefresh = isRefresh;
        }

        @Override
        public void run() {
            // Posting to mHandler moves the work from the new thread back to the fragment's looper
            // after a two-second delay.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(isRefresh){
                        // The fetch is started before the indicator closes, but the indicator does
                        // not wait for its result.
                        refreshComplate();
                        recyclerView.refreshComplate();
                    }
                    else{
                        loadMoreComplate();
                        recyclerView.loadMoreComplate();
                    }
                }
            }, 2000);
        }
    }

    private Handler mHandler = new Handler();
}
