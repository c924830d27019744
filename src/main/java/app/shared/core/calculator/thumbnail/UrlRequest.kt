/*
 * Fetches a web page and finds the first meta tag carrying property="og:image". It takes that
 * tag's content value, then downloads and decodes the image it names, resolved against the page
 * url. A missing tag or an undecodable image gives IOException.
 */
package app.shared.core.calculator.thumbnail

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException
import java.net.URL

/**
 * Loads the page at the link and the image that its og:image meta tag names.
 */
class UrlRequest(private val url: String) {

    fun loadBitmap(): Bitmap {
        val pageUrl = URL(url)
        val page = pageUrl.readText()
        val image = Regex("<meta[^>]*>").findAll(page).map { it.value }
            .firstOrNull { it.contains("property=\"og:image\"") }
            ?.let { Regex("content=\"([^\"]*)\"").find(it)?.groupValues?.get(1) }
            ?: throw IOException("no og:image on $url")
        // A relative value such as /thumb.png resolves against the page's host. &amp; is unescaped
        // because the value was read from HTML.
        return URL(pageUrl, image.replace("&amp;", "&")).openStream().use {
            BitmapFactory.decodeStream(it)
        } ?: throw IOException("no image at $image")
    }
}
