/*
 * Runs as a started, never-bound foreground service. Each start command posts an ongoing
 * notification and subscribes one listener to whichever of the GPS and network providers the
 * device has. Only after that does it publish itself through the companion's instance. The
 * listener overwrites a single LocationData with every fix, so readers always see the newest fix
 * from either provider, never a merge of the two. stop() clears instance unconditionally, while
 * onDestroy() clears it only if it still points at this object.
 */
package ru.elnoro.asusr

// TrackerService: the foreground service (type location) that runs while the user works
// (started by TodosFragment.startWork, stopped through instance?.stop()). It keeps the latest
// location fix of the GPS and network providers in locationData, which stamps the media taken
// meanwhile, and holds the contents of the last opened todo (todoContentItems, todoPosition).

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import ru.elnoro.adapters.TodoContentsAdapter

class TrackerService : Service() {

    companion object {
        /**
         * Notification id for startForeground; it must be nonzero, because startForeground rejects
         * zero.
         */
        const val TRACKER_SERVICE_ID = 1
        /**
         * Set only at the end of onStartCommand, so isRunning() turns true only after the
         * notification and the location requests are in place.
         */
        var instance: TrackerService? = null
        /**
         * Kept in the companion, so it outlives any one service object; nothing in this class
         * clears it, not even stop().
         */
        val todoContentItems = ArrayList<TodoContentsAdapter.TodoContentItem>()
        /**
         * -1 means no position is held; nothing in this class sets it.
         */
        var todoPosition = -1

        fun isRunning(): Boolean = instance != null
    }

    /**
     * The latest location fix; null until the first one arrives.
     */
    class LocationData {
        var latitude: Double? = null
        var longitude: Double? = null
    }

    /**
     * Both providers write into this one holder, so latitude and longitude always come from the
     * fix that arrived last.
     */
    val locationData = LocationData()

    /**
     * Fixes are delivered on the main looper (see onStartCommand), so the two writes below never
     * interleave with readers on that thread.
     */
    private val locationListener = LocationListener { location ->
        locationData.latitude = location.latitude
        locationData.longitude = location.longitude
    }

    /**
     * Binding is refused; the service is driven only by start commands and stop().
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val channelId = getString(R.string.ts_notification_channel_id)
        // Creating a channel that already exists does not duplicate it, so repeating this on every
        // start command is allowed.
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannel(channelId, getString(R.string.ts_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT)
        )
        val notification = NotificationCompat.Builder(this, channelId).apply {
            // Ongoing keeps the user from swiping the notification away while work runs.
            setOngoing(true)
            setSmallIcon(R.drawable.ic_tracker_service)
            setContentTitle(getString(R.string.ts_notification_title))
            setContentText(getString(R.string.ts_notification_text))
        }.build()
        startForeground(TRACKER_SERVICE_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)

        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            // Providers the device lacks are skipped, because requesting updates from an absent
            // provider throws.
            if (provider in locationManager.allProviders) {
                // A zero interval and zero distance ask for every fix the provider produces. A
                // repeated start command registers the same listener again, which replaces the
                // earlier registration.
                locationManager.requestLocationUpdates(provider, 0L, 0f, locationListener, Looper.getMainLooper())
            }
        }
        instance = this
        // Sticky: if the process is killed, the system restarts the service with a null intent,
        // which this method never reads.
        return START_STICKY
    }

    fun stop() {
        // Cleared first, so isRunning() is false before teardown finishes.
        instance = null
        (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(locationListener)
        stopForeground(STOP_FOREGROUND_REMOVE)
        // onDestroy follows and removes the updates a second time.
        stopSelf()
    }

    override fun onDestroy() {
        (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(locationListener)
        // The guard keeps the destroy of an older object from clearing instance after a newer one
        // has set it.
        if (instance == this) instance = null
        super.onDestroy()
    }
}
