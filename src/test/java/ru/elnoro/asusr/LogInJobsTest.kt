package ru.elnoro.asusr

import android.content.Intent
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LogInJobsTest {
    private fun logIn(login: String, password: String, intent: Intent? = null): LogInActivity {
        val activity = Robolectric.buildActivity(LogInActivity::class.java, intent).setup().get()
        activity.binding.tietEmail.setText(login)
        activity.binding.tietPassword.setText(password)
        activity.binding.bLogIn.performClick()
        return activity
    }

    @Test
    fun logInStoresTheSessionAndOpensTheTodos() {
        val activity = logIn(WORKER_LOGIN, WORKER_PASSWORD, Intent().putExtra("todo_id", "100002"))
        waitUntil("MainActivity") { shadowOf(activity).peekNextStartedActivity() != null }
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals(100002L, started.getLongExtra("todo_id", 0))
        assertNotNull(activity.getSharedPreferences(activity.getString(R.string.fk_cookies), 0).getString("PHPSESSID", null))
        assertEquals(WORKER_FULL_NAME, LogInActivity.userFullName)
    }

    @Test
    fun wrongPasswordMarksTheEmailField() {
        val activity = logIn(WORKER_LOGIN, "wrong")
        val emailWrapper = activity.binding.tietEmail.parent.parent as TextInputLayout
        waitUntil("the e-mail field's error") { emailWrapper.error != null }
        assertEquals(activity.getString(R.string.til_first_name_wrapper_error), emailWrapper.error)
    }
}
