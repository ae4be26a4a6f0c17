/*
 * Registration screen whose button only shows a "Not yet implemented!" toast, so no account is
 * created and no network call is made.
 */
package de.pelvera.geotracker.activities

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import de.pelvera.geotracker.R

class Register : AppCompatActivity() {
    lateinit var reg : TextView;
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        // The register layout reuses the id button_login for its submit button, so this lookup has
        // to match that id.
        reg = findViewById(R.id.button_login)
        reg.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                this@Register.createAccount()
            }

        })
    }

    private fun createAccount() {
        Toast.makeText(this, "Not yet implemented!",
                Toast.LENGTH_LONG).show()
    }
}
