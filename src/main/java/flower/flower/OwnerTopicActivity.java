/*
 * Owner message screen whose RadioGroup swaps main_content among four fragments (topic, comment,
 * collect, reply), creating each on first selection and reusing the stored instance afterward. The
 * topic fragment is created and shown as soon as the views are bound. The back icon and the back
 * key both close the screen through FlowerApp.finishActivity.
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

import fragment.FragmentOwnerCollect;
import fragment.FragmentOwnerComment;
import fragment.FragmentOwnerReply;
import fragment.FragmentOwnerTopic;

public class OwnerTopicActivity extends Activity {
    private ImageView back;
    private RadioGroup mytabRg;
    /**
     * Cached so that switching back to a tab reuses its fragment; each field is null until that
     * tab is first chosen, except topic.
     */
    FragmentOwnerTopic topic;
    FragmentOwnerComment comment;
    FragmentOwnerCollect collect;
    FragmentOwnerReply reply;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This has to precede setContentView, or Android throws when the feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_owner_msg);
        init_view();
    }
    void init_view(){
        back = (ImageView)findViewById(R.id.iv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        // Because topic is set here, the null check in the rb_topic branch always finds an
        // existing instance.
        topic= new FragmentOwnerTopic();
        getFragmentManager().beginTransaction().replace(R.id.main_content,topic).commit();


        mytabRg = (RadioGroup) findViewById(R.id.tab_menu);
        mytabRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A checked id matching no case leaves the current fragment in place.
                switch (checkedId) {

                    case R.id.rb_reply:
                        if (reply == null){
                            reply = new FragmentOwnerReply();
                        }
                        getFragmentManager().beginTransaction().replace(R.id.main_content,reply).commit();

                        break;
                    case R.id.rb_topic:
                        if (topic == null){
                            topic = new FragmentOwnerTopic();
                        }
                        getFragmentManager().beginTransaction().replace(R.id.main_content,topic).commit();

                        break;
                    case R.id.rb_comment:
                        if (comment == null){
                            comment = new FragmentOwnerComment();
                        }
                        getFragmentManager().beginTransaction().replace(R.id.main_content,comment).commit();
                        break;
                    case R.id.rb_collect:
                        if (collect ==  null){
                            collect = new FragmentOwnerCollect();
                        }
                        getFragmentManager().beginTransaction().replace(R.id.main_content,collect).commit();
                        break;

                }

            }
        });
    }
    void back(){
        FlowerApp.finishActivity(this);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // The event is passed on to super even after back() has finished the activity.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
            back();
        return super.onKeyDown(keyCode, event);
    }

}
