/*
 * Hosts a group's page: a header with the group's name, about text and avatar above three tabs of
 * topic lists held in a ViewPager. onCreate reads the group id and looks up the local group info,
 * then initView builds the three fragments, each given the gid, and wires the tabs, the pager and
 * the ScrollableLayout. The scroll layout has to know which fragment currently scrolls, so the
 * initial setup and the page-change listener hand it the fragment of the shown tab. The post
 * button opens NewTopicActivity for this group.
 */
package flower.flower;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.FlowerApp;

import bean.CommonGroup;
import bean.GroupInfo;

import com.nineoldandroids.view.ViewHelper;

import custview.PagerSlidingTabStrip;
import custview.ScrollableLayout;

import fragment.FragmentGoodTopic;
import fragment.FragmentNewTopic;
import fragment.FragmentNewUpdate;

import util.ClickFilter;

public class GroupTopicActivity extends FragmentActivity {
    /**
     * Serves the three fragments that initView built instead of creating new ones, so initView
     * must run before the pager is given this adapter. Positions 0, 1 and 2 map to newUpdate,
     * newTopic and goodTopic.
     */
    public class PagerAdapter extends FragmentPagerAdapter {

        /**
         * The order of these titles must match getItem and onPageSelected, and their count fixes
         * getCount at three.
         */
        private final String[] TITLES = { "最新", "最新发帖", "精华" };

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0: return newUpdate;
                case 1: return newTopic;
                case 2: return goodTopic;
                default: return null;
            }
        }
    }

    private ScrollableLayout mScrollLayout;
    private String group_name;
    private String group_about;
    private int	gid;
    /**
     * Drawable resource id of the group avatar, passed to setImageResource.
     */
    private int group_avatar;

    FragmentNewUpdate newUpdate;
    FragmentNewTopic newTopic;
    FragmentGoodTopic goodTopic;

    PagerSlidingTabStrip tabs;
    ImageView back;

    ImageView post;
    ViewPager viewPager;

    TextView title;
    ImageView grouphead;
    TextView name;
    TextView about;
    Button detail;

    View header;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);

        Intent intent = getIntent();
        if(intent != null) {
            Bundle b = intent.getExtras();
            gid = b.getInt("gid");

            // Requires a gid that CommonGroup has info for, since its fields are read directly.
            GroupInfo info = CommonGroup.get_group_info(gid);
            group_avatar = info.avatar;
            group_name = info.name;
            group_about = info.about;
        }

        initView();
    }

    void initView() {
        // One Bundle serves as the arguments of all three fragments, so they all read the same
        // gid.
        Bundle  b = new Bundle();
        b.putInt("gid", this.gid);
        newUpdate = new FragmentNewUpdate();
        newUpdate.setArguments(b);

        newTopic = new FragmentNewTopic();
        newTopic.setArguments(b);

        goodTopic = new FragmentGoodTopic();
        goodTopic.setArguments(b);


        grouphead = (ImageView)findViewById(R.id.iv_group_head);
        name = (TextView)findViewById(R.id.tv_group_name);
        about = (TextView)findViewById(R.id.tv_about);
        detail = (Button)findViewById(R.id.bt_about);
        title = (TextView)findViewById(R.id.tv_title);


        title.setText(group_name);
        grouphead.setImageResource(this.group_avatar);
        name.setText(group_name);
        about.setText(group_about);


        back = (ImageView)findViewById(R.id.iv_back);
        post = (ImageView)findViewById(R.id.bt_post);
        header = findViewById(R.id.head);

        tabs = (PagerSlidingTabStrip) findViewById(R.id.pagerStrip);
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        mScrollLayout = (ScrollableLayout) findViewById(R.id.scrollableLayout);
        mScrollLayout.setOnScrollListener(new ScrollableLayout.OnScrollListener() {
            @Override
            public void onScroll(int currentY, int maxY) {
                // Parallax: the header moves at half the scroll speed
                double value = 0.5 * currentY;
                // For example, scrolling 200 px moves the header down 100 px, so it appears to
                // rise by only 100 px.
                ViewHelper.setTranslationY(header, (float)value);
            }
        });

        PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // Converts 4 dp to pixels for the screen density; at density 2.0 this gives 8 px.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics());
        viewPager.setPageMargin(pageMargin);
        tabs.setViewPager(viewPager);

        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                Log.e("onPageSelected", "page:" + position);
                // The else branch covers position 2, the last tab.
                if (position == 0) {
                    mScrollLayout.getHelper().setCurrentScrollableContainer(newUpdate);
                } else if(position == 1){
                    mScrollLayout.getHelper().setCurrentScrollableContainer(newTopic);
                } else {
                    mScrollLayout.getHelper().setCurrentScrollableContainer(goodTopic);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        viewPager.setCurrentItem(0);
        // The first tab's fragment is set directly, so the scroll layout has a container before
        // any page change is reported.
        mScrollLayout.getHelper().setCurrentScrollableContainer(newUpdate);

        post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is ignored when ClickFilter.filter() returns true.
                if (ClickFilter.filter()) return;

                // The post screen opens only when auto_login() returns false; a true result leaves
                // this screen as it is.
                if(FlowerApp.getInstance().auto_login() == false) {
                    Bundle  b = new Bundle();
                    b.putInt("gid", gid);
                    FlowerApp.startActivity(GroupTopicActivity.this, NewTopicActivity.class, b);
                }
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupTopicActivity.this.back();
            }
        });


    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on key-down closes the activity through FlowerApp, and the default handling still
        // runs.
        if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
            back();

        return super.onKeyDown(keyCode, event);
    }

    void back() {
        FlowerApp.finishActivity(this);
    }
}
