/*
 * Declares the Retrofit calls for the forum. They list topics by kind, label or city, read a topic
 * with its comments and replies, and post or delete topics, comments and replies. They also fetch
 * comment and reply messages and the unread count, mark messages read and delete them. The public
 * lists (article, city, advisory, hot and label lists) send no token. Topic detail, comment and
 * reply reads, every write and every message call send the session token as a query parameter.
 * Paths that start with a slash resolve against the base URL's host, and relative ones resolve
 * under its path.
 */
package httpapi;

import bean.Base;
import bean.Topic;
import bean.TopicComment;
import bean.TopicCommentList;
import bean.TopicList;
import bean.TopicMessageCommentList;
import bean.TopicMessageReplyList;
import bean.TopicMessageUnReadNum;
import bean.TopicReplyList;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Java parameter order is not uniform across these methods. get_topic and get_comment_list take
 * tid before gid, but query_comment takes gid before tid. get_topic_city_list puts city after
 * start and count. Int arguments must therefore be matched to each declaration. new_reply sends
 * three author ids (c_author, replyed_author, topic_author) as ints beside tid, gid and cid.
 * del_reply names the reply by tid, cid and rid with no gid. Writes are form-encoded POSTs and
 * reads are GETs.
 */
public interface TopicApi {
    //  获取文章帖子
    @GET("/v1/topic/article/list.json")
    Call<TopicList> get_article_topic(@Query("gid") int gid, @Query("start") int start, @Query("count") int count);

    //  获取同城帖子
    @GET("/v1/topic/city/list.json")
    Call<TopicList> get_topic_city_list(@Query("gid") int gid, @Query("start") int start, @Query("count") int count, @Query("city") String city);

    //  获取咨询帖子
    @GET("/v1/topic/advisory/list.json")
    Call<TopicList> get_advisory_topic(@Query("start") int start, @Query("count") int count);

    //  获取热门帖子
    @GET("/v1/topic/hot.json")
    Call<TopicList> get_hot_topic();

    //  根据标签获取简要的帖子信息
    @GET("/v1/topic/list.json")
    Call<TopicList> get_topic_brief_list(@Query("gid") int gid, @Query("label") String label, @Query("start") int start, @Query("count") int count);

    //  获取帖子内容
    @GET("/v1/topic/query.json")
    Call<Topic> get_topic(@Query("token") String token, @Query("tid") int tid, @Query("gid") int gid);

    //  获取评论列表
    @GET("/v1/topic/comment/list.json")
    Call<TopicCommentList> get_comment_list(@Query("token") String token, @Query("tid") int tid, @Query("gid") int gid, @Query("start") int start, @Query("count") int count);

    //  获取评论
    @GET("v1/topic/query/comment.json")
    Call<TopicComment> query_comment(@Query("token") String token, @Query("gid") int gid, @Query("tid") int tid, @Query("cid") int cid);

    //  获取回复列表
    @GET("v1/topic/reply/list.json")
    Call<TopicReplyList> get_reply_list(@Query("token") String token,
                                        @Query("tid") int tid,
                                        @Query("gid") int gid,
                                        @Query("cid") int cid,
                                        @Query("start") int start,
                                        @Query("count") int count);

    // 发表一个帖子
    @FormUrlEncoded
    @POST("/v1/topic/new.json")
    Call<Base> new_topic(@Query("token") String token,
                         @Field("gid") int gid,
                         @Field("anon") int anon,
                         @Field("title") String title,
                         @Field("content") String content,
                         @Field("pic") String pic,
                         @Field("city") String city);

    //  删除帖子
    @FormUrlEncoded
    @POST("v1/topic/del.json")
    Call<Base> del_topic(@Query("token") String token, @Field("tid") int tid, @Field("gid") int gid);

    //  添加评论
    @FormUrlEncoded
    @POST("/v1/topic/comment/new.json")
    Call<Base> new_comment(@Query("token") String token,
                           @Field("tid") int tid,
                           @Field("gid") int gid,
                           @Field("content") String content,
                           @Field("topic_author") int topic_author);

    //  删除评论
    @FormUrlEncoded
    @POST("v1/topic/comment/del.json")
    Call<Base> del_comment(@Query("token") String token,
                           @Field("tid") int tid,
                           @Field("gid") int gid,
                           @Field("cid") int cid);

    //  用户回复
    @FormUrlEncoded
    @POST("/v1/topic/reply/new.json")
    Call<Base> new_reply(@Query("token") String token,
                         @Field("tid") int tid,
                         @Field("gid") int gid,
                         @Field("cid") int cid,
                         @Field("c_author") int c_author,
                         @Field("replyed_author") int replyed_author,
                         @Field("topic_author") int topic_author,
                         @Field("content") String content);

    //  删除回复
    @FormUrlEncoded
    @POST("v1/topic/reply/del.json")
    Call<Base> del_reply(@Query("token") String token,
                         @Field("tid") int tid,
                         @Field("cid") int cid,
                         @Field("rid") int rid);

    //获取评论消息列表
    @GET("/v1/topicmessage/comment/list.json")
    Call<TopicMessageCommentList> get_topicmessage_comment_List(@Query("token") String token,
                                                    @Query("start") int start,
                                                    @Query("count") int count);

    //获取回复消息列表
    @GET("/v1/topicmessage/reply/list.json")
    Call<TopicMessageReplyList> get_topicmessage_reply_List(@Query("token") String token,
                                                                @Query("start") int start,
                                                                @Query("count") int count);

    //获取未读消息数
    @GET("/v1/topicmessage/unread/num.json")
    Call<TopicMessageUnReadNum> get_topicmessage_unread_num(@Query("token") String token);

    //标记消息已读
    @FormUrlEncoded
    @POST("v1/topicmessage/read.json")
    Call<Base> read_topicmessage(@Query("token") String token,
                                 @Field("id") int id);

    //删除消息
    @FormUrlEncoded
    @POST("v1/topicmessage/del.json")
    Call<Base> delete_topicmessage(@Query("token") String token,
                                   @Field("id") int id);

}
