/*
 * Retrofit GET of rank with a video query, answered as the body's text.
 */
package app.shared.core.api

import retrofit2.http.GET
import retrofit2.http.Query

interface VideoRankService {

    /**
     * Answers the success percentage of the video as plain text.
     */
    @GET("rank")
    suspend fun rank(@Query("video") video: String): String
}
