/*
 * Shows one group's screen: a header filled from that group's info and a pager with a topics tab
 * and a users tab. A post button opens a new topic in the same group. Both back routes go through
 * FlowerApp.finishActivity.
 */
package flower.flower;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.FlowerApp;

import bean.CommonGroup;
import bean.GroupInfo;

import custview.PagerSlidingTabStrip;

import fragment.FragmentCityGroup;
import fragment.FragmentCityUser;

import util.ClickFilter;

/**
 * 同城花友 (group 103): the city's topics and the users in my city.
 */
public class CityGroupActivity extends FragmentActivity {
    /**
     * Position 0 returns cityGroup and any other position returns cityUser; the two titles fix the
     * page count at two.
     */
    public class PagerAdapter extends FragmentPagerAdapter {

        private final String[] TITLES = { "话题", "花友" };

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
            return position == 0 ? cityGroup : cityUser;
        }
    }

    /**
     * Used both to fill the header and as the "gid" extra of the new-topic screen.
     */
    static final int GID = 103;

    /**
     * Both fragments are created along with the activity and get no arguments.
     */
    FragmentCityGroup cityGroup = new FragmentCityGroup();
    FragmentCityUser cityUser = new FragmentCityUser();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_group);

        GroupInfo info = CommonGroup.get_group_info(GID);
        ((ImageView)findViewById(R.id.iv_group_head)).setImageResource(info.avatar);
        ((TextView)findViewById(R.id.tv_group_name)).setText(info.name);
        ((TextView)findViewById(R.id.tv_about)).setText(info.about);
        ((TextView)findViewById(R.id.tv_title)).setText(info.name);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
        ((PagerSlidingTabStrip) findViewById(R.id.pagerStrip)).setViewPager(viewPager);

        findViewById(R.id.bt_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks for which ClickFilter.filter() returns true are ignored.
                if (ClickFilter.filter()) return;

                // NewTopicActivity is started only when auto_login() returns false.
                if(FlowerApp.getInstance().auto_login() == false) {
                    Bundle b = new Bundle();
                    b.putInt("gid", GID);
                    FlowerApp.startActivity(CityGroupActivity.this, NewTopicActivity.class, b);
                }
            }
        });

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The Back key-down calls back(), then still reaches the superclass.
        if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
            back();

        return super.onKeyDown(keyCode, event);
    }

    void back() {
        FlowerApp.finishActivity(this);
    }
}
