/*
 * Gives the tests a small HTTP server on the loopback address, built on the JDK's
 * com.sun.net.httpserver, and an extension that turns a path into a full URL on that server's
 * port.
 */
package online.brivetor.stb.core

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** Test server on 127.0.0.1 with a free port; [body] answers a request path, null gives 404. */
object LocalHttp {
    fun serve(body: (String) -> ByteArray?): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val bytes = body(ex.requestURI.path)
                // A length of -1 tells the server to send no body, which covers 404 and empty
                // bodies; otherwise the exact size is declared.
                ex.sendResponseHeaders(if (bytes == null) 404 else 200, if (bytes == null || bytes.isEmpty()) -1 else bytes.size.toLong())
                bytes?.let { ex.responseBody.write(it) }
                ex.close()
            }
            start()
        }

    fun HttpServer.url(path: String) = "http://127.0.0.1:${address.port}$path"
}
