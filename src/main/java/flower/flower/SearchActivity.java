/*
 * Lets the user search flowers on the server while keeping a local history of search terms in the
 * SQLite table records. Pressing Enter or the search button saves the trimmed text to history
 * unless an identical name is already there, reloads the history list and calls search_flower.
 * Typing filters the history with a LIKE query. A non-empty server reply is stored in list, which
 * SearchAdapter reads, and the result RecyclerView replaces the history panel; every other reply
 * shows history again. Each result row has a quantity stepper held at or above min_quantity and a
 * button that posts the item to the cart.
 */
package flower.flower;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.FlowerApp;

import bean.SearchFlowerList;
import bean.TipNum;

import com.facebook.drawee.view.SimpleDraweeView;

import custview.MyListView;

import http.FlowerRestClient;

import httpapi.MarketApi;
import httpapi.ShopCartApi;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import util.General;

public class SearchActivity extends Activity {
    private EditText et_search;
    private TextView tv_tip;
    private TextView tv_clear;
    private View search_btn;
    private View search_his;
    /**
     * Built at field initialisation with this activity as context; every database method below
     * opens its database through it.
     */
    private RecordSQLiteOpenHelper helper = new RecordSQLiteOpenHelper(this);
    private SQLiteDatabase db;
    /**
     * Holds the SimpleCursorAdapter made by the last queryData call; queryData closes its cursor
     * before building the next one, so the previous history cursor is released before a new one is
     * opened.
     */
    private BaseAdapter adapter;
    private MyListView listView;
    /**
     * Last non-empty server result. It is null until a search succeeds, which getItemCount turns
     * into zero rows; a later failed search leaves it unchanged but hidden.
     */
    private SearchFlowerList list;
    private RecyclerView recyclerView;
    private SearchAdapter searchAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //去掉标题栏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_serach);
        initView();


        // 清空所有的搜索记录
        this.tv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 将数据库中的内容全部删除
                deleteData();
                //重新显示数据库中的全部数据
                queryData("");
            }
        });

        // 将键盘上的回车绑定成为搜索键
        this.et_search.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on the key-down of Enter. Every path returns false, so the key event
                // is not consumed and still reaches the EditText.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (et_search == null)
                        return false;
                    if (et_search.getText() == null)
                        return false;
                    if (et_search.getText().toString()==null)
                        return false;
                    // A blank box does nothing. search_flower also returns on an empty name.
                    if (et_search.getText().toString().trim().isEmpty()) {
                        return false;
                    }

                    // 隐藏键盘
                    InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    // getCurrentFocus() supplies the window token; the keyboard is hidden before
                    // the history write and the network call.
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                    // History is deduplicated by exact trimmed name, so searching "rose" twice
                    // stores one row. The full list is reloaded only when a row was added, while
                    // the server search runs either way.
                    if (!hasData(et_search.getText().toString().trim())) {
                        insertData(et_search.getText().toString().trim());
                        queryData("");
                    }
                    search_flower(et_search.getText().toString().trim());
                }
                return false;
            }
        });


        // 输入框内容变化的事件绑定
        this.et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The label follows whether the box holds anything besides whitespace: "  " shows
                // the history heading, and "ro" shows the results heading.
                if(s.toString().trim().length()==0){
                    tv_tip.setText("搜索历史");
                } else {
                    tv_tip.setText("搜索结果");
                }
                // Filters with the untrimmed text, unlike the trimmed value that is stored: typing
                // "rose " matches only names containing "rose " with the trailing space.
                String tempName = et_search.getText().toString();
                //根据输入框中的值来模糊查询数据库中的数据，并显示在ListView列表上
                queryData(tempName);
            }
        });

        // 点击ListView中的item之后，将其文本中的值加载到et_search当中
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // text1 is the row view that queryData's adapter fills from the name column.
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                String data = textView.getText().toString();
                // setText fires afterTextChanged, so the history list is filtered to this term
                // before the search starts. Item clicks never write to history.
                et_search.setText(data);
                search_flower(data);
            }
        });

        //显示全部搜索历史
        queryData("");
    }


    //添加商品到购物车
    void add_shopcart(int fid,int count){
        // Sends the user's token, flower id and quantity. A missing body or a not-ok reply shows
        // the server's desc when present, else a fallback message; success stores the returned
        // cart count on the current user. A network failure shows nothing.
        Retrofit retrofit = FlowerRestClient.create_retrofit();
        ShopCartApi platformApi = retrofit.create(ShopCartApi.class);
        Call<TipNum> call = platformApi.add(FlowerApp.getInstance().getPeople().get_token(),
               fid
              , count);
        call.enqueue(new Callback<TipNum>() {
            @Override
            public void onResponse(Call<TipNum> call, Response<TipNum> response) {
                TipNum info = response.body();
                if(info == null || !info.isOk()) {
                    Toast.makeText(getBaseContext(),info != null?info.getDesc():"加入购物车失败" , Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(getBaseContext(),"已加入购物车" , Toast.LENGTH_SHORT).show();
                //设置购物车数量
                FlowerApp.getInstance().getPeople().set_carts(info.carts);
            }

            @Override
            public void onFailure(Call<TipNum> call, Throwable t) {
            }
        });
    }


    //点击返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so only back() ends the activity, through
        // FlowerApp.finishActivity.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    void back(){
        FlowerApp.finishActivity(SearchActivity.this);
    }


    /*
    * 服务器中搜索花卉
    *
    * */
    void search_flower(String name){
        // Empty names make no request. Every failure shape here (a null body, a not-ok reply, a
        // null or empty searchs list, or a network error) hides the results and shows history
        // again; only a non-empty list replaces list.
        if(name.isEmpty()){
            return;
        }
        Retrofit retrofit = FlowerRestClient.create_retrofit();
        MarketApi platformApi = retrofit.create(MarketApi.class);
        Call<SearchFlowerList> call = platformApi.search_flower(name);
        call.enqueue(new Callback<SearchFlowerList>() {
            @Override
            public void onResponse(Call<SearchFlowerList> call, Response<SearchFlowerList> response) {
                SearchFlowerList info = response.body();
                if(info == null){
                    recyclerView.setVisibility(View.GONE);
                    search_his.setVisibility(View.VISIBLE);
                    return;
                }
                if(!info.isOk()){
                    recyclerView.setVisibility(View.GONE);
                    search_his.setVisibility(View.VISIBLE);
                    return;
                }
                if(info.searchs == null || info.searchs.size() == 0){
                    recyclerView.setVisibility(View.GONE);
                    search_his.setVisibility(View.VISIBLE);
                    return;
                }
                // The whole object is swapped, which is why the adapter is told that the full data
                // set changed rather than a range.
                list = info;
                recyclerView.setVisibility(View.VISIBLE);
                search_his.setVisibility(View.GONE);
                //刷新列表
                searchAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<SearchFlowerList> call, Throwable t) {
                recyclerView.setVisibility(View.GONE);
                search_his.setVisibility(View.VISIBLE);
            }
        });
    }


    /**
     * 插入数据
     */
    private void insertData(String tempName) {
        // Opens the writable database on each call, inserts with a bound parameter so any text is
        // stored literally, then closes it.
        db = helper.getWritableDatabase();
        // 往表中插入数据
        db.execSQL("insert into records(name) values(?)", new Object[] { tempName });
        db.close();
    }

    /**
     * 通过关键字查询数据
     */
    private void queryData(String tempName) {
        // Null only on the first call, before any adapter exists.
        if (adapter != null)
            ((SimpleCursorAdapter) adapter).getCursor().close();
        // Rows come newest id first. The term is wrapped in wildcards, so "ro" becomes "%ro%" and
        // matches "rose" and "carrot"; callers pass "" to list all history. id is aliased to _id
        // because CursorAdapter needs a column of that name.
        Cursor cursor = helper.getReadableDatabase().rawQuery("select id as _id,name from records where name like ? order by id desc ", new String[] { "%" + tempName + "%" });
        // 创建adapter适配器对象
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor, new String[] { "name" }, new int[] {
                android.R.id.text1 }, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        // A new adapter is attached on every call rather than swapping the cursor of the old one,
        // which is why the old cursor is closed by hand above.
        listView.setAdapter(adapter);
        // 刷新数据改变提示
        adapter.notifyDataSetChanged();
    }

    /**
     * 检查数据库中是否已经有该条记录
     */
    private boolean hasData(String tempName) {
        // Exact match on the stored name. moveToNext is true when at least one row exists, and the
        // cursor is closed before returning.
        Cursor cursor = helper.getReadableDatabase().rawQuery("select id as _id,name from records where name =?", new String[] { tempName });
        //判断是否有下一个
        boolean has = cursor.moveToNext();
        cursor.close();
        return has;
    }

    /**
     * 清空数据
     */
    private void deleteData() {
        // Deletes every row of records; the caller then reloads the now empty list.
        db = helper.getWritableDatabase();
        db.execSQL("delete from records");
        db.close();
    }

    private void initView(){
        this.et_search = (EditText) findViewById(R.id.et_search);
        this.tv_tip = (TextView) findViewById(R.id.tv_tip);
        this.listView = (MyListView) findViewById(R.id.listView);
        this.tv_clear = (TextView) findViewById(R.id.tv_clear);

        search_btn = findViewById(R.id.iv_search);
        // Same steps as the Enter handler on et_search, without hiding the keyboard.
        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (et_search == null)
                    return;
                if (et_search.getText() == null)
                    return;
                if (et_search.getText().toString()==null)
                    return;
                if (et_search.getText().toString().trim().isEmpty()) {
                    return;
                }

                if (!hasData(et_search.getText().toString().trim())) {
                    insertData(et_search.getText().toString().trim());
                    queryData("");
                }
                search_flower(et_search.getText().toString().trim());
            }
        });

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        search_his = findViewById(R.id.search_his);
        recyclerView = (RecyclerView)findViewById(R.id.serach_result);
        // Results start hidden, so the history panel shows until a search returns rows.
        recyclerView.setVisibility(View.GONE);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(SearchActivity.this);
        recyclerView.setLayoutManager(layoutManager);

        searchAdapter = new SearchAdapter();
        recyclerView.setAdapter(searchAdapter);
    }

    //花卉
    class SearchAdapter extends RecyclerView.Adapter<ViewHolder> {

        /**
         * Each position gets its own view type, so a holder is only reused for the position it was
         * first built for.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
            // create a new view
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_item,parent,false);
            ViewHolder vh = new ViewHolder(view);
            return vh;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            SearchFlowerList.Flower flower = list.searchs.get(position);
            holder.refresh(flower);
        }

        @Override
        public int getItemCount() {
            if(list == null)
                return 0;
            if(list.searchs == null)
                return 0;
            return list.searchs.size();
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        SimpleDraweeView avatar;
        TextView tvtitle;
        TextView price;
        TextView num;
        TextView level;
        ImageButton add;
        ImageButton minus;
        View addcart;

        /**
         * Reads the quantity back from the text shown in num; empty text counts as 0.
         */
        int get_num(){
            String n = num.getText().toString();
            if(n == null || n.isEmpty())
                return 0;
            return Integer.parseInt(n);
        }

        public ViewHolder(View itemView) {
            super(itemView);

            avatar = (SimpleDraweeView)itemView.findViewById(R.id.iv_avatar);
            tvtitle = (TextView)itemView.findViewById(R.id.tv_title);
            price = (TextView)itemView.findViewById(R.id.tv_price);
            num = (TextView)itemView.findViewById(R.id.tv_num);
            level = (TextView)itemView.findViewById(R.id.tv_level);
            add = (ImageButton)itemView.findViewById(R.id.ib_add);
            minus = (ImageButton)itemView.findViewById(R.id.ib_minus);
            addcart = itemView.findViewById(R.id.iv_addcart);
        }

        public void refresh(final SearchFlowerList.Flower flower){
            avatar.setImageURI(General.parseUri(flower.avatar));
            // Every bind resets the count to 1, whatever min_quantity is.
            num.setText(String.valueOf(1));
            price.setText("￥" + String.valueOf(flower.get_price()));
            // The title is the variety, or the name when variety is empty but not null, followed
            // by color and status in parentheses. Variety "", name "Rose", color "red" and status
            // "A" give "Rose(red)(A)"; a null variety starts from "".
            String  variety = "";
            if(flower.variety == null) {
                variety = "";
            } else {
                variety = flower.variety;
                if(variety.isEmpty())
                    variety = flower.name;
            }
            if(flower.color != null && !flower.color.isEmpty())
                variety += "(" + flower.color + ")";
            if(flower.status != null && !flower.status.isEmpty())
                variety += "(" + flower.status + ")";
            if(flower.level != null && !flower.level.isEmpty()){
                level.setText(flower.level + "级");
                level.setVisibility(View.VISIBLE);
            }else{
                // INVISIBLE rather than GONE keeps the level slot's space in the row layout.
                level.setVisibility(View.INVISIBLE);
            }
            tvtitle.setText(variety);
            addcart.setTag(flower.fid);

            // Listeners are replaced on every bind so they capture the flower now shown in this
            // holder.
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int n = get_num();
                    num.setText(String.valueOf(n + 1));
                }
            });
            minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int n = get_num();
                    // The count only drops while it is above min_quantity: with a minimum of 3, 4
                    // goes to 3, and 3 shows the minimum-order toast.
                    if(n > flower.min_quantity){
                        num.setText(String.valueOf(n-1));
                        return;
                    }
                    Toast.makeText(SearchActivity.this, "起订数量为" + flower.min_quantity, Toast.LENGTH_SHORT).show();
                }
            });
            addcart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Counts below the minimum never reach the cart API: with a minimum of 5, the
                    // default 1 is rejected until the plus button raises it to 5.
                    if(get_num() < flower.min_quantity){
                        Toast.makeText(SearchActivity.this, "起订数量为" + flower.min_quantity, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    add_shopcart(flower.fid, get_num());
                }

            });
        }
    }
}
