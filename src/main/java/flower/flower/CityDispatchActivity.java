/*
 * Shows two group boards in one pager under a shared header: a need tab and a supply tab. Each
 * tab's fragment gets its group id as a "gid" argument. The scrollable layout is kept pointed at
 * the fragment of the visible page, and its scroll drives a half-speed header shift. The post
 * button opens a new topic for the group of the current tab.
 */
package flower.flower;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.FlowerApp;

import bean.CommonGroup;
import bean.GroupInfo;

import com.nineoldandroids.view.ViewHelper;

import custview.PagerSlidingTabStrip;
import custview.ScrollableLayout;

import fragment.FragmentFlowerNeed;
import fragment.FragmentFlowerSupply;

import util.ClickFilter;

/**
 * 同城花材调度: the need board is group 102, the supply board its twin 109.
 */
public class CityDispatchActivity extends FragmentActivity {
    /**
     * getItem hands out the two fragments built in initView; position 0 is need and any other
     * position is supply, matching TITLES.
     */
    public class PagerAdapter extends FragmentPagerAdapter {

        private final String[] TITLES = { "需求", "供应" };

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
            return position == 0 ? need : supply;
        }
    }

    /**
     * These ids are put in the fragments' arguments and in the post intent under the key "gid".
     */
    static final int NEED_GID = 102;
    static final int SUPPLY_GID = 109;

    private ScrollableLayout mScrollLayout;
    FragmentFlowerNeed need;
    FragmentFlowerSupply supply;
    PagerSlidingTabStrip tabs;
    ViewPager viewPager;
    View header;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);
        initView();
    }

    /**
     * The fragments must exist before the adapter and the scroll helper use them, so they are
     * created first.
     */
    void initView() {
        Bundle b = new Bundle();
        b.putInt("gid", NEED_GID);
        need = new FragmentFlowerNeed();
        need.setArguments(b);

        b = new Bundle();
        b.putInt("gid", SUPPLY_GID);
        supply = new FragmentFlowerSupply();
        supply.setArguments(b);

        // The header always shows the need group's avatar, name and description, whichever tab is
        // selected.
        GroupInfo info = CommonGroup.get_group_info(NEED_GID);
        ((ImageView)findViewById(R.id.iv_group_head)).setImageResource(info.avatar);
        ((TextView)findViewById(R.id.tv_group_name)).setText(info.name);
        ((TextView)findViewById(R.id.tv_about)).setText(info.about);
        ((TextView)findViewById(R.id.tv_title)).setText(info.name);

        header = findViewById(R.id.head);
        tabs = (PagerSlidingTabStrip) findViewById(R.id.pagerStrip);
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        mScrollLayout = (ScrollableLayout) findViewById(R.id.scrollableLayout);
        mScrollLayout.setOnScrollListener(new ScrollableLayout.OnScrollListener() {
            @Override
            public void onScroll(int currentY, int maxY) {
                // The header moves by half the scroll offset. For example, currentY 200 gives a
                // translationY of 100.
                ViewHelper.setTranslationY(header, (float)(0.5 * currentY));
            }
        });

        viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
        // 4 dp is converted to pixels for the current screen density.
        viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics()));
        tabs.setViewPager(viewPager);
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the scroll helper bound to the visible page's fragment, so the layout's
                // scrolling follows the list being shown.
                if (position == 0)
                    mScrollLayout.getHelper().setCurrentScrollableContainer(need);
                else
                    mScrollLayout.getHelper().setCurrentScrollableContainer(supply);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        viewPager.setCurrentItem(0);
        // Binds the helper for the first page directly; the page listener above only runs when a
        // page is selected.
        mScrollLayout.getHelper().setCurrentScrollableContainer(need);

        findViewById(R.id.bt_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When ClickFilter.filter() returns true, the click is dropped.
                if (ClickFilter.filter()) return;

                // A new topic is opened only when auto_login() returns false; otherwise the click
                // does nothing more.
                if(FlowerApp.getInstance().auto_login() == false) {
                    Bundle b = new Bundle();
                    // Posts go to the group of the tab shown at the moment of the click.
                    b.putInt("gid", viewPager.getCurrentItem() == 0 ? NEED_GID : SUPPLY_GID);
                    FlowerApp.startActivity(CityDispatchActivity.this, NewTopicActivity.class, b);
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
        // back() runs on the key-down of Back, and the event is still passed on to the superclass.
        if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
            back();

        return super.onKeyDown(keyCode, event);
    }

    void back() {
        FlowerApp.finishActivity(this);
    }
}
