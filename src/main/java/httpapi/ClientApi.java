/*
 * Declares two parameterless Retrofit GETs, neither sending a token: one for the Android client's
 * version info and one for the announcement.
 */
package httpapi;

import bean.HshNotice;
import bean.Version;

import retrofit2.Call;
import retrofit2.http.GET;

public interface ClientApi {
    //  获取Android端版本信息
    @GET("/client/android/version.json")
    Call<Version> get_new_version_info();

    //  获取公告
    @GET("/client/hsh/notice.json")
    Call<HshNotice> get_hsh_notice();
}
