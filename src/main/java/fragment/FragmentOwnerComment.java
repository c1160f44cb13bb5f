/*
 * Shows the signed-in user's own comments in a paged list that loads ten rows at a time from the
 * server, and opens the matching topic screen when a row is tapped. onCreateView builds the list
 * and requests the first page; each later page is requested from onLoadMore, using the offset kept
 * in topicCommentList. The callback in load_data merges each page into that shared list, skipping
 * any cid already recorded in mapComment, then redraws through CommentApdater. MyRunnable clears
 * the list's loading state after a fixed two-second delay that is not tied to the request
 * finishing.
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

import bean.CommonGroup;
import bean.TopicComment;
import bean.TopicCommentList;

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

public class FragmentOwnerComment extends Fragment {
    AnimRFRecyclerView recyclerView;
    CommentApdater apdater;
    /**
     * Holds the rows from all pages merged so far. It is null until the first successful response,
     * and its start field holds the offset of the next page to request.
     */
    TopicCommentList topicCommentList;
    View.OnClickListener clickListener;
    /**
     * Set of cids already in the list, used to drop rows that come back twice when pages overlap.
     * The value is always true; only whether a key is present matters.
     */
    HashMap<Integer, Boolean> mapComment=new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView=new AnimRFRecyclerView(getActivity());
        recyclerView.setHasFixedSize(true);
        AnimRFLinearLayoutManager layoutManager=new AnimRFLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setColor(Color.RED, Color.BLUE);
        recyclerView.setHeaderImageDurationMillis(300);
        recyclerView.setHeaderImageMinAlpha(0.6f);
        apdater=new CommentApdater();
        recyclerView.setAdapter(apdater);
        // Pull-to-refresh is switched off here, so only the load-more path fetches pages.
        recyclerView.setRefreshEnable(false);

        recyclerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener() {
            @Override
            public void onRefresh() {
                // Nothing is reloaded on refresh; only the header's finished state is scheduled.
                new Thread(new MyRunnable(true)).start();
            }

            @Override
            public void onLoadMore() {
                int start=0;
                if(topicCommentList!=null) {
                    start=topicCommentList.start;
                    // Example: after pages of 10 and 5 rows with a total of 15, start is 15, so no
                    // request is sent and the footer is closed at once.
                    if(start>=topicCommentList.total) {
                        recyclerView.loadMoreComplate();
                        return ;
                    }
                }
                load_data(start, 10);
                // The footer is closed two seconds later, whether or not the request above has
                // answered.
                new Thread(new MyRunnable(false)).start();
            }
        });
        // The first page, offset 0 and size 10, is requested as soon as the view is built; its
        // rows arrive later in the callback.
        load_data(0, 10);
        clickListener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle param=new Bundle();
                // The three ids are read back from view tags set in onBindViewHolder. The listener
                // is attached only to rows that set those tags, so each int cast finds a value.
                int gid=(int)v.getTag(R.id.topic_gid);
                param.putInt("gid", gid);
                param.putInt("tid", (int) v.getTag(R.id.topic_tid));
                param.putInt("cid", (int) v.getTag(R.id.topic_cid));
                // The group id alone decides the screen: article groups open ArticleTopicActivity
                // and all others open TopicActivity.
                if(CommonGroup.isArticleGroup(gid))
                    FlowerApp.startActivity(getActivity(), ArticleTopicActivity.class, param);
                else
                    FlowerApp.startActivity(getActivity(), TopicActivity.class, param);
            }
        };
        return recyclerView;
    }

    /**
     * Requests get_num comments starting at start_index, using the current user's token, and
     * merges the result inside the asynchronous callback.
     */
    void load_data(int start_index, int get_num) {
        PeopleApi api=FlowerRestClient.create_retrofit()
                .create(PeopleApi.class);
        api.get_owner_comment(FlowerApp.getInstance().getPeople().get_token(), start_index, get_num)
                .enqueue(new Callback<TopicCommentList>() {
                    @Override
                    public void onResponse(Call<TopicCommentList> call, Response<TopicCommentList> response) {
                        TopicCommentList topicCommentList_new=response.body();
                        // An empty body, or one whose isOk() is false, leaves the list and the
                        // offset unchanged, so the next load-more asks for the same offset again.
                        if(topicCommentList_new==null)
                            return ;
                        if(!topicCommentList_new.isOk())
                            return ;
                        // The first successful page becomes the list itself and seeds mapComment.
                        // Later pages are appended only for cids not seen yet.
                        if(topicCommentList==null) {
                            mapComment.clear();
                            topicCommentList=topicCommentList_new;
                            for(int i=0; i<topicCommentList.comments.size(); ++i)
                                mapComment.put(topicCommentList.comments.get(i).cid, true);
                        }
                        else {
                            for(int i=0; i<topicCommentList_new.comments.size(); i++) {
                                if(mapComment.get(topicCommentList_new.comments.get(i).cid)==null) {
                                    topicCommentList.comments.add(topicCommentList_new.comments.get(i));
                                    mapComment.put(topicCommentList_new.comments.get(i).cid, true);
                                }
                            }
                        }
                        topicCommentList.total=topicCommentList_new.total;
                        // The next offset is the server's reported start plus the number of rows
                        // it sent, not the list size, so skipped duplicates still advance it.
                        // Example: start 10 with 10 rows gives 20.
                        topicCommentList.start=topicCommentList_new.start+topicCommentList_new.comments.size();
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(Call<TopicCommentList> call, Throwable t) {

                    }
                });
    }

    class ViewHolder extends BaseViewHolder {
        SimpleDraweeView avatar;
        TextView name, create_time;
        TextView content;

        public ViewHolder(View itemView) {
            super(itemView);
            avatar=(SimpleDraweeView)itemView.findViewById(R.id.iv_avatar);
            name=(TextView)itemView.findViewById(R.id.tv_name1);
            create_time=(TextView)itemView.findViewById(R.id.tv_create_time);
            content=(TextView)itemView.findViewById(R.id.tv_content);
        }

        /**
         * For a null entry the views are left as they are, so a recycled row keeps its old
         * content.
         */
        void refresh(TopicComment topicComment) {
            if(topicComment==null)
                return ;
            avatar.setImageURI(General.parseUri(topicComment.author.avatar));
            // The name shown is the signed-in person's, while the avatar comes from the comment's
            // author.
            name.setText(FlowerApp.getInstance().getPeople().get_name());
            content.setText(topicComment.content);
            create_time.setText(General.make_create_time(topicComment.create_time));
        }
    }

    class CommentApdater extends RecyclerView.Adapter<ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v= LayoutInflater.from(parent.getContext()).inflate(R.layout.owner_comment_item, parent, false);
            ViewHolder viewHolder=new ViewHolder(v);
            return viewHolder;
        }

        @Override
        public int getItemCount() {
            // A missing list and a list without comments both count as zero rows.
            if(topicCommentList==null)
                return 0;
            if(topicCommentList.comments==null)
                return 0;
            return topicCommentList.comments.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final TopicComment topicComment=topicCommentList.comments.get(position);
            holder.refresh(topicComment);
            // Tags and the click listener are set only for non-null entries, so a recycled row
            // bound to null keeps its previous tags and listener.
            if(topicComment!=null) {
                holder.itemView.setTag(R.id.topic_gid, topicComment.gid);
                holder.itemView.setTag(R.id.topic_tid, topicComment.tid);
                holder.itemView.setTag(R.id.topic_cid, topicComment.cid);
                holder.itemView.setOnClickListener(clickListener);
            }
        }
    }

    /**
     * Used only to delay the completion calls; MyRunnable posts to it from a background thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Ends the refresh or load-more animation 2000 ms after it starts; isRefresh picks which of
     * the two completion calls runs.
     */
    class MyRunnable implements Runnable {

        boolean isRefresh;
        public MyRunnable (boolean isRefresh) {
            this.isRefresh = isRefresh;
        }

        @Override
        public void run() {
            // The new thread only posts this delayed task and then exits; the completion call
            // itself runs through mHandler.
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
}
