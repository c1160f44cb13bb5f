/*
 * Registers the app with the WeChat open SDK whenever this receiver gets a broadcast, creating a
 * fresh IWXAPI from the receiving context each time and ignoring the intent's contents.
 */
package flower.flower;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXAppRegister extends BroadcastReceiver {
    public WXAppRegister() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        final IWXAPI msgApi = WXAPIFactory.createWXAPI(context, null);

        // 将该app注册到微信
        msgApi.registerApp("WECHAT_APP_ID");
    }
}
