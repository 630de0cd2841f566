// Stand-in for the promotion server https://www.promo-apps.example/: serves a folder over plain HTTP
// on 127.0.0.1, and https requests for the host in the system property promo.host are sent to it.
package promo

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

class PromoServer(private val root: File) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url get() = "http://127.0.0.1:${server.address.port}"

    fun start(): PromoServer {
        server.createContext("/") { exchange ->
            val file = File(root, exchange.requestURI.path)
            if (file.isFile) {
                exchange.sendResponseHeaders(200, file.length())
                exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
            } else {
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
            }
        }
        server.start()
        System.setProperty(TARGET, url)
        installHandler()
        return this
    }

    fun stop() {
        System.clearProperty(TARGET)
        server.stop(0)
    }

    // The handler is installed once per JVM, whichever class loader gets here first, and reads the
    // current target from the system properties on every request.
    private class Redirect(private val fallback: URL) : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection {
            val target = System.getProperty(TARGET)
            return if (target != null && url.host == System.getProperty("promo.host")) {
                URL(target + url.file).openConnection()
            } else {
                URL(fallback, url.toExternalForm()).openConnection()
            }
        }
    }

    companion object {
        private const val TARGET = "promo.target"
        private const val INSTALLED = "promo.installed"

        @Synchronized
        private fun installHandler() {
            if (System.getProperty(INSTALLED) != null) return
            // A URL built on this context keeps the JVM's own https handler.
            val fallback = URL("https://localhost/")
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") Redirect(fallback) else null }
            System.setProperty(INSTALLED, "true")
        }
    }
}
