/*
 * Shows the user's points and coupon count, loaded from the server with the user's token, and lets
 * points be exchanged for a coupon in a dialog. The coupon and balance rows open other activities.
 * The current numbers are kept as Integer tags on tv_score and tv_coupon. The dialog reads the
 * points tag to refuse an exchange it cannot afford. A successful exchange updates both tags and
 * their texts without parsing the displayed text.
 */
package flower.flower;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.FlowerApp;

import bean.AccountData;
import bean.Base;

import http.FlowerRestClient;

import httpapi.PeopleApi;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class AccountActivity extends Activity {
    private ImageView back;
    /**
     * The tag holds the current points as an Integer. initView sets it to 0 and request_account
     * replaces it with the server value.
     */
    TextView tv_score;
    TextView tv_coupon,tv_balance;
    CompoundButton.OnCheckedChangeListener  onCheckedChangeListener;
    View ll_coupon,ll_score,ll_balance;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_account);
        initView();
    }

    /**
     * The dialog is shown before setContentView, and every child view is then looked up through
     * the dialog's window, where that layout was installed.
     */
    void exchange_coupon_dialog(){
        final AlertDialog dialog = new AlertDialog.Builder(AccountActivity.this).create();
        dialog.show();
        dialog.setContentView(R.layout.exchange_coupon_dialog);
        onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

            }
        };
        final RadioGroup radioGroup = (RadioGroup) dialog.getWindow().findViewById(R.id.rg_exchange);
        RadioButton rb_coupon5 = (RadioButton) dialog.getWindow().findViewById(R.id.rb_coupon5);
        rb_coupon5.setOnCheckedChangeListener(onCheckedChangeListener);
        RadioButton rb_coupon20 = (RadioButton) dialog.getWindow().findViewById(R.id.rb_coupon20);
        rb_coupon20.setOnCheckedChangeListener(onCheckedChangeListener);
        RadioButton rb_coupon50 = (RadioButton) dialog.getWindow().findViewById(R.id.rb_coupon50);
        rb_coupon50.setOnCheckedChangeListener(onCheckedChangeListener);
        RadioButton rb_coupon100 = (RadioButton) dialog.getWindow().findViewById(R.id.rb_coupon100);
        rb_coupon100.setOnCheckedChangeListener(onCheckedChangeListener);
        RadioButton rb_coupon200 = (RadioButton) dialog.getWindow().findViewById(R.id.rb_coupon200);
        rb_coupon200.setOnCheckedChangeListener(onCheckedChangeListener);
        Button bt_exchange = (Button) dialog.getWindow().findViewById(R.id.bt_exchange);
        bt_exchange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int score = 0;
                // Maps the checked radio button to a point cost that is 100 times the number in
                // its id, so rb_coupon20 costs 2000. With nothing checked, no case matches and the
                // cost stays 0.
                switch (radioGroup.getCheckedRadioButtonId()){
                    case R.id.rb_coupon5:score = 500;break;
                    case R.id.rb_coupon20:score = 2000;break;
                    case R.id.rb_coupon50:score = 5000;break;
                    case R.id.rb_coupon100:score = 10000;break;
                    case R.id.rb_coupon200:score = 20000;break;
                }
                // Returning leaves the dialog open so the user can pick an option.
                if(score == 0){
                    Toast.makeText(getBaseContext(),"未选择",Toast.LENGTH_SHORT).show();
                    return;
                }
                // Checked locally before any request: with 1500 points, a 2000-point choice is
                // refused and the dialog stays open.
                if(score > (int)(tv_score.getTag())){
                    Toast.makeText(getBaseContext(),"积分不足",Toast.LENGTH_SHORT).show();
                    return;
                }
                exchange_coupon(score,dialog);
            }
        });
    }

    /**
     * Posts the token and point cost. Any non-null body shows the server's description and
     * dismisses the dialog. Only an ok body changes the local numbers. A null body or a network
     * failure shows a toast and leaves the dialog open.
     */
    void exchange_coupon(final int score, final AlertDialog dialog){
        Retrofit retrofit = FlowerRestClient.create_retrofit();
        PeopleApi peopleApi = retrofit.create(PeopleApi.class);
        Call<Base> call_exchange_coupon = peopleApi.exchange_coupon(FlowerApp.getInstance().getPeople().get_token(),score);
        call_exchange_coupon.enqueue(new Callback<Base>() {
            @Override
            public void onResponse(Call<Base> call, Response<Base> response) {
                Base base = response.body();
                if(base == null){
                    Toast.makeText(getBaseContext(),"数据错误",Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(getBaseContext(),base.getDesc(),Toast.LENGTH_SHORT).show();
                if(base.isOk()){
                    // Subtracts locally instead of reloading; for example, 2500 − 2000 leaves 500.
                    // The result is clamped at 0 so the shown count never goes negative.
                    int count = (int)tv_score.getTag() - score;
                    if(count<0)
                        count = 0;
                    tv_score.setText(String.valueOf(count));
                    tv_score.setTag(count);
                    // Each successful exchange adds exactly one coupon, whatever option was
                    // chosen.
                    int couponCount = (int)tv_coupon.getTag() + 1;
                    tv_coupon.setText(String.valueOf(couponCount)+"张");
                    tv_coupon.setTag(couponCount);
                }
                dialog.dismiss();
            }

            @Override
            public void onFailure(Call<Base> call, Throwable t) {
                Toast.makeText(getBaseContext(),"网络错误",Toast.LENGTH_SHORT).show();
            }
        });
    }
    void initView(){
        back = (ImageView)findViewById(R.id.iv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                back();
            }
        });

        ll_score = findViewById(R.id.ll_score);
        ll_coupon = findViewById(R.id.ll_coupon);
        ll_balance = findViewById(R.id.ll_balance);
        tv_score = (TextView)findViewById(R.id.tv_score);
        tv_coupon = (TextView)findViewById(R.id.tv_coupon);
        tv_balance = (TextView)findViewById(R.id.tv_balance);
        // The tags start at 0 so that the (int) casts in the dialog and callbacks have an Integer
        // to unbox before request_account returns. Unboxing a null tag would throw.
        tv_score.setTag(0);
        tv_coupon.setTag(0);
        ll_score.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exchange_coupon_dialog();
            }
        });
        ll_coupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlowerApp.startActivity(AccountActivity.this,CouponActivity.class,null);
            }
        });
        ll_balance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlowerApp.startActivity(AccountActivity.this,BalanceActivity.class,null);
            }
        });
        // The request starts after the listeners are wired, so the dialog can open before data
        // arrives. In that case any choice is refused because the points tag is still 0.
        request_account();
    }
    /**
     * Fills the points and coupon count from the server. A null body, a non-ok body or a network
     * failure leaves the current values, which are 0 on first load.
     */
    void request_account(){
        Retrofit retrofit = FlowerRestClient.create_retrofit();
        PeopleApi peopleApi = retrofit.create(PeopleApi.class);
        Call<AccountData> call_get_account = peopleApi.get_account(FlowerApp.getInstance().getPeople().get_token());
        call_get_account.enqueue(new Callback<AccountData>() {
            @Override
            public void onResponse(Call<AccountData> call, Response<AccountData> response) {
                AccountData accountData = response.body();
                if(accountData == null)
                    return;
                if(!accountData.isOk())
                    return;
                tv_score.setText(String.valueOf(accountData.score));
                tv_score.setTag(accountData.score);
                tv_coupon.setText(String.valueOf(accountData.coupon_count)+"张");
                tv_coupon.setTag(accountData.coupon_count);
            }

            @Override
            public void onFailure(Call<AccountData> call, Throwable t) {

            }
        });
    }
    void back(){
        FlowerApp.finishActivity(AccountActivity.this);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same back handling as the back image; the event then goes on to super.
        if(event.getAction() == KeyEvent.ACTION_DOWN){
            switch (keyCode){
                case KeyEvent.KEYCODE_BACK:
                    back();
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
