/*
 * Drives the tracking screen. On creation it reads a stored token and builds a Retrofit service
 * whose HTTP client attaches that token to every request. It then chains asynchronous calls: the
 * user request fills the greeting and sets up a geofence, and its reply starts the accounts
 * request, which fills the spinner. A listener on the "LOCATION" shared preferences turns the
 * "ENABLED" flag into the start/stop button's state, and stops running tracking when the flag goes
 * false. The button flips the local running flag at once, sends a trigger request for the selected
 * account, rolls back on failure and reloads today's records on success. Location updates are
 * requested in onResume and removed in onPause.
 */
package de.pelvera.geotracker.activities

import android.Manifest
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import de.pelvera.geotracker.GeofenceBroadcastReceiver
import de.pelvera.geotracker.R
import de.pelvera.geotracker.RecordsAdapter
import de.pelvera.geotracker.retrofit.AuthenticationInterceptor
import de.pelvera.geotracker.retrofit.EmbeddedAccounts
import de.pelvera.geotracker.retrofit.EmbeddedRecords
import de.pelvera.geotracker.retrofit.GeofenceService
import de.pelvera.geotracker.retrofit.ValuesTimetrackAccounts
import de.pelvera.geotracker.retrofit.ValuesTracking
import de.pelvera.geotracker.retrofit.ValuesUser

import java.io.BufferedReader
import java.io.FileInputStream
import java.io.InputStreamReader

import okhttp3.OkHttpClient

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * From here the user can start and stop his tracking and see his recorded times for today.
 * The option menu is also accessible from here.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned only in initializeGeofence, in the same step that assigns geofence, so the
     * isInitialized check on geofence in onRequestPermissionsResult also guards this field.
     */
    lateinit var geofencingClient: GeofencingClient
    /**
     * Built by createLocationRequest at the start of onCreate, so it exists before onResume passes
     * it to startLocationUpdates.
     */
    lateinit var locationRequest: LocationRequest
    /**
     * The same view that other methods look up again by R.id.button_start_stop.
     */
    lateinit var actionButton: TextView
    /**
     * True while tracking is believed on. callStartStop flips it before the request is sent, and
     * that request's onFailure flips it back. The click handler, the preference listener, logout
     * and updateRecyclerView all read it.
     */
    var running = false

    /**
     * Registered in onResume and removed in onPause, so the same callback instance must stay
     * assigned for removal to match.
     */
    lateinit var fusedLocationClient: FusedLocationProviderClient
    lateinit var locationCallback: LocationCallback

    /**
     * Stays uninitialized when the user has no location, which onRequestPermissionsResult tests
     * before adding the geofence.
     */
    lateinit var geofence: Geofence

    // Retrofit service for the REST API
    lateinit var service: GeofenceService

    // Set in the accounts request, which follows the user request started in onCreate
    lateinit var accounts: ValuesTimetrackAccounts
    // Set when an account gets selected in the spinner
    var accName: String? = null
    /**
     * Five characters taken from the trigger response's startdate. They become the start of the
     * pending row. The value is null until the first successful trigger.
     */
    var workingSince: String? = null
    // SharedPreferences holds its listeners only weakly: this keeps the one for geofence events alive
    lateinit var locationListener: SharedPreferences.OnSharedPreferenceChangeListener

    /**
     * Lazy, so both addGeofences calls reuse one PendingIntent. Request code 0 with
     * FLAG_UPDATE_CURRENT updates a matching existing intent instead of making a new one.
     */
    private val geofencePendingIntent: PendingIntent by lazy {
        val intent = Intent(this, GeofenceBroadcastReceiver::class.java)
        PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        //locationRequest is an configuration how fast to receive location callbacks from fusedLocationClient
        createLocationRequest()

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // All three permission requests use code 1000. onRequestPermissionsResult ignores the code
        // and re-checks the permission itself.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                1000
            )
        }

        // Receives fused location updates between onResume and onPause. Its body ignores each
        // result.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
            }
        }

        // Resets the flag on every start, so the button begins as not-inside. The listener is
        // registered afterwards, so this reset does not trigger it.
        getSharedPreferences("LOCATION", Context.MODE_PRIVATE)?.edit()?.putBoolean("ENABLED", false)?.apply()

        locationListener = object :
            SharedPreferences.OnSharedPreferenceChangeListener {
            // Called for a change to any key in the "LOCATION" file, not just "ENABLED", so it
            // re-reads the flag each time.
            override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
                val isInside = sharedPreferences.getBoolean("ENABLED", false)
                println("Is inside? -> $isInside")
                if (isInside) {
                    findViewById<Button>(R.id.button_start_stop)?.text = getString(R.string.start)
                    findViewById<Button>(R.id.button_start_stop)?.setBackgroundColor(resources.getColor(R.color.logo_blue))
                } else {
                    findViewById<Button>(R.id.button_start_stop)?.setBackgroundColor(resources.getColor(R.color.colorPrimaryDark))
                    // Leaving while running stops tracking through callStartStop, which sets the
                    // start text. The outside label is set after it, so that label is what
                    // remains.
                    if (running){
                        callStartStop()
                    }
                    findViewById<Button>(R.id.button_start_stop)?.text = getString(R.string.outside_place)
                }
                // Outside the place the button is disabled, so tracking can only be started inside
                // the geofence.
                findViewById<Button>(R.id.button_start_stop).isEnabled = isInside
            }
        }
        getSharedPreferences("LOCATION", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(locationListener)

        // Reads the whole token file. readLine strips line endings, so lines are joined with no
        // separator. openFileInput throws if the file is missing, as after logout deletes it.
        val fileInputStream: FileInputStream = openFileInput("JWToken")
        val inputStreamReader = InputStreamReader(fileInputStream)
        val bufferedReader = BufferedReader(inputStreamReader)
        val stringBuilder: StringBuilder = StringBuilder()
        var text: String? = null
        // The run block assigns the line and returns it, so the loop ends when readLine returns
        // null at the end of the stream.
        while (run {
                text = bufferedReader.readLine()
                text
            } != null
        ) {
            stringBuilder.append(text)
        }
        bufferedReader.close()
        val token = stringBuilder.toString()

        //Create http client and add interceptor for JW token
        val httpClient = OkHttpClient.Builder()
        // Every call made through service passes this interceptor, which holds the token string
        // read above.
        httpClient.addInterceptor(AuthenticationInterceptor(token))

        // Must be assigned before showUsername and updateRecyclerView, because both enqueue calls
        // on it.
        service = Retrofit.Builder()
            .baseUrl("http://tracking-server.example:5000")
            .addConverterFactory(GsonConverterFactory.create())
            .client(httpClient.build())
            .build()
            .create(GeofenceService::class.java)

        // Starts the chain: the user reply triggers the accounts request and the geofence setup.
        showUsername()

        //get Todays tracking records and display them in the list
        updateRecyclerView()

        //Stop/Start
        actionButton = findViewById<TextView>(R.id.button_start_stop)

        actionButton.setBackgroundColor(resources.getColor(R.color.colorPrimaryDark))
        // Stopping asks for confirmation first; starting happens at once.
        actionButton.setOnClickListener {
            if (running) {
                val builder: AlertDialog.Builder = AlertDialog.Builder(this)
                builder.setTitle(R.string.app_name)
                builder.setMessage("Do you want to stop?")
                builder.setIcon(R.drawable.ic_logo)
                builder.setPositiveButton("Yes") { dialog, _ ->
                    callStartStop()
                    dialog.dismiss()
                }
                builder.setNegativeButton("No") { dialog, _ -> dialog.dismiss() }
                val alertDialog: AlertDialog = builder.create()
                alertDialog.show()
            } else {
                callStartStop()
            }
        }

        //handle menu clicks
        findViewById<MaterialToolbar>(R.id.my_toolbar).setOnMenuItemClickListener { it ->
            when (it.itemId) {
                R.id.settings -> {
                    // Returning true marks the menu item as handled.
                    startActivity(Intent(this, Settings::class.java))
                    println("Settings pressed")
                    true
                }

                R.id.logout -> {
                    // Running tracking is stopped before the token file is deleted. The stop
                    // request is asynchronous and is only sent if an account is selected.
                    if (running) callStartStop()
                    //This deletes the JWToken file / logs user out
                    deleteFile("JWToken")
                    startActivity(Intent(this, Login::class.java))
                    println("Logout pressed")

                    true
                }

                else -> false
            }
        }
    }

    //This method loads all users records from today and adds them to the recyclerview
    private fun updateRecyclerView() {
        // Each call builds a fresh adapter and list. They are attached only when the response
        // arrives, replacing the earlier ones.
        val recView = findViewById<RecyclerView>(R.id.records_list)
        recView.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(this)
        val adapter = RecordsAdapter()
        val recordList = ArrayList<RecordEntry>()

        service.getTodaysRecords().enqueue(object : Callback<EmbeddedRecords> {
            override fun onResponse(call: Call<EmbeddedRecords>, response: Response<EmbeddedRecords>) {
                if (response.isSuccessful) {
                    val embeddedRecords = response.body()!!
                    // With no entries, the list stays empty apart from a possible pending row
                    // added below.
                    val size = embeddedRecords.records.entries.size
                    if (size != 0) {
                        val records = embeddedRecords.records.entries
                        for (record in records) {
                            // characters 11 to 16 of the date string hold the time of day
                            val start = record.startdate.substring(11, 16)
                            val end = record.enddate.substring(11, 16)
                            val duration = record.duration
                            recordList.add(RecordEntry(start, end, duration))
                        }

                    } else {
                        println("No Records!")
                    }
                    // While running, a row for the open entry is appended: it starts at
                    // workingSince, ends with "PENDING" and has duration -1.
                    if (running) {
                        recordList.add(RecordEntry(workingSince!!, "PENDING", -1))
                    }
                    adapter.data = recordList
                    recView.layoutManager = layoutManager
                    recView.adapter = adapter
                } else {
                    println("Response for todays records was not successful")
                }
            }

            override fun onFailure(call: Call<EmbeddedRecords>, t: Throwable) {
                println("Getting todays records failed")
            }

        })
    }

    //handles change of scanning and update layout
    fun callStartStop() {
        // State and UI change before the request goes out. The spinner is hidden while running, so
        // the account cannot change in the middle of tracking.
        running = !running
        if (running) {
            findViewById<Spinner>(R.id.account_spinner).visibility = Spinner.GONE
            findViewById<Button>(R.id.button_start_stop)?.text = getString(R.string.stop)
        } else {
            findViewById<Spinner>(R.id.account_spinner).visibility = Spinner.VISIBLE
            findViewById<Button>(R.id.button_start_stop)?.text = getString(R.string.start)
        }

        // With no account selected, only local state and UI change: no request is sent and nothing
        // is rolled back.
        if (!accName.isNullOrEmpty()) {
            // Only the account name is sent, so this one call serves both for starting and for
            // stopping.
            service.triggerTracking(accName!!).enqueue(object : Callback<ValuesTracking> {
                override fun onResponse(call: Call<ValuesTracking>, response: Response<ValuesTracking>) {
                    if (!response.isSuccessful) {
                        // A non-success code is routed into onFailure, so rollback lives in one
                        // place.
                        onFailure(call, Throwable("Response code " + response.code()))
                        return
                    }
                    // Set after a stop as well. It becomes null when the body or its startdate is
                    // missing.
                    workingSince = response.body()?.startdate?.substring(11, 16)
                    // Reloads the list so the new pending row or the finished record appears.
                    updateRecyclerView()
                    println("Tracking event successful!")
                }

                override fun onFailure(call: Call<ValuesTracking>, t: Throwable) {
                    println("Problem at start tracking: ${t.message}")
                    // the server did not record the change: show the state it still has
                    running = !running
                    findViewById<Spinner>(R.id.account_spinner).visibility = if (running) Spinner.GONE else Spinner.VISIBLE
                    findViewById<Button>(R.id.button_start_stop)?.text = getString(if (running) R.string.stop else R.string.start)
                    Toast.makeText(this@MainActivity, "Tracking could not be changed", Toast.LENGTH_LONG).show()
                }

            })

        } else {
            println("Accounts list is emty")
        }
        // Logs the flipped state before any response has arrived.
        println("StartStop pressed: $running")
    }

    // gets the current user, shows his name and loads his accounts and geofence
    private fun showUsername() {
        service.getUser().enqueue(object : Callback<ValuesUser> {
            override fun onResponse(call: Call<ValuesUser>, response: Response<ValuesUser>) {
                if (response.isSuccessful) {
                    //response: Get the first name and display it in the UI
                    val firstname = response.body()?.firstname
                    val loc = response.body()?.location
                    // The accounts request needs the username, so it starts only after this reply.
                    getTimetrackAccounts(response.body()?.username!!)
                    val usernameLabel = findViewById<TextView>(R.id.lbl_username)
                    usernameLabel.text = "Hello " + firstname

                    //Build geofence object
                    if (loc == null) {
                        // Without a location no geofence is built, and the button shows a notice
                        // instead.
                        findViewById<Button>(R.id.button_start_stop)?.text = "No geofence set for you"
                        findViewById<Button>(R.id.button_start_stop)?.setBackgroundColor(resources.getColor(R.color.colorPrimaryDark))
                        Toast.makeText(
                            this@MainActivity,
                            "No geofence set for you",
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        // Coordinates and radius are passed through unchanged. The Geofence API
                        // reads the radius in metres.
                        initializeGeofence(loc.latitude, loc.longitude, loc.radius)
                    }

                } else {
                    println("Response not successful: " + response.code())
                }
            }

            override fun onFailure(call: Call<ValuesUser>, t: Throwable) {
                println("Response 'whoami' failed. ${t.message}")
            }

        })
    }

    //gets Timetrack-Accounts and adds them to the array itemList and calls initializeDropdown
    private fun getTimetrackAccounts(user: String) {
        // Filled inside the callback, after the response arrives.
        val itemList: MutableList<String> = arrayListOf()
        service.getAccounts(user).enqueue(object : Callback<EmbeddedAccounts> {
            override fun onResponse(call: Call<EmbeddedAccounts>, response: Response<EmbeddedAccounts>) {
                if (response.isSuccessful) {
                    // Assigned before initializeDropdown, because the selection listener indexes
                    // into it by position.
                    accounts = response.body()!!.accounts
                    val size = accounts.entries.size
                    if (size != 0) {
                        val accEntries = accounts.entries
                        for (entry in accEntries) {
                            // Concatenating with an empty string turns a null name into the text
                            // "null".
                            itemList.add("" + entry.name)
                        }
                    } else {
                        // The "None" placeholder tells the selection listener that there are no
                        // real accounts.
                        itemList.add("None")
                        initializeDropdown(itemList)
                        findViewById<TextInputEditText>(R.id.display_description).setText("You dont have any Timetrack Accounts")
                        Toast.makeText(
                            this@MainActivity,
                            "You dont have any Timetrack Accounts",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    initializeDropdown(itemList)
                    println("Dropdown initialized")
                }
            }

            override fun onFailure(call: Call<EmbeddedAccounts>, t: Throwable) {
                println("Failed to get accounts")
            }
        })
    }

    // fills the UI dropdown menu with timetrack accounts and shows the details of the selected one
    private fun initializeDropdown(accList: List<String>) {
        val dropdown = findViewById<Spinner>(R.id.account_spinner)
        // Items keep the order of accounts.entries, so a spinner position indexes both lists.
        val adapter = ArrayAdapter(this, R.layout.spinner_layout, accList)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        dropdown.adapter = adapter

        // A spinner reports its first item as selected once the adapter is laid out, so accName
        // gets the first account without any user action.
        dropdown.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                // With the placeholder, accName stays null, so callStartStop sends nothing, and
                // the revenue fields are hidden.
                if (accList.get(0) != "None") {
                    accName = accounts.entries[pos].name
                    findViewById<TextInputEditText>(R.id.display_description).setText(
                        accounts.entries[pos].description
                    )
                    findViewById<TextInputEditText>(R.id.display_revenue).setText(
                        accounts.entries[pos].revenue.toString()
                    )
                } else {
                    findViewById<TextInputEditText>(R.id.display_revenue).visibility = TextInputEditText.GONE
                    findViewById<TextInputLayout>(R.id.display_revenue_layout).visibility = TextInputEditText.GONE
                }
                println("Selected: " + accList[pos])
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                println("Nothing selected")
            }

        }
    }

    // Initialize geofence variables and add geofence to the geofencingClient
    private fun initializeGeofence(latitude: Double, longitude: Double, radius: Float) {
        geofencingClient = LocationServices.getGeofencingClient(this)
        // The request id is fixed, so adding again replaces the same geofence rather than adding a
        // second one.
        geofence = Geofence.Builder()
            .setRequestId("Test") //name of geofence
            .setCircularRegion(latitude, longitude, radius)//circular geofence for coordinates and radius
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
            .build()

        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                1000
            )
            // onRequestPermissionsResult adds the geofence once the user grants the permission
            return
        }
        // The success and failure listeners only log the outcome.
        geofencingClient.addGeofences(getGeofencingRequest(), geofencePendingIntent)?.run {
            addOnSuccessListener {
                println("Geofence added with: latitude: $latitude longitude: $longitude radius: $radius")
            }
            addOnFailureListener {
                println("Error: " + it.message)
                it.stackTrace.forEach { println(it) }
            }
        }

    }

    //builds GeofencingRequest (request configuration with geofence object)
    private fun getGeofencingRequest(): GeofencingRequest {
        return GeofencingRequest.Builder().apply {
            // INITIAL_TRIGGER_ENTER reports an enter event at once if the device is already inside
            // when the geofence is added.
            setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
            addGeofence(geofence)
        }.build()
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Runs after any of the permission requests. It adds the geofence only when the user reply
        // has already built one and fine location is now granted.
        if (::geofence.isInitialized && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // No listeners are attached here, so the outcome of this add is not logged.
            geofencingClient.addGeofences(getGeofencingRequest(), geofencePendingIntent)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including when the permission dialog closes.
        startLocationUpdates()
    }

    override fun onPause() {
        super.onPause()
        // Removal needs the same callback instance that was registered in onResume.
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }

    private fun startLocationUpdates() {
        // Updates start if either fine or coarse location is granted; a request is made only when
        // both are missing.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ), 1000
            )
            // the activity resumes when the user has answered, and asks again
            return
        }
        // Callbacks are delivered on the main looper.
        fusedLocationClient.requestLocationUpdates(
            locationRequest,
            locationCallback,
            Looper.getMainLooper()
        )
    }


    //This configures how fast we receive location updates
    private fun createLocationRequest() {
        // Intervals are in milliseconds: updates are wanted every 10 s and never more often than
        // every 5 s.
        locationRequest = LocationRequest.create().apply {
            //How fast, if there is a updated location
            interval = 10000
            //Limits the rate at which the app will get location updates, no matter what location-request setting is making it faster
            fastestInterval = 5000
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

    }

    /**
     * Not calling super keeps the back button from finishing this activity.
     */
    override fun onBackPressed() {
        //do nothing!
    }
}
