/*
 * Robolectric tests that launch MainActivity, take its single ForYouCalculatorFragment, and drive
 * the screen through clicks, the clipboard, share intents and activity results. A MockWebServer
 * plays every remote party. Its dispatcher answers rank requests with rankAnswer and records each
 * video asked for. It also serves a video page whose og:image names a 6 by 4 PNG. The server's url
 * is put in the functions.url system property before each test. waitFor pumps the main looper,
 * because results arrive through background work, view animations and delayed posts.
 */
package com.dramevik.app.success_calculator

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.dramevik.app.MainActivity
import com.dramevik.dubsmash.R
import com.warkiz.widget.IndicatorSeekBar
import de.hdodenhof.circleimageview.CircleImageView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ForYouCalculatorFragmentTest {

    private val server = MockWebServer()
    /**
     * rankAnswer is a var so a test can swap the reply: a 500 for failure, or "12" to show that a
     * stored value wins.
     */
    private var rankAnswer = MockResponse().setBody("73")
    /**
     * Guarded by synchronized because the dispatcher adds to it on the server's own threads.
     */
    private val rankRequests = mutableListOf<String>()
    private lateinit var fragment: ForYouCalculatorFragment

    /**
     * Only the host differs from the example.com link rejected in
     * pastedTextThatIsNoListedLinkIsRejected, so the host decides whether a link is accepted. The
     * port points at the mock server.
     */
    private val link get() = "http://vm.tiktok.com:${server.port}/video/1"

    @Before
    fun startServer() {
        // Width 6 marks an image from this page, as against the 7 wide frame used for a picked
        // video.
        val png = ByteArrayOutputStream().also {
            ImageIO.write(BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", it)
        }.toByteArray()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                // Matched by prefix because the path carries the query string.
                request.path!!.startsWith("/rank") -> rankAnswer.also {
                    synchronized(rankRequests) { rankRequests += request.requestUrl!!.queryParameter("video")!! }
                }
                request.path == "/thumb.png" -> MockResponse().setBody(Buffer().write(png))
                request.path == "/video/1" ->
                    MockResponse().setBody("<html><head><meta property=\"og:image\" content=\"/thumb.png\"/></head></html>")
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
        // The url is read after start, so the property holds the bound port.
        System.setProperty("functions.url", server.url("/").toString())
    }

    @After
    fun stopServer() = server.shutdown()

    private fun launch(intent: Intent? = null) {
        // setup runs create, start, resume and visible, so the fragment added in
        // MainActivity.onCreate is attached. single fails unless there is exactly one fragment.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        fragment = activity.supportFragmentManager.fragments.single() as ForYouCalculatorFragment
    }

    private fun <T : View> view(id: Int): T = fragment.requireView().requireViewById(id)

    /** Runs the main looper, drawing the screen and advancing the clock by [stepMillis], until [done]. */
    private fun waitFor(stepMillis: Long = 0, done: () -> Boolean) {
        repeat(500) {
            if (done()) return
            fragment.requireActivity().window.decorView.draw(Canvas())
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis))
            Thread.sleep(10)
        }
        fail("timed out")
    }

    private fun awaitResult(): String {
        // Steps of 100 ms let the percentage animation and delayed posts run on Robolectric's
        // paused looper clock.
        waitFor(100) { view<TextView>(R.id.result_text_view).text.isNotEmpty() }
        return view<TextView>(R.id.result_text_view).text.toString()
    }

    private fun paste(text: String) {
        val clipboard = fragment.requireContext().getSystemService(ClipboardManager::class.java)!!
        // The paste button reads the primary clip, so the clip is set before the click.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", text))
        view<View>(R.id.paste_button).performClick()
    }

    private fun thumbnail() =
        (view<CircleImageView>(R.id.thumbnail_image_view).drawable as BitmapDrawable?)?.bitmap

    @Test
    fun launchShowsTheCalculatorAndSetsItsServices() {
        launch()
        assertEquals(View.GONE, view<View>(R.id.calculator_progress_bar).visibility)
        assertNotNull(view<IndicatorSeekBar>(R.id.horizontal_progress))
        assertNotNull(fragment.interstitialAdManager)
        assertNotNull(fragment.videoRankService)
        assertNotNull(fragment.percentageDao)
    }

    @Test
    fun pastedLinkShowsThumbnailAndServedPercentage() {
        launch()
        paste(link)
        assertEquals("Success chance: 73%", awaitResult())
        assertEquals(link, view<TextView>(R.id.textInputEditText).text.toString())
        // Width 6 is the PNG named by the page's og:image, so the thumbnail came from the link.
        assertEquals(6, thumbnail()!!.width)
        assertEquals(73, view<IndicatorSeekBar>(R.id.horizontal_progress).progress)
        assertEquals(View.GONE, view<View>(R.id.wait_progress_bar).visibility)
        // Exactly one rank request was made, and it carried the full link as its video parameter.
        assertEquals(listOf(link), rankRequests)
        // A log line under the OkHttp tag starting with <-- 200 shows that the rank call went
        // through a logging HTTP client.
        assertTrue(ShadowLog.getLogsForTag("OkHttp").any { it.msg.startsWith("<-- 200") })
    }

    @Test
    fun pastedTextThatIsNoListedLinkIsRejected() {
        launch()
        // Neither plain text nor a link on another host may reach the server.
        for (text in listOf("no link", "http://example.com:${server.port}/video/1")) {
            paste(text)
            waitFor { ShadowToast.getTextOfLatestToast() == "url is not valid" }
            // Reset so that the next round's wait sees only its own toast.
            ShadowToast.reset()
        }
        // A requestCount of 0 shows that rejection happens before any network call, the thumbnail
        // page included.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun pickedVideoShowsItsFrameThenThePercentage() {
        launch()
        val activity = shadowOf(fragment.requireActivity())
        // Each click starts a chooser for a result, and the recorded intent is the one a result
        // must be delivered to.
        fun pick(): Intent {
            view<View>(R.id.choose_video_button).performClick()
            return activity.nextStartedActivityForResult.intent
        }
        val chooser = pick()
        // The chooser wraps the real picker intent in EXTRA_INTENT.
        val picker = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        assertEquals("video/mp4", picker.type)

        // A cancelled pick must leave the thumbnail empty.
        activity.receiveResult(chooser, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(thumbnail())

        val video = Uri.parse("content://media/video/5")
        val frame = Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888)
        // Robolectric's retriever gives this 7 by 5 frame at time 0 for the uri, so a width of 7
        // shows the thumbnail came from BitmapLoader.
        ShadowMediaMetadataRetriever.addFrame(fragment.requireContext(), video, 0, frame)
        activity.receiveResult(pick(), Activity.RESULT_OK, Intent().setData(video))
        assertEquals("Success chance: 73%", awaitResult())
        assertEquals(7, thumbnail()!!.width)
        // The content uri's string itself is the video sent to the rank service.
        assertEquals(listOf(video.toString()), rankRequests)
    }

    @Test
    fun sharedLinkIsLoadedAndItsPercentageIsStored() {
        val share = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, link)
        launch(share)
        assertEquals("Success chance: 73%", awaitResult())

        // The second launch would get 12 if it asked the server, so seeing 73 again shows the
        // value came from the Room row stored by the first launch.
        rankAnswer = MockResponse().setBody("12")
        launch()
        // Pasting only after percentages has been loaded from Room keeps the paste from racing
        // that load.
        waitFor { fragment.percentages.isNotEmpty() }
        paste(link)
        assertEquals("Success chance: 73%", awaitResult())
        // Only the share launch reached the rank service.
        assertEquals(1, rankRequests.size)
    }

    @Test
    fun failuresAreToasted() {
        launch()
        // A 500 reply must give the connection toast instead of a result.
        rankAnswer = MockResponse().setResponseCode(500)
        paste(link)
        waitFor { ShadowToast.getTextOfLatestToast() == "check your internet connection" }

        // A link on a port the mock server does not serve fails at connection level. It must give
        // the same toast, here read from no_internet_error.
        paste("http://vm.tiktok.com:1/video/1")
        waitFor { ShadowToast.getTextOfLatestToast() == fragment.getString(R.string.no_internet_error) }
    }

    @Test
    fun readyAdIsShownAndThePercentageFollowsItsClose() {
        launch()
        // One second covers InterstitialAd.LOAD_MILLIS, so the ad loaded at init becomes ready.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(fragment.interstitialAdManager.isAdReady())
        paste(link)
        assertEquals("Success chance: 73%", awaitResult())
        // No ad is loaded any more after the result, so the ad was shown and closed. The manager
        // loads again only at init and in onPause.
        assertTrue(!fragment.interstitialAdManager.isAdReady())
        // Showing the ad did not cause a second rank request.
        assertEquals(1, rankRequests.size)
    }

    @Test
    fun infoIconShowsWhatTheScreenDoes() {
        launch()
        view<View>(R.id.info_image_view).performClick()
        // The dialog is added under the tag info through the fragment's parent manager in a
        // transaction that may still be pending, hence the wait.
        waitFor { fragment.parentFragmentManager.findFragmentByTag("info") != null }
        val dialog = (fragment.parentFragmentManager.findFragmentByTag("info") as DialogFragment).dialog
        val message = (dialog as AlertDialog).findViewById<TextView>(android.R.id.message)!!
        assertEquals(fragment.getString(R.string.info_text), message.text.toString())
    }
}
