/*
 * Hosts five tab fragments in one container and swaps them as the RadioGroup selection changes. A
 * static reference to the live instance lets other code reach the tips and user refresh methods.
 * Those methods reach a fragment only while it is attached. Results for request code 1 go to the
 * cart, and permission results for request code 100 go to the me fragment.
 */
package flower.flower;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.widget.RadioGroup;

import app.FlowerApp;

import custview.TipRadioButton;

import fragment.FragmentCart;
import fragment.FragmentCoc;
import fragment.FragmentMarket;
import fragment.FragmentMe;
import fragment.FragmentOrder;

/**
 * The launcher: five tabs (order flowers, news, community, cart, me) switched by a RadioGroup.
 */
public class MainActivity extends FragmentActivity {
    /**
     * Set in onCreate and cleared in onDestroy only if it still points to this instance, so a
     * newer instance is never cleared.
     */
    public static MainActivity mainActivity;

    FragmentOrder order;
    FragmentMarket market;
    FragmentCoc coc;
    FragmentCart cart;
    FragmentMe me;
    Fragment current;
    TipRadioButton rb_coc;
    TipRadioButton rb_cart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        mainActivity = this;

        order = new FragmentOrder();
        market = new FragmentMarket();
        coc = new FragmentCoc();
        // newInstance(true) builds the cart for this tab screen; the flag's meaning lies in
        // FragmentCart.
        cart = FragmentCart.newInstance(true);
        me = new FragmentMe();
        rb_coc = (TipRadioButton) findViewById(R.id.rb_coc);
        rb_cart = (TipRadioButton) findViewById(R.id.rb_cart);
        RadioGroup rg_tab = (RadioGroup) findViewById(R.id.rg_tab);
        rg_tab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_order) show(order);
                else if (checkedId == R.id.rb_market) show(market);
                else if (checkedId == R.id.rb_coc) show(coc);
                else if (checkedId == R.id.rb_cart) show(cart);
                else if (checkedId == R.id.rb_me) show(me);
            }
        });
        // The order tab is shown first without waiting for a checked change.
        show(order);

        FlowerApp.getInstance().getPeople().auto_login();
        FlowerApp.getInstance().getPeople().request_version();
    }

    void show(Fragment fragment) {
        // Reselecting the shown fragment skips the transaction.
        if (fragment == current) return;
        // The shown tab is added anew each time, so its view and data are built again.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment).commitAllowingStateLoss();
        current = fragment;
    }

    @Override
    protected void onDestroy() {
        if (mainActivity == this) mainActivity = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 结算成功，更新购物车
        if (1 == requestCode && 1 == resultCode && cart.isAdded()) cart.settle_success();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The activity receives permission results, so those for request code 100 are forwarded to
        // the me fragment when it is attached.
        if (requestCode == 100 && me.isAdded()) me.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void refresh_user() {
        // If the me tab is not attached, nothing is refreshed.
        if (me.isAdded()) me.refresh_user();
    }

    public void set_cart_tip(int carts) {
        rb_cart.setmMessageNumber(carts);
        // autoPadding runs only for a positive count; 0 just sets the number.
        if (carts > 0) rb_cart.autoPadding();
    }

    public void set_coc_tip(int count) {
        rb_coc.setmMessageNumber(count);
        if (count > 0) rb_coc.autoPadding();
    }

    public void loginSuccess() {
        if (me.isAdded()) me.loginSuccess();
    }

    public void login_out() {
        // Each fragment is told only if it is attached, and the cart tip is cleared either way.
        if (me.isAdded()) me.login_out();
        if (cart.isAdded()) cart.login_out();
        set_cart_tip(0);
    }
}
