/*
 * Reacts to geofence transitions delivered as broadcasts by Play services location and mirrors the
 * latest one into the boolean "ENABLED" in the private "LOCATION" preferences. An enter sets it to
 * true and an exit sets it to false. Events with an error, and any other transition type, are only
 * logged and leave the flag as it was. Apart from logging, that stored flag is the receiver's only
 * effect.
 */
package de.pelvera.geotracker

import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingEvent

class GeofenceBroadcastReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val geofencingEvent = GeofencingEvent.fromIntent(intent);
        // An error event returns here before the transition is read, so the stored flag keeps its
        // previous value.
        if (geofencingEvent.hasError()) {
            val errorMessage = GeofenceStatusCodes
                .getStatusCodeString(geofencingEvent.errorCode)
            println("Event error")
            Log.e(ContentValues.TAG, errorMessage)
            return
        }

        // Get the transition type.
        val geofenceTransition = geofencingEvent.geofenceTransition

        // Entering any watched geofence turns the flag on. The triggering list is only logged, so
        // it makes no difference which geofence fired.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            // Get the geofences that were triggered.
            // A single event can trigger multiple geofences.
            val triggeringGeofences = geofencingEvent.triggeringGeofences

            val locationPreferences: SharedPreferences? = context!!.getSharedPreferences("LOCATION", Context.MODE_PRIVATE)
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, which keeps this work off the broadcast thread.
            locationPreferences?.edit()?.putBoolean("ENABLED", true)?.apply()

            val message = "Transition: $geofenceTransition" + "\nTriggering Geofences: $triggeringGeofences"
            println("Success Transition: ")
            Log.i(ContentValues.TAG, message)
        }
        else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT){
            // Get the geofences that were triggered.
            // A single event can trigger multiple geofences.
            val triggeringGeofences = geofencingEvent.triggeringGeofences

            val locationPreferences: SharedPreferences? = context!!.getSharedPreferences("LOCATION", Context.MODE_PRIVATE)
            // Exiting turns the flag off. With overlapping geofences, an exit from one clears the
            // flag even while another is still entered.
            locationPreferences?.edit()?.putBoolean("ENABLED", false)?.apply()

            val message = "Transition: $geofenceTransition" + "\nTriggering Geofences: $triggeringGeofences"
            println("Success Transition: ")
            Log.i(ContentValues.TAG, message)
        }
        else {
            // Log the error.
            println("Error Transition: ")
            // Dwell or any other transition value lands here and is logged as an error without
            // touching the flag.
            Log.e(ContentValues.TAG, geofenceTransition.toString() )
        }
    }
}
