/*
 * Declares Retrofit GETs for browsing flowers: fetching one by fid, keyword search, the category
 * list, flowers in a category, and a filter by category, variety, color and status. Only the
 * by-category call sends the session token. All paths begin with a slash, so they resolve against
 * the base URL's host.
 */
package httpapi;

import bean.Flower;
import bean.FlowerCategoryList;
import bean.FlowerFilter;
import bean.FlowerList;
import bean.SearchFlowerList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface MarketApi {
    // 获取花卉信息
    @GET("/v1/mall/flower/get.json")
    Call<Flower> get_flower(@Query("fid") int fid);

    //  搜索花卉
    @GET("/v1/mall/search.json")
    Call<SearchFlowerList> search_flower(@Query("key") String key);

    //  获取花卉种类
    @GET("/v1/mall/category.json")
    Call<FlowerCategoryList> get_flower_category();

    //  根据种类获取花卉列表
    @GET("/v1/mall/flower/category.json")
    Call<FlowerList> get_flower_by_category(@Query("token") String token, @Query("fcid") int fcid);

    //  根据fcid,variety,color,status获取花卉列表
    @GET("/v1/mall/flower/variety/color/status.json")
    Call<FlowerFilter> get_flower_by_variety_color_status(
            @Query("fcid") int fcid,
            @Query("variety") String variety,
            @Query("color") String color,
            @Query("status") String status);
}
