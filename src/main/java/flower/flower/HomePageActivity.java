/*
 * Shows another user's profile and lets the viewer start a chat with them. init binds the views
 * and asks PeopleApi for the user whose uid came in the intent, passing the logged-in user's
 * token. A valid response is kept in people and copied into the views by refresh. The send button
 * opens PeerMessageActivity with both users' names, avatars and ids, then closes this screen.
 */
package flower.flower;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.FlowerApp;

import bean.User;

import com.facebook.drawee.view.SimpleDraweeView;
import com.torvinor.bauhinia.PeerMessageActivity;

import http.FlowerRestClient;

import httpapi.PeopleApi;

import people.People;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.ClickFilter;
import util.General;

public class HomePageActivity extends Activity {

    private SimpleDraweeView avatar;
    private TextView name;
    private TextView sign;
    private TextView city;
    private TextView create;
    private int     user_uid;
    private ImageView back;
    private Button  message;

    /**
     * When true, message() opens no chat screen and only closes this one.
     */
    private boolean from_rong = false;
    /**
     * Stays null until the query succeeds; message and refresh do nothing while it is null.
     */
    User    people;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_homepage);

        if(getIntent() != null) {
            Bundle b = getIntent().getExtras();
            // Extras are optional. Without them the uid stays 0 and from_rong stays false.
            if(b != null) {
                this.user_uid = b.getInt("uid");
                this.from_rong = b.getBoolean("from_rong");
            }

        }

        this.init();
    }

    public void init() {
        back = (ImageView)findViewById(R.id.iv_back);
        name = (TextView)findViewById(R.id.tv_name);
        sign = (TextView)findViewById(R.id.tv_sign);
        city = (TextView)findViewById(R.id.tv_city);
        create = (TextView)findViewById(R.id.tv_create_time);
        avatar = (SimpleDraweeView) findViewById(R.id.iv_avatar);
        message = (Button)findViewById(R.id.bt_send);

        People  ops = FlowerApp.getInstance().getPeople();
        PeopleApi   api = FlowerRestClient.create_retrofit().create(PeopleApi.class);
        // The query carries the current user's token along with the uid being viewed.
        Call<User> call = api.query(ops.get_token(), this.user_uid);
        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                User    people = response.body();
                // A null body, a response that is not ok, or a failure leaves the profile views
                // empty and people null.
                if(people == null)
                    return ;

                if(people.isOk()) {
                    HomePageActivity.this.people = people;
                    HomePageActivity.this.refresh();
                } else {
                    return;
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                return;
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomePageActivity.this.back();
            }
        });

        message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ClickFilter.filter()) return;

                // The chat opens only when auto_login() returns false.
                if(FlowerApp.getInstance().auto_login() == false)
                    HomePageActivity.this.message();

            }
        });
    }

    void message() {
        // Before the profile has loaded, a tap does nothing and the screen stays open.
        if(people == null) return;

        if(this.from_rong) {

        } else {
            Intent intent = new Intent(this, PeerMessageActivity.class);
            // The chat is started with FLAG_ACTIVITY_NEW_TASK, and both user ids are widened to
            // long for the extras.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("peer_uid", (long)people.uid);
            intent.putExtra("peer_name", people.name);
            intent.putExtra("peer_avatar", people.avatar);
            intent.putExtra("my_name", FlowerApp.getInstance().getPeople().get_name());
            intent.putExtra("my_avatar", FlowerApp.getInstance().getPeople().get_avatar());
            intent.putExtra("current_uid", (long)FlowerApp.getInstance().getPeople().get_uid());
            startActivity(intent);
        }

        // Both branches end by closing this profile screen.
        back();
    }

    void back() {
        FlowerApp.finishActivity(this);
    }

    void    refresh() {
        if(people == null) return;

        name.setText(people.name);
        sign.setText(people.sign);
        create.setText(people.create_time);
        city.setText(people.city);
        // The avatar string is turned into a Uri by General.parseUri and loaded into the
        // SimpleDraweeView.
        avatar.setImageURI(General.parseUri(people.avatar));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
            back();

        return super.onKeyDown(keyCode, event);
    }
}
