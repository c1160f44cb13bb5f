/*
 * Lists comment notifications for the signed-in person, fetched ten at a time with each message id
 * listed once, and opens the commented topic when a row is tapped. The AnimRFRecyclerView is built
 * in code and returned as the whole view, with a CommentApdater reading commentList. load_data
 * appends each page and advances commentList.start. A tap reads the group, topic and comment ids
 * stored as view tags and starts the article or normal topic screen. It then calls read_message,
 * which marks the local entry read so the row is redrawn in dark gray. Load-more completion is
 * timed by MyRunnable, not by the response.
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
import android.widget.TextView;

import app.FlowerApp;

import bean.Base;
import bean.CommonGroup;
import bean.TopicMessageCommentList;

import com.facebook.drawee.view.SimpleDraweeView;

import custview.rfview.AnimRFRecyclerView;
import custview.rfview.manager.AnimRFLinearLayoutManager;

import flower.flower.ArticleTopicActivity;
import flower.flower.R;
import flower.flower.TopicActivity;

import http.FlowerRestClient;

import httpapi.TopicApi;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.General;

public class FragmentCommentMessage extends Fragment {
    AnimRFRecyclerView recyclerView;

    CommentApdater apdater;
    /**
     * Holds the first successful response object itself. Later pages are appended to its comments
     * list, and its start and total fields control paging.
     */
    TopicMessageCommentList commentList;
    /**
     * Keys are message ids already in commentList; load_data appends a later entry only when its
     * id is absent here.
     */
    HashMap<Integer, Boolean> mapComment = new HashMap<>();

    /**
     * The Handler is created with the fragment, so runnables posted from MyRunnable's worker
     * thread run on the creating thread's looper.
     */
    private Handler mHandler = new Handler();
    /**
     * One listener is shared by every row, and each row identifies itself through the view tags
     * set in onBindViewHolder.
     */
    View.OnClickListener clickListener;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        recyclerView = new AnimRFRecyclerView(getActivity());
        recyclerView.setHasFixedSize(true);
        final AnimRFLinearLayoutManager linearLayoutManager = new AnimRFLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setColor(Color.RED, Color.BLUE);
        recyclerView.setHeaderImageDurationMillis(300L);
        recyclerView.setHeaderImageMinAlpha(0.6f);
        apdater = new CommentApdater();
        recyclerView.setAdapter(apdater);
        // Pull-to-refresh is disabled, which leaves load-more as the paging trigger.
        recyclerView.setRefreshEnable(false);
        recyclerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener() {
            @Override
            public void onRefresh() {
                MyRunnable myRunnable = new MyRunnable(true);
                new Thread(myRunnable).start();
            }

            @Override
            public void onLoadMore() {
                int count_t = 0;
                // While commentList is null, count_t stays 0, so load-more asks for the first page
                // again.
                if (commentList != null) {
                    //判断是否所有数据都加载完毕
                    count_t = commentList.start;
                    // Example: pages of 10 and 7 with total 17 leave start at 17, and 17 >= 17
                    // closes loading with no request.
                    if (count_t >= commentList.total) {
                        recyclerView.loadMoreComplate();
                        return;
                    }
                }
                load_data(count_t,10);

                MyRunnable myRunnable = new MyRunnable(false);
                new Thread(myRunnable).start();
            }
        });
        // The first page of ten arrives asynchronously after this method returns, and by then
        // clickListener below has been assigned.
        load_data(0,10);

        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                int gid = (int) v.getTag(R.id.topic_gid);
                bundle.putInt("gid", gid);
                bundle.putInt("tid", (int) v.getTag(R.id.topic_tid));
                bundle.putInt("cid",(int)v.getTag(R.id.topic_cid));
                // Groups for which CommonGroup.isArticleGroup is true open ArticleTopicActivity,
                // and all others open TopicActivity. Both get the same gid, tid and cid bundle.
                if (CommonGroup.isArticleGroup(gid)) {
                    FlowerApp.startActivity(getActivity(), ArticleTopicActivity.class,bundle);
                } else {
                    FlowerApp.startActivity(getActivity(), TopicActivity.class,bundle);
                }
                // Marking the message read runs after the screen is started and does not wait for
                // it.
                read_message((int)v.getTag(R.id.message_id));
            }
        };
        return recyclerView;
    }
    void read_message(int id) {
        TopicApi api = FlowerRestClient.create_retrofit().create(TopicApi.class);
        // Any HTTP response, even one whose body reports failure, marks the local entry read. Only
        // a failed call leaves it unread.
        api.read_topicmessage(FlowerApp.getInstance().getPeople().get_token(),id).enqueue(new Callback<Base>() {
            @Override
            public void onResponse(Call<Base> call, Response<Base> response) {
                if (commentList != null) {
                    for (int i = 0;i < commentList.comments.size(); i++) {
                        // The loop stops at the first entry with this id; ids are unique in the
                        // list because load_data skips ids it has seen.
                        if (commentList.comments.get(i).id == id) {
                            commentList.comments.get(i).read = true;
                            recyclerView.getAdapter().notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<Base> call, Throwable throwable) {

            }
        });
    }
    void load_data(int start,int count) {
        TopicApi api = FlowerRestClient.create_retrofit().create(TopicApi.class);
        api.get_topicmessage_comment_List(FlowerApp.getInstance().getPeople().get_token(),start,count).enqueue(new Callback<TopicMessageCommentList>() {
            @Override
            public void onResponse(Call<TopicMessageCommentList> call, Response<TopicMessageCommentList> response) {
                TopicMessageCommentList list = response.body();
                if (list != null) {
                    if (list.isOk()) {
                        // A reply without a comments list changes nothing, not even start or
                        // total, so the next load-more repeats the same offset.
                        if (list.comments == null) {
                            return;
                        }
                        // The first non-empty page becomes commentList itself and seeds
                        // mapComment. Later pages append only entries whose ids are not yet seen.
                        if (commentList == null) {
                            mapComment.clear();
                            commentList = list;
                            for (int i = 0;i < list.comments.size(); i++) {
                                // Duplicates are keyed by message id, so a later comment on
                                // a topic already listed is still shown.
                                int id = list.comments.get(i).id;
                                mapComment.put(id, true);
                            }
                        } else {
                            for (int i = 0;i < list.comments.size(); i++) {
                                int id = list.comments.get(i).id;
                                if (mapComment.get(id) == null) {
                                    commentList.comments.add(list.comments.get(i));
                                    mapComment.put(id, true);
                                }
                            }
                        }
                        commentList.total = list.total;
                        // The offset advances by the number of comments returned, duplicates
                        // included; for example, start 10 with 10 comments gives 20.
                        commentList.start = list.start + list.comments.size();
                        // Non-OK replies and failed calls leave the list as it was, with no
                        // message shown.
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onFailure(Call<TopicMessageCommentList> call, Throwable throwable) {

            }
        });
    }

    /**
     * Closes the refresh or load-more indicator two seconds after run by posting through mHandler.
     * The extra thread only performs the post.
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
    class CommentApdater extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.owner_comment_item, parent, false);
            return new ViewHolder(view);
        }
        @Override
        public int getItemCount() {
            if (commentList == null) {
                return 0;
            }
            if (commentList.comments == null) {
                return 0;
            }
            return commentList.comments.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // If msg is null, refresh leaves the views unchanged and this bind sets no tags or
            // listener.
            TopicMessageCommentList.TopicCommentMsg msg = commentList.comments.get(position);
            holder.refresh(msg);
            if (msg != null) {
                holder.itemView.setTag(R.id.message_id,msg.id);
                holder.itemView.setTag(R.id.topic_gid,msg.group_id);
                holder.itemView.setTag(R.id.topic_tid,msg.topic_id);
                // These four tags carry what clickListener needs: the message id for read_message,
                // and gid, tid and cid for the topic screen.
                holder.itemView.setTag(R.id.topic_cid,msg.comment_id);
                holder.itemView.setOnClickListener(clickListener);
            }
        }
    }

    class ViewHolder extends BaseViewHolder {
        SimpleDraweeView avatar;
        TextView name;
        TextView create_time;
        TextView content;

        public ViewHolder(View itemView) {
            super(itemView);
            avatar = (SimpleDraweeView)itemView.findViewById(R.id.iv_avatar);
            name = (TextView)itemView.findViewById(R.id.tv_name1);
            create_time = (TextView)itemView.findViewById(R.id.tv_create_time);
            content = (TextView)itemView.findViewById(R.id.tv_content);
        }

        void refresh(TopicMessageCommentList.TopicCommentMsg msg) {
            // A null message keeps whatever the holder last showed.
            if (msg == null) {
                return;
            }
            avatar.setImageURI(General.parseUri(msg.author.avatar));
            name.setText(msg.author.name);
            content.setText(msg.content);
            create_time.setText(General.make_create_time(msg.create_time));
            // Read entries show dark gray text and unread ones black, so after read_message
            // notifies the adapter the tapped row dims.
            if (msg.read) {
                content.setTextColor(Color.DKGRAY);
            } else {
                content.setTextColor(Color.BLACK);
            }
        }
    }
}
