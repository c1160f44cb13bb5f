/*
 * Declares one Retrofit GET that sends the session token as a query parameter and gets back the IM
 * access token.
 */
package httpapi;

import bean.ImToken;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ImApi {
    //  获取im的access token
    @GET("/im/access_token.json")
    Call<ImToken> get_token(@Query("token") String token);
}
