/*
 * Runs every repository call once against the stub server and prints each result or exception
 * rather than asserting. All three repositories share one queue from NewsSite, whose HurlStack
 * sends the site's host to that server. The notification steps must run in order: the token is
 * registered, subscribed, then refreshed, so the later steps use newToken.
 */
package com.callavia.android

import com.callavia.android.mainactivity.repository.MainRepositoryImpl
import com.callavia.android.mainactivity.repository.NotificationRepositoryImpl
import com.callavia.android.mainactivity.repository.WeatherRepositoryImpl
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Calls every job of the three repositories against the stand-in: mvn -q test -Dtest=Example */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * runCatching prints an exception in place of a result, so the failing zipcode call does not
     * stop the run.
     */
    private fun show(label: String, job: suspend () -> Any) =
        println("$label: " + runCatching { NewsSite.call(job) }.getOrElse { it })

    @Test
    fun run() {
        val queue = NewsSite.queue()
        val main = MainRepositoryImpl(queue)
        val notification = NotificationRepositoryImpl(queue)
        val weather = WeatherRepositoryImpl(queue)
        val site = "https://news.example/news"
        // The first token holds +, / and =, which need percent-encoding in a query; a raw + would
        // reach the server as a space.
        val (token, newToken) = "device+1/a=" to "device-2"

        show("profile, latest") { main.getProfile(0) }
        show("profile, version 1") { main.getProfile(1) }
        show("main config") { main.getMainConfig("news") }
        show("sections config") { main.getSectionsConfig("news") }
        show("recent markers") { main.getRecentMarkers("reader") }
        show("live video schedule") { main.getLiveVideoSchedule("$site/live.json") }
        show("section feed") { main.getSectionFeed("$site/local.json") }
        show("register") { notification.registerFirebaseToken(token) }
        show("subscribe breaking") { notification.subscribe(token, "breaking") }
        show("subscribe sports") { notification.subscribe(token, "sports") }
        show("subscribed topics") { notification.getSubscribedTopics(token) }
        show("refresh token") { notification.updateFirebaseToken(token, newToken) }
        show("new token's topics") { notification.getSubscribedTopics(newToken) }
        show("unsubscribe sports") { notification.unsubscribe(newToken, "sports") }
        show("hourly weather") { weather.getHourlyWeather("10001") }
        show("daily weather") { weather.getDailyWeather("94103") }
        // Expected to print a ClientError: the server has no forecast file for this zipcode and
        // answers 404.
        show("hourly weather, zipcode with no data") { weather.getHourlyWeather("00000") }
    }
}
