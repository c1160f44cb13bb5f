/*
 * Builds the account screen of a fragment: it shows either the user header or login and register
 * buttons, depending on the login state. Taps open other activities, and most of those launches
 * run only when auto_login() returns false. Retrofit calls fill the order-count badges and the
 * score and coupon counts, and the score can be traded for a coupon in a dialog. A bottom popup
 * offers a phone call, guarded by the CALL_PHONE permission, or an online chat. The score and
 * coupon counts live in the view tags of two buttons, which the exchange dialog reads and updates.
 */
package fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.FlowerApp;

import bean.AccountData;
import bean.Base;
import bean.CustomService;
import bean.TipOrder;

import com.torvinor.bauhinia.PeerMessageActivity;
import com.facebook.drawee.view.SimpleDraweeView;

import custview.TipRadioButton;

import flower.flower.AccountActivity;
import flower.flower.AddressListActivity;
import flower.flower.CouponActivity;
import flower.flower.Html5Activity;
import flower.flower.LoginActivity;
import flower.flower.MergeOrderListActivity;
import flower.flower.MyCodeActivity;
import flower.flower.OptionsActivity;
import flower.flower.OrderListActivity;
import flower.flower.OrderStatusListActivity;
import flower.flower.OwnerTopicActivity;
import flower.flower.ProfileActivity;
import flower.flower.R;
import flower.flower.RegisterActivity;

import http.FlowerRestClient;

import httpapi.OrderApi;
import httpapi.PeopleApi;
import httpapi.RongApi;

import people.People;

import permission.PermissionsChecker;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import util.ClickFilter;
import util.General;

public class FragmentMe extends Fragment {

    private RelativeLayout topics;
    private RelativeLayout group;
    private RelativeLayout orders;
    private RelativeLayout set;
    private RelativeLayout custom;
    private RelativeLayout mergeorder;
    private RelativeLayout address;
    private SimpleDraweeView avatar;
    private TextView name;
    private TextView sign;
    private ImageButton edit;
    private View rl_all_order;
    private RelativeLayout rl_login;
    private RelativeLayout rl_head;
    private View v_set;
    private RelativeLayout rl_account;
    /**
     * Bottom popup for the customer-service choice. init_custom_service_select builds it, the
     * custom row and the service-center button show it, and its own buttons and call_phone dismiss
     * it.
     */
    PopupWindow pop;
    /**
     * Inner container of the popup layout; it gets the slide-in animation each time the popup is
     * shown, and that animation is cleared on dismissal.
     */
    private LinearLayout ll_popup;
    android.support.v4.widget.SwipeRefreshLayout swipeRefreshLayout;
    private Button login;
    private Button register;
    private View parentView;
    TipRadioButton trb_paying;
    TipRadioButton trb_ship;
    TipRadioButton trb_receive;
    TipRadioButton trb_evaluate;
    TipRadioButton trb_all_order;
    TipRadioButton tb_my_coupon;
    TipRadioButton tb_my_score;

    /**
     * Shared by all instances because it is static and public, so any code can set it; when it is
     * true at the next onResume, the order badges are fetched again and the flag is reset.
     */
    public static boolean change_state = false;

    public FragmentMe() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Only reloads when flagged, so an ordinary resume sends no network request.
        if(change_state == true) {
            request_order_data();
            change_state = false;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cleared here because initView already requests the order data, so a flag left over from
        // earlier would trigger a second, redundant fetch at the first onResume.
        change_state = false;
        parentView = inflater.inflate(R.layout.fragment_me, container, false);
        initView(parentView);
        return parentView;
    }


    void initView(View parentView) {
        // Runs first so that pop and ll_popup exist before any handler below can show them.
        init_custom_service_select();
        avatar = (SimpleDraweeView)parentView.findViewById(R.id.iv_head);
        name = (TextView)parentView.findViewById(R.id.tv_title);
        topics = (RelativeLayout)parentView.findViewById(R.id.rl_topics);
        group = (RelativeLayout)parentView.findViewById(R.id.rl_chat_group);
        orders = (RelativeLayout)parentView.findViewById(R.id.rl_order);
        set = (RelativeLayout)parentView.findViewById(R.id.rl_set);
        mergeorder = (RelativeLayout)parentView.findViewById(R.id.rl_merge_order);
        address = (RelativeLayout)parentView.findViewById(R.id.rl_address);

        trb_all_order = (TipRadioButton)parentView.findViewById(R.id.tb_all_order);
        rl_all_order = parentView.findViewById(R.id.rl_all_order);
        trb_paying = (TipRadioButton)parentView.findViewById(R.id.tb_wait_pay);
        trb_ship = (TipRadioButton)parentView.findViewById(R.id.tb_wait_ship);
        trb_receive = (TipRadioButton)parentView.findViewById(R.id.tb_wait_receive);
        trb_evaluate = (TipRadioButton)parentView.findViewById(R.id.tb_wait_evaluate);
        custom = (RelativeLayout)parentView.findViewById(R.id.rl_custom);
        sign = (TextView)parentView.findViewById(R.id.tv_sign);
        edit = (ImageButton)parentView.findViewById(R.id.ib_edit);
        rl_account = (RelativeLayout)parentView.findViewById(R.id.rl_integral);
        rl_head = (RelativeLayout)parentView.findViewById(R.id.rl_head);
        rl_login = (RelativeLayout)parentView.findViewById(R.id.rl_login);
        v_set = parentView.findViewById(R.id.iv_my_set);

        // This icon and the set row both open the same options screen, and neither is filtered or
        // gated by auto_login.
        this.v_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlowerApp.startActivity(getActivity(), OptionsActivity.class, null);
            }
        });

        login = (Button)parentView.findViewById(R.id.bt_login);
        register = (Button)parentView.findViewById(R.id.bt_reg);
        swipeRefreshLayout = (SwipeRefreshLayout)parentView.findViewById(R.id.swipe);

        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        //设置加载监听
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Pull-to-refresh re-queries the current user and stops the spinner on both
                // success and failure, so the indicator never stays stuck; it does not itself
                // re-read the name or avatar views.
                swipeRefreshLayout.setRefreshing(true);
                FlowerApp.getInstance().getPeople().query(new People.QueryUser_CallBack() {
                    @Override
                    public void onSuccess() {
                        //完成刷新后取消刷新
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onFail() {
                        //完成刷新后取消刷新
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        });
        // Must follow the lookups of rl_head and rl_login above, because it toggles their
        // visibility.
        change_view_status();

        custom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the popup pinned to the bottom of the fragment's root view with zero
                // offset, after starting the slide-in animation on its content.
                ll_popup.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        R.anim.activity_translate_in));
                pop.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
            }
        });

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlowerApp.startActivity(getActivity(), LoginActivity.class, null);
            }
        });

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlowerApp.startActivity(getActivity(), RegisterActivity.class, null);
            }
        });

        topics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The same guard pattern repeats in the handlers that follow: the tap is dropped
                // when ClickFilter.filter() returns true, and the target opens only if
                // auto_login() returns false.
                if (ClickFilter.filter())
                    return;

                if (!FlowerApp.getInstance().auto_login()) {
                    FlowerApp.startActivity(getActivity(), OwnerTopicActivity.class, null);
                }

            }
        });

        address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (ClickFilter.filter())
                    return;

                if (!FlowerApp.getInstance().auto_login()) {
                    FlowerApp.startActivity(getActivity(), AddressListActivity.class, null);
                }
            }
        });

        rl_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ClickFilter.filter())
                    return;

                if (!FlowerApp.getInstance().auto_login()) {
                    FlowerApp.startActivity(getActivity(), AccountActivity.class, null);
                }
            }
        });

        mergeorder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ClickFilter.filter())
                    return;

                if (!FlowerApp.getInstance().auto_login()) {
                    FlowerApp.startActivity(getActivity(), MergeOrderListActivity.class, null);
                }
            }
        });

        group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (ClickFilter.filter())
                    return;

                // Unlike the neighbouring rows, this one is not gated by auto_login, so it opens
                // even when no one is logged in.
                FlowerApp.startActivity(getActivity(), MyCodeActivity.class, null);
            }
        });

        orders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ClickFilter.filter())
                    return;

                if (!FlowerApp.getInstance().auto_login()) {
                    FlowerApp.startActivity(getActivity(), OrderListActivity.class, null);
                }
            }
        });
        set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlowerApp.startActivity(getActivity(), OptionsActivity.class, null);
            }
        });

        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (ClickFilter.filter())
                    return;

                if (!FlowerApp.getInstance().auto_login()) {
                    FlowerApp.startActivity(getActivity(), ProfileActivity.class, null);
                }
            }
        });


        rl_head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ClickFilter.filter())
                    return;

                if (!FlowerApp.getInstance().auto_login()) {
                    FlowerApp.startActivity(getActivity(), ProfileActivity.class, null);
                }
            }
        });

        // One listener serves all order entry points, telling them apart by view id and passing an
        // "order_status" extra.
        orderListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Mapping of views to status codes: the all-order row and button send 5, and
                // wait-pay, wait-ship, wait-receive and wait-evaluate send 1, 2, 3 and 4. Any
                // other id does nothing.
                switch (view.getId()) {
                    case R.id.rl_all_order:
                    case R.id.tb_all_order:
                    {
                        Bundle extras = new Bundle();
                        extras.putInt("order_status", 5);
                        FlowerApp.startActivity(getActivity(), OrderStatusListActivity.class, extras);
                    }
                    break;
                    case R.id.tb_wait_pay:
                    {
                        Bundle extras = new Bundle();
                        extras.putInt("order_status", 1);
                        FlowerApp.startActivity(getActivity(), OrderStatusListActivity.class, extras);

                    }
                    break;
                    case R.id.tb_wait_ship:
                    {
                        Bundle extras = new Bundle();
                        extras.putInt("order_status", 2);
                        FlowerApp.startActivity(getActivity(), OrderStatusListActivity.class, extras);
                    }
                    break;
                    case R.id.tb_wait_receive:
                    {
                        Bundle extras = new Bundle();
                        extras.putInt("order_status", 3);
                        FlowerApp.startActivity(getActivity(), OrderStatusListActivity.class, extras);
                    }
                    break;
                    case R.id.tb_wait_evaluate:
                    {
                        Bundle extras = new Bundle();
                        extras.putInt("order_status", 4);
                        FlowerApp.startActivity(getActivity(), OrderStatusListActivity.class, extras);
                    }
                    break;
                }
            }
        };

        trb_evaluate.setOnClickListener(orderListener);
        trb_ship.setOnClickListener(orderListener);
        trb_paying.setOnClickListener(orderListener);
        trb_receive.setOnClickListener(orderListener);
        trb_all_order.setOnClickListener(orderListener);
        rl_all_order.setOnClickListener(orderListener);

        // Fills the header from the cached People data and then fetches the badge counts
        // asynchronously, so the badges appear after the network answers.
        refresh_user();
        request_order_data();

        // Second shared listener, for the grid buttons. Inside a switch, a filtered tap uses break
        // rather than return to skip the launch.
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                switch (view.getId()) {
                    case R.id.tb_my_address:
                        if (ClickFilter.filter())
                            break;

                        if (!FlowerApp.getInstance().auto_login()) {
                            FlowerApp.startActivity(getActivity(), AddressListActivity.class, null);
                        }
                        break;
                    case R.id.tb_my_chat:
                        if (ClickFilter.filter())
                            break;

                        FlowerApp.startActivity(getActivity(), MyCodeActivity.class, null);
                        break;
                    case R.id.tb_my_coupon:
                        if (ClickFilter.filter())
                            break;

                        if (!FlowerApp.getInstance().auto_login()) {
                            FlowerApp.startActivity(getActivity(), CouponActivity.class, null);
                        }
                        break;
                    case R.id.tb_my_topic:
                        if (ClickFilter.filter())
                            break;

                        if (!FlowerApp.getInstance().auto_login()) {
                            FlowerApp.startActivity(getActivity(), OwnerTopicActivity.class, null);
                        }
                        break;
                    // Same action as the custom row: it slides in and shows the service popup,
                    // with no click filter or login check.
                    case R.id.tb_service_center:
                        ll_popup.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.activity_translate_in));
                        pop.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
                        break;
                    case R.id.tb_help_center: 
                    {
                        if (ClickFilter.filter())
                            break;

                        // Opens the help page in the web activity through the "url" extra; no
                        // login is required.
                        Bundle extras = new Bundle();
                        String url = "http://www.flowershop.example/help/center";
                        extras.putString("url", url);
                        FlowerApp.startActivity(getActivity(), Html5Activity.class, extras);
                        break;
                    }
                    // Opens the exchange dialog only when auto_login() returns false; the dialog
                    // reads the score that is kept in this button's tag.
                    case R.id.tb_my_score:
                        if (ClickFilter.filter())
                            break;

                        if (!FlowerApp.getInstance().auto_login()) {
                            exchange_coupon_dialog();
                        }
                        break;

                }
            }
        };


        parentView.findViewById(R.id.tb_my_address).setOnClickListener(l);
        parentView.findViewById(R.id.tb_my_chat).setOnClickListener(l);
        tb_my_coupon =(TipRadioButton) parentView.findViewById(R.id.tb_my_coupon);
        // The exchange code casts these tags back to int, so they must hold Integer values; the 0
        // set here keeps the casts valid until request_account replaces them.
        tb_my_coupon.setTag(0);
        tb_my_coupon.setOnClickListener(l);
        parentView.findViewById(R.id.tb_my_topic).setOnClickListener(l);
        parentView.findViewById(R.id.tb_service_center).setOnClickListener(l);
        parentView.findViewById(R.id.tb_help_center).setOnClickListener(l);
        tb_my_score = (TipRadioButton)parentView.findViewById(R.id.tb_my_score);
        tb_my_score.setOnClickListener(l);
        tb_my_score.setTag(0);


        // Reads the screen width in pixels so that the grid rows can be sized relative to it.
        WindowManager wm = this.getActivity().getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        {
            View ll = parentView.findViewById(R.id.ll_score_coupon_address);
            ViewGroup.LayoutParams params =  ll.getLayoutParams();
            // Each of the three grid rows is a third of the screen width tall, for example 1080 /
            // 3 = 360 px. Integer division drops any remainder.
            int meansureHeight = width / 3;
            params.height = meansureHeight;
            ll.setLayoutParams(params);

        }


        {
            View ll = parentView.findViewById(R.id.ll_chat_topic_service);
            ViewGroup.LayoutParams params =  ll.getLayoutParams();
            int meansureHeight = width / 3;
            params.height = meansureHeight;
            ll.setLayoutParams(params);
        }

        {
            View ll = parentView.findViewById(R.id.ll_help_);
            ViewGroup.LayoutParams params =  ll.getLayoutParams();
            int meansureHeight = width / 3;
            params.height = meansureHeight;
            ll.setLayoutParams(params);
        }


        {
            View ll = parentView.findViewById(R.id.ll_order_list);
            ViewGroup.LayoutParams params =  ll.getLayoutParams();
            // The order row is a quarter of the width, for example 1080 / 4 = 270 px.
            int height = width / 4;
            params.height = height;
            ll.setLayoutParams(params);

        }


        // Runs last, after both tags have been set to 0, so a fast response overwrites a valid tag
        // and never races an unset one.
        request_account();
    }

    View.OnClickListener orderListener;

    CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
    /**
     * Shows a dialog with five radio choices. Pressing exchange maps the checked choice to a score
     * cost, checks that cost against the score cached in tb_my_score's tag and, if the check
     * passes, calls exchange_coupon with the same dialog so that it can be dismissed there.
     */
    void exchange_coupon_dialog() {
        final AlertDialog dlg = new AlertDialog.Builder(getActivity()).create();
        dlg.show();
        dlg.setContentView(R.layout.exchange_coupon_dialog);
        onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        };
        final RadioGroup radioGroup;

        // The views are looked up through the dialog window, so they come from the
        // exchange_coupon_dialog layout that was just set.
        radioGroup = (RadioGroup)dlg.getWindow().findViewById(R.id.rg_exchange);
        RadioButton rb5 = (RadioButton)dlg.getWindow().findViewById(R.id.rb_coupon5);
        rb5.setOnCheckedChangeListener(onCheckedChangeListener);

        RadioButton rb20 = (RadioButton)dlg.getWindow().findViewById(R.id.rb_coupon20);
        rb20.setOnCheckedChangeListener(onCheckedChangeListener);
        RadioButton rb50 = (RadioButton)dlg.getWindow().findViewById(R.id.rb_coupon50);
        rb50.setOnCheckedChangeListener(onCheckedChangeListener);
        RadioButton rb100 = (RadioButton)dlg.getWindow().findViewById(R.id.rb_coupon100);
        rb100.setOnCheckedChangeListener(onCheckedChangeListener);

        RadioButton rb200 = (RadioButton)dlg.getWindow().findViewById(R.id.rb_coupon200);
        rb200.setOnCheckedChangeListener(onCheckedChangeListener);

        Button exchange = (Button)dlg.getWindow().findViewById(R.id.bt_exchange);
        exchange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each choice costs 100 times the number in its id: coupon5 costs 500, coupon20
                // 2000, coupon50 5000, coupon100 10000 and coupon200 20000.
                int score = 0;
                switch (radioGroup.getCheckedRadioButtonId()) {
                    case R.id.rb_coupon5:
                        score = 500;
                        break;

                    case R.id.rb_coupon20:
                        score = 2000;
                        break;

                    case R.id.rb_coupon50:
                        score = 5000;
                        break;

                    case R.id.rb_coupon100:
                        score = 10000;
                        break;

                    case R.id.rb_coupon200:
                        score = 20000;
                        break;


                }

                // With nothing checked, getCheckedRadioButtonId returns -1, no case matches and
                // the score stays 0, so a toast is shown and the dialog stays open.
                if (score == 0) {
                    Toast.makeText(getActivity(), "未选择", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Example: with a tag of 1200, coupon5 (500) passes, while coupon20 (2000) is
                // rejected with a toast before any request is sent.
                if (score > (int) tb_my_score.getTag()) {
                    Toast.makeText(getActivity(), "积分不足", Toast.LENGTH_SHORT).show();
                    return;
                }

                exchange_coupon(score, dlg);
            }
        });
    }

    /**
     * Sends the exchange request for the given score cost. On success it updates both cached
     * counts locally instead of refetching the account: the score goes down by the cost and the
     * coupons go up by one.
     */
    void exchange_coupon(final int score, final AlertDialog dlg) {
        Retrofit retrofit = FlowerRestClient.create_retrofit();
        PeopleApi client = retrofit.create(PeopleApi.class);
        Call<Base> call = client.exchange_coupon(FlowerApp.getInstance().getPeople().get_token(), score);
        call.enqueue(new Callback<Base>() {
            @Override
            public void onResponse(Call<Base> call, Response<Base> response) {
                Base base = response.body();
                // A missing body shows an error toast and returns before dismissing, so the user
                // can retry.
                if (base == null) {
                    Toast.makeText(getActivity(), "数据错误", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The server's description is shown whether or not the exchange succeeded.
                Toast.makeText(getActivity(), base.getDesc(), Toast.LENGTH_SHORT).show();
                if (base.isOk()) {
                    // Example: a tag of 1200 minus a cost of 500 leaves 700. The clamp keeps the
                    // count from showing a negative value if the server-side score was lower than
                    // the cached one.
                    int value = (int) tb_my_score.getTag() - score;
                    if (value < 0) {
                        value = 0;
                    }
                    tb_my_score.setText("积分:" + String.valueOf(value));
                    tb_my_score.setTag(value);

                    value = (int) tb_my_coupon.getTag() + 1;
                    tb_my_coupon.setText("优惠券:" + String.valueOf(value));
                    tb_my_coupon.setTag(value);
                }

                // Reached for every non-null body, so a refused exchange also closes the dialog
                // after its message.
                dlg.dismiss();
            }

            @Override
            public void onFailure(Call<Base> call, Throwable t) {
                Toast.makeText(getActivity(), "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fetches the score and coupon count and writes each one both into its button's label and into
     * its tag, since the tag is what the exchange code reads. Failures and non-ok answers are
     * ignored, leaving the previous values in place.
     */
    void request_account() {
        Retrofit retrofit = FlowerRestClient.create_retrofit();
        PeopleApi peopleApi = retrofit.create(PeopleApi.class);
        Call<AccountData> call = peopleApi.get_account(FlowerApp.getInstance().getPeople().get_token());
        call.enqueue(new Callback<AccountData>() {
            @Override
            public void onResponse(Call<AccountData> call, Response<AccountData> response) {
                AccountData accountData = response.body();
                if (accountData!= null && accountData.isOk()) {
                    tb_my_score.setText("积分:" + String.valueOf(accountData.score));
                    tb_my_score.setTag(accountData.score);

                    tb_my_coupon.setText("优惠券:" + String.valueOf(accountData.coupon_count));
                    tb_my_coupon.setTag(accountData.coupon_count);
                }
            }

            @Override
            public void onFailure(Call<AccountData> call, Throwable t) {

            }
        });

    }

    /**
     * Fetches the four pending-order counts for the badges; the all-order button gets no count.
     * Failures are ignored silently.
     */
    void request_order_data() {
        Retrofit retrofit = FlowerRestClient.create_retrofit();
        OrderApi orderApi = retrofit.create(OrderApi.class);
        Call<TipOrder> call = orderApi.get_order_tip(FlowerApp.getInstance().getPeople().get_token());
        call.enqueue(new Callback<TipOrder>() {
            @Override
            public void onResponse(Call<TipOrder> call, Response<TipOrder> response) {
                TipOrder order = response.body();
                if(order != null && order.isOk()) {
                    trb_evaluate.setmMessageNumber(order.evaluate_count);
                    trb_paying.setmMessageNumber(order.pay_count);
                    trb_receive.setmMessageNumber(order.receive_count);
                    trb_ship.setmMessageNumber(order.ship_count);
                    // Padding is only adjusted for counts above zero. A zero count still reaches
                    // setmMessageNumber above, but autoPadding is not called.
                    if (order.evaluate_count > 0) {
                        trb_evaluate.autoPadding();
                    }

                    if (order.pay_count > 0) {
                        trb_paying.autoPadding();
                    }

                    if (order.receive_count > 0) {
                        trb_receive.autoPadding();
                    }

                    if (order.ship_count > 0) {
                        trb_ship.autoPadding();
                    }
                }
            }

            @Override
            public void onFailure(Call<TipOrder> call, Throwable t) {

            }
        });
    }

    /**
     * Assumes initView has assigned rl_head and rl_login. The two views are always set to opposite
     * visibility, so exactly one of them is shown.
     */
    void change_view_status() {
        if (FlowerApp.getInstance().getPeople().isLogin()) {
            rl_head.setVisibility(View.VISIBLE);
            rl_login.setVisibility(View.GONE);
        } else {
            rl_head.setVisibility(View.GONE);
            rl_login.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Can be called before the view exists; each step is skipped while its view is still null. The
     * visibility switch is gated on rl_head alone, and it relies on rl_login having been found in
     * the same initView pass.
     */
    public void login_out() {
        if (rl_head != null) {
            change_view_status();
        }

        // Zeroes the badges of the four status buttons; the score and coupon labels are left
        // unchanged.
        if (trb_paying != null) {
            trb_paying.setmMessageNumber(0);
        }

        if (trb_ship != null) {
            trb_ship.setmMessageNumber(0);
        }

        if (trb_receive != null) {
            trb_receive.setmMessageNumber(0);
        }

        if (trb_evaluate != null) {
            trb_evaluate.setmMessageNumber(0);
        }
    }
    /**
     * Unlike login_out, this has no null checks, so it needs the view to have been created. It
     * reloads the badges and the account counts for the new token.
     */
    public void loginSuccess() {
        change_view_status();
        request_order_data();
        request_account();
    }

    /**
     * Copies the name, avatar and sign from the cached People object into the header; each view is
     * skipped while it is null, so the method is harmless before onCreateView.
     */
    public void refresh_user() {

        People people = FlowerApp.getInstance().getPeople();
        if (name != null) {
            name.setText(people.get_name());
        }
        if (avatar != null) {
            avatar.setImageURI(General.parseUri(people.get_avatar()));
        }

        if (sign != null) {
            sign.setText(people.get_sign());
        }
    }

    /**
     * Request code shared by check_call_permissions and onRequestPermissionsResult; both must use
     * the same value for the callback to match.
     */
    static final int PERMISSION_REQUEST_CALL_CODE = 100;

    /**
     * Asks the server for an online service agent and opens a chat with that agent. The popup is
     * dismissed by the caller right after this request is queued, not when the answer arrives.
     */
    void online_service() {
        Retrofit retrofit = FlowerRestClient.create_retrofit();
        RongApi api = retrofit.create(RongApi.class);
        Call<CustomService> call = api.get_online_servicer(FlowerApp.getInstance().getPeople().get_token());
        call.enqueue(new Callback<CustomService>() {
            @Override
            public void onResponse(Call<CustomService> call, Response<CustomService> response) {
                CustomService service = response.body();
                if (service == null) {
                    return;
                }

                // A servicer id of 0 is treated as "no agent available" and falls through to the
                // server message.
                if (service.isOk() && service.servicer != 0) {

                    // The ids are passed as long extras, so the receiving activity must read them
                    // as longs. Both the agent's details and the current user's name, avatar and
                    // uid are sent.
                    Intent intent = new Intent(getContext(), PeerMessageActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("peer_uid", (long)service.servicer);
                    intent.putExtra("peer_name", service.name);
                    intent.putExtra("peer_avatar", service.avatar);

                    intent.putExtra("my_name", FlowerApp.getInstance().getPeople().get_name());
                    intent.putExtra("my_avatar", FlowerApp.getInstance().getPeople().get_avatar());
                    intent.putExtra("current_uid", (long)FlowerApp.getInstance().getPeople().get_uid());

                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), service.getDesc(), Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(Call<CustomService> call, Throwable t) {
                Toast.makeText(getActivity(), "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns false on the first denied entry and true otherwise; an empty array yields true,
     * since no entry is denied.
     */
    private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }



    /**
     * Uses the same service endpoint as online_service but only needs the phone field. An empty or
     * null phone counts as unavailable and shows the server message.
     */
    void call() {
        Retrofit retrofit = FlowerRestClient.create_retrofit();
        RongApi api = retrofit.create(RongApi.class);
        Call<CustomService> call = api.get_online_servicer(FlowerApp.getInstance().getPeople().get_token());
        call.enqueue(new Callback<CustomService>() {
            @Override
            public void onResponse(Call<CustomService> call, Response<CustomService> response) {
                CustomService service = response.body();
                if (service == null) {
                    return;
                }

                if (service.isOk() && !TextUtils.isEmpty(service.phone)) {
                    call_phone(service.phone);
                } else {
                    Toast.makeText(getActivity(), service.getDesc(), Toast.LENGTH_SHORT).show();
                }
            }




            @Override
            public void onFailure(Call<CustomService> call, Throwable t) {
                Toast.makeText(getActivity(), "网络错误", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * ACTION_CALL dials immediately, so it needs the CALL_PHONE permission that
     * check_call_permissions requests. The popup is closed afterwards if it was built.
     */
    void call_phone(String phone) {
        Intent intent = new Intent(Intent.ACTION_CALL);
        Uri data = Uri.parse("tel:" + phone);
        intent.setData(data);
        startActivity(intent);

        if (pop != null && ll_popup != null) {
            pop.dismiss();
            this.ll_popup.clearAnimation();
        }
    }


    /**
     * Starts the call only for this fragment's request code and only when no permission in the
     * result was denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CALL_CODE && hasAllPermissionsGranted(grantResults)) {
            call();
        }
    }

    /**
     * When PermissionsChecker.judgePermissions returns true, the permission is requested and false
     * is returned, so the caller waits for the permission result instead of dialing now. Otherwise
     * it returns true and the caller proceeds at once.
     */
    boolean check_call_permissions() {
        String[] permissions = new String[]{Manifest.permission.CALL_PHONE};

        if (PermissionsChecker.judgePermissions(getActivity(), permissions)) {
            ActivityCompat.requestPermissions(getActivity(), permissions, PERMISSION_REQUEST_CALL_CODE);
            return false;
        }

        return true;
    }


    /**
     * Builds the service popup once per view creation and wires its four targets. The background
     * area and the cancel button only close it, the phone row dials after the permission check,
     * and the online row starts the chat request and closes it.
     */
    void init_custom_service_select() {
        pop = new PopupWindow(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.custom_service_popupwindows, null);
        ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
        // Full width with height wrapped to the content, so the sheet spans the bottom edge.
        pop.setWidth(RelativeLayout.LayoutParams.FILL_PARENT);
        pop.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable with a background drawable, so a touch outside the popup
        // or the back key can close it.
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setFocusable(true);
        pop.setOutsideTouchable(true);
        pop.setContentView(view);

        RelativeLayout parent = (RelativeLayout) view.findViewById(R.id.parent);
        View phone = view.findViewById(R.id.item_popupwindows_phone);
        View online = view.findViewById(R.id.item_popupwindows_online);
        Button cancel = (Button) view.findViewById(R.id.item_popupwindows_cancel);
        parent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pop.dismiss();
                ll_popup.clearAnimation();

            }
        });
        phone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (check_call_permissions()) {
                    call();
                }
            }
        });
        // The transition is set before the asynchronous request, and the popup is dismissed
        // immediately, without waiting for online_service's answer.
        online.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().overridePendingTransition(R.anim.activity_translate_in, R.anim.activity_translate_out);
                online_service();
                pop.dismiss();
                ll_popup.clearAnimation();

            }
        });


        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pop.dismiss();
                ll_popup.clearAnimation();
            }
        });
    }

}
