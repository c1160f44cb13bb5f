/*
 * Declares one Retrofit GET, sent without a token, that returns the OSS authorization as
 * ImageOss.StsInfo.
 */
package httpapi;

import retrofit2.Call;
import retrofit2.http.GET;

import util.ImageOss;

public interface AliApi {
    // 获取阿里oss授权
    @GET("/ali/oss/sts.json")
    Call<ImageOss.StsInfo> get_sts();
}
