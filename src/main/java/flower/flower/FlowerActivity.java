/*
 * Shows one flower product and lets the user pick a color, a status and a level before adding a
 * quantity to the shop cart. The launching intent supplies either a Flower_Variety, whose colors
 * each hold statuses that hold levels, or a single Flower_Color with only the status and level
 * tiers. Picking at one tier rebuilds the tier below and selects its first entry, in the chain
 * select_color → init_status → select_status → init_level → select_level, which fills price,
 * minimum quantity, description and image. The highlighted CheckedTextView of each tier stores its
 * list index as a tag. Every lookup walks the nested lists with those three tags. Adding sends the
 * chosen level's fid and the typed count through ShopCartApi.
 */
package flower.flower;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.FlowerApp;

import bean.Flower_Color;
import bean.Flower_Level;
import bean.Flower_Status;
import bean.Flower_Variety;
import bean.TipNum;

import custview.CustWrapContentDraweeView;

import http.FlowerRestClient;

import httpapi.ShopCartApi;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.ClickFilter;
import util.General;

public class FlowerActivity extends Activity implements View.OnClickListener{
    private ImageView back;
    private ImageView shopcart;
    private TextView title;
    int fcid;
    /**
     * Single-color source. The select_*, get_fid and get_flower lookups check flower_variety
     * first, so this one is used only when the variety is null.
     */
    Flower_Color flower_color;
    Flower_Variety flower_variety;
    String categoryname;
    private GridView color_grid;
    private CheckedTextView a_level, b_level, c_level;
    private CheckedTextView a_status, b_status, c_status, d_status;
    /**
     * Highlighted level view. Its tag holds the index into the current status's array_level, and
     * null makes get_select_level_index fall back to 0.
     */
    private CheckedTextView select_level;
    /**
     * Highlighted status view. Its tag holds the index into the current color's array_status, and
     * null means index 0.
     */
    private CheckedTextView select_status;
    /**
     * Highlighted color cell. Its tag is the grid position set by GridViewAdapter.getView, and it
     * stays null until the grid draws its first cell.
     */
    private CheckedTextView select_color;
    private Button btAdd;
    private TextView a_price, b_price, c_price;

    private EditText etNum;
    private CustWrapContentDraweeView avatar;
    private TextView tv_min_quantity;
    private TextView tv_desc;
    private TextView unit;

    private View ll_level, ll_num, ll_price, ll_color, ll_desc, ll_status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flower);
        // Extras are read before initView because the row visibility, the title and the first
        // cascade all depend on which of variety or color was passed.
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            fcid = bundle.getInt("fcid");
            categoryname = bundle.getString("category");
            flower_variety = bundle.getParcelable("variety");
            flower_color = bundle.getParcelable("color");
        }
        initView();
    }

    void initView() {
        title = (TextView) findViewById(R.id.tv_title);
        back = (ImageView) findViewById(R.id.iv_back);
        shopcart = (ImageView) findViewById(R.id.iv_shopcart);

        ll_level = findViewById(R.id.ll_h_level);
        ll_num = findViewById(R.id.ll_h_num);
        ll_price = findViewById(R.id.ll_h_price);
        ll_color = findViewById(R.id.ll_h_color);
        ll_desc = findViewById(R.id.ll_h_desc);
        ll_desc.setVisibility(View.GONE);
        tv_desc = (TextView) findViewById(R.id.tv_desc);
        ll_status = findViewById(R.id.ll_h_status);
        unit = (TextView) findViewById(R.id.tv_unit);

        // With a single color the color grid is never needed, and the status row shows only when
        // the first status entry reports isRealValues true. A variety decides the color row the
        // same way from its first color.
        if (flower_color != null) {
            ll_color.setVisibility(View.GONE);
            if (!flower_color.array_status.get(0).isRealValues()) {
                ll_status.setVisibility(View.GONE);
            } else {
                ll_status.setVisibility(View.VISIBLE);
            }
        } else if (flower_variety != null){
            if (!flower_variety.array_color.get(0).isRealValues()) {
                ll_color.setVisibility(View.GONE);
            } else {
                ll_color.setVisibility(View.VISIBLE);
            }
        }

        avatar = (CustWrapContentDraweeView) findViewById(R.id.iv_desc);

        color_grid = (GridView) findViewById(R.id.grid_color);
        a_level = (CheckedTextView) findViewById(R.id.ctv_a_level);
        b_level = (CheckedTextView) findViewById(R.id.ctv_b_level);
        c_level = (CheckedTextView) findViewById(R.id.ctv_c_level);

        tv_min_quantity = (TextView) findViewById(R.id.tv_min_quantity);

        a_status = (CheckedTextView) findViewById(R.id.ctv_a_status);
        b_status = (CheckedTextView) findViewById(R.id.ctv_b_status);
        c_status = (CheckedTextView) findViewById(R.id.ctv_c_status);
        d_status = (CheckedTextView) findViewById(R.id.ctv_d_status);

        a_price = (TextView) findViewById(R.id.tv_a_price);
        b_price = (TextView) findViewById(R.id.tv_b_price);
        c_price = (TextView) findViewById(R.id.tv_c_price);
        etNum = (EditText) findViewById(R.id.et_num);

        btAdd = (Button) findViewById(R.id.bt_add);
        btAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When ClickFilter.filter() or auto_login() returns true, the tap is dropped
                // before any request is built.
                if (ClickFilter.filter()) {
                    return;
                }
                if (FlowerApp.getInstance().auto_login()){
                    return;
                }
                add_shopcart();
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        shopcart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickFilter.filter()) {
                    return;
                }
                if (FlowerApp.getInstance().auto_login()){
                    return;
                }
                FlowerApp.startActivity(FlowerActivity.this, ShopCartActivity.class, null);
            }
        });

        // Shared by the three level views. Re-tapping the highlighted view does nothing. Otherwise
        // the old highlight is cleared, the new view is styled, and select_level reads the index
        // from its tag to refresh price, minimum quantity and description.
        View.OnClickListener levelClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckedTextView ctv = (CheckedTextView) v;
                if (select_level == ctv) {
                    return;
                }

                if (select_level != null) {
                    select_level.setBackgroundResource(R.drawable.unselect_level);
                    select_level.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.unselect_level));
                }

                select_level = ctv;
                select_level.setBackgroundResource(R.drawable.select_level);
                select_level.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.select_level));
                select_level(get_select_level_index());
            }
        };
        a_level.setOnClickListener(levelClickListener);
        b_level.setOnClickListener(levelClickListener);
        c_level.setOnClickListener(levelClickListener);

        // Same pattern for the four status views. select_status then rebuilds the level row and
        // reselects its first level, so the count resets to that level's minimum.
        View.OnClickListener statusClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckedTextView ctv = (CheckedTextView) v;

                if (select_status == ctv) {
                    return;
                }

                if (select_status != null) {
                    select_status.setBackgroundResource(R.drawable.unselect_level);
                    select_status.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.unselect_level));
                }

                select_status = ctv;
                select_status.setBackgroundResource(R.drawable.select_level);
                select_status.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.select_level));
                select_status(get_select_status_index());
            }
        };
        a_status.setOnClickListener(statusClickListener);
        b_status.setOnClickListener(statusClickListener);
        c_status.setOnClickListener(statusClickListener);
        d_status.setOnClickListener(statusClickListener);

        // Color taps only apply to a variety. The tapped row's ViewHolder gives its
        // CheckedTextView, which becomes select_color, and select_color(position) then rebuilds
        // statuses and levels for that color.
        color_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (flower_variety == null) {
                    return;
                }
                ViewHolder viewHolder = (ViewHolder)view.getTag();
                CheckedTextView ctv = viewHolder.color;

                if (select_color == ctv) {
                    return;
                }

                if (select_color != null) {
                    select_color.setBackgroundResource(R.drawable.unselect_level);
                    select_color.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.unselect_level));
                }

                select_color = ctv;
                select_color.setBackgroundResource(R.drawable.select_level);
                select_color.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.select_level));
                select_color(position);
            }
        });

        // Without a variety the title joins the category name and the color name: category X with
        // color Y gives "X(Y)".
        if (flower_variety != null) {
            title.setText(flower_variety.variety);
        } else {
            title.setText(categoryname + "(" + flower_color.color + ")");
        }
        // Starts the cascade once every view is bound, so each tier shows its first entry before
        // any tap.
        init_data();
    }

    /**
     * An empty or non-numeric field counts as 0, so the first add on such a field shows 1.
     */
    void add() {
        int num = get_num();
        etNum.setText(String.valueOf(num + 1));
    }
    /**
     * Lowers the count by one but stops at the current level's min_quantity. With a minimum of 10,
     * a field holding 11 becomes 10, while a field holding 10 or less only shows a toast naming
     * the minimum.
     */
    void minus() {
        Flower_Level flower_level = get_flower();
        if (flower_level == null) {
            return;
        }
        int num = get_num();
        // never go below the minimum order quantity
        if (num <= flower_level.min_quantity) {
            Toast.makeText(this, "起订数量为" + flower_level.min_quantity, Toast.LENGTH_SHORT).show();
            return;
        }
        etNum.setText(String.valueOf(num - 1));
    }

    @Override
    public void onClick(View v) {
        // Only the ids ib_add and ib_minus are handled. A click from any other id falls through
        // the switch with no effect.
        switch (v.getId()) {
            case R.id.ib_add:
                add();break;
            case R.id.ib_minus:
                minus();break;
        }
    }

    /**
     * Backs the color grid with one cell per entry of flower_variety.array_color. getItem returns
     * the position itself, and each cell reads its text straight from the variety.
     */
    private class GridViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The grid stays empty when there is no variety, no color list, or the first color
            // reports isRealValues false.
            if (flower_variety == null) {
                return 0;
            }
            if (flower_variety.array_color == null) {
                return 0;
            }
            if (!flower_variety.array_color.get(0).isRealValues()) {
                return 0;
            }
            return flower_variety.array_color.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder viewHolder;
            if (view == null) {
                view = LayoutInflater.from(FlowerActivity.this).inflate(R.layout.color_gridview_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.color = (CheckedTextView) view.findViewById(R.id.ctv_color);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)view.getTag();
            }
            if (position == 0 && select_color == null) {
                select_color = viewHolder.color;
                viewHolder.color.setBackgroundResource(R.drawable.select_level);
                viewHolder.color.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.select_level));
            }
            // get_select_color_index reads this position tag back, so every lookup that walks
            // array_color depends on it.
            viewHolder.color.setTag(position);
            viewHolder.color.setText(flower_variety.array_color.get(position).color);
            return view;
        }
    }

    class ViewHolder {
        CheckedTextView color;
    }

    /**
     * Attaches the adapter only when the variety's first color reports isRealValues true.
     * Otherwise the grid has no adapter and the color index keeps its 0 fallback.
     */
    void init_color() {
        if (flower_variety == null) {
            return;
        }
        if (!flower_variety.array_color.get(0).isRealValues()) {
            return;
        }
        GridViewAdapter adapter = new GridViewAdapter();
        color_grid.setAdapter(adapter);
    }

    /**
     * Both branches end in init_status, so the first status and level of the first color (or of
     * the single color) are shown before any tap.
     */
    void init_data() {
        if (flower_variety != null) {
            init_color();
            select_color(get_select_color_index());
        } else {
            init_status(flower_color);
        }
    }

    /**
     * select_color is still null during the initial cascade from init_data, because the grid has
     * not drawn yet, so that cascade uses index 0.
     */
    int get_select_color_index() {
        if (select_color == null) {
            return 0;
        }
        if (select_color.getTag() == null) {
            return 0;
        }
        return (int)select_color.getTag();
    }

    /**
     * Refills up to four status views from the given color, hides those past the list size, and
     * highlights the first. For example, two statuses show a and b with tags 0 and 1. When the
     * first status reports isRealValues false, the row is hidden and the highlight cleared, so the
     * index falls back to 0. The closing select_status call then rebuilds the level row.
     */
    void init_status(Flower_Color curr_flower_color) {
        // A null color only hides the row and returns without touching the level row.
        if (curr_flower_color == null) {
            ll_status.setVisibility(View.GONE);
            return;
        }
        if (curr_flower_color.array_status.get(0).isRealValues()) {
            ll_status.setVisibility(View.VISIBLE);
            int count = curr_flower_color.array_status.size();
            a_status.setVisibility(View.GONE);
            b_status.setVisibility(View.GONE);
            c_status.setVisibility(View.GONE);
            d_status.setVisibility(View.GONE);
            if (count >= 1) {
                a_status.setText(curr_flower_color.array_status.get(0).status);
                a_status.setTag(0);
                a_status.setVisibility(View.VISIBLE);
            }
            if (count >= 2) {
                b_status.setText(curr_flower_color.array_status.get(1).status);
                b_status.setTag(1);
                b_status.setVisibility(View.VISIBLE);
            }
            if (count >= 3) {
                c_status.setText(curr_flower_color.array_status.get(2).status);
                c_status.setTag(2);
                c_status.setVisibility(View.VISIBLE);
            }
            if (count >= 4) {
                d_status.setText(curr_flower_color.array_status.get(3).status);
                d_status.setTag(3);
                d_status.setVisibility(View.VISIBLE);
            }

            // The previous highlight may come from another color's statuses, so it is unstyled
            // before a_status takes over.
            if (select_status != null) {
                select_status.setBackgroundResource(R.drawable.unselect_level);
                select_status.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.unselect_level));
            }
            select_status = a_status;
            select_status.setBackgroundResource(R.drawable.select_level);
            select_status.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.select_level));
        } else {
            ll_status.setVisibility(View.GONE);
            if (select_status != null) {
                select_status.setBackgroundResource(R.drawable.unselect_level);
                select_status.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.unselect_level));
            }
            select_status = null;
        }
        select_status(get_select_status_index());
    }

    /**
     * An index past the end of array_color is ignored, leaving the status and level rows as they
     * were.
     */
    void select_color(int index) {
        if (flower_variety == null) {
            return;
        }
        if (index >= flower_variety.array_color.size()) {
            return;
        }
        Flower_Color flower_color = flower_variety.array_color.get(index);
        init_status(flower_color);
    }

    /**
     * Mirror of init_status for up to three level views. A null status leaves the level row
     * untouched, but select_level still runs with the current level index.
     */
    void init_level(Flower_Status curr_status) {
        if (curr_status != null) {
            if (curr_status.array_level.get(0).isRealValues()) {
                ll_level.setVisibility(View.VISIBLE);
                int count = curr_status.array_level.size();
                a_level.setVisibility(View.GONE);
                b_level.setVisibility(View.GONE);
                c_level.setVisibility(View.GONE);
                if (count >= 1) {
                    a_level.setText(curr_status.array_level.get(0).getLevel());
                    a_level.setVisibility(View.VISIBLE);
                    a_level.setTag(0);
                }
                if (count >= 2) {
                    b_level.setText(curr_status.array_level.get(1).getLevel());
                    b_level.setVisibility(View.VISIBLE);
                    b_level.setTag(1);
                }
                if (count >= 3) {
                    c_level.setText(curr_status.array_level.get(2).getLevel());
                    c_level.setVisibility(View.VISIBLE);
                    c_level.setTag(2);
                }
                if (select_level != null) {
                    select_level.setBackgroundResource(R.drawable.unselect_level);
                    select_level.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.unselect_level));
                }
                select_level = a_level;
                select_level.setBackgroundResource(R.drawable.select_level);
                select_level.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.select_level));
            } else {
                ll_level.setVisibility(View.GONE);
                if (select_level != null) {
                    select_level.setBackgroundResource(R.drawable.unselect_level);
                    select_level.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.unselect_level));
                }
                select_level = null;
            }
        }
        select_level(get_select_level_index());
    }

    /**
     * Finds the status under the highlighted color for a variety, or directly under the single
     * color, then hands it to init_level. With neither source the status stays null.
     */
    void select_status(int index) {
        Flower_Status flower_status = null;
        if (flower_variety != null) {
            flower_status = flower_variety.array_color.get(get_select_color_index()).array_status.get(index);
        } else if (flower_color != null){
            flower_status = flower_color.array_status.get(index);
        }
        init_level(flower_status);
    }

    /**
     * init_status stored these tags as Integer indexes, so the cast unboxes them.
     */
    int get_select_status_index() {
        if (select_status == null) {
            return 0;
        }
        return (int)select_status.getTag();
    }
    int get_select_level_index() {
        if (select_level == null) {
            return 0;
        }
        return (int)select_level.getTag();
    }

    /**
     * Resolves the level through the three selected indexes and copies its data into the form.
     * Because etNum is set to min_quantity, any count typed earlier is replaced whenever the
     * level, status or color changes.
     */
    void select_level(int index) {
        Flower_Level flower_level = null;
        if (flower_variety != null) {
            flower_level = flower_variety.array_color.get(get_select_color_index()).array_status.get(get_select_status_index()).array_level.get(index);
        } else if (flower_color != null) {
            flower_level = flower_color.array_status.get(get_select_status_index()).array_level.get(index);
        }

        if (flower_level == null) {
            return;
        }
        // The price goes into a_price with a ￥ prefix.
        a_price.setText(("￥" + String.valueOf(flower_level.get_price())));
        tv_min_quantity.setText("起订数量为" + flower_level.min_quantity);
        etNum.setText("" + flower_level.min_quantity);
        if (flower_level.desc != null && !flower_level.desc.isEmpty()) {
            ll_desc.setVisibility(View.VISIBLE);
            tv_desc.setText(flower_level.desc);
        } else {
            ll_desc.setVisibility(View.GONE);
        }
        unit.setText("说明:  报价及数量的单位均为一扎(" + flower_level.unit + ")");
        // Only the first desc_alt entry is shown. With none, the image keeps whatever an earlier
        // level set.
        if (flower_level.desc_alt != null && flower_level.desc_alt.size() > 0) {
            if (flower_level.desc_alt != null && flower_level.desc_alt.size() > 0) {
                avatar.setImageURI(General.parseUri(flower_level.desc_alt.get(0)));
            }
        }
    }

    /**
     * Walks the same index path as get_flower but returns only the fid. It returns 0 when neither
     * a variety nor a color was passed, and add_shopcart treats 0 as no level chosen.
     */
    int get_fid() {
        if (flower_variety != null) {
            return flower_variety.array_color.get(get_select_color_index()).array_status.get(get_select_status_index()).array_level.get(get_select_level_index()).fid;
        } else if (flower_color != null){
            return flower_color.array_status.get(get_select_status_index()).array_level.get(get_select_level_index()).fid;
        }
        return 0;
    }

    /**
     * Returns the level under the current color, status and level indexes, or null when the page
     * has neither a variety nor a color.
     */
    Flower_Level get_flower() {
        if (flower_variety != null) {
            return flower_variety.array_color.get(get_select_color_index()).array_status.get(get_select_status_index()).array_level.get(get_select_level_index());
        } else if (flower_color != null){
            return flower_color.array_status.get(get_select_status_index()).array_level.get(get_select_level_index());
        }
        return null;
    }

    /**
     * An empty field counts as 0, and so does text that is not an integer or is beyond int range.
     */
    int get_num() {
        String tmp_num = etNum.getText().toString();
        int num = 0;
        if (tmp_num == null || tmp_num.isEmpty()) {
            num = 0;
        } else {
            try {
                num = Integer.parseInt(tmp_num);
            } catch (NumberFormatException e) {
                num = 0;
            }
        }
        return num;
    }

    /**
     * Checks the selection and the count before sending. An fid of 0, or a count of 0 or less
     * (which includes an empty or unparsable field), stops with a toast.
     */
    void add_shopcart() {
        int fid = get_fid();
        if (fid == 0) {
            Toast.makeText(getBaseContext(), "请选择一个等级", Toast.LENGTH_SHORT).show();
            return;
        }
        int num = get_num();
        if (num <= 0) {
            Toast.makeText(getBaseContext(), "请输入数量", Toast.LENGTH_SHORT).show();
            return;
        }

        // The request carries the current user's token from FlowerApp, the level's fid and the
        // count. enqueue runs it in the background, and Retrofit on Android delivers the callback
        // on the main thread, so the toasts and field updates below run on the UI thread.
        Call<TipNum> call = FlowerRestClient.create_retrofit().create(ShopCartApi.class).add(FlowerApp.getInstance().getPeople().get_token(), fid, num);

        call.enqueue(new Callback<TipNum>() {
            @Override
            public void onResponse(Call<TipNum> call, Response<TipNum> response) {
                TipNum tip = response.body();
                // A missing body, or one whose isOk() is false, shows the body's desc when a body
                // exists and a generic failure text otherwise.
                if (tip == null || !tip.isOk()) {
                    Toast.makeText(getBaseContext(), (tip!=null)? tip.getDesc():"加入购物车失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(getBaseContext(), "已加入购物车", Toast.LENGTH_SHORT).show();
                // After success the count resets to the current level's minimum, and the carts
                // from the response are passed to set_carts for the current user.
                Flower_Level flower_level = get_flower();
                if (flower_level != null) {
                    etNum.setText("" + flower_level.min_quantity);
                }
                FlowerApp.getInstance().getPeople().set_carts(tip.carts);
            }

            @Override
            public void onFailure(Call<TipNum> call, Throwable t) {

            }
        });

    }

    /**
     * Both the back icon and the back key end here.
     */
    void back() {
        FlowerApp.finishActivity(this);
    }

    /**
     * The back key calls back(), and the event is still passed on to Activity.onKeyDown
     * afterwards.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    back();
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
