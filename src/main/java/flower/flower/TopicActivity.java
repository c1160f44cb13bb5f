/*
 * Shows one forum topic with its comments in a pull-to-refresh list and lets the user post a
 * comment. The topic's ids come from the launching intent, either as a TopicBrief under "topic" or
 * as separate gid and tid ints, and brief then identifies the topic in every request. init builds
 * the list and calls requestData, which loads the topic into TopicAdapter and copies its author
 * into brief. Load-more then fetches comments ten at a time, and a posted comment is appended
 * locally once the server accepts it.
 */
package flower.flower;

import adapter.TopicAdapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import app.FlowerApp;

import bean.Base;
import bean.Topic;
import bean.TopicBrief;
import bean.TopicComment;
import bean.TopicCommentList;

import custview.rfview.AnimRFRecyclerView;
import custview.rfview.manager.AnimRFLinearLayoutManager;

import http.FlowerRestClient;

import httpapi.TopicApi;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import util.ClickFilter;
import util.General;

public class TopicActivity extends Activity {
    private AnimRFRecyclerView recyclerView;
    TopicAdapter adapter;
    TopicBrief brief;
    /**
     * Created on the main thread at field initialisation, so runnables posted to it run on the UI
     * thread.
     */
    private Handler mHandler = new Handler();
    private PowerManager.WakeLock wakeLock;
    private ImageView back;

    EditText comment;
    Button keyboard;
    Button send;
    private InputMethodManager manager;//软键盘管理

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //去掉标题栏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_topic);

        // A parcelled TopicBrief under "topic" wins; otherwise a bare brief is built from the gid
        // and tid ints, leaving author unset until requestData fills it.
        if(getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            if(bundle != null) {
                brief = bundle.getParcelable("topic");
                if(brief == null){
                    brief = new TopicBrief();
                    brief.gid = bundle.getInt("gid");
                    brief.tid = bundle.getInt("tid");
                }
            }
        }
        init();
    }

    /**
     * Send handler. ClickFilter drops rapid repeat taps, and when auto_login() returns true the
     * comment is not sent.
     */
    public void onClick(View v){
        //防抖动
        if(ClickFilter.filter())
            return;
        //需要登陆
        if(FlowerApp.getInstance().auto_login())
            return;
        //发表评论
        text_comment();
    }

    private void hideKeyboard() {
        // Hides only when the window's soft input mode is not STATE_HIDDEN and some view has
        // focus, since the focused view supplies the window token.
        if(this.getWindow().getAttributes().softInputMode !=
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() == null) {
            } else {
                manager.hideSoftInputFromWindow(getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    public void editClick(View v) {
    }

    /**
     * Redraws the current data without fetching anything.
     */
    public void refreshComplate(){
       this.recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Loads the topic itself if it has not arrived yet; otherwise asks for 10 comments starting at
     * topic.comment.start, or at 0 when the topic has no comment block.
     */
    public void loadMoreComplate(){
        if(adapter == null || adapter.topic == null){
            requestData();
            return;
        }
        Topic topic = adapter.topic;
        int start = 0;
        if(topic.comment != null)
            start = topic.comment.start;
        //加载评论
        requestComment(start, 10);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // release() on a lock that is not held throws, hence the isHeld check.
        if(wakeLock.isHeld()){
            wakeLock.release();
        }
    }

    //下载帖子
    void requestData(){
        Retrofit retrofit = FlowerRestClient.create_retrofit();
        TopicApi platformApi = retrofit.create(TopicApi.class);
        // Every request carries the user's token with the topic's tid and gid.
        Call<Topic> call = platformApi.get_topic(FlowerApp.getInstance().getPeople().get_token(), brief.tid, brief.gid);
        call.enqueue(new Callback<Topic>() {
            @Override
            public void onResponse(Call<Topic> call, Response<Topic> response) {
                Topic info =  response.body();
                if(info == null)
                    return;
                if(info.isOk()){
                    adapter.setTopic(info);
                    // The author is kept on brief so text_comment can send its uid with a new
                    // comment.
                    brief.author = info.brief.author;
                    //本地客户端刷新
                    recyclerView.getAdapter().notifyDataSetChanged();
                }else{//服务响应错误
                    Toast.makeText(getBaseContext(),"请求帖子数据错误" , Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Topic> call, Throwable t) {
                //网络请求错误
                Toast.makeText(getBaseContext(),"网络错误" , Toast.LENGTH_SHORT).show();
            }
        });
    }


    //下载评论列表
    void requestComment(int start, int count){
        Retrofit retrofit = FlowerRestClient.create_retrofit();
        TopicApi platformApi = retrofit.create(TopicApi.class);
        Call<TopicCommentList> call = platformApi.
                get_comment_list(FlowerApp.getInstance().getPeople().get_token(),
                        brief.tid, brief.gid, start, count);
        call.enqueue(new Callback<TopicCommentList>() {
            @Override
            public void onResponse(Call<TopicCommentList> call, Response<TopicCommentList> response) {
                TopicCommentList info =  response.body();
                // Replies that are null or not ok are dropped silently; only a network failure
                // shows a message.
                if(info != null && info.isOk()){
                    adapter.add_comment(info);
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<TopicCommentList> call, Throwable t) {
                //网络请求错误
                Toast.makeText(getBaseContext(),"网络错误" , Toast.LENGTH_SHORT).show();
            }
        });
    }

    void init(){
        manager = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Keeps the keyboard closed when the screen opens.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        //屏幕唤醒锁
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Dim-screen wake lock tagged "demo"; onPause releases it if held.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "demo");

        recyclerView = (AnimRFRecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        AnimRFLinearLayoutManager linearLayoutManager = new AnimRFLinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        // 设置颜色
        recyclerView.setColor(Color.RED, Color.BLUE);
        recyclerView.setHeaderImageDurationMillis(300);
        recyclerView.setHeaderImageMinAlpha(0.6f);

        adapter = new TopicAdapter();
        recyclerView.setAdapter(adapter);

        // Both gestures start a thread that only posts to mHandler with a 2000 ms delay, so the
        // real work runs on the UI thread two seconds later through MyRunnable.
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

        back = (ImageView) findViewById(R.id.iv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        this.comment = (EditText) findViewById(R.id.et_sendmessage);
        this.send = (Button) findViewById(R.id.btn_send);
        keyboard = (Button) findViewById(R.id.btn_set_mode_keyboard);

        // The topic is requested once the adapter exists, since the response handler writes into
        // it.
        requestData();
    }

    /**
     * When the keyboard is active for the comment box, focus moves to the send button and the
     * keyboard is hidden; returns whether that happened.
     */
    private boolean okhideKeyboard() {
        InputMethodManager systemService = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (systemService.isActive(this.comment)) {
            send.requestFocus();
            systemService.hideSoftInputFromWindow(getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            return true;
        }
        return false;
    }

    void text_comment(){
        Retrofit retrofit = FlowerRestClient.create_retrofit();
        TopicApi platformApi = retrofit.create(TopicApi.class);

        final String content_str =  this.comment.getText().toString();
        // Empty text sends nothing; whitespace-only text is not trimmed and is sent.
        if(content_str.isEmpty())
            return;
        // The reply target is the topic author's uid, or 0 when requestData has not filled
        // brief.author.
        Call<Base> call = platformApi.new_comment(FlowerApp.getInstance().getPeople().get_token(),
                brief.tid, brief.gid,  content_str, brief.author != null ? brief.author.uid : 0);
        call.enqueue(new Callback<Base>() {
            @Override
            public void onResponse(Call<Base> call, Response<Base> response) {
                Base info =  response.body();
                if(info == null)
                    return;
                if(info.isOk()){
                    //评论成功
                    comment.setText("");
                    // The local copy is only added once the topic has loaded; the box is cleared
                    // either way.
                    if(null != adapter.topic){
                        TopicComment cm = new TopicComment();

                        cm.author = FlowerApp.getInstance().getPeople().get_author();
                        cm.cid = info.id;
                        cm.tid = brief.tid;
                        cm.gid = brief.gid;
                        cm.content = content_str;
                        cm.create_time = General.get_create_time();
                        // Wraps the new comment as a one-item page whose counters shift from the
                        // current ones: total 12 and start 10 become total 13 and start 9. With no
                        // comment block yet, they are total 1 and start -1.
                        TopicCommentList r = new TopicCommentList();
                        r.comments = new ArrayList<>();
                        r.start = -1;
                        r.total = 1;
                        if(adapter.topic.comment != null){
                            r.total = adapter.topic.comment.total + 1;
                            r.start = adapter.topic.comment.start - 1;
                        }
                        r.comments.add(cm);
                        adapter.add_comment(r);
                        // len is read after add_comment, so it already counts the new item.
                        int len = adapter.getItemCount();
                        recyclerView.getAdapter().notifyItemRangeInserted(len, 1);
                    }
                    okhideKeyboard();
                }
            }

            @Override
            public void onFailure(Call<Base> call, Throwable t) {
                //网络请求错误
            }
        });
    }

    void back(){
        FlowerApp.finishActivity(TopicActivity.this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK){
            back();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Carries which gesture fired: true runs refreshComplate and false runs loadMoreComplate, each
     * followed by the view's own completion call of the same name.
     */
    class MyRunnable implements Runnable {
        boolean isRefresh;

        public MyRunnable(boolean isRefresh){
            this.isRefresh = isRefresh;
        }
        @Override
        public void run() {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(isRefresh){
                        refreshComplate();
                        recyclerView.refreshComplate();
                    }else{
                        loadMoreComplate();
                        recyclerView.loadMoreComplate();
                    }
                }
            },2000);
        }
    }
}
