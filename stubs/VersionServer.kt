// Stand-in for the shop server, which can't be had here: it serves only what the app asks it,
// GET /api/android/version, with the newest release as the release file it is given holds it, on a
// port of this machine. Run the app against it by pointing the "start_url" setting at url.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class VersionServer(private val releaseFile: File) {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
  val url get() = "http://localhost:${server.address.port}"

  init {
    server.createContext("/api/android/version") { exchange ->
      val body = releaseFile.readBytes()
      exchange.responseHeaders.add("Content-Type", "application/json")
      exchange.sendResponseHeaders(200, body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    server.start()
  }

  fun stop() = server.stop(0)
}
