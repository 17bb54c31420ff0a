/*
 * Progress callback for one media upload: from the uploaded and total bytes it rebuilds the
 * notification text with the file's position, both sizes formatted and a percentage, and shows a
 * progress bar. It writes the text into the Ref shared with the upload loop and reuses the
 * service's notification builder.
 */
package ru.elnoro.asusr

import android.text.format.Formatter
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import ru.elnoro.adapters.RemoteTcMediaAdapter

internal class UploaderServiceOnStartCommandProgress(
    private val notificationText: Ref.ObjectRef<String>,
    private val uploaderService: UploaderService,
    private val firstItemWithPendingFile: UploaderService.QueuedTodoContentItem,
    private val firstPendingFile: RemoteTcMediaAdapter.RemoteTcMediaItem,
    private val notificationManager: NotificationManagerCompat,
    private val serviceNotification: NotificationCompat.Builder
) : (Long, Long) -> Unit {
    override fun invoke(uploaded: Long, total: Long) {
        // Integer division runs before ceil, e.g. 1023 of 2048 bytes gives 49, and total must be
        // non-zero, as Long division by zero throws.
        val progressInt = ceil((100 * uploaded / total).toDouble()).toInt()
        notificationText.element =
            "${uploaderService.getString(R.string.us_notification_text_1)}\n${
                uploaderService.getString(
                    R.string.us_notification_text_3,
                    firstItemWithPendingFile.remoteTcMediaItems!!.indexOf(firstPendingFile) + 1,
                    firstItemWithPendingFile.remoteTcMediaItems!!.size
                )
            }\n\n${
                Formatter.formatFileSize(
                    uploaderService,
                    uploaded
                )
            } / ${
                Formatter.formatFileSize(
                    uploaderService,
                    total
                )
            } (${progressInt}%)"
        notificationManager.notify(
            UploaderService.UPLOADER_SERVICE_ID, serviceNotification
                .setContentText(notificationText.element)
                .setProgress(100, progressInt, false).build()
        )
        // At 100 percent the bar is removed, and the shared builder keeps that, so later loop
        // notifications show no bar.
        if (progressInt == 100) {
            notificationManager.notify(
                UploaderService.UPLOADER_SERVICE_ID, serviceNotification
                    .setProgress(0, 0, false).build()
            )
        }
    }
}
