package flower.flower;

import adapter.TopicAdapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import app.FlowerApp;

import bean.Author;
import bean.Base;
import bean.Topic;
import bean.TopicBrief;
import bean.TopicComment;
import bean.TopicCommentList;

import com.torvinor.bauhinia.PeerMessageActivity;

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

/**
 * A 同城花友 topic with its comments, as TopicActivity shows one, and a private message to its
 * author.
 */
public class CityTopicActivity extends Activity {
    private AnimRFRecyclerView recyclerView;
    TopicAdapter adapter;
    TopicBrief brief;
    private Handler mHandler = new Handler();
    EditText comment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_city_topic);
        brief = getIntent().getExtras().getParcelable("topic");
        init();
    }

    //发表评论 (btn_send android:onClick)
    public void onClick(View v) {
        if(ClickFilter.filter())
            return;
        if(FlowerApp.getInstance().auto_login())
            return;
        text_comment();
    }

    void init() {
        recyclerView = (AnimRFRecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new AnimRFLinearLayoutManager(this));
        recyclerView.setColor(Color.RED, Color.BLUE);
        recyclerView.setHeaderImageDurationMillis(300);
        recyclerView.setHeaderImageMinAlpha(0.6f);
        adapter = new TopicAdapter();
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

        comment = (EditText) findViewById(R.id.et_sendmessage);

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        findViewById(R.id.bt_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ClickFilter.filter()) return;

                if(FlowerApp.getInstance().auto_login() == false)
                    message();
            }
        });

        requestData();
    }

    //私信帖子作者
    void message() {
        Author author = adapter.topic != null ? adapter.topic.brief.author : brief.author;
        if(author == null) return;

        Intent intent = new Intent(this, PeerMessageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("peer_uid", (long)author.uid);
        intent.putExtra("peer_name", author.name);
        intent.putExtra("peer_avatar", author.avatar);
        intent.putExtra("my_name", FlowerApp.getInstance().getPeople().get_name());
        intent.putExtra("my_avatar", FlowerApp.getInstance().getPeople().get_avatar());
        intent.putExtra("current_uid", (long)FlowerApp.getInstance().getPeople().get_uid());
        startActivity(intent);
    }

    void loadMoreComplate() {
        if(adapter.topic == null) {
            requestData();
            return;
        }
        int start = 0;
        if(adapter.topic.comment != null)
            start = adapter.topic.comment.start;
        requestComment(start, 10);
    }

    //下载帖子
    void requestData() {
        TopicApi api = FlowerRestClient.create_retrofit().create(TopicApi.class);
        api.get_topic(FlowerApp.getInstance().getPeople().get_token(), brief.tid, brief.gid).enqueue(new Callback<Topic>() {
            @Override
            public void onResponse(Call<Topic> call, Response<Topic> response) {
                Topic info = response.body();
                if(info == null)
                    return;
                if(info.isOk()) {
                    adapter.setTopic(info);
                    recyclerView.getAdapter().notifyDataSetChanged();
                } else {
                    Toast.makeText(getBaseContext(), "请求帖子数据错误", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Topic> call, Throwable t) {
                Toast.makeText(getBaseContext(), "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
    }

    //下载评论列表
    void requestComment(int start, int count) {
        TopicApi api = FlowerRestClient.create_retrofit().create(TopicApi.class);
        api.get_comment_list(FlowerApp.getInstance().getPeople().get_token(),
                brief.tid, brief.gid, start, count).enqueue(new Callback<TopicCommentList>() {
            @Override
            public void onResponse(Call<TopicCommentList> call, Response<TopicCommentList> response) {
                TopicCommentList info = response.body();
                if(info != null && info.isOk()) {
                    adapter.add_comment(info);
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<TopicCommentList> call, Throwable t) {
                Toast.makeText(getBaseContext(), "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
    }

    void text_comment() {
        final String content_str = comment.getText().toString();
        if(content_str.isEmpty() || adapter.topic == null)
            return;
        TopicApi api = FlowerRestClient.create_retrofit().create(TopicApi.class);
        api.new_comment(FlowerApp.getInstance().getPeople().get_token(),
                brief.tid, brief.gid, content_str, adapter.topic.brief.author.uid).enqueue(new Callback<Base>() {
            @Override
            public void onResponse(Call<Base> call, Response<Base> response) {
                Base info = response.body();
                if(info == null || !info.isOk())
                    return;
                comment.setText("");
                // The new comment is shown locally, as TopicActivity does.
                TopicComment cm = new TopicComment();
                cm.author = FlowerApp.getInstance().getPeople().get_author();
                cm.cid = info.id;
                cm.tid = brief.tid;
                cm.gid = brief.gid;
                cm.content = content_str;
                cm.create_time = General.get_create_time();
                TopicCommentList r = new TopicCommentList();
                r.comments = new ArrayList<>();
                r.start = -1;
                r.total = 1;
                if(adapter.topic.comment != null) {
                    r.total = adapter.topic.comment.total + 1;
                    r.start = adapter.topic.comment.start - 1;
                }
                r.comments.add(cm);
                adapter.add_comment(r);
                recyclerView.getAdapter().notifyItemRangeInserted(adapter.getItemCount(), 1);
            }

            @Override
            public void onFailure(Call<Base> call, Throwable t) {
            }
        });
    }

    void back() {
        FlowerApp.finishActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
            back();
        return super.onKeyDown(keyCode, event);
    }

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
                    if(isRefresh) {
                        recyclerView.getAdapter().notifyDataSetChanged();
                        recyclerView.refreshComplate();
                    } else {
                        loadMoreComplate();
                        recyclerView.loadMoreComplate();
                    }
                }
            }, 2000);
        }
    }
}
