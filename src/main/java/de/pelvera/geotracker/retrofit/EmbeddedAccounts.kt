/*
 * Outer Gson wrapper whose _embedded object holds the accounts array.
 */
package de.pelvera.geotracker.retrofit

import com.google.gson.annotations.SerializedName

class EmbeddedAccounts(
        @SerializedName("_embedded")
        var accounts: ValuesTimetrackAccounts
)
