/*
 * Shows the user's collected topics in a pull-to-refresh list that loads them in pages of ten.
 * load_data appends each page to topicList and skips topics whose tid is already in mapTopic, then
 * advances topicList.start for the next page. The loading indicators are ended by MyRunnable,
 * which posts a callback through mHandler after a fixed two seconds.
 */
package fragment;

import adapter.BaseViewHolder;

import android.app.Fragment;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.FlowerApp;

import bean.CommonGroup;
import bean.TopicBrief;
import bean.TopicList;

import com.facebook.drawee.view.SimpleDraweeView;

import custview.rfview.AnimRFRecyclerView;
import custview.rfview.manager.AnimRFLinearLayoutManager;

import flower.flower.ArticleTopicActivity;
import flower.flower.R;
import flower.flower.TopicActivity;

import http.FlowerRestClient;

import httpapi.PeopleApi;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.General;

public class FragmentOwnerCollect extends Fragment {

    AnimRFRecyclerView recyclerView;
    CollectApdater apdater;
    TopicList topicList;
    /**
     * Records every tid already in topicList, so a topic returned twice across pages is added only
     * once.
     */
    HashMap<Integer,Boolean> mapTopic = new HashMap<Integer,Boolean>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // The list is built in code rather than inflated, and is itself the fragment's whole view.
        recyclerView = new AnimRFRecyclerView(getActivity());
        recyclerView.setHasFixedSize(true);

        AnimRFLinearLayoutManager manager = new AnimRFLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);
        recyclerView.setColor(Color.RED, Color.BLUE);
        recyclerView.setHeaderImageDurationMillis(300);
        /**
         * 设置一开始整个下拉区域图片的透明度.
         *
         * @value 0 ~ 1
         */
        recyclerView.setHeaderImageMinAlpha(0.6f);
        apdater = new CollectApdater();
        recyclerView.setAdapter(apdater);
        // Pull to refresh sends no request. It only ends the header animation two seconds later.
        recyclerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener() {
            @Override
            public void onRefresh() {
            new Thread(new MyRunnable(true)).start();
            }

            @Override
            public void onLoadMore() {
                // With no data yet, paging starts at 0. Once topicList.start reaches
                // topicList.total, no request is sent and the footer is ended at once.
                int start = 0;
                if(topicList!=null){
                    start = topicList.start;
                    if(start>= topicList.total){
                        recyclerView.loadMoreComplate();
                        return ;
                    }
                }
                // Asks for ten topics from start. The footer is ended by the timer, not by the
                // reply.
                load_data(start,10);
                new Thread(new MyRunnable(false)).start();
            }
        });
        load_data(0,10);
       return recyclerView;
    }

    /**
     * Fetches one page of collected topics for the current user's token and merges it into
     * topicList. A null body, a reply that is not ok, or a failed request changes nothing.
     */
    void load_data(int start, int count){

        FlowerRestClient.create_retrofit().create(PeopleApi.class).get_collect_topic(
            FlowerApp.getInstance().getPeople().get_token(),
            start,count).enqueue(new Callback<TopicList>() {
            @Override
            public void onResponse(Call<TopicList> call, Response<TopicList> response) {
                TopicList result = response.body();
                if (result == null)
                    return;
                if (result.isOk() == true) {
                    if (topicList != null) {
                        for (int i = 0; i < result.topics.size(); ++i) {
                            int tid = result.topics.get(i).tid;
                            if(mapTopic.get(tid) == null) {
                                topicList.topics.add(result.topics.get(i));
                                mapTopic.put(tid,true);
                            }
                        }
                    } else {
                        // On the first page the reply becomes topicList itself, and the map is
                        // rebuilt from scratch.
                        mapTopic.clear();
                        topicList = result;
                        for(int i =0 ; i < result.topics.size(); ++i){
                            int tid = result.topics.get(i).tid;
                            mapTopic.put(tid,true);
                        }
                    }

                    // Example: a first reply with start 0, 10 topics and total 25 sets start to
                    // 10. The next pages move it to 20 and then 25, after which onLoadMore stops.
                    // Skipped duplicates still count toward start.
                    topicList.total = result.total;
                    topicList.start = result.start + result.topics.size();

                    recyclerView.getAdapter().notifyDataSetChanged();

                }
            }

            @Override
            public void onFailure(Call<TopicList> call, Throwable t) {

            }
        });
    }

    /**
     * Holds the views of one collected-topic row. refresh fills them from a TopicBrief.
     */
    class ViewHolder  extends BaseViewHolder{

        SimpleDraweeView avatar;
        TextView name;
        TextView title;
        TextView create_time;

        public ViewHolder(View itemView) {
            super(itemView);

            avatar = (SimpleDraweeView) itemView.findViewById(R.id.iv_avatar);
            name = (TextView) itemView.findViewById(R.id.tv_name1);
            title = (TextView) itemView.findViewById(R.id.tv_title);
            create_time = (TextView) itemView.findViewById(R.id.tv_zhanwei);
        }

        void refresh(TopicBrief brief){

            // With no author, the avatar and name are cleared, so a recycled holder keeps nothing
            // of the topic it showed before.
            if (brief.author != null) {
                avatar.setImageURI(General.parseUri(brief.author.avatar));
                name.setText(brief.author.name);
            } else {
                avatar.setImageURI((Uri) null);
                name.setText("");
            }
            title.setText(brief.title);
            create_time.setText(brief.create_time);
        }
    }

    /**
     * Reads topicList directly, so it shows whatever load_data has merged by the time
     * notifyDataSetChanged is called.
     */
    class CollectApdater extends RecyclerView.Adapter<ViewHolder>{

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
           View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.collect_topic_item,viewGroup,false);
           return new ViewHolder(v);
        }

        @Override
        public int getItemCount() {
            if(topicList == null)
                return 0;
            if(topicList.topics == null)
                return 0;
            return topicList.topics.size();
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, final int pos) {
            viewHolder.refresh(topicList.topics.get(pos));
            // Giving the avatar its own click listener makes it clickable. A tap on it is taken by
            // this empty handler, so it does not open the topic.
            viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Looks the topic up at tap time by the position that was bound. The
                    // parcelable is sent under the "topic" key.
                    TopicBrief t = topicList.topics.get(pos);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("topic",t);
                    // Topics in article groups open ArticleTopicActivity. All other topics open
                    // TopicActivity.
                    if(CommonGroup.isArticleGroup(t.gid)){
                        FlowerApp.startActivity(getActivity(), ArticleTopicActivity.class,bundle);
                    }else {
                        FlowerApp.startActivity(getActivity(), TopicActivity.class, bundle);
                    }
                }
            });
        }
    }

    /**
     * Runs on a new thread, but only posts a delayed callback to mHandler. That callback ends
     * either the refresh header or the load-more footer after 2000 ms.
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
     * Created when the fragment is constructed, so it is bound to the looper of that thread. The
     * posted callbacks run there rather than on the worker thread.
     */
    private Handler mHandler = new Handler();
}
