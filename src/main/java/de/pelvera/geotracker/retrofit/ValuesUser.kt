/*
 * Gson model of the whoami response: role, names, username, a nested ValuesLocation and an integer
 * id.
 */
package de.pelvera.geotracker.retrofit

import com.google.gson.annotations.SerializedName

class ValuesUser(
        @SerializedName("role")
        var role: String,
        @SerializedName("firstname")
        var firstname: String,
        @SerializedName("lastname")
        var lastname: String,
        @SerializedName("username")
        var username: String,
        @SerializedName("location")
        var location: ValuesLocation,
        @SerializedName("id")
        var id: Int
)
