/*
 * Builds a WeChat PayReq from the server's prepay fields and sends it through an IWXAPI that is
 * registered under the same appid.
 */
package pay;

import android.app.Activity;

import bean.PayWeixin;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Sends a WeChat PayReq. extData is "orderid--score--extra_orderid--come", which
 * wxapi.WXPayEntryActivity parses when WeChat answers.
 */
public class WeiXinPay {
    public void pay(Activity activity, PayWeixin w, int come) {
        IWXAPI api = WXAPIFactory.createWXAPI(activity, w.appid);
        // The app is registered under appid before sendReq, and the request carries the same
        // appid.
        api.registerApp(w.appid);

        PayReq req = new PayReq();
        req.appId = w.appid;
        req.partnerId = w.partnerid;
        req.prepayId = w.prepayid;
        req.nonceStr = w.noncestr;
        req.timeStamp = w.timestamp;
        req.packageValue = w.packageValue;
        req.sign = w.sign;
        // For example, orderid 12, score 5, an empty extra_orderid and come 1 give "12--5----1".
        // An empty field still keeps its separators, so the field positions do not shift.
        req.extData = w.orderid + "--" + w.score + "--" + w.extra_orderid + "--" + come;
        api.sendReq(req);
    }
}
