/*
 * Fetches the app profile, main and section configuration, recent video markers, live schedules
 * and section feeds over HTTP GET, turning each Volley request into a suspend call. Every method
 * builds a Uri, wraps it in a VolleyGetRequest together with the caller's continuation and a typed
 * listener, and adds it to the injected RequestQueue. The coroutine stays suspended until the
 * listener resumes it with the response. Profile and marker calls sit under the shared web-service
 * base path, config calls build their URL from a suffix, and the schedule and feed calls take a
 * full URL from the caller.
 */
package com.callavia.android.mainactivity.repository

import android.net.Uri
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.callavia.android.config.model.LiveSchedule
import com.callavia.android.feed.model.Marker
import com.callavia.android.utilities.network.VolleyGetRequest
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class MainRepositoryImpl @Inject constructor(
    private val requestQueue: RequestQueue
) : MainRepository {

    private val baseUrl = "https://news.example/tncms/webservice/v1"

    override suspend fun getProfile(
        versionSelected: Int
    ): String = suspendCoroutine { continuation ->
        val responseListener = Response.Listener<String> { response -> continuation.resume(response) }

        val builder = Uri.parse("$baseUrl/app/profile").buildUpon()
        builder.appendQueryParameter("id", "PROFILE_ID_PLACEHOLDER")
        // A version of 0 adds no version parameter at all; a value of 3 appends version=3 after
        // the id.
        if (versionSelected != 0) {
            builder.appendQueryParameter("version", versionSelected.toString())
        }
        val uri = builder.build()
        // The request gets the continuation as well as the listener, so it holds its own reference
        // to the suspended caller.
        val request = VolleyGetRequest(uri, continuation, responseListener)
        requestQueue.add(request)
    }

    override suspend fun getMainConfig(suffix: String): String = suspendCoroutine { continuation ->
        val responseListener = Response.Listener<String> { response -> continuation.resume(response) }

        // Absolute URLs are used as given; relative suffixes go under the site host
        val host = if (suffix.contains("http")) {
            ""
        } else {
            "https://news.example/"
        }
        // A suffix such as "sports" becomes the site host followed by "sports/index.json", while a
        // suffix holding "http" anywhere is taken as the whole prefix.
        val uri = Uri.parse("$host$suffix/index.json").buildUpon().build()
        val request = VolleyGetRequest(uri, continuation, responseListener)
        requestQueue.add(request)
    }

    override suspend fun getSectionsConfig(suffix: String): String = suspendCoroutine { continuation ->
        val responseListener = Response.Listener<String> { response -> continuation.resume(response) }
        val host = if (suffix.contains("http")) {
            ""
        } else {
            "https://news.example/"
        }
        // Uses the same host rule as getMainConfig but appends "sections/index.json".
        val uri = Uri.parse("$host$suffix/sections/index.json").buildUpon().build()
        val request = VolleyGetRequest(uri, continuation, responseListener)
        requestQueue.add(request)
    }

    override suspend fun getRecentMarkers(
        authToken: String
    ): List<Marker> = suspendCoroutine { continuation ->
        val responseListener = Response.Listener<List<Marker>> { response -> continuation.resume(response) }
        // appendQueryParameter percent-encodes the token, so reserved characters in it cannot
        // break the query string.
        val uri = Uri.parse("$baseUrl/video/get_recent_markers").buildUpon()
            .appendQueryParameter("authtoken", authToken)
            .build()
        val request = VolleyGetRequest(uri, continuation, responseListener)
        requestQueue.add(request)
    }

    override suspend fun getLiveVideoSchedule(
        url: String
    ): List<LiveSchedule> = suspendCoroutine { continuation ->
        val responseListener = Response.Listener<List<LiveSchedule>> { response -> continuation.resume(response) }
        // The caller's URL is used as given; parsing and rebuilding it adds nothing.
        val uri = Uri.parse(url).buildUpon().build()
        val request = VolleyGetRequest(uri, continuation, responseListener)
        requestQueue.add(request)
    }

    override suspend fun getSectionFeed(
        url: String
    ): String = suspendCoroutine { continuation ->
        val responseListener = Response.Listener<String> { response -> continuation.resume(response) }
        val uri = Uri.parse(url).buildUpon().build()
        val request = VolleyGetRequest(uri, continuation, responseListener)
        requestQueue.add(request)
    }
}
