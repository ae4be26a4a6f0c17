package de.pelvera.geotracker.activities

import android.Manifest
import android.content.Intent
import android.view.View
import de.pelvera.geotracker.R
import de.pelvera.geotracker.logIn
import de.pelvera.geotracker.waitFor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @Test
    fun launcherStartsLoginWhichAsksForBackgroundLocation() {
        val context = RuntimeEnvironment.getApplication()
        val launch: Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(Login::class.java.name, launch.component!!.className)

        val login = Robolectric.buildActivity(Login::class.java, launch).setup().get()
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
            shadowOf(login).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun registerButtonOpensRegisterWhoseButtonIsNotYetImplemented() {
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        login.findViewById<View>(R.id.button_register).performClick()
        val started = shadowOf(login).nextStartedActivity
        assertEquals(Register::class.java.name, started.component!!.className)

        val register = Robolectric.buildActivity(Register::class.java, started).setup().get()
        register.findViewById<View>(R.id.button_login).performClick()
        assertEquals("Not yet implemented!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun goodCredentialsStoreTheIssuedTokenAndOpenTheMainScreen() {
        val login = logIn("anna", "anna123")
        val started = waitFor { shadowOf(login).nextStartedActivity }
        assertEquals(MainActivity::class.java.name, started.component!!.className)

        val token = File(login.filesDir, "JWToken").readText()
        val whoami = URL("http://tracking-server.example:5000/whoami").openConnection() as HttpURLConnection
        whoami.setRequestProperty("Authorization", token)
        assertEquals(200, whoami.responseCode)
    }

    @Test
    fun wrongPasswordShowsAToastAndStartsNothing() {
        val login = logIn("anna", "wrong")
        assertEquals("Wrong Username or Password!", waitFor { ShadowToast.getTextOfLatestToast() })
        ShadowLooper.idleMainLooper()
        assertNull(shadowOf(login).nextStartedActivity)
        assertEquals(false, File(login.filesDir, "JWToken").exists())
    }
}
