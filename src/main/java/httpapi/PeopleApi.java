/*
 * Declares the Retrofit calls for user accounts. They cover registration, password reset, phone
 * login and logout, and token refresh. They also cover profile updates, coupons, referral
 * sign-ups, purchases, same-city users, and the user's own topics, comments, replies and
 * collections. Most calls put the session token in the query string. apply, apply_reset_password,
 * find_password, register and login_phone send none. Relative paths resolve under the base URL's
 * path, and paths that start with a slash resolve against its host.
 */
package httpapi;

import bean.AccountData;
import bean.Base;
import bean.CityPeopleList;
import bean.CouponCount;
import bean.CouponList;
import bean.Login;
import bean.PurchaseList;
import bean.RefreshToken;
import bean.RegUserList;
import bean.TopicCommentList;
import bean.TopicList;
import bean.TopicReplyList;
import bean.User;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Five update methods post to the same v1/user/update.json path and differ only in their form
 * fields. Each sends just the field it changes, or the old and new password pair. The paged list
 * calls are GETs that pass start and count as query parameters. login_phone and loginOut both take
 * account_type and account strings, but in opposite orders. refresh_token sends expires as an int
 * form field.
 */
public interface PeopleApi {
    //  反馈
    @FormUrlEncoded
    @POST("v1/user/suggest.json")
    Call<Base> suggest(@Query("token") String token,
                       @Field("content") String content,
                       @Field("pic") String pic);

    //  兑换优惠券
    @FormUrlEncoded
    @POST("v1/user/exchange/coupon.json")
    Call<Base> exchange_coupon(@Query("token") String token,
                               @Field("score") int score);

    //  获取优惠券列表
    @GET("v1/user/coupon/list.json")
    Call<CouponList> get_coupon_list(@Query("token") String token,
                                     @Query("start") int start,
                                     @Query("count") int count);

    //  获取优惠券数量
    @GET("v1/user/coupon/count.json")
    Call<CouponCount> get_coupon_count(@Query("token") String token);

    //  推荐码注册用户
    @GET("/v1/user/referralcode/list.json")
    Call<RegUserList> get_referralreguser_list(@Query("token") String token, @Query("start") int start, @Query("count") int count);

    //  获取账户信息
    @GET("v1/user/account.json")
    Call<AccountData> get_account(@Query("token") String token);

    //  获取购买列表
    @GET("/v1/user/purchase/list.json")
    Call<PurchaseList> get_purchase_list(@Query("token") String token);

    //  获取同城用户列表
    @GET("v1/user/city/list.json")
    Call<CityPeopleList> get_people_by_city(@Query("token") String token, @Query("city") String city, @Query("start") int start, @Query("count") int count);

    //  更新用户的头像
    @FormUrlEncoded
    @POST("v1/user/update.json")
    Call<Base> update_people_avatar(@Query("token") String token,
                                    @Field("avatar") String avatar);

    //  更新用户的名字
    @FormUrlEncoded
    @POST("v1/user/update.json")
    Call<Base> update_people_name(@Query("token") String token,
                                  @Field("name") String name);

    //  更新用户签名
    @FormUrlEncoded
    @POST("v1/user/update.json")
    Call<Base> update_people_sign(@Query("token") String token,
                                  @Field("sign") String sign);

    //  修改用户密码
    @FormUrlEncoded
    @POST("v1/user/update.json")
    Call<Base> update_people_password(@Query("token") String token,
                                      @Field("old_password") String old_password,
                                      @Field("new_password") String new_password);

    //  更新用户的城市
    @FormUrlEncoded
    @POST("v1/user/update.json")
    Call<Base> update_people_city(@Query("token") String token,
                                  @Field("city") String city);

    //  获取登陆用户的评论
    @GET("v1/user/comment/list.json")
    Call<TopicCommentList> get_owner_comment(@Query("token") String token, @Query("start") int start, @Query("count") int count);

    //  获取登陆用户的回复
    @GET("v1/user/reply/list.json")
    Call<TopicReplyList> get_owner_reply(@Query("token") String token, @Query("start") int start, @Query("count") int count);

    //  获取登陆用户的帖子
    @GET("v1/user/topic/list.json")
    Call<TopicList> get_owner_topic(@Query("token") String token, @Query("start") int start, @Query("count") int count);

    //  获取登陆用户的收藏帖子
    @GET("v1/user/collect/topic/list.json")
    Call<TopicList> get_collect_topic(@Query("token") String token, @Query("start") int start, @Query("count") int count);

    //  收藏帖子
    @FormUrlEncoded
    @POST("v1/user/collect/topic.json")
    Call<Base> collect_topic(@Query("token") String token, @Field("gid") int gid, @Field("tid") int tid);

    //  申请注册
    @FormUrlEncoded
    @POST("v1/user/register/apply.json")
    Call<Base> apply(@Field("phone") String phone, @Field("name") String name, @Field("password") String password, @Field("city") String city);

    //  申请重置密码
    @FormUrlEncoded
    @POST("v1/user/reset/password/apply.json")
    Call<Base> apply_reset_password(@Field("phone") String phone);

    //  找回密码
    @FormUrlEncoded
    @POST("v1/user/reset/password.json")
    Call<Base> find_password(@Field("phone") String phone, @Field("code") String code, @Field("password") String password);

    //  用户注册
    @FormUrlEncoded
    @POST("v1/user/register.json")
    Call<Base> register(@Field("phone") String phone, @Field("code") String code, @Field("referralcode") String referralcode);

    //  刷新token
    @FormUrlEncoded
    @POST("v1/user/refresh_token.json")
    Call<RefreshToken> refresh_token(@Query("token") String token, @Field("expires") int expires);

    //  用户手机登陆
    @FormUrlEncoded
    @POST("v1/user/login.json")
    Call<Login> login_phone(@Field("account_type") String account_type, @Field("account") String account,
                            @Field("password") String password);

    //  退出登陆
    @FormUrlEncoded
    @POST("v1/user/loginout.json")
    Call<Base> loginOut(@Query("token") String token, @Field("account") String account,
                        @Field("account_type") String account_type);

    //  获取用户信息
    @GET("v1/user/query.json")
    Call<User> query(@Query("token") String token, @Query("uid") int uid);
}
