/*
 * Sends free-text feedback with the logged-in user's token through PeopleApi.suggest and closes
 * the screen once the server accepts it. Blank input is rejected locally before any request is
 * made. A server refusal or a network error shows a toast and leaves the text in place, so the
 * user can submit again.
 */
package flower.flower;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import app.FlowerApp;

import bean.Base;

import http.FlowerRestClient;

import httpapi.PeopleApi;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.ClickFilter;

/*
* 意见反馈
* */
public class OpinionActivity extends Activity {
    EditText content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_opinion);
        content = (EditText) findViewById(R.id.et_content);
        ImageView back = (ImageView) findViewById(R.id.iv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        findViewById(R.id.bt_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap is ignored when ClickFilter.filter() returns true.
                if (ClickFilter.filter()) return;
                submit();
            }
        });
    }

    void submit() {
        // The text is trimmed before both the check and the send, so leading and trailing
        // whitespace never reaches the server.
        String text = content.getText().toString().trim();
        if (text.isEmpty()) {
            Toast.makeText(getBaseContext(), "请输入反馈内容", Toast.LENGTH_SHORT).show();
            return;
        }
        PeopleApi peopleApi = FlowerRestClient.create_retrofit().create(PeopleApi.class);
        peopleApi.suggest(FlowerApp.getInstance().getPeople().get_token(), text, null).enqueue(new Callback<Base>() {
            @Override
            public void onResponse(Call<Base> call, Response<Base> response) {
                Base base = response.body();
                // A null body, which Retrofit gives for a non-2xx reply, and a body that is not ok
                // both fall through to the same failure toast.
                if (base != null && base.isOk()) {
                    Toast.makeText(getBaseContext(), "感谢您的反馈", Toast.LENGTH_SHORT).show();
                    // The screen closes only on an accepted submission; the failure paths keep the
                    // typed text.
                    back();
                    return;
                }
                Toast.makeText(getBaseContext(), "提交失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Call<Base> call, Throwable t) {
                Toast.makeText(getBaseContext(), "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
    }

    void back() {
        FlowerApp.finishActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes through back(), the same as the back icon.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            back();
        }
        return super.onKeyDown(keyCode, event);
    }
}
