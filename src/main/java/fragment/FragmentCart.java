/*
 * Shows the signed-in user's shopping cart from the server and lets the user tick rows, change
 * quantities, delete rows and send the ticked rows to checkout. All rows live in hashMapGood,
 * keyed by cartid, and its insertion order is the list order the adapter shows. The row widgets
 * carry their cartid as a tag, so one shared listener per action finds the row. Quantity changes
 * and deletions go to the server first, and the local row changes only after the response is ok.
 * settle copies the ticked rows into the shared Settle object before opening SettleActivity, and
 * settle_success later removes those same cartids.
 */
package fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.FlowerApp;

import bean.Settle;
import bean.ShopCart;
import bean.TipNum;
import bean.UpdateCartNum;

import com.facebook.drawee.view.SimpleDraweeView;

import flower.flower.NewMergerAcitivity;
import flower.flower.R;
import flower.flower.SettleActivity;

import http.FlowerRestClient;

import httpapi.ShopCartApi;

import java.util.LinkedHashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.General;

public class FragmentCart extends Fragment {
    private RecyclerView recyclerView;
    private View fragment_cart_head;
    private CheckBox selectall;
    private TextView price;
    private Button settle;
    ShopCartAdapter adapter;
    private View tijiao;
    private  ImageView iv_shopcart_bg;
    /**
     * Controls whether the header bar is shown. It stays true when the fragment has no arguments,
     * and onCreate overwrites it from the "show" argument.
     */
    private boolean show_head=true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle != null){
            // Bundle.getBoolean returns false when the key is absent, so a bundle without "show"
            // hides the header.
            show_head  =bundle.getBoolean("show");
        }
    }

    /**
     * The flag travels in the arguments, not in a field, so onCreate can read it back when the
     * framework recreates the fragment.
     */
    public static FragmentCart newInstance(boolean show){
        FragmentCart fragment = new FragmentCart();
        // 创建一个Bundle对象,保存参数
        Bundle bundle = new Bundle();
        bundle.putBoolean("show",show);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cart, container, false);
        fragment_cart_head = view.findViewById(R.id.fragment_cart_head);
        if(!show_head){
            fragment_cart_head.setVisibility(View.GONE);
        }else{
            fragment_cart_head.setVisibility(View.VISIBLE);
        }
        tijiao=view.findViewById(R.id.l_tijiao);
        selectall = (CheckBox) view.findViewById(R.id.rb_selectall);
        price = (TextView) view.findViewById(R.id.tv_price);
        settle = (Button) view.findViewById(R.id.bt_settle);
        iv_shopcart_bg = (ImageView) view.findViewById(R.id.iv_shopcart_bg);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);
        // create the cart goods list
        hashMapGood.clear();
        adapter = new ShopCartAdapter();
        recyclerView.setAdapter(adapter);
        // Each of these listeners is shared by every row. The tag is the Integer cartid that
        // ViewHolder.refresh put on the button, and the cast unboxes it.
        addlistener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                int cartid = (int) v.getTag();
                add_num(cartid);
            }
        };
        minuslistener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                int cartid = (int) v.getTag();
                minus_num(cartid);
            }
        };
        deletelistener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                int cartid = (int) v.getTag();
                delete(cartid);
            }
        };
        checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The tag is an Integer, so it matches the Integer keys of hashMapGood directly.
                Good good = hashMapGood.get(buttonView.getTag());
                if (good != null)
                    good.select = isChecked;

                // The select-all box's listener is detached while its state is set from code.
                // Otherwise onCheckedAll would fire, and unticking one row would untick every row
                // through selectall(false).
                if (isChecked) {
                    if (is_select_all()) {
                        selectall.setOnCheckedChangeListener(null);
                        selectall.setChecked(true);
                        selectall.setOnCheckedChangeListener(onCheckedAll);
                    }
                } else {
                    selectall.setOnCheckedChangeListener(null);
                    selectall.setChecked(false);
                    selectall.setOnCheckedChangeListener(onCheckedAll);
                }
                // The total is an integer sum shown divided by 100. For example, ticked rows of
                // 1500×2 and 800×1 give 3800, shown as "￥38.0".
                price.setText("￥" + (double) get_total_price() / 100.0);
            }
        };

        onCheckedAll = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ticking or unticking the select-all box applies that state to every row. The
                // total is then recomputed.
                selectall(isChecked);
                price.setText("￥" + (double) get_total_price() / 100.0);
            }
        };
        settle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settle();
            }
        });

        // request_data is asynchronous. switchTijiao therefore sees the map just cleared and hides
        // the submit bar until the response refills it.
        request_data();
        switchTijiao();
        return view;
    }
    /**
     * Drops the rows that were just settled, using the list put_select filled, then refreshes the
     * list, the total, the submit bar and the empty background.
     */
    public void settle_success(){
        if(hashMapGood==null&&iv_shopcart_bg!=null){
            return;
        }
        // This Settle is the object that put_select filled before checkout, so its cartids are the
        // rows that were paid for.
        Settle settle = FlowerApp.getInstance().getPeople().getSettle();
        if(settle!=null&&settle.shopCartDatas!=null){
            int sz = settle.shopCartDatas.size();
            for(int i=0;i<sz;i++){
                hashMapGood.remove(settle.shopCartDatas.get(i).cartid);
            }
            if(recyclerView!=null){
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            switchTijiao();
            price.setText("￥" + (double) get_total_price() / 100.0);
            // The empty-cart background is shown only when no rows remain.
            if(hashMapGood.size()>0){
                iv_shopcart_bg.setVisibility(View.GONE);
            }else{
                iv_shopcart_bg.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Rows are cleared only when the view exists. The map is cleared again anyway the next time
     * onCreateView runs.
     */
    public void login_out(){
        if(recyclerView!=null){
            hashMapGood.clear();
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Opens NewMergerAcitivity with no extras.
     */
    void create_mergeorder(){
        FlowerApp.startActivity(getActivity(),NewMergerAcitivity.class,null);
    }
    /**
     * Hides the submit bar for an empty cart. tijiao is null until onCreateView has run, so
     * callers such as settle_success may call this earlier.
     */
    void switchTijiao(){
        if(tijiao!=null){
            if(hashMapGood.size()==0){

                tijiao.setVisibility(View.GONE);
            }else{
                tijiao.setVisibility(View.VISIBLE);
            }
        }

    }
    /**
     * Removes the row locally after the server has accepted the deletion. The whole list is
     * notified because every later position shifts by one.
     */
    void remove(int cartid){
        hashMapGood.remove(cartid);
        recyclerView.getAdapter().notifyDataSetChanged();
        price.setText("￥" + (double) get_total_price() / 100.0);
        switchTijiao();
    }
    /**
     * Asks the server to delete the row with the user's token. On an ok response the background
     * follows the server's cart count (tipNum.carts), not the local map size. A failure leaves the
     * row in place.
     */
    void delete(final int cartid){
        Call<TipNum> call = FlowerRestClient.create_retrofit().create(ShopCartApi.class)
                .remove(FlowerApp.getInstance().getPeople().get_token(),cartid);
        call.enqueue(new Callback<TipNum>() {
            @Override
            public void onResponse(Call<TipNum> call, Response<TipNum> response) {
                final TipNum tipNum = response.body();
                if(tipNum!=null&&tipNum.isOk()){
                    remove(cartid);
                    FlowerApp.getInstance().getPeople().set_carts(tipNum.carts);
                    if(tipNum.carts>0){
                        iv_shopcart_bg.setVisibility(View.GONE);
                    }else{
                        iv_shopcart_bg.setVisibility(View.VISIBLE);
                    }
                }



            }

            @Override
            public void onFailure(Call<TipNum> call, Throwable t) {

            }
        });
    }

    void selectall(boolean b) {
        // Index i in the key array is also adapter position i, because onBindViewHolder maps
        // positions through the same key order. Only rows on screen have a holder. Ticking a
        // holder's box also fires checkedChangeListener for that row. Rows off screen get their
        // flag through the map and show it when they are bound.
        Object[] cartids = hashMapGood.keySet().toArray();

        for (int i = 0; i < cartids.length; i++) {
            ViewHolder viewHolder = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
            if (viewHolder != null) {
                viewHolder.checkBox.setChecked(b);
            }
            Good good = hashMapGood.get(cartids[i]);
            if (good != null)
                good.select = b;
        }
    }

    /**
     * put_select rebuilds the shared list first, so the size check below sees the current ticks.
     * SettleActivity is started for a result with request code 1. With nothing ticked, a short
     * toast is shown instead.
     */
    void settle() {
        put_select();
        Settle settle  = FlowerApp.getInstance().getPeople().getSettle();


        if(settle.shopCartDatas.size()>0) {
            FlowerApp.startActivityResult(getActivity(), SettleActivity.class, null,1);
        }else{
            Toast.makeText(getActivity(),"请选择鲜花",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true for an empty map, because no row is found unticked.
     */
    boolean is_select_all() {
        boolean sel_all = true;
        for (Good good : hashMapGood.values()) {
            if (good != null && !good.select) {
                sel_all = false;
                break;
            }
        }
        return sel_all;
    }

    /**
     * Sums price × num over ticked rows only, in the same integer units the server sends.
     */
    int get_total_price() {
        int price = 0;
        for (Good good : hashMapGood.values()) {
            if (good != null && good.select) {
                price += good.data.price * good.data.num;
            }
        }
        return price;
    }

    /**
     * Loads the cart with the user's token. Every row starts ticked. The first price total and the
     * cart count (the sum of all quantities) are computed here in one pass. For example, rows of
     * 3×500 and 1×1200 give price 2700, shown as "￥27.0", and carts 4.
     */
    void request_data() {
        Call<ShopCart> call = FlowerRestClient.create_retrofit().create(ShopCartApi.class)
                .get(FlowerApp.getInstance().getPeople().get_token());

        call.enqueue(new Callback<ShopCart>(){

            @Override
            public void onResponse(Call<ShopCart> call, Response<ShopCart> response) {
                final ShopCart shopCart = response.body();
                if (shopCart != null && shopCart.isOk()) {
                    // init_data ticks the select-all box before attaching onCheckedAll, so on the
                    // first load the tick does not walk the rows.
                    init_data();
                    hashMapGood.clear();
                    int price = 0;
                    int carts = 0;
                    for (int i = 0; i < shopCart.flowers.size(); i++) {
                        ShopCart.ShopCartData shopCartData = shopCart.flowers.get(i);
                        carts += shopCartData.num;
                        if (shopCartData != null) {
                            price += shopCartData.num * shopCartData.price;
                            FragmentCart.Good good = new FragmentCart.Good();
                            good.data = shopCartData;
                            good.select = true;
                            hashMapGood.put(shopCartData.cartid, good);
                        }
                    }
                    FragmentCart.this.price.setText("￥" + (double) price / 100);
                    switchTijiao();
                    FlowerApp.getInstance().getPeople().set_carts(carts);
                    if(shopCart.flowers.size()>0){
                        iv_shopcart_bg.setVisibility(View.GONE);
                    }else{
                        iv_shopcart_bg.setVisibility(View.VISIBLE);
                    }
                }else{
                    // A response that is empty or not ok, like a network failure, leaves the cart
                    // showing the empty background.
                    iv_shopcart_bg.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<ShopCart> call , Throwable t) {
                iv_shopcart_bg.setVisibility(View.VISIBLE);
            }
        });
    }



    class ViewHolder extends RecyclerView.ViewHolder{
        public CheckBox checkBox;
        SimpleDraweeView avatar;
        TextView price;
        TextView tvtitle;
        TextView num;
        TextView level;
        ImageButton add;
        ImageButton minus;
        View delete;

        public ViewHolder(View itemView) {
            super(itemView);
            avatar = (SimpleDraweeView) itemView.findViewById(R.id.iv_avatar);
            checkBox = (CheckBox) itemView.findViewById(R.id.rb_check);
            tvtitle = (TextView) itemView.findViewById(R.id.tv_title);
            price = (TextView) itemView.findViewById(R.id.tv_price);
            num = (TextView) itemView.findViewById(R.id.tv_num);
            level = (TextView) itemView.findViewById(R.id.tv_level);
            add = (ImageButton) itemView.findViewById(R.id.ib_add);
            minus = (ImageButton) itemView.findViewById(R.id.ib_minus);
            delete = itemView.findViewById(R.id.iv_delete);


        }


        /**
         * Builds the title from variety and falls back to name only when variety is an empty
         * string. A null variety leaves the title "". Color and status are appended in
         * parentheses, so variety "A" with color "B" gives "A(B)". The row price is price × num
         * divided by 100.
         */
        public void refresh(ShopCart.ShopCartData data,boolean select){
            avatar.setImageURI(General.parseUri(data.avatar));
            num.setText(String.valueOf(data.num));
            price.setText("￥"+(double)(data.price*data.num)/100);

            String title = "";
            if(data.variety!=null){
                title = data.variety;
                if(title.isEmpty()){
                    title = data.name;
                }
            }

            if(data.color!=null&&!data.color.isEmpty()){
                title += ("("+data.color+")");
            }
            if(data.status!=null&&!data.status.isEmpty()){
                title += ("("+data.status+")");
            }

            if(data.level!=null&&!data.level.isEmpty()){
                level.setText(data.level+"级");
                level.setVisibility(View.VISIBLE);
            }else{
                // INVISIBLE keeps the row layout. A position's holder can be rebound to another
                // row after a removal, so the branch above shows the level again.
                level.setVisibility(View.INVISIBLE);
            }
            tvtitle.setText(title);

            // The tag is set before setChecked. On a recycled holder the shared listener is still
            // attached, so the callback fired by setChecked updates this row's Good and not the
            // previous one.
            checkBox.setTag(data.cartid);
            checkBox.setChecked(select);
            add.setTag(data.cartid);
            minus.setTag(data.cartid);
            delete.setTag(data.cartid);

        }
    }
    View.OnClickListener addlistener;
    View.OnClickListener minuslistener;
    View.OnClickListener deletelistener;
    CompoundButton.OnCheckedChangeListener checkedChangeListener;
    CompoundButton.OnCheckedChangeListener onCheckedAll;

    /**
     * Pairs a server cart row with its local tick state.
     */
    class  Good{
        ShopCart.ShopCartData data;
        int index;
        boolean select;
    }

    /**
     * Keyed by cartid. LinkedHashMap keeps the server's order, which defines the adapter
     * positions.
     */
    LinkedHashMap<Integer, Good> hashMapGood = new LinkedHashMap<>();






    class ShopCartAdapter extends RecyclerView.Adapter<ViewHolder>{

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.shopcart_item, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // Position is turned into a cartid by indexing the key set in insertion order. The key
            // array is rebuilt on every bind.
            Object [] cartids = hashMapGood.keySet().toArray();

            if(position <cartids.length) {
                FragmentCart.Good good = hashMapGood.get(cartids[position]);
                if (good != null && good.data != null) {
                    holder.refresh(good.data,good.select);
                    // The listeners are attached after refresh, so a first bind's setChecked does
                    // not call back.
                    holder.checkBox.setOnCheckedChangeListener(checkedChangeListener);
                    holder.add.setOnClickListener(addlistener);
                    holder.minus.setOnClickListener(minuslistener);
                    holder.delete.setOnClickListener(deletelistener);
                }
            }

        }

        @Override
        public int getItemCount() {
            return hashMapGood.size();
        }

        /**
         * Each position gets its own view type, so RecyclerView reuses a holder only for the same
         * position index.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }

    /**
     * Clears the shared Settle list and adds the data of the ticked rows in list order. settle
     * reads the size of this list, and settle_success removes these cartids.
     */
    void put_select(){
        Settle settle = FlowerApp.getInstance().getPeople().getSettle();
        settle.shopCartDatas.clear();

        for (Good good : hashMapGood.values()) {
            if (good != null && good.select) {
                settle.shopCartDatas.add(good.data);
            }
        }
    }

    /**
     * Notifies the adapter and ticks the select-all box. The listener is attached afterwards, so
     * this tick does not change any row.
     */
    void init_data(){
        recyclerView.getAdapter().notifyDataSetChanged();
        selectall.setChecked(true);
        selectall.setOnCheckedChangeListener(onCheckedAll);
    }

    /**
     * Sends the new absolute quantity, not a delta. On an ok response the row is found by the
     * cartid the server returns, set to the requested num, and the global cart count is taken from
     * the server. A failure changes nothing.
     */
    void update_num(final int cartid, final int num){
        Call<UpdateCartNum> call = FlowerRestClient.create_retrofit().create(ShopCartApi.class)
                .update_num(FlowerApp.getInstance().getPeople().get_token(),cartid,num);
        call.enqueue(new Callback<UpdateCartNum>(){

            @Override
            public void onResponse(Call<UpdateCartNum> call, Response<UpdateCartNum> response) {
                final UpdateCartNum addCartNum = response.body();
                if (addCartNum != null) {
                    if (addCartNum.isOk()) {
                        FragmentCart.Good good = hashMapGood.get(addCartNum.cartid);
                        if(good!=null&&good.data!=null){
                            good.data.num = num;
                            FlowerApp.getInstance().getPeople().set_carts(addCartNum.carts);
                            recyclerView.getAdapter().notifyDataSetChanged();
                            price.setText("￥"+(double)get_total_price()/100.0);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<UpdateCartNum> call , Throwable t) {

            }
        });
    }
    /**
     * No upper limit is checked here, so the server decides whether num+1 is accepted.
     */
    void add_num(int cartid){
        FragmentCart.Good good = hashMapGood.get(cartid);
        if(good!=null&&good.data!=null){
            update_num(cartid,good.data.num+1);
        }
    }
    /**
     * The quantity cannot go below min_quantity. With min_quantity 10, num 11 sends 10, while num
     * 10 shows the "起订数量为10" toast and sends nothing.
     */
    void minus_num(int cartid){
        FragmentCart.Good good = hashMapGood.get(cartid);
        if(good!=null&&good.data!=null){
            if(good.data.num > good.data.min_quantity) {
                update_num(cartid, good.data.num - 1);
            }else{
                Toast.makeText(getActivity(),"起订数量为"+good.data.min_quantity,Toast.LENGTH_SHORT).show();
            }
        }
    }

}
