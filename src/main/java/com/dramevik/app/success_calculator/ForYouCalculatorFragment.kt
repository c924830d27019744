/*
 * Drives a screen that takes a video from a pasted link, a shared link or a picked document, shows
 * its thumbnail, and animates a percentage fetched for it. Every entry path follows the same
 * steps: set selectedUri and load a bitmap on the IO dispatcher. Then it either shows an
 * interstitial ad and leaves loadPercentage to the ad's dismissal callback, or calls
 * loadPercentage at once. onCreate builds the ad manager, the Retrofit service and the Room
 * database inside a coroutine, so those lateinit fields are only usable once that coroutine has
 * run. Every coroutine is launched in lifecycleScope with the shared CoroutineErrorHandler.
 */
package com.dramevik.app.success_calculator

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.URLUtil
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.room.Room
import app.shared.core.api.VideoRankService
import app.shared.core.calculator.AnimationEndListener
import app.shared.core.calculator.PercentageAnimation
import app.shared.core.calculator.PercentageDao
import app.shared.core.calculator.PercentageItem
import app.shared.core.calculator.ads.InterstitialAdManager
import app.shared.core.calculator.ads.InterstitialListener
import app.shared.core.calculator.thumbnail.BitmapLoader
import app.shared.core.calculator.thumbnail.UrlRequest
import app.shared.core.databinding.CalculatorBinding
import com.dramevik.app.AppDatabase
import com.dramevik.dubsmash.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.warkiz.widget.IndicatorSeekBar
import com.warkiz.widget.IndicatorStayLayout
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import timber.log.Timber
import kotlin.random.Random

class ForYouCalculatorFragment : Fragment(R.layout.fragment_for_you_calculator) {

    /**
     * Passing CoroutineExceptionHandler, the interface's companion key, makes this element the
     * context's exception handler, so uncaught failures in the launches below reach
     * handleException.
     */
    private val exceptionHandler = CoroutineErrorHandler(CoroutineExceptionHandler, this)
    /**
     * Holds the video last accepted by loadUrl or onActivityResult. It is set before an ad is
     * shown, because onAdDismissed reads it to start the deferred percentage load.
     */
    private var selectedUri: Uri? = null
    lateinit var percentageDao: PercentageDao

    lateinit var videoRankService: VideoRankService
    /**
     * Holds every row returned by percentageDao.getAll() once the coroutine in onCreate has run.
     */
    val percentages = mutableListOf<PercentageItem>()

    /**
     * Assigned in onViewCreated; every helper that touches views depends on that having happened
     * first.
     */
    private lateinit var binding: CalculatorBinding
    lateinit var interstitialAdManager: InterstitialAdManager
    private lateinit var percentageDb: AppDatabase

    /**
     * Outcome of fetchPercentage: Success carries the value the animation runs up to, and Failure
     * leads to a connection toast.
     */
    sealed class PercentageResult {
        class Success(val percentage: Float) : PercentageResult()
        object Failure : PercentageResult()
    }

    override fun onResume() {
        super.onResume()

        // Logs a screen view on every resume, so coming back from the picker or an ad counts
        // again.
        val analytics = FirebaseAnalytics.getInstance(requireContext())
        val bundle = Bundle()
        bundle.putString("screen_name", "calculator fragment")
        bundle.putString("screen_class", this::class.java.simpleName)
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
    }

    override fun onPause() {
        // interstitialAdManager is assigned inside the coroutine launched in onCreate, so this
        // call depends on that coroutine having finished.
        interstitialAdManager.onPause()
        super.onPause()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // A view missing from the layout fails with its resource name
        fun missingView(id: Int): Nothing = throw NullPointerException(
            "Missing required view with ID: " + view.resources.getResourceName(id)
        )

        val calculatorProgressBar = view.findViewById<FrameLayout>(R.id.calculator_progress_bar)
            ?: missingView(R.id.calculator_progress_bar)
        val chooseVideoButton = view.findViewById<Button>(R.id.choose_video_button)
            ?: missingView(R.id.choose_video_button)
        val guideline = view.findViewById<Guideline>(R.id.guideline)
            ?: missingView(R.id.guideline)
        val horizontalProgress = view.findViewById<IndicatorSeekBar>(R.id.horizontal_progress)
            ?: missingView(R.id.horizontal_progress)
        val horizontalProgressContainer =
            view.findViewById<IndicatorStayLayout>(R.id.horizontal_progress_container)
                ?: missingView(R.id.horizontal_progress_container)
        val imageView = view.findViewById<ImageView>(R.id.imageView)
            ?: missingView(R.id.imageView)
        val infoImageView = view.findViewById<ImageView>(R.id.info_image_view)
            ?: missingView(R.id.info_image_view)
        val orText = view.findViewById<TextView>(R.id.or_text)
            ?: missingView(R.id.or_text)
        val pasteButton = view.findViewById<Button>(R.id.paste_button)
            ?: missingView(R.id.paste_button)
        val resultTextView = view.findViewById<TextView>(R.id.result_text_view)
            ?: missingView(R.id.result_text_view)
        val textInputEditText = view.findViewById<TextInputEditText>(R.id.textInputEditText)
            ?: missingView(R.id.textInputEditText)
        val textInputLayout = view.findViewById<TextInputLayout>(R.id.textinputLayout)
            ?: missingView(R.id.textinputLayout)
        val thirdGuideline = view.findViewById<Guideline>(R.id.third_guideline)
            ?: missingView(R.id.third_guideline)
        val thumbnailImageView = view.findViewById<CircleImageView>(R.id.thumbnail_image_view)
            ?: missingView(R.id.thumbnail_image_view)
        val waitProgressBar = view.findViewById<ProgressBar>(R.id.wait_progress_bar)
            ?: missingView(R.id.wait_progress_bar)

        // The binding is built by hand from the views found above; the arguments are positional,
        // so their order must match the CalculatorBinding constructor.
        binding = CalculatorBinding(
            view as ConstraintLayout,
            calculatorProgressBar,
            chooseVideoButton,
            guideline,
            horizontalProgress,
            horizontalProgressContainer,
            imageView,
            infoImageView,
            orText,
            pasteButton,
            resultTextView,
            textInputEditText,
            textInputLayout,
            thirdGuideline,
            thumbnailImageView,
            waitProgressBar
        )

        // Both controls share one listener class, and its mode chooses between opening the video
        // picker and showing the info dialog.
        binding.chooseVideoButton.setOnClickListener(
            ThumbnailClickListener(
                ThumbnailClickListener.VIDEO,
                this
            )
        )

        binding.infoImageView.setOnClickListener(
            ThumbnailClickListener(
                ThumbnailClickListener.IMAGE,
                this
            )
        )

        binding.pasteButton.setOnClickListener {

            // Runs as a coroutine because loadUrl suspends while the thumbnail downloads.
            lifecycleScope.launch(exceptionHandler) {
                val clipboard =
                    requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Only the first clip item is read; an empty clipboard or an item without text
                // leaves pasteData null, which leads to the invalid-url toast.
                val pasteData = clipboard.primaryClip?.getItemAt(0)?.text?.toString()

                val analytics = FirebaseAnalytics.getInstance(requireContext())
                val bundle = Bundle()
                // The string template turns a null clip into the literal text null in the event.
                bundle.putString("content", "$pasteData")
                analytics.logEvent("paste_clicked", bundle)

                // isValidUrl only checks the form of the link; loadUrl then checks its host
                // against the allowed list.
                if (pasteData != null && URLUtil.isValidUrl(pasteData)) {
                    loadUrl(pasteData)
                } else {
                    Toast.makeText(requireContext(), "url is not valid", Toast.LENGTH_LONG).show()
                }
            }

        }

        lifecycleScope.launch(exceptionHandler) {
            // A null state means a fresh creation rather than a recreation, so a link shared in
            // through EXTRA_TEXT is loaded once and not again after rotation.
            if (savedInstanceState == null) {
                val activity = requireActivity()
                val intentString = activity.intent.getStringExtra(Intent.EXTRA_TEXT)
                if (intentString != null) {
                    if (URLUtil.isValidUrl(intentString)) {
                        loadUrl(intentString)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Start value of the percentage animation.
         */
        const val defaultValue = 0
    }

    /**
     * Both the ad dismissal listener and onActivityResult end here. The network call runs on IO,
     * and the result is handled back on the main dispatcher of lifecycleScope.
     */
    fun loadPercentage(videoUri: Uri) {
        Timber.d("load percentage called")
        lifecycleScope.launch(exceptionHandler) {
            val result = withContext(Dispatchers.IO) {
                fetchPercentage(this@ForYouCalculatorFragment, videoUri)
            }
            when (result) {
                is PercentageResult.Success -> {
                    val anim = PercentageAnimation(
                        binding.horizontalProgress,
                        defaultValue.toFloat(),
                        result.percentage
                    )
                    // The upper bound of nextLong is exclusive, so the animation lasts between
                    // 2000 and 4999 ms.
                    anim.duration = Random.nextLong(2000L, 5000L)
                    anim.setAnimationListener(AnimationEndListener(this@ForYouCalculatorFragment))
                    binding.calculatorProgressBar.startAnimation(anim)
                }

                is PercentageResult.Failure -> {
                    Toast.makeText(
                        requireContext(),
                        "check your internet connection",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    /**
     * Validates a link, records it as the selected video, shows its thumbnail and then starts or
     * defers the percentage load. showProgress runs first, so the bars appear even when validation
     * then fails.
     */
    private suspend fun loadUrl(url: String) {

        Timber.d("loadurl = $url")
        showProgress()

        val uri = url.toUri()
        val validHostNames = resources.getStringArray(R.array.valid_host_names)

        // Hosts are compared by exact string equality, so a host with an extra subdomain must be
        // listed separately. A link with no host yields null, which matches no entry.
        if (validHostNames.none { it == uri.host }) {
            Toast.makeText(
                requireContext(),
                "url is not valid",
                Toast.LENGTH_LONG
            ).show()
            // On rejection both progress bars are hidden again, while the thumbnail stays cleared
            // by showProgress.
            binding.calculatorProgressBar.visibility = View.GONE
            binding.waitProgressBar.visibility = View.GONE
            return
        }

        binding.textInputEditText.setText(url)
        selectedUri = uri

        // With an ad ready, loadPercentage is not called here; the listener built in onCreate
        // calls it with selectedUri once the ad is dismissed.
        if (interstitialAdManager.isAdReady()) {
            Timber.d("showing ad")
            interstitialAdManager.interstitialAd.show()

            val request = UrlRequest(url)
            // The thumbnail download runs on IO while the ad is on screen.
            val result = withContext(Dispatchers.IO) {
                request.loadBitmap()
            }
            showThumbnail(result)

        } else {
            Timber.d("no ad available")
            val request = UrlRequest(url)
            val result = withContext(Dispatchers.IO) {
                request.loadBitmap()
            }

            showThumbnail(result)

            loadPercentage(uri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        lifecycleScope.launch(exceptionHandler) {
            interstitialAdManager = InterstitialAdManager(
                getString(R.string.calculator_ad_unit),
                requireActivity(),
                object : InterstitialListener {
                    // Fires after the ad shown in loadUrl or onActivityResult closes; selectedUri
                    // was assigned before that ad appeared, so it holds the video to measure.
                    override fun onAdDismissed() {
                        Timber.d("interstitial dismissed")

                        loadPercentage(selectedUri ?: error("this must be not null WTF"))
                    }

                })


            // The scalars converter lets service methods exchange plain strings, and BODY-level
            // logging sends full request and response bodies through HttpLogger.
            val retrofit = Retrofit.Builder()
                .client(OkHttpClient.Builder()
                    .addInterceptor(HttpLoggingInterceptor(HttpLogger).apply {
                        level = HttpLoggingInterceptor.Level.BODY
                    })
                    .build()
                )
                .baseUrl(System.getProperty("functions.url", "https://functions.example/"))
                .addConverterFactory(ScalarsConverterFactory.create())
                .build()

            videoRankService = retrofit.create(VideoRankService::class.java)

            // Opened with the application context so the database does not hold the activity;
            // onDestroy closes it.
            percentageDb =
                Room.databaseBuilder(
                    requireContext().applicationContext,
                    AppDatabase::class.java, "forYouDatabase"
                ).build()

            percentageDao = percentageDb.percentageDao()

            percentages.addAll(percentageDao.getAll())
        }
    }

    override fun onDestroy() {
        // percentageDb is assigned inside the coroutine launched in onCreate, so closing it here
        // depends on that coroutine having run.
        percentageDb.close()
        super.onDestroy()
    }

    /**
     * Also called by ThumbnailClickListener before it opens the picker; resource 0 clears any
     * previous thumbnail.
     */
    fun showProgress() {
        binding.calculatorProgressBar.visibility = View.VISIBLE
        binding.waitProgressBar.visibility = View.VISIBLE

        binding.thumbnailImageView.setImageResource(0)
    }

    private fun showThumbnail(result: Bitmap) {
        binding.thumbnailImageView.visibility = View.VISIBLE
        binding.thumbnailImageView.setImageBitmap(result)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Runs in a coroutine because the video thumbnail is decoded on IO before it is shown.
        lifecycleScope.launch(exceptionHandler) {
            // Any result other than OK is logged as a failed selection and ends here.
            if (resultCode != Activity.RESULT_OK) {

                val analytics = FirebaseAnalytics.getInstance(requireContext())
                val bundle = Bundle()
                bundle.putLong("success", 0L)
                bundle.putString("reason", "result not ok")
                analytics.logEvent("select_video_result", bundle)

                return@launch
            }

            if (resultCode == Activity.RESULT_CANCELED) {

                val analytics = FirebaseAnalytics.getInstance(requireContext())
                val bundle = Bundle()
                bundle.putLong("success", 0L)
                bundle.putString("reason", "result canceled")
                analytics.logEvent("select_video_result", bundle)

                Timber.d("result canceled")
                return@launch
            }

            when (requestCode) {
                // 5 is the request code that ThumbnailClickListener passes when it opens the video
                // picker.
                5 -> {
                    val videoUri = data?.data
                    if (videoUri != null) {
                        // Stored before a possible ad so that onAdDismissed can load this video's
                        // percentage.
                        selectedUri = videoUri
                    } else {
                        return@launch
                    }

                    val analytics = FirebaseAnalytics.getInstance(requireContext())
                    val bundle = Bundle()
                    bundle.putLong("success", 1L)
                    bundle.putString("url", "${videoUri.path}")
                    analytics.logEvent("select_video_result", bundle)

                    // Same branching as loadUrl: with an ad ready the percentage load waits for
                    // dismissal, otherwise it starts right after the thumbnail.
                    if (interstitialAdManager.isAdReady()) {
                        interstitialAdManager.interstitialAd.show()
                        val loader = BitmapLoader(requireContext(), videoUri)
                        val bitmap = withContext(Dispatchers.IO) { loader.loadBitmap() }

                        showThumbnail(bitmap)
                    } else {
                        val loader = BitmapLoader(requireContext(), videoUri)
                        val bitmap = withContext(Dispatchers.IO) { loader.loadBitmap() }

                        showThumbnail(bitmap)

                        loadPercentage(videoUri)
                    }
                }
            }
        }
    }
}
