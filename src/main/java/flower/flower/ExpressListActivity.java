/*
 * Lists the tracking numbers passed in by the launching Intent and opens the tracking query screen
 * for the number tapped. onCreate reads the "express_no" string list and the "express_type" int
 * from the extras before building the views. Each row's text view carries its number as text and
 * the courier type as a tag. One shared click listener reads both back into a bundle for
 * ExpressQueryActivity, and every row carries the same express_type.
 */
package flower.flower;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import app.FlowerApp;

import java.util.ArrayList;

public class ExpressListActivity extends Activity {
    RecyclerView recyclerView;
    /**
     * The tracking numbers are shown one per row, and a null list gives an empty screen.
     */
    ArrayList<String> express_no;
    /**
     * A single courier type applies to every number in the list, taken from the extras with a
     * default of 0.
     */
    int express_type = 0;
    /**
     * One listener is shared by all rows; it is created in initView and attached to each row as it
     * binds.
     */
    View.OnClickListener onClickListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        // Expects the launching Intent to carry extras; only express_type has a fallback, 0, when
        // its key is missing.
        Bundle bundle = intent.getExtras();
        express_no = bundle.getStringArrayList("express_no");
        express_type = bundle.getInt("express_type", 0);
        // Android requires window features to be requested before setContentView, so this call has
        // to come first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = this.getLayoutInflater();//调用Activity的getLayoutInflater()
        setContentView(inflater.inflate(R.layout.activity_expresslist, null));
        initView();
    }
    void initView(){
        this.findViewById(R.id.iv_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        back();
                    }
                }
        );
        recyclerView = (RecyclerView)this.findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(new ExpressApdater());

        // Each row is read back from its own view, so the text becomes the number to query; the
        // tag cast to int depends on refresh having stored an Integer tag.
        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView tv = (TextView)view;
                Bundle bundle = new Bundle();
                bundle.putString("express_no", tv.getText().toString());
                bundle.putInt("express_type", (int)view.getTag());
                FlowerApp.startActivity(ExpressListActivity.this, ExpressQueryActivity.class, bundle);
            }
        };
    }
    void back(){
        FlowerApp.finishActivity(this);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_DOWN)
                && (keyCode == KeyEvent.KEYCODE_BACK)) {
            back();
        }
        return super.onKeyDown(keyCode, event);
    }
    class ExpressApdater extends RecyclerView.Adapter<ViewHolder>{

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();

            LayoutInflater inflater = LayoutInflater.from(context);

            View itemView = inflater.inflate(R.layout.express_item, parent, false);

            ViewHolder viewHolder = new ViewHolder(itemView);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Every row is bound with the same activity-wide express_type.
            holder.refresh(express_no.get(position), express_type);
        }

        @Override
        public int getItemCount() {
            if(express_no == null)
                return 0;
            return express_no.size();
        }


        /**
         * Gives every position its own view type, so holders are only reused at the same position.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }


    }
    class ViewHolder extends RecyclerView.ViewHolder {
        public TextView content;
        public ViewHolder(View itemView) {
            super(itemView);
            content = (TextView) itemView.findViewById(R.id.tv_content);
        }
        /**
         * A null number leaves the row without text, tag or click listener.
         */
        void refresh(String content_, int express_type){
            if(content_ == null)
                return;
            this.content.setText(content_);
            this.content.setTag(express_type);
            this.content.setOnClickListener(onClickListener);
        }

    }
}
