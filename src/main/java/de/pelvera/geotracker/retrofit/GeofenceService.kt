/*
 * Retrofit endpoint declarations; each returns a Call that the caller must execute or enqueue.
 */
package de.pelvera.geotracker.retrofit

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface GeofenceService {

    // login
    @POST("/login")
    fun login(@Body login_data: ValuesUserLogin): Call<Void>

    //user
    @GET("whoami")
    fun getUser(): Call<ValuesUser>

    //timetrack
    @GET("track")
    fun triggerTracking(@Query("account") account: String): Call<ValuesTracking>

   //accounts
    @GET("accounts/search/findByUsername")
    fun getAccounts(@Query("username") username: String): Call<EmbeddedAccounts>

    //records
    @GET("records/search/today")
    fun getTodaysRecords(): Call<EmbeddedRecords>
}
