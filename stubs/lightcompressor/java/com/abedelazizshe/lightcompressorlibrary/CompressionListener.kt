// Stand-in for com.abedelazizshe.lightcompressorlibrary.CompressionListener of the LightCompressor
// video library, which no registry here serves. Same callbacks as the library's listener.
package com.abedelazizshe.lightcompressorlibrary

interface CompressionListener {
    fun onStart(index: Int)
    fun onSuccess(index: Int, size: Long, path: String?)
    fun onFailure(index: Int, failureMessage: String)
    fun onProgress(index: Int, percent: Float)
    fun onCancelled(index: Int)
}
