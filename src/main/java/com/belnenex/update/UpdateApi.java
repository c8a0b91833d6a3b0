/*
 * Declares the Retrofit call that posts app and device details to the update endpoint and returns
 * the reply as a ServerInfo.
 */
package com.belnenex.update;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface UpdateApi {

    @FormUrlEncoded
    @POST("/app_update.php")
    Call<ServerInfo> checkVersion(@Field("app_key") final String appKey,
                                  @Field("version_code") final int versionCode,
                                  @Field("serial") final String serial,
                                  @Field("model") final String model,
                                  @Field("platform") final String platform,
                                  @Field("signature") final String signature,
                                  @Field("locale") final String locale,
                                  @Field("extra1") final String extra1,
                                  @Field("extra2") final String extra2,
                                  @Field("extra3") final String extra3,
                                  @Field("extra4") final String extra4,
                                  @Field("extra5") final String extra5,
                                  @Field("mac_address") final String macAddress);
}
