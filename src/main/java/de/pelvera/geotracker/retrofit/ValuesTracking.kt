/*
 * Gson model of the track endpoint's response, with duration, dates, account, type and the user
 * under the JSON key username.
 */
package de.pelvera.geotracker.retrofit

import com.google.gson.annotations.SerializedName

class ValuesTracking(duration: Int, start: String, end: String, account: String, user: String, type: String){
        @SerializedName("duration")
        var duration: Int = duration
        @SerializedName("startdate")
        var startdate: String = start
        @SerializedName("enddate")
        var enddate: String = end
        @SerializedName("account")
        var account: String = account
        /**
         * The constructor argument is named user but serializes as username.
         */
        @SerializedName("username")
        var username: String = user
        @SerializedName("type")
        var type: String = type
}
