package ru.elnoro.asusr

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.elnoro.adapters.RemoteTcMediaAdapter
import ru.elnoro.adapters.TodoContentsAdapter

/**
 * timerJob.element must hold a job before the first call, since it is dereferenced with !!.
 */
internal suspend fun UploaderService.runOnStartCommandLoop(
    timerJob: Ref.ObjectRef<CompletableJob?>,
    notificationManager: NotificationManagerCompat,
    serviceNotification: NotificationCompat.Builder,
    someFilesSkipped: Ref.BooleanRef
) {
    while (true) {
        // A countdown still running would overwrite the new text, so zero time is shown and its
        // job is cancelled before work starts.
        if (timerJob.element!!.isActive) {
            notificationManager.notify(
                UploaderService.UPLOADER_SERVICE_ID, serviceNotification.setContentText(
                    getString(R.string.us_notification_text_4, UploaderService.getMSS(0))
                ).build()
            )
            timerJob.element!!.cancel()
        }
        // This is the only exit, and the queue is checked again on each pass, so items added
        // during the pause are picked up.
        if (UploaderService.tciQueue.isEmpty()) {
            stop()
            notificationManager.cancel(UploaderService.UPLOADER_SERVICE_ID)
            break
        } else {
            var submitResult: Int? = null
            var mediaUploadResult: Int? = null

            // Only one unit of work is handled per pass, and its position is 1-based, e.g. the
            // third of five items reads 3 of 5.
            val firstItemWithPendingTodo = UploaderService.tciQueue.firstOrNull { it.itemType == TodoContentsAdapter.IT_SUBMITTING }
            if (firstItemWithPendingTodo != null) {
                val notificationText =
                    "${getString(R.string.us_notification_text_0)}\n${
                        getString(
                            R.string.us_notification_text_2,
                            UploaderService.tciQueue.indexOf(firstItemWithPendingTodo) + 1,
                            UploaderService.tciQueue.size
                        )
                    }"
                notificationManager.notify(
                    UploaderService.UPLOADER_SERVICE_ID,
                    serviceNotification.setContentText(notificationText).build()
                )
                submitResult =
                    UploaderService.submitQueuedItem(
                        this,
                        uploaderJobScope,
                        firstItemWithPendingTodo
                    )
            } else {
                val firstItemWithPendingFile =
                    UploaderService.tciQueue.firstOrNull {
                        (it.itemType == TodoContentsAdapter.IT_SUBMITTED) && it.remoteTcMediaItems?.any { it.itemType == RemoteTcMediaAdapter.IT_SUBMIT_PENDING } == true
                    }
                if (firstItemWithPendingFile != null) {
                    val firstPendingFile =
                        firstItemWithPendingFile.remoteTcMediaItems!!.firstOrNull { it.itemType == RemoteTcMediaAdapter.IT_SUBMIT_PENDING }
                    if (firstPendingFile != null) {
                        // Kept in a Ref so the progress callback can replace the text with byte
                        // counts and a percentage.
                        val notificationText = Ref.ObjectRef<String>()
                        notificationText.element =
                            "${getString(R.string.us_notification_text_1)}\n${
                                getString(
                                    R.string.us_notification_text_3,
                                    firstItemWithPendingFile.remoteTcMediaItems!!.indexOf(
                                        firstPendingFile
                                    ) + 1,
                                    firstItemWithPendingFile.remoteTcMediaItems!!.size
                                )
                            }"
                        notificationManager.notify(
                            UploaderService.UPLOADER_SERVICE_ID,
                            serviceNotification.setContentText(notificationText.element).build()
                        )
                        // Suspends until the upload attempt ends, and its Int result is compared
                        // below with RemoteTcMediaAdapter item types.
                        mediaUploadResult = UploaderService.submitMediaFile(
                            this,
                            this,
                            uploaderJobScope,
                            firstItemWithPendingFile,
                            firstPendingFile,
                            UploaderServiceOnStartCommandProgress(
                                notificationText,
                                this,
                                firstItemWithPendingFile,
                                firstPendingFile,
                                notificationManager,
                                serviceNotification
                            )
                        )
                    }
                }
            }
            // An IT_NOT_SUBMITTED file sets the flag for the rest of the run, which adds an extra
            // line to later countdown and empty-queue texts.
            if (!someFilesSkipped.element && (mediaUploadResult == RemoteTcMediaAdapter.IT_NOT_SUBMITTED)) {
                someFilesSkipped.element = true
            }
            // Long pause after these results, short retry otherwise
            uploaderInterval =
                when (submitResult == TodoContentsAdapter.IT_SUBMITTING || mediaUploadResult == RemoteTcMediaAdapter.IT_SUBMIT_PENDING) {
                    false -> UploaderService.MIN_UPLOADER_INTERVAL
                    true -> UploaderService.MAX_UPLOADER_INTERVAL
                }
            when (UploaderService.tciQueue.isEmpty()) {
                false -> {
                    // A fresh job is made each pass, since the last one was cancelled.
                    timerJob.element = SupervisorJob()
                    val timerCounter = Ref.IntRef()
                    // Whole seconds come from the millisecond interval by integer division, e.g.
                    // 30000 gives 30 and 1500 gives 1.
                    timerCounter.element = uploaderInterval / 1000
                    val timerScope = CoroutineScope(
                        Dispatchers.IO + timerJob.element!!
                    )
                    timerScope.launch {
                        runOnStartCommandTimer(
                            timerCounter,
                            someFilesSkipped,
                            notificationManager,
                            serviceNotification,
                            timerJob
                        )
                    }
                }

                true -> {
                    // The queue emptied during this pass, and the skipped-files line is appended
                    // if any file was skipped.
                    val emptyNotificationText = when (someFilesSkipped.element) {
                        false -> getString(R.string.us_notification_text_5)
                        true -> "${getString(R.string.us_notification_text_5)}\n${
                            getString(
                                R.string.us_notification_text_6
                            )
                        }"
                    }
                    notificationManager.notify(
                        UploaderService.UPLOADER_SERVICE_ID, serviceNotification
                            .setContentText(emptyNotificationText).build()
                    )
                    // With no MainActivity instance, the wait before the next pass, which stops
                    // the service unless items arrive, is cut to the minimum.
                    when (MainActivity.instance != null) {
                        true -> {}
                        false -> uploaderInterval = UploaderService.MIN_UPLOADER_INTERVAL
                    }
                }
            }
            // This is the same span that the countdown covers in one-second steps.
            delay(uploaderInterval.toLong())
        }
    }
}
