/*
 * Shows one article or topic with its comments in a pull-to-refresh list and lets the user post a
 * new comment. The target comes from the launching intent as a TopicBrief, either parcelled whole
 * or rebuilt from "gid" and "tid", and every request uses its tid and gid. requestData loads the
 * topic into ArticleTopicAdapter, and requestComment and text_comment append comment pages to it.
 * Pull-to-refresh and load-more start a thread that schedules the work on mHandler two seconds
 * later, where it calls the matching completion method on the list view.
 */
package flower.flower;

import adapter.ArticleTopicAdapter;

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

import util.ClickFilter;
import util.General;

/*
* 文章、话题详情
* */
public class ArticleTopicActivity extends Activity {

    private AnimRFRecyclerView recyclerView;
    private PowerManager.WakeLock wakeLock;
    private InputMethodManager manager;
    private ImageView back;
    EditText comment;
    /**
     * send also takes focus when the keyboard is hidden after posting.
     */
    Button send,keyboard;     //发送评论，切换键盘
    ArticleTopicAdapter adapter;
    /**
     * Identifies the topic; requestData later copies the topic's author into it so a new comment
     * can be addressed to that author.
     */
    TopicBrief brief;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_topic);
        if ( getIntent() != null){
            Bundle bundle = getIntent().getExtras();
            if (bundle != null){
                brief= bundle.getParcelable("topic");
                if ( brief == null){
                    brief = new TopicBrief();
                    // Without a parcelled brief, a minimal one is built from the two ids, and the
                    // author stays null until the topic loads.
                    brief.gid = bundle.getInt("gid");
                    brief.tid = bundle.getInt("tid");
                }
            }
        }


        init();
    }

    /**
     * Posts the typed comment only when FlowerApp auto_login() returns false; taps that
     * ClickFilter.filter() flags are dropped.
     */
    public void onClick(View v) {
        if (ClickFilter.filter()) {
            return;
        }

        if (FlowerApp.getInstance().auto_login() == false) {
            text_comment();
        }
    }

    /**
     * Created when the activity is built, so its delayed tasks run on the main thread and can
     * touch views.
     */
    private Handler mHandler = new Handler();


    private void hideKeyboard() {
        if (getWindow().getAttributes().softInputMode
                != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {

            if (getCurrentFocus() != null){
                manager.hideSoftInputFromWindow(
                        getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    public void refreshComplate() {
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * If the topic has not loaded yet, load-more fetches the topic instead. Otherwise it asks for
     * 10 comments starting at the current comment list's start, or at 0 when the topic has no
     * comments.
     */
    public void loadMoreComplate() {
        if ( adapter == null || adapter.topic == null){
            requestData();
            return;
        }else {
            Topic topic = adapter.topic;
            requestComment(topic.comment != null ? topic.comment.start:0, 10);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The wake lock is released only when held, since release on an unheld lock fails.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    void requestData(){
        TopicApi api = FlowerRestClient.create_retrofit().create(TopicApi.class);
        api.get_topic(FlowerApp.getInstance().getPeople().get_token(), brief.tid, brief.gid).enqueue(new Callback<Topic>() {
            @Override
            public void onResponse(Call<Topic> call, Response<Topic> response) {
                Topic topic= response.body();
                if (topic == null){
                    return;
                }

                // A not-ok reply shows a toast, and a null body does nothing.
                if (topic.isOk()){
                    adapter.setTopic(topic);
                    // Keeps the author so text_comment can send the author's uid with a new
                    // comment.
                    brief.author = topic.brief.author;
                    recyclerView.getAdapter().notifyDataSetChanged();
                }else {
                    Toast.makeText(getBaseContext(), "请求帖子数据错误", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(Call<Topic> call, Throwable t) {
                Toast.makeText(getBaseContext(), "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Comments from a successful reply are appended through the adapter; a not-ok reply or network
     * failure is ignored.
     */
    void requestComment(int start, final int count){
        TopicApi api = FlowerRestClient.create_retrofit().create(TopicApi.class);
        api.get_comment_list(FlowerApp.getInstance().getPeople().get_token(), brief.tid, brief.gid, start, count).enqueue(new Callback<TopicCommentList>() {
            @Override
            public void onResponse(Call<TopicCommentList> call, Response<TopicCommentList> response) {
                TopicCommentList comments= response.body();
                if (comments != null && comments.isOk()) {
                    adapter.add_comment(comments);
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<TopicCommentList> call, Throwable t) {

            }
        });

    }

    void init() {
        manager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
        // The keyboard stays hidden on open until the user focuses the comment box.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
                "demo");


        recyclerView = (AnimRFRecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);


        AnimRFLinearLayoutManager  linearLayoutManager = new AnimRFLinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setColor(Color.RED,Color.BLUE);
        recyclerView.setHeaderImageDurationMillis(300);
        recyclerView.setHeaderImageMinAlpha(0.6f);

        adapter = new ArticleTopicAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener() {
            @Override
            public void onRefresh() {
                // The thread only schedules the delayed completion below; the network work itself
                // runs through Retrofit callbacks.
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

        comment=(EditText) findViewById(R.id.et_sendmessage);
        send = (Button) findViewById(R.id.btn_send);
        keyboard = (Button) findViewById(R.id.btn_set_mode_keyboard);

        requestData();
    }



    /**
     * Moves focus to send before hiding the keyboard, so the focused view's token belongs to the
     * button. Returns true only when the keyboard was active for the comment box.
     */
    private boolean okhideKeyboard(){
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm.isActive(comment)){

            send.requestFocus();
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            return true;
        }
        return false;
    }

    void text_comment(){
        TopicApi api = FlowerRestClient.create_retrofit().create(TopicApi.class);
        final String content_str=comment.getText().toString();
        // An empty box sends nothing.
        if (content_str.isEmpty()){
            return;
        }

        // The author's uid is sent with the comment, or 0 when the topic's author is not known
        // yet.
        api.new_comment(FlowerApp.getInstance().getPeople().get_token(), brief.tid, brief.gid, content_str, brief.author != null ? brief.author.uid : 0).enqueue(new Callback<Base>() {
            @Override
            public void onResponse(Call<Base> call, Response<Base> response) {
                Base base = response.body();
                if ( base == null){return;}
                if (base.isOk()){
                    comment.setText("");
                    // The comment is shown locally only if the topic is loaded; the keyboard is
                    // hidden in either case.
                    if ( adapter.topic != null ){
                        TopicComment one_comment = new TopicComment();
                        one_comment.author = FlowerApp.getInstance().getPeople().get_author();
                        // The server's reply id becomes the new comment's id, and the creation
                        // time comes from the device clock.
                        one_comment.cid = base.id;
                        one_comment.tid = brief.tid;
                        one_comment.gid = brief.gid;
                        one_comment.content = content_str;
                        one_comment.create_time = General.get_create_time();
                        TopicCommentList comments = new TopicCommentList();
                        comments.comments = new ArrayList<>();
                        // These defaults describe a list holding only this comment, used when the
                        // topic had none.
                        comments.start=-1;
                        comments.total=1;
                        if (adapter.topic.comment != null){
                            // Counts the new comment in the total and moves start back by one. For
                            // example, a total of 20 with start 10 becomes 21 with start 9.
                            comments.total=adapter.topic.comment.total+1;
                            comments.start=adapter.topic.comment.start-1;
                        }
                        comments.comments.add(one_comment);

                        adapter.add_comment(comments);
                        // Read after add_comment, so the count already includes the new comment.
                        int pos=adapter.getItemCount();
                        recyclerView.getAdapter().notifyItemRangeInserted(pos,1);
                    }
                    okhideKeyboard();
                }
            }

            @Override
            public void onFailure(Call<Base> call, Throwable t) {

            }
        });
    }

    void back(){
        FlowerApp.finishActivity(this);
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent evt )
    {
        if ( ( evt.getAction() == KeyEvent.ACTION_DOWN ) &&  ( keyCode == KeyEvent.KEYCODE_BACK ) )
        {
            back();
        }
        return super.onKeyDown( keyCode, evt );
    }

    public void editClick(View v){

    }


    class MyRunnable implements Runnable {
        boolean isRefresh;
        public MyRunnable(boolean isRefresh) {
            this.isRefresh = isRefresh;
        }

        @Override
        public void run() {
            // Waits 2000 ms before finishing, then calls the activity's completion method and
            // resets the list view's refresh or load-more state.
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

}
