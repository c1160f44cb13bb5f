/*
 * Declares the Retrofit calls for the chat service: fetching its token, creating a discussion,
 * adding, removing and checking members, and finding an online customer-service agent. Every call
 * sends the session token in the query string. Discussion ids go out as strings, while gid, tid
 * and uid are ints.
 */
package httpapi;

import bean.Base;
import bean.CustomService;
import bean.RongToken;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * remove_member_discussion is a GET that sends only a uid with no discussion_id. The add and check
 * calls are form-encoded POSTs that name the discussion.
 */
public interface RongApi {
    //  获取融云聊天token
    @GET("/v1/user/rong/getToken.json")
    Call<RongToken> get_token(@Query("token") String token);

    //  创建聊天组
    @FormUrlEncoded
    @POST("/v1/rong/discussion/create.json")
    Call<Base> create_discussion(@Query("token") String token,
                                 @Field("gid") int gid,
                                 @Field("tid") int tid,
                                 @Field("discussion_id") String discussion_id);

    //  移除聊天组成员
    @GET("/v1/rong/discussion/remove.json")
    Call<Base> remove_member_discussion(@Query("token") String token, @Query("uid") int uid);

    //  添加聊天组成员
    @FormUrlEncoded
    @POST("/v1/rong/discussion/add.json")
    Call<Base> add_member_discussion(@Query("token") String token,
                                     @Field("member") String member,
                                     @Field("discussion_id") String discussion_id);

    //  检查聊天组成员
    @FormUrlEncoded
    @POST("/v1/rong/discussion/check/member.json")
    Call<Base> check_member_discussion(@Query("token") String token,
                                       @Field("discussion_id") String discussion_id);

    //  获取在线客服
    @GET("/v1/rong/online/service.json")
    Call<CustomService> get_online_servicer(@Query("token") String token);
}
