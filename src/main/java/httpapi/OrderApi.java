/*
 * Declares the Retrofit calls for orders and merge orders. They cover order lists by state, order
 * detail and tip, and shipping and express quotes. They also place, cancel, receive and evaluate
 * orders, and create, query and edit merge orders and the orders inside them. List calls pass
 * start and count as query parameters next to the token. Writes are form-encoded POSTs with the
 * token in the query string. Most paths have no leading slash, so they resolve under the base
 * URL's path. query_express starts with a slash and resolves against the host alone, which matters
 * if the base URL has a path.
 */
package httpapi;

import bean.Base;
import bean.EvaluateInfoList;
import bean.ExpressList;
import bean.MergeOrder;
import bean.MergeOrderBrief;
import bean.MergeOrderBriefList;
import bean.MergeOrderList;
import bean.OrderDetail;
import bean.OrderList;
import bean.OrdersInMergeOrder;
import bean.PayData;
import bean.ShipMent;
import bean.TipOrder;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * buy sends fifteen form fields plus the token, and eight of those fields are ints. Several ints
 * sit next to each other (flower_price and ship_price, then service_charge through express_type),
 * so call sites must follow the declared order exactly. The amounts go out as the ints passed in,
 * with no conversion here. get_ship_ment_price and query_express send no token. query_mergerorder
 * and query_mergerorder_orders take the same token and moid but hit different paths.
 * create_merge_order sends create and show_phone as int fields next to the address strings.
 */
public interface OrderApi {
    //  获取订单列表
    @GET("v1/order/list.json")
    Call<OrderList> get_order_list(@Query("token") String token, @Query("start") int start, @Query("count") int count);

    //  获取快递价格
    @FormUrlEncoded
    @POST("v1/order/shipment/query.json")
    Call<ShipMent> get_ship_ment_price(@Field("fromcity") String fromcity,
                                       @Field("tocity") String tocity,
                                       @Field("weight") int weight,
                                       @Field("flower_count") int flower_count,
                                       @Field("express_type") int express_type);

    //  获取待评定订单列表
    @GET("v1/order/evaluate/list.json")
    Call<OrderList> get_order_evaluate_list(@Query("token") String token, @Query("start") int start, @Query("count") int count);

    //  获取已评定订单列表
    @GET("v1/order/evaluate/info/list.json")
    Call<EvaluateInfoList> get_evaluate_info_list(@Query("token") String token, @Query("start") int start, @Query("count") int count);

    //  获取已完成订单列表
    @GET("v1/order/done/list.json")
    Call<OrderList> get_order_done_list(@Query("token") String token, @Query("start") int start, @Query("count") int count);

    //  获取订单提示
    @GET("v1/order/tip.json")
    Call<TipOrder> get_order_tip(@Query("token") String token);

    //  获取待付款订单列表
    @GET("v1/order/paying/list.json")
    Call<OrderList> get_order_paying_list(@Query("token") String token, @Query("start") int start, @Query("count") int count);

    //  获取待发货订单列表
    @GET("v1/order/ship/list.json")
    Call<OrderList> get_order_ship_list(@Query("token") String token, @Query("start") int start, @Query("count") int count);

    //  获取待收货订单列表
    @GET("v1/order/receive/list.json")
    Call<OrderList> get_order_receive_list(@Query("token") String token, @Query("start") int start, @Query("count") int count);

    //  获取订单详情
    @GET("v1/order/query.json")
    Call<OrderDetail> query(@Query("token") String token, @Query("orderid") int orderid);

    //  创建订单
    @FormUrlEncoded
    @POST("v1/order/buy.json")
    Call<PayData> buy(@Query("token") String token,
                      @Field("name") String name,
                      @Field("phone") String phone,
                      @Field("address") String address,
                      @Field("city") String city,
                      @Field("moid") int moid,
                      @Field("cart") String cart,
                      @Field("flower_price") int flower_price,
                      @Field("ship_price") int ship_price,
                      @Field("sign") String sign,
                      @Field("pay") String pay,
                      @Field("service_charge") int service_charge,
                      @Field("coupon_id") int coupon_id,
                      @Field("coupon_money") int coupon_money,
                      @Field("flower_count") int flower_count,
                      @Field("express_type") int express_type);

    //  取消订单
    @FormUrlEncoded
    @POST("v1/order/cancel.json")
    Call<Base> cancel(@Query("token") String token,
                      @Field("orderid") int orderid);

    //  查询合并订单中的订单
    @GET("v1/mergeorder/query/orders.json")
    Call<OrdersInMergeOrder> query_mergerorder_orders(@Query("token") String token, @Query("moid") int moid);


    //  查询快递报价
    @FormUrlEncoded
    @POST("/v1/order/express/query.json")
    Call<ExpressList> query_express(@Field("tocity") String tocity);

    //  查询合并订单信息
    @GET("v1/mergeorder/query.json")
    Call<MergeOrder> query_mergerorder(@Query("token") String token, @Query("moid") int moid);

    //   创建合并订单
    @FormUrlEncoded
    @POST("v1/mergeorder/create.json")
    Call<MergeOrderBrief> create_merge_order(
            @Query("token") String token,
            @Field("name") String name,
            @Field("city") String city,
            @Field("area") String area,
            @Field("address") String address,
            @Field("phone") String phone,
            @Field("sign") String sign,
            @Field("create") int create,
            @Field("show_phone") int show_phone);


    //  删除合并订单中订单
    @FormUrlEncoded
    @POST("v1/mergeorder/remove.json")
    Call<Base> remove_order_from_mergeorder(@Query("token") String token,
                                            @Field("moid") int moid,
                                            @Field("orderid") int orderid);

    //   添加订单至合并订单
    @FormUrlEncoded
    @POST("v1/mergeorder/add.json")
    Call<Base> add_order_to_mergeorder(@Query("token") String token,
                                       @Field("moid") int moid,
                                       @Field("orderid") int orderid);

    //   修改合并订单地址
    @FormUrlEncoded
    @POST("v1/mergeorder/change/address.json")
    Call<Base> change_mergeorder_address(@Query("token") String token,
                                         @Field("moid") int moid,
                                         @Field("name") String name,
                                         @Field("phone") String phone,
                                         @Field("address") String address);

    //   获取我创建的合并订单
    @GET("v1/mergeorder/create/list.json")
    Call<MergeOrderList> get_my_mergeorder_list(@Query("token") String token, @Query("start") int start, @Query("count") int count);

    //   获取合并订单
    @GET("v1/mergeorder/list.json")
    Call<MergeOrderBriefList> get_mergeorder_list(@Query("token") String token, @Query("start") int start, @Query("count") int count);

    //  订单收货
    @FormUrlEncoded
    @POST("v1/order/receive.json")
    Call<Base> receive(@Query("token") String token,
                       @Field("orderid") int orderid);

    //  订单评定
    @FormUrlEncoded
    @POST("v1/order/evaluate.json")
    Call<Base> evaluate(@Query("token") String token,
                        @Field("orderid") int orderid,
                        @Field("content") String content,
                        @Field("pic") String pic);
}
