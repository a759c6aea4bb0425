// Stand-in for the app's alert server (https://alerts.example), which can't be reached here.
// Serves GET /api/device/poll on 127.0.0.1 from a JSON file {"token":"...","alerts":[...]},
// read anew on every check, so alerts appended to the file while it runs are delivered too.
// The cursor is the number of the file's alerts already sent.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class AlertServer(private val file: File, port: Int = 0) : AutoCloseable {
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
  val url get() = "http://127.0.0.1:${server.address.port}"
  /** The query string of the last poll, as the app sent it. */
  @Volatile var lastQuery: String? = null

  init {
    server.executor = Executors.newCachedThreadPool()
    server.createContext("/api/device/poll") { exchange ->
      val query = exchange.requestURI.rawQuery.orEmpty()
      lastQuery = query
      val params = query.split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
      val since = params["since"]?.toIntOrNull() ?: 0
      val deadline = System.currentTimeMillis() + (params["wait"]?.toLongOrNull() ?: 0) * 1000
      var data = JSONObject(file.readText())
      val (status, body) = if (exchange.requestHeaders.getFirst("authorization") != "Bearer ${data.getString("token")}") {
        401 to JSONObject().put("error", "unauthorized")
      } else {
        while (data.getJSONArray("alerts").length() <= since && System.currentTimeMillis() < deadline) {
          Thread.sleep(200)
          data = JSONObject(file.readText())
        }
        val alerts = data.getJSONArray("alerts")
        val sent = JSONArray().apply { for (i in since until alerts.length()) put(alerts.get(i)) }
        200 to JSONObject().put("alerts", sent).apply { if (sent.length() > 0) put("cursor", alerts.length().toString()) }
      }
      val bytes = body.toString().toByteArray()
      exchange.responseHeaders.add("content-type", "application/json")
      exchange.sendResponseHeaders(status, bytes.size.toLong())
      exchange.responseBody.use { it.write(bytes) }
    }
    server.start()
  }

  /** The session token the file accepts. */
  fun token(): String = JSONObject(file.readText()).getString("token")

  override fun close() = server.stop(0)
}
