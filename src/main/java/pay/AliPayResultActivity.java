/*
 * Shows the paid state from the extras sent by AliPay.pay_result. It flags the order detail and
 * FragmentMe to refresh. Every exit goes through back(), whether from either button, the back icon
 * or the back key; only the look-order button may open the order detail first.
 */
package pay;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.FlowerApp;

import flower.flower.OrderDetailActivity;
import flower.flower.R;

import fragment.FragmentMe;

/**
 * Alipay's pay result screen, the twin of wxapi.WXPayEntryActivity. Extras: orderid (String),
 * extra (a supplementary payment), score and come (2 = started from the order detail).
 */
public class AliPayResultActivity extends Activity {
    /**
     * Kept as an int so the look-order click can put it into the order detail's Bundle.
     */
    private int orderid = 0;
    private int come = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_result);

        Bundle bundle = getIntent().getExtras();
        // AliPay sends orderid as a String, so it is parsed here; a non-numeric value makes
        // Integer.parseInt throw.
        orderid = Integer.parseInt(bundle.getString("orderid"));
        come = bundle.getInt("come");
        int score = bundle.getInt("score");

        // Tells the order detail and FragmentMe that the order was paid.
        OrderDetailActivity.pay_success = true;
        // Both flags are static and are read by other screens, so they stay set after this
        // activity finishes.
        FragmentMe.change_state = true;

        if (bundle.getBoolean("extra")) {
            ((TextView) findViewById(R.id.tv_success_desc)).setText("补款成功");
        }
        // A score of 0 hides the whole rl_score row; 20, for example, shows "+ 20".
        if (score != 0) {
            ((TextView) findViewById(R.id.tv_score)).setText("+ " + score);
        } else {
            findViewById(R.id.rl_score).setVisibility(View.GONE);
        }

        findViewById(R.id.bt_look_order).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A come of 2 means the order detail is already underneath, so no second copy is
                // started; back() then returns to it.
                if (come != 2) {
                    Bundle bd = new Bundle();
                    bd.putInt("orderid", orderid);
                    FlowerApp.startActivity(AliPayResultActivity.this, OrderDetailActivity.class, bd);
                }
                back();
            }
        });
        View.OnClickListener backListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        };
        findViewById(R.id.bt_ok).setOnClickListener(backListener);
        findViewById(R.id.iv_back).setOnClickListener(backListener);
    }

    /**
     * Every exit path calls this, so FlowerApp.finishActivity handles them all.
     */
    void back() {
        FlowerApp.finishActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key also goes through back() and is then passed on to super.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
            back();
        return super.onKeyDown(keyCode, event);
    }
}
