/*
 * Signs a user in with an account and a password. login checks that both fields are filled, hashes
 * the password with General.toMd5Ex and passes the account, the type "phone" and the hash to
 * People.login. On success the screen closes, and on failure the description from the response is
 * shown in a toast. Register closes this screen before opening RegisterActivity, while
 * forgot-password opens ResetPasswordActivity on top of it.
 */
package flower.flower;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.FlowerApp;

import bean.Login;

import people.People;

import util.General;

public class LoginActivity extends Activity {

    EditText account;
    EditText password;
    Button   login;
    Button  register;
    View    forget;
    View    back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        this.initView();
    }

    void initView() {
        back = findViewById(R.id.iv_back);
        account = (EditText)findViewById(R.id.et_account);
        password = (EditText)findViewById(R.id.et_password);
        login = (Button)findViewById(R.id.bt_login);
        register = (Button)findViewById(R.id.bt_register);
        forget = findViewById(R.id.tv_forget);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reg();
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        forget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                find_password();
            }
        });
    }

    void    login() {
        String  s_account = account.getText().toString();
        String  s_pass  = password.getText().toString();
        // An empty account or password shows a short prompt and sends nothing; the account is
        // checked first.
        if(s_account.isEmpty()) {
            Toast.makeText(this, "请输入账号", Toast.LENGTH_SHORT).show();
            return ;
        }

        if(s_pass.isEmpty()) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
            return ;
        }

        // Only the toMd5Ex hash of the password's bytes, taken in the platform default charset, is
        // passed to login.
        String  md5_pass = General.toMd5Ex(s_pass.getBytes());
        FlowerApp.getInstance().getPeople().login(s_account, "phone", md5_pass, new People.Login_Callback() {
            @Override
            public void onLoginSuccess(Login object) {
                FlowerApp.finishActivity(LoginActivity.this);
            }

            @Override
            public void onLoginFail(Login object) {
                // A failure with no Login object closes nothing and shows no message.
                if(object != null) {
                    String  err = object.getDesc();
                    Toast.makeText(LoginActivity.this, err, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    void    find_password() {
        FlowerApp.startActivity(this, ResetPasswordActivity.class, null);
    }

    void    reg() {
        // This screen is finished before the register screen opens, so going back from
        // registration does not return here.
        FlowerApp.finishActivity(this);
        FlowerApp.startActivity(this, RegisterActivity.class, null);
    }

    void    back() {
        FlowerApp.finishActivity(this);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on key-down closes the screen, and the default key handling still runs.
        if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
            back();

        return super.onKeyDown(keyCode, event);
    }
}
