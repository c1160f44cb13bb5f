/*
 * Edits a delivery address as a form: create mode when no "address" Parcelable arrives in the
 * intent extras, update mode when one does. The city sent to the server is kept in its own field,
 * separate from the displayed area text. It comes from the passed address or from the location
 * picker. A successful add sets result code 3 and closes the screen. A successful update sets code
 * 4 with the edited address and keeps the screen open. The address object is carried through saved
 * instance state so that its mode and id survive recreation.
 */
package flower.flower;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.FlowerApp;

import bean.Address;
import bean.Base;

import custview.widget.LocationSelectorDialogBuilder;

import http.FlowerRestClient;

import httpapi.AddressApi;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.ClickFilter;

public class AddressActivity extends Activity {
    private ImageView back;
    EditText etName,etAddress,etPhone;
    ImageButton make;
    /**
     * Null means create mode; otherwise it supplies the id sent with update and receives the
     * edited values after success.
     */
    Address address;
    /**
     * Sent as the city parameter, while tvCity shows the full area text. It stays null in create
     * mode until the picker has been used.
     */
    String city;
    TextView tvCity;
    private View select_area;
    /**
     * Result codes returned to the caller, 3 after an add and 4 after an update.
     */
    static final int RESULT_ADD_ADDRESS_CODE = 3;
    static final int RESULT_UPDATE_ADDRESS_CODE = 4;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_address);
        Intent intent = getIntent();
        if(intent != null){
            Bundle bundle = intent.getExtras();
            if(bundle != null){
                address = bundle.getParcelable("address");
            }
            if(address != null){
                city = address.city;
            }
        }
        initView();
    }

    void initView(){
        make = (ImageButton) findViewById(R.id.tv_make);
        back = (ImageView)findViewById(R.id.iv_back);
        etName = (EditText) findViewById(R.id.et_account);
        etAddress = (EditText) findViewById(R.id.et_address);
        etPhone = (EditText) findViewById(R.id.et_phone);
        tvCity = (TextView) findViewById(R.id.tv_area);
        select_area = findViewById(R.id.ll_select_area);
        if(address != null){
            etAddress.setText(address.address);
            etName.setText(address.name);
            etPhone.setText(address.phone);
            tvCity.setText(address.area);
        }
        make.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When ClickFilter.filter() returns true, the tap is dropped and no request is
                // sent.
                if(ClickFilter.filter())
                    return;
                if(address != null){
                    update();
                }else{
                    add();
                }
            }
        });
        select_area.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                select_area();
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                back();
            }
        });
    }

    /**
     * Reads the province and city from the picker's wheel rather than the callback's name
     * arguments. For the six listed cities, the province name is used as the city, so choosing one
     * of them sends that same name as both province and city. The area string only goes to tvCity.
     */
    void select_area() {
        final LocationSelectorDialogBuilder locationBuilder  = LocationSelectorDialogBuilder.getInstance(this);
        locationBuilder.setOnSaveLocationLister(new LocationSelectorDialogBuilder.OnSaveLocationLister() {
            @Override
            public void onSaveLocation(String area, String provinceName, String cityName) {
                String province = locationBuilder.getAreasWheel().getProvince();
                city = locationBuilder.getAreasWheel().getCity();
                if(province.equals("北京") || province.equals("上海") || province.equals("天津") ||
                        province.equals("深圳") || province.equals("广州") || province.equals("重庆")){
                    city = province;
                }
                tvCity.setText(area);
            }
        });
        locationBuilder.show();
    }
    /**
     * Checks name, address, phone, city and area in that order and stops at the first empty one
     * with a toast. The local variable address hides the field, so this method never touches the
     * field.
     */
    void add(){
        String name = etName.getText().toString();
        String address = etAddress.getText().toString();
        String area = tvCity.getText().toString();
        String phone = etPhone.getText().toString();
        if(name.isEmpty()){
            Toast.makeText(getBaseContext(),"请输入名字",Toast.LENGTH_SHORT).show();
            return;
        }
        if(address.isEmpty()){
            Toast.makeText(getBaseContext(),"请输入地址",Toast.LENGTH_SHORT).show();
            return;
        }
        if(phone.isEmpty()){
            Toast.makeText(getBaseContext(),"请输入手机号",Toast.LENGTH_SHORT).show();
            return;
        }
        // The null check matters here because city is only set by the picker in create mode.
        if(city == null || city.isEmpty()){
            Toast.makeText(getBaseContext(),"请选择城市",Toast.LENGTH_SHORT).show();
            return;
        }
        if(area.isEmpty()){
            Toast.makeText(getBaseContext(),"请选择省和城市",Toast.LENGTH_SHORT).show();
            return;
        }
        // On an ok body, returns code 3 with an empty intent and closes the screen. A null or
        // non-ok body shows a toast and keeps the form. A network failure shows nothing.
        FlowerRestClient.create_retrofit().create(AddressApi.class).add(FlowerApp.getInstance().getPeople().get_token(),name,phone,city,area,address).enqueue(new Callback<Base>() {
            @Override
            public void onResponse(Call<Base> call, Response<Base> response) {
                Base base = response.body();
                if(base == null || !base.isOk()){
                    Toast.makeText(getBaseContext(),"添加失败",Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(getBaseContext(),"添加地址成功",Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                setResult(RESULT_ADD_ADDRESS_CODE,intent);
                back();
            }

            @Override
            public void onFailure(Call<Base> call, Throwable t) {

            }
        });
    }
    /**
     * Uses the same checks as add, except that area is checked before city and city is only tested
     * for emptiness. The values are final so the callback can copy them into the address object.
     */
    void update(){
        final String name = etName.getText().toString();
        final String address_str = etAddress.getText().toString();
        final String area = tvCity.getText().toString();
        final String phone = etPhone.getText().toString();
        if(name.isEmpty()){
            Toast.makeText(getBaseContext(),"请输入名字",Toast.LENGTH_SHORT).show();
            return;
        }
        if(address_str.isEmpty()){
            Toast.makeText(getBaseContext(),"请输入地址",Toast.LENGTH_SHORT).show();
            return;
        }
        if(phone.isEmpty()){
            Toast.makeText(getBaseContext(),"请输入手机号",Toast.LENGTH_SHORT).show();
            return;
        }
        if(area.isEmpty()){
            Toast.makeText(getBaseContext(),"请选择省和城市",Toast.LENGTH_SHORT).show();
            return;
        }
        if(city.isEmpty()){
            Toast.makeText(getBaseContext(),"请选择城市",Toast.LENGTH_SHORT).show();
            return;
        }
        FlowerRestClient.create_retrofit().create(AddressApi.class).update(FlowerApp.getInstance().getPeople().get_token(), address.id,name,phone,city,area,address_str).enqueue(new Callback<Base>() {
            @Override
            public void onResponse(Call<Base> call, Response<Base> response) {
                Base base = response.body();
                if(base == null || !base.isOk()){
                    Toast.makeText(getBaseContext(),"更新失败",Toast.LENGTH_SHORT).show();
                    return;
                }
                // The in-memory address is updated to match what was sent, so a later update or
                // saved state carries the new values. The screen stays open after success.
                Intent intent = new Intent();
                intent.putExtra("address",AddressActivity.this.address);
                AddressActivity.this.address.phone = phone;
                AddressActivity.this.address.area = area;
                AddressActivity.this.address.name = name;
                AddressActivity.this.address.city = city;
                AddressActivity.this.address.address = address_str;
                setResult(RESULT_UPDATE_ADDRESS_CODE,intent);
                Toast.makeText(getBaseContext(),"更新地址成功",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Call<Base> call, Throwable t) {

            }
        });
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the address object is saved; city and the text fields are not written here.
        outState.putParcelable("address",address);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the saved address, replacing the one read from the intent in onCreate, so the
        // mode and the id used by update come from the saved state.
        address = savedInstanceState.getParcelable("address");
    }

    void back(){
        FlowerApp.finishActivity(AddressActivity.this);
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
