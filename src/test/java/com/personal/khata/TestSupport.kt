package com.personal.khata

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** An HTTP server on 127.0.0.1 for the tests: answers each path with its (status, body) and keeps every request. */
class TestServer : AutoCloseable {
    val routes = ConcurrentHashMap<String, Pair<Int, String>>()
    val requests = CopyOnWriteArrayList<Pair<String, Headers>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests.add(exchange.requestURI.path to exchange.requestHeaders)
            val (code, body) = routes[exchange.requestURI.path] ?: (404 to "")
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    fun hits(path: String) = requests.count { it.first == path }

    override fun close() = server.stop(0)
}

/** Moves the main looper's clock until [done] holds, for at most ten seconds of real time. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
}

/** Every view under [root], depth first. */
fun views(root: View): Sequence<View> = sequence {
    yield(root)
    if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(views(root.getChildAt(i)))
}

fun texts(root: View) = views(root).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }.toList()

/** Clicks the clickable view that holds the text [text]. */
fun click(root: View, text: String) {
    val label = views(root).filterIsInstance<TextView>().first { it.text.toString() == text }
    var v: View = label
    while (!v.isClickable) v = v.parent as View
    v.performClick()
}
