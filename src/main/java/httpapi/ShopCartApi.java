/*
 * Declares the Retrofit calls for the shopping cart: adding a flower by fid and quantity, removing
 * a line or changing its count by cartid, and reading the cart or its item count. Every call sends
 * the session token as a query parameter.
 */
package httpapi;

import bean.ShopCart;
import bean.TipNum;
import bean.UpdateCartNum;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * add, remove and get_carts all return TipNum, while update_num returns UpdateCartNum.
 */
public interface ShopCartApi {
    //  添加到购物车中
    @FormUrlEncoded
    @POST("/v1/user/shopcart/add.json")
    Call<TipNum> add(@Query("token") String token,
                     @Field("fid") int fid,
                     @Field("num") int num);

    //  从购物车删除
    @FormUrlEncoded
    @POST("/v1/user/shopcart/remove.json")
    Call<TipNum> remove(@Query("token") String token,
                        @Field("cartid") int cartid);

    //  更新购物车中某种花的数量
    @FormUrlEncoded
    @POST("/v1/user/shopcart/update.json")
    Call<UpdateCartNum> update_num(@Query("token") String token,
                              @Field("cartid") int cartid,
                              @Field("num") int num);

    //  查询购物车
    @GET("/v1/user/shopcart/get.json")
    Call<ShopCart> get(@Query("token") String token);

    //  查询购物车数量
    @GET("/v1/user/shopcart/num.json")
    Call<TipNum> get_carts(@Query("token") String token);
}
