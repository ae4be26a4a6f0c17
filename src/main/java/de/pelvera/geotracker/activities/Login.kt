/*
 * Login screen that requests background location permission, then posts the entered credentials
 * through a Retrofit GeofenceService. On a successful response, the Authorization header is
 * written to the private file "JWToken" and MainActivity is started. On a failed response, a toast
 * is shown. Register is opened from a second button.
 */
package de.pelvera.geotracker.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputEditText
import de.pelvera.geotracker.R
import de.pelvera.geotracker.retrofit.GeofenceService
import de.pelvera.geotracker.retrofit.ValuesUserLogin
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class Login : AppCompatActivity() {
    lateinit var service: GeofenceService;
    lateinit var login: TextView;
    lateinit var reg: TextView;
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // The permission request runs on every creation until it is granted, and request code 1000
        // is passed along with it.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                1000
            )
        }

        // Gson converts the ValuesUserLogin body to JSON, and the service instance is rebuilt each
        // time the activity is created.
        val retrofit = Retrofit.Builder()
            .baseUrl("http://geotracker.example:5000")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        service = retrofit.create(GeofenceService::class.java)

        login = findViewById(R.id.button_login)
        login.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // This replaces the activity's own intent with one for MainActivity. The success
                // branch later calls startActivity(intent), which therefore opens MainActivity
                // rather than relaunching Login.
                this@Login.intent = Intent(this@Login, MainActivity::class.java)
                this@Login.login()
            }

        })
        reg = findViewById(R.id.button_register)
        reg.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                this@Login.register()
            }

        })
    }

    private fun register() {
        val intent = Intent(this, Register::class.java)
        this@Login.startActivity(intent)
    }

    private fun login() {
        val username = findViewById<TextInputEditText>(R.id.input_username).text.toString()
        val password = findViewById<TextInputEditText>(R.id.input_password).text.toString()
        // The call is asynchronous, and Retrofit on Android delivers these callbacks on the main
        // thread, so the toast and startActivity can run there directly.
        service.login(ValuesUserLogin(username, password))
            .enqueue(object : retrofit2.Callback<Void>{
                override fun onResponse(call: Call<Void>, response: Response<Void>?) {
                    if (response != null && response.isSuccessful){
                        val token = response.headers().get("Authorization");
                        // Any earlier token file is removed before the new header value is
                        // written, so the file holds only the latest token.
                        this@Login.deleteFile("JWToken");
                        this@Login.openFileOutput("JWToken", MODE_PRIVATE).use {
                            it.write(token!!.toByteArray())
                        }

                        println(response.code())
                        startActivity(intent)
                    }
                    else if (response != null){
                        println(response.code())
                        Toast.makeText(this@Login, "Wrong Username or Password!",
                            Toast.LENGTH_LONG).show()
                    }
                    else {
                        println("Response is null")
                    }
                }

                // A network or conversion failure is only printed, so the user gets no feedback.
                override fun onFailure(call: Call<Void>, t: Throwable) {
                    println("Error: $t")
                }
            })
    }


}
