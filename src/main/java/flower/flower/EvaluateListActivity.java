/*
 * Shows a paged list of evaluations fetched from the order API and appends each new page as the
 * user scrolls. initView configures the list with pull-to-refresh turned off and a load-more
 * listener, then requests the first page of 10. load_data sends the request with the app user's
 * token. Its callback merges each good page into the shared evaluateInfoList field, moves its
 * start cursor forward and notifies the adapter. The adapter and holders read that same field, so
 * the list stays empty until the first successful response, and every callback path ends by
 * calling loadMoreComplate.
 */
package flower.flower;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.FlowerApp;

import bean.EvaluateInfoList;

import com.facebook.drawee.view.SimpleDraweeView;

import custview.CustWrapContentDraweeView;
import custview.rfview.AnimRFRecyclerView;
import custview.rfview.manager.AnimRFLinearLayoutManager;

import http.FlowerRestClient;

import httpapi.OrderApi;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.General;

public class EvaluateListActivity extends Activity{
    /**
     * Holds every page received so far and stays null until the first good response; its start
     * field is reused as the next offset to request, and total keeps the server's count.
     */
    EvaluateInfoList evaluateInfoList;
    private ImageView back;
    private AnimRFRecyclerView recyclerView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluate_list);
        initView();
    }

    void initView(){
        back = (ImageView)this.findViewById(R.id.iv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                back();
            }
        });
        recyclerView = (AnimRFRecyclerView) this.findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        AnimRFLinearLayoutManager layoutManager =
                new AnimRFLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setColor(0xFFFF0000, 0xFF0000FF);
        recyclerView.setHeaderImageDurationMillis(300);
        recyclerView.setHeaderImageMinAlpha(0.6F);

        recyclerView.setAdapter(new Apdater());
        // Only load-more triggers requests here, which is why onRefresh below is left empty.
        recyclerView.setRefreshEnable(false);

        recyclerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener() {

            @Override
            public void onLoadMore() {
                // The next offset is 0 before any page has arrived, otherwise the stored start;
                // for example with total 25 and pages of 10, 10 and 5, start reaches 25, so a
                // further scroll just clears the indicator without another request.
                int start = 0;
                if(evaluateInfoList != null) {
                    start = evaluateInfoList.start;
                    if(start >= evaluateInfoList.total){
                        recyclerView.loadMoreComplate();
                        return;
                    }
                }

                load_data(start, 10);
            }
            @Override
            public void onRefresh() {

            }
        });
        // The first page is requested directly, not through the load-more listener.
        load_data(0, 10);
    }
    void load_data(int start, int count){
        FlowerRestClient.create_retrofit().create(OrderApi.class).get_evaluate_info_list(FlowerApp.getInstance().getPeople().get_token(), start, count).enqueue(new Callback<EvaluateInfoList>() {
            @Override
            public void onResponse(Call<EvaluateInfoList> call, Response<EvaluateInfoList> response) {
                // A null body or one whose isOk is false leaves the list unchanged, and the
                // indicator is still cleared below.
                EvaluateInfoList page = response.body();
                if(page != null && page.isOk()) {
                    // Later pages are appended, and the next offset is the page's own start plus
                    // how many it returned; for example start 10 with 10 items gives 20.
                    if(evaluateInfoList != null){
                        evaluateInfoList.evaluates.addAll(page.evaluates);
                        evaluateInfoList.total = page.total;
                        evaluateInfoList.start = page.start + page.evaluates.size();
                    }else{
                        // The first page becomes the accumulator itself, and its start is
                        // overwritten with the next offset to request.
                        evaluateInfoList = page;
                        evaluateInfoList.start = page.start + evaluateInfoList.evaluates.size();
                    }
                    recyclerView.getAdapter().notifyDataSetChanged();
                }

                // Runs whatever the outcome so the load-more state is released and a later scroll
                // can try again.
                recyclerView.loadMoreComplate();
            }

            // A network failure keeps the data already shown and only ends the loading state.
            @Override
            public void onFailure(Call<EvaluateInfoList> call, Throwable t) {
                recyclerView.loadMoreComplate();
            }
        });
    }
    void back(){
        FlowerApp.finishActivity(this);
    }
    /**
     * A back-key press goes through the same finish path as the back arrow, and the event is still
     * passed on to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_DOWN)
                && (keyCode == KeyEvent.KEYCODE_BACK)) {
            back();
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Reads evaluateInfoList directly; the count is zero while it or its evaluates list is null,
     * so binding only happens for positions that exist.
     */
    class Apdater extends RecyclerView.Adapter<ViewHolder>{

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();

            LayoutInflater inflater = LayoutInflater.from(context);

            View itemView = inflater.inflate(R.layout.evaluate_list_item, parent, false);

            ViewHolder viewHolder = new ViewHolder(itemView);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.refresh(evaluateInfoList.evaluates.get(position));
        }

        @Override
        public int getItemCount() {
            if(evaluateInfoList == null)
                return 0;
            if(evaluateInfoList.evaluates == null)
                return 0;
            return evaluateInfoList.evaluates.size();
        }


        /**
         * Gives every position its own view type, so a holder is only reused at the same position;
         * onCreateViewHolder ignores the type when inflating.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }


    }
    class ViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView avatar;
        public TextView name;
        public TextView content;
        public TextView tv_create_time;
        public CustWrapContentDraweeView image1;
        public CustWrapContentDraweeView image2;
        public CustWrapContentDraweeView image3;
        public ViewHolder(View itemView) {
            super(itemView);

            name = (TextView) itemView.findViewById(R.id.tv_name);
            content = (TextView) itemView.findViewById(R.id.tv_content);
            avatar = (SimpleDraweeView) itemView.findViewById(R.id.iv_avatar);
            tv_create_time = (TextView)itemView.findViewById(R.id.tv_create_time);
            image1 = (CustWrapContentDraweeView) itemView.findViewById(R.id.iv_image_1);
            image2 = (CustWrapContentDraweeView) itemView.findViewById(R.id.iv_image_2);
            image3 = (CustWrapContentDraweeView) itemView.findViewById(R.id.iv_image_3);
        }
        /**
         * A null item leaves the holder showing what it had; otherwise author, text and time are
         * set, and the first three image URIs fill the image slots in order.
         */
        void refresh(EvaluateInfoList.EvaluateInfo evaluateInfo){
            if(evaluateInfo == null)
                return;
            name.setText(evaluateInfo.author.name);
            avatar.setImageURI(General.parseUri(evaluateInfo.author.avatar));
            content.setText(evaluateInfo.content);
            tv_create_time.setText(evaluateInfo.create_time);
            // Slots beyond the list size are not touched; for example two images set image1 and
            // image2, and image3 keeps whatever it showed before.
            if(evaluateInfo.evaluate_alt != null && evaluateInfo.evaluate_alt.size() > 0){
                int size = evaluateInfo.evaluate_alt.size();
                if(size > 0){
                    image1.setImageURI(General.parseUri(evaluateInfo.evaluate_alt.get(0)));
                }
                if(size > 1){
                    image2.setImageURI(General.parseUri(evaluateInfo.evaluate_alt.get(1)));
                }
                if(size > 2){
                    image3.setImageURI(General.parseUri(evaluateInfo.evaluate_alt.get(2)));
                }
            }
        }
    }
}
