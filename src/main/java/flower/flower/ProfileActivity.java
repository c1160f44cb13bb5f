/*
 * Shows the current user's avatar, name, sign and city from the shared People object and lets each
 * be changed. Name, sign, city and password are edited in UpdatePeopleActivity, which is launched
 * for result with REQUEST_UPDATE. The result code it returns picks which TextView is refreshed
 * from the returned extra. The avatar goes through three steps: a gallery pick copied locally by
 * ImageOss.save_picked, an upload by ImageOss.putImage, and a PeopleApi call that stores the new
 * URL. Only after the server accepts that URL are People, this screen and MainActivity's user
 * display updated.
 */
package flower.flower;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.FlowerApp;

import bean.Base;

import com.facebook.drawee.view.SimpleDraweeView;

import http.FlowerRestClient;

import httpapi.PeopleApi;

import java.io.IOException;
import java.util.ArrayList;

import people.People;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.ClickFilter;
import util.General;
import util.ImageOss;

/*
* 个人资料: 头像, 昵称, 简介, 城市, 密码
* */
public class ProfileActivity extends Activity {
    /**
     * REQUEST_PICK and REQUEST_UPDATE keep the gallery pick and the UpdatePeopleActivity round
     * trip apart in onActivityResult.
     */
    static final int REQUEST_PICK = 1;
    static final int REQUEST_UPDATE = 2;

    SimpleDraweeView avatar;
    TextView name, sign, city;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_profile);
        avatar = (SimpleDraweeView) findViewById(R.id.iv_avatar);
        name = (TextView) findViewById(R.id.tv_name);
        sign = (TextView) findViewById(R.id.tv_sign);
        city = (TextView) findViewById(R.id.tv_city);
        People people = FlowerApp.getInstance().getPeople();
        // General.parseUri turns the stored avatar string into the Uri that the drawee view loads.
        avatar.setImageURI(General.parseUri(people.get_avatar()));
        name.setText(people.get_name());
        sign.setText(people.get_sign());
        city.setText(people.get_city());

        ImageView back = (ImageView) findViewById(R.id.iv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        findViewById(R.id.ll_avatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the four text rows, the avatar row opens the gallery without a
                // ClickFilter check.
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_PICK);
            }
        });
        // Each row's id is the section UpdatePeopleActivity shows (its TYPE extra).
        View.OnClickListener update = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickFilter.filter()) return;
                Bundle bundle = new Bundle();
                bundle.putInt("TYPE", v.getId());
                // Launched for result so that onActivityResult can copy the new value onto this
                // screen without reloading People.
                FlowerApp.startActivityResult(ProfileActivity.this, UpdatePeopleActivity.class, bundle, REQUEST_UPDATE);
            }
        };
        findViewById(R.id.ll_name).setOnClickListener(update);
        findViewById(R.id.ll_sign).setOnClickListener(update);
        findViewById(R.id.ll_city).setOnClickListener(update);
        findViewById(R.id.ll_password).setOnClickListener(update);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Here the result code itself names the changed field, with the value in the matching
        // extra; a code that matches none of the three cases leaves all views as they are.
        if (requestCode == REQUEST_UPDATE && data != null) {
            switch (resultCode) {
                case UpdatePeopleActivity.RESULT_NAME_CODE: name.setText(data.getStringExtra("name")); break;
                case UpdatePeopleActivity.RESULT_SIGN_CODE: sign.setText(data.getStringExtra("sign")); break;
                case UpdatePeopleActivity.RESULT_CITY_CODE: city.setText(data.getStringExtra("city")); break;
            }
        } else if (requestCode == REQUEST_PICK && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                // If save_picked throws, the flow stops here with a toast and nothing is uploaded.
                String path = ImageOss.save_picked(this, data.getData());
                upload_avatar(path);
            } catch (IOException e) {
                Toast.makeText(getBaseContext(), "读取图片失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * putImage takes a list, so the single path is wrapped in one; the first URL in the callback's
     * list becomes the new avatar.
     */
    void upload_avatar(String path) {
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(path);
        ImageOss.putImage(paths, ImageOss.OSS_IM_IMAGE, new ImageOss.Put_CallBack() {
            @Override
            public void onSuccess(ArrayList<String> array) {
                update_avatar(array.get(0));
            }

            @Override
            public void onFail() {
                Toast.makeText(getBaseContext(), "上传头像失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The avatar is stored in People and shown only after the server reports ok, so an upload or
     * update failure leaves the old avatar everywhere.
     */
    void update_avatar(final String url) {
        PeopleApi peopleApi = FlowerRestClient.create_retrofit().create(PeopleApi.class);
        peopleApi.update_people_avatar(FlowerApp.getInstance().getPeople().get_token(), url).enqueue(new Callback<Base>() {
            @Override
            public void onResponse(Call<Base> call, Response<Base> response) {
                Base base = response.body();
                if (base != null && base.isOk()) {
                    FlowerApp.getInstance().getPeople().set_avatar(url);
                    avatar.setImageURI(General.parseUri(url));
                    // The null check covers the case where MainActivity's static reference is
                    // empty; when it is set, refresh_user lets the main screen pick up the new
                    // avatar.
                    if (MainActivity.mainActivity != null) MainActivity.mainActivity.refresh_user();
                    Toast.makeText(getBaseContext(), "更新头像成功", Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(getBaseContext(), "更新头像失败", Toast.LENGTH_SHORT).show();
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
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            back();
        }
        return super.onKeyDown(keyCode, event);
    }
}
