/*
 * Describes the temperature endpoints for Retrofit. TemperatureRestServerImpl refers to these
 * methods by name as strings and passes arguments in these parameter orders, so names and orders
 * here must stay in step with it.
 */
package cn.belvatix.android.thermometer.temperature.network;

import cn.belvatix.be.model.Temperature;
import cn.belvatix.be.model.TemperatureHabit;
import cn.belvatix.be.model.TemperatureReport;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

interface TemperatureR2API {
    /**
     * The account user id, the family member id and the record's own timestamp form the path, and
     * the record is the request body.
     */
    @POST("temperature/{user_id}/{family_member_id}/{timestamp}")
    Call<Void> uploadTemperature(@Path("user_id") int userId, @Path("family_member_id") int lpUserId, @Path("timestamp") int timestamp, @Body Temperature temperature);

    /**
     * duration fills the interval path segment, while reportInterval is sent as the type query
     * parameter.
     */
    @GET("temperature/{user_id}/{family_member_id}/{timestamp}/report/{interval}")
    Call<TemperatureReport> getTemperatureReport(@Path("user_id") int userId, @Path("family_member_id") int lpUserId, @Path("timestamp") int beginTime, @Path("interval") int duration, @Query("type") int reportInterval);

    /**
     * Has no family member segment, because the report spans every member of the account.
     */
    @GET("temperature/{user_id}/all_members/{timestamp}/report/{interval}")
    Call<TemperatureReport> getAllReport(@Path("user_id") int userId, @Path("timestamp") int endTime, @Path("interval") int duration);

    @PUT("temperature/{user_id}/{familyMember_id}/family_member")
    Call<Void> changeFamilyId(@Path("user_id") int userId, @Path("familyMember_id") int lpUserId, @Body List<Temperature> temperature);

    @GET("temperature/{user_id}/{familyMember_id}/habit/{timestamp}/{interval}")
    Call<TemperatureHabit> getHabit(@Path("user_id") int userId, @Path("familyMember_id") int lpUserId, @Path("timestamp") int beginTime, @Path("interval") int duration);
}
