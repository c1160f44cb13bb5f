/*
 * Shows the signed-in user's delivery addresses in a list and lets them add, edit, delete, pick a
 * default or, when opened with a "select" extra, choose one to return to the caller. request_data
 * fills addressList from the server, and the inner adapter reads that shared field for every row,
 * so every change ends by notifying the adapter. Each row's edit and delete buttons and the row
 * itself carry the row position as a tag, while the default radio button carries the address id.
 * Add and edit open AddressActivity with REQUEST_CODE, and onActivityResult tells the outcomes
 * apart by result code.
 */
package flower.flower;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import app.FlowerApp;

import bean.Address;
import bean.AddressList;
import bean.Base;

import http.FlowerRestClient;

import httpapi.AddressApi;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.ClickFilter;

/*
* 地址列表管理
* */
public class AddressListActivity extends Activity {
    private Button bt_add;      //添加地址
    private RecyclerView recyclerView;
    private ImageView back; //返回
    private View.OnClickListener edit_click_listener;
    private View.OnClickListener delete_click_listener;
    /**
     * Stays null unless a select mode was requested, so rows bound with it have no click handler
     * and tapping a row does nothing.
     */
    View.OnClickListener select_ok_listener;           //选择地址
    private CompoundButton.OnCheckedChangeListener update_def_listener;

    /**
     * Last list received from the server; null until the first successful request_data, which the
     * adapter treats as zero rows.
     */
    AddressList addressList;

    /**
     * Holds the "select" extra from the launching intent; an empty value means plain management
     * mode with no row selection.
     */
    private String select="";

    /**
     * Used for both adding and editing, so onActivityResult tells the two apart by resultCode
     * rather than by requestCode.
     */
    static final int REQUEST_CODE = 3; //添加地址返回码
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_address_list);
        if ( getIntent() != null){
            Bundle bundle = getIntent().getExtras();
            if (bundle != null){
                select = bundle.getString("select");        //是否选择地址
            }
        }

        initView();
    }

    /**
     * Asks for confirmation first; only the positive button calls delete_address, and cancelling
     * leaves the list untouched.
     */
    void delete_dialog(final int pos){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("地址");
        dialog.setMessage("确定删除此地址!");
        dialog.setNegativeButton("取消", null);
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {

                delete_address(pos);
            }
        });
        dialog.show();
    }

    void initView(){
        bt_add = (Button) findViewById(R.id.bt_add);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        back = (ImageView) findViewById(R.id.iv_back);

        bt_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlowerApp.startActivityResult(AddressListActivity.this, AddressActivity.class, null, REQUEST_CODE);
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        edit_click_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When ClickFilter.filter() returns true the tap is dropped and no edit screen
                // opens.
                if (ClickFilter.filter()) {
                    return;
                }
                int pos = (Integer) v.getTag();
                edit_address(pos);

            }
        };

        delete_click_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int pos = (Integer) v.getTag();
                delete_dialog(pos);
            }
        };

        update_def_listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (ClickFilter.filter()) {
                    return;
                }
                // Only a check, not an uncheck, sends a request, and the tag read here is the
                // address id, not a row position.
                if (isChecked == true){
                    int id  =(Integer) buttonView.getTag();
                    update_def_address(id);
                }
            }
        };



        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getBaseContext()));
        recyclerView.setAdapter(new AddressApdater());

        //请求地址列表
        request_data();

        // The select listener is built only in selection mode and is attached to each row during
        // binding.
        if (!select.isEmpty()){
            select_ok_listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int pos = (Integer) v.getTag();
                    // RESULT_SELECT_SETTLE_CODE goes back to settlement and RESULT_SELECT_MERGE_CODE
                    // to the merge order. Any other select value finishes without setting a result.
                    if (select.equals("settle")){
                        Intent intent=new Intent();
                        intent.putExtra("address",addressList.addresses.get(pos));
                        AddressListActivity.this.setResult(RESULT_SELECT_SETTLE_CODE, intent);
                    }else if (select.equals("merge")){
                        Intent intent=new Intent();
                        intent.putExtra("address",addressList.addresses.get(pos));
                        AddressListActivity.this.setResult(RESULT_SELECT_MERGE_CODE, intent);
                    }
                    back();
                }
            };
        }
    }

    static final int RESULT_SELECT_SETTLE_CODE = 1; //结算选择地址返回码
    static final int RESULT_SELECT_MERGE_CODE = 2; //拼单选择地址返回码
    /**
     * Finds the row by id and copies the five edited fields into the cached object, so only that
     * row is redrawn. For example, an edited address with id 7 sitting at index 2 updates index 2
     * and calls notifyItemChanged(2). An id not found in the list, or no list yet, changes
     * nothing.
     */
    void update_address(Address address) {
        int i;
        Address target;
        if (addressList == null || addressList.addresses == null) {
            return;
        }

        for (i = 0; i < addressList.addresses.size(); i++) {
            target = addressList.addresses.get(i);

            if (target.id == address.id) {
                target.address = address.address;
                target.area = address.area;
                target.city = address.city;
                target.name = address.name;
                target.phone = address.phone;
                recyclerView.getAdapter().notifyItemChanged(i);
                break;
            }

        }
    }

    /**
     * An added address needs a fresh server list because its id and position are unknown here,
     * while an edit comes back as an "address" parcelable and is merged in place.
     */
    protected void onActivityResult( int requestCode, int resultCode, Intent data) {

        switch(resultCode) {
            case AddressActivity.RESULT_ADD_ADDRESS_CODE:
                request_data();
                break;
            case AddressActivity.RESULT_UPDATE_ADDRESS_CODE:
                //编辑地址返回,需要更新列表地址数据
                Bundle bundle = data.getExtras();
                Address address=bundle.getParcelable("address");
                update_address(address);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    void back(){
        FlowerApp.finishActivity(this);
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent evt )
    {
        // Only the back key's down event triggers back(); the event is still passed to the
        // superclass afterwards.
        if ( ( evt.getAction() == KeyEvent.ACTION_DOWN ) &&  ( keyCode == KeyEvent.KEYCODE_BACK ) )
        {
            back();
        }
        return super.onKeyDown( keyCode, evt );
    }

    /**
     * Fetches the list with the current user's token. A null body or a not-ok reply shows a toast
     * and keeps the previous list; a network failure is ignored.
     */
    void request_data(){

        AddressApi addressApi = FlowerRestClient.create_retrofit().create(AddressApi.class);
        addressApi.get_address_list(FlowerApp.getInstance().getPeople().get_token()).enqueue(new Callback<AddressList>() {
            @Override
            public void onResponse(Call<AddressList> call, Response<AddressList> response) {
                AddressList tmp_addr = response.body();
                if (tmp_addr == null || !tmp_addr.isOk()) {
                    Toast.makeText(getBaseContext(), "没有地址", Toast.LENGTH_SHORT).show();
                } else {
                    addressList = tmp_addr;
                    // Stores the server's default address id on the user object, which
                    // onBindViewHolder compares against to check the matching radio button.
                    FlowerApp.getInstance().getPeople().set_def_address(tmp_addr.def);
                    init_data();
                }
            }

            @Override
            public void onFailure(Call<AddressList> call, Throwable t) {

            }
        });
    }

    void init_data(){
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * On success saves the new default id and redraws every row, so the old default's radio button
     * is unchecked and the new one checked. A failed or not-ok reply changes nothing on screen.
     */
    void update_def_address(final int id){
        AddressApi addressApi = FlowerRestClient.create_retrofit().create(AddressApi.class);
        addressApi.update_def(FlowerApp.getInstance().getPeople().get_token(), id).enqueue(new Callback<Base>() {
            @Override
            public void onResponse(Call<Base> call, Response<Base> response) {
                Base base = response.body();
                if (base != null && base.isOk()) {
                    //设置默认ID
                    FlowerApp.getInstance().getPeople().set_def_address(id);
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<Base> call, Throwable t) {

            }
        });

    }
    /**
     * Passes the chosen address to AddressActivity, whose update result comes back through
     * onActivityResult.
     */
    void edit_address(int pos){
        Address address=addressList.addresses.get(pos);
        if (address == null){return;}

        Bundle bundle= new Bundle();

        bundle.putParcelable("address",address);
        FlowerApp.startActivityResult(this, AddressActivity.class, bundle, REQUEST_CODE);
    }

    /**
     * Removes the row locally only after the server confirms; a not-ok reply shows a toast and a
     * network failure is ignored.
     */
    void delete_address(final int pos){
        Address address=addressList.addresses.get(pos);
        if (address == null){return;}

        AddressApi addressApi = FlowerRestClient.create_retrofit().create(AddressApi.class);
        addressApi.delete(FlowerApp.getInstance().getPeople().get_token(), address.id).enqueue(new Callback<Base>() {
            @Override
            public void onResponse(Call<Base> call, Response<Base> response) {
                Base base = response.body();
                if (base == null ||!base.isOk()) {
                    Toast.makeText(getBaseContext(), "删除失败", Toast.LENGTH_SHORT).show();
                } else {
                    //删除地址
                    addressList.addresses.remove(pos);
                    // A full refresh rebinds every row, so the position tags of rows after the
                    // removed one are shifted down to match the list again.
                    init_data();
                }
            }

            @Override
            public void onFailure(Call<Base> call, Throwable t) {

            }
        });

    }

    /**
     * Reads the activity's addressList directly, so it shows nothing until request_data succeeds.
     */
    class AddressApdater extends RecyclerView.Adapter<ViewHolder>{

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.address_item ,parent,false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Address address = addressList.addresses.get(position);
            if (address == null) {
                return;
            }
            // A row counts as the default when its id equals the id stored on the user object.
            int id = FlowerApp.getInstance().getPeople().get_def_address();
            // The radio button's tag is the address id, as update_def_listener expects, while the
            // row, edit and delete tags below are the position.
            holder.rbDef.setTag(address.id);
            holder.refresh(address, address.id == id);
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(select_ok_listener);
            holder.edit.setTag(position);
            holder.edit.setOnClickListener(edit_click_listener);
            holder.delete.setTag(position);
            holder.delete.setOnClickListener(delete_click_listener);
            holder.rbDef.setOnCheckedChangeListener(update_def_listener);

        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getItemCount() {
            if ( addressList == null){return 0;}
            if (addressList.addresses == null){return 0;}
            return  addressList.addresses.size();
        }
    }

    /**
     * Caches the row's views once so binding only sets text and listeners.
     */
    class ViewHolder extends RecyclerView.ViewHolder{
        TextView etName;
        TextView etAddress;
        TextView etPhone;
        RadioButton rbDef;
        View edit,delete;

        public ViewHolder(View itemView) {
            super(itemView);
            etName = (TextView) itemView.findViewById(R.id.et_account);
            etAddress = (TextView) itemView.findViewById(R.id.et_address);
            etPhone = (TextView) itemView.findViewById(R.id.et_phone);
            rbDef = (RadioButton) itemView.findViewById(R.id.rb_mr);
            edit = itemView.findViewById(R.id.bt_edit);
            delete = itemView.findViewById(R.id.bt_del);
        }

        public void refresh(Address address, boolean def) {
            etName.setText(address.name);
            etPhone.setText(address.phone);

            // Area and street address are joined with no separator between them.
            etAddress.setText(address.area+""+address.address);
            rbDef.setChecked(def);
        }
    }
}
