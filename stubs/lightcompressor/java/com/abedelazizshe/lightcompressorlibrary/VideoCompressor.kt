// Stand-in for com.abedelazizshe.lightcompressorlibrary.VideoCompressor of the LightCompressor
// video library, which no registry here serves. It does not re-encode: on a background thread it
// copies each input (read through the content resolver) to the place the storage configuration
// names and reports to the listener on the main thread, as the library does: onStart, onProgress
// a few times, then onSuccess(index, size, path) with the output's size and path, or
// onFailure(index, message) when reading or writing fails.
package com.abedelazizshe.lightcompressorlibrary

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import com.abedelazizshe.lightcompressorlibrary.config.Configuration
import com.abedelazizshe.lightcompressorlibrary.config.StorageConfiguration
import java.io.File

/**
 * The stub ignores isStreamable and configureWith, whereas the library uses them to prepare the
 * output for streaming and to set quality, bitrate and size. The stub also has no way to cancel
 * and never calls onCancelled.
 */
object VideoCompressor {
    @JvmStatic
    fun start(
        context: Context,
        uris: List<Uri>,
        isStreamable: Boolean = false,
        storageConfiguration: StorageConfiguration,
        configureWith: Configuration,
        listener: CompressionListener,
    ) {
        val appContext = context.applicationContext
        val mainHandler = Handler(Looper.getMainLooper())
        Thread {
            uris.forEachIndexed { index, uri ->
                mainHandler.post { listener.onStart(index) }
                try {
                    val fileName = storageConfiguration.fileName ?: "${System.currentTimeMillis()}.mp4"
                    val output = if (storageConfiguration.isExternal) {
                        File(Environment.getExternalStorageDirectory(),
                            (storageConfiguration.saveAt ?: Environment.DIRECTORY_MOVIES) + "/" + fileName)
                    } else {
                        File(appContext.filesDir, fileName)
                    }
                    output.parentFile?.mkdirs()
                    mainHandler.post { listener.onProgress(index, 0f) }
                    appContext.contentResolver.openInputStream(uri)!!.use { input ->
                        output.outputStream().use { input.copyTo(it) }
                    }
                    mainHandler.post { listener.onProgress(index, 100f) }
                    val size = output.length()
                    mainHandler.post { listener.onSuccess(index, size, output.path) }
                } catch (ex: Exception) {
                    mainHandler.post { listener.onFailure(index, ex.message ?: ex.toString()) }
                }
            }
        }.start()
    }
}
