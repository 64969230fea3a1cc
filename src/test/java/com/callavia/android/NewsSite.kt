/*
 * Wires the repositories to the stub server for the example and the tests. Volley delivers
 * responses to the main looper, which Robolectric advances only when idled. So call starts the
 * block and keeps idling that looper until its continuation records a result or ten seconds pass.
 */
package com.callavia.android

import android.os.Looper
import com.android.volley.RequestQueue
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley
import com.callavia.android.stubs.NewsSiteStub
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

/** Joins the repositories to the stand-in of the news site, for the example and the tests. */
object NewsSite {
    /**
     * Started on first use and kept for the life of the object, so subscriptions made by one
     * caller remain for the next.
     */
    val stub by lazy { NewsSiteStub() }

    /** The queue as an app builds it, with https://news.example pointed at the stand-in. */
    fun queue(): RequestQueue = Volley.newRequestQueue(
        RuntimeEnvironment.getApplication(),
        HurlStack { url -> url.replace("https://news.example", stub.address) })

    /** Runs a suspending call, idling the main looper (where Volley delivers) until it has resumed. */
    fun <T> call(block: suspend () -> T): T {
        var result: Result<T>? = null
        block.startCoroutine(Continuation(EmptyCoroutineContext) { result = it })
        val end = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // getOrThrow rethrows the Volley error the request resumed with, which is what the tests'
        // assertThrows catches.
        return (result ?: error("no answer within 10 s")).getOrThrow()
    }
}
