/*
 * Reuses TopicActivity's screen and adds a visible message button. After the click filter and the
 * login check pass, the button opens a private chat with the topic's author.
 */
package flower.flower;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.FlowerApp;

import com.torvinor.bauhinia.PeerMessageActivity;

import util.ClickFilter;

/**
 * A 同城花友 topic: TopicActivity's screen with a private message to its author.
 */
public class CityTopicActivity extends TopicActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View message = findViewById(R.id.bt_message);
        // The button is made visible here, after the superclass has set up the layout.
        message.setVisibility(View.VISIBLE);
        message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ClickFilter.filter()) return;

                // message() runs only when auto_login() returns false.
                if(FlowerApp.getInstance().auto_login() == false)
                    message();
            }
        });
    }

    //私信帖子作者
    void message() {
        // The chat screen gets the author's and the current user's uid, name and avatar. Both uids
        // are put as long extras, so they must be read back as longs.
        Intent intent = new Intent(this, PeerMessageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("peer_uid", (long)brief.author.uid);
        intent.putExtra("peer_name", brief.author.name);
        intent.putExtra("peer_avatar", brief.author.avatar);
        intent.putExtra("my_name", FlowerApp.getInstance().getPeople().get_name());
        intent.putExtra("my_avatar", FlowerApp.getInstance().getPeople().get_avatar());
        intent.putExtra("current_uid", (long)FlowerApp.getInstance().getPeople().get_uid());
        startActivity(intent);
    }
}
