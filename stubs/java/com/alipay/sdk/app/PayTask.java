// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk:alipaysdk-android), a billing service: no
// payment is made and it answers "user cancelled" (6001). Only tests may set another answer.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public interface Answer {
        Map<String, String> payV2(String orderInfo);
    }

    public static Answer answer = null;

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        if (answer != null)
            return answer.payV2(orderInfo);
        Map<String, String> map = new HashMap<String, String>();
        map.put("resultStatus", "6001");
        map.put("result", "");
        map.put("memo", "用户中途取消");
        return map;
    }
}
