/*
 * Edits one field of the signed-in user's profile: nickname, signature, password or city. The
 * caller passes under "TYPE" the id of the layout section to show. init() fills that section from
 * FlowerApp's current user, and save() switches on the same id to validate the input and send the
 * matching PeopleApi update. On success the local user is updated and MainActivity is asked to
 * refresh; for name, signature and city a result code with the new value is set for the caller.
 * Network failures produce no message.
 */
package flower.flower;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.FlowerApp;

import bean.Base;

import custview.widget.AreasWheel;

import http.FlowerRestClient;

import httpapi.PeopleApi;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.ClickFilter;
import util.General;

public class UpdatePeopleActivity extends Activity{

    //昵称
    EditText name;
    //密码
    EditText current_password;
    EditText change_password;
    EditText changed_password;
    //签名
    EditText sign;
    TextView title;

    TextView select_city;
    ImageView back;
    //昵称，签名，密码，城市
    View showView;

    String select_date;
    AreasWheel areasWheel;
    /**
     * Result codes set on success: 1 with extra "name", 2 with "sign", 3 with "city"; a password
     * change sets no result.
     */
    static final int RESULT_NAME_CODE = 1;
    static final int RESULT_SIGN_CODE = 2;
    static final int RESULT_CITY_CODE = 3;
    TextView save;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.update_people_activity);
        save = (TextView)findViewById(R.id.ib_save);
        title = (TextView)findViewById(R.id.tv_head);

        Bundle bundle = getIntent().getExtras();
        // Only ids matching one of the four sections lead anywhere. init and save both switch on
        // this view's id, so any other id shows the view but matches no case, and save then does
        // nothing.
        showView = findViewById(bundle.getInt("TYPE"));
        showView.setVisibility(View.VISIBLE);
        back = (ImageView)findViewById(R.id.iv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ClickFilter.filter() returning true drops the tap before save runs.
                if (ClickFilter.filter()) return;
                save();
            }
        });

        init();
    }

    void init() {
        // Only the chosen section's widgets are looked up, so the fields for the other sections
        // stay null; save switches on the same id so it only touches fields that were bound.
        switch (showView.getId()) {
            case R.id.ll_city:
                title.setText("修改城市");
                //textView
                select_city = (TextView)findViewById(R.id.tv_select_city);
                select_city.setText(FlowerApp.getInstance().getPeople().get_city());
                //wheelview
                areasWheel = (AreasWheel)findViewById(R.id.aw_location_selector_wheel);
                break;
            case R.id.ll_name:
                title.setText("修改昵称");
                name = (EditText)findViewById(R.id.et_account);
                name.setText(FlowerApp.getInstance().getPeople().get_name());
                break;
            case R.id.ll_password:
                title.setText("修改密码");
                current_password = (EditText)findViewById(R.id.et_current_password);
                change_password = (EditText)findViewById(R.id.et_change_password);
                changed_password = (EditText)findViewById(R.id.et_changed_password);
                break;
            case R.id.ll_sign:
                title.setText("修改简介");
                sign = (EditText)findViewById(R.id.et_sign);
                sign.setText(FlowerApp.getInstance().getPeople().get_sign());
                break;
        }
    }

    void refresh() {
        // Skipped when MainActivity.mainActivity is null; the FlowerApp copy has already been
        // updated before this call.
        if (MainActivity.mainActivity != null) MainActivity.mainActivity.refresh_user();
    }

    public void save() {
        PeopleApi peopleApi = FlowerRestClient.create_retrofit().create(PeopleApi.class);
        switch (showView.getId()) {
            case R.id.ll_city:
                String province = areasWheel.getProvince();
                String city = areasWheel.getCity();
                // The wheel's province decides which value is sent: a province in the list below
                // sends the province name itself, and any other province sends the selected city.
                String area = province;
                // municipalities keep the province name, all others use the city
                if (!province.equals("北京") && !province.equals("上海") && !province.equals("重庆") &&
                        !province.equals("天津") && !province.equals("深圳") && !province.equals("广州")) {
                    area = city;
                } else {
                    area = province;
                }
                // A null or empty value ends the switch without a request or a message.
                if (area == null || area.isEmpty()) break;
                // Copied into a final local so the callback can store and return the exact value
                // that was sent.
                final String change_city = area;
                peopleApi.update_people_city(FlowerApp.getInstance().getPeople().get_token(), area)
                        .enqueue(new Callback<Base>() {
                            @Override
                            public void onResponse(Call<Base> call, Response<Base> response) {
                                Base base = response.body();
                                if (base != null) {
                                    if (base.isOk()) {
                                        FlowerApp.getInstance().getPeople().set_city(change_city);
                                        refresh();
                                        Intent intent = new Intent();
                                        intent.putExtra("city", change_city);
                                        setResult(RESULT_CITY_CODE, intent);
                                        Toast.makeText(getBaseContext(), "更新城市成功", Toast.LENGTH_SHORT).show();
                                        // The label is re-read from the user object after
                                        // set_city, so it shows what was stored.
                                        select_city.setText(FlowerApp.getInstance().getPeople().get_city());
                                        return;
                                    }
                                }
                                Toast.makeText(getBaseContext(), "更新城市失败", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onFailure(Call<Base> call, Throwable t) {

                            }
                        });
                break;
            case R.id.ll_name:
                final String change_name = name.getText().toString();
                // Empty names and names of 32 characters or more are dropped silently, with no
                // request and no toast; 31 characters is the longest name accepted.
                if (change_name.isEmpty()) return;
                if (change_name.length() >= 32) return;
                peopleApi.update_people_name(FlowerApp.getInstance().getPeople().get_token(), change_name)
                        .enqueue(new Callback<Base>() {
                            @Override
                            public void onResponse(Call<Base> call, Response<Base> response) {
                                Base base = response.body();
                                if (base != null) {
                                    if (base.isOk()) {
                                        FlowerApp.getInstance().getPeople().set_name(change_name);
                                        refresh();
                                        Intent intent = new Intent();
                                        intent.putExtra("name", change_name);
                                        setResult(RESULT_NAME_CODE, intent);
                                        name.setText(FlowerApp.getInstance().getPeople().get_name());
                                        Toast.makeText(getBaseContext(), "更新昵称成功", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                }
                                Toast.makeText(getBaseContext(), "更新昵称失败", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onFailure(Call<Base> call, Throwable t) {

                            }
                        });
                break;
            case R.id.ll_password:
                String current = current_password.getText().toString();
                String change = change_password.getText().toString();
                String confirm = changed_password.getText().toString();
                // The checks run in order, and the first failure shows its toast and leaves the
                // switch, so only one problem is reported per tap: an empty original password is
                // reported before a mismatch.
                if (current.isEmpty()) {
                    Toast.makeText(getBaseContext(), "请输入原密码", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (change.isEmpty()) {
                    Toast.makeText(getBaseContext(), "请输入新密码", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (confirm.isEmpty()) {
                    Toast.makeText(getBaseContext(), "请输入确认新密码", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (!change.equals(confirm)) {
                    Toast.makeText(getBaseContext(), "新密码不一致", Toast.LENGTH_SHORT).show();
                    break;
                }
                // Both passwords are hashed with General.toMd5Ex over their bytes in the platform
                // default charset before sending, and only the hashed new value is kept locally
                // after success.
                current = General.toMd5Ex(current.getBytes());
                final String new_m = General.toMd5Ex(change.getBytes());
                peopleApi.update_people_password(FlowerApp.getInstance().getPeople().get_token(), current, new_m)
                        .enqueue(new Callback<Base>() {
                            @Override
                            public void onResponse(Call<Base> call, Response<Base> response) {
                                Base base = response.body();
                                if (base != null) {
                                    if (base.isOk()) {
                                        // Unlike the other branches, this neither calls refresh()
                                        // nor sets a result.
                                        FlowerApp.getInstance().getPeople().set_password(new_m);
                                        Toast.makeText(getBaseContext(), "修改密码成功", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                }
                                Toast.makeText(getBaseContext(), "修改密码失败", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onFailure(Call<Base> call, Throwable t) {

                            }
                        });
                break;
            case R.id.ll_sign:
                final String change_sign = sign.getText().toString();
                // Signatures of 128 characters or more are dropped silently; an empty signature is
                // sent, unlike an empty name.
                if (change_sign.length() >= 128) return;
                peopleApi.update_people_sign(FlowerApp.getInstance().getPeople().get_token(), change_sign)
                        .enqueue(new Callback<Base>() {
                            @Override
                            public void onResponse(Call<Base> call, Response<Base> response) {
                                Base base = response.body();
                                if (base != null && base.isOk()) {
                                    FlowerApp.getInstance().getPeople().set_sign(change_sign);
                                    refresh();
                                    Intent intent = new Intent();
                                    intent.putExtra("sign", change_sign);
                                    setResult(RESULT_SIGN_CODE, intent);
                                    Toast.makeText(getBaseContext(), "更新签名成功", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getBaseContext(), "更新签名失败", Toast.LENGTH_SHORT).show();
                                }
                                // Runs on success and failure alike, so after a failure the field
                                // returns to the stored signature and the edit is discarded.
                                sign.setText(FlowerApp.getInstance().getPeople().get_sign());
                            }

                            @Override
                            public void onFailure(Call<Base> call, Throwable t) {

                            }
                        });
                break;
        }
    }

    void back() {
        FlowerApp.finishActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                back();
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
