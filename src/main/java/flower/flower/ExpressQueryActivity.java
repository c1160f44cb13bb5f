/*
 * Queries a courier-tracking web service for one tracking number and shows the carrier name, the
 * number, the current state and the list of trace entries. onCreate reads express_no and
 * express_type from the extras, and initView fills the header and starts request_traces.
 * request_traces builds a JSON request from the number and the shipper code from
 * get_express_label, signs it, URL-encodes the data and the signature, and sends the call through
 * a Retrofit built by create_retrofit. On a response, the shared result field is replaced, its
 * traces are reversed, the state label is set and the adapter, which reads result directly, is
 * notified. A failed call leaves the screen as it was.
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

import bean.KDResult;

import http.TokenInterceptor;

import httpapi.KdApi;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import util.Base64;
import util.General;

public class ExpressQueryActivity extends Activity {

    RecyclerView recyclerView;
    String express_no;
    int express_type = 0;
    TextView tv_com;
    TextView tv_id;
    TextView tv_state;
    /**
     * Latest response body; it stays null until the query answers, which keeps the list empty.
     */
    KDResult result;
    View.OnClickListener onClickListener;
    /**
     * Maps express_type 2 through 7 to the shipper code sent in the request; any other value,
     * including the default 0, gives an empty code.
     */
    String get_express_label(){
        String state = "";
        if(express_type == 2){
            state = "SF";
        }else if(express_type == 3){
            state = "EMS";
        }else if(express_type == 4){
            state = "ZTO";
        }else if(express_type == 5){
            state = "STO";
        }else if(express_type == 6){
            state = "YTO";
        }else if(express_type == 7){
            state = "YD";
        }
        return state;
    }
    /**
     * Header display name, using the same type numbering as get_express_label so the two agree;
     * unmapped types get the default label.
     */
    public String get_express_com(){
        String state = "默认方式";
        if(express_type == 2){
            state = "顺丰速递";
        }else if(express_type == 3){
            state = "EMS快递";
        }else if(express_type == 4){
            state = "中通快递";
        }else if(express_type == 5){
            state = "申通快递";
        }else if(express_type == 6){
            state = "圆通快递";
        }else if(express_type == 7){
            state = "韵达快递";
        }
        return state;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        express_no = bundle.getString("express_no");
        express_type = bundle.getInt("express_type", 0);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = this.getLayoutInflater();//调用Activity的getLayoutInflater()
        setContentView(inflater.inflate(R.layout.activity_expressquery, null));
        initView();
    }
    /**
     * Builds a new client for each call, with TokenInterceptor on every request, retry on
     * connection failure and a 20-second connect timeout; callbacks are posted to the main looper,
     * so onResponse can update views.
     */
    public static Retrofit create_retrofit() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        TokenInterceptor inter = new TokenInterceptor();
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(inter)
                .retryOnConnectionFailure(true)
                .connectTimeout(20, TimeUnit.SECONDS)
                .build();
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl("https://api.kdniao.cc")
                .client(httpClient)
                .callbackExecutor(new android.os.Handler(android.os.Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create());
        return builder.build();
    }

    /**
     * Null or empty input gives an empty string, as does any exception; otherwise the value is
     * form-URL-encoded as UTF-8, for example {"a":"b"} becomes %7B%22a%22%3A%22b%22%7D.
     */
    public static String toURLEncoded(String value) {
        if (value == null || value.equals("")) {
            return "";
        }

        try
        {
            String str = new String(value.getBytes(), "UTF-8");
            str = URLEncoder.encode(str, "UTF-8");
            return str;
        }
        catch (Exception e) {
        }
        return "";
    }
    void request_traces(){
        // Built by string concatenation, so the number and code go in unescaped; for example
        // number 123 with type 0 gives {"LogisticCode":"123","ShipperCode":""}.
        String formatData = "{\"LogisticCode\":\""+ express_no +"\",\"ShipperCode\":\"" + get_express_label() + "\"}";
        // signature: Base64 of the MD5 of the request data followed by the API key
        String logistic_url = formatData + "YOUR_KDNIAO_API_KEY";
        // The signature is computed over the raw JSON before any encoding, so these steps must
        // stay in this order.
        String datasign = Base64.encode(General.toMd5Ex(logistic_url.getBytes()).getBytes());

        // Both values are encoded only after signing, because they are sent as form fields.
        formatData = toURLEncoded(formatData);
        datasign = toURLEncoded(datasign);

        KdApi api = create_retrofit().create(KdApi.class);
        Call<KDResult> obj = api.query_kd_info(datasign, "1002", "YOUR_EBUSINESS_ID", formatData, "2");
        obj.enqueue(new Callback<KDResult>() {
            @Override
            public void onResponse(Call<KDResult> call, Response<KDResult> response) {
                // The previous result is replaced even when the new body is null, and the null
                // check below then skips all view updates.
                result = response.body();
                if(result != null) {
                    if (result.Traces != null && result.Traces.size() > 0) {
                        // Reversed in place, so rows appear in the opposite order from the
                        // response; for example A, B, C is shown as C, B, A.
                        Collections.reverse(result.Traces);
                    }
                    tv_state.setText(get_state_desc(result.State));
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<KDResult> call, Throwable t) {

            }
        });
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
        tv_com = (TextView)this.findViewById(R.id.tv_com);
        tv_id =  (TextView)this.findViewById(R.id.tv_id);
        tv_state =  (TextView)this.findViewById(R.id.tv_state);

        tv_com.setText(get_express_com());
        tv_id.setText(express_no);

        recyclerView = (RecyclerView)this.findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(new ExpressApdater());

        request_traces();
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
    /**
     * Turns the response's numeric state into a display label; a code not listed, for example 5,
     * keeps the unknown-state label.
     */
    String get_state_desc(int state){
        String state_str = "未知状态";
        switch (state){
            case 0:
                state_str = "暂时无轨迹";
                break;
            case 1:
                state_str = "已揽收";
                break;
            case 2:
                state_str = "在途中";
                break;
            case 3:
                state_str = "签收";
                break;
            case 4:
                state_str = "问题件";
                break;
            case 201:
                state_str = "到达派件城市";
                break;
            case 202:
                state_str = "派件中";
                break;
            case 211:
                state_str = "已放入快递柜或驿站";
                break;
            case 311:
                state_str = "已取出快递柜或驿站";
                break;
            case 401:
                state_str = "发货无信息";
                break;
            case 402:
                state_str = "超时未签收";
                break;
            case 403:
                state_str = "超时未更新";
                break;
            case 404:
                state_str = "拒收（退件）";
                break;
            case 412:
                state_str = "快递柜或驿站超时未取";
                break;

        }
        return state_str;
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
            // Assumes result and its Traces are non-null, which getItemCount ensures by returning
            // 0 otherwise.
            holder.refresh(result.Traces.get(position));
        }

        @Override
        public int getItemCount() {
            if(result == null)
                return 0;
            if(result.Traces == null)
                return 0;
            return result.Traces.size();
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
         * Shows the station text and appends the remark in parentheses when it is non-empty, so
         * station X with remark Y shows X(Y); Remark must not be null because isEmpty is called on
         * it.
         */
        void refresh(KDResult.KDTraces t){
            if(t == null)
                return;
            if(t.Remark.isEmpty())
                this.content.setText(t.AcceptStation);
            else
                this.content.setText(t.AcceptStation + "(" + t.Remark + ")");
        }

    }
}
