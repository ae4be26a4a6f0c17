/*
 * Settings screen with a toolbar whose navigation icon goes back and a submit button that only
 * shows a toast, so nothing is read or stored.
 */
package de.pelvera.geotracker.activities

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import de.pelvera.geotracker.R

class Settings : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val toolbar: MaterialToolbar = findViewById(R.id.my_toolbar)

        // The toolbar's navigation icon behaves like the system back action and returns to the
        // previous screen.
        toolbar.setNavigationOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                onBackPressed()
            }

        })


        // Submit ignores any inputs on this screen and only shows the notice.
        val submit = findViewById<TextView>(R.id.button_submit)
        submit.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                Toast.makeText(this@Settings, "Not yet implemented!",
                    Toast.LENGTH_LONG).show()
            }

        })
    }
}
