/*
 * Resolves a video uri to a percentage. The fragment's percentages list serves as a cache in front
 * of the rank service, and a new answer is written through the DAO before it is added to that
 * list.
 */
package com.dramevik.app.success_calculator

import android.net.Uri
import app.shared.core.calculator.PercentageItem
import com.dramevik.app.success_calculator.ForYouCalculatorFragment.PercentageResult
import timber.log.Timber

/**
 * A stored percentage is returned as it is. Else the rank service is asked and its answer stored.
 * No connection, an HTTP error or an answer that is no number gives Failure.
 */
suspend fun fetchPercentage(fragment: ForYouCalculatorFragment, uri: Uri): PercentageResult {
    val video = uri.toString()
    fragment.percentages.find { it.uri == video }?.let {
        return PercentageResult.Success(it.percentage)
    }
    return try {
        // An answer of " 73\n" trims to 73.0. An answer of "abc" throws NumberFormatException and
        // lands in the catch.
        val item = PercentageItem(video, fragment.videoRankService.rank(video).trim().toFloat())
        fragment.percentageDao.insert(item)
        fragment.percentages.add(item)
        PercentageResult.Success(item.percentage)
    } catch (e: Exception) {
        Timber.e(e, "rank of $video failed")
        PercentageResult.Failure
    }
}
