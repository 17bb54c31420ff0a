/*
 * Each second it shows the remaining time via getMSS, plus the skipped-files line when the shared
 * flag is set, then decrements the counter. At zero it shows getMSS(0), cancels timerJob and
 * returns, so the upload loop finds the job inactive.
 */
package ru.elnoro.asusr

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.delay

// Counts down the seconds until the next queue pass in the service notification
internal suspend fun UploaderService.runOnStartCommandTimer(
    timerCounter: Ref.IntRef,
    someFilesSkipped: Ref.BooleanRef,
    notificationManager: NotificationManagerCompat,
    serviceNotification: NotificationCompat.Builder,
    timerJob: Ref.ObjectRef<CompletableJob?>
) {
    while (true) {
        // Example: a counter of 3 shows 3, 2 and 1 a second apart, then zero on the fourth pass,
        // and a counter of 0, from an interval under a second, comes straight here.
        if (timerCounter.element <= 0) {
            val timerText = when (someFilesSkipped.element) {
                false -> getString(
                    R.string.us_notification_text_4,
                    UploaderService.getMSS(0)
                )

                true -> "${
                    getString(
                        R.string.us_notification_text_4,
                        UploaderService.getMSS(0)
                    )
                }\n${getString(R.string.us_notification_text_6)}"
            }
            notificationManager.notify(
                UploaderService.UPLOADER_SERVICE_ID,
                serviceNotification.setContentText(timerText).build()
            )
            // The check skips cancelling when the loop has already done so, and break ends the
            // coroutine either way.
            if (timerJob.element!!.isActive) {
                timerJob.element!!.cancel()
            }
            break
        } else {
            val timerText = when (someFilesSkipped.element) {
                false -> getString(
                    R.string.us_notification_text_4,
                    UploaderService.getMSS(timerCounter.element)
                )

                true -> "${
                    getString(
                        R.string.us_notification_text_4,
                        UploaderService.getMSS(timerCounter.element)
                    )
                }\n${getString(R.string.us_notification_text_6)}"
            }
            notificationManager.notify(
                UploaderService.UPLOADER_SERVICE_ID,
                serviceNotification.setContentText(timerText).build()
            )
            timerCounter.element -= 1
            delay(1000)
        }
    }
}
