/*
 * Gson model of one account: a name, a description and a Double revenue.
 */
package de.pelvera.geotracker.retrofit

import com.google.gson.annotations.SerializedName

class ValuesTimetrackAccountsEntries(
        @SerializedName("revenue")
        var revenue: Double,
        @SerializedName("name")
        var name: String,
        @SerializedName("description")
        var description: String
)
