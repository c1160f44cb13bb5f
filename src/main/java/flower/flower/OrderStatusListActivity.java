/*
 * Single-status order list: the "order_status" extra picks one fragment for main_content and its
 * title, and status 0 or no extras leaves the container empty. No fragment is kept in a field;
 * later steps find the shown one again through findFragmentById and cast it by status. Results
 * from an order screen remove the order from that list only when the old status matches the one
 * shown. A public static orderid set from outside makes onResume call pay_refresh once for
 * statuses 1, 3 and 5, then resets it.
 */
package flower.flower;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import app.FlowerApp;

import fragment.FragmentEvaluate;
import fragment.FragmentMe;
import fragment.FragmentOk;
import fragment.FragmentPaying;
import fragment.FragmentReceiving;
import fragment.FragmentShip;

public class OrderStatusListActivity extends FragmentActivity {
    private ImageView back;
    private TextView title;
    /**
     * 0 means no status was given; it also makes onResume and deal_tip_and_fragment match no case.
     */
    private int status=0;
    /**
     * Static and public, so other code can set it before this screen resumes; onResume consumes it
     * and sets it back to 0 so each refresh happens once.
     */
    public static int orderid=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_order_status_list);
        init_view();

    }

    @Override
    protected void onResume(){
        super.onResume();
        // Example: with status 3 and orderid 42, the receiving fragment gets pay_refresh(42) and
        // orderid goes back to 0. Statuses 2 and 4 refresh nothing but still clear orderid. Each
        // cast relies on init_view having shown the fragment that matches status.
        if (orderid>0){
            switch (status){

                case 1:
                    FragmentPaying fp= (FragmentPaying)getFragmentManager().findFragmentById(R.id.main_content);
                    fp.pay_refresh(orderid);
                    break;
                case 3:
                    FragmentReceiving fr= (FragmentReceiving)getFragmentManager().findFragmentById(R.id.main_content);
                    fr.pay_refresh(orderid);
                    break;
                case 5:
                    FragmentOk fo = (FragmentOk)getFragmentManager().findFragmentById(R.id.main_content);
                    fo.pay_refresh(orderid);
                    break;

            }
            orderid=0;
        }
    }
    void init_view(){
        title = (TextView) findViewById(R.id.tv_title);
        back = (ImageView) findViewById(R.id.iv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        // Without extras, or with order_status 0, the method returns before any fragment is added,
        // leaving the title and content unset.
        if ((getIntent() != null) && (getIntent().getExtras() != null)){
            status = getIntent().getExtras().getInt("order_status");
            if (status == 0)
                return;
        }
        else
            return;
        // Titles read awaiting payment, awaiting shipment, awaiting receipt, awaiting evaluation
        // and all orders for statuses 1 to 5.
        switch(status){
            case 1:

                title.setText("待付款");
                FragmentPaying paying = new FragmentPaying();
                getFragmentManager().beginTransaction().replace(R.id.main_content,paying).commit();
                break;
            case 2:
                FragmentShip ship= new FragmentShip();
                title.setText("待发货");
                getFragmentManager().beginTransaction().replace(R.id.main_content,ship).commit();
                break;
            case 3:
                title.setText("待收货");
                FragmentReceiving receiving = new FragmentReceiving();
                getFragmentManager().beginTransaction().replace(R.id.main_content,receiving).commit();
                break;
            case 4:
                FragmentEvaluate evaluate = new FragmentEvaluate();
                title.setText("待评价");
                getFragmentManager().beginTransaction().replace(R.id.main_content,evaluate).commit();
                break;
            case 5:
                FragmentOk ok = new FragmentOk();
                title.setText("全部订单");
                getFragmentManager().beginTransaction().replace(R.id.main_content,ok).commit();
                break;

        }
    }
    //处理气泡与减少界面
    void deal_tip_and_fragment(int orderid,int old_status,int new_status){
        // The guard keeps the cast below consistent: a result for an order that left another
        // status is ignored. Example: while viewing status 2, a result with old status 1 removes
        // nothing. Unlike OrderListActivity, no badge counts change here.
        if (status !=old_status)
            return;
        //counter
        switch(old_status){
            case 1:

                FragmentPaying paying = (FragmentPaying)getFragmentManager().findFragmentById(R.id.main_content);
                if (paying!=null){
                    paying.remove_order(orderid);
                }
                break;
            case 2:

                FragmentShip ship = (FragmentShip)getFragmentManager().findFragmentById(R.id.main_content);

                if (ship!=null) {
                    ship.remove_order(orderid);
                }
                break;
            case 3:

                FragmentReceiving receiving = (FragmentReceiving)getFragmentManager().findFragmentById(R.id.main_content);

                if (receiving!=null){
                    receiving.remove_order(orderid);
                }
                break;
            case 4:

                FragmentEvaluate evaluate = (FragmentEvaluate)getFragmentManager().findFragmentById(R.id.main_content);

                if (evaluate!=null){
                    evaluate.remove_order(orderid);
                }
                break;
        }

    }
    @Override
    protected void onActivityResult(int request, int result, Intent intent){

        // Unlike OrderListActivity, the request code is checked as well, so only results from
        // REQUEST_ORDER launches reach these branches.
        if (request == OrderListActivity.REQUEST_ORDER) {
            if (result == OrderListActivity.RESULT_ORDER){
                if ( intent != null){
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        int orderid = bundle.getInt("orderid");
                        deal_tip_and_fragment(orderid, bundle.getInt("oldstatus"), bundle.getInt("status"));
                    }
                }
            } else if (result == OrderDetailActivity.RESULT_EVALUATE_CODE && status == 4) {
                // RESULT_EVALUATE_CODE while the evaluate list is shown removes the order and sets
                // FragmentMe.change_state. A missing "orderid" extra reads as 0.
                FragmentEvaluate evaluate = (FragmentEvaluate) getFragmentManager().findFragmentById(R.id.main_content);
                if (evaluate != null) {
                    FragmentMe.change_state = true;
                    evaluate.remove_order(intent.getIntExtra("orderid", 0));
                }
            }
        }

        super.onActivityResult(request, result, intent);
    }
    /**
     * Both the back icon and the back key end up here.
     */
    void back(){
        FlowerApp.finishActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // The key event still reaches super after the activity has been finished.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
            back();
        return super.onKeyDown(keyCode, event);
    }
}
