/*
 * Handles sign-up in two steps: first the user asks for a verification code, then submits it to
 * create the account and is logged in. apply checks the name, phone, password and city fields, and
 * confirm_apply sends them, starting a 60 second countdown on success. reg later sends the phone,
 * the code and an optional referral value, and on success logs in with the same phone and password
 * before closing. The referral value comes from a QR scan handled in onActivityResult and is kept
 * as the referral view's tag. The apply button's tag is a shared flag that blocks new code
 * requests while the countdown runs.
 */
package flower.flower;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.FlowerApp;

import bean.Base;
import bean.Login;

import custview.widget.LocationSelectorDialogBuilder;

import people.People;

import util.CRequest;
import util.General;

public class RegisterActivity extends Activity {
    Button apply_code;
    CountDownTimer countDownTimer;
    private View back;
    EditText account;
    Button register;
    EditText code;
    EditText name;
    TextView referralcode;
    EditText password;
    TextView city;
    View select_city;
    View ll_refrealcode;
    TextView tv_agreement;
    /**
     * Request code passed when opening the QR scanner; onActivityResult checks the result code,
     * not this value.
     */
    static int REQUEST_QRCODE = 188888;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initView();
    }

    /**
     * Binds every view, builds the styled agreement line and the hints, and installs all
     * listeners. It must run after setContentView, because findViewById searches the inflated
     * layout. It must also run before any click, because apply, reg and back use the fields it
     * sets, countDownTimer in particular.
     */
    void initView() {
        back = findViewById(R.id.iv_back);
        apply_code = (Button) findViewById(R.id.bt_apply);
        name = (EditText) findViewById(R.id.et_name);
        code = (EditText) findViewById(R.id.et_code);
        referralcode = (TextView) findViewById(R.id.et_referralcode);
        account = (EditText) findViewById(R.id.et_account);
        password = (EditText) findViewById(R.id.et_password);
        city = (TextView) findViewById(R.id.et_city);
        select_city = findViewById(R.id.ll_select_city);
        ll_refrealcode = findViewById(R.id.ll_referralcode);
        register = (Button) findViewById(R.id.bt_register);
        tv_agreement = (TextView) findViewById(R.id.tv_agreement);

        SpannableStringBuilder spanB= new SpannableStringBuilder();
        SpannableString ss1 = new SpannableString("注册即视为同意 ");
        SpannableString ss2 = new SpannableString("花商汇服务条款");
        // The span covers indices 0 to 7, the full length of the seven-character terms text. The
        // whole phrase is therefore clickable and, through the next span, shown in blue.
        ss2.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
                builder.setTitle("花商汇用户协议");
                builder.setMessage(R.string.agreement);
                builder.setPositiveButton("确定", null);
                builder.show();
            }
        }, 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss2.setSpan(new ForegroundColorSpan(Color.BLUE), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanB.append(ss1);
        spanB.append(ss2);
        tv_agreement.setText(spanB);
        // The TextView also gets its own listener that opens the same dialog, so a tap anywhere on
        // the line shows the agreement.
        tv_agreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
                builder.setTitle("花商汇用户协议");
                builder.setMessage(R.string.agreement);
                builder.setPositiveButton("确定", null);
                builder.show();
            }
        });


        SpannableString ss = new SpannableString("花店/婚庆/店铺名");
        // 15 with dip set to true sizes the hint at 15 density-independent pixels across its whole
        // length; the span styles only the hint, not what the user types.
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(15, true);
        ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        name.setHint(new SpannedString(ss));


        ss = new SpannableString("请输入手机号");
        ss.setSpan(new AbsoluteSizeSpan(15, true), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        account.setHint(new SpannedString(ss));

        ss = new SpannableString("请扫描推荐二维码(可为空)");
        ss.setSpan(new AbsoluteSizeSpan(15, true), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        referralcode.setHint(new SpannedString(ss));

        // Disabled so the city is filled only through the selector below, not by typing.
        city.setEnabled(false);

        // Starts true so the first tap may request a code.
        apply_code.setTag(true);
        apply_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((Boolean) v.getTag()) {
                    apply();
                }
            }
        });

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reg();
            }
        });

        referralcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlowerApp.startActivityResult(RegisterActivity.this, QrCodeScanActivity.class, null, REQUEST_QRCODE);
            }
        });

        ll_refrealcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlowerApp.startActivityResult(RegisterActivity.this, QrCodeScanActivity.class, null, REQUEST_QRCODE);
            }
        });

        select_city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final LocationSelectorDialogBuilder builder = LocationSelectorDialogBuilder.getInstance(RegisterActivity.this);
                builder.setOnSaveLocationLister(new LocationSelectorDialogBuilder.OnSaveLocationLister() {
                    @Override
                    public void onSaveLocation(String provience, String city, String area) {
                        // The callback's own arguments are not used; both names are read from the
                        // selector's wheel instead.
                        String province = builder.getAreasWheel().getProvince();
                        String city_name = builder.getAreasWheel().getCity();


                        // For these six names the province name itself is shown as the city; for
                        // any other province the selected city name is used.
                        if (province.equals("北京") ||
                                province.equals("上海") ||
                                province.equals("重庆") ||
                                province.equals("天津") ||
                                province.equals("深圳") ||
                                province.equals("广州")) {
                            RegisterActivity.this.city.setText(province);
                        } else {
                            RegisterActivity.this.city.setText(city_name);
                        }
                    }
                });
                builder.show();
            }
        });

        // Runs 60000 ms in total with a tick every 1000 ms. The label shows whole seconds left:
        // for example, 42500 ms becomes 42 after integer division.
        countDownTimer = new CountDownTimer(1000 * 60, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                apply_code.setText("输入验证码" + millisUntilFinished / 1000);
                // Clearing the tag on each tick keeps the apply button's click handler from
                // sending another request until onFinish sets it back to true.
                apply_code.setTag(false);
            }

            @Override
            public void onFinish() {
                apply_code.setText("获取验证码");
                apply_code.setTag(true);
            }
        };
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code is checked. The scanned text is passed to CRequest.URLRequest, and
        // its "param" entry becomes the referral value.
        if(resultCode==QrCodeScanActivity.RESULT_QRCODE){
            String qrcode = data.getStringExtra("qrcode");
            String param= (String) CRequest.URLRequest(qrcode).get("param");
            referralcode.setText("已经检测到推荐码");
            // The tag holds the referral value while the label only says one was found; reg reads
            // the tag.
            referralcode.setTag(param);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The typed password's bytes pass through General.toMd5Ex, and that result is sent instead of
     * the typed text.
     */
    void confirm_apply(String account, String name, String psw, String city) {
        psw = General.toMd5Ex(psw.getBytes());
        FlowerApp.getInstance().getPeople().apply(account, name, psw, city, new People.Apply_Callback() {
            @Override
            public void onApplySuccess(Base base) {
                // The countdown starts only after the server accepts the request, so a failed
                // request leaves the button usable at once.
                countDownTimer.start();
                Toast.makeText(RegisterActivity.this, "验证码已发", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onApplyFail(Base base) {
                // A null Base gets a generic failure message instead of the server's description.
                if (base != null) {
                    Toast.makeText(RegisterActivity.this, base.getDesc(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(RegisterActivity.this, "验证码发送失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Checks name, phone, password and city in that order and stops with a toast at the first
     * empty one. For example, if both name and phone are empty, only the name message appears.
     */
    void apply() {
        final String account = RegisterActivity.this.account.getText().toString();
        String name = this.name.getText().toString();
        String psw = password.getText().toString();
        String city = this.city.getText().toString();
        if (name.isEmpty()) {
            Toast.makeText(RegisterActivity.this, "请输入用户名", Toast.LENGTH_SHORT).show();
            return;
        }
        if (account.isEmpty()) {
            Toast.makeText(RegisterActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (psw.isEmpty()) {
            Toast.makeText(RegisterActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }

        if (city.isEmpty()) {
            Toast.makeText(RegisterActivity.this, "请选择城市", Toast.LENGTH_SHORT).show();
            return;
        }
        confirm_apply(account, name, psw, city);
    }

    /**
     * Only the phone and code are checked here; the password is read again from its field.
     */
    void reg() {
        final String account = this.account.getText().toString();
        String code = this.code.getText().toString();

        if (account.isEmpty()) {
            Toast.makeText(RegisterActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        }

        if (code.isEmpty()) {
            Toast.makeText(RegisterActivity.this, "请输入注册码", Toast.LENGTH_SHORT).show();
            return;
        }
        // The tag is null unless a scan succeeded, so without a scan the referral argument is
        // null.
        Object referralcode_o = referralcode.getTag();
        String referralcode_s=null;
        if(referralcode_o!=null){
            referralcode_s= (String) referralcode_o;
        }
        // Uses the same General.toMd5Ex transform as confirm_apply, and the result is reused for
        // the login after registering.
        final String psw = General.toMd5Ex(password.getText().toString().getBytes());
        FlowerApp.getInstance().getPeople().register(account, code, referralcode_s, new People.Reg_Callback() {
            @Override
            public void onRegSuccess() {
                Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
                // After registration succeeds, the user is logged in by phone with the transformed
                // password. Only a successful login closes the screen; if login fails, the screen
                // stays open with no message.
                FlowerApp.getInstance().getPeople().login(account, "phone", psw, new People.Login_Callback() {
                    @Override
                    public void onLoginSuccess(Login login) {
                        back();
                    }

                    @Override
                    public void onLoginFail(Login login) {

                    }
                });
            }

            @Override
            public void onRegFail() {
                Toast.makeText(RegisterActivity.this, "注册失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Cancels the countdown before finishing so its ticks stop changing the button after the
     * screen closes.
     */
    void back() {
        countDownTimer.cancel();
        FlowerApp.finishActivity(this);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back-key press goes through back(), which cancels the timer; the event still continues
        // to the default handling afterwards.
        if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == keyCode) {
            back();
        }
        return super.onKeyDown(keyCode, event);
    }

}
