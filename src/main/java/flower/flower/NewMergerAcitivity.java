/*
 * Creates a merge order from a picked address, a note and a show-phone flag. The address comes
 * back from AddressListActivity through onActivityResult and fills the three address views. create
 * sends everything in one request. On success it disables the create button, shows the new number
 * with a copy action and sets RESULT_OK for the caller. Without a picked address, create stops
 * with a prompt and sends nothing.
 */
package flower.flower;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.FlowerApp;

import bean.Address;
import bean.MergeOrderBrief;

import http.FlowerRestClient;

import httpapi.OrderApi;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.ClickFilter;

/**
 * Creates a merge order: an address picked through AddressListActivity (select=merge), a note
 * and the show-phone flag. The new merge number is shown to copy into checkout.
 */
public class NewMergerAcitivity extends Activity {
    /**
     * Request code for the address pick. The reply must carry
     * AddressListActivity.RESULT_SELECT_MERGE_CODE to be used.
     */
    static final int REQUEST_ADDRESS = 1;

    /**
     * Stays null until an address is picked; create refuses to send while it is null.
     */
    Address address;
    TextView tv_name, tv_phone, tv_address, tv_moid;
    EditText et_sign;
    CheckBox cb_show_phone;
    View bt_create;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_new_merger);

        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        tv_address = (TextView) findViewById(R.id.tv_address);
        tv_moid = (TextView) findViewById(R.id.tv_moid);
        et_sign = (EditText) findViewById(R.id.et_sign);
        cb_show_phone = (CheckBox) findViewById(R.id.cb_show_phone);
        bt_create = findViewById(R.id.bt_create);

        findViewById(R.id.ll_address).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The select extra set to merge pairs with the RESULT_SELECT_MERGE_CODE result
                // checked in onActivityResult.
                bundle.putString("select", "merge");
                FlowerApp.startActivityResult(NewMergerAcitivity.this, AddressListActivity.class, bundle, REQUEST_ADDRESS);
            }
        });
        bt_create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickFilter.filter()) return;
                create();
            }
        });
        findViewById(R.id.tv_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies whatever tv_moid holds, which is filled only after a successful create.
                cm.setPrimaryClip(ClipData.newPlainText("moid", tv_moid.getText()));
                Toast.makeText(getBaseContext(), "已复制", Toast.LENGTH_SHORT).show();
            }
        });
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ADDRESS && resultCode == AddressListActivity.RESULT_SELECT_MERGE_CODE) {
            // A later pick replaces the earlier one and refreshes all three address views.
            address = data.getExtras().getParcelable("address");
            tv_name.setText(address.name);
            tv_phone.setText(address.phone);
            tv_address.setText(address.area + address.address);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    void create() {
        if (address == null) {
            Toast.makeText(getBaseContext(), "请选择收货地址", Toast.LENGTH_SHORT).show();
            return;
        }
        // Name, city, area, street and phone go as separate fields, unlike the joined area+address
        // shown on screen. The show-phone checkbox is sent as 1 or 0.
        FlowerRestClient.create_retrofit().create(OrderApi.class)
                .create_merge_order(FlowerApp.getInstance().getPeople().get_token(), address.name, address.city,
                        address.area, address.address, address.phone, et_sign.getText().toString(), 1,
                        cb_show_phone.isChecked() ? 1 : 0)
                .enqueue(new Callback<MergeOrderBrief>() {
                    @Override
                    public void onResponse(Call<MergeOrderBrief> call, Response<MergeOrderBrief> response) {
                        MergeOrderBrief mo = response.body();
                        // A missing body gets a fixed data-error toast. A not-ok body shows the
                        // server's description and leaves the button enabled for another try.
                        if (mo == null) {
                            Toast.makeText(getBaseContext(), "数据错误", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (mo.isOk()) {
                            // One merge order per visit; its number is shown for copying.
                            bt_create.setEnabled(false);
                            tv_moid.setText(String.valueOf(mo.moid));
                            findViewById(R.id.ll_moid).setVisibility(View.VISIBLE);
                            // MergeOrderListActivity checks RESULT_OK under REQUEST_CREATE to
                            // reload its list, and it is set only after a successful create.
                            setResult(RESULT_OK);
                        } else {
                            Toast.makeText(getBaseContext(), mo.getDesc(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<MergeOrderBrief> call, Throwable t) {
                        Toast.makeText(getBaseContext(), "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    void back() {
        FlowerApp.finishActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
            back();
        return super.onKeyDown(keyCode, event);
    }
}
