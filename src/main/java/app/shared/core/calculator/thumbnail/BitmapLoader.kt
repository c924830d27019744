/*
 * Takes the frame at time 0 of a video uri with MediaMetadataRetriever and returns it. It throws
 * IllegalStateException when no frame comes back, and the retriever is released on every path.
 */
package app.shared.core.calculator.thumbnail

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri

/**
 * Reads a frame of the picked video as its thumbnail.
 */
class BitmapLoader(private val context: Context, private val uri: Uri) {

    fun loadBitmap(): Bitmap {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            return checkNotNull(retriever.getFrameAtTime(0)) { "no frame in $uri" }
        } finally {
            retriever.release()
        }
    }
}
