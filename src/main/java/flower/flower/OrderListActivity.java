/*
 * Tabbed order screen: a RadioGroup swaps the main_content container among fragments for paying,
 * ship, receiving, evaluate and ok orders, keeping each instance in a field so that returning to a
 * tab reuses it. After the views are bound, request_data asks the server for per-status counts
 * using the app token and shows them as badges on four TipRadioButtons; the ok tab has no badge.
 * When a child activity returns RESULT_ORDER with "orderid", "oldstatus" and "status" extras,
 * deal_tip_and_fragment moves one count from the old status badge to the new one and drops the
 * order from the old status fragment. The back icon and the back key both end the screen through
 * FlowerApp.finishActivity.
 */
package flower.flower;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioGroup;

import app.FlowerApp;

import bean.TipOrder;

import custview.TipRadioButton;

import fragment.FragmentEvaluate;
import fragment.FragmentOk;
import fragment.FragmentPaying;
import fragment.FragmentReceiving;
import fragment.FragmentShip;

import http.FlowerRestClient;

import httpapi.OrderApi;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OrderListActivity extends FragmentActivity {
    private ImageView back;
    private RadioGroup mytabRg;
    /**
     * OrderStatusListActivity compares its results against these two codes; this class itself
     * checks only the result code, so any child returning 1 triggers a badge update.
     */
    public static final int REQUEST_ORDER = 1;
    public static final int RESULT_ORDER = 1;
    /**
     * Each fragment stays null until its tab is first selected (paying is created in init_view),
     * and deal_tip_and_fragment only removes rows from fragments that already exist.
     */
    FragmentPaying paying;
    FragmentShip ship;
    FragmentReceiving receiving;
    FragmentEvaluate evaluate;
    FragmentOk ok;
    /**
     * Badge buttons for statuses 1 to 4; their counts are set by request_data and then adjusted
     * one at a time by deal_tip_and_fragment.
     */
    TipRadioButton trb_paying,trb_evaluate,trb_receive,trb_ship;

    //处理气泡与减少界面
    void deal_tip_and_fragment(int orderid,int old_status,int new_status){
        //counter
        switch(old_status){
            // Status codes 1 to 4 map to paying, ship, receiving and evaluate; any other old
            // status, such as 5, matches no case, so no badge or list changes. Example: an order
            // moving from 1 to 2 with badges paying 3 and ship 0 ends with paying 2 and ship 1,
            // and its row leaves the paying list.
            case 1:
                int paying_number = trb_paying.getMessageNumber();
                // The check keeps the badge from going below zero if local changes outrun the
                // counts loaded from the server.
                if (paying_number>0)
                    trb_paying.setmMessageNumber(paying_number-1);
                // Null means the paying tab was never created, so there is no list to remove the
                // row from.
                if (paying!=null){
                    paying.remove_order(orderid);
                }
                break;
            case 2:
                int ship_number = trb_ship.getMessageNumber();
                if (ship_number>0)
                    trb_ship.setmMessageNumber(ship_number-1);
                if (ship!=null) {
                    ship.remove_order(orderid);
                }
                break;
            case 3:
                int receive_number = trb_receive.getMessageNumber();
                if (receive_number>0)
                    trb_receive.setmMessageNumber(receive_number-1);
                if (receiving!=null){
                    receiving.remove_order(orderid);
                }
                break;
            case 4:
                int evaluate_number = trb_evaluate.getMessageNumber();
                if (evaluate_number>0)
                    trb_evaluate.setmMessageNumber(evaluate_number-1);
                if (evaluate!=null){
                    evaluate.remove_order(orderid);
                }
                break;
        }
        // The new status only raises a badge, with no upper bound; the order is not added to the
        // new status fragment. A new status outside 1 to 4 changes no badge, so the order simply
        // drops out of its old count.
        switch(new_status){
            case 1:
                int paying_number = trb_paying.getMessageNumber();
                trb_paying.setmMessageNumber(paying_number + 1);
                break;
            case 2:
                int ship_number = trb_ship.getMessageNumber();
                trb_ship.setmMessageNumber(ship_number + 1);
                break;
            case 3:
                int receive_number = trb_receive.getMessageNumber();
                trb_receive.setmMessageNumber(receive_number + 1);
                break;
            case 4:
                int evaluate_number = trb_evaluate.getMessageNumber();
                trb_evaluate.setmMessageNumber(evaluate_number + 1);
                break;
        }
    }
    @Override
    protected void onActivityResult(int request, int result, Intent intent) {
        // Bundle.getInt returns 0 for a missing key, and 0 matches no case in
        // deal_tip_and_fragment, so a result without extras changes nothing.
        if (result == RESULT_ORDER){
            if ( intent != null){
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    int orderid = bundle.getInt("orderid");
                    deal_tip_and_fragment(orderid,bundle.getInt("oldstatus"),bundle.getInt("status"));
                }
            }
        }
        super.onActivityResult(request, result, intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws when the
        // feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_order_list);

        init_view();
    }

    void init_view(){
        back = (ImageView)findViewById(R.id.iv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        // The badge views must be bound before request_data runs, because its callback writes
        // straight into them.
        trb_paying = (TipRadioButton)findViewById(R.id.rb_paying);
        trb_ship = (TipRadioButton)findViewById(R.id.rb_ship);
        trb_receive = (TipRadioButton)findViewById((R.id.rb_receiving));
        trb_evaluate = (TipRadioButton)findViewById(R.id.rb_aftermarket);
        paying = new FragmentPaying();
        // The paying list is the first content shown, before any tab change fires.
        getFragmentManager().beginTransaction().replace(R.id.main_content,paying).commit();

        mytabRg = (RadioGroup) findViewById(R.id.tab_menu);
        // A replace swaps out whatever fragment is shown; the cached field instance is put back,
        // so a tab is built only once per activity.
        mytabRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {

                    case R.id.rb_receiving:
                        if (receiving == null){
                            receiving = new FragmentReceiving();
                        }
                        getFragmentManager().beginTransaction().replace(R.id.main_content,receiving).commit();

                        break;
                    case R.id.rb_aftermarket:
                        if (evaluate == null){
                            evaluate = new FragmentEvaluate();
                        }
                        getFragmentManager().beginTransaction().replace(R.id.main_content,evaluate).commit();
                        break;
                    case R.id.rb_ok:
                        if (ok == null){
                            ok = new FragmentOk();
                        }
                        getFragmentManager().beginTransaction().replace(R.id.main_content,ok).commit();
                        break;
                    case R.id.rb_ship:
                        if (ship == null){
                            ship = new FragmentShip();
                        }
                        getFragmentManager().beginTransaction().replace(R.id.main_content,ship).commit();
                        break;
                    case R.id.rb_paying:
                        if (paying == null){
                            paying = new FragmentPaying();
                        }
                        getFragmentManager().beginTransaction().replace(R.id.main_content,paying).commit();

                        break;
                }

            }
        });

        // The request is issued last so that every badge field it touches is already set.
        request_data();

    }
    void request_data(){
        // The call is asynchronous: enqueue returns at once, and Retrofit on Android delivers
        // onResponse and onFailure on the main thread, which lets the callback set views directly.
        OrderApi service = FlowerRestClient.create_retrofit().create(OrderApi.class);
        String token = FlowerApp.getInstance().getPeople().get_token();
        Call<TipOrder> tip = service.get_order_tip(token);
        tip.enqueue(new Callback<TipOrder>() {
            @Override
            public void onResponse(Call<TipOrder> call, Response<TipOrder> response) {
                TipOrder to = response.body();
                // A null body, as for a non-success HTTP response, or a reply that is not ok
                // leaves the badges as they were. Otherwise the server counts replace the local
                // ones rather than adding to them.
                if ((to != null) && to.isOk()){
                    trb_evaluate.setmMessageNumber(to.evaluate_count);
                    trb_paying.setmMessageNumber(to.pay_count);
                    trb_receive.setmMessageNumber(to.receive_count);
                    trb_ship.setmMessageNumber(to.ship_count);
                    // autoPadding runs only for a positive count, so empty badges keep their
                    // default layout.
                    if (to.evaluate_count>0)
                        trb_evaluate.autoPadding();
                    if (to.pay_count>0)
                        trb_paying.autoPadding();
                    if (to.receive_count>0)
                        trb_receive.autoPadding();
                    if (to.ship_count>0)
                        trb_ship.autoPadding();
                }

            }

            // Failures are ignored, and the badges keep their current values.
            @Override
            public void onFailure(Call<TipOrder> call, Throwable t) {

            }
        });
    }
    void back(){
        FlowerApp.finishActivity(this);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // After finishing, the event still goes to super, so the default key handling runs as
        // well.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
            back();
        return super.onKeyDown(keyCode, event);
    }
}
