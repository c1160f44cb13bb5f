/*
 * Hosts a FragmentCart, created with newInstance(false), in main_content and offers back
 * navigation. When an activity started from here returns result code 1, the fragment's
 * settle_success is called to update the cart.
 */
package flower.flower;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import app.FlowerApp;

import fragment.FragmentCart;

public class ShopCartActivity extends FragmentActivity {
    private ImageView back;

    FragmentCart cart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //去掉标题栏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_shopcart);

        initView();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //结算成功，更新购物车
        if(1 == resultCode){
            if(null != cart)
                cart.settle_success();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    void initView(){
        cart = FragmentCart.newInstance(false);
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, cart).commit();

        back = (ImageView)findViewById(R.id.iv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
    }

    void back(){
        FlowerApp.finishActivity(ShopCartActivity.this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // back() runs on the key-down, and the event is still passed to the superclass rather than
        // consumed.
        if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK){
            back();
        }
        return super.onKeyDown(keyCode, event);
    }
}
