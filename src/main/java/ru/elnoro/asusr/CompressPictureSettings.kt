/*
 * Configures a Compressor compression to write JPEG output at quality 30 on Bitmap's 0–100 scale.
 * As a singleton function object, it can be passed wherever a Compression configuration lambda is
 * expected.
 */
package ru.elnoro.asusr

import android.graphics.Bitmap
import id.zelory.compressor.constraint.Compression
import id.zelory.compressor.constraint.format
import id.zelory.compressor.constraint.quality

object CompressPictureSettings : ((Compression) -> Unit) {
    override fun invoke(compression: Compression)
    {
        compression.format(Bitmap.CompressFormat.JPEG)
        compression.quality(30)
    }
}
