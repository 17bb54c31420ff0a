package ru.elnoro.asusr

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.elnoro.message.R as MR

@RunWith(RobolectricTestRunner::class)
class WorkJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val locationManager get() = app.getSystemService(LocationManager::class.java)

    @Before
    fun hostHasLocation() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION, true)
    }

    @After
    fun stopTracker() {
        // Stops any tracker a test left running, so it does not outlast its test. The safe call
        // does nothing when none runs.
        TrackerService.instance?.stop()
    }

    /**
     * nextStartedService hands out and removes the oldest queued intent and returns null once the
     * queue is empty, which ends the sequence. Each call therefore sees only services started
     * since the previous call.
     */
    private fun startedServices() = generateSequence { shadowOf(app).nextStartedService }.toList()

    private fun assertWorking(todos: TodosFragment, working: Boolean) {
        // Working shows the duration and the stop button and hides start; not working is the
        // reverse. For example, false expects duration GONE, stop GONE and start VISIBLE.
        val (shown, hidden) = if (working) View.VISIBLE to View.GONE else View.GONE to View.VISIBLE
        assertEquals(shown, todos.binding.tvWorkDuration.visibility)
        assertEquals(shown, todos.binding.bStopWork.visibility)
        assertEquals(hidden, todos.binding.bStartWork.visibility)
    }

    @Test
    fun startWorkAsksForLocationRunsTheTrackerAndStopWorkStopsIt() {
        val todos = openTodosAfterUpdateCheck()
        todos.binding.bStartWork.performClick()
        clickInDialogSaying(todos.getString(MR.string.msg_really_want_to_start_work))
        clickInDialogSaying(todos.getString(MR.string.msg_pt_location_data))

        // The system's permission prompt: the user allows.
        val request = shadowOf(todos.requireActivity()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
            request.requestedPermissions.toList())
        // The shadow is granted first so a later permission check by the app sees the grant. The
        // result callback alone does not change it.
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        todos.requireActivity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(2) { PackageManager.PERMISSION_GRANTED })

        // The host starts the foreground service the app asked for.
        val started = startedServices().single { it.component!!.className == TrackerService::class.java.name }
        // single fails on none or on two tracker intents, so a duplicate start also fails.
        // startTracker then creates the service from that intent.
        val service = startTracker(started)
        assertSame(service, TrackerService.instance)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        waitUntil("the work duration") { todos.binding.tvWorkDuration.text == todos.getString(R.string.tv_working) }
        assertWorking(todos, true)

        // The fix goes through the shadow LocationManager. Idling the main looper delivers it to
        // listeners registered there before the assertions read locationData.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 55.7558
            longitude = 37.6173
        })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(55.7558, service.locationData.latitude!!, 1e-9)
        assertEquals(37.6173, service.locationData.longitude!!, 1e-9)

        todos.binding.bStopWork.performClick()
        clickInDialogSaying(todos.getString(MR.string.msg_really_want_to_stop_work))
        // Stopping takes effect at once: the shared instance is cleared, the service stopped
        // itself, and the start button is back.
        assertNull(TrackerService.instance)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertWorking(todos, false)
    }

    @Test
    fun aTrackerAlreadyRunningShowsTheWorkingControls() {
        // The tracker runs before the screen opens, so the screen must find it on its own and show
        // the working controls.
        startTracker()
        val todos = openTodosAfterUpdateCheck()
        waitUntil("the work duration") { todos.binding.tvWorkDuration.text == todos.getString(R.string.tv_working) }
        assertWorking(todos, true)
    }

    @Test
    fun withoutLocationWorkDoesNotStart() {
        val todos = openTodosAfterUpdateCheck()
        // The feature is removed after the screen opened, so the check is made on the click
        // itself. Its message comes before any confirmation.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION, false)
        todos.binding.bStartWork.performClick()
        clickInDialogSaying(todos.getString(MR.string.msg_location_not_found))

        // Location present but switched off; the permissions are already granted, so nothing is asked.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION, true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locationManager).setLocationEnabled(false)
        todos.binding.bStartWork.performClick()
        clickInDialogSaying(todos.getString(MR.string.msg_really_want_to_start_work))
        // Here the confirmation comes first and the disabled-location message second, the reverse
        // of the missing-feature case.
        clickInDialogSaying(todos.getString(MR.string.msg_location_disabled))
        assertNull(shadowOf(todos.requireActivity()).lastRequestedPermission)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity.action)
        assertTrue(startedServices().none { it.component!!.className == TrackerService::class.java.name })
        assertWorking(todos, false)
    }
}
