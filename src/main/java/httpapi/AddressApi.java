/*
 * Declares the Retrofit calls for a user's delivery addresses: listing them, fetching one, adding,
 * editing, deleting and setting the default. Every method sends the session token in the query
 * string, and the write calls send their data as a form-encoded body. All paths start with a
 * slash, so Retrofit resolves them against the base URL's host and drops any path the base URL
 * carries.
 */
package httpapi;

import bean.AddressList;
import bean.Base;
import bean.CurAddress;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface AddressApi {
    @GET("/v1/user/address/list.json")
    Call<AddressList> get_address_list(@Query("token") String token);

    @GET("/v1/user/address/get.json")
    Call<CurAddress> get_address(@Query("token") String token);

    @FormUrlEncoded
    @POST("/v1/user/address/add.json")
    Call<Base> add(@Query("token") String token,
                   @Field("name") String name,
                   @Field("phone") String phone,
                   @Field("city") String city,
                   @Field("area") String area,
                   @Field("address") String address);

    @FormUrlEncoded
    @POST("/v1/user/address/delete.json")
    Call<Base> delete(@Query("token") String token,
                      @Field("id") int id);

    @FormUrlEncoded
    @POST("/v1/user/address/def.json")
    Call<Base> update_def(@Query("token") String token,
                      @Field("def") int def);

    /**
     * Sends the same fields as add plus the int id of the address being edited. Retrofit binds
     * each value by its annotation name, so the Java parameter order matters only to callers.
     */
    @FormUrlEncoded
    @POST("/v1/user/address/update.json")
    Call<Base> update(@Query("token") String token,
                   @Field("id") int id,
                   @Field("name") String name,
                   @Field("phone") String phone,
                   @Field("city") String city,
                   @Field("area") String area,
                   @Field("address") String address);


}
