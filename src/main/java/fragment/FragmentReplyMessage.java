/*
 * Lists the signed-in user's topic reply messages in a pull-to-refresh list and loads them from
 * the server ten at a time. load_data takes the first page as the whole list and appends later
 * pages, skipping ids already seen; it then moves start past the page so that onLoadMore knows
 * where to continue and when to stop. Tapping a row reads the ids stored as view tags, opens the
 * comment screen with them, and asks the server to mark the message read; on success the row's
 * text turns dark gray. A pull-to-refresh fetches nothing and only ends its animation after two
 * seconds.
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
import bean.TopicMessageReplyList;

import com.facebook.drawee.view.SimpleDraweeView;

import custview.rfview.AnimRFRecyclerView;
import custview.rfview.manager.AnimRFLinearLayoutManager;

import flower.flower.R;
import flower.flower.TopicCommentActivity;

import http.FlowerRestClient;

import httpapi.TopicApi;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.General;

public class FragmentReplyMessage extends Fragment {
    AnimRFRecyclerView recyclerView;
    /**
     * Null until the first page arrives. After that, its start field holds the next offset to
     * request and total holds the server's count, both set by load_data.
     */
    TopicMessageReplyList topicReplyList;
    ReplyApdater apdater;
    /**
     * Keyed by message id. After the first page, a reply is appended only if no earlier reply had
     * the same id.
     */
    HashMap<Integer, Boolean> mapReply = new HashMap<>();
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, so the
     * delayed completion runs there and not on the worker thread that posts it.
     */
    private Handler mHandler = new Handler();
    /**
     * One listener shared by every row. It is assigned in onCreateView before the view is
     * returned, and onBindViewHolder attaches it to each row's itemView.
     */
    View.OnClickListener clickListener;

    // Ends the refresh / load-more animation after a fixed delay.
    class MyRunnable implements Runnable {
        boolean isRefresh;

        public MyRunnable(boolean isRefresh) {
            super();
            this.isRefresh = isRefresh;
        }

        @Override
        public void run() {
            // The post is made from a new worker thread, and the handler runs the completion after
            // 2000 ms whether or not any request has finished.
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

        /**
         * A null entry returns early and leaves the recycled views showing their previous content.
         * Read replies are drawn in dark gray and unread ones in black, so read_message only has
         * to flip read and redraw.
         */
        void refresh(TopicMessageReplyList.TopicReplyMsg t) {
            if (t == null) {
                return;
            }

            avatar.setImageURI(General.parseUri(t.author.avatar));
            name.setText(t.author.name);
            content.setText(t.content);

            if (t.read) {
                content.setTextColor(Color.DKGRAY);
            } else {
                content.setTextColor(Color.BLACK);
            }
            create_time.setText(General.make_create_time(t.create_time));


            setTag(avatar, t);
            setTag(name, t);
            setTag(content, t);
            setTag(create_time, t);
        }

        /**
         * Stores the five ids under separate resource keys so one view can carry all of them. The
         * click listener reads them back by the same keys and unboxes them as Integer.
         */
        void setTag(View view, TopicMessageReplyList.TopicReplyMsg t) {
            view.setTag(R.id.message_id, t.id);
            view.setTag(R.id.topic_gid, t.group_id);
            view.setTag(R.id.topic_tid, t.topic_id);
            view.setTag(R.id.topic_cid, t.comment_id);
            view.setTag(R.id.topic_rid, t.reply_id);
        }
    }

    class ReplyApdater extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.owner_reply_item, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            // Zero rows until load_data has stored a first page.
            if (topicReplyList == null) {
                return 0;
            }
            if (topicReplyList.replys == null) {
                return 0;
            }
            return topicReplyList.replys.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The element itself may be null. refresh ignores it, and the tags and listener are
            // set only for non-null messages.
            TopicMessageReplyList.TopicReplyMsg msg = topicReplyList.replys.get(position);
            holder.refresh(msg);
            if (msg != null) {
                holder.itemView.setTag(R.id.topic_gid, msg.group_id);
                holder.itemView.setTag(R.id.message_id, msg.id);
                holder.itemView.setTag(R.id.topic_tid, msg.topic_id);
                holder.itemView.setTag(R.id.topic_cid, msg.comment_id);
                holder.itemView.setTag(R.id.topic_rid, msg.reply_id);
                holder.itemView.setOnClickListener(clickListener);

            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The list is built in code and is the fragment's entire view; no layout is inflated.
        recyclerView = new AnimRFRecyclerView(getActivity());
        recyclerView.setHasFixedSize(true);
        AnimRFLinearLayoutManager linearLayoutManager = new AnimRFLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setColor(Color.RED, Color.BLUE);
        recyclerView.setHeaderImageDurationMillis(300);
        recyclerView.setHeaderImageMinAlpha(0.6f);

        apdater = new ReplyApdater();
        recyclerView.setAdapter(apdater);

        recyclerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener() {
            @Override
            public void onRefresh() {
                new Thread(new MyRunnable(true)).start();
            }

            @Override
            public void onLoadMore() {
                // Offset 0 applies when no page has loaded yet. For example, with total 23 the
                // offsets go 0, 10, 20; at 23 the call only ends the animation.
                int start = 0;
                if (topicReplyList != null) {
                    start = topicReplyList.start;
                    if (start >= topicReplyList.total) {
                        recyclerView.loadMoreComplate();
                        return;
                    }
                }
                load_data(start, 10);
                // The load-more animation ends after the fixed delay, independently of when the
                // response arrives.
                new Thread(new MyRunnable(false)).start();

            }
        });

        // Requests the first page; its response fills topicReplyList and the id map.
        load_data(0, 10);

        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int msgid = (Integer)v.getTag(R.id.message_id);
                int tid = (Integer)v.getTag(R.id.topic_tid);
                int cid = (Integer)v.getTag(R.id.topic_cid);
                int rid = (Integer)v.getTag(R.id.topic_rid);
                int gid = (Integer)v.getTag(R.id.topic_gid);

                Bundle bundle = new Bundle();
                bundle.putInt("gid", gid);
                bundle.putInt("tid", tid);
                bundle.putInt("cid", cid);
                bundle.putInt("rid", rid);
                FlowerApp.startActivity(getActivity(), TopicCommentActivity.class, bundle);
                // The read request is sent after the comment screen is started, and its outcome
                // does not affect that navigation.
                read_message(msgid);

            }
        };
        return recyclerView;
    }

    /**
     * On an ok reply, sets read on the first loaded reply with this id and redraws every row. A
     * failed call is ignored, so the row keeps its unread color.
     */
    void read_message(final int mid)  {
        TopicApi api = FlowerRestClient.create_retrofit().create(TopicApi.class);
        String token = FlowerApp.getInstance().getPeople().get_token();
        Call<Base> call = api.read_topicmessage(token, mid);
        call.enqueue(new Callback<Base>() {
            @Override
            public void onResponse(Call<Base> call, Response<Base> response) {
                Base b = response.body();
                // Covers a reply that arrives before any page has loaded.
                if (b == null || !b.isOk() || topicReplyList == null) {
                    return;
                }

                for (int i = 0; i < topicReplyList.replys.size(); ++i) {
                    if (topicReplyList.replys.get(i).id == mid) {
                        topicReplyList.replys.get(i).read = true;
                        recyclerView.getAdapter().notifyDataSetChanged();
                        break;
                    }
                }

            }

            @Override
            public void onFailure(Call<Base> call, Throwable t) {

            }
        });
    }

    void load_data(int start, int limit) {
        TopicApi api = FlowerRestClient.create_retrofit().create(TopicApi.class);
        String token = FlowerApp.getInstance().getPeople().get_token();
        Call<TopicMessageReplyList> call = api.get_topicmessage_reply_List(token, start, limit);
        call.enqueue(new Callback<TopicMessageReplyList>() {
            @Override
            public void onResponse(Call<TopicMessageReplyList> call, Response<TopicMessageReplyList> response) {
                TopicMessageReplyList messageList = response.body();
                // A null body, a not-ok status or a null reply list drops the response and leaves
                // the list unchanged.
                if (messageList == null || !messageList.isOk() || messageList.replys ==  null) {
                    return;
                }


                // The first successful page becomes the list object itself, and the id map is
                // rebuilt from its replies.
                if (topicReplyList == null) {
                    mapReply.clear();
                    topicReplyList = messageList;
                    for (int i = 0; i < messageList.replys.size(); ++i) {
                        int id = messageList.replys.get(i).id;
                        mapReply.put(id, true);
                    }

                } else {
                    // Later pages append only ids not yet in mapReply, so a reply that moved onto
                    // the next server page appears once.
                    for (int i = 0; i < messageList.replys.size(); ++i) {
                        int id = messageList.replys.get(i).id;
                        if (mapReply.get(id)  == null) {
                            topicReplyList.replys.add(messageList.replys.get(i));
                            mapReply.put(id, true);
                        }
                    }
                }
                topicReplyList.total = messageList.total;
                // The new start is the response's start plus the full page size, counting skipped
                // duplicates. For example, start 10 with 10 replies, 2 of them already seen,
                // appends 8 and sets start to 20.
                topicReplyList.start = messageList.start + messageList.replys.size();
                recyclerView.getAdapter().notifyDataSetChanged();

            }

            @Override
            public void onFailure(Call<TopicMessageReplyList> call, Throwable t) {

            }
        });
    }


}
