/*
 * Shows one topic comment with its replies and lets the signed-in user answer the comment or one
 * of its repliers. The comment comes either as a parcel under "topiccomment" or, when that is
 * absent, from a query_comment request by gid, tid and cid. Either way the same object is shared
 * with TopicCommentAdapter, which renders it and holds select_uid, the uid being answered (0 means
 * the comment's author). Load-more pages further replies from reply.start, and a successful post
 * appends a locally built reply so the list updates without a reload.
 */
package flower.flower;

import adapter.TopicCommentAdapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.FlowerApp;

import bean.Author;
import bean.Base;
import bean.TopicComment;
import bean.TopicReply;
import bean.TopicReplyList;

import custview.rfview.AnimRFRecyclerView;
import custview.rfview.manager.AnimRFLinearLayoutManager;

import http.FlowerRestClient;

import httpapi.TopicApi;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.ClickFilter;
import util.General;

public class TopicCommentActivity extends Activity {
    private Handler mHandler = new Handler();
    ImageView back;
    AnimRFRecyclerView recyclerView;
    TopicCommentAdapter adapter;

    EditText editText;
    Button send;
    /**
     * Null until the parcel is read or query_comment succeeds; requestData and reply do nothing
     * while it is null.
     */
    TopicComment comment;
    /**
     * Sent as the topic author uid with each new reply; reply() overwrites it from
     * comment.topic_author whenever that is present.
     */
    int topic_author;
    TextView lc;
    TextView reply_target;

    /**
     * Runs on a plain background thread only to schedule work on mHandler. That handler belongs to
     * the main thread because the field is set while the activity is constructed there, so the
     * completion runs 2000 ms later on the UI thread, where view calls are allowed.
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
                        refreshComplate();
                        recyclerView.refreshComplate();
                    } else {
                        loadMoreComplate();
                        recyclerView.loadMoreComplate();
                    }
                }
            }, 2000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_topic_comment);
        int gid;
        int tid;
        int cid;

        if (getIntent() != null) {
            Bundle e = getIntent().getExtras();
            comment = e.getParcelable("topiccomment");
            if (comment != null) {
                if (comment.reply != null && comment.reply.replys != null) {
                    // Moves the paging offset past the replies already carried in the parcel, so
                    // load-more asks for the next page. For example, start 0 with 3 replies
                    // becomes 3, and the first load-more requests replies from 3 onward, 10 at a
                    // time.
                    comment.reply.start += comment.reply.replys.size();
                }
                topic_author = e.getInt("topic_author");
            } else {
                gid = e.getInt("gid");
                tid = e.getInt("tid");
                cid = e.getInt("cid");
                e.getInt("rid");
                // Enqueued before init() builds the adapter; Retrofit delivers the response on the
                // main thread after onCreate returns, so the callback finds the adapter in place.
                request_comment_data(gid, tid, cid);
            }
            e.getInt("lou");
        }
        init();
    }

    public void refreshComplate() {
    }

    /**
     * Reads the offset from the adapter's copy of the comment rather than the field, falling back
     * to 0 when no reply page exists yet, and asks for 10 more replies.
     */
    public void loadMoreComplate() {
        int start = 0;
        if (adapter.comment != null && adapter.comment.reply != null) start = adapter.comment.reply.start;
        requestData(start, 10);
    }

    void requestData(int start, int count) {
        if (comment == null) return;
        // A failure or a non-ok body leaves the list as it was; on success add_reply merges the
        // page into the adapter's comment.
        FlowerRestClient.create_retrofit().create(TopicApi.class).get_reply_list(
                FlowerApp.getInstance().getPeople().get_token(), comment.tid,
                comment.gid, comment.cid, start, count).enqueue(new Callback<TopicReplyList>() {
            @Override
            public void onResponse(Call<TopicReplyList> call, Response<TopicReplyList> response) {
                TopicReplyList list = response.body();
                if (list == null) return;
                if (list.isOk()) {
                    adapter.add_reply(list);
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<TopicReplyList> call, Throwable t) {

            }
        });
    }

    public void init() {
        reply_target = (TextView)findViewById(R.id.reply_tv);
        editText = (EditText)findViewById(R.id.emoji_titile_input);
        send = (Button)findViewById(R.id.emoji_title_send);
        back = (ImageView)findViewById(R.id.iv_back);
        recyclerView = (AnimRFRecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        AnimRFLinearLayoutManager layoutManager = new AnimRFLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setColor(Color.RED, Color.BLUE);
        recyclerView.setHeaderImageDurationMillis(300);
        recyclerView.setHeaderImageMinAlpha(0.6f);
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
        // The comment may still be null here while it is being fetched; request_comment_data later
        // passes it in with setComment.
        adapter = new TopicCommentAdapter(this.comment, reply_target);
        recyclerView.setAdapter(adapter);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ClickFilter.filter() returning true drops the tap; reply() runs only when
                // FlowerApp.auto_login() returns false.
                if (ClickFilter.filter()) return;
                if (!FlowerApp.getInstance().auto_login()) reply();
            }
        });

        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // A delete key press on an empty field cancels the chosen reply target: the label
                // is cleared and select_uid goes back to 0, so the next reply addresses the
                // comment author. Returning true consumes that key, while every other key falls
                // through to the EditText.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        if (editText.getText().toString().isEmpty()
                                || editText.getText().toString() == "") {
                            reply_target.setText("");
                            adapter.select_uid = 0;
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
    }

    void back() {
        FlowerApp.finishActivity(this);
    }

    void request_comment_data(int gid, int tid, int cid) {
        FlowerRestClient.create_retrofit().create(TopicApi.class)
                .query_comment(FlowerApp.getInstance().getPeople().get_token(), gid, tid, cid)
                .enqueue(new Callback<TopicComment>() {
                    @Override
                    public void onResponse(Call<TopicComment> call, Response<TopicComment> response) {
                        TopicComment topicComment = response.body();
                        if (topicComment == null) return;
                        if (topicComment.isOk()) {
                            comment = topicComment;
                            adapter.setComment(comment);
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(Call<TopicComment> call, Throwable t) {

                    }
                });
    }

    void reply() {
        if (comment == null) return;

        String reply_content = editText.getText().toString();
        TopicApi topicApi = FlowerRestClient.create_retrofit().create(TopicApi.class);
        // Empty text stops here, after the API proxy is created but before any request is sent.
        if (reply_content.isEmpty()) return;

        if (comment.topic_author != null) {
            topic_author = comment.topic_author.uid;
        }

        int parent_uid = comment.author.uid;
        // A non-zero select_uid addresses that replier; otherwise the comment author is addressed.
        int to_uid = adapter.select_uid != 0 ? adapter.select_uid: parent_uid;
        Author to = comment.author;
        // The loop only finds the Author object for the local echo. With select_uid 42 and a reply
        // whose r_author uid is 42, that author becomes c_author; with no match the comment author
        // is kept while 42 is still sent as to_uid.
        if (to_uid != parent_uid) for (TopicReply r : comment.reply.replys) if (r.r_author.uid == to_uid) to = r.r_author;
        final Author c_author = to;
        topicApi.new_reply(FlowerApp.getInstance().getPeople().get_token(), comment.tid, comment.gid, comment.cid,
                to_uid, comment.author.uid, topic_author, reply_content).enqueue(new Callback<Base>() {
            @Override
            public void onResponse(Call<Base> call, Response<Base> response) {
                Base base = response.body();
                if (base == null) return;

                if (base.isOk()) {
                    editText.setText("");
                    adapter.select_uid = 0;
                    editText.setHint("说点什么吧");
                    if (adapter.comment != null) {
                        TopicReply topicreply = new TopicReply();
                        topicreply.c_author = c_author;
                        topicreply.r_author = FlowerApp.getInstance().getPeople().get_author();
                        // The server-returned id becomes the reply id; the creation time is taken
                        // locally.
                        topicreply.rid = base.id;
                        topicreply.content = reply_content;
                        topicreply.create_time = General.get_create_time();
                        // Wraps the single reply as a page so add_reply can merge it. With an
                        // existing total of 5 and start of 3, the page carries total 6 and start
                        // 2; with no reply page yet, total is 1 and start is -1.
                        TopicReplyList list = new TopicReplyList();
                        list.replys = new ArrayList<TopicReply>();
                        list.start = -1;
                        list.total = 1;
                        if (adapter.comment.reply != null) {
                            list.total = adapter.comment.reply.total+1;
                            // the new reply shifts the paging start back by one
                            list.start = adapter.comment.reply.start-1;
                        }
                        list.replys.add(topicreply);
                        adapter.add_reply(list);
                    }
                    // Counts the items after the merge and notifies one insertion at that index.
                    int pos = adapter.getItemCount();
                    recyclerView.getAdapter().notifyItemRangeInserted(pos, 1);
                    okhideKeyboard();
                }
            }

            @Override
            public void onFailure(Call<Base> call, Throwable t) {

            }
        });
    }

    /**
     * Resets the reply target and hint, then moves focus to the send button before hiding the soft
     * keyboard through the focused window's token; returns true only when the keyboard was active
     * for the input field.
     */
    private boolean okhideKeyboard() {
        adapter.select_uid = 0;
        editText.setHint("说点什么吧");
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive(editText)) {
            send.requestFocus();
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                back();
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
