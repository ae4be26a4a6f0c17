/*
 * Outer Gson wrapper whose _embedded object holds the records array.
 */
package de.pelvera.geotracker.retrofit

import com.google.gson.annotations.SerializedName

 class EmbeddedRecords(
        @SerializedName("_embedded")
        var records: ValuesRecordsArray
)
