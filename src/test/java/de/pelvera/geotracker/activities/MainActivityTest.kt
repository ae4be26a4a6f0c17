package de.pelvera.geotracker.activities

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.material.appbar.MaterialToolbar
import de.pelvera.geotracker.GeofenceBroadcastReceiver
import de.pelvera.geotracker.R
import de.pelvera.geotracker.RecordsAdapter
import de.pelvera.geotracker.logIn
import de.pelvera.geotracker.startStubServer
import de.pelvera.geotracker.stopStubServer
import de.pelvera.geotracker.waitFor
import de.pelvera.geotracker.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** Logs in through Login and opens the main screen it starts, once its first answers are in. */
    private fun openMain(username: String, password: String): MainActivity {
        val login = logIn(username, password)
        val started = waitFor { shadowOf(login).nextStartedActivity }
        val main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        waitUntil {
            main.findViewById<Spinner>(R.id.account_spinner).adapter != null &&
                main.findViewById<RecyclerView>(R.id.records_list).adapter != null
        }
        return main
    }

    /** Sends what Play services sends when a geofence is entered or left, or an error code. */
    private fun geofenceEvent(context: Context, transition: Int, errorCode: Int = -1) {
        val geofence = Geofence.Builder().setRequestId("Test").setCircularRegion(52.52, 13.405, 200f)
            .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(transition).build()
        val parcel = Parcel.obtain()
        (geofence as Parcelable).writeToParcel(parcel, 0)
        val intent = Intent(context, GeofenceBroadcastReceiver::class.java)
            .putExtra("com.google.android.location.intent.extra.transition", transition)
            .putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(parcel.marshall()))
            .putExtra("gms_error_code", errorCode)
        context.sendBroadcast(intent)
        ShadowLooper.idleMainLooper()
    }

    private fun button(main: MainActivity) = main.findViewById<Button>(R.id.button_start_stop)

    private fun todaysRecords(main: MainActivity) = main.service.getTodaysRecords().execute().body()!!.records.entries

    /** Enters the geofence and starts tracking on the first account; the list then ends with the pending card. */
    private fun startTracking(main: MainActivity) {
        waitFor { main.accName }
        geofenceEvent(main, Geofence.GEOFENCE_TRANSITION_ENTER)
        button(main).performClick()
        waitUntil { cards(main).lastOrNull()?.to == "PENDING" }
    }

    private fun cards(main: MainActivity) =
        (main.findViewById<RecyclerView>(R.id.records_list).adapter as RecordsAdapter).data

    @Test
    fun greetsTheUserAndBuildsTheGeofenceFromTheLocation() {
        val main = openMain("anna", "anna123")
        assertEquals("Hello Anna", main.findViewById<TextView>(R.id.lbl_username).text.toString())
        assertEquals("Test", main.geofence.requestId)
        assertEquals(main.getString(R.string.outside_place), button(main).text.toString())
    }

    @Test
    fun userWithoutLocationIsToldThereIsNoGeofence() {
        val main = openMain("ben", "ben123")
        assertEquals("Hello Ben", main.findViewById<TextView>(R.id.lbl_username).text.toString())
        assertEquals("No geofence set for you", button(main).text.toString())
        assertEquals("No geofence set for you", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun accountsFillTheSpinnerAndShowTheSelectedOne() {
        val main = openMain("anna", "anna123")
        val spinner = main.findViewById<Spinner>(R.id.account_spinner)
        assertEquals(listOf("Website", "Support"), (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        spinner.setSelection(1)
        waitUntil { main.accName == "Support" }
        assertEquals("Customer support hotline", main.findViewById<TextView>(R.id.display_description).text.toString())
        assertEquals("60.0", main.findViewById<TextView>(R.id.display_revenue).text.toString())
    }

    @Test
    fun userWithoutAccountsSeesNoneAndNoRevenue() {
        val main = openMain("carla", "carla123")
        val spinner = main.findViewById<Spinner>(R.id.account_spinner)
        assertEquals(listOf("None"), (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        assertEquals("You dont have any Timetrack Accounts",
            main.findViewById<TextView>(R.id.display_description).text.toString())
        waitUntil { main.findViewById<View>(R.id.display_revenue_layout).visibility == View.GONE }
    }

    @Test
    fun startShowsAPendingCardAndStopAsksFirstThenListsTheRecord() {
        val main = openMain("anna", "anna123")
        val before = todaysRecords(main).size
        startTracking(main)
        assertEquals(main.getString(R.string.stop), button(main).text.toString())
        assertEquals(View.GONE, main.findViewById<View>(R.id.account_spinner).visibility)
        assertEquals(main.workingSince, cards(main).last().from)

        button(main).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Do you want to stop?", shadowOf(dialog).message.toString())
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(main.running)

        button(main).performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { cards(main).size == before + 1 && cards(main).last().to != "PENDING" }
        assertFalse(main.running)
        assertEquals(main.getString(R.string.start), button(main).text.toString())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.account_spinner).visibility)

        val record = todaysRecords(main).last()
        val list = main.findViewById<RecyclerView>(R.id.records_list)
        val card = list.adapter!!.createViewHolder(list, 0)
        list.adapter!!.bindViewHolder(card, before)
        assertEquals("Start: " + record.startdate.substring(11, 16), card.itemView.findViewById<TextView>(R.id.recyclerText_from).text)
        assertEquals("End: " + record.enddate.substring(11, 16), card.itemView.findViewById<TextView>(R.id.recyclerText_to).text)
        assertEquals("Duration: " + record.duration, card.itemView.findViewById<TextView>(R.id.recyclerText_total).text)
    }

    @Test
    fun trackingTheServerDidNotRecordIsUndoneAndTheUserIsTold() {
        val main = openMain("anna", "anna123")
        waitFor { main.accName }
        geofenceEvent(main, Geofence.GEOFENCE_TRANSITION_ENTER)

        main.accName = "Closed" // an account the server no longer has: it answers with an error and no body
        button(main).performClick()
        waitUntil { !main.running }
        assertEquals("Tracking could not be changed", ShadowToast.getTextOfLatestToast())
        assertEquals(main.getString(R.string.start), button(main).text.toString())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.account_spinner).visibility)

        main.accName = "Website"
        ShadowToast.reset()
        stopStubServer()
        try {
            button(main).performClick()
            waitUntil { !main.running }
            assertEquals("Tracking could not be changed", ShadowToast.getTextOfLatestToast())
        } finally {
            startStubServer()
        }
    }

    @Test
    fun geofenceEventsEnableAndDisableTheButtonAndExitStopsTracking() {
        val main = openMain("anna", "anna123")
        System.gc() // the preferences hold their listeners weakly: events must still arrive after this
        geofenceEvent(main, Geofence.GEOFENCE_TRANSITION_ENTER)
        assertTrue(button(main).isEnabled)
        assertEquals(main.getString(R.string.start), button(main).text.toString())

        // an event with an error changes nothing
        geofenceEvent(main, Geofence.GEOFENCE_TRANSITION_EXIT, GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE)
        assertTrue(button(main).isEnabled)

        val before = todaysRecords(main).size
        startTracking(main)
        geofenceEvent(main, Geofence.GEOFENCE_TRANSITION_EXIT)
        assertFalse(button(main).isEnabled)
        assertEquals(main.getString(R.string.outside_place), button(main).text.toString())
        assertFalse(main.running)
        waitUntil { todaysRecords(main).size == before + 1 }
    }

    @Test
    fun settingsOpensTheSettingsScreen() {
        val main = openMain("anna", "anna123")
        main.findViewById<MaterialToolbar>(R.id.my_toolbar).menu.performIdentifierAction(R.id.settings, 0)
        val started = shadowOf(main).nextStartedActivity
        assertEquals(Settings::class.java.name, started.component!!.className)

        val settings = Robolectric.buildActivity(Settings::class.java, started).setup().get()
        settings.findViewById<View>(R.id.button_submit).performClick()
        assertEquals("Not yet implemented!", ShadowToast.getTextOfLatestToast())
        val toolbar = settings.findViewById<MaterialToolbar>(R.id.my_toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        assertTrue(settings.isFinishing)
    }

    @Test
    fun logoutStopsTrackingDeletesTheTokenAndOpensLogin() {
        val main = openMain("anna", "anna123")
        val before = todaysRecords(main).size
        startTracking(main)
        shadowOf(main).clearNextStartedActivities()
        main.findViewById<MaterialToolbar>(R.id.my_toolbar).menu.performIdentifierAction(R.id.logout, 0)
        assertEquals(Login::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertFalse(File(main.filesDir, "JWToken").exists())
        waitUntil { todaysRecords(main).size == before + 1 }
    }

    @Test
    fun backLeavesTheMainScreenOpen() {
        val main = openMain("anna", "anna123")
        main.onBackPressed()
        assertFalse(main.isFinishing)
    }
}
