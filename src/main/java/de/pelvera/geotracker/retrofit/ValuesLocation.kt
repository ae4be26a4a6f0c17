package de.pelvera.geotracker.retrofit

import com.google.gson.annotations.SerializedName

/**
 * The nested location object of whoami: the centre and radius of the user's geofence.
 */
class ValuesLocation(
        @SerializedName("latitude")
        var latitude: Double,
        @SerializedName("longitude")
        var longitude: Double,
        @SerializedName("radius")
        var radius: Float
)
