package ru.elnoro.asusr

import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Seeded in stubs/backend/seed.json. */
const val WORKER_LOGIN = "worker@example.com"
const val WORKER_PASSWORD = "password"
const val WORKER_FULL_NAME = "Иванов Иван Иванович"

/**
 * Runs the main looper until [condition] holds: the app's requests run on their own threads and
 * its coroutines poll with delay(), so the clock has to move as well.
 */
fun waitUntil(what: String, seconds: Long = 20, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
}

/** Logs in through LogInActivity's form and waits until it starts MainActivity. */
fun logInThroughTheForm(intent: Intent? = null, login: String = WORKER_LOGIN, password: String = WORKER_PASSWORD): LogInActivity {
    val logIn = Robolectric.buildActivity(LogInActivity::class.java, intent).setup().get()
    logIn.binding.tietEmail.setText(login)
    logIn.binding.tietPassword.setText(password)
    logIn.binding.bLogIn.performClick()
    waitUntil("MainActivity") { shadowOf(logIn).peekNextStartedActivity() != null }
    return logIn
}

/** Logs in through the form and opens the MainActivity it starts. */
fun logInAndOpenMain(intent: Intent? = null, login: String = WORKER_LOGIN, password: String = WORKER_PASSWORD): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, shadowOf(logInThroughTheForm(intent, login, password)).nextStartedActivity).setup().get()
