/*
 * Middle Gson layer mapping the records key to an entry array.
 */
package de.pelvera.geotracker.retrofit

import com.google.gson.annotations.SerializedName

class ValuesRecordsArray(
        @SerializedName("records")
        var entries : Array<ValuesRecordEntry>
)
