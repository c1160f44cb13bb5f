/*
 * Declares one form-encoded Retrofit POST to an absolute URL on an outside courier-tracking
 * service, so Retrofit ignores the base URL for this call. Callers build all five string fields
 * themselves, including the DataSign signature.
 */
package httpapi;

import bean.KDResult;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface KdApi {
    // 查询快递信息
    @FormUrlEncoded
    @POST("http://api.kdniao.cc/Ebusiness/EbusinessOrderHandle.aspx")
    Call<KDResult> query_kd_info(
            @Field("DataSign") String DataSign,
            @Field("RequestType") String RequestType,
            @Field("EBusinessID") String EBusinessID,
            @Field("RequestData") String RequestData,
            @Field("DataType") String DataType
    );
}
