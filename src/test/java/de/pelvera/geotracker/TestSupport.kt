package de.pelvera.geotracker

import android.os.Looper
import android.view.View
import com.google.android.material.textfield.TextInputEditText
import de.pelvera.geotracker.activities.Login
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.IOException
import java.net.Socket
import java.time.Duration

private var stubServer: Process? = null

/** Starts the REST server's stand-in, stubs/TrackingServer.java, once for the whole test run. */
fun startStubServer() {
    if (serverUp()) return
    val java = File(System.getProperty("java.home"), "bin/java").path
    val process = ProcessBuilder(java, "stubs/TrackingServer.java").inheritIO().start()
    Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
    stubServer = process
    repeat(600) {
        if (serverUp()) return
        Thread.sleep(50)
    }
    throw AssertionError("the server's stand-in did not start")
}

/** Stops the stand-in, as a network failure; the next [startStubServer] starts it afresh. */
fun stopStubServer() {
    stubServer!!.destroy()
    stubServer!!.waitFor()
}

private fun serverUp() = try {
    Socket("127.0.0.1", 5000).close()
    true
} catch (e: IOException) {
    false
}

/** Runs the main looper, where Retrofit answers, until [value] gives something. */
fun <T : Any> waitFor(value: () -> T?): T {
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        value()?.let { return it }
        Thread.sleep(25)
    }
    throw AssertionError("timed out waiting for the server's answer")
}

fun waitUntil(done: () -> Boolean) = waitFor { done().takeIf { it } }

/** Starts Login as the launcher does, fills in the form and presses its login button. */
fun logIn(username: String, password: String): Login {
    startStubServer()
    val login = Robolectric.buildActivity(Login::class.java).setup().get()
    shadowOf(login).clearNextStartedActivities() // the permission request
    login.findViewById<TextInputEditText>(R.id.input_username).setText(username)
    login.findViewById<TextInputEditText>(R.id.input_password).setText(password)
    login.findViewById<View>(R.id.button_login).performClick()
    return login
}
