/*
 * Shows a list of purchasable items in a RecyclerView built in code, where each row lets the user
 * raise or lower a quantity and send it to the shopping cart. refresh(list) stores the data and
 * tells the adapter to rebind; onBindViewHolder fills each row and attaches three shared click
 * listeners that read the row position from the clicked view's tag. The quantity exists only as
 * text in each row's num view: get_num parses it, add_num and minus_num rewrite it along with the
 * total price, and add_cart posts it to ShopCartApi with the user's token and stores the returned
 * cart on success.
 */
package fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.FlowerApp;

import bean.PurchaseList;
import bean.TipNum;

import com.facebook.drawee.view.SimpleDraweeView;

import flower.flower.R;

import http.FlowerRestClient;

import httpapi.ShopCartApi;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.General;

public class FragmentPurchaseList extends Fragment {
    RecyclerView recyclerView;
    PurchaseList purchaseList;
    /**
     * One instance of each listener serves every row; they learn which row was clicked from the
     * Integer tag set in PurchaseViewHolder.refresh.
     */
    View.OnClickListener addlistener, minuslistener, add_cartlistener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The RecyclerView is the fragment's entire view, so no layout file is inflated here.
        this.recyclerView = new RecyclerView(this.getActivity());
        this.recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.getActivity());
        this.recyclerView.setLayoutManager(linearLayoutManager);

        // The adapter reports zero items while purchaseList is null, so attaching it before the
        // listeners exist binds no rows with null listeners.
        this.recyclerView.setAdapter(new Adapter());

        this.addlistener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();
                FragmentPurchaseList.this.add_num(position, v);
            }
        };
        this.minuslistener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();
                FragmentPurchaseList.this.minus_num(position, v);
            }
        };
        this.add_cartlistener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();
                FragmentPurchaseList.this.add_cart(position, v);
            }
        };

        return recyclerView;
    }

    /**
     * Returns 0 when the row is not laid out (no holder for that position) or its text is empty;
     * non-numeric text would make Integer.parseInt throw NumberFormatException.
     */
    int get_num(int position, View v){
        PurchaseViewHolder holder = (PurchaseViewHolder) this.recyclerView.findViewHolderForAdapterPosition(position);
        if (holder == null)
            return 0;
        int num;
        String numstr = holder.num.getText().toString();
        if (numstr == null || numstr.isEmpty()) {
            num = 0;
        } else {
            num = Integer.parseInt(numstr);
        }
        return num;
    }
    /**
     * Increments the displayed quantity and recomputes the row total, e.g. with 3 shown the row
     * becomes 4 and the total becomes price × 4.
     */
    void add_num(int position, View v) {
        PurchaseViewHolder holder = (PurchaseViewHolder) this.recyclerView.findViewHolderForAdapterPosition(position);
        if (holder == null)
            return;
        PurchaseList.PurchaseData data = this.purchaseList.flowers.get(position);
        if (data == null)
            return;
        int num = this.get_num(position, v);
        holder.num.setText(String.valueOf(num+1));
        holder.total_price.setText("￥" + String.valueOf(data.get_price() * (num+1)));
    }
    void minus_num(int position, View v) {
        PurchaseViewHolder holder = (PurchaseViewHolder) this.recyclerView.findViewHolderForAdapterPosition(position);
        if (holder == null)
            return;

        PurchaseList.PurchaseData data = this.purchaseList.flowers.get(position);
        if (data == null)
            return;

        int num = this.get_num(position, v);
        // Decrements only while strictly above min_quantity; with a minimum of 10 and 10 shown, a
        // toast stating the minimum appears instead.
        if (num > data.min_quantity) {
            holder.num.setText(String.valueOf(num-1));
            holder.total_price.setText("￥" + String.valueOf(data.get_price() * (num-1)));
        } else {
            Toast.makeText(this.getActivity(), "起订数量为" + data.min_quantity, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Triggered by the row's delete view (see onBindViewHolder). A row that is not laid out yields
     * 0 from get_num and so gets the minimum-quantity toast.
     */
    void add_cart(int position, View v) {
        PurchaseList.PurchaseData data = this.purchaseList.flowers.get(position);
        if (data == null)
            return;

        int num = this.get_num(position, v);
        if (num <= 0) {
            Toast.makeText(this.getActivity(), "起订数量为" + data.min_quantity, Toast.LENGTH_SHORT).show();
        } else {
            ShopCartApi shopCartApi = FlowerRestClient.create_retrofit().create(ShopCartApi.class);
            Call<TipNum> result = shopCartApi.add(FlowerApp.getInstance().getPeople().get_token(), data.fid, num);
            // The call runs asynchronously; toasts use the application instance as context, so
            // they do not need this fragment to still be attached when the response arrives.
            result.enqueue(new Callback<TipNum>() {
                @Override
                public void onResponse(Call<TipNum> call, Response<TipNum> response) {
                    TipNum tip = response.body();
                    // Retrofit gives a null body for unsuccessful responses, which falls through
                    // to the generic failure message; on success the returned cart data replaces
                    // the user's stored carts.
                    if (tip != null && tip.isOk()) {
                        Toast.makeText(FlowerApp.getInstance(), "已加入购物车", Toast.LENGTH_SHORT).show();
                        FlowerApp.getInstance().getPeople().set_carts(tip.carts);
                    } else {
                        Toast.makeText(FlowerApp.getInstance(), tip!=null?tip.getDesc():"加入购物车失败", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<TipNum> call, Throwable t) {

                }
            });
        }
    }
    /**
     * Holds the views of one purchase_list_item row, looked up once when the row is created.
     */
    class PurchaseViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView avatar;
        TextView tvtitle;
        TextView num,price, total_price;
        TextView level;
        ImageButton add,minus;
        View delete;
        public PurchaseViewHolder(View itemView) {
            super(itemView);
            this.avatar = itemView.findViewById(R.id.iv_avatar);
            this.tvtitle = itemView.findViewById(R.id.tv_title);
            this.price = itemView.findViewById(R.id.tv_price);
            this.total_price =itemView.findViewById(R.id.tv_total_price);
            this.num = itemView.findViewById(R.id.tv_num);
            this.level = itemView.findViewById(R.id.tv_level);
            this.add = itemView.findViewById(R.id.ib_add);
            this.minus = itemView.findViewById(R.id.ib_minus);
            this.delete = itemView.findViewById(R.id.iv_delete);

        }
        /**
         * Resets the quantity to min_quantity on every bind, so a quantity changed on a row is
         * replaced whenever that row is bound again.
         */
        public void refresh(PurchaseList.PurchaseData data, int position) {
            this.avatar.setImageURI(General.parseUri(data.avatar));
            this.num.setText(String.valueOf(data.min_quantity));
            this.price.setText("￥" + String.valueOf(data.get_price()));
            this.total_price.setText("￥" + String.valueOf(data.get_price() * data.min_quantity));
            // Title is variety, or name when variety is empty, or empty when variety is null;
            // non-empty color and status are each appended in parentheses, e.g. variety V, color
            // C, status S gives "V(C)(S)".
            String title;
            if(data.variety != null)
                title = data.variety.isEmpty() ? data.name : data.variety;
            else
                title = "";
            if(data.color != null && !data.color.isEmpty())
                title += "(" + data.color + ")";
            if(data.status != null && !data.status.isEmpty())
                title += "(" + data.status + ")";
            if(data.level != null && !data.level.isEmpty()) {
                this.level.setText(data.level + "级");
                this.level.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the level view's space, so rows without a level keep the same
                // layout.
                this.level.setVisibility(View.INVISIBLE);
            }
            this.tvtitle.setText(title);
            // Buttons carry the adapter position for the click listeners
            this.add.setTag(position);
            this.minus.setTag(position);
            this.delete.setTag(position);
        }
    }
    class Adapter extends RecyclerView.Adapter<PurchaseViewHolder>{
        @Override
        public PurchaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches the row itself.
            View itemview = LayoutInflater.from(parent.getContext()).inflate(R.layout.purchase_list_item, parent, false);
            PurchaseViewHolder viewHolder = new PurchaseViewHolder(itemview);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(PurchaseViewHolder holder, int position) {
            holder.refresh(FragmentPurchaseList.this.purchaseList.flowers.get(position), position);
            // Listeners are set on every bind, but they are the same shared objects each time.
            holder.add.setOnClickListener(FragmentPurchaseList.this.addlistener);
            holder.minus.setOnClickListener(FragmentPurchaseList.this.minuslistener);
            holder.delete.setOnClickListener(FragmentPurchaseList.this.add_cartlistener);
        }

        @Override
        public int getItemCount() {
            if (FragmentPurchaseList.this.purchaseList == null)
                return 0;
            // A null list or a null flowers collection both yield zero rows.
            return FragmentPurchaseList.this.purchaseList.flowers==null?0:FragmentPurchaseList.this.purchaseList.flowers.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Giving each position its own view type means a holder is only reused for the same
            // position.
            return position;
        }
    }
    /**
     * Must be called after onCreateView, since recyclerView is created there.
     */
    public void refresh(PurchaseList list) {
        this.recyclerView.removeAllViews();

        this.purchaseList = list;
        this.recyclerView.getAdapter().notifyDataSetChanged();
    }
}
