/*
 * Sends OkHttp's logging output to Timber at debug level under the OkHttp tag.
 */
package com.dramevik.app.success_calculator

import okhttp3.logging.HttpLoggingInterceptor
import timber.log.Timber

object HttpLogger : HttpLoggingInterceptor.Logger {
    override fun log(message: String) {
        Timber.tag("OkHttp").d(message)
    }
}
