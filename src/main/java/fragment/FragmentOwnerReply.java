/*
 * Lists the signed-in user's own replies in pages of ten fetched from the server; tapping a row
 * opens TopicCommentActivity with the reply's group, topic, comment and reply ids. onCreateView
 * sets up the list and asks for the first page, and onLoadMore asks for the next one from the
 * offset stored in topicReplyList. The load_data callback adds only replies whose rid is not yet
 * in mapReply, updates the offset and total, and redraws through ReplyApdater. MyRunnable ends the
 * refresh or load-more animation after two seconds, independent of the request.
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

import bean.TopicReply;
import bean.TopicReplyList;

import com.facebook.drawee.view.SimpleDraweeView;

import custview.rfview.AnimRFRecyclerView;
import custview.rfview.manager.AnimRFLinearLayoutManager;

import flower.flower.R;
import flower.flower.TopicCommentActivity;

import http.FlowerRestClient;

import httpapi.PeopleApi;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.General;

public class FragmentOwnerReply extends Fragment {
    AnimRFRecyclerView recyclerView;
    ReplyApdater apdater;
    /**
     * Merged replies from every page received. It is null before the first successful response,
     * and its start field is the offset for the next request.
     */
    TopicReplyList topicReplyList;
    View.OnClickListener clickListener;
    /**
     * Records every rid already shown, so that a reply returned by two overlapping pages appears
     * once. Only key presence is checked.
     */
    HashMap<Integer, Boolean> mapReply=new HashMap<>();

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
        apdater=new ReplyApdater();
        recyclerView.setAdapter(apdater);

        recyclerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener() {
            @Override
            public void onRefresh() {
                // A refresh fetches nothing; it only schedules the header to finish.
                new Thread(new MyRunnable(true)).start();
            }

            @Override
            public void onLoadMore() {
                int start=0;
                if(topicReplyList!=null) {
                    start=topicReplyList.start;
                    // Once the offset reaches the server's total there is nothing left to fetch.
                    // Example: total 12 and start 12 closes the footer without a request.
                    if(start>=topicReplyList.total) {
                        recyclerView.loadMoreComplate();
                        return ;
                    }
                }
                load_data(start, 10);
                // This closes the footer after two seconds, even if the reply to load_data has not
                // arrived.
                new Thread(new MyRunnable(false)).start();
            }
        });
        // The first page, from offset 0 with 10 rows, is requested when the view is created.
        load_data(0, 10);
        clickListener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All four ids come from tags set in onBindViewHolder, which attaches this
                // listener only after setting them, so each unboxing cast has a value.
                int tid=(int)v.getTag(R.id.topic_tid);
                int cid=(int)v.getTag(R.id.topic_cid);
                int rid=(int)v.getTag(R.id.topic_rid);
                int gid=(int)v.getTag(R.id.topic_gid);
                Bundle param=new Bundle();
                param.putInt("gid", gid);
                param.putInt("tid", tid);
                param.putInt("cid", cid);
                param.putInt("rid", rid);
                FlowerApp.startActivity(getActivity(), TopicCommentActivity.class, param);
            }
        };
        return recyclerView;
    }

    /**
     * Fetches get_num of the user's replies from start_index with the user's token; the merge
     * happens later, in the callback.
     */
    void load_data(int start_index, int get_num) {
        PeopleApi api=FlowerRestClient.create_retrofit()
                .create(PeopleApi.class);
        api.get_owner_reply(FlowerApp.getInstance().getPeople().get_token(), start_index, get_num)
                .enqueue(new Callback<TopicReplyList>() {
                    @Override
                    public void onResponse(Call<TopicReplyList> call, Response<TopicReplyList> response) {
                        TopicReplyList topicReplyList_new=response.body();

                        // A null body or a failed isOk() returns early, leaving the offset where
                        // it was, so the same page is asked for again on the next load-more.
                        if(topicReplyList_new==null)
                            return ;
                        if (!topicReplyList_new.isOk()) {
                            return ;
                        }

                        // The first good page is taken as the list and its rids seed mapReply; any
                        // later page contributes only replies with unseen rids.
                        if(topicReplyList==null) {
                            mapReply.clear();
                            topicReplyList=topicReplyList_new;
                            for(int i=0; i<topicReplyList.replys.size(); ++i)
                                mapReply.put(topicReplyList.replys.get(i).rid, true);
                        }
                        else {
                            for(int i=0; i<topicReplyList_new.replys.size(); i++) {
                                if(mapReply.get(topicReplyList_new.replys.get(i).rid)==null) {
                                    topicReplyList.replys.add(topicReplyList_new.replys.get(i));
                                    mapReply.put(topicReplyList_new.replys.get(i).rid, true);
                                }
                            }
                        }
                        topicReplyList.total=topicReplyList_new.total;
                        // The offset advances by the number of rows the server sent, counted from
                        // its own start, so duplicates that were skipped still move it forward.
                        // Example: start 20 with 7 replies gives 27.
                        topicReplyList.start=topicReplyList_new.start+topicReplyList_new.replys.size();
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(Call<TopicReplyList> call, Throwable t) {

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
         * Returns early on a null entry, leaving the recycled row's earlier content in place.
         */
        void refresh(TopicReply topicReply) {
            if(topicReply==null)
                return ;
            // The avatar is taken from the reply's c_author, while the name below is always the
            // signed-in person's.
            avatar.setImageURI(General.parseUri(topicReply.c_author.avatar));
            name.setText(FlowerApp.getInstance().getPeople().get_name());
            content.setText(topicReply.content);
            create_time.setText(General.make_create_time(topicReply.create_time));
        }
    }

    class ReplyApdater extends RecyclerView.Adapter<ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v= LayoutInflater.from(parent.getContext()).inflate(R.layout.owner_reply_item, parent, false);
            ViewHolder viewHolder=new ViewHolder(v);
            return viewHolder;
        }

        @Override
        public int getItemCount() {
            // The row count is zero both before any page has arrived and when replys is null.
            if(topicReplyList==null)
                return 0;
            if(topicReplyList.replys==null)
                return 0;
            return topicReplyList.replys.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final TopicReply topicReply=topicReplyList.replys.get(position);
            holder.refresh(topicReply);
            // A null entry sets no tags or listener, so a recycled row keeps the ones from its
            // previous binding.
            if(topicReply!=null) {
                holder.itemView.setTag(R.id.topic_gid, topicReply.gid);
                holder.itemView.setTag(R.id.topic_tid, topicReply.tid);
                holder.itemView.setTag(R.id.topic_cid, topicReply.cid);
                holder.itemView.setTag(R.id.topic_rid, topicReply.rid);
                holder.itemView.setOnClickListener(clickListener);
            }
        }
    }

    /**
     * Only delays the completion calls; each MyRunnable posts to it from its own short-lived
     * thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Stops the header or footer animation after 2000 ms, choosing refreshComplate or
     * loadMoreComplate by isRefresh.
     */
    class MyRunnable implements Runnable {

        boolean isRefresh;
        public MyRunnable (boolean isRefresh) {
            this.isRefresh = isRefresh;
        }

        @Override
        public void run() {
            // The worker thread's only job is to post this delayed task; the completion call runs
            // through mHandler.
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
