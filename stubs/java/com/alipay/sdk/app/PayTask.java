// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk:alipaysdk-android): no payment is made; it answers
// "user cancelled" (6001). Only tests may set paid, and then it answers 9000 for the order string's trade.
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public static boolean paid = false;

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("resultStatus", "6001");
        map.put("result", "");
        map.put("memo", "用户中途取消");
        if (!paid)
            return map;
        try {
            JSONObject biz = new JSONObject(Uri.parse("?" + orderInfo).getQueryParameter("biz_content"));
            JSONObject resp = new JSONObject();
            resp.put("code", "10000");
            resp.put("msg", "Success");
            resp.put("out_trade_no", biz.getString("out_trade_no"));
            resp.put("total_amount", biz.getString("total_amount"));
            map.put("result", new JSONObject().put("alipay_trade_app_pay_response", resp).toString());
            map.put("resultStatus", "9000");
            map.put("memo", "");
        } catch (Exception e) {
        }
        return map;
    }
}
