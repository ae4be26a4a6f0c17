/*
 * Middle Gson layer mapping the accounts key to an entry array.
 */
package de.pelvera.geotracker.retrofit

import com.google.gson.annotations.SerializedName

class ValuesTimetrackAccounts(
        @SerializedName("accounts")
        var entries : Array<ValuesTimetrackAccountsEntries>
)
