/*
 * Shows flower categories as a column of radio buttons and the selected category's flowers in a
 * grid, with a drop-down menu that opens other screens. onCreateView wires the views and calls
 * req_category; init_category then builds one button per category and selects the first, which
 * calls select_category. select_category empties the grid, requests the category's flowers and
 * parses the reply into flowerCategoryList, which GridViewAdapter and onClickItem both read. The
 * field select records the highlighted button; both init_category and the reply check in
 * select_category depend on it.
 */
package fragment;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.FlowerApp;

import bean.FlowerCategoryList;
import bean.FlowerList;
import bean.FlowerListCategory;
import bean.Flower_Color;
import bean.Flower_Level;
import bean.Flower_Status;
import bean.Flower_Variety;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import flower.flower.EvaluateListActivity;
import flower.flower.FlowerActivity;
import flower.flower.Html5Activity;
import flower.flower.MenuActivity;
import flower.flower.NewMergerAcitivity;
import flower.flower.OpinionActivity;
import flower.flower.R;
import flower.flower.SearchActivity;

import http.FlowerRestClient;

import httpapi.MarketApi;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.ClickFilter;
import util.DensityUtil;
import util.General;

/**
 * The views are found in onCreateView. flowerCategoryList is replaced on each category change and
 * is null while a category's reply is pending.
 */
public class FragmentOrder extends Fragment {

    TextView searchView;
    GridView gridView;
    RadioGroup group;
    ImageView menu, help_tip;
    /**
     * select is the highlighted category button. The buttons' own checked state is handled by hand
     * rather than through the group, because every button gets the same id.
     */
    View v_create_merge, select = null;
    /**
     * Holds the display name of the selected category, which onClickItem passes on to
     * FlowerActivity.
     */
    String category;
    FlowerList flowerList;
    FlowerListCategory flowerCategoryList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Set in onCreateView and read when the popup is built. The menu button that opens the popup
     * only gets its listener after this is assigned, so the popup never sees it null.
     */
    View.OnClickListener menuclicklistener;

    /**
     * Builds a new popup on each call and shows it below the given view. Each of its six entries
     * shares menuclicklistener.
     */
    void showPopupWindow(View view) {
        // 一个自定义的布局，作为显示的内容
        View contentView = LayoutInflater.from(getActivity()).inflate(
            R.layout.flower_pop_window, null);
        // The final true makes the popup focusable, and setFocusable below repeats this, so it
        // takes key and touch focus while shown.
        final PopupWindow popupWindow = new PopupWindow(contentView,
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        popupWindow.setTouchable(true);

        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i("mengdd", "onTouch : ");
                return false;
                // 这里如果返回true的话，touch事件将被拦截
                // 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
            }
        });

        contentView.findViewById(R.id.ll_evaluate).setOnClickListener(menuclicklistener);
        contentView.findViewById(R.id.ll_user).setOnClickListener(menuclicklistener);
        contentView.findViewById(R.id.ll_goumai).setOnClickListener(menuclicklistener);
        contentView.findViewById(R.id.ll_abc_level).setOnClickListener(menuclicklistener);
        contentView.findViewById(R.id.ll_suggest).setOnClickListener(menuclicklistener);
        contentView.findViewById(R.id.ll_settle_c).setOnClickListener(menuclicklistener);

        // Gives the popup a solid background in the head colour.
        popupWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.head)));

        popupWindow.setFocusable(true);

        // 设置好参数之后再show
        popupWindow.showAsDropDown(view);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Resets the selection when the view is rebuilt, so the first category button built by
        // init_category becomes selected again.
        select = null;
        View v = inflater.inflate(R.layout.fragment_order, container, false);
        searchView = (TextView) v.findViewById(R.id.search_view);
        searchView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // ClickFilter.filter() returning true drops the tap, so quick repeated taps open
                // the search screen only once.
                if (ClickFilter.filter() == true) {
                    return;
                }
                FlowerApp.startActivity(getActivity(), SearchActivity.class, null);

            }
        });
        menu = (ImageView) v.findViewById(R.id.iv_menu);
        help_tip = (ImageView) v.findViewById(R.id.help_tip);
        // Stays hidden until select_category finds a category whose help value is above zero.
        help_tip.setVisibility(View.GONE);
        group = (RadioGroup) v.findViewById(R.id.radiogroup);
        gridView = (GridView) v.findViewById(R.id.gridView);
        help_tip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the fcid that select_category stored for the current category. The
                // cast assumes it was set, which holds because the button is only visible after
                // that.
                int fcid = (int) v.getTag();
                Bundle bd = new Bundle();
                String url = "http://www.shop.example/help/flower/category?fcid=" + fcid;
                bd.putString("url", url);
                // The help page opens in Html5Activity, which takes its address under the "url"
                // key.
                FlowerApp.startActivity(getActivity(), Html5Activity.class, bd);
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onClickItem(position);
            }
        });

        // Each menu entry opens a screen. The four MenuActivity entries differ only in the int
        // passed under "menu": 2, 4, 1 and 6.
        menuclicklistener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.ll_evaluate:  //已评价
                            FlowerApp.startActivity(getActivity(), EvaluateListActivity.class, null);
                            break;
                        case R.id.ll_user:  //用户
                            Bundle bd1= new Bundle();
                            bd1.putInt("menu",2);
                            FlowerApp.startActivity(getActivity(), MenuActivity.class, bd1);
                            break;
                        case R.id.ll_goumai://人工采购
                            Bundle bd2 = new Bundle();
                            bd2.putInt("menu",4);
                            FlowerApp.startActivity(getActivity(), MenuActivity.class, bd2);
                            break;
                        // The braces give each case its own scope, so the two cases can both
                        // declare bd.
                        case R.id.ll_abc_level: //ABC 等级
                        {
                            Bundle bd = new Bundle();
                            bd.putInt("menu",1);
                            FlowerApp.startActivity(getActivity(), MenuActivity.class, bd);
                        }
                            break;
                        case R.id.ll_settle_c: //结算单
                        {
                            Bundle bd = new Bundle();
                            bd.putInt("menu",6);
                            FlowerApp.startActivity(getActivity(), MenuActivity.class, bd);
                        }
                            break;

                        case R.id.ll_suggest: //意见反馈
                            FlowerApp.startActivity(getActivity(), OpinionActivity.class,null);
                            break;
                    }
                }
            };

            menu.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showPopupWindow(v);
                }
            });


            // The adapter starts empty because flowerCategoryList is null. req_category fills it
            // asynchronously once the categories arrive.
            GridViewAdapter adapter = new GridViewAdapter();
            gridView.setAdapter(adapter);
            req_category();
        return v;
    }

    void create_mergeorder(){
        FlowerApp.startActivity(getActivity(), NewMergerAcitivity.class,null);
    }

    /**
     * Fetches the category list. A null body, a reply that is not ok, or a failed request leaves
     * the group with no buttons.
     */
    void req_category() {

        FlowerRestClient.create_retrofit().create(MarketApi.class).get_flower_category().enqueue(new Callback<FlowerCategoryList>() {
            @Override
            public void onResponse(Call<FlowerCategoryList> call, Response<FlowerCategoryList> response) {

                FlowerCategoryList result = response.body();
                if (result == null) {
                    return;
                }
                if (result.isOk()) {
                    init_category(result);
                }
            }

            @Override
            public void onFailure(Call<FlowerCategoryList> call, Throwable t) {

            }
        });
    }

    /**
     * Adds one RadioButton per category to the group. Each button carries its fcid as the default
     * tag and its help value under R.id.help, and the click handler reads both back. If select is
     * still null, the first button is selected and its flowers are requested right away.
     */
    void init_category(FlowerCategoryList list) {

        if (list.categories == null)
            return;

        View.OnClickListener onclicklistener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioButton button = (RadioButton)view;
                // A tap on the button already selected does nothing, so it does not repeat the
                // request.
                if (view != select) {
                    if (select != null) {
                        select.setBackgroundResource(R.drawable.tab_flower_unselect);
                        ((RadioButton) select).setChecked(false);
                    }
                    // select_category runs before select is updated, but its reply handler reads
                    // select only later, when the new button is already stored.
                    select_category((int)button.getTag(),button.getText().toString(), (int)button.getTag(R.id.help));
                    select = button;
                    select.setBackgroundResource(R.drawable.tab_flower_select);
                }
            }
        };

        for (int index = 0; index < list.categories.size(); index++) {

            RadioButton button = new RadioButton(group.getContext());
            // Each button is a fixed 50 dp high and fills the group's width.
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2Px(group.getContext(), 50));
            params.gravity = Gravity.RIGHT;
            button.setBackgroundResource(R.drawable.tab_flower_unselect);
            button.setButtonDrawable(null);
            button.setGravity(Gravity.CENTER);
            ColorStateList color = group.getContext().getResources().getColorStateList(R.color.tab_flower_selector_tv);
            if(color!=null) {
                button.setTextColor(color);
            }

            // Only the last button gets an extra 20 dp bottom margin. With three categories, that
            // is the one at index 2.
            if (index ==list.categories.size() -1 ) {

                params.bottomMargin = DensityUtil.dip2Px(group.getContext(), 20);

            }

            button.setLayoutParams(params);
            button.setTextSize(18);
            button.setText(list.categories.get(index).name);
            button.setTag(list.categories.get(index).fcid);
            button.setTag(R.id.help, list.categories.get(index).help);
            // All buttons share one id, so the RadioGroup cannot tell them apart. This is why the
            // click handler clears the previous button's checked state itself.
            button.setId(R.id.my_view);
            group.addView(button);

            button.setOnClickListener(onclicklistener);

            if (select == null && index == 0) {
                button.setChecked(true);
                select = button;
                select.setBackgroundResource(R.drawable.tab_flower_select);
                select_category(list.categories.get(index).fcid, list.categories.get(index).name, list.categories.get(index).help);
            }
        }
    }

    /**
     * Switches the grid to category fcid. It clears the current data and refreshes right away, so
     * the grid empties while the request is in flight. When the reply arrives, it is parsed and
     * the grid is refreshed again.
     */
    void select_category(int fcid, String name, int help) {

        flowerCategoryList = null;
        // A positive help value shows the help icon and stores fcid on it for its click handler.
        // Zero or a negative value hides it.
        if(help > 0) {
            help_tip.setVisibility(View.VISIBLE);
            help_tip.setTag(fcid);
        } else {
            help_tip.setVisibility(View.GONE);
        }
        init_data();
        category = name;
        FlowerRestClient.create_retrofit().create(MarketApi.class).get_flower_by_category(
            FlowerApp.getInstance().getPeople().get_token(),
            fcid).enqueue(new Callback<FlowerList>() {
            @Override
            public void onResponse(Call<FlowerList> call, Response<FlowerList> response) {
                // A reply for a category that is no longer selected is dropped.
                if(select == null || (int) select.getTag() != fcid)
                    return;
                // The flower data arrives as a JSON string inside flowerList.json and is parsed
                // here with Gson. A body that is null or not ok leaves the grid empty.
                flowerList = response.body();
                if(flowerList == null || !flowerList.isOk())
                    return;
                Gson gson = new Gson();
                try {
                    FlowerListCategory flowerCategoryList_tmp = gson.fromJson(flowerList.json, FlowerListCategory.class);
                    // A response for the fcid already shown is dropped.
                    if(flowerCategoryList_tmp != null && flowerCategoryList!=null && flowerCategoryList.fcid == flowerCategoryList_tmp.fcid) {
                        return;
                    }
                    flowerCategoryList = flowerCategoryList_tmp;
                } catch (JsonSyntaxException ex) {
                    // Malformed JSON leaves flowerCategoryList null, so the grid stays empty for
                    // this category.
                    return;
                }
                init_data();
            }

            @Override
            public void onFailure(Call<FlowerList> call, Throwable t) {

            }
        });
    }

    /**
     * Maps a grid position back to the item it shows, using the same rule as getView. If the first
     * variety has real values, position indexes array_variety. Otherwise it indexes the first
     * variety's array_color. The chosen item is passed to FlowerActivity along with fcid and the
     * category name. Taps before data arrives are ignored.
     */
    void onClickItem(int position) {
        if(flowerCategoryList!=null) {
            if(flowerCategoryList.array_variety.get(0).isRealValues()) {
                Flower_Variety variety = flowerCategoryList.array_variety.get(position);
                Bundle bundle = new Bundle();
                bundle.putParcelable("variety", variety);
                bundle.putInt("fcid",flowerCategoryList.fcid);
                bundle.putString("category", category);
                FlowerApp.startActivity(getActivity(), FlowerActivity.class, bundle);
            } else {
                Flower_Color color = flowerCategoryList.array_variety.get(0).array_color.get(position);
                Bundle bundle = new Bundle();
                bundle.putParcelable("color", color);
                bundle.putInt("fcid",flowerCategoryList.fcid);
                bundle.putString("category", category);
                FlowerApp.startActivity(getActivity(), FlowerActivity.class, bundle);
            }
        }
    }

    /**
     * Only asks the adapter to redraw. The adapter reads flowerCategoryList itself each time.
     */
    void init_data() {
        ((GridViewAdapter)gridView.getAdapter()).notifyDataSetChanged();
    }


    /**
     * Reads flowerCategoryList directly, with no copy of its own, so any change to that field
     * shows up on the next notifyDataSetChanged.
     */
    private class GridViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if(flowerCategoryList == null)
                return 0;
            if(flowerCategoryList.array_variety == null)
                return 0;

            int size = flowerCategoryList.array_variety.size();
            // For example, with one variety that has no real values and four colours, the count is
            // 4. With three varieties, the count is 3.
            if(size == 1 && !flowerCategoryList.array_variety.get(0).isRealValues()) {
                // a single placeholder variety: list its colors instead
                size = flowerCategoryList.array_variety.get(0).array_color.size();
            }

            return size;
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId both return the position. The data is looked up again from
            // flowerCategoryList wherever it is needed.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {

            // A recycled row already carries its ViewHolder as its tag, so the child views are
            // found only when a row is first inflated.
            ViewHolder holder;
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.gride_view, container, false);
                holder = new ViewHolder();
                holder.avatar = (SimpleDraweeView) convertView.findViewById(R.id.iv_avatar);
                holder.name = (TextView) convertView.findViewById(R.id.tv_variety);
                holder.price = (TextView) convertView.findViewById(R.id.tv_price);
                convertView.setTag(holder);
            }

            String variety;
            String avatar;
            Flower_Status status;

            // The row's status and picture always come from the first colour's first status, and
            // from that status's first level for the picture. These lists must be non-empty.
            if(flowerCategoryList.array_variety.get(0).isRealValues()) {
                Flower_Variety flower_variety = flowerCategoryList.array_variety.get(position);
                variety = flower_variety.variety;
                status = flower_variety.array_color.get(0).array_status.get(0);
                avatar = flower_variety.array_color.get(0).array_status.get(0).array_level.get(0).avatar;
            } else {
                Flower_Color c = flowerCategoryList.array_variety.get(0).array_color.get(position);
                status = c.array_status.get(0);
                variety = c.color;
                avatar = c.array_status.get(0).array_level.get(0).avatar;
            }

            // Builds the A/B/C price string. Example: levels A at 12, B at 8 and C at 5 give
            // "12/8/5". Only A at 12 gives "12". A level that is none of A, B or C overwrites the
            // A slot, so A at 12 followed by such a level at 10 gives "10".
            String a = "";
            String b = "";
            String c = "";
            if (status != null && status.array_level != null) {
                for(int i = 0; i < status.array_level.size(); ++i){
                    Flower_Level level = status.array_level.get(i);
                    if(level.isA()) {
                        a = "" + level.get_price();
                        continue;
                    }else if(level.isB()) {
                        b = "" + level.get_price();
                        continue;
                    }else if(level.isC()) {
                        c = "" + level.get_price();
                        continue;
                    }
                    a = "" + level.get_price();
                }

            }
            // The parts are joined with "/" only when B or C has a value, so a missing grade adds
            // no empty slot.
            String price = a;
            if (b.isEmpty() == false) {
                price = price + "/" + b;
            }
            if(c.isEmpty() ==false) {
                price = price + "/" + c;
            }
            holder.avatar.setImageURI(General.parseUri(avatar));
            holder.name.setText(variety);
            holder.price.setText(price);
            return convertView;
        }

    }

    /**
     * Caches the three views of a grid cell. getView stores it as the cell's tag.
     */
    public final class ViewHolder {
        public SimpleDraweeView avatar;
        public TextView name;
        public TextView price;
    }
}
