/*
 * Shows a paged list of topics fetched from PeopleApi.get_owner_topic with the logged-in user's
 * token, ten at a time. onCreateView builds the list and requests the first page. Each load-more
 * requests the next page from the offset stored in topicList. Responses are merged into topicList,
 * using mapTopic to drop topics whose tid is already listed, and TopicApdater reads topicList
 * directly to draw and count rows. MyRunnable closes the refresh or load-more indicator after two
 * seconds, whether or not the request has answered, and tapping a row opens one of three
 * activities chosen by the topic's gid.
 */
package fragment;

import adapter.BaseViewHolder;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.FlowerApp;

import bean.CommonGroup;
import bean.TopicBrief;
import bean.TopicList;

import com.facebook.drawee.view.SimpleDraweeView;

import custview.rfview.AnimRFRecyclerView;
import custview.rfview.manager.AnimRFLinearLayoutManager;

import flower.flower.ArticleTopicActivity;
import flower.flower.CityTopicActivity;
import flower.flower.R;
import flower.flower.TopicActivity;

import http.FlowerRestClient;

import httpapi.PeopleApi;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.General;

public class FragmentOwnerTopic extends Fragment {
    /**
     * Stays null until the first successful response; that response object is then kept, later
     * pages are appended to its topics, and its start field holds the offset for the next request.
     */
    TopicList topicList;        // view data 数据源
    /**
     * Kept in step with topicList.topics; only the presence of a key is checked, never the Boolean
     * value.
     */
    HashMap<Integer, Boolean> mapTopic = new HashMap<>();   // 辅助: tids already in topicList
    TopicApdater apdater;               // adapter for topics
    AnimRFRecyclerView recyclerView;    // UI for topics
    /**
     * Bound to the looper of the thread that constructs the fragment, so MyRunnable's delayed
     * callbacks run there and not on the worker thread that posts them.
     */
    private Handler mHandler = new Handler();


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = new AnimRFRecyclerView(getActivity());
        recyclerView.setHasFixedSize(true);
        AnimRFLinearLayoutManager mLayoutManager = new AnimRFLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setColor(Color.RED, Color.BLUE);
        recyclerView.setHeaderImageDurationMillis(300);
        recyclerView.setHeaderImageMinAlpha(0.6f);
        // Pull-to-refresh is switched off, so paging here is driven only by load-more.
        recyclerView.setRefreshEnable(false);
        apdater = new TopicApdater();
        recyclerView.setAdapter(apdater);

        recyclerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener() {
            @Override
            public void onRefresh() {
                (new Thread(new MyRunnable(true))).start(); // tell user to wait
                return;
            }

            @Override
            public void onLoadMore() {
                int start = 0;
                if(topicList == null)
                    start = 0;
                else  {
                    // Example: after a first page of 10 with total 25, start is 10; after the
                    // third page start is 25, so the indicator closes at once and nothing is
                    // requested.
                    if(topicList.start >= topicList.total) {
                        recyclerView.loadMoreComplate();
                        return;
                    }
                    else
                        start = topicList.start;
                }
                // The request and the two-second indicator timer run independently, so a second
                // load-more can ask for the same start again; the tid check in load_data skips the
                // duplicates.
                load_data(start, 10);
                (new Thread(new MyRunnable(false))).start(); // tell user to wait

                return;
            }
        });

        // While topicList is still null, a load-more before this answers also requests offset 0.
        load_data(0, 10);
        return recyclerView;
    }

    // class for the item view
    class ViewHolder extends BaseViewHolder {

        SimpleDraweeView avatar;
        TextView name;
        TextView title;
        TextView create_time;
        TextView tv_comments;
        LinearLayout ll_image;
        SimpleDraweeView image1;
        SimpleDraweeView image2;
        SimpleDraweeView image3;

        public ViewHolder(View itemView) {
            super(itemView);
            avatar = (SimpleDraweeView)itemView.findViewById(R.id.iv_head);
            name = (TextView)itemView.findViewById(R.id.tv_name1);
            title = (TextView)itemView.findViewById(R.id.tv_title);
            create_time = (TextView)itemView.findViewById(R.id.tv_create_time);
            tv_comments = (TextView)itemView.findViewById(R.id.tv_comments);
            ll_image = (LinearLayout)itemView.findViewById(R.id.ll_image);
            image1 = (SimpleDraweeView)itemView.findViewById(R.id.iv_image_1);
            image2 = (SimpleDraweeView)itemView.findViewById(R.id.iv_image_2);
            image3 = (SimpleDraweeView)itemView.findViewById(R.id.iv_image_3);
        }

        /**
         * Avatar and name always come from the current app user, not from the topic.
         */
        void refresh(TopicBrief topic)
        {
            if(topic == null)
                return;

            avatar.setImageURI(General.parseUri(FlowerApp.getInstance().getPeople().get_avatar()));
            name.setText(FlowerApp.getInstance().getPeople().get_name());
            title.setText(topic.title);

            if(topic.create_time != null)
                create_time.setText(General.make_create_time(topic.create_time));
            else
                create_time.setText("");
            tv_comments.setText(String.valueOf(topic.comments));

            // Hidden first so a recycled holder does not keep showing the previous topic's
            // pictures when this topic has none.
            ll_image.setVisibility(View.GONE);

            if(topic.pic != null && topic.pic.size() > 0)
            {
                ll_image.setVisibility(View.VISIBLE);
                // Example: with two pictures, image1 and image2 are filled and image3 becomes
                // INVISIBLE, keeping its space in the row rather than collapsing it.
                int n = topic.pic.size();

                if( n > 0)
                {
                    image1.setImageURI(General.parseUri(topic.pic.get(0)));
                    image1.setVisibility(View.VISIBLE);
                    if( n > 1 )
                    {
                        image2.setImageURI(General.parseUri(topic.pic.get(1)));
                        image2.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        image2.setVisibility(View.INVISIBLE);
                    }

                    if( n > 2)
                    {
                        image3.setImageURI(General.parseUri(topic.pic.get(2)));
                        image3.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        image3.setVisibility(View.INVISIBLE);
                    }
                }
                else
                {
                    image1.setVisibility(View.INVISIBLE);
                    image2.setVisibility(View.INVISIBLE);
                    image3.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Returns true if a topic with the same tid is already in topicList, scanning from the newest
     * entry; topicList must be non-null.
     */
    boolean  check(TopicBrief t)
    {
        int n = topicList.topics.size();
        for(int i = n - 1; i >= 0; i--)
        {
            if(topicList.topics.get(i).tid == t.tid)
                return true;
        }
        return false;
    }

    // fill data to the view
    void load_data(int start, int n)
    {
        // Retrofit delivers these callbacks on Android's main thread, so topicList and the adapter
        // are touched only there.
        FlowerRestClient.create_retrofit().create(PeopleApi.class).get_owner_topic(FlowerApp.getInstance().getPeople().get_token(), start, n).enqueue(new Callback<TopicList>() {
            @Override
            public void onResponse(Call<TopicList> call, Response<TopicList> response) {
                TopicList tl = response.body();
                // An empty or not-ok response is ignored, so topicList.start is unchanged and the
                // next load-more retries the same offset.
                if(tl==null || !tl.isOk())
                    return;

                // For later pages, only topics whose tid is not yet in mapTopic are appended.
                if( topicList != null) {
                    for (int i = 0; i < tl.topics.size(); ++i) {
                        int tid = tl.topics.get(i).tid;
                        if(mapTopic.get(tid) == null)
                        {
                            topicList.topics.add(tl.topics.get(i));
                            mapTopic.put(tid, true);
                        }
                    }
                }
                else{
                    // For the first page, the map is rebuilt from scratch to match the new
                    // topicList.
                    mapTopic.clear();
                    topicList = tl;
                    for(int i=0;i<tl.topics.size();++i) {
                        int tid = tl.topics.get(i).tid;
                        mapTopic.put(tid, true);
                    }
                }

                topicList.total = tl.total;
                // The next offset is the server's start plus the number of topics returned, not
                // the number appended; for example, start 10 with 10 topics, 2 of them duplicates,
                // gives 20 with 8 rows added.
                topicList.start = tl.start + tl.topics.size();
                // The whole list is rebound, since rows may be appended anywhere after the old
                // end.
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            @Override
            public void onFailure(Call<TopicList> call, Throwable t) {

            }
        });
    }

    /**
     * Run on a new thread only to post the delayed close through mHandler; isRefresh picks which
     * indicator to close.
     */
    class MyRunnable implements Runnable{

        boolean isRefresh = true;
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
            }, 2000);
        }
    }

    class TopicApdater extends RecyclerView.Adapter<ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            // Inflated against the parent for its layout params, but not attached; the
            // RecyclerView attaches it.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.collect_topic_item, parent, false);
            ViewHolder vh = new ViewHolder(view);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder holder, final int pos) {
            // The position captured here is used again at click time to read topicList, so the tap
            // resolves to whatever topic is at that index then.
            holder.refresh(topicList.topics.get(pos));
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TopicBrief topic = topicList.topics.get(pos);
                    // gid 103 opens CityTopicActivity and needs the current user's author; the
                    // author is set on the same object already put in the bundle, and if it is
                    // null the tap does nothing.
                    if (topic.gid == 103) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("topic", topic);
                        topic.author = FlowerApp.getInstance().getPeople().get_author();
                        if (topic.author == null)
                            return;
                        FlowerApp.startActivity(getActivity(), CityTopicActivity.class, bundle);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("topic", topic);

                        // Any other gid opens ArticleTopicActivity for article groups, otherwise
                        // TopicActivity.
                        if (CommonGroup.isArticleGroup(topic.gid)) {
                            FlowerApp.startActivity(getActivity(), ArticleTopicActivity.class, bundle);
                        } else {
                            FlowerApp.startActivity(getActivity(), TopicActivity.class, bundle);
                        }
                    }
                }
            });
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // Reports no rows until the first successful response has set topicList.
            if(topicList == null)
                return 0;
            if(topicList.topics == null)
                return 0;
            return topicList.topics.size();
        }
    }
}
