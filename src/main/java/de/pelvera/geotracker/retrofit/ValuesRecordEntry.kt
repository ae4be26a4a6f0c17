/*
 * Gson model of one record, holding start and end date strings, a type and an integer duration.
 */
package de.pelvera.geotracker.retrofit

import com.google.gson.annotations.SerializedName

class ValuesRecordEntry(start: String, end: String, type: String, duration: Int){
    @SerializedName("startdate")
    var startdate: String = start

    @SerializedName("enddate")
    var enddate: String = end

    @SerializedName("type")
    var type: String = type

    @SerializedName("duration")
    var duration: Int = duration
}
