/*
 * Hosts the user's topic messages in one container, swapping between a comment-message fragment
 * and a reply-message fragment as the tab RadioGroup changes. Each fragment is created on first
 * use and reused on later switches, and the comments fragment is shown at start. Back, by button
 * or key, finishes the activity through FlowerApp.
 */
package flower.flower;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioGroup;

import app.FlowerApp;

import fragment.FragmentCommentMessage;
import fragment.FragmentReplyMessage;

public class TopicMessageActivity extends Activity {
    private ImageView back;
    private RadioGroup mytabRg;
    FragmentCommentMessage comment;
    FragmentReplyMessage reply;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_topic_msg);
        init_view();
    }

    void init_view() {
        back = (ImageView)findViewById(R.id.iv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        // Committed before the listener is attached, so the page opens on comments without waiting
        // for a check-change event.
        comment = new FragmentCommentMessage();
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.main_content, comment)
                .commit();

        mytabRg = (RadioGroup)findViewById(R.id.tab_menu);
        mytabRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int id) {
                // Replacing the container swaps out the other fragment, but its field keeps the
                // instance, so switching back reuses it rather than building a new one.
                switch (id) {
                    case R.id.rb_comment:
                        if (comment == null) {
                            comment = new FragmentCommentMessage();
                        }
                        getFragmentManager()
                                .beginTransaction()
                                .replace(R.id.main_content, comment)
                                .commit();
                        break;
                    case R.id.rb_reply:
                        if (reply == null) {
                            reply = new FragmentReplyMessage();
                        }
                        getFragmentManager()
                                .beginTransaction()
                                .replace(R.id.main_content, reply)
                                .commit();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    void back() {
        FlowerApp.finishActivity(this);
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
