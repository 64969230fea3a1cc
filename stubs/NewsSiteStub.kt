// Stand-in for the news site's web service, serving stubs/service and stubs/site on 127.0.0.1.
package com.callavia.android.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

class NewsSiteStub {
    private val gson = Gson()
    private val topics: List<Map<String, String>> = gson.fromJson(
        File("stubs/service/topics.json").readText(), object : TypeToken<List<Map<String, String>>>() {}.type)
    private val subscriptions = mutableMapOf<String, MutableSet<String>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val address get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> synchronized(this) { answer(exchange) } }
        server.start()
    }

    private fun read(name: String) = File("stubs", name).takeIf { it.isFile }?.readText()

    private fun answer(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val path = exchange.requestURI.path
        var status = 200
        val body = when (path.removePrefix("/tncms/webservice/v1")) {
            "/app/profile" -> {
                val version = query["version"] ?: File("stubs/service/profile", query["id"].orEmpty())
                    .listFiles().orEmpty().maxOfOrNull { it.nameWithoutExtension.toInt() }
                read("service/profile/${query["id"]}/$version.json")
            }
            "/video/get_recent_markers" ->
                if (query["authtoken"].isNullOrEmpty()) "\"no auth token\"".also { status = 401 } else read("service/markers.json")
            "/weather/forecast" -> read("service/weather/${query["zipcode"]}.json")?.let { forecast ->
                val entries = JsonParser.parseString(forecast).asJsonObject.getAsJsonArray(query["type"])
                JsonArray().apply { entries.take(query["period"]!!.toInt()).forEach(::add) }.toString()
            }
            "/app/notification" -> gson.toJson(notification(query))
            else -> read("site$path")
        }
        val bytes = (body ?: "\"not found\"".also { status = 404 }).toByteArray()
        exchange.responseHeaders["Content-Type"] = "application/json; charset=utf-8"
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** Push tokens keep the ids of the topics they are subscribed to. */
    private fun notification(query: Map<String, String>): Any {
        val token = query["token"].orEmpty()
        val topic = query["topic"]
        val known = topics.any { it["id"] == topic }
        return when (query["action"]) {
            "register" -> { subscriptions.getOrPut(token) { mutableSetOf() }; true }
            "token_refresh" -> subscriptions.remove(query["old_token"])?.let { subscriptions[query["new_token"]!!] = it } != null
            "topics" -> topics.filter { it["id"] in subscriptions[token].orEmpty() }
            "subscribe" -> known && subscriptions[token]?.add(topic!!) != null
            "unsubscribe" -> known && subscriptions[token]?.remove(topic) != null
            else -> false
        }
    }
}
