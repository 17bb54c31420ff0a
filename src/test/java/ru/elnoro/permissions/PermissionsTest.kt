package ru.elnoro.permissions

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.READ_MEDIA_AUDIO
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import ru.elnoro.asusr.TrackerService
import ru.elnoro.asusr.clickInDialogSaying
import ru.elnoro.asusr.openTodosAfterUpdateCheck
import ru.elnoro.message.R as MR

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * asked holds the prompt's permissions, granted and denied the request codes that
     * onRequestResult reported, and nowGranted what isGranted says afterwards.
     */
    private class Outcome(val asked: List<String>, val granted: List<Int>, val denied: List<Int>, val nowGranted: Boolean)

    /**
     * Asks for media storage as the app does (one type a request, the answers taken from the
     * contract's map); the user allows everything but [refused].
     */
    private fun askForMediaStorage(refused: String?): Outcome {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val permissions = Permissions(activity, arrayOf(Permissions.PT_MEDIA_STORAGE))
        // request assigns codes before any answer can arrive; the launcher's callback reads it
        // only when the result is delivered.
        var codes: Array<Int>? = null
        var granted = listOf<Int>()
        var denied = listOf<Int>()
        val launcher = activity.activityResultRegistry.register("ask", ActivityResultContracts.RequestMultiplePermissions()) {
            // A second Permissions without types handles the answer, so the outcome depends only
            // on the codes and booleans passed in.
            Permissions(activity).onRequestResult(codes, it.values.toBooleanArray(), { g -> granted = g.toList() }, { d -> denied = d.toList() })
        }
        codes = permissions.request(launcher)
        val request = shadowOf(activity).lastRequestedPermission
        val asked = request.requestedPermissions.toList()
        // The shadow grants all but the refused permission before the result arrives, so isGranted
        // afterwards reflects the user's answer.
        shadowOf(app).grantPermissions(*asked.filter { it != refused }.toTypedArray())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(asked.size) { if (asked[it] == refused) PackageManager.PERMISSION_DENIED else PackageManager.PERMISSION_GRANTED })
        return Outcome(asked, granted, denied, permissions.isGranted()!![0])
    }

    @Test
    fun mediaStorageNeedsEveryMediaTypeOnSdk35() {
        val outcome = askForMediaStorage(refused = READ_MEDIA_VIDEO)
        // On SDK 35 the three media permissions go in one prompt. Refusing only video still puts
        // the type's code in denied and nothing in granted.
        assertEquals(listOf(READ_MEDIA_AUDIO, READ_MEDIA_IMAGES, READ_MEDIA_VIDEO), outcome.asked)
        assertEquals(listOf<Int>(), outcome.granted)
        assertEquals(listOf(Permissions.PRC_MEDIA_STORAGE), outcome.denied)
        assertFalse(outcome.nowGranted)
    }

    @Test
    fun mediaStorageIsExternalStorageBelowSdk33() {
        // Robolectric runs whole on SDK 35 alone here, so the device's SDK level is set as an older device reports it.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        // SDK_INT is set back to 35 in finally, so later code sees the level the tests otherwise
        // run on.
        val outcome = try { askForMediaStorage(refused = null) } finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35) }
        // Below 33 the type is the single READ_EXTERNAL_STORAGE, and allowing it puts the code in
        // granted.
        assertEquals(listOf(READ_EXTERNAL_STORAGE), outcome.asked)
        assertEquals(listOf(Permissions.PRC_MEDIA_STORAGE), outcome.granted)
        assertEquals(listOf<Int>(), outcome.denied)
        assertTrue(outcome.nowGranted)
    }

    @Test
    fun refusedLocationShowsTheDeniedMessageWithTheWayToSettings() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION, true)
        val todos = openTodosAfterUpdateCheck()
        todos.binding.bStartWork.performClick()
        clickInDialogSaying(todos.getString(MR.string.msg_really_want_to_start_work))
        assertNull("asked before the explanation", shadowOf(todos.requireActivity()).lastRequestedPermission)
        clickInDialogSaying(todos.getString(MR.string.msg_pt_location_data))

        val request = shadowOf(todos.requireActivity()).lastRequestedPermission
        todos.requireActivity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        // The denied dialog lists each refused type after msg_grant_following_permissions_later as
        // "\n\n - " plus its explanation. The neutral button is the one that opens settings.
        clickInDialogSaying(todos.getString(MR.string.msg_grant_following_permissions_later) + "\n\n - " +
            todos.getString(MR.string.msg_pt_location_data), android.content.DialogInterface.BUTTON_NEUTRAL)

        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings screen is this package's app details page, where location can be granted
        // later.
        assertEquals("package:${app.packageName}", settings.dataString)
        // Refusing leaves work off: no tracker intent was queued and no instance exists.
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.none { it.component!!.className == TrackerService::class.java.name })
        assertNull(TrackerService.instance)
    }
}
