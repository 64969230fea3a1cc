/*
 * Checks each repository call against the stub server and the files it serves. JUnit builds a
 * fresh instance, and so a fresh queue, for each test. The server and its subscriptions are
 * shared, so the notification test uses tokens of its own. NewsSite.call rethrows delivered Volley
 * errors, so assertThrows sees them.
 */
package com.callavia.android.mainactivity.repository

import com.android.volley.AuthFailureError
import com.android.volley.ClientError
import com.callavia.android.NewsSite
import com.callavia.android.NewsSite.call
import com.callavia.android.config.model.LiveSchedule
import com.callavia.android.feed.model.Marker
import com.callavia.android.mainactivity.model.DailyWeather
import com.callavia.android.mainactivity.model.HourlyWeather
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoriesTest {
    private val queue = NewsSite.queue()
    private val main = MainRepositoryImpl(queue)
    private val notification = NotificationRepositoryImpl(queue)
    private val weather = WeatherRepositoryImpl(queue)

    /**
     * Reads the file the server answers with; both paths are relative to the working directory, so
     * tests must run from the project root.
     */
    private fun site(path: String) = File("stubs/site/news/$path").readText()

    /**
     * Ids come in the order of the server's topic list, not the order of subscribing.
     */
    private fun topicIds(token: String) = call { notification.getSubscribedTopics(token) }.map { it.id }

    @Test
    fun versionZeroGetsTheLatestProfileAndAGivenVersionThatOne() {
        assertTrue(call { main.getProfile(0) }.contains("\"version\":2"))
        assertTrue(call { main.getProfile(1) }.contains("\"version\":1"))
    }

    @Test
    fun configSuffixGoesUnderTheSiteHostUnlessItHoldsHttp() {
        // A bare suffix and one already holding the server's address must fetch the same two
        // files.
        for (suffix in listOf("news", NewsSite.stub.address + "/news")) {
            assertEquals(site("index.json"), call { main.getMainConfig(suffix) })
            assertEquals(site("sections/index.json"), call { main.getSectionsConfig(suffix) })
        }
    }

    @Test
    fun recentMarkersAreParsedAndAnEmptyTokenThrows() {
        assertEquals(Marker("m1", "Council vote", "2026-12-15T18:00"), call { main.getRecentMarkers("reader") }[0])
        // The server answers an empty token with 401, which Volley raises as AuthFailureError.
        assertThrows(AuthFailureError::class.java) { call { main.getRecentMarkers("") } }
    }

    @Test
    fun scheduleIsParsedAndFeedComesBackAsItIs() {
        val schedule = call { main.getLiveVideoSchedule("https://news.example/news/live.json") }
        assertEquals(LiveSchedule("Morning show", "07:00", "09:00"), schedule[0])
        assertEquals(site("local.json"), call { main.getSectionFeed("https://news.example/news/local.json") })
    }

    @Test
    fun subscriptionsFollowTheTokenThroughARefresh() {
        // Both tokens hold +, which the server decodes as a space unless it arrives
        // percent-encoded.
        val (old, new) = "old+a/b=" to "new+c/d="
        assertTrue(call { notification.registerFirebaseToken(old) })
        assertTrue(call { notification.subscribe(old, "breaking") })
        assertTrue(call { notification.subscribe(old, "sports") })
        assertEquals(listOf("breaking", "sports"), topicIds(old))
        assertTrue(call { notification.updateFirebaseToken(old, new) })
        // The refresh moves the old token's topics under the new one.
        assertEquals(listOf("breaking", "sports"), topicIds(new))
        assertTrue(call { notification.unsubscribe(new, "sports") })
        assertEquals(listOf("breaking"), topicIds(new))
        // An unregistered old token has nothing to move, so the refresh reports false.
        assertFalse(call { notification.updateFirebaseToken("never registered", "other") })
    }

    @Test
    fun forecastsAreParsedAndAZipcodeWithNoDataThrows() {
        assertEquals(HourlyWeather("09:00", 3, "Cloudy"), call { weather.getHourlyWeather("10001") }[0])
        assertEquals(DailyWeather("12-16", 16, 9, "Sunny"), call { weather.getDailyWeather("94103") }[0])
        // No forecast file exists for 00000, so the server answers 404, which Volley raises as
        // ClientError.
        assertThrows(ClientError::class.java) { call { weather.getHourlyWeather("00000") } }
    }
}
