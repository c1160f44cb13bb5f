/*
 * Starts an Alipay payment and acts on how it ends. payV2 runs the SDK's blocking PayTask on a new
 * thread, adds the order's fields to the result map and posts it to mHandler. mHandler runs on the
 * main looper and wraps the map in a PayResult. A "9000" status goes to pay_result, which sends
 * the raw result to the server with the user's token and, once the server accepts it, opens
 * AliPayResultActivity.
 */
package pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import app.FlowerApp;

import bean.Base;
import bean.PayAli;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import flower.flower.OrderDetailActivity;

import http.FlowerRestClient;

import httpapi.PayApi;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Runs Alipay's PayTask off the UI thread and posts what=1 with the result map (plus the order's
 * orderid, extra_orderid, score and come) to mHandler. Callers that set no handler get the default
 * one: a "9000" is reported to the server and opens AliPayResultActivity, anything else from
 * checkout (come 1) opens the order.
 */
public class AliPay {
    /**
     * The Message.what that payV2 posts; handleMessage drops any other value.
     */
    private static final int SDK_PAY_FLAG = 1;

    /**
     * The field is public and not final, so a caller can swap in its own handler before calling
     * payV2. Because it is built on the main looper, handleMessage runs on the UI thread even
     * though payV2 posts from a worker thread.
     */
    @SuppressLint("HandlerLeak")
    public Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != SDK_PAY_FLAG)
                return;
            // msg.obj is the HashMap that payV2 filled, so the score and come keys that PayResult
            // parses are present.
            PayResult payResult = new PayResult((Map<String, String>) msg.obj);
            // Statuses other than "9000" open the order detail only when come is 1; any other come
            // value leaves the screen as it is.
            if (TextUtils.equals(payResult.getResultStatus(), "9000")) {
                pay_result(payResult);
            } else if (payResult.getCome() == 1) {
                Bundle bd = new Bundle();
                // PayResult keeps orderid as a String, but OrderDetailActivity takes an int extra,
                // so it is parsed here.
                bd.putInt("orderid", Integer.parseInt(payResult.getOrderid()));
                FlowerApp.startActivity(FlowerApp.getTopAcivity(), OrderDetailActivity.class, bd);
            }
        }
    };

    public void payV2(final PayAli ali, final int come) {
        // The top activity is read on the calling thread, before the worker starts, and PayTask is
        // built on it.
        final Activity activity = FlowerApp.getTopAcivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // payV2 blocks until the user finishes or leaves the Alipay flow, so it has to run
                // off the UI thread. Its map is copied into a new HashMap so the order keys can be
                // added to it.
                Map<String, String> result = new HashMap<String, String>(new PayTask(activity).payV2(ali.req_arg, true));
                // The order fields are stored as strings under PayResult's keys; for example score
                // 20 and come 1 become "20" and "1", and PayResult parses them back to ints.
                result.put(PayResult.ORDERID, ali.orderid);
                result.put(PayResult.EXTRA_ORDERID, ali.extra_orderid);
                result.put(PayResult.SCORE, String.valueOf(ali.score));
                result.put(PayResult.COME, String.valueOf(come));
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Parses the SDK's result JSON and takes its alipay_trade_app_pay_response member as JSON
     * text. It then sends both the full result and that text to the server. If the parse fails, it
     * returns without a request or any message.
     */
    void pay_result(final PayResult payResult) {
        String result = payResult.getResult();
        String response;
        try {
            JsonObject jo = (JsonObject) new JsonParser().parse(result);
            // A missing member makes get return null, and the toString call then throws; the catch
            // below turns that into a silent return.
            response = jo.get("alipay_trade_app_pay_response").toString();
        } catch (Exception e) {
            return;
        }
        FlowerRestClient.create_retrofit().create(PayApi.class)
                .ali_pay_order_result(FlowerApp.getInstance().getPeople().get_token(), result, response)
                .enqueue(new Callback<Base>() {
                    @Override
                    public void onResponse(Call<Base> call, Response<Base> response) {
                        // Retrofit gives a null body for responses that are not 2xx, and this case
                        // is dropped without a message.
                        Base base = response.body();
                        if (base == null)
                            return;
                        Activity activity = FlowerApp.getTopAcivity();
                        if (base.isOk()) {
                            Bundle bd = new Bundle();
                            bd.putString("orderid", payResult.getOrderid());
                            // extra is true for any non-empty extra order id, so "" gives false
                            // and the result screen keeps its default text.
                            bd.putBoolean("extra", !payResult.getExtraorderid().isEmpty());
                            bd.putInt("score", payResult.getScore());
                            bd.putInt("come", payResult.getCome());
                            FlowerApp.startActivity(activity, AliPayResultActivity.class, bd);
                        } else {
                            Toast.makeText(activity, base.getDesc(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<Base> call, Throwable t) {
                        // The string is a fixed network-error message shown on the current top
                        // activity.
                        Toast.makeText(FlowerApp.getTopAcivity(), "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
