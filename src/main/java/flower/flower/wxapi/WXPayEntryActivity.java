/*
 * Receives the result of a WeChat Pay request and shows a payment result screen. onCreate and
 * onNewIntent hand the incoming intent to the WeChat API, which calls back onResp. A pay response
 * with code 0 goes to payResult, which parses the order data carried in extData, sets static flags
 * on other screens, fills the score and message views and reports the result to the server. Other
 * codes finish the screen, and some also go through pay_fail to open the order detail. The orderid
 * and come fields filled by parsing decide what the look-order button does.
 */
package flower.flower.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.FlowerApp;

import bean.Base;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import flower.flower.OrderDetailActivity;
import flower.flower.OrderStatusListActivity;
import flower.flower.R;

import fragment.FragmentMe;

import http.FlowerRestClient;

import httpapi.PayApi;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	/**
	 * Order id and source code parsed from extData; both stay 0 until a response has been parsed.
	 */
	private int orderid=0;
	private int come=0;
	private static final String TAG = "MicroMsg.flower.WXPayEntryActivity";
	private IWXAPI api;
	private View back;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_result);
		back=findViewById(R.id.iv_back);

		findViewById(R.id.bt_look_order).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A come value of 2 only finishes the screen; any other value, including the
				// default 0, first opens the order detail for the parsed order id.
				if (come!=2) {
					final Bundle bundle = new Bundle();
					bundle.putInt("orderid", orderid);
					FlowerApp.startActivity(WXPayEntryActivity.this, OrderDetailActivity.class, bundle);
				}
				back();
			}
		});
		findViewById(R.id.bt_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});

		// handleIntent reads the WeChat result from the launching intent and reports it to this
		// activity through onResp.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(), this);

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				back();
			}
		});
	}

	void back() {
		FlowerApp.finishActivity(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back finishes through FlowerApp, and the default key handling still runs afterwards.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				back();
				break;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent current when WeChat delivers a new result to the already
		// running instance.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {}

	void refresh_ui(String score,String couponMsg)
	{
		TextView tv_score=(TextView)findViewById(R.id.tv_score);
		TextView tv_success_desc=(TextView)findViewById(R.id.tv_success_desc);
		
		// Any non-empty coupon message replaces the success description with a fixed text; the
		// message itself is not displayed.
		if (couponMsg!=null&&!couponMsg.isEmpty()) {
			tv_success_desc.setText("感谢您使用绿叶坊");;
		}
		// A null or "0" score hides the whole score row; otherwise a score of "30" is shown as "+
		// 30".
		if (score!=null&&!score.equals("0")) {			
			tv_score.setText("+ "+score);
		} else {
			findViewById(R.id.rl_score).setVisibility(View.GONE);
		}
	}

	// extData format: orderid--score--couponMsg--come
	void payResult(String responseString)
	{
		// Example: extData "125--30--msg--2" gives orderid 125, score "30", couponMsg "msg" and
		// come 2; with fewer than two parts nothing happens, and a non-numeric id or come throws
		// NumberFormatException.
		String[] parts=responseString.split("--");
		if (parts.length>=2) {
			String oid=parts[0];
			orderid=Integer.parseInt(oid);

			String score=parts[1];
			String couponMsg=parts.length>=3?parts[2]:"";

			if (parts.length>=4) {
				come=Integer.parseInt(parts[3]);
			}

			// Static fields on other classes carry the paid order id and the success flags over to
			// those screens.
			OrderStatusListActivity.orderid=orderid;
			OrderDetailActivity.pay_success = true;
			FragmentMe.change_state = true;

			refresh_ui(score,couponMsg);

			// Reports the paid order id to the server; neither the reply nor a failure changes
			// this screen.
			Call<Base> c = FlowerRestClient.create_retrofit().create(PayApi.class).weixin_pay_order_result(oid);
			c.enqueue(new Callback<Base>() {
				@Override
				public void onResponse(Call<Base> call, Response<Base> response) {
					Base b = response.body();
					if (b != null) {
						b.isOk();
					}
				}
				@Override
				public void onFailure(Call<Base> call, Throwable t) {
				}
			});
		}
	}

	void pay_fail(String responseString)
	{
		String[] parts=responseString.split("--");
				
		if (parts.length>=2) {
			orderid=Integer.parseInt(parts[0]);
			
			String failMsg=parts[1];
			
			if(parts.length>=4)
			{
				come=Integer.parseInt(parts[3]);
			}
			
			// Payments with come 2 or 3 stop here and open no order detail.
			if(come==2||come==3)
			{
				return;
			}
			
	    	final Bundle bundle = new Bundle();			 
			bundle.putInt("orderid", orderid);
			
			// back() has already run in onResp, so the detail screen is started from the current
			// top activity rather than from this one.
			FlowerApp.startActivity(FlowerApp.getTopAcivity(), OrderDetailActivity.class, bundle);
		}	
	}

	@Override
	public void onResp(BaseResp resp) {
		// Only pay responses are handled. errCode 0 is success; codes -1 to -3 finish and go
		// through pay_fail; -5 also shows a toast; -4 and -6 only finish.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			PayResp r = (PayResp)resp;	
			switch(r.errCode)
			{
			case 0:
				payResult(r.extData);
				break;
			case -1:
				back();
			    pay_fail(r.extData);
				break;
			case -2:
				back();
			    pay_fail(r.extData);
				break;	
			case -3:
				back();
				pay_fail(r.extData);
				break;
			case -4:
				back();
				 break;
			case -5:
				back();
			    Toast.makeText(getBaseContext(),"不支持",Toast.LENGTH_SHORT).show();
				break;
			case -6:
				back();
				break;
							    
			}
		}
	}
}
