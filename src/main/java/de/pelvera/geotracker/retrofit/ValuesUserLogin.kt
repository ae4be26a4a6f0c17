/*
 * Request body for login, serialized by Gson as username and password fields.
 */
package de.pelvera.geotracker.retrofit

import com.google.gson.annotations.SerializedName

class ValuesUserLogin(name: String, pswd: String) {
    @SerializedName("username")
    var username: String = name
    @SerializedName("password")
    var password: String = pswd
}
