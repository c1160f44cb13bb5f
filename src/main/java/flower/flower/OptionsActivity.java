/*
 * A settings screen that opens password change, the about page and logout. The password row opens
 * UpdatePeopleActivity with TYPE set to that row's view id, the same key and value ProfileActivity
 * sends for its password row. It does so only when FlowerApp.auto_login() returns false. Logout
 * hands control to People.login_out, and the screen closes only when the success callback fires.
 */
package flower.flower;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import app.FlowerApp;

import bean.Base;

import people.People;

import util.ClickFilter;

/*
* 设置: 修改密码, 关于, 退出登录
* */
public class OptionsActivity extends Activity {
    View logout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_options);
        ImageView back = (ImageView) findViewById(R.id.iv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        findViewById(R.id.ll_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickFilter.filter()) return;
                // When auto_login() returns true, the tap does nothing further here and no
                // password screen opens.
                if (!FlowerApp.getInstance().auto_login()) {
                    Bundle bundle = new Bundle();
                    // The row's own id tells UpdatePeopleActivity which section to show.
                    bundle.putInt("TYPE", R.id.ll_password);
                    FlowerApp.startActivity(OptionsActivity.this, UpdatePeopleActivity.class, bundle);
                }
            }
        });
        findViewById(R.id.ll_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlowerApp.startActivity(OptionsActivity.this, AboutActivity.class, null);
            }
        });
        // Visibility is decided only once, in onCreate, so a change in login state while this
        // screen stays open is not reflected.
        logout = findViewById(R.id.bt_logout);
        // Logging out needs a logged-in account, so the button shows only then.
        logout.setVisibility(FlowerApp.getInstance().getPeople().isLogin() ? View.VISIBLE : View.GONE);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickFilter.filter()) return;
                // On failure the screen stays open so the user can try again; on success it toasts
                // and closes.
                FlowerApp.getInstance().getPeople().login_out(new People.LoginOut_Callback() {
                    @Override
                    public void onLoginOutSuccess(Base login) {
                        Toast.makeText(getBaseContext(), "已退出登录", Toast.LENGTH_SHORT).show();
                        back();
                    }

                    @Override
                    public void onLoginOutFail(Base login) {
                        Toast.makeText(getBaseContext(), "退出登录失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    void back() {
        FlowerApp.finishActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            back();
        }
        return super.onKeyDown(keyCode, event);
    }
}
