/*
 * Bridges a Volley GET to a suspending caller. The reified factory turns T into a Java Type, so
 * Gson can rebuild generic results such as List<Marker>. Parsing runs in parseNetworkResponse on
 * Volley's network thread. A failure resumes the continuation with the Volley error, but a success
 * only reaches the listener, which must resume the continuation itself.
 */
package com.callavia.android.utilities.network

import android.net.Uri
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.lang.reflect.Type
import java.nio.charset.Charset
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

/**
 * A GET whose body reaches [listener] as [type]: a String as it came, anything else parsed by Gson.
 * Any Volley error resumes [continuation] with it.
 */
class VolleyGetRequest<T>(
    uri: Uri,
    private val type: Type,
    continuation: Continuation<T>,
    private val listener: Response.Listener<T>
) : Request<T>(Method.GET, uri.toString(), Response.ErrorListener { continuation.resumeWithException(it) }) {

    override fun parseNetworkResponse(response: NetworkResponse): Response<T> = try {
        val body = String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8")))
        // The unchecked cast holds while type is T's own type, as the factory ensures; Gson's null
        // for an empty body becomes a ParseError instead of a null delivery.
        @Suppress("UNCHECKED_CAST")
        val parsed = (if (type == String::class.java) body else Gson().fromJson<Any>(body, type)) as T?
        Response.success(parsed ?: throw JsonParseException("empty body"), HttpHeaderParser.parseCacheHeaders(response))
    } catch (e: JsonParseException) {
        Response.error(ParseError(e))
    }

    // Volley calls this on the main looper for queues it builds, which is why NewsSite.call idles
    // that looper.
    override fun deliverResponse(response: T) = listener.onResponse(response)
}

/** Passes the type that the call site's continuation carries on to the parser. */
@OptIn(ExperimentalStdlibApi::class)
inline fun <reified T> VolleyGetRequest(uri: Uri, continuation: Continuation<T>, listener: Response.Listener<T>) =
    VolleyGetRequest(uri, typeOf<T>().javaType, continuation, listener)
