/*
 * Shows a paged list of article topics for one group, whose id arrives in the launching intent's
 * "gid" extra. onCreate reads the id, and init_view fills the header from CommonGroup's local
 * group info, wires the pull-to-refresh and load-more listener, and asks load_data for the first
 * ten topics. load_data merges each response into topicList, using mapTopic to drop topics already
 * shown, and moves topicList.start past the topics received so the next load-more asks for the
 * following page. ArticleAdapter reads topicList directly, and each row's tag holds its position
 * so one shared click listener can open that topic in ArticleTopicActivity. The refresh and
 * load-more spinners are stopped by MyRunnable after two seconds, not when the response arrives.
 */
package flower.flower;

import adapter.BaseViewHolder;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.FlowerApp;

import bean.CommonGroup;
import bean.GroupInfo;
import bean.TopicBrief;
import bean.TopicList;

import com.facebook.drawee.view.SimpleDraweeView;

import custview.rfview.AnimRFRecyclerView;
import custview.rfview.manager.AnimRFLinearLayoutManager;

import http.FlowerRestClient;

import httpapi.TopicApi;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.General;

public class GroupArticleActivity extends Activity {
    /**
     * Group id sent with every topic request and used to look up the header info; stays 0 until
     * onCreate reads the extra.
     */
    int	gid = 0;
    AnimRFRecyclerView recyclerView;
    TextView group_about;
    TextView group_name;
    ImageView avatar;
    ArticleAdapter  adapter;
    ImageView   back;
    /**
     * Accumulated list the adapter shows. Null means nothing is loaded yet, and load_data then
     * takes the next response as the whole list. Its start field is reused as the offset of the
     * next page.
     */
    TopicList   topicList;
    TextView 	title_name;

    View.OnClickListener    clickListener;
    /**
     * Ids (tid) of the topics already in topicList. load_data checks it to skip topics that
     * overlapping pages return twice, and clears it when a new list replaces the old one.
     */
    HashMap<Integer, Boolean> mapTopic = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);

        if(getIntent() != null) {
            Bundle b = getIntent().getExtras();
            gid = b.getInt("gid");
        }
        this.init_view();
    }

    void init_view() {


        back = (ImageView)findViewById(R.id.iv_back);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupArticleActivity.this.back();
            }
        });

        group_about = findViewById(R.id.tv_about);
        group_name = findViewById(R.id.tv_group_name);
        title_name = findViewById(R.id.tv_title);
        avatar = findViewById(R.id.iv_group_head);
        recyclerView = findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        AnimRFLinearLayoutManager manager = new AnimRFLinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        recyclerView.setColor(Color.RED, Color.BLUE);
        recyclerView.setHeaderImageDurationMillis(300);
        recyclerView.setHeaderImageMinAlpha(0.6f);

        adapter = new ArticleAdapter();
        recyclerView.setAdapter(adapter);

        // One listener for every row. The position comes from the tag set in onBindViewHolder, so
        // it indexes the same topicList the row was bound from.
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int)v.getTag();
                Bundle  b = new Bundle();
                b.putParcelable("topic", topicList.topics.get(position));
                FlowerApp.startActivity(GroupArticleActivity.this, ArticleTopicActivity.class, b);
            }
        };

        recyclerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener() {
            @Override
            public void onRefresh() {
                // A pull reloads the first page into a new list.
                topicList = null;
                // Clearing first empties the screen at once. load_data treats a null topicList as
                // a fresh start, so the first-page response becomes the whole list and mapTopic is
                // rebuilt from it.
                recyclerView.getAdapter().notifyDataSetChanged();
                load_data(0, 10);
                // The spinner is stopped on a timer, not by the network callback, so it closes
                // after two seconds whether or not the page has arrived.
                new Thread(new MyRunnable(true)).start();
            }

            @Override
            public void onLoadMore() {
                // The next offset is the start that load_data stored. Once it reaches total, no
                // request is sent and the footer closes at once. For example, with total 25 and
                // pages of 10, 10 and 5, start becomes 25 and loading stops.
                int start = 0;
                if(topicList != null) {
                    start = topicList.start;
                    if(start >= topicList.total) {
                        recyclerView.loadMoreComplate();
                        return;
                    }
                }

                load_data(start, 10);
                new Thread(new MyRunnable(false)).start();
            }

        });

        // The header shows only when CommonGroup has info for this gid; otherwise the views keep
        // their layout defaults.
        GroupInfo info = CommonGroup.get_group_info(gid);
        if(info != null) {
            title_name.setText(info.name);
            group_name.setText(info.name);
            group_about.setText(info.about);
            avatar.setImageResource(info.avatar);
        }


        // The first page loads without a spinner; later pages come through the refresh and
        // load-more callbacks.
        load_data(0, 10);
    }

    /**
     * Requests count topics of the group from offset start. On an ok response it either appends
     * unseen topics to topicList or makes the response the new list. A null body, a body that is
     * not ok, or a network failure leaves the list and the offsets unchanged.
     */
    void    load_data(int start, int count) {
        TopicApi topicApi = FlowerRestClient.create_retrofit().create(TopicApi.class);
        Call<TopicList> call = topicApi.get_article_topic(this.gid, start, count);
        call.enqueue(new Callback<TopicList>() {
            @Override
            public void onResponse(Call<TopicList> call, Response<TopicList> response) {
                TopicList   topics = response.body();
                if(topics != null && topics.isOk()) {
                    if(GroupArticleActivity.this.topicList != null) {
                        for (int i = 0; i < topics.topics.size(); i++) {
                            int tid = topics.topics.get(i).tid;
                            // A topic whose tid is already recorded is skipped, so a page that
                            // repeats items does not show them twice.
                            if(mapTopic.get(tid) == null) {
                                GroupArticleActivity.this.topicList.topics.add(topics.topics.get(i));
                                mapTopic.put(tid, true);
                            }
                        }

                    } else{
                        // A new list restarts de-duplication from its own ids only.
                        mapTopic.clear();
                        GroupArticleActivity.this.topicList = topics;
                        for (int i = 0; i < topics.topics.size(); i++) {
                            int tid = topics.topics.get(i).tid;
                            mapTopic.put(tid, true);
                        }

                    }

                    GroupArticleActivity.this.topicList.total = topics.total;
                    // The next offset is the server's start plus the number of topics returned,
                    // including duplicates that were skipped. For example, start 10 with 10 topics
                    // returned gives 20.
                    GroupArticleActivity.this.topicList.start = topics.start + topics.topics.size();
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<TopicList> call, Throwable t) {

            }
        });


    }





    /**
     * Binds rows straight from topicList and reports zero rows while the list or its topics are
     * null.
     */
    class ArticleAdapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context cxt = parent.getContext();
            LayoutInflater  inflater = LayoutInflater.from(cxt);
            View view = inflater.inflate(R.layout.group_article_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public int getItemCount() {

            if(topicList == null) return 0;
            if(topicList.topics == null) return 0;

            return topicList.topics.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position gives every row its own view type, so a holder bound at one
            // position is never handed to another.
            return position;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.refresh(topicList.topics.get(position));
            // The tag carries the position to clickListener.
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(clickListener);

        }
    }

    class ViewHolder extends BaseViewHolder {
        SimpleDraweeView sv_head;

        TextView tv_title;
        TextView tv_author;
        TextView tv_create_time;

        public ViewHolder(View itemView) {
            super(itemView);

            sv_head = itemView.findViewById(R.id.iv_head);
            tv_title = itemView.findViewById(R.id.tv_title);
            tv_author = itemView.findViewById(R.id.tv_author);
            tv_create_time = itemView.findViewById(R.id.tv_create_time);
        }

        /**
         * Picks the row image in order: a non-empty head_pic, then the first entry of pic, then a
         * fixed app resource. Author and time are set only when present.
         */
        void refresh(TopicBrief b) {
            if(b == null) return;

            if(b.head_pic != null && !b.head_pic.isEmpty()) {
                sv_head.setImageURI(General.parseUri(b.head_pic));
            } else if(b.pic != null && b.pic.size() > 0){
                sv_head.setImageURI(General.parseUri(b.pic.get(0)));
            } else {
                sv_head.setImageURI(General.parseUri("res://flower.flower/2131165371"));
            }

            tv_title.setText(b.title);

            if(b.author != null)
                tv_author.setText(b.author.name);

            if(b.create_time != null)
                tv_create_time.setText(General.make_create_time(b.create_time));
        }
    }


    /**
     * Runs on a short-lived worker thread only to post, through mHandler, a task that ends the
     * refresh or load-more animation two seconds later; isRefresh selects which one.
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
     * Created with the activity on the main thread, so the tasks MyRunnable posts from its own
     * thread run on the UI thread.
     */
    private Handler mHandler = new Handler();


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on key-down closes the activity through FlowerApp, and the default key handling
        // still runs afterwards.
        if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
            this.back();

        return super.onKeyDown(keyCode, event);

    }

    void back() {
        FlowerApp.finishActivity(this);
    }
}
