/*
 * Declares the form-encoded Retrofit POSTs that fetch payment data for an order and report payment
 * results back to the server.
 */
package httpapi;

import bean.Base;
import bean.PayData;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface PayApi {
    // 根据支付方式获取支付信息
    @FormUrlEncoded
    @POST("/v1/order/pay.json")
    Call<PayData> prepay_order(@Query("token") String token,
                               @Field("orderid") int orderid,
                               @Field("pay") String paytype);

    /**
     * Takes the same arguments and returns PayData like prepay_order, but posts to the
     * extra-payment path.
     */
    @FormUrlEncoded
    @POST("/v1/order/pay/extra.json")
    Call<PayData> pay_extra_order(@Query("token") String token,
                                  @Field("orderid") int orderid,
                                  @Field("pay") String paytype);

    /**
     * Posts the token plus the result and app_pay_response strings exactly as the caller passes
     * them.
     */
    @FormUrlEncoded
    @POST("/v1/order/ali/pay/result.json")
    Call<Base> ali_pay_order_result(@Query("token") String token, @Field("result") String result, @Field("app_pay_response") String app_pay_response);

    /**
     * Unlike the other calls here, this one sends no token and passes orderid as a String field.
     */
    @FormUrlEncoded
    @POST("/v1/order/weixin/pay/result.json")
    Call<Base> weixin_pay_order_result(@Field("orderid") String orderid);
}
