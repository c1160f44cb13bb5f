/*
 * Resets a forgotten password in two steps through the PeopleApi Retrofit interface. apply_code
 * asks the server to send a code to the given phone, and reset sends the phone, that code and the
 * new password. A 60 second CountDownTimer starts only when the code request succeeds; it relabels
 * the fetch button each second and keeps the button's tag false, which the click handler checks to
 * block repeat requests. back cancels the timer and closes the screen; the back icon, the back key
 * and a successful reset all use it.
 */
package flower.flower;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.FlowerApp;

import bean.Base;

import http.FlowerRestClient;

import httpapi.PeopleApi;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.General;

public class ResetPasswordActivity extends Activity {
    private View back;

    EditText account;
    EditText password;
    EditText code;
    Button ok;
    CountDownTimer countDownTimer;
    Button apply_code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        initView();
    }

    /**
     * Binds the views and listeners and creates countDownTimer, which apply_code and back both
     * rely on, so it must run right after setContentView.
     */
    void initView() {
        back = findViewById(R.id.iv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        account = (EditText) findViewById(R.id.et_phone);
        password = (EditText) findViewById(R.id.et_password);
        code = (EditText) findViewById(R.id.et_code);
        ok = (Button) findViewById(R.id.bt_ok);
        apply_code = (Button) findViewById(R.id.bt_fetch);

        SpannableString ss = new SpannableString("请输入手机号");
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(15, true);
        // Sizes the hint at 15 dip across its whole length; typed text keeps the field's own size.
        ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        account.setHint(new SpannedString(ss));

        // Starts true so the first tap can request a code.
        apply_code.setTag(true);
        apply_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the tag is false while the countdown runs
                if ((Boolean) v.getTag()) {
                    apply_code();
                }
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });

        // Runs 60 s in total, ticking once per second. The label shows whole seconds left: for
        // example, 30999 ms shows 30.
        countDownTimer = new CountDownTimer(1000 * 60, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                apply_code.setText("输入验证码" + millisUntilFinished / 1000);
                apply_code.setTag(false);
            }

            @Override
            public void onFinish() {
                apply_code.setText("获取验证码");
                apply_code.setTag(true);
            }
        };
    }

    /**
     * Only the phone number is needed to request a code; an empty field stops with a toast before
     * any request is sent.
     */
    void apply_code() {
        String account = this.account.getText().toString();
        if (account.isEmpty()) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        }

        FlowerRestClient.create_retrofit().create(PeopleApi.class)
                .apply_reset_password(account)
                .enqueue(new Callback<Base>() {
                    @Override
                    public void onResponse(Call<Base> call, Response<Base> response) {
                        Base base = response.body();
                        if (base == null) {
                            Toast.makeText(ResetPasswordActivity.this, "未知错误", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The server's description is shown whether or not the request succeeded.
                        // Only success starts the countdown, so after a rejected request the
                        // button stays enabled.
                        Toast.makeText(ResetPasswordActivity.this, base.getDesc(), Toast.LENGTH_SHORT).show();
                        if (base.isOk()) {
                            countDownTimer.start();
                        }
                    }

                    @Override
                    public void onFailure(Call<Base> call, Throwable t) {
                        // On a network failure a toast is shown and the countdown is not started.
                        Toast.makeText(ResetPasswordActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Checks the phone, the new password and the code in that order, stopping with a toast at the
     * first empty one.
     */
    void reset() {
        String account = this.account.getText().toString();

        if (account.isEmpty()) {
            Toast.makeText(ResetPasswordActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        }

        String password = this.password.getText().toString();
        if (password.isEmpty()) {
            Toast.makeText(ResetPasswordActivity.this, "请输入新密码", Toast.LENGTH_SHORT).show();
            return;
        }

        String code = this.code.getText().toString();
        if (code.isEmpty()) {
            Toast.makeText(ResetPasswordActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
            return;
        }

        // The new password is replaced by the General.toMd5Ex result of its bytes before sending,
        // so the typed text itself is not sent.
        password = General.toMd5Ex(password.getBytes());
        FlowerRestClient.create_retrofit().create(PeopleApi.class)
                .find_password(account, code, password)
                .enqueue(new Callback<Base>() {
                    @Override
                    public void onResponse(Call<Base> call, Response<Base> response) {
                        Base base = response.body();
                        if (base == null) {
                            // A null body ends the callback without a message and leaves the
                            // screen open.
                            return;
                        }

                        if (base.isOk()) {
                            Toast.makeText(ResetPasswordActivity.this, "密码设置成功", Toast.LENGTH_SHORT).show();
                            // The screen closes only after the server confirms the change.
                            back();
                        } else {
                            Toast.makeText(ResetPasswordActivity.this, base.getDesc(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    // On a network failure nothing is shown and the screen stays open.
                    @Override
                    public void onFailure(Call<Base> call, Throwable t) {
                    }
                });
    }

    /**
     * Cancels the timer first so its ticks stop updating the button after the screen closes.
     */
    void back() {
        countDownTimer.cancel();
        FlowerApp.finishActivity(this);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == keyCode) {
            back();
        }
        return super.onKeyDown(keyCode, event);
    }
}
