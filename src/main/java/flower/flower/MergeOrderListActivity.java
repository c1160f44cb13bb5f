/*
 * Lists merge orders in two tabs that swap fragments into main_content: my own, shown first, and
 * all open ones. Creating a merge order goes to NewMergerAcitivity; a RESULT_OK reply reloads my
 * list. An address picked for the merge order in select_moid comes back through onActivityResult
 * and is sent to the server by change_address. A successful change also reloads my list.
 * refresh_mine replaces the cached FragmentMyMergeOrder with a new one and makes sure the rb_my
 * tab shows it.
 */
package flower.flower;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.Toast;

import app.FlowerApp;

import bean.Address;
import bean.Base;

import fragment.FragmentAddMergeOrder;
import fragment.FragmentMyMergeOrder;

import http.FlowerRestClient;

import httpapi.OrderApi;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Merge orders: tab rb_my lists the ones I created, rb_all every open one. bt_create opens
 * NewMergerAcitivity. FragmentMyMergeOrder picks a new address for select_moid through
 * AddressListActivity (select=merge); the pick comes back here.
 */
public class MergeOrderListActivity extends Activity {
    /**
     * Request code for NewMergerAcitivity; only a RESULT_OK reply under it reloads my merge
     * orders.
     */
    public static final int REQUEST_CREATE = 1;
    /**
     * Request code for the address pick. Its reply is matched against
     * AddressListActivity.RESULT_SELECT_MERGE_CODE, not RESULT_OK.
     */
    public static final int REQUEST_ADDRESS = 2;
    /** The merge order whose address FragmentMyMergeOrder.select_address changes. */
    public static int select_moid = 0;

    private RadioGroup mytabRg;
    /**
     * Both tab fragments are created lazily and cached, so switching tabs reuses them.
     * refresh_mine swaps in a new mine to force a reload.
     */
    FragmentMyMergeOrder mine;
    FragmentAddMergeOrder all;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_merge_order_list);

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        findViewById(R.id.bt_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlowerApp.startActivityResult(MergeOrderListActivity.this, NewMergerAcitivity.class, null, REQUEST_CREATE);
            }
        });

        mine = new FragmentMyMergeOrder();
        // The rb_my content is put in place directly at start, without going through the tab
        // listener.
        getFragmentManager().beginTransaction().replace(R.id.main_content, mine).commit();

        mytabRg = (RadioGroup) findViewById(R.id.tab_menu);
        mytabRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_my:
                        if (mine == null) {
                            mine = new FragmentMyMergeOrder();
                        }
                        getFragmentManager().beginTransaction().replace(R.id.main_content, mine).commit();
                        break;
                    case R.id.rb_all:
                        if (all == null) {
                            all = new FragmentAddMergeOrder();
                        }
                        getFragmentManager().beginTransaction().replace(R.id.main_content, all).commit();
                        break;
                }
            }
        });
    }

    /**
     * Shows my merge orders reloaded from the server.
     */
    void refresh_mine() {
        // A new instance is made so the list loads afresh instead of reusing the cached one.
        mine = new FragmentMyMergeOrder();
        // RadioGroup.check on the already-checked button does not fire the listener, so that case
        // replaces the fragment here. Otherwise, checking rb_my lets the listener show the new,
        // non-null mine.
        if (mytabRg.getCheckedRadioButtonId() == R.id.rb_my) {
            getFragmentManager().beginTransaction().replace(R.id.main_content, mine).commit();
        } else {
            mytabRg.check(R.id.rb_my);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CREATE && resultCode == RESULT_OK) {
            refresh_mine();
        } else if (requestCode == REQUEST_ADDRESS && resultCode == AddressListActivity.RESULT_SELECT_MERGE_CODE) {
            // The picked address arrives as a Parcelable extra. select_moid tells which merge
            // order it is for.
            Address address = data.getExtras().getParcelable("address");
            change_address(select_moid, address);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    void change_address(int moid, Address address) {
        // area and address are joined with no separator, so area "A" and address "B 1" are sent as
        // "AB 1".
        FlowerRestClient.create_retrofit().create(OrderApi.class)
                .change_mergeorder_address(FlowerApp.getInstance().getPeople().get_token(), moid,
                        address.name, address.phone, address.area + address.address)
                .enqueue(new Callback<Base>() {
                    @Override
                    public void onResponse(Call<Base> call, Response<Base> response) {
                        Base base = response.body();
                        // An empty body is dropped with no message and no reload.
                        if (base == null) {
                            return;
                        }
                        if (base.isOk()) {
                            refresh_mine();
                        } else {
                            Toast.makeText(getBaseContext(), base.getDesc(), Toast.LENGTH_SHORT).show();
                        }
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
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
            back();
        return super.onKeyDown(keyCode, event);
    }
}
